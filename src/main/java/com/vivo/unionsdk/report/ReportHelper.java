/*
 * Completes a report event with package, account and device fields, posts it to the report URL and
 * logs the outcome. init stores the application context for callers that pass null. The event map
 * is filled in place and then read again by the callbacks on the worker thread, so callers should
 * not change it after the call.
 */
package com.vivo.unionsdk.report;

import android.content.Context;
import android.os.Build;

import com.vivo.unionsdk.UnionConfig;
import com.vivo.unionsdk.config.ConfigDataParser;
import com.vivo.unionsdk.network.DataLoadError;
import com.vivo.unionsdk.network.DataLoadListener;
import com.vivo.unionsdk.network.LoadResult;
import com.vivo.unionsdk.network.NetRequest;
import com.vivo.unionsdk.utils.Device;
import com.vivo.unionsdk.utils.LOG;
import com.vivo.unionsdk.utils.NetworkUnit;

import java.util.HashMap;

/**
 * Adds the package and device fields to an event and sends it to the report URL.
 */
public class ReportHelper {
    public static final String SDK_VERSION = "4.8.2.0";

    /**
     * Set only by init; the application context is kept rather than the one passed in, so no
     * activity is held past its life.
     */
    private static Context appContext;

    public static void init(Context context) {
        appContext = context.getApplicationContext();
    }

    public static void addCommonParams(HashMap<String, String> params, Context context) {
        params.put("model", Device.getProductName());
        params.put("androidVersion", Build.VERSION.RELEASE);
        params.put("sdkversion", SDK_VERSION);
        params.put("connectionType", NetworkUnit.getConnectionType(context));
    }

    public static void addPackageParamsFull(final HashMap<String, String> event, Context context, int versionCode,
            String packageName, String openId, String sign, boolean isCheckSign) {
        Context reportContext = context != null ? context : appContext;
        event.put("packageName", packageName);
        event.put("versionCode", String.valueOf(versionCode));
        event.put("openid", openId);
        // The sign field is added only when isCheckSign is true; otherwise any sign entry already
        // in the map is left as is.
        if (isCheckSign) {
            event.put("sign", sign);
        }
        addCommonParams(event, reportContext);
        NetRequest.request(UnionConfig.REPORT_URL, event, new DataLoadListener() {
            @Override
            public void onDataLoadFailed(DataLoadError error) {
                LOG.e("ReportHelper", "report " + event.get("key") + " failed: " + error);
            }

            @Override
            public void onDataLoadSucceeded(LoadResult result) {
                // Both callbacks only log, naming the event by its key entry.
                LOG.d("ReportHelper", "report " + event.get("key") + " answered " + result.getStatusCode());
            }
        }, new ConfigDataParser(reportContext));
    }
}
