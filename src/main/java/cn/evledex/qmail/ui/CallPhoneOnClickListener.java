/*
 * Dialog button handler that calls the stored phone URI if the CALL_PHONE permission is held, and
 * otherwise shows a message that dialing permission was not granted.
 */
package cn.evledex.qmail.ui;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import cn.evledex.qmail.util.PermissionUtil;
import cn.evledex.qmail.util.Toaster;

class CallPhoneOnClickListener implements DialogInterface.OnClickListener {
    final MainActivity activity;
    final Uri phoneUri;

    CallPhoneOnClickListener(MainActivity activity, Uri phoneUri) {
        this.activity = activity;
        this.phoneUri = phoneUri;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Permission is checked on every click, not once at construction, so a grant made after
        // the dialog was built is still seen; ACTION_CALL starts the call directly, which is why
        // it needs this permission.
        boolean callPhoneDenied = PermissionUtil.lacksPermission(activity, Manifest.permission.CALL_PHONE);
        if (!callPhoneDenied) {
            Intent intent = new Intent(Intent.ACTION_CALL, phoneUri);
            activity.startActivity(intent);
        } else {
            Toaster.show("未授予拨号权限");
        }
    }
}
