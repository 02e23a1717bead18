/*
 * Stores each account's cookie string under "cookie_" plus its open id, sealed with AES-GCM. The
 * 128-bit key is made by key() on first use and kept in the same private preferences file. Each
 * stored value is Base64 of a random 12-byte IV followed by the ciphertext and tag, and decrypt
 * splits it the same way. A separate entry records the last account's open id.
 */
package com.vivo.unionsdk.utils;

import android.content.Context;
import android.content.SharedPreferences;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Keeps each account's cookies AES-encrypted in the app's private preferences; the key is made
 * once and kept there too.
 */
public class CookieEncryptUtil {
    private static final String PREFS = "union_share_cookie";
    private static final String KEY = "cookie_key";
    private static final String LAST_ACCOUNT = "last_account";
    private static final String COOKIE_PREFIX = "cookie_";
    private static final int IV_LENGTH = 12;

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /**
     * Synchronized so two first calls cannot each make and store a different key; commit writes
     * synchronously, so the key is on disk before any value sealed with it. If the key entry is
     * lost, every stored value fails to decrypt.
     */
    private static synchronized SecretKey key(Context context) throws Exception {
        String stored = prefs(context).getString(KEY, null);
        if (stored != null) {
            return new SecretKeySpec(Base64.getDecoder().decode(stored), "AES");
        }
        KeyGenerator generator = KeyGenerator.getInstance("AES");
        generator.init(128);
        SecretKey key = generator.generateKey();
        prefs(context).edit().putString(KEY, Base64.getEncoder().encodeToString(key.getEncoded())).commit();
        return key;
    }

    public static boolean encrypt(Context context, String openId, String cookies) {
        try {
            byte[] iv = new byte[IV_LENGTH];
            new SecureRandom().nextBytes(iv);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, key(context), new GCMParameterSpec(128, iv));
            // With a 128-bit tag the output is 16 bytes longer than the input: 10 bytes of cookies
            // give 26 here, 38 stored bytes and 52 Base64 characters.
            byte[] sealed = cipher.doFinal(cookies.getBytes(StandardCharsets.UTF_8));
            byte[] stored = new byte[iv.length + sealed.length];
            System.arraycopy(iv, 0, stored, 0, iv.length);
            System.arraycopy(sealed, 0, stored, iv.length, sealed.length);
            // Returns commit's result, so the method also returns false when the write fails.
            return prefs(context).edit()
                    .putString(COOKIE_PREFIX + openId, Base64.getEncoder().encodeToString(stored)).commit();
        } catch (Exception e) {
            LOG.e("CookieEncryptUtil", "encrypt failed", e);
            return false;
        }
    }

    /** The cookies kept for the account, or null when there are none. */
    public static String decrypt(Context context, String openId) {
        String stored = prefs(context).getString(COOKIE_PREFIX + openId, null);
        if (stored == null) {
            return null;
        }
        try {
            byte[] bytes = Base64.getDecoder().decode(stored);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // A value shorter than the IV, altered, or sealed with another key throws here and
            // yields null.
            cipher.init(Cipher.DECRYPT_MODE, key(context), new GCMParameterSpec(128, bytes, 0, IV_LENGTH));
            return new String(cipher.doFinal(bytes, IV_LENGTH, bytes.length - IV_LENGTH), StandardCharsets.UTF_8);
        } catch (Exception e) {
            LOG.e("CookieEncryptUtil", "decrypt failed", e);
            return null;
        }
    }

    public static String getLastAccount(Context context) {
        return prefs(context).getString(LAST_ACCOUNT, null);
    }

    public static void updateLastAccount(Context context, String openId) {
        // apply writes in the background, unlike the commits above.
        prefs(context).edit().putString(LAST_ACCOUNT, openId).apply();
    }
}
