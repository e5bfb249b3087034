/*
 * Click handler for the permission rationale dialog: it dismisses the dialog first, then passes
 * the stored permissions to PermissionUtil.requestPermissions with request code 2.
 */
package cn.evledex.qmail.ui;

import android.view.View;

import cn.evledex.qmail.util.PermissionUtil;

class PermissionRationaleClickListener implements View.OnClickListener {
    final RationaleForPerissionDialog dialog;
    final MainActivity activity;
    final String[] permissions;

    PermissionRationaleClickListener(MainActivity activity, RationaleForPerissionDialog dialog, String[] permissions) {
        this.activity = activity;
        this.dialog = dialog;
        this.permissions = permissions;
    }

    @Override
    public void onClick(View v) {
        dialog.dismiss();
        PermissionUtil.requestPermissions(activity, permissions, 2);
    }
}
