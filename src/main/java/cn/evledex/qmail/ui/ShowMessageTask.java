/*
 * Runnable holding one message string that it shows through Toaster when run, so any text can be
 * queued for display.
 */
package cn.evledex.qmail.ui;

import cn.evledex.qmail.util.Toaster;

class ShowMessageTask implements Runnable {
    final MainActivity activity;
    final String message;

    ShowMessageTask(MainActivity activity, String message) {
        this.activity = activity;
        this.message = message;
    }

    @Override
    public void run() {
        Toaster.show(message);
    }
}
