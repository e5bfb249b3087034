/*
 * Dialog button handler that only dismisses the dialog whose button was pressed, leaving the
 * activity untouched.
 */
package cn.evledex.qmail.ui;

import android.content.DialogInterface;

class DismissDialogListener implements DialogInterface.OnClickListener {
    final MainActivity activity;

    DismissDialogListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
