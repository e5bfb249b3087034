/*
 * Shows the wrong-verify-code message asking for re-entry; LoginResultListener posts it and
 * requests a new code in the same branch.
 */
package cn.evledex.qmail.ui;

import cn.evledex.qmail.util.Toaster;

class CaptchaErrorTask implements Runnable {
    final LoginResultListener loginCallback;

    CaptchaErrorTask(LoginResultListener loginCallback) {
        this.loginCallback = loginCallback;
    }

    @Override
    public void run() {
        Toaster.show("验证码错误，请重新输入");
    }
}
