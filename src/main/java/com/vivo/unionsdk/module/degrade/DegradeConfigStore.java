/*
 * Sends one config request, flagged as degraded, with the app's package name and key. On success
 * it writes every key-value pair of the parsed answer to the model-list store inside a single
 * startBatch/endBatch pair. The request runs on a NetRequest worker thread, so both callbacks run
 * there too. A failure is only logged and stores nothing.
 */
package com.vivo.unionsdk.module.degrade;

import android.content.Context;

import com.vivo.unionsdk.ModelListStore;
import com.vivo.unionsdk.UnionConfig;
import com.vivo.unionsdk.config.ConfigDataParser;
import com.vivo.unionsdk.network.DataLoadError;
import com.vivo.unionsdk.network.DataLoadListener;
import com.vivo.unionsdk.network.LoadResult;
import com.vivo.unionsdk.network.NetRequest;
import com.vivo.unionsdk.open.VivoConfigInfo;
import com.vivo.unionsdk.utils.LOG;

import java.util.HashMap;
import java.util.Map;

/**
 * Requests the config of degraded mode and saves the answered values in one batch.
 */
public class DegradeConfigStore {
    private static final DegradeConfigStore INSTANCE = new DegradeConfigStore();

    public static DegradeConfigStore getInstance() {
        return INSTANCE;
    }

    public void requestDegradeConfig(final Context context, String appKey, VivoConfigInfo configInfo) {
        HashMap<String, String> values = new HashMap<>();
        values.put("packageName", context.getPackageName());
        values.put("appKey", appKey);
        values.put("degrade", "true");
        NetRequest.request(UnionConfig.CONFIG_URL, values, new DataLoadListener() {
            @Override
            public void onDataLoadFailed(DataLoadError error) {
                LOG.e("DegradeConfigStore", "degrade config failed: " + error);
            }

            @Override
            public void onDataLoadSucceeded(LoadResult result) {
                // The cast is unchecked: it relies on the data a ConfigDataParser leaves in the
                // result being a string map.
                Map<String, String> config = (Map<String, String>) result.getData();
                // A null answer returns before startBatch, so no batch is opened.
                if (config == null) {
                    return;
                }
                ModelListStore store = ModelListStore.getInstance(context);
                store.startBatch();
                for (Map.Entry<String, String> entry : config.entrySet()) {
                    store.saveConfig(entry.getKey(), entry.getValue());
                }
                store.endBatch();
            }
        }, new ConfigDataParser(context));
    }
}
