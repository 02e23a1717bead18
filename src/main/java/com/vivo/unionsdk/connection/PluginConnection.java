/*
 * Binds the vendor app's plugin service with an explicit intent carrying the open id, client type,
 * plugin version and package name, then reports the outcome through the listener. A refused bind
 * is reported at once from connect with BIND_REFUSED. A successful bind is reported later from
 * onServiceConnected with 0, after the binder has been wrapped in pluginService.
 */
package com.vivo.unionsdk.connection;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.vivo.plugin.aidl.PluginService;
import com.vivo.unionsdk.cmd.CommandClient;
import com.vivo.unionsdk.utils.LOG;

/**
 * Binds the plugin service of the vendor's app.
 */
public class PluginConnection implements ServiceConnection {
    public static final String ACTION_PLUGIN_SERVICE = CommandClient.VENDOR_PACKAGE + ".PLUGIN_SERVICE";
    /**
     * The code the listener gets when bindService returns false or throws SecurityException.
     */
    public static final int BIND_REFUSED = -1;

    private final Context context;
    private final String openId;
    private final int clientType;
    private final int pluginVersion;
    private final PluginConnectionContract.PluginConnectListener listener;
    /**
     * Volatile so that a reader on another thread sees the latest value set or cleared by the
     * binding callbacks.
     */
    private volatile PluginService pluginService;

    public PluginConnection(Context context, String openId, int clientType, int pluginVersion,
            PluginConnectionContract.PluginConnectListener listener) {
        this.context = context.getApplicationContext();
        this.openId = openId;
        this.clientType = clientType;
        this.pluginVersion = pluginVersion;
        this.listener = listener;
    }

    /**
     * DynamicClientHelper uses the same intent to check that the service resolves, so both target
     * the same action and package.
     */
    public static Intent serviceIntent() {
        return new Intent(ACTION_PLUGIN_SERVICE).setPackage(CommandClient.VENDOR_PACKAGE);
    }

    public void connect() {
        Intent intent = serviceIntent()
                .putExtra("openId", openId)
                .putExtra("clientType", clientType)
                .putExtra("pluginVersion", pluginVersion)
                .putExtra("packageName", context.getPackageName());
        boolean bound;
        try {
            // On success nothing is reported here; the listener hears 0 only when
            // onServiceConnected runs.
            bound = context.bindService(intent, this, Context.BIND_AUTO_CREATE);
        } catch (SecurityException e) {
            LOG.e("PluginConnection", "bind refused", e);
            bound = false;
        }
        if (!bound) {
            listener.onConnectResult(BIND_REFUSED);
        }
    }

    public PluginService getPluginService() {
        return pluginService;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {
        pluginService = PluginService.Stub.asInterface(binder);
        listener.onConnectResult(0);
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        // Clears the service without telling the listener, so getPluginService returns null until
        // the next connection.
        pluginService = null;
    }
}
