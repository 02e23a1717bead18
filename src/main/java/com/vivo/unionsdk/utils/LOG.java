/*
 * Thin wrappers that pass tag, message and throwable straight to android.util.Log at debug, info
 * and error levels, with no filtering of their own.
 */
package com.vivo.unionsdk.utils;

import android.util.Log;

public class LOG {
    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void i(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void i(String tag, String msg, Throwable tr) {
        Log.i(tag, msg, tr);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }

    public static void e(String tag, String msg, Throwable tr) {
        Log.e(tag, msg, tr);
    }
}
