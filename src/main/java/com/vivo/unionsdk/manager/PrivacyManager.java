/*
 * Tracks a pass state and, on pass, reports an event and starts follow-up configuration work.
 * onPass sets passed and reports event "108" or "142", depending on
 * ConnectDegradeManager.shouldDegrade. It may disable shortcuts, then calls requestPassConfig.
 * requestPassConfig refreshes the cached model-list flag through UnionConfigManager, may run
 * DeviceModelUpdater and loads any pending dynamic shortcuts. setPassState and setModelCode set
 * the state that onPass reads.
 */
package com.vivo.unionsdk.manager;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import com.vivo.unionsdk.ModelListStore;
import com.vivo.unionsdk.config.UnionConfigManager;
import com.vivo.unionsdk.module.device.model.DeviceModelUpdater;
import com.vivo.unionsdk.report.DataReporter;
import com.vivo.unionsdk.utils.Device;
import com.vivo.unionsdk.utils.Helpers;
import com.vivo.unionsdk.utils.LOG;

import java.util.HashMap;

public class PrivacyManager {
    /**
     * Starts true, so setModelCode has no effect until setPassState(false, ...) has been called.
     */
    private boolean passed = true;
    private int modelCode = 1;
    /**
     * Passed to shouldDegrade and DataReporter; once it holds -1 it keeps that value.
     */
    private int reportType = 1;
    public static PrivacyManager getInstance() {
        return PrivacyHolder.instance;
    }

    /**
     * pass状态之后请求Config
     * */
    public void requestPassConfig(Context context){
        if (context == null){
            LOG.e("PrivacyManager", "doPassAction, context is null!");
            return;
        }
        // The flag is saved when the listener's onConfigReady runs, and shouldDegrade reads that
        // saved flag.
        syncModelList(context);

        String useSdkLoad = UnionConfigManager.getInstance().getConfig("useSdkLoad", "1");
        // A missing config gives the default "1", which counts as enabled.
        boolean sdkLoad = TextUtils.equals(useSdkLoad, "1");
        int defaultVer = Build.VERSION_CODES.M;
        String minVerStr = UnionConfigManager.getInstance().getConfig("loadMinVer", String.valueOf(defaultVer));
        // Falls back to M (23) when the config value is not a number.
        int minVersion = Helpers.stringToInt(minVerStr, defaultVer);

        // All four checks must pass; for example, SDK 30 with loadMinVer "26" passes the version
        // check.
        if (Helpers.isThirdApp() && sdkLoad && Build.VERSION.SDK_INT >= minVersion && !Helpers.isVivoMobile()) {
            DeviceModelUpdater.update(context);
        }
        LOG.d("PrivacyManager", "doPassAction, request config, isVivoMobile:" + Helpers.isVivoMobile());

        // 端上加载动态快捷方式
        if (PackageVersionUtils.getInstance().pendingLoad != null) {
            // Passes a null callback, so no status is reported back for this load.
            PackageVersionUtils.getInstance().loadDynamicShortcuts(context, PackageVersionUtils.getInstance().pendingLoad, null);
        }
    }

    /**
     * 设置获取的authKey的来源码位
     * */
    public void setModelCode(int modelCode){
        // 已pass时忽略
        if (passed){
            return;
        }
        this.modelCode = modelCode;
    }

    public boolean isPassed() {
        return passed;
    }

    /**
     * 设置为pass状态并上报pass事件
     * */
    public void onPass(Context context) {
        passed = true;
        Context appContext = context.getApplicationContext();
        //端上透传上报pass事件
        if (ConnectDegradeManager.getInstance().shouldDegrade(context,reportType)){
            HashMap<String, String> event = new HashMap<>();
            event.put("startTime", String.valueOf(System.currentTimeMillis()));
            event.put("key", "108");
            event.put("value", "--");
            DataReporter.addPackageParams(event,appContext,1,appContext.getPackageName(),null);
        } else {
            HashMap<String, String> event = new HashMap<>();
            event.put("key", "142");
            event.put("value", String.valueOf(modelCode));
            DataReporter.addPackageParams(event,context,reportType,context.getPackageName(),null);
        }
        // shouldDegrade is evaluated a second time, and shortcuts are disabled only when it
        // returns false.
        if (!ConnectDegradeManager.getInstance().shouldDegrade(context,reportType)){
            PackageVersionUtils.getInstance().disableShortcuts();
        }
        LOG.d("PrivacyManager", "doPassAction is pass..");
        requestPassConfig(context);
    }

    /**
     * 设置pass状态及上报类型
     * */
    public void setPassState(boolean passed,int type) {
        this.passed = passed;
        // The check reads the field, not the argument: with reportType 1, setPassState(x, -1)
        // stores -1, and a later setPassState(x, 2) leaves it at -1.
        if (reportType != -1){  // 已为-1时不再更新
            this.reportType = type;
        }
    }

    private void syncModelList(final Context context) {
        // Picks the same key that ConnectDegradeManager.shouldDegrade reads for this device kind.
        String modelListKey = Helpers.isVivoMobile() ? "H5ModelList" : "APKModelList";
        UnionConfigManager.getInstance().requestConfig(context.getPackageName(), new UnionConfigManager.ConfigListener() {
            @Override
            public void onConfigReady() {
                String value = UnionConfigManager.getInstance().getConfig(modelListKey, "");
                // True only for a non-empty value that contains "all" or the product name as a
                // substring; for example, "all" gives true and "" gives false.
                boolean available = !TextUtils.isEmpty(value) &&
                        (value.contains("all") || value.contains(Device.getProductName()));
                ModelListStore.getInstance(context).saveModelList(modelListKey, available);
            }
        });
    }

    private static class PrivacyHolder {
        public static final PrivacyManager instance = new PrivacyManager();
    }
}
