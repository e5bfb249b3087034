/*
 * Click listener that forwards a tap on the login button straight to LoginActivity.login and keeps
 * no state of its own.
 */
package cn.evledex.qmail.ui;

import android.view.View;

/**
 * 登录按钮的点击监听
 *
 */
class LoginSubmitClickListener implements View.OnClickListener {
    final LoginActivity loginActivity;

    LoginSubmitClickListener(LoginActivity loginActivity) {
        this.loginActivity = loginActivity;
    }

    @Override
    public void onClick(View view) {
        loginActivity.login();
    }
}
