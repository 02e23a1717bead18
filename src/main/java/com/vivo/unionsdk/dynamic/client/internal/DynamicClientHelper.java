/*
 * Reports the vendor's plugin app as usable only when init has run, its package is installed and
 * the plugin service intent resolves.
 */
package com.vivo.unionsdk.dynamic.client.internal;

import android.content.Context;
import android.content.pm.PackageManager;

import com.vivo.unionsdk.cmd.CommandClient;
import com.vivo.unionsdk.connection.PluginConnection;

/**
 * Tells whether the vendor's plugin app can serve the SDK: it is installed and its plugin
 * service resolves.
 */
public class DynamicClientHelper {
    private static final DynamicClientHelper INSTANCE = new DynamicClientHelper();

    private Context context;

    public static DynamicClientHelper getInstance() {
        return INSTANCE;
    }

    public void init(Context context) {
        this.context = context.getApplicationContext();
    }

    public boolean isAvailable() {
        if (context == null) {
            return false;
        }
        PackageManager pm = context.getPackageManager();
        try {
            pm.getPackageInfo(CommandClient.VENDOR_PACKAGE, 0);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
        // Resolves the same intent PluginConnection binds with, so this check matches what connect
        // would target.
        return pm.resolveService(PluginConnection.serviceIntent(), 0) != null;
    }
}
