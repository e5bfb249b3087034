/*
 * Wraps the runtime-permission calls; the last three use Context and Activity methods that exist
 * only from API 23, so they belong behind needsPermissionCheck.
 */
package cn.evledex.qmail.util;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

public class PermissionUtil {
    /**
     * Runtime permissions exist from Android 6.0 (M) on.
     */
    public static boolean needsPermissionCheck() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

    public static boolean lacksPermission(Context context, String permission) {
        return context.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED;
    }

    /**
     * True when the user has turned the permission down before.
     */
    public static boolean isPermissionDenied(Activity activity, String permission) {
        // The platform returns false before any request and after a "don't ask again" choice, so
        // this is true only after an ordinary earlier refusal.
        return activity.shouldShowRequestPermissionRationale(permission);
    }

    public static void requestPermissions(Activity activity, String[] permissions, int requestCode) {
        activity.requestPermissions(permissions, requestCode);
    }
}
