package cn.evledex.qmail.util;

import android.widget.Toast;

import cn.evledex.qmail.ui.MailApplication;

/**
 * Short toasts on the application context; call on the UI thread.
 */
public class Toaster {
    public static void show(String msg) {
        Toast.makeText(MailApplication.getInstance(), msg, Toast.LENGTH_SHORT).show();
    }
}
