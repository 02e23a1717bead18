/*
 * Holds the endpoint URLs the SDK's requests go to, each built from one host plus a path under
 * /ops, so changing HOST moves all five at once.
 */
package com.vivo.unionsdk;

/**
 * The vendor server's URLs.
 */
public class UnionConfig {
    private static final String HOST = "https://joint.sdk-vendor.example";

    public static final String CONFIG_URL = HOST + "/ops/config";
    public static final String PAY_URL = HOST + "/ops/payReport";
    public static final String REPORT_URL = HOST + "/ops/report";
    public static final String SHORTCUT_URL = HOST + "/ops/shortcuts";
    public static final String AUTH_URL = HOST + "/ops/authentic";
}
