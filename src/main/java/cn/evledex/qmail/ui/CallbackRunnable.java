package cn.evledex.qmail.ui;

import cn.evledex.net.http.RequestTask;

/**
 * Defers callback.execute() to whatever thread or queue runs this Runnable.
 */
class CallbackRunnable implements Runnable {
    final LoginActivity activity;
    final RequestTask callback;

    CallbackRunnable(LoginActivity activity, RequestTask callback) {
        this.activity = activity;
        this.callback = callback;
    }

    @Override
    public void run() {
        callback.execute();
    }
}
