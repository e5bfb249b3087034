/*
 * Routes messages to android.util.Log; only debug output depends on MailApplication.debugMode.
 */
package cn.evledex.qmail.util;

import android.util.Log;

import cn.evledex.qmail.ui.MailApplication;

/**
 * Thin layer over android.util.Log; debug lines are written only in MailApplication.debugMode.
 */
public class Logger {
    private static final String TAG = "qmail";

    public static void debug(String tag, String msg) {
        if (MailApplication.debugMode) {
            Log.d(tag, msg);
        }
    }

    /**
     * Uses the shared "qmail" tag for callers that give none.
     */
    public static void debug(String msg) {
        debug(TAG, msg);
    }

    public static void info(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void error(String tag, String msg) {
        Log.e(tag, msg);
    }
}
