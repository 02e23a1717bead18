/*
 * Tests that updateShareCookie stores an account id with its cookie string, leaving the id
 * readable in shared preferences but the cookies not, and that syncShareCookie writes the cookies
 * and openid into the CookieManager for DOMAIN and calls its callback once per call. The second
 * test covers refused input, shows a sync with no cookie yet on DOMAIN leaves it empty, and shows
 * a pair with more than one '=' is dropped.
 */
package com.vivo.unionsdk.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.webkit.CookieManager;

import com.vivo.unionsdk.SdkTestBase;

import org.junit.Test;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicInteger;

import account.AccountInfo;

public class CookieShareJobTest extends SdkTestBase {
    private static final String DOMAIN = ".account-share.example";

    private final AtomicInteger completed = new AtomicInteger();

    /**
     * Joins the text of every shared-preferences file so assertions can search the raw stored
     * data; a missing folder gives an empty string.
     */
    private String sharedPrefsText() throws Exception {
        StringBuilder text = new StringBuilder();
        File[] files = new File(app.getDataDir(), "shared_prefs").listFiles();
        for (File file : files == null ? new File[0] : files) {
            text.append(Files.readString(file.toPath()));
        }
        return text.toString();
    }

    @Test
    public void updatedCookiesAreKeptEncryptedAndSyncedToTheShareDomain() throws Exception {
        CookieShareManager share = CookieShareManager.getInstance(app);
        assertTrue(share.updateShareCookie(new AccountInfo("u1", null), "a=1; b=2"));
        assertEquals("u1", share.getLastAccount());
        assertTrue(sharedPrefsText().contains("u1"));
        // The cookie value must not appear as plain text in any preferences file, while the
        // account id does.
        assertFalse(sharedPrefsText().contains("a=1"));

        CookieManager.getInstance().setCookie(DOMAIN, "sid=s1");
        share.syncShareCookie(completed::incrementAndGet);
        String cookies = CookieManager.getInstance().getCookie(DOMAIN);
        assertTrue(cookies, cookies.contains("a=1") && cookies.contains("b=2") && cookies.contains("openid=u1"));
        assertEquals(1, completed.get());
    }

    @Test
    public void emptyAccountOrCookiesNoShareAccountAndBadPairs() throws Exception {
        CookieShareManager share = CookieShareManager.getInstance(app);
        // An empty or null account, or empty cookies, returns false and sets no last account.
        assertFalse(share.updateShareCookie(new AccountInfo("", null), "a=1"));
        assertFalse(share.updateShareCookie(new AccountInfo("u2", null), ""));
        assertFalse(share.updateShareCookie(null, "a=1"));
        assertNull(share.getLastAccount());

        assertTrue(share.updateShareCookie(new AccountInfo("u3", null), "a=b=c; d=4"));
        share.syncShareCookie(completed::incrementAndGet);
        // With no cookie on DOMAIN the sync writes nothing yet still calls the callback.
        assertNull(CookieManager.getInstance().getCookie(DOMAIN));
        assertEquals(1, completed.get());

        CookieManager.getInstance().setCookie(DOMAIN, "openid=u3");
        share.syncShareCookie(completed::incrementAndGet);
        String cookies = CookieManager.getInstance().getCookie(DOMAIN);
        assertTrue(cookies, cookies.contains("d=4"));
        // a=b=c has two '=' signs and is dropped, while d=4 is synced.
        assertFalse(cookies, cookies.contains("a="));
        assertEquals(2, completed.get());
    }
}
