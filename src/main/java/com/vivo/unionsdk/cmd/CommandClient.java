/*
 * Turns a command into a broadcast aimed at the vendor's package, carrying the command key, its
 * JSON arguments and the calling package as extras. init must run first; until it has,
 * sendCommandToServer drops the command with a logged error and checkApkAbility answers false.
 */
package com.vivo.unionsdk.cmd;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.vivo.unionsdk.utils.LOG;

/**
 * Sends commands to the vendor's app as explicit broadcasts.
 */
public class CommandClient {
    public static final String VENDOR_PACKAGE = "com.vivo.sdkplugin";
    public static final String ACTION_COMMAND = VENDOR_PACKAGE + ".COMMAND";
    public static final String EXTRA_COMMAND_KEY = "commandKey";
    public static final String EXTRA_JSON_ARG = "jsonArg";
    public static final String EXTRA_PACKAGE = "packageName";

    private static final CommandClient INSTANCE = new CommandClient();

    private Context context;

    public static CommandClient getInstance() {
        return INSTANCE;
    }

    public void init(Context context) {
        // Keeps the application context rather than the caller's, so the singleton does not hold
        // on to an activity.
        this.context = context.getApplicationContext();
    }

    public void sendCommandToServer(String packageName, BaseCommand command) {
        if (context == null) {
            LOG.e("CommandClient", "not initialized, command dropped: " + command.getCommandKey());
            return;
        }
        Intent intent = new Intent(ACTION_COMMAND);
        // setPackage makes the broadcast explicit, so only the vendor's package receives it.
        intent.setPackage(VENDOR_PACKAGE);
        intent.putExtra(EXTRA_COMMAND_KEY, command.getCommandKey());
        intent.putExtra(EXTRA_JSON_ARG, command.getJsonArg());
        intent.putExtra(EXTRA_PACKAGE, packageName);
        context.sendBroadcast(intent);
    }

    /** Whether the vendor's app is installed. */
    public boolean checkApkAbility(String packageName) {
        if (context == null) {
            return false;
        }
        try {
            // Checks only the vendor's package; a missing package surfaces as
            // NameNotFoundException and gives false.
            context.getPackageManager().getPackageInfo(VENDOR_PACKAGE, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
