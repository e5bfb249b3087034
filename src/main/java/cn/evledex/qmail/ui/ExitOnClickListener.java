/*
 * View click handler that finishes the given MainActivity, closing that screen whatever view was
 * clicked.
 */
package cn.evledex.qmail.ui;

import android.view.View;

class ExitOnClickListener implements View.OnClickListener {
    final MainActivity activity;

    ExitOnClickListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.finish();
    }
}
