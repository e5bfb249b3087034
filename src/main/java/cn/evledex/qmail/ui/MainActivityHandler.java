/*
 * Forwards each message to MainActivity.handleUiMessage through a weak reference, so queued
 * messages do not keep the activity alive and are dropped once it is collected.
 */
package cn.evledex.qmail.ui;

import android.os.Handler;
import android.os.Message;

import java.lang.ref.WeakReference;

class MainActivityHandler extends Handler {

    private final WeakReference<MainActivity> activityRef;

    public MainActivityHandler(MainActivity activity) {
        activityRef = new WeakReference<>(activity);
    }

    @Override
    public void handleMessage(Message msg) {
        MainActivity activity = activityRef.get();
        if (activity != null) {
            activity.handleUiMessage(msg);
        }
    }

}
