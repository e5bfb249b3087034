/*
 * Click handler that calls finish() on the given MainActivity, so pressing the button closes that
 * screen.
 */
package cn.evledex.qmail.ui;

import android.view.View;

class FinishButtonListener implements View.OnClickListener {
    final MainActivity activity;

    FinishButtonListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.finish();
    }
}
