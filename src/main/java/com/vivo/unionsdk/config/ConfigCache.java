/*
 * Key-value config store with an in-memory map in front of ModelListStore. Reads prefer a
 * non-empty memory value and otherwise fall back to the store with the given default. Writes
 * update both only when the value differs from the memory copy, and putAll wraps its writes in one
 * store batch.
 */
package com.vivo.unionsdk.config;

import android.content.Context;
import android.text.TextUtils;

import com.vivo.unionsdk.ModelListStore;

import java.util.HashMap;
import java.util.Map;

public class ConfigCache {

    private Map<String,String> memory;

    private Context context;

    public ConfigCache(Context context){
        memory = new HashMap<>();
        this.context = context;
    }

    public String get(String key, String defaultValue){
        if (TextUtils.isEmpty(key)) {
            // An empty key yields "" rather than the given default.
            return "";
        }

        String value = memory.get(key);
        if (TextUtils.isEmpty(value)) {
            return ModelListStore.getInstance(context).get(key, defaultValue);
        }
        return value;
    }

    public void put(String key, String value){
        if (TextUtils.isEmpty(key)) {
            return;
        }

        // The comparison is against memory only, so on a new instance the first put of a key
        // writes to the store even if the stored value is the same.
        if(!TextUtils.equals(value, memory.get(key))){
            memory.put(key, value);
            ModelListStore.getInstance(context).saveConfig(key, value);
        }
    }

    public void putAll(Map<String, String>results){
        if(results != null){
            ModelListStore.getInstance(context).startBatch();
            for(Map.Entry<String,String> entry : results.entrySet()){
                put(entry.getKey(),entry.getValue());
            }
            ModelListStore.getInstance(context).endBatch();
        }
    }
}
