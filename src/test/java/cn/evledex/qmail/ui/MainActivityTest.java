/*
 * Robolectric tests of MainActivity, the WebView screen that is opened with the home url as its
 * "url" extra. start grants the listed permissions and builds the activity through setup; client
 * and chrome take the WebViewClient and FileChooserChromeClient out of the shadow WebView, so
 * tests can call the callbacks a WebView would call. The tests cover page setup, added windows and
 * back navigation, returns to login, link and error handling, file choosers, teardown and the
 * permission flow.
 */
package cn.evledex.qmail.ui;

import static cn.evledex.qmail.ui.TestSupport.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import cn.evledex.qmail.R;
import cn.evledex.qmail.util.VerifyCodeManager;
import cn.evledex.qmail.webview.FileChooserChromeClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private static final String URL = "http://mail.test/webmail/home.do";
    /**
     * The three permissions the activity asks for, in the order it asks, used to compare whole
     * requests.
     */
    private static final String[] PERMISSIONS = {Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.CAMERA, Manifest.permission.CALL_PHONE};

    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    /**
     * Started as LoginResultListener starts it.
     */
    private MainActivity start(String... granted) {
        // Granting happens before building because the permission check runs during setup(); with
        // only WRITE_EXTERNAL_STORAGE granted, the page still loads in the tests below.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(granted);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("url", URL);
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        activity = controller.get();
        return activity;
    }

    private WebViewClient client() {
        // The current WebView changes as windows open and close, so the client is read from
        // whichever one is current at call time.
        return shadowOf(activity.webView).getWebViewClient();
    }

    private FileChooserChromeClient chrome() {
        return (FileChooserChromeClient) shadowOf(activity.webView).getWebChromeClient();
    }

    private String startedClass() {
        return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
    }

    /**
     * The activity's own list of its windows, which stays in step with the flipper.
     */
    private List<?> windowList() throws Exception {
        // Reflection reads the private list, so a test can check that a closed window leaves the
        // list as well as the flipper.
        Field field = MainActivity.class.getDeclaredField("webViews");
        field.setAccessible(true);
        return (List<?>) field.get(activity);
    }

    private DialogFragment rationale(String tag) {
        // Pending fragment commits and main-looper work are flushed first, so a dialog shown
        // during setup or a callback can be found by its tag.
        activity.getFragmentManager().executePendingTransactions();
        shadowOf(Looper.getMainLooper()).idle();
        return (DialogFragment) activity.getFragmentManager().findFragmentByTag(tag);
    }

    @Test
    public void pageGetsSettingsUrlAndProgress() {
        start(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The app adds its marker to the user agent, so only the end of the string is checked.
        assertTrue(activity.webView.getSettings().getUserAgentString().endsWith("yiyuanmail_139,android_v1.0"));
        assertTrue(activity.webView.getSettings().getJavaScriptEnabled());
        assertEquals(URL, shadowOf(activity.webView).getLastLoadedUrl());
        View progress = activity.findViewById(R.id.progress);
        chrome().onProgressChanged(activity.webView, 0);
        assertEquals(View.VISIBLE, progress.getVisibility());
        chrome().onProgressChanged(activity.webView, 100);
        assertEquals(View.GONE, progress.getVisibility());

        View errorImage = activity.findViewById(R.id.img_error);
        assertEquals(View.VISIBLE, errorImage.getVisibility());
        // Message 65544 on the activity's handler hides the error image, which starts out visible.
        activity.handler.obtainMessage(65544).sendToTarget();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, errorImage.getVisibility());
    }

    @Test
    public void windowOpenAddsAWindowAndBackWalksHistoryClosesThenExits() throws Exception {
        start(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        WebView first = activity.webView;
        // The transport is what a WebView hands to onCreateWindow; the new window's WebView must
        // be placed in it for the page to use.
        WebView.WebViewTransport transport = first.new WebViewTransport();
        Message message = new Handler(Looper.getMainLooper()).obtainMessage(0, transport);
        // Opening a window adds a second flipper child, shows it and makes it the current webView.
        assertTrue(chrome().onCreateWindow(first, false, true, message));
        assertEquals(2, activity.viewFlipper.getChildCount());
        assertEquals(1, activity.viewFlipper.getDisplayedChild());
        assertNotSame(first, activity.webView);
        assertSame(activity.webView, transport.getWebView());

        // Back on a window that has no history closes it and returns to the first one, removing it
        // from the flipper and from webViews.
        activity.onBackPressed();
        assertEquals(1, activity.viewFlipper.getChildCount());
        assertSame(first, activity.webView);
        assertEquals(1, windowList().size());

        first.loadUrl("http://mail.test/webmail/read.do");
        // With history available, back calls goBack once instead of closing a window or exiting.
        shadowOf(first).setCanGoBack(true);
        activity.onBackPressed();
        assertEquals(1, shadowOf(first).getGoBackInvocations());

        first.loadUrl(URL);
        // On the home url, the first back press only toasts a press-again hint and the second one
        // finishes.
        activity.onBackPressed();
        assertEquals("再按一次返回键退出程序", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void loginUrlsAndNetworkErrorsLeadToLogin() {
        start(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // A login-page url means the session has ended: it is taken over, shows a timeout toast,
        // starts LoginActivity and finishes.
        assertTrue(client().shouldOverrideUrlLoading(activity.webView, "http://mail.test/webmail/html5/login.do"));
        assertEquals("登录超时", ShadowToast.getTextOfLatestToast());
        assertEquals(LoginActivity.class.getName(), startedClass());
        assertTrue(activity.isFinishing());

        // A logout url likewise leads back to LoginActivity.
        assertTrue(client().shouldOverrideUrlLoading(activity.webView, "http://mail.test/webmail/logout.do"));
        assertEquals(LoginActivity.class.getName(), startedClass());

        // A timeout alone does not leave the page, while a refused connection toasts and goes to
        // login.
        client().onReceivedError(activity.webView, WebViewClient.ERROR_TIMEOUT, "timeout", URL);
        assertNull(shadowOf(activity).getNextStartedActivity());
        client().onReceivedError(activity.webView, WebViewClient.ERROR_CONNECT, "refused", URL);
        assertEquals("网络连接异常", ShadowToast.getTextOfLatestToast());
        assertEquals(LoginActivity.class.getName(), startedClass());

        // From API 23 the WebView reports a main-frame error once, through the request form.
        int toasts = ShadowToast.shownToastCount();
        // The request form for a main-frame error must give exactly one toast and one start of
        // LoginActivity; the last null check shows that no second start was queued.
        client().onReceivedError(activity.webView, mainFrameRequest(), new WebResourceError() {
            @Override
            public int getErrorCode() {
                return WebViewClient.ERROR_CONNECT;
            }

            @Override
            public CharSequence getDescription() {
                return "refused";
            }
        });
        assertEquals(toasts + 1, ShadowToast.shownToastCount());
        assertEquals(LoginActivity.class.getName(), startedClass());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    private static WebResourceRequest mainFrameRequest() {
        // A minimal main-frame GET of the home url, used for the API 23 form of onReceivedError.
        return new WebResourceRequest() {
            public Uri getUrl() {
                return Uri.parse(URL);
            }

            public boolean isForMainFrame() {
                return true;
            }

            public boolean isRedirect() {
                return false;
            }

            public boolean hasGesture() {
                return false;
            }

            public String getMethod() {
                return "GET";
            }

            public Map<String, String> getRequestHeaders() {
                return Collections.emptyMap();
            }
        };
    }

    @Test
    public void otherLinksLoadOrDialAndErrorsCancelOrClearCache() {
        start(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Ordinary http links return false, yet the client still loads them itself, as
        // getLastLoadedUrl shows.
        assertFalse(client().shouldOverrideUrlLoading(activity.webView, "http://mail.test/webmail/read.do"));
        assertEquals("http://mail.test/webmail/read.do", shadowOf(activity.webView).getLastLoadedUrl());
        // tel: links are taken over and open a dialog showing the number after the prefix.
        assertTrue(client().shouldOverrideUrlLoading(activity.webView, "tel:10086"));
        assertEquals("当前号码：\n10086", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        boolean[] cancelled = {false};
        // The handler only records cancel; an SSL error must be answered by cancelling.
        client().onReceivedSslError(activity.webView, new SslErrorHandler() {
            @Override
            public void cancel() {
                cancelled[0] = true;
            }
        }, null);
        assertTrue(cancelled[0]);
        // A 500 response makes the client clear the WebView cache.
        client().onReceivedHttpError(activity.webView, null, new WebResourceResponse("text/html", "UTF-8", 500, "Error", null, null));
        assertTrue(shadowOf(activity.webView).wasClearCacheCalled());
    }

    @Test
    public void dialNeedsCallPermission() {
        start(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        activity.showDialNumberDialog("tel:10086");
        // The negative button is the dial button here; without CALL_PHONE it only toasts.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("未授予拨号权限", ShadowToast.getTextOfLatestToast());

        // With CALL_PHONE granted, the same button starts ACTION_CALL with the unchanged tel: uri.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
        activity.showDialNumberDialog("tel:10086");
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent call = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals(Uri.parse("tel:10086"), call.getData());
    }

    /**
     * Robolectric's WebView has no provider behind FileChooserParams.parseResult; this does its
     * part for a picked file.
     */
    @Implements(WebChromeClient.FileChooserParams.class)
    public static class ShadowFileChooserParams {
        @Implementation
        protected static Uri[] parseResult(int resultCode, Intent data) {
            // Returns the intent's data for RESULT_OK and null for any other result.
            return resultCode == Activity.RESULT_OK ? new Uri[]{data.getData()} : null;
        }
    }

    @Test
    @Config(shadows = ShadowFileChooserParams.class)
    public void fileChoosersHandThePickToThePage() {
        start(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        List<Object> received = new ArrayList<>();
        // onShowFileChooser starts a chooser for result with code 2, and its pick comes back to
        // the page as a Uri array.
        chrome().onShowFileChooser(activity.webView, received::add, null);
        ShadowActivity.IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(2, chooser.requestCode);
        assertEquals(Intent.ACTION_CHOOSER, chooser.intent.getAction());
        Uri picked = Uri.parse("content://media/file/1");
        activity.onActivityResult(2, Activity.RESULT_OK, new Intent().setData(picked));
        assertArrayEquals(new Uri[]{picked}, (Uri[]) received.get(0));

        // The older openFileChooser path uses code 1 and hands back a single Uri instead of an
        // array.
        chrome().openFileChooser(received::add, "*/*", "");
        assertEquals(1, shadowOf(activity).getNextStartedActivityForResult().requestCode);
        activity.onActivityResult(1, Activity.RESULT_OK, new Intent().setData(picked));
        assertEquals(picked, received.get(1));

        chrome().onShowFileChooser(activity.webView, received::add, null);
        // Cancelled with no Intent, the callback still gets an array that holds one empty uri.
        activity.onActivityResult(2, Activity.RESULT_CANCELED, null);
        assertArrayEquals(new Uri[]{Uri.parse("")}, (Uri[]) received.get(2));

        chrome().onShowFileChooser(activity.webView, received::add, null);
        // Cancelled with an empty Intent, the shadow parseResult gives null, and that null is
        // passed on to the callback.
        activity.onActivityResult(2, Activity.RESULT_CANCELED, new Intent());
        assertNull(received.get(3));
    }

    @Test
    public void leavingEmptiesTheFlipperAndShutsDownTheCaptchaDownloader() {
        start(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        WebView webView = activity.webView;
        // Going through pause, stop and destroy must remove every window from the flipper and
        // destroy the WebView that was current.
        controller.pause().stop().destroy();
        assertEquals(0, activity.viewFlipper.getChildCount());
        assertTrue(shadowOf(webView).wasDestroyCalled());

        // A later captcha request runs on a fresh downloader: its failure comes back as 256.
        LoginActivity.validateCodeUrl = "not a url";
        // An unparsable url makes the image request fail quickly, so waiting for the failure shows
        // that the downloader takes work again after onDestroy shut it down.
        List<Integer> messages = new ArrayList<>();
        VerifyCodeManager.getInstance().setHandler(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                messages.add(msg.what);
            }
        }).requestImage(0);
        waitFor(() -> messages.contains(256));
    }

    @Test
    public void permissionsNotYetGrantedAreAskedWithCode1() {
        // With nothing granted, setup asks for all three permissions with code 1 and loads no page
        // until they are answered.
        start();
        assertEquals(1, shadowOf(activity).getLastRequestedPermission().requestCode);
        assertArrayEquals(PERMISSIONS, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        assertNull(shadowOf(activity.webView).getLastLoadedUrl());
    }

    @Test
    public void permissionTurnedDownBeforeShowsRationaleThatCloses() {
        // Marking storage as turned down before makes setup show the requestPermissionError
        // dialog, whose button finishes the activity.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
        start();
        rationale("requestPermissionError").getDialog().findViewById(R.id.btn_rationale).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void deniedAnswersShowRationaleOrClose() {
        start();
        // Storage is denied while camera and phone are granted: the page loads anyway, and the
        // requestPermission dialog's button asks again for storage alone with code 2.
        int[] results = {PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED};
        activity.onRequestPermissionsResult(1, PERMISSIONS, results);
        assertEquals(URL, shadowOf(activity.webView).getLastLoadedUrl());
        rationale("requestPermission").getDialog().findViewById(R.id.btn_rationale).performClick();
        assertEquals(2, shadowOf(activity).getLastRequestedPermission().requestCode);
        assertArrayEquals(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);

        // A second denial under code 2 toasts that the app cannot go on and then finishes.
        activity.onRequestPermissionsResult(2, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("无访问存储卡、访问相机、访问拨号，应用无法继续运行！", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }
}
