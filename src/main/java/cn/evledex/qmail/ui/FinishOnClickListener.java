/*
 * Click listener that ends the given MainActivity by calling its finish() method on every click.
 */
package cn.evledex.qmail.ui;

import android.view.View;

class FinishOnClickListener implements View.OnClickListener {
    final MainActivity activity;

    FinishOnClickListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.finish();
    }
}
