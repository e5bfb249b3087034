package cn.evledex.qmail.util;

import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import cn.evledex.qmail.ui.LoginActivity;

public class SessionUtil {
    /**
     * Starts a fresh web session: the session cookies of an earlier login are dropped from the
     * WebView cookie store.
     */
    public static void initSession(LoginActivity activity) {
        CookieSyncManager.createInstance(activity);
        CookieManager.getInstance().removeSessionCookies(null);
        CookieSyncManager.getInstance().sync();
    }
}
