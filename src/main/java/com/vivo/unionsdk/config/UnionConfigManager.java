/*
 * Singleton that serves config values from ConfigCache and refreshes them from the config server.
 * requestConfig queues a listener, then answers from cache when the package is blacklisted or the
 * refresh interval has not elapsed, and otherwise calls fetchConfig. A successful response is
 * written into the cache and stamps the update time. Listeners are told on the main thread and the
 * queue is cleared after each notification. init must run first, because requestConfig uses the
 * cache, queue and handler it creates.
 */
package com.vivo.unionsdk.config;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.vivo.unionsdk.ModelListStore;
import com.vivo.unionsdk.UnionConfig;
import com.vivo.unionsdk.manager.CookieShareManager;
import com.vivo.unionsdk.network.DataLoadError;
import com.vivo.unionsdk.network.DataLoadListener;
import com.vivo.unionsdk.network.LoadResult;
import com.vivo.unionsdk.network.NetRequest;
import com.vivo.unionsdk.utils.Device;
import com.vivo.unionsdk.utils.LOG;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

public class UnionConfigManager {

    private Context context;
    private ConfigCache cache;
    private List<ConfigListener> pendingListeners;
    private Handler mainHandler;

    /**
     * Default for the cached "interval" setting, which is counted in minutes.
     */
    private static long DEFAULT_INTERVAL_MINUTES = 60;
    private static long MILLIS_PER_MINUTE = 60 * 1000;

    private boolean requesting;

    public static UnionConfigManager getInstance() {
        return InstanceHolder.INSTANCE;
    }

    public String getConfig(String key, String defaultValue) {
        // Before init there is no cache, so callers get their own default.
        if (cache == null) {
            return defaultValue;
        }
        return cache.get(key, defaultValue);
    }

    private UnionConfigManager() {

    }

    private static class InstanceHolder {
        private static final UnionConfigManager INSTANCE = new UnionConfigManager();
    }

    private void notifyListeners() {

        mainHandler.post(new Runnable() {

            @Override
            public void run() {
                // Each listener present when the runnable runs is called and then cleared, so a
                // later notification does not call it again.
                for (ConfigListener listener: pendingListeners) {
                    listener.onConfigReady();
                }
                pendingListeners.clear();
            }
        });
    }

    public void init(Context context) {
        this.context = context.getApplicationContext();

        cache = new ConfigCache(this.context);
        pendingListeners = new Vector<>();
        mainHandler = new Handler(Looper.getMainLooper());
    }

    private void fetchConfig(String gamePkg) {
        HashMap<String, String> values = new HashMap<>();
        values.put("configType", "sdk");
        values.put("packageName", gamePkg);
        values.put("supportDegradeVersion", "true");
        if (Device.isSupportVaid())
            values.put("vaid", new ConfigCache(context).get("vaid", ""));
        values.put("openid", CookieShareManager.getInstance(context).getLastAccount());

        NetRequest.request(UnionConfig.CONFIG_URL, values, new DataLoadListener() {

            @Override
            public void onDataLoadFailed(DataLoadError dataLoadError) {
                LOG.i("UnionConfigManager", "requestDatas error :" + dataLoadError.toString());
                // A failure still notifies listeners so they proceed on whatever the cache already
                // holds.
                notifyListeners();
                requesting = false;
            }

            @Override
            public void onDataLoadSucceeded(LoadResult loadResult) {

                Map<String, String> result = (Map<String, String>) loadResult.getData();
                if (result != null) {
                    cache.putAll(result);
                }
                notifyListeners();
                // The update time is stamped only on success, so after a failed fetch the elapsed
                // interval still holds and the next requestConfig fetches again.
                ModelListStore.getInstance(context).setLastUpdateTime(System.currentTimeMillis());
                requesting = false;
            }
        }, new ConfigDataParser(context));
    }

    public void requestConfig(String gamePkg, ConfigListener listener) {
        LOG.i("UnionConfigManager", "gamePkg:" + gamePkg);
        if (listener != null) {
            pendingListeners.add(listener);
        }

        String blackList = cache.get("blacklist", "");

        // 判断游戏是否在黑名单中，黑名单表示只能使用缓存配置
        boolean isBlackListGame = false;
        // The blacklist text is split at every character a package name cannot hold, and only a
        // whole listed name matches.
        if (!TextUtils.isEmpty(gamePkg) && Arrays.asList(blackList.split("[^\\w.]+")).contains(gamePkg)) {
            LOG.i("UnionConfigManager", "blackList app");
            isBlackListGame = true;
        }


        long lastUpdateTime = ModelListStore.getInstance(context).getLastUpdateTime();
        // 是否超过更新时间为间隔
        boolean needUpdate = false;
        try {
            // Example: a cached interval of "30" gives 30 × 60000 = 1,800,000 ms; a non-numeric
            // value throws and the catch forces an update.
            long intervalTime = Integer.parseInt(cache.get("interval", String.valueOf(DEFAULT_INTERVAL_MINUTES))) * MILLIS_PER_MINUTE;

            LOG.i("UnionConfigManager", "commonConfig intervalTime : " + intervalTime);
            LOG.i("UnionConfigManager", "commonConfig lastUpdateTime : " + lastUpdateTime);
            LOG.i("UnionConfigManager", "commonConfig currentTime : " + System.currentTimeMillis());

            // With lastUpdateTime 0, meaning no successful fetch yet, the sum is the interval
            // alone, which lies long in the past, so the first call fetches.
            if (intervalTime + lastUpdateTime <= System.currentTimeMillis()) {
                needUpdate = true;
            }
        } catch (Exception e) {
            LOG.e("UnionConfigManager", "requestConfig: interval error " + e);
            needUpdate = true;
        }

        // Blacklisted packages never fetch, and they and fresh caches are answered from the cache
        // right away.
        if (isBlackListGame || !needUpdate) {
            notifyListeners();
            return;
        }

        // When config was fetched before, listeners are released on the cached values without
        // waiting for the network; on a first fetch they wait for fetchConfig's notification.
        if (lastUpdateTime != 0) {
            notifyListeners();
        }

        fetchConfig(gamePkg);
    }


    public interface ConfigListener {
        void onConfigReady();
    }
}
