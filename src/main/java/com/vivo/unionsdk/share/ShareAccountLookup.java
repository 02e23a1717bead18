package com.vivo.unionsdk.share;

import android.text.TextUtils;
import android.webkit.CookieManager;

import account.AccountInfo;

/**
 * Finds the account shared on a cookie domain.
 */
public class ShareAccountLookup {
    /**
     * Null when the domain has no cookies, else the account whose open id is the {@code openid}
     * cookie ("" when absent).
     */
    public static AccountInfo findAccount(String domain) {
        String cookies = CookieManager.getInstance().getCookie(domain);
        if (TextUtils.isEmpty(cookies)) {
            return null;
        }
        String openId = "";
        // Cookies come as "name=value; name=value"; splitting at the first '=' only keeps any '='
        // inside a value.
        for (String cookie : cookies.split(";")) {
            String[] pair = cookie.trim().split("=", 2);
            // A later openid cookie overwrites an earlier one.
            if (pair.length == 2 && "openid".equals(pair[0])) {
                openId = pair[1];
            }
        }
        return new AccountInfo(openId, null);
    }
}
