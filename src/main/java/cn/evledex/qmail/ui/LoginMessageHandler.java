/*
 * Handler for the login activity that acts on integer message codes. It can show a failure toast,
 * put a received Bitmap into the verify image, or reveal the verify-code area with a warning. It
 * can also store a non-empty string from the message in the activity's account field. Any other
 * code only logs a warning.
 */
package cn.evledex.qmail.ui;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;

import cn.evledex.qmail.util.RegexUtil;
import cn.evledex.qmail.util.Toaster;

/**
 * 登录页的消息处理
 *
 */
class LoginMessageHandler extends Handler {
    final LoginActivity loginActivity;

    @Override
    public void handleMessage(Message message) {
        super.handleMessage(message);
        switch (message.what) {
            case 256: // 获取失败
                Toaster.show("获取验证码失败，请重试");
                break;
            case 257: // 获取成功
                loginActivity.verifyImage.setImageBitmap((Bitmap) message.obj);
                break;
            case 258:
                loginActivity.verifyLayout.setVisibility(View.VISIBLE); // 显示验证码控制区域
                Toaster.show("登录次数过于频繁，为保障安全，请输入图片验证码");
                break;
            case 259: // 获取jsessionid
                // Concatenating with "" turns a null obj into the text "null" without throwing, so
                // in that case the emptiness check sees a four-character string.
                String jsessionId = "" + message.obj;
                if (!RegexUtil.isEmpty(jsessionId)) {
                    loginActivity.account = jsessionId; // 将jsessionid赋给account
                    Log.i("test", "get jsessionid=" + jsessionId);
                }
                break;
            default:
                Log.w(LoginActivity.TAG, "hand def");
                break;
        }
    }

    LoginMessageHandler(LoginActivity loginActivity) {
        super();
        this.loginActivity = loginActivity;
    }
}
