package cn.evledex.qmail.ui;

import cn.evledex.net.http.RequestTask;

/**
 * Defers requestTask.execute() to whatever thread or queue runs this Runnable.
 */
class RequestTaskRunnable implements Runnable {
    final LoginActivity activity;
    final RequestTask requestTask;

    RequestTaskRunnable(LoginActivity activity, RequestTask requestTask) {
        this.activity = activity;
        this.requestTask = requestTask;
    }

    @Override
    public void run() {
        requestTask.execute();
    }
}
