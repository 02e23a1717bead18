package com.vivo.unionsdk.utils;

import org.json.JSONObject;

/**
 * Reads a field of a JSON object, with a fallback when it is absent.
 */
public class JsonParser {
    /**
     * Unlike the others, an absent or non-numeric field gives 0, not null.
     */
    public static int getInt(JSONObject json, String name) {
        return json.optInt(name, 0);
    }

    public static String getString(JSONObject json, String name) {
        return json.has(name) ? json.optString(name) : null;
    }

    public static Boolean getBoolean(JSONObject json, String name) {
        return json.has(name) ? Boolean.valueOf(json.optBoolean(name)) : null;
    }
}
