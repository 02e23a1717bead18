/*
 * Stores a web login cookie string encrypted per openId, and replays it into the WebView
 * CookieManager. updateShareCookie encrypts the cookies under the account's openId and records
 * that openId as the last account. syncShareCookie picks an openId from the shared account lookup,
 * falling back to the last account, then decrypts and parses its cookies. It sets each cookie on
 * the same domain string used for the lookup and flushes. All methods read the static context, so
 * getInstance must be called with a context before use.
 */
package com.vivo.unionsdk.manager;

import android.content.Context;
import android.text.TextUtils;
import android.webkit.CookieManager;

import com.vivo.unionsdk.utils.CookieEncryptUtil;
import com.vivo.unionsdk.utils.LOG;
import com.vivo.unionsdk.share.ShareAccountLookup;
import account.AccountInfo;

import java.util.HashMap;
import java.util.Map;

public class CookieShareManager {

    /**
     * Static and overwritten on every getInstance call, so the last context passed wins.
     */
    private static Context appContext;

    public static CookieShareManager getInstance(Context context) {
        appContext = context.getApplicationContext();
        return CookieShareHolder.instance;
    }

    private CookieShareManager() {
    }

    public String getLastAccount() {
        return CookieEncryptUtil.getLastAccount(appContext);
    }

    /**
     * 从CookieEncryptUtil同步cookie至webview
     */
    public void syncShareCookie(SyncCallback callback) {
        // With a null callback nothing is synced at all.
        if (null == callback) {
            return;
        }
        AccountInfo groupInfo = ShareAccountLookup.findAccount(".account-share.example");
        String mainOpenId = null;
        // When the lookup returns null, mainOpenId stays null and the method ends at the empty
        // check without trying the last account.
        if (null != groupInfo) {
            mainOpenId = groupInfo.getOpenId();
            if (TextUtils.isEmpty(mainOpenId)) {
                // The fallback is used only when an account was found with an empty openId; that
                // fallback id is also passed to CookieAccountSync.
                mainOpenId = CookieEncryptUtil.getLastAccount(appContext);
                LOG.i("CookieShareManager", "syncShareCookie other mainOpenId = " + mainOpenId);
                CookieAccountSync.getInstance().syncAccount(mainOpenId);
            }
        }
        if (TextUtils.isEmpty(mainOpenId)) {
            LOG.i("CookieShareManager", "syncShareCookie mainOpenId is empty !");
            callback.onComplete();
            return;
        }
        try {
            String decryptCookies = CookieEncryptUtil.decrypt(appContext, mainOpenId);
            if (!TextUtils.isEmpty(decryptCookies)) {
                CookieManager.getInstance().setAcceptCookie(true);
                Map<String, String> mapCookies = parseCookies(decryptCookies);
                for (Map.Entry<String, String> cookie : mapCookies.entrySet()) {
                    // The key is trimmed by parseCookies, but the value is kept as parsed.
                    String cookieValue = cookie.getKey() + "=" + cookie.getValue();
                    CookieManager.getInstance().setCookie(".account-share.example", cookieValue);
                }
                // flush writes the set cookies out of memory to persistent storage.
                CookieManager.getInstance().flush();
            }
        } catch (Exception e) {
            LOG.e("CookieShareManager", "set cookie error = " + e.toString());
        } finally {
            // Runs after an exception too, so every path past the null check calls onComplete
            // exactly once.
            callback.onComplete();
        }
    }

    /**
     * cookie字符串解析
     *
     * @return Map<String, String>
     */
    private static Map<String, String> parseCookies(String cookiesString) {
        // Example: "a=1; b=2;;c;t=x=y" gives {a=1, b=2}. The empty piece is skipped, "c" splits
        // into one part and "t=x=y" into three, so both are dropped; a later duplicate key
        // overwrites an earlier one.
        Map<String, String> cookiesMap = new HashMap<String, String>();
        if (TextUtils.isEmpty(cookiesString)) {
            return cookiesMap;
        }
        String[] cookies = cookiesString.split(";");
        for (String cookie : cookies) {
            if (TextUtils.isEmpty(cookie)) {
                continue;
            }
            String[] cookieArray = cookie.split("=");
            if (cookieArray.length == 2) {
                cookiesMap.put(cookieArray[0].trim(), cookieArray[1]);
            }
        }
        return cookiesMap;
    }

    /**
     * cookie字符串加密至CookieEncryptUtil
     *
     * @return boolean
     */
    public boolean updateShareCookie(AccountInfo accountInfo, String cookies) {
        String openId = null;
        if (null != accountInfo) {
            openId = accountInfo.getOpenId();
        }
        // Returns false when the account, its openId or the cookie string is missing.
        if (TextUtils.isEmpty(openId) || TextUtils.isEmpty(cookies)) {
            return false;
        }
        boolean result = false;
        try {
            boolean encrypted = CookieEncryptUtil.encrypt(appContext, openId, cookies);
            // The last account is updated even when encrypt returns false; only an exception skips
            // it and leaves the result false.
            CookieEncryptUtil.updateLastAccount(appContext, openId);
            result = encrypted;
        } catch (Exception e) {
            LOG.i("CookieShareManager", "updateShareCookie failed error = " + e.toString());
        }
        return result;
    }

    private static final class CookieShareHolder {
        private static final CookieShareManager instance = new CookieShareManager();
    }
}
