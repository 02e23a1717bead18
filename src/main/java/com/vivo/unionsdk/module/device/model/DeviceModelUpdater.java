/*
 * Posts the device's model name to the config URL and saves one boolean under APKModelList:
 * whether the answered list names this model or "all". A failed request is only logged, so nothing
 * is saved then.
 */
package com.vivo.unionsdk.module.device.model;

import android.content.Context;
import android.text.TextUtils;

import com.vivo.unionsdk.ModelListStore;
import com.vivo.unionsdk.UnionConfig;
import com.vivo.unionsdk.config.ConfigDataParser;
import com.vivo.unionsdk.network.DataLoadError;
import com.vivo.unionsdk.network.DataLoadListener;
import com.vivo.unionsdk.network.LoadResult;
import com.vivo.unionsdk.network.NetRequest;
import com.vivo.unionsdk.utils.Device;
import com.vivo.unionsdk.utils.LOG;

import java.util.HashMap;
import java.util.Map;

/**
 * Asks the server whether this device is on the APK model list and saves the answer.
 */
public class DeviceModelUpdater {
    /**
     * The same constant names the field read from the answer and the stored flag.
     */
    public static final String APK_MODEL_LIST = "APKModelList";

    public static void update(final Context context) {
        HashMap<String, String> values = new HashMap<>();
        values.put("configType", "model");
        values.put("packageName", context.getPackageName());
        values.put("model", Device.getProductName());
        NetRequest.request(UnionConfig.CONFIG_URL, values, new DataLoadListener() {
            @Override
            public void onDataLoadFailed(DataLoadError error) {
                LOG.e("DeviceModelUpdater", "model list failed: " + error);
            }

            @Override
            public void onDataLoadSucceeded(LoadResult result) {
                Map<String, String> config = (Map<String, String>) result.getData();
                // Missing data or a missing key gives null, which the check below turns into
                // false.
                String list = config == null ? null : config.get(APK_MODEL_LIST);
                // Matching is by substring: with list "V1,V2" and model "V2" the result is true,
                // while an empty or null list gives false.
                boolean listed = !TextUtils.isEmpty(list)
                        && (list.contains("all") || list.contains(Device.getProductName()));
                ModelListStore.getInstance(context).saveModelList(APK_MODEL_LIST, listed);
            }
        }, new ConfigDataParser(context));
    }
}
