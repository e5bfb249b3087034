/*
 * Shows a generic failure message; LoginResultListener posts it for any result code without a
 * dedicated branch.
 */
package cn.evledex.qmail.ui;

import cn.evledex.qmail.util.Toaster;

class FailureTask implements Runnable {
    final LoginResultListener loginCallback;

    FailureTask(LoginResultListener loginCallback) {
        this.loginCallback = loginCallback;
    }

    @Override
    public void run() {
        Toaster.show("失败");
    }

}
