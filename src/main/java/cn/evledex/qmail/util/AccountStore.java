/*
 * Persists byte arrays as Base64 text under "account" and "password" in the "account" preferences
 * file, plus a login time string and a first-entry flag. Every call looks the preferences up again
 * through MailApplication, so the application instance must exist first, and writes use apply(),
 * which saves asynchronously.
 */
package cn.evledex.qmail.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import cn.evledex.qmail.ui.MailApplication;

/**
 * The saved login (already encrypted by the caller), the last login time and the first-entry
 * flag, kept in the app's SharedPreferences.
 */
public class AccountStore {
    private static SharedPreferences prefs() {
        return MailApplication.getInstance().getSharedPreferences("account", Context.MODE_PRIVATE);
    }

    private static byte[] getBytes(String key) {
        String value = prefs().getString(key, null);
        // NO_WRAP on both sides keeps the stored text on one line; a missing key gives null, not
        // an empty array.
        return value == null ? null : Base64.decode(value, Base64.NO_WRAP);
    }

    private static void putBytes(String key, byte[] value) {
        prefs().edit().putString(key, Base64.encodeToString(value, Base64.NO_WRAP)).apply();
    }

    public static byte[] getSavedAccount() {
        return getBytes("account");
    }

    public static byte[] getSavedPassword() {
        return getBytes("password");
    }

    public static void saveAccount(byte[] account) {
        putBytes("account", account);
    }

    public static void savePassword(byte[] password) {
        putBytes("password", password);
    }

    public static void saveLoginTime(String time) {
        prefs().edit().putString("login_time", time).apply();
    }

    public static boolean isFirstEnter() {
        // Defaults to true, so a fresh install counts as a first entry until setFirstEnter(false)
        // is saved.
        return prefs().getBoolean("first_enter", true);
    }

    public static void setFirstEnter(boolean firstEnter) {
        prefs().edit().putBoolean("first_enter", firstEnter).apply();
    }
}
