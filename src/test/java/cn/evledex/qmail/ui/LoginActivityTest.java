/*
 * Drives LoginActivity against a local MailServer built for each test with accounts from
 * stubs/accounts.txt. Each test types into the fields and clicks, then reads the resulting toast
 * through clickForToast or uses waitFor for results that arrive later.
 */
package cn.evledex.qmail.ui;

import static cn.evledex.qmail.ui.TestSupport.clickForToast;
import static cn.evledex.qmail.ui.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.webkit.CookieManager;

import cn.evledex.qmail.util.AccountStore;
import cn.evledex.qmail.util.CipherUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;

import stubs.MailServer;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {
    private MailServer server;
    private LoginActivity activity;

    @Before
    public void setUp() throws Exception {
        server = new MailServer(0, Paths.get("stubs/accounts.txt"));
        // The app is pointed at the server before any activity opens.
        TestSupport.pointAppAt(server.baseUrl());
    }

    @After
    public void tearDown() throws Exception {
        // Runs after every test, including those that stop the server themselves.
        server.stop();
    }

    private LoginActivity open() {
        activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        return activity;
    }

    private String login(String account, String password) {
        activity.accountInput.setText(account);
        activity.passwordInput.setText(password);
        return clickForToast(activity.loginButton);
    }

    private Intent startedActivity() {
        // MainActivity starts only after the login answer arrives, so this peeks until it appears
        // and then takes it.
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void savedAccountIsDecryptedIntoTheFields() throws Exception {
        // Stored with the key app start set, so opening must decrypt with that same key to fill
        // the fields.
        AccountStore.saveAccount(CipherUtil.encrypt("alice@example.com".getBytes()));
        AccountStore.savePassword(CipherUtil.encrypt("secret123".getBytes()));
        open();
        assertEquals("alice@example.com", activity.accountInput.getText().toString());
        assertEquals("secret123", activity.passwordInput.getText().toString());
        File log = new File(activity.getFilesDir(), "log/qmail.log");
        assertTrue(new String(Files.readAllBytes(log.toPath()), "UTF-8").contains("保存的账户信息"));
    }

    @Test
    public void openingDropsSessionCookiesAndClearsFirstEntry() {
        // A cookie planted before opening must be gone after a short idle, which shows that
        // session cookies are dropped when the screen opens.
        CookieManager.getInstance().setCookie("http://mail.test/", "MAILSESSION=old");
        assertTrue(AccountStore.isFirstEnter());
        open();
        assertFalse(AccountStore.isFirstEnter());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertNull(CookieManager.getInstance().getCookie("http://mail.test/"));
    }

    @Test
    public void inputChecksToastAndSendNothing() {
        open();
        // Each bad input toasts and stops: an empty account, a blank password, a password that is
        // too short once trimmed ("  12345 " leaves five characters), a required but empty
        // captcha, and no active network.
        assertEquals("账号不能为空", login("", "secret123"));
        assertEquals("密码不能为空", login("alice@example.com", "  "));
        assertEquals("密码不能少于6位", login("alice@example.com", "  12345 "));
        activity.verifyCodeRequired = true;
        assertEquals("验证码不能为空", login("alice@example.com", "secret123"));
        ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(null);
        assertEquals("网络异常，请检查网络连接", login("alice@example.com", "secret123"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        // Five toasts and no started activity show that none of the attempts led on to
        // MainActivity.
        assertEquals(5, ShadowToast.shownToastCount());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void rightLoginSavesAccountSyncsCookiesAndOpensMain() {
        open();
        activity.accountInput.setText("alice@example.com");
        activity.passwordInput.setText("secret123");
        activity.loginButton.performClick();
        Intent main = startedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        String url = main.getStringExtra("url");
        assertEquals(server.baseUrl() + "webmail/home.do", url);
        assertTrue(activity.isFinishing());
        // The server's MAILSESSION cookie from the login answer must end up in the WebView store
        // under the home url.
        assertTrue(CookieManager.getInstance().getCookie(url).startsWith("MAILSESSION="));
        assertEquals("alice@example.com", new String(CipherUtil.decrypt(AccountStore.getSavedAccount())));
        assertEquals("secret123", new String(CipherUtil.decrypt(AccountStore.getSavedPassword())));
        // Only the presence of login_time is checked, not its format.
        assertNotNull(RuntimeEnvironment.getApplication().getSharedPreferences("account", 0).getString("login_time", null));
    }

    @Test
    public void wrongPasswordOrNoAnswerToasts() throws Exception {
        open();
        assertEquals("用户名或密码错误", login("alice@example.com", "wrong-password"));
        assertEquals("用户名或密码错误", login("alice@", "secret123"));
        server.stop();
        // With the server stopped the request ends in NO_RESPONSE, which shows the generic failure
        // toast.
        assertEquals("失败", login("alice@example.com", "secret123"));
    }

    @Test
    public void captchaAfterThreeFailuresThenRightCodeLogsIn() {
        open();
        // Three wrong passwords give the ordinary error; the fourth answer asks for a captcha,
        // which shows the captcha row and loads an image.
        for (int i = 0; i < 3; i++) {
            assertEquals("用户名或密码错误", login("bob@example.com", "wrong-password"));
        }
        assertEquals("登录次数过于频繁，为保障安全，请输入图片验证码", login("bob@example.com", "wrong-password"));
        assertEquals(View.VISIBLE, activity.verifyLayout.getVisibility());
        waitFor(() -> activity.account != null && activity.verifyImage.getDrawable() != null);
        // The captcha session is kept in account in cookie form, JSESSIONID=value;, and is sent
        // with the next login.
        assertTrue(activity.account.matches("JSESSIONID=[a-zA-Z0-9]+;"));

        String firstSession = activity.account;
        activity.verifyInput.setText("abcd");
        assertEquals("验证码错误，请重新输入", login("bob@example.com", "hunter22"));
        // A wrong code makes the activity load a new image, so a new session replaces the first
        // before the right code is read from the server.
        waitFor(() -> !firstSession.equals(activity.account));

        activity.verifyInput.setText(server.captchaCode(activity.account));
        activity.loginButton.performClick();
        assertEquals(MainActivity.class.getName(), startedActivity().getComponent().getClassName());
    }

    @Test
    public void tappingTheImageFetchesOneAndAFailedFetchToasts() throws Exception {
        open();
        activity.verifyImage.performClick();
        waitFor(() -> activity.account != null);
        String session = activity.account;
        // The server holds a code for this session, so the image load registered it there.
        assertNotNull(server.captchaCode(session));
        activity.verifyImage.performClick();
        waitFor(() -> !session.equals(activity.account));
        server.stop();
        assertEquals("获取验证码失败，请重试", clickForToast(activity.verifyImage));
        // A failed load toasts, and account does not fall back to the first session.
        assertNotEquals(session, activity.account);
    }
}
