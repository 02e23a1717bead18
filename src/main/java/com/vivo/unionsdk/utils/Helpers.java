/*
 * Static helpers for package version lookups, the device maker, the process uid and lenient int
 * parsing.
 */
package com.vivo.unionsdk.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Process;

public class Helpers {
    /**
     * Null for a package that is not installed, which the two getters turn into 0 and "".
     */
    private static PackageInfo packageInfo(Context context, String pkg) {
        try {
            return context.getPackageManager().getPackageInfo(pkg, 0);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    /** 0 when the package is not installed. */
    public static int getAppVersionCode(Context context, String pkg) {
        PackageInfo info = packageInfo(context, pkg);
        return info == null ? 0 : info.versionCode;
    }

    /** "" when the package is not installed. */
    public static String getAppVersionName(Context context, String pkg) {
        PackageInfo info = packageInfo(context, pkg);
        return info == null || info.versionName == null ? "" : info.versionName;
    }

    public static boolean isVivoMobile() {
        // Compares the manufacturer with a fixed name, ignoring case.
        return "vivo".equalsIgnoreCase(Build.MANUFACTURER);
    }

    /** An app uid, not a system one. */
    public static boolean isThirdApp() {
        return Process.myUid() >= Process.FIRST_APPLICATION_UID;
    }

    public static int stringToInt(String text, int fallback) {
        try {
            // Trims first; null, empty or non-numeric text gives fallback, so " 42 " is 42 and
            // "4x" is the fallback.
            return Integer.parseInt(text.trim());
        } catch (Exception e) {
            return fallback;
        }
    }
}
