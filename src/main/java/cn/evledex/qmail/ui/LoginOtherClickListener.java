package cn.evledex.qmail.ui;

import android.view.View;

/**
 * 获取验证码的点击监听
 *
 */
class LoginOtherClickListener implements View.OnClickListener {
    final LoginActivity loginActivity;

    LoginOtherClickListener(LoginActivity loginactivity) {
        this.loginActivity = loginactivity;
    }

    @Override
    public void onClick(View view) {
        // Only forwards the click to the activity and holds no state of its own.
        loginActivity.requestVerifyCode();
    }
}
