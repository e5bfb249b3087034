/*
 * Watches the logged-in mail WebView for signs that the session ended or the network failed, and
 * then sends the user back to the login screen with a notice. Every loaded resource and every
 * navigation URL passes through interceptUrl: the HTML5 login page counts as a login timeout, and
 * a logout URL opens login directly. Load errors go through handleLoadError, which treats lost
 * connectivity or a connect failure as a network error. After each page finishes, the cookies for
 * its URL are kept in the static lastCookies. Certificate errors cancel the load.
 */
package cn.evledex.qmail.webview;

import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Build;
import android.webkit.CookieManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import cn.evledex.qmail.util.Logger;
import cn.evledex.qmail.util.NetworkUtil;
import cn.evledex.qmail.ui.MainActivity;

public class LoginWebViewClient extends WebViewClient {
    private WebView webView;
    private MainActivity activity;
    /**
     * Static, so it is shared by every instance; it is null until a page finishes and is then
     * overwritten by each finished page.
     */
    public static String lastCookies = null;


    public LoginWebViewClient(WebView webView, MainActivity activity) {
        this.webView = webView;
        this.activity = activity;
    }

    private void showNetworkError()
    {
    	String notice = "网络连接异常";
        exitToLogin(notice);
    }

    private void handleLoadError(int errorCode, String description, String URL)
    {
        Logger.debug("test", String.format("needExitToLogin  errorCode=%s  url=%s  description=%s", errorCode, URL, description));
        // Connectivity is checked first, so while offline any error code gives the network notice.
        if (!NetworkUtil.isConnected(this.activity))
        {
            showNetworkError();
        }
        else
        {
            // Only ERROR_CONNECT acts here; other codes are logged and otherwise ignored.
            switch (errorCode)
            {
                case ERROR_CONNECT:
                    showNetworkError();
                    break;
            }

        }
    }

	private boolean interceptUrl(String url)
	{
		boolean exitToLogin = false;
		// The match can fall anywhere in the URL, including its query, and the login page is
		// tested before logout.
		if (url.contains("webmail/html5/login.do"))
        {
        	exitToLogin = true;
            this.loginTimeout();
        }
        else if (url.contains("logout.do"))
        {
        	exitToLogin = true;
            Logger.debug("test", " WebViewClient -> interceptURL -> exitToLogin()  主动退出");
            // Unlike the timeout path, logout opens the login screen without showing a notice.
            this.activity.openLoginScreen();
        }
        else
        {
            Logger.debug("test", String.format("interceptURL url: %s  exitToLogin: %s", url, exitToLogin));
        }
		return exitToLogin;
	}

    private void loginTimeout()
    {
        Logger.debug("test", " WebViewClient ->loginedTimeout -> exitToLogin()");
		String notice = "登录超时";
        exitToLogin(notice);
    }

	private void exitToLogin(String hintMsg)
	{
        Logger.debug("test", " WebViewClient -> exitToLogin()");
        this.activity.showMessageOnUiThread(hintMsg);
        this.activity.openLoginScreen();
	}

    @Override
    public void onLoadResource(WebView view, String url) {
    	Logger.debug("test", "onLoadResource url: " + url);
    	
        // This runs for each resource, so an offline page with many resources can trigger the
        // network notice many times, and interceptUrl still runs afterwards.
        if(!NetworkUtil.isConnected(this.activity))
        {
            showNetworkError();
        }
        // The result is ignored here: a resource load cannot be blocked, only answered by leaving
        // for login.
        interceptUrl(url);
        super.onLoadResource(view, url);
    }
    
    public void onPageFinished(WebView webView, String url) {
        CookieManager cookieManager = CookieManager.getInstance();
        // getCookie gives the cookie string for this URL, or null when there is none.
        lastCookies = cookieManager.getCookie(url);
        Logger.debug("test", "Pagefinished cookie: " + lastCookies);

        super.onPageFinished(webView, url);
    }

    @Override
    public void onPageStarted(WebView webView, String url,
                              Bitmap bitmap) {
        Logger.debug("test", "pageStarted:url " + url);

        super.onPageStarted(webView, url, bitmap);
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description,
                                String URL) {
        super.onReceivedError(view, errorCode, description, URL);

        Logger.debug("test", "onReceivedError1 errorCode: " + errorCode);
        handleLoadError(errorCode, description, URL);
    }

    @Override
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        // The error code and description accessors need API 23; on older versions the error is
        // only logged.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int errorCode = error.getErrorCode();
            activity.clearWebCache();
            Logger.debug("test", "onReceivedError2 errorCode: " + errorCode);
            // getSchemeSpecificPart drops the scheme, so the URL passed on begins with // instead
            // of https:.
            handleLoadError(errorCode, error.getDescription().toString(), request.getUrl().getSchemeSpecificPart());
        }
        Logger.debug("test", "onReceivedError2 errorCode: " + error);
        // From M on, the base class hands main-frame errors to the old-style callback, which
        // would handle the error a second time.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            super.onReceivedError(view, request, error);
        }

    }

    @Override
    public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
        // HTTP status errors only clear the cache and get logged; they never reach
        // handleLoadError.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            int statusCode = errorResponse.getStatusCode();
            activity.clearWebCache();
            Logger.debug("test", "onReceivedHttpError errorCode: " + statusCode);
        }
        Logger.debug("test", "onReceivedHttpError errorCode23: " + errorResponse);
        super.onReceivedHttpError(view, request, errorResponse);
    }

    @Override
    public void onReceivedSslError(WebView view, SslErrorHandler handler,
                                   SslError error) {
        // Cancelling means no page with a certificate error ever loads; the load simply fails.
        handler.cancel();
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        Logger.debug("test", "shouldOverrideUrlLoading url: " + url);

        boolean exitToLogin = interceptUrl(url);
        if(!exitToLogin){
            // tel: links open the dial dialog instead of loading.
            if(url.startsWith("tel:")) {
                activity.showDialNumberDialog(url);
            }else{
                // Other URLs are loaded into this same WebView instead of an outside app.
                view.loadUrl(url);
                return false;
            }
        }

        // True tells WebView not to load the URL itself; this covers tel: links and the login and
        // logout URLs.
        return true;

    }

}
