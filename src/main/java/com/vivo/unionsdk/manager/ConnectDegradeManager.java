/*
 * Decides whether config requests fall back to a degraded path, and performs that fallback. init
 * must run first, because doDegrade uses the stored application context, key and config info to
 * request degrade config and report event "9050". doDegrade also sets the degraded flag that
 * resolveDegrade returns on some devices. shouldDegrade turns the model-list flag cached in
 * ModelListStore into a boolean and passes it to resolveDegrade.
 */
package com.vivo.unionsdk.manager;

import android.content.Context;

import com.vivo.unionsdk.ModelListStore;
import com.vivo.unionsdk.module.degrade.DegradeConfigStore;
import com.vivo.unionsdk.open.VivoConfigInfo;
import com.vivo.unionsdk.report.DataReporter;
import com.vivo.unionsdk.utils.Helpers;
import com.vivo.unionsdk.utils.LOG;

import java.util.HashMap;

public class ConnectDegradeManager {
    private Context appContext;
    private String appKey;
    private VivoConfigInfo configInfo;
    /**
     * Only ever set to true, never reset, so once doDegrade runs it stays true for the process.
     */
    private boolean degraded = false;
    public static ConnectDegradeManager getInstance() {
        return DegradeHolder.instance;
    }

    private ConnectDegradeManager() {
    }

    /**
     * 降级请求Config
     * */
    public void doDegrade() {
        degraded = true;
        LOG.d("ConnectDegradeManager", "doDegradeAction..");
        DegradeConfigStore.getInstance().requestDegradeConfig(appContext, appKey, configInfo);
        HashMap<String, String> event = new HashMap<>();
        event.put("key", "9050");
        // Needs init to have run first; otherwise appContext is null and getPackageName throws.
        DataReporter.addPackageParams(event, appContext, 1, appContext.getPackageName(), null);
    }

    public void init(Context context, String appKey,  VivoConfigInfo configInfo){
        // The application context is kept so no activity is held by the singleton.
        appContext = context.getApplicationContext();
        this.appKey = appKey;
        this.configInfo = configInfo;
    }

    /**
     * 是否降级请求config
     * */
    public boolean shouldDegrade(Context context, int reportType) {
        boolean h5Model;
        if (Helpers.isVivoMobile()) { // vivo手机用H5型号判断
            h5Model = ModelListStore.getInstance(context).hasModelList("H5ModelList");
        } else { // 非vivo手机用APK型号判断
            // The stored flag is inverted here: when isVivoMobile() is false and the APK list flag
            // is true, h5Model becomes false and resolveDegrade returns degraded.
            h5Model = !ModelListStore.getInstance(context).hasModelList("APKModelList");
        }
        LOG.d("ConnectDegradeManager", "isVivoMobile:" + Helpers.isVivoMobile() + "   H5Model:" + h5Model);

        // Type 2 forces false, so the result is false when isVivoMobile() is true and the degraded
        // flag otherwise.
        if (reportType == 2) {
            h5Model = false;
        }
        return resolveDegrade(h5Model);
    }

    /**
     * 非vivo手机且型号列表结果为false时，返回是否已执行过降级；
     * 其余情况直接按型号列表结果决定。
     * */
    public boolean resolveDegrade(boolean h5Model) {
        if (!Helpers.isVivoMobile() && !h5Model) {
            return degraded;
        } else {
            return h5Model;
        }
    }

    private static class DegradeHolder {
        public static ConnectDegradeManager instance = new ConnectDegradeManager();
    }

}
