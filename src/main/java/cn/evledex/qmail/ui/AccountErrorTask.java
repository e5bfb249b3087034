/*
 * Shows the wrong-username-or-password message when run; LoginResultListener posts it through the
 * account input view.
 */
package cn.evledex.qmail.ui;

import cn.evledex.qmail.util.Toaster;

class AccountErrorTask implements Runnable {
    final LoginResultListener loginCallback;

    AccountErrorTask(LoginResultListener loginCallback) {
        this.loginCallback = loginCallback;
    }

    @Override
    public void run() {
        Toaster.show("用户名或密码错误");
    }
}
