/*
 * Wraps one SharedPreferences file. Fixed keys hold the channel, its status and a last-update
 * time, while config values and model-list flags live under their own key prefixes. saveConfig
 * either applies at once or, between startBatch and endBatch, collects into one shared editor. The
 * synchronized methods guard that editor field.
 */
package com.vivo.unionsdk;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The SDK's own preferences: the channel, its verified status, config values and model lists.
 * Config saves between startBatch and endBatch are written together at endBatch.
 */
public class ModelListStore {
    private static final String PREFS = "union_sdk_store";
    private static final String CHANNEL_INFO = "channelInfo";
    private static final String CHANNEL_STATUS = "channelStatus";
    private static final String LAST_UPDATE_TIME = "lastUpdateTime";
    /**
     * The prefixes keep config keys and model-list names apart from each other and from the fixed
     * keys; for example, config key channelInfo is stored as config_channelInfo.
     */
    private static final String CONFIG_PREFIX = "config_";
    private static final String MODEL_LIST_PREFIX = "modelList_";

    private static ModelListStore instance;

    private final Context appContext;
    private final SharedPreferences prefs;
    private SharedPreferences.Editor batch;

    private ModelListStore(Context context) {
        appContext = context;
        prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** One store for the application; a new application context gets a store of its own. */
    public static synchronized ModelListStore getInstance(Context context) {
        Context appContext = context.getApplicationContext();
        // Application contexts are compared by identity, so a different application gets a fresh
        // store on its own preferences.
        if (instance == null || instance.appContext != appContext) {
            instance = new ModelListStore(appContext);
        }
        return instance;
    }

    public String getChannelInfo() {
        return prefs.getString(CHANNEL_INFO, "");
    }

    public void setChannelInfo(String channelInfo) {
        prefs.edit().putString(CHANNEL_INFO, channelInfo).apply();
    }

    public int getChannelStatus() {
        return prefs.getInt(CHANNEL_STATUS, 0);
    }

    public void setChannelStatus(int status) {
        prefs.edit().putInt(CHANNEL_STATUS, status).apply();
    }

    public long getLastUpdateTime() {
        return prefs.getLong(LAST_UPDATE_TIME, 0);
    }

    public void setLastUpdateTime(long time) {
        prefs.edit().putLong(LAST_UPDATE_TIME, time).apply();
    }

    /**
     * Reads written values only: a config saved inside an open batch is not seen here until
     * endBatch applies it.
     */
    public String get(String key, String defaultValue) {
        return prefs.getString(CONFIG_PREFIX + key, defaultValue);
    }

    /**
     * With a batch open, the value joins the batch's editor; otherwise it is applied on its own.
     */
    public synchronized void saveConfig(String key, String value) {
        if (batch != null) {
            batch.putString(CONFIG_PREFIX + key, value);
        } else {
            prefs.edit().putString(CONFIG_PREFIX + key, value).apply();
        }
    }

    /**
     * A second startBatch keeps the editor already open, so nested calls share one batch and the
     * first endBatch writes it.
     */
    public synchronized void startBatch() {
        if (batch == null) {
            batch = prefs.edit();
        }
    }

    /**
     * Does nothing when no batch is open. After applying, later saves go straight to preferences
     * again.
     */
    public synchronized void endBatch() {
        if (batch != null) {
            batch.apply();
            batch = null;
        }
    }

    /**
     * False for a name that was never saved.
     */
    public boolean hasModelList(String name) {
        return prefs.getBoolean(MODEL_LIST_PREFIX + name, false);
    }

    public void saveModelList(String name, boolean available) {
        prefs.edit().putBoolean(MODEL_LIST_PREFIX + name, available).apply();
    }
}
