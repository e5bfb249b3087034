package cn.evledex.qmail.net.login;

/**
 * The login API's resultCode values; an empty code means success.
 */
public class LoginResultCode {
    public static final String PASSWORD_ERROR = "PASSWORD_ERROR";
    public static final String VERIFY_CODE_ERROR = "VERIFY_CODE_ERROR";
    public static final String VERIFY_CODE_REQUIRED = "VERIFY_CODE_REQUIRED";
}
