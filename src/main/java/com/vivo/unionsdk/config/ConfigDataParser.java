/*
 * Turns a server reply into a LoadResult: the code field becomes the status code, and each entry
 * of the data object becomes a string in a map.
 */
package com.vivo.unionsdk.config;

import android.content.Context;

import com.vivo.unionsdk.network.DataParser;
import com.vivo.unionsdk.network.LoadResult;
import com.vivo.unionsdk.utils.JsonParser;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * A config answer: the status from "code", the values of the "data" object as a map.
 */
public class ConfigDataParser extends DataParser {

    public ConfigDataParser(Context context) {
    }

    @Override
    protected LoadResult parseData(JSONObject json) {
        LoadResult result = new LoadResult();
        result.setStatusCode(JsonParser.getInt(json, "code"));
        JSONObject data = json.optJSONObject("data");
        // Without a data object, the result carries only the status code.
        if (data != null) {
            Map<String, String> values = new HashMap<>();
            for (Iterator<String> keys = data.keys(); keys.hasNext(); ) {
                String key = keys.next();
                // optString gives each value as text, so numbers and nested objects arrive in
                // their string form.
                values.put(key, data.optString(key));
            }
            result.setData(values);
        }
        return result;
    }
}
