/*
 * Click handler that opens LoginActivity from MainActivity, building the intent from the
 * activity's base context; MainActivity itself is not finished.
 */
package cn.evledex.qmail.ui;

import android.content.Intent;
import android.view.View;

class GoToLoginOnClickListener implements View.OnClickListener {
    final MainActivity activity;

    GoToLoginOnClickListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        Intent intent = new Intent(activity.getBaseContext(), LoginActivity.class);
        activity.startActivity(intent);
    }
}
