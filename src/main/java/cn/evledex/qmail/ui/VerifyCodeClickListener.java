/*
 * Click listener that forwards every tap to LoginActivity.requestVerifyCode, so each repeated tap
 * makes a new request.
 */
package cn.evledex.qmail.ui;

import android.view.View;

/**
 * 获取验证码的点击监听
 *
 */
class VerifyCodeClickListener implements View.OnClickListener {
    final LoginActivity loginActivity;

    VerifyCodeClickListener(LoginActivity loginActivity) {
        this.loginActivity = loginActivity;
    }

    @Override
    public void onClick(View view) {
        loginActivity.requestVerifyCode();
    }
}
