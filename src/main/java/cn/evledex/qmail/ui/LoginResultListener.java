/*
 * Reacts to a completed login request. On success it stores the encrypted address and password
 * plus the login time, syncs the request's cookies and opens MainActivity with the request URL. On
 * failure it picks a reaction by result code: messages go through the account input view's post,
 * and both verify-code branches also request a new code.
 */
package cn.evledex.qmail.ui;

import android.content.Intent;

import cn.evledex.net.http.BaseRequest;
import cn.evledex.net.http.ResponseCallback;
import cn.evledex.qmail.net.login.LoginRequest;
import cn.evledex.qmail.net.login.LoginResultCode;
import cn.evledex.qmail.util.AccountStore;
import cn.evledex.qmail.util.CipherUtil;
import cn.evledex.qmail.util.DateUtil;
import cn.evledex.qmail.util.RegexUtil;

import java.util.Date;

class LoginResultListener implements ResponseCallback {
    final LoginActivity activity;

    LoginResultListener(LoginActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onLoginResult(BaseRequest t) {
        LoginRequest request = (LoginRequest) t;
        // Success is an empty resultCode; every other code takes the error branch.
        if (RegexUtil.isEmpty(request.resultCode)) {
            String email = request.userName + "@" + request.domain;
            // 加密
            byte[] username = CipherUtil.encrypt(email.getBytes());
            byte[] password = CipherUtil.encrypt(request.password.getBytes());
            AccountStore.saveAccount(username);
            AccountStore.savePassword(password);
            // 登录成功时间
            String timeStamp = DateUtil.format(new Date(), "yyyyMMdd.HHmmss");
            AccountStore.saveLoginTime(timeStamp);
            activity.syncCookies(activity, request);
            Intent intent = new Intent(activity, MainActivity.class);
            intent.putExtra("url", request.url);
            // finish() after startActivity removes the login screen from the back stack, so going
            // back does not return to it.
            activity.startActivity(intent);
            activity.finish();
        } else {
            String errCode = request.resultCode;
            if (LoginResultCode.PASSWORD_ERROR.equals(errCode)) {
                activity.accountInput.post(new AccountErrorTask(this));
            } else if (LoginResultCode.VERIFY_CODE_ERROR.equals(errCode)) {
                activity.accountInput.post(new CaptchaErrorTask(this));
                activity.requestVerifyCode();
            } else if (LoginResultCode.VERIFY_CODE_REQUIRED.equals(errCode)) {
                // This branch shows no message; it sets the flag and sends a handler message
                // before asking for a code.
                activity.verifyCodeRequired = true;
                activity.handler.obtainMessage(258).sendToTarget();
                activity.requestVerifyCode();
            } else {
                activity.accountInput.post(new FailureTask(this));
                // Only this fallback branch resets the request; the password and verify-code
                // branches leave it unchanged.
                request.reset();
            }
        }
    }

}
