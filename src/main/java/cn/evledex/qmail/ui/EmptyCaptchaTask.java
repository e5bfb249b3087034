/*
 * Runnable that, when run, shows the message that the verify code must not be empty.
 */
package cn.evledex.qmail.ui;

import cn.evledex.qmail.util.Toaster;

class EmptyCaptchaTask implements Runnable {
    final LoginActivity activity;

    EmptyCaptchaTask(LoginActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        Toaster.show("验证码不能为空");
    }
}
