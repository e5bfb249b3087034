/*
 * Login screen that prefills saved credentials, checks the input, builds a LoginRequest and sends
 * it on a single background thread. The result comes back through LoginResultListener. When
 * verifyCodeRequired is set, the captcha text and the account field travel with the request.
 * requestVerifyCode hands this activity's handler to VerifyCodeManager, which uses it to deliver
 * captcha images. syncCookies replaces WebView's cookie store with the Set-Cookie headers of a
 * finished request.
 */
package cn.evledex.qmail.ui;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import cn.evledex.net.http.ResponseCallback;
import cn.evledex.net.http.sender.RequestSender;
import cn.evledex.qmail.R;
import cn.evledex.qmail.net.login.LoginRequest;
import cn.evledex.qmail.util.AccountStore;
import cn.evledex.qmail.util.CipherUtil;
import cn.evledex.qmail.util.LogWriter;
import cn.evledex.qmail.util.Logger;
import cn.evledex.qmail.util.NetworkUtil;
import cn.evledex.qmail.util.RegexUtil;
import cn.evledex.qmail.util.Toaster;
import cn.evledex.qmail.util.VerifyCodeManager;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class LoginActivity extends Activity {

	public static String TAG = "LoginActivity";
	
	public static String loginApiUrl = "";
	public static String validateCodeUrl = "";
	public static String baseUrl = "";
	static {
		baseUrl = "https://qiye.mail.10086.cn/";
		loginApiUrl = baseUrl + "/webmail/login/loginapi.do";
		validateCodeUrl = baseUrl + "/webmail/common/validatecode.do";
	}
	
	EditText accountInput = null;

	EditText passwordInput = null;

	EditText verifyInput = null;

	ImageView verifyImage = null;

	Button loginButton = null;

	View verifyLayout = null;
	
	private ExecutorService executor;

	/**
	 * When true, login() refuses to send until the verify input holds text, and adds the code and
	 * the account field to the request.
	 */
	boolean verifyCodeRequired = false;

	/**
	 * Sent only together with a verification code.
	 */
	String account = null;

	Handler handler = new LoginMessageHandler(this);

	private void initViews() {
		accountInput = findViewById(R.id.account_input);
		passwordInput = findViewById(R.id.password_input);
		verifyInput = findViewById(R.id.verify_input);
		verifyImage = findViewById(R.id.verify_img);
		loginButton = findViewById(R.id.login_but);
		verifyLayout = findViewById(R.id.login_verifycode_lay);
		
		loginButton.setOnClickListener(new LoginSubmitClickListener(this));
		verifyImage.setOnClickListener(new VerifyCodeClickListener(this));
		
		// Both stored values are encrypted bytes; the fields are prefilled only when both exist,
		// each decrypted through CipherUtil.
		byte[] store_account = AccountStore.getSavedAccount();
        byte[] store_password = AccountStore.getSavedPassword();
        if (store_account != null && store_password != null) {
            LogWriter.write(TAG, String.format("保存的账户信息 ： ac = %s", new String(store_account)));
            
        	accountInput.setText(new String(CipherUtil.decrypt(store_account)));
        	passwordInput.setText(new String(CipherUtil.decrypt(store_password)));
        }
		
		// Runs 100 ms later through accountInput's queue, once layout has been posted.
		accountInput.postDelayed(new LoginInitTask(this), 100);
	}

	/**
	 * 构造处理登录结果的回调
	 */
	private ResponseCallback createResponseCallback() {
		return new LoginResultListener(this);
	}

	/**
	 * Clears every stored cookie, then stores each Set-Cookie value of the request's headers under
	 * request.url, and finally flushes with sync().
	 */
	void syncCookies(Context context, LoginRequest request) {
		CookieSyncManager.createInstance(context);
		CookieManager cookieManager = CookieManager.getInstance();
		cookieManager.setAcceptCookie(true);
		cookieManager.removeAllCookie();

		List<String> cookList = request.headers
				.get("Set-Cookie");
		for (String cook : cookList) {
			Logger.debug(TAG, "cok:::" + cook);
			cookieManager.setCookie(request.url, cook);
		}
		CookieSyncManager.getInstance().sync();

	}

	/**
	 * Checks run in order and stop at the first failure, which shows one toast. Values are trimmed
	 * first, so a password typed as "  12345 " counts as length 5 and is rejected.
	 */
	boolean validateInput() {
		boolean valid = false;
		String _account = accountInput.getText().toString().trim();
		if (!RegexUtil.isEmpty(_account)) {
			String _password = passwordInput.getText().toString().trim();
			if (!RegexUtil.isEmpty(_password)) {
				if (_password.length() >= 6) {
					valid = true;
				} else {
					Toaster.show("密码不能少于6位");
				}
			} else {
				Toaster.show("密码不能为空");
			}
		} else {
			Toaster.show("账号不能为空");
		}
		return valid;
	}

	boolean hasText(String verifyCode) {
		return !RegexUtil.isEmpty(verifyCode);

	}

	void requestVerifyCode() {
		VerifyCodeManager.getInstance().setHandler(handler).requestImage(0);
	}

	/**
	 * Network state is checked before validation, so offline users get only the network toast.
	 */
	void login() {
		if(!NetworkUtil.isConnected(this)){
			Toaster.show("网络异常，请检查网络连接");
			return;
		}
		if (validateInput()) {
			String username = accountInput.getText().toString().trim();
			String password = passwordInput.getText().toString().trim();

			LoginRequest request = new LoginRequest(createResponseCallback());

			String user = null;
			String domain = null;
			if (username.indexOf("@") != -1) {
				String[] userNameStr = username.split("@", -1);
				user = userNameStr[0];
				domain = userNameStr[1];
			}
			// 用户名
			request.userName = user;
			// 用户密码
			request.password = password;
			// 登录域名
			request.domain = domain;
			
			if (verifyCodeRequired) {
				String verifyCode = verifyInput.getText().toString().trim();
				if (!hasText(verifyCode)) {
					// Shows the empty-captcha prompt on the UI thread; returning here leaves the
					// request unsent.
					runOnUiThread(new EmptyCaptchaTask(this));
					return;
				}
				request.verifyCode = verifyCode;
				request.account = account;
			}
			
            RequestSender sender = new RequestSender(request);
			// A single-thread executor runs sends one at a time, in the order they were submitted.
			executor.submit(new RequestTaskRunnable(this, sender));
            Log.d(TAG, "sendlogin====");
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Logger.debug(TAG, "**==onCreate==**");
		setContentView(R.layout.activity_login);
		initViews();
		// Clears the flag that GuideActivity reads, so later launches take its non-first-launch
		// task.
		AccountStore.setFirstEnter(false);
		if (executor == null) {
			executor = Executors.newSingleThreadExecutor();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		Logger.debug(TAG, "**==onDestroy==**");
		// After shutdown no new sends are accepted, though a task already submitted still runs.
		executor.shutdown();
	}

	@Override
	protected void onPause() {
		super.onPause();
		Logger.debug(TAG, "**==onPause==**");
	}

	@Override
	protected void onStop() {
		super.onStop();
		Logger.debug(TAG, "**==onStop==**");
	}
}
