/*
 * Chrome client for the main activity's WebView that forwards load progress, hosts windows opened
 * by pages, and answers file inputs with a system chooser. The chooser's main option picks any
 * openable content, with a camera capture offered as an extra choice. Results are delivered later
 * through state stored on the activity: the pending callback (uploadMessage for the older path,
 * filePathCallback for the newer one) and cameraPhotoPath. Each path starts the chooser with its
 * own request code from the constructor.
 */
package cn.evledex.qmail.webview;

import android.annotation.TargetApi;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Log;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import cn.evledex.qmail.util.Logger;
import cn.evledex.qmail.ui.MainActivity;

import java.io.File;
import java.io.IOException;

public class FileChooserChromeClient extends WebChromeClient {
    private MainActivity activity;
    private int openFileChooserRequestCode;
    private int showFileChooserRequestCode;

    public FileChooserChromeClient(MainActivity activity, int openFileChooserRequestCode, int showFileChooserRequestCode) {
        this.activity = activity;
        this.openFileChooserRequestCode = openFileChooserRequestCode;
        this.showFileChooserRequestCode = showFileChooserRequestCode;
    }

    @Override
    public void onProgressChanged(WebView view, int newProgress) {
        activity.updateProgress(newProgress);
        super.onProgressChanged(view, newProgress);
    }

    /**
     * window.open and target=_blank: a new window goes in right after the shown one, and the page
     * gets it through the message's transport.
     */
    @Override
    public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
        activity.addWebView(false, activity.viewFlipper.getDisplayedChild());
        WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
        // activity.webView is read after addWebView has run and is handed to the page through the
        // transport.
        transport.setWebView(activity.webView);
        // Sending the message back delivers the transport so the new window can load into it;
        // returning true tells WebView a window was created.
        resultMsg.sendToTarget();
        return true;
    }

    /**
     * The older WebView's file chooser; its pick is answered through activity.uploadMessage.
     */
    public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
        activity.uploadMessage = uploadMsg;
        activity.startActivityForResult(createChooserIntent(), openFileChooserRequestCode);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    @Override
    public boolean onShowFileChooser(WebView webView,
                                     ValueCallback<Uri[]> filePathCallback, WebChromeClient.FileChooserParams fileChooserParams) {
        Logger.debug("MyWebChromeClient", "ValueCallback<Uri> uploadMsg, String acceptType, String capture");
        // A still-pending earlier callback is answered with one empty Uri before being replaced,
        // so that request completes instead of being left waiting.
        if (activity.filePathCallback != null) {
            activity.filePathCallback.onReceiveValue(new Uri[]{Uri.parse("")});
            activity.filePathCallback = null;
        }
        activity.filePathCallback = filePathCallback;
        Intent intent = createChooserIntent();
        activity.startActivityForResult(intent, showFileChooserRequestCode);
        // Returning true claims the request, so the stored callback must later receive a value.
        return true;
    }

    private Intent createChooserIntent() {
        Intent[] cameraIntents = createCameraIntents();
        Intent galleryIntent = createContentIntent();

        Intent chooserIntent = new Intent(Intent.ACTION_CHOOSER);
        // The content picker is the chooser's main intent and the camera intents are extra initial
        // options; with an empty array only content pickers appear.
        chooserIntent.putExtra(Intent.EXTRA_INTENT, galleryIntent);
        chooserIntent.putExtra(Intent.EXTRA_TITLE, "File Chooser");
        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, cameraIntents);
        return chooserIntent;
    }

    private Intent createContentIntent() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("*/*");
        return intent;
    }

    private Intent[] createCameraIntents() {
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // resolveActivity is null when no app handles image capture; the intent is then returned
        // without an output file.
        if (takePictureIntent.resolveActivity(activity.getPackageManager()) != null) {
            File photoFile = null;
            try {
                photoFile = createImageFile();
                // Also stores the file path as a custom extra on the camera intent.
                takePictureIntent.putExtra("PhotoPath", photoFile.getAbsolutePath());
            } catch (IOException ex) {
                Log.e("MyWebChromeClient", "Image file creation failed", ex);
            }
            if (photoFile != null) {
                // Stored as a file: URI string for the activity to use once the camera returns.
                activity.cameraPhotoPath = "file:" + photoFile.getAbsolutePath();
                // EXTRA_OUTPUT asks the camera app to write the full picture into this file.
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photoFile));
            } else {
                // File creation failed, so no camera option is offered.
                takePictureIntent = null;
            }
        }

        return (takePictureIntent != null) ? new Intent[]{takePictureIntent} : new Intent[0];
    }

    private File createImageFile() throws IOException {
        // createTempFile appends its own random digits to this prefix, so names stay unique within
        // one millisecond; the prefix is also longer than the three characters it requires.
        String timeStamp = "img_" + System.currentTimeMillis();
        File storageDir =
                Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        return File.createTempFile(timeStamp, ".jpg", storageDir);
    }
}
