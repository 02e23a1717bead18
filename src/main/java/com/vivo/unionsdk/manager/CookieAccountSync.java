package com.vivo.unionsdk.manager;

import android.webkit.CookieManager;

/**
 * Puts the shared account's open id on the share domain as the {@code openid} cookie.
 */
public class CookieAccountSync {
    public static final String SHARE_DOMAIN = ".account-share.example";

    private static final CookieAccountSync INSTANCE = new CookieAccountSync();

    public static CookieAccountSync getInstance() {
        return INSTANCE;
    }

    public void syncAccount(String openId) {
        // The open id goes in verbatim; a null one is written as openid=null.
        CookieManager.getInstance().setCookie(SHARE_DOMAIN, "openid=" + openId);
    }
}
