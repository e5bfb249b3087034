/*
 * Runnable that passes the login activity to SessionUtil.initSession, so the session setup runs on
 * whichever thread executes this task.
 */
package cn.evledex.qmail.ui;

import cn.evledex.qmail.util.SessionUtil;

/**
 * 初始化Session的线程
 *
 */
class LoginInitTask implements Runnable {
    final LoginActivity loginActivity;

    LoginInitTask(LoginActivity loginActivity) {
        this.loginActivity = loginActivity;
    }

    @Override
    public void run() {
        SessionUtil.initSession(loginActivity);
    }
}
