package cn.evledex.qmail.net.login;

import cn.evledex.net.http.BaseRequest;
import cn.evledex.net.http.ResponseCallback;
import cn.evledex.qmail.ui.LoginActivity;

import org.json.JSONObject;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * A login to the mail server. account, when set, is the "JSESSIONID=…;" cookie of the captcha
 * session that verifyCode answers.
 */
public class LoginRequest extends BaseRequest {
    public String userName;
    public String password;
    public String domain;
    public String verifyCode;
    public String account;

    public LoginRequest(ResponseCallback callback) {
        super(callback);
        url = LoginActivity.loginApiUrl;
    }

    /**
     * Clears what the answer filled in, so the request can be sent again.
     */
    public void reset() {
        url = LoginActivity.loginApiUrl;
        headers = null;
        resultCode = null;
    }

    @Override
    public String getBody() throws UnsupportedEncodingException {
        StringBuilder body = new StringBuilder();
        addField(body, "userName", userName);
        addField(body, "password", password);
        addField(body, "domain", domain);
        addField(body, "verifyCode", verifyCode);
        return body.toString();
    }

    private static void addField(StringBuilder body, String name, String value)
            throws UnsupportedEncodingException {
        if (value != null) {
            body.append(body.length() == 0 ? "" : "&").append(name).append('=')
                    .append(URLEncoder.encode(value, "UTF-8"));
        }
    }

    @Override
    public String getCookie() {
        return account;
    }

    /**
     * {"resultCode":"<code>"} on failure; {"resultCode":"","url":"<mail home>"} on success.
     */
    @Override
    public void parseResponse(String body) throws Exception {
        JSONObject answer = new JSONObject(body);
        resultCode = answer.getString("resultCode");
        if (resultCode.length() == 0) {
            url = answer.getString("url");
        }
    }
}
