/*
 * Immutable holder of a payment's app id, transNo and cpOrderNo, set once by the constructor with
 * no checks for null.
 */
package com.vivo.unionsdk.open;

public class VivoPayInfo {
    private final String appId;
    private final String transNo;
    private final String cpOrderNo;

    public VivoPayInfo(String appId, String transNo, String cpOrderNo) {
        this.appId = appId;
        this.transNo = transNo;
        this.cpOrderNo = cpOrderNo;
    }

    public String getAppId() {
        return appId;
    }

    public String getTransNo() {
        return transNo;
    }

    public String getCpOrderNo() {
        return cpOrderNo;
    }
}
