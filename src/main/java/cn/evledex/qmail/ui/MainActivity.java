/*
 * Shows web pages in a stack of WebViews held by a ViewFlipper. addWebViewInternal inflates each
 * window, points the webView field at it, configures it and displays it. The webViews list is kept
 * in the same order as the flipper's children, so one index serves both. onCreate builds the first
 * window and loads the "url" extra, either at once or after a permission request whose result
 * handler loads it. Back presses go back through history, close extra windows, or need a second
 * press within two seconds to finish. onActivityResult hands chosen files or a camera photo path
 * to the page's upload callbacks.
 */
package cn.evledex.qmail.ui;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import cn.evledex.qmail.R;
import cn.evledex.qmail.util.Logger;
import cn.evledex.qmail.util.PermissionUtil;
import cn.evledex.qmail.util.Toaster;
import cn.evledex.qmail.util.VerifyCodeManager;
import cn.evledex.qmail.webview.FileChooserChromeClient;
import cn.evledex.qmail.webview.LoginWebViewClient;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class MainActivity extends Activity {

    /**
     * Taken from the launching intent; when the current page's URL equals it, back is treated as
     * leaving the app and goes to the exit prompt.
     */
    private String startUrl;
    private ProgressBar progressBar;
    /**
     * The WebView of the window being shown; addWebViewInternal and closeCurrentWindow reassign it
     * whenever the displayed window changes.
     */
    public WebView webView;
    /**
     * Parallel to viewFlipper's children: the WebView at index i lives inside the layout at
     * flipper index i, which closeCurrentWindow relies on when it re-points webView.
     */
    private List<WebView> webViews;
    public ViewFlipper viewFlipper;
    protected LayoutInflater inflater = null;
    private RelativeLayout loadingLayout;
    private ImageView loadImage;
    private TextView loadText;
    private Button tryAgainButton;
    private ImageView errorImage;
    /**
     * Time in milliseconds of the last back press that showed the exit hint; starting at zero
     * makes the first press always show the hint.
     */
    private long lastBackTime = 0;
    Button testButton = null;
    protected Handler handler = new MainActivityHandler(this);

    /**
     * Single-Uri upload callback, answered in the request-code 1 branch of onActivityResult and
     * set to null after delivery.
     */
    public ValueCallback uploadMessage;//接收选择文件或图片uri
    public ValueCallback<Uri[]> filePathCallback;
    /**
     * Path of the photo the camera writes; onActivityResult either passes it to the page or
     * schedules the file for deletion, and then resets it to null.
     */
    public String cameraPhotoPath; //用于存储照片时的路径
    public String currentUrl;
    boolean pendingLoad = false;

    /**
     * 显示权限弹框。
     *
     * @param msg         提示语
     * @param permissions 权限类型
     */
    private void showPermissionRationale(final String msg, final String[] permissions) {

        Bundle bundle = new Bundle();
        bundle.putString("message", msg);
        // newInstance already shows the dialog, so the confirm listener is attached afterwards; on
        // confirm, PermissionRationaleClickListener receives the dialog and the permissions to ask
        // for again.
        RationaleForPerissionDialog mDialog = RationaleForPerissionDialog.newInstance(getFragmentManager(), "requestPermission", bundle);
        mDialog.setConfirmListener(new PermissionRationaleClickListener(this, mDialog, permissions));
    }


    /**
     * 设置WebView相关属性
     *
     * @param appendClientTag 是否在UserAgent后追加客户端标识
     */
    private void configureWebSettings(boolean appendClientTag) {
        WebSettings webSettings = webView.getSettings();

        String userAgent = webSettings.getUserAgentString();
        Logger.debug("test", "userAgent: " + userAgent);
        // With appendClientTag the tag is concatenated to the end of the WebView's default user
        // agent with no separating space.
        if (appendClientTag) {
            userAgent += "yiyuanmail_139,android_v1.0";
            webSettings.setUserAgentString(userAgent);
        }
        Logger.debug("test", "userAgent2: " + webSettings.getUserAgentString());

        //支持读取文件
        webSettings.setAllowFileAccess(true);
        webSettings.setDefaultTextEncodingName("UTF-8");

        // These two setters exist only from API 16; on older releases the WebView defaults stay as
        // they are.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            // 设置 file域中的脚本不可访问其他文件
            webSettings.setAllowFileAccessFromFileURLs(false);
            // 设置不支持通过file域URL访问其他源
            webSettings.setAllowUniversalAccessFromFileURLs(false);
        }

        //设置不支持页面缩放
        webSettings.setBuiltInZoomControls(false);

        webSettings.setJavaScriptEnabled(true);

        // Render priority is set only below API 18; newer releases skip the call.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            webSettings.setRenderPriority(WebSettings.RenderPriority.HIGH);
        }

        webSettings.setDatabaseEnabled(true);
        // From API 21 third-party cookies must be allowed per WebView, so each new window enables
        // them for itself.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }

        //支持DOM存储
        webSettings.setDomStorageEnabled(true);

        //支持自动加载图片
        webSettings.setLoadsImagesAutomatically(true);
        webView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);

        // A cached copy is used whenever one exists, even if expired, and the network is used only
        // on a cache miss, so a page can show stale content.
        webSettings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);

        //关闭WebView中滚动条
        webView.setHorizontalScrollBarEnabled(false);

        //支持缩放
        webSettings.setSupportZoom(true);
        webSettings.setSupportMultipleWindows(true);

        webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);

        webSettings.setUseWideViewPort(true);

        webSettings.setLoadWithOverviewMode(true);

        DisplayMetrics dm = getResources().getDisplayMetrics();
        int density = dm.densityDpi;
        // more DPI: less zoom
        WebSettings.ZoomDensity zoomDensity = WebSettings.ZoomDensity.MEDIUM;
        // Example: a 120 dpi screen gets CLOSE, 160 dpi keeps MEDIUM and 240 dpi gets FAR; any
        // other density, such as 320 or 480, hits default and keeps MEDIUM.
        switch (density) {
            case DisplayMetrics.DENSITY_LOW:
                zoomDensity = WebSettings.ZoomDensity.CLOSE;
                break;
            case DisplayMetrics.DENSITY_MEDIUM:
                zoomDensity = WebSettings.ZoomDensity.MEDIUM;
                break;
            case DisplayMetrics.DENSITY_HIGH:
                zoomDensity = WebSettings.ZoomDensity.FAR;
                break;
            default:
                break;
        }
        webSettings.setDefaultZoom(zoomDensity);
    }

    /**
     * 往窗口最后添加一个webview
     */
    private void addWebViewAtEnd(boolean bFirstWindow) {
        // Index -1 tells addWebViewInternal to append after the last window instead of inserting
        // after a given one.
        addWebView(bFirstWindow, -1);
    }

    /**
     * Init Webview baseInfo
     */
    private void initWebView() {
        // Requires webView to already point at the freshly inflated view; each window gets its own
        // client objects, each created with this activity.
        configureWebSettings(true);
        webView.setWebViewClient(new LoginWebViewClient(webView, this));
        webView.setWebChromeClient(new FileChooserChromeClient(this, 1, 2));
    }

    /**
     * 设置进度条显示
     */
    private void setLoadingVisible(boolean bIsShow) {
        // GONE rather than INVISIBLE, so the hidden bar takes no layout space.
        progressBar.setVisibility(bIsShow ? View.VISIBLE : View.GONE);
    }

    /**
     * 关闭当前页面
     */
    private void closeCurrentWindow() {
        // A lone window is never closed, so webView and the list always keep at least one entry.
        if (viewFlipper.getChildCount() > 1) {
            // The index is read before showPrevious moves the display. The old WebView is dropped
            // from the list and destroyed, and webView is re-pointed at the newly displayed index
            // before the old layout is removed. Example: with windows 0, 1 and 2 showing 2,
            // showPrevious shows 1, the list loses entry 2, webView becomes list entry 1 and
            // flipper child 2 is removed.
            int currentViewIndex = viewFlipper.getDisplayedChild();
            viewFlipper.showPrevious();
            webViews.remove(webView);
            webView.destroy();
            webView = webViews.get(viewFlipper.getDisplayedChild());
            viewFlipper.removeViewAt(currentViewIndex);
        }
    }

    private void goBackOrClose() {
        // History inside the current window is used first; the window itself is closed only when
        // it has no history left.
        if (webView.canGoBack()) {
            webView.goBack();
        } else if (viewFlipper.getChildCount() > 1) // 退出当前页
        {
            closeCurrentWindow();
        }
    }

    /**
     * 查找控件
     */
    private void initViews() {
        progressBar = findViewById(R.id.progress);
        webViews = new ArrayList<WebView>();
        viewFlipper = findViewById(R.id.ViewFlipper);
        inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        loadingLayout = findViewById(R.id.rl_loading);
        loadImage = findViewById(R.id.img_load);
        loadText = findViewById(R.id.text_load);
        tryAgainButton = findViewById(R.id.btn_try_again);
        errorImage = findViewById(R.id.img_error);

        testButton = findViewById(R.id.testbut);
        testButton.setOnClickListener(new GoToLoginOnClickListener(this));
        testButton.setVisibility(View.GONE);
    }

    private void exitApp() {
        Logger.debug("test", "WebViewActivity appExit");
        // Example: a press at 5000 ms after the hint at 4000 ms is 1000 ms later, so the activity
        // finishes; a press at 7000 ms is 3000 ms later, so the hint shows again and the timer
        // restarts.
        if ((System.currentTimeMillis() - lastBackTime) > 2000) {
            Toast.makeText(MainActivity.this, "再按一次返回键退出程序", Toast.LENGTH_SHORT).show();
            lastBackTime = System.currentTimeMillis();
        } else {
            MainActivity.this.finish();
        }
    }

    private void doNothing() {
        return;
    }

    /**
     * 清除WebView缓存
     */
    public void clearWebCache() {
        webView.clearCache(true);
        webView.clearFormData();
        webView.clearMatches();
    }

    /**
     * 更新进度条
     */
    public void updateProgress(int nProgress) {
        // Only 0 and 100 change visibility, so a load whose first report is above 0 keeps the
        // bar's previous visibility until it reaches 100.
        if (nProgress == 0) {
            setLoadingVisible(true);
        } else if (nProgress == 100) {
            setLoadingVisible(false);
        }
        progressBar.setProgress(nProgress);
    }

    protected void handleUiMessage(Message msg) {
        switch (msg.what) {
            // Code 65544 hides the error image; every other code is only logged.
            case 65544: {
                errorImage.setVisibility(View.GONE);
                doNothing();
                break;
            }
            default:
                Log.d("MainActivity", "=====nocase");
                break;
        }
    }

    public void showMessageOnUiThread(String message) {
        // Toasts must be shown on the UI thread, so this hands the message to ShowMessageTask on
        // that thread.
        runOnUiThread(new ShowMessageTask(this, message));
    }

    /**
     * 添加新窗口
     */
    public void addWebView(boolean bFirstWindow, int nIndex) {
        addWebViewInternal(bFirstWindow, nIndex, false);
    }

    public void addWebViewInternal(boolean bFirstWindow, int nIndex, boolean bClearHistory) {
        // The flipper is passed only to build the layout params, with attachToRoot false; the
        // layout is attached below at the chosen position.
        RelativeLayout layout = (RelativeLayout) inflater.inflate(R.layout.webview, viewFlipper, false);
        webView = layout.findViewById(R.id.webview);
        if (bFirstWindow) {
            // The tag records whether this WebView belongs to the first window or to a window
            // opened later.
            webView.setTag("firstWindow");
        } else {
            webView.setTag("newWindow");
        }
        initWebView();

        synchronized (viewFlipper) {
            if (nIndex != -1) {
                // Inserting at nIndex + 1 puts the new window directly after the one at nIndex in
                // both the list and the flipper, keeping them aligned. Example: nIndex 0 with
                // windows [A, B] gives [A, new, B].
                webViews.add(nIndex + 1, webView);
                viewFlipper.addView(layout, nIndex + 1);
            } else {
                webViews.add(webView);
                viewFlipper.addView(layout);
            }
            // Displaying the new layout makes the shown window match the webView field assigned
            // above.
            viewFlipper.setDisplayedChild(viewFlipper.indexOfChild(layout));
        }
    }

    /**
     * 退到登录首页
     */
    public void openLoginScreen() {

        Intent intent = new Intent(MainActivity.this, LoginActivity.class);
        startActivity(intent);
        finish();
    }

    /**
     * 显示拨号确认框
     */
    public void showDialNumberDialog(String url) {
        // The text after "tel:" becomes the shown number; "tel:12345" splits into "" and "12345".
        // A url without "tel:" yields a one-element array, and indexing [1] then throws.
        String number = url.split("tel:")[1];
        Uri uri = Uri.parse(url);
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setTitle("确认提示");
        dialog.setMessage("当前号码：\n" + number);
        // The positive button is labelled cancel and the negative one dials;
        // CallPhoneOnClickListener gets the full tel: Uri, not just the number.
        dialog.setPositiveButton("取消", new DismissDialogListener(this));
        dialog.setNegativeButton("拨号", new CallPhoneOnClickListener(this, uri));

        dialog.create().show();
    }

    @Override
    @SuppressLint("NewApi")
    public void onActivityResult(int requestCode, int resultCode,
                                 Intent intent) {
        Logger.info("MainActivity", "**==onActivityResult==**");
        Log.i("test", "intent.data = " + (intent == null ? "" : intent.getData()));
        Log.i("test", "mUploadMessage = " + uploadMessage);
        Log.i("test", "mFilePathCallback = " + filePathCallback);
        Log.i("test", "mCameraPhotoPath = " + cameraPhotoPath);
        // Decides whether the camera file is scheduled for deletion at the end; it turns false
        // only when the photo path itself was handed to the page.
        boolean bReleaseFile = true;
        Uri uri = null;
        File cameraFile = null;

        if (cameraPhotoPath != null) {
            cameraFile = new File(cameraPhotoPath);
        }

        switch (requestCode) {
            // Single-Uri path: data from a returned intent wins, and with no intent a successful
            // result counts as a camera shot sent as the photo path. Otherwise an empty Uri is
            // delivered, so the callback is still answered.
            case 0x01:
                if (uploadMessage == null) {
                    return;
                }

                if (intent != null) {
                    uri = intent.getData();
                    bReleaseFile = true;
                } else if (resultCode == Activity.RESULT_OK) {
                    uri = Uri.parse(cameraPhotoPath);
                    bReleaseFile = false;
                }
                if (uri != null) {
                    uploadMessage.onReceiveValue(uri);
                } else {
                    uri = Uri.parse("");
                    uploadMessage.onReceiveValue(uri);
                }
                uploadMessage = null;
                break;

            // Uri-array path: no intent means a camera return, which on success sends the photo
            // path and keeps the file; any returned intent is parsed as a gallery pick.
            case 0x02:
                if (filePathCallback == null) {
                    return;
                }

                if (intent == null) {
                    // 拍照
                    if (resultCode == Activity.RESULT_OK) {
                        filePathCallback
                                .onReceiveValue(new Uri[]{Uri.parse(cameraPhotoPath)});
                        bReleaseFile = false;
                    } else {
                        filePathCallback.onReceiveValue(new Uri[]{Uri.parse("")});
                        bReleaseFile = true;
                    }
                } else {
                    // 相册
                    Uri[] results = WebChromeClient.FileChooserParams.parseResult(resultCode, intent);
                    // parseResult gives null when nothing was picked; the page gets that null.
                    if (results != null) {
                        for (int i = results.length - 1; i >= 0; i--) {
                            Log.i("test", "uri[" + i + "] = " + results[i].getPath());
                        }
                    }
                    filePathCallback.onReceiveValue(results);
                    bReleaseFile = true;
                }

                // The callback is cleared after its one delivery, so a later result cannot reach
                // it again.
                filePathCallback = null;
                break;
            default:
                break;
        }

        // 处理照片
        cameraPhotoPath = null;
        if (cameraFile != null && bReleaseFile) {
            // deleteOnExit only registers the file for removal when the process's VM exits, so it
            // stays on disk for now.
            cameraFile.deleteOnExit();
        }


    }

    @Override
    public void onBackPressed() {
        currentUrl = webView.getUrl();
        Logger.debug("test", "backUrl: " + currentUrl);
        // While the loading layout is visible, or when there is neither history nor a second
        // window, back goes straight to the exit prompt. Being on the start URL also leads there.
        // Any other case goes back in history or closes the current window.
        if (loadingLayout.getVisibility() == View.VISIBLE) {
            exitApp();
        } else if (!webView.canGoBack() && viewFlipper.getChildCount() <= 1) {
            exitApp();
        } else {
            Logger.debug("test", "webView.canGoBack ");
            if (currentUrl != null && currentUrl.equals(startUrl)) {
                exitApp();
            } else {
                goBackOrClose();
            }
        }
    }

    public void onClick(View v) {
        switch (v.getId()) {
            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        Logger.info("MainActivity", "**==onCreate==**");
        initViews();
        // Any children from the layout are cleared first, so the flipper and webViews start in
        // step with exactly one window.
        viewFlipper.removeAllViews();
        addWebViewAtEnd(true);

        startUrl = getIntent().getStringExtra("url");

        // When no runtime check is needed, or storage is already granted, the URL loads at once. A
        // missing storage permission instead either shows an error dialog for a permission denied
        // earlier (storage, camera and phone are checked in that order) or requests all three with
        // code 1. In the dialog cases nothing is loaded here; after a request, the result handler
        // loads the page.
        if (!PermissionUtil.needsPermissionCheck()) {
            webView.loadUrl(startUrl); // 加载URL
        } else if (PermissionUtil.lacksPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            // 用户拒绝存储拒绝。
            if (PermissionUtil.isPermissionDenied(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                Bundle bundle = new Bundle();
                bundle.putString("message", "访问存储、相册权限拒绝授权，请于系统权限设置授权，否则将影响使用！");
                RationaleForPerissionDialog mDialog = RationaleForPerissionDialog.newInstance(getFragmentManager(), "requestPermissionError",
                        bundle);
                mDialog.setConfirmListener(new FinishOnClickListener(this));
            }			// 用户拒绝相机权限，显示异常提示
            else if (PermissionUtil.isPermissionDenied(this, Manifest.permission.CAMERA)) {
                Bundle bundle = new Bundle();
                bundle.putString("message", "访问相机权限拒绝授权，请于系统权限设置授权，否则将影响使用！");
                RationaleForPerissionDialog mDialog = RationaleForPerissionDialog.newInstance(getFragmentManager(), "requestPermissionError",
                        bundle);
                mDialog.setConfirmListener(new ExitOnClickListener(this));
            }			// 用户拒绝读取拨号拒绝。
            else if (PermissionUtil.isPermissionDenied(this, Manifest.permission.CALL_PHONE)) {
                Bundle bundle = new Bundle();
                bundle.putString("message", "访问电话权限拒绝授权，请于系统权限设置授权，否则将影响使用！");
                RationaleForPerissionDialog mDialog = RationaleForPerissionDialog.newInstance(getFragmentManager(), "requestPermissionError",
                        bundle);
                mDialog.setConfirmListener(new FinishButtonListener(this));
            // 用户未拒绝权限，申请存储权限，相机权限，拨号权限。
            } else {
                final String[] permissions = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        Manifest.permission.CAMERA,
                        Manifest.permission.CALL_PHONE};
                PermissionUtil.requestPermissions(this, permissions, 1);
            }
        }
		// 加载首页。
        else {
            webView.loadUrl(startUrl); // 加载URL
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Logger.info("MainActivity", "**==onDestroy==**");

        // Views are detached from the flipper before the current WebView is cleared and every
        // window is destroyed. The VerifyCodeManager singleton is shut down along with the activity.
        viewFlipper.removeAllViews();
        webView.removeAllViews();
        clearWebCache();
        for (WebView view : webViews) {
            view.destroy();
        }
        VerifyCodeManager.getInstance().shutdown();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Logger.info("MainActivity", "**==onNewIntent==**");
    }

    @Override
    public void onPause() {
        super.onPause();
        Logger.info("MainActivity", "**==onPause==**");
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        switch (requestCode) {
            // Code 1: every permission whose result is not granted is collected, the rationale
            // dialog is shown for those, and the start URL loads either way. Example: results
            // [granted, denied, granted] for storage, camera and phone list only the camera. An
            // empty result array skips loading and asks again for all the requested permissions.
            case 1:
                List<String> deniedPermissions = new ArrayList<>();
                if (grantResults.length > 0) {
                    for (int i = 0; i < grantResults.length; i++) {
                        if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                            deniedPermissions.add(permissions[i]);
                        }
                    }
                    if (deniedPermissions.size() > 0) {
                        showPermissionRationale("上传需要赋予访问存储卡、访问相机权限、访问拨号权限，不开启将无法正常工作!", deniedPermissions.toArray(new String[deniedPermissions.size()]));
                    }
                    // 加载地址。
                    webView.loadUrl(startUrl);
                } else {
                    showPermissionRationale("上传需要赋予访问存储卡、访问相机权限、访问拨号权限，不开启将无法正常工作!", permissions);
                }
                break;
            // 有权限被拒绝时提示并关闭页面
            case 2:
                for (int i :
                        grantResults) {
                    if (i == PackageManager.PERMISSION_DENIED) {
                        Toaster.show("无访问存储卡、访问相机、访问拨号，应用无法继续运行！");
                        finish();
                    }
                }
                // 加载地址。
                webView.loadUrl(startUrl);
                break;
            default:
                break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        Logger.info("MainActivity", "**==onResume==**");
    }

    @Override
    protected void onStop() {
        super.onStop();
        Logger.info("MainActivity", "**==onStop==**");
    }

}
