package com.vivo.unionsdk.network;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Turns each JSON answer of a request into a LoadResult.
 */
public abstract class DataParser {
    /**
     * Any exception thrown here reaches the listener as a failed load.
     */
    protected abstract LoadResult parseData(JSONObject json) throws JSONException;
}
