package com.vivo.unionsdk.utils;

import android.os.Build;

public class Device {
    /**
     * The manufacturer's own phones give a VAID from Android 10 on.
     */
    public static boolean isSupportVaid() {
        return Helpers.isVivoMobile() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;
    }

    /**
     * Build.MODEL, the name matched against the server's model list.
     */
    public static String getProductName() {
        return Build.MODEL;
    }
}
