/*
 * Click listener whose target can be replaced after registration; clicks are silently dropped
 * while no target is set, including after setListener(null).
 */
package cn.evledex.qmail.ui;

import android.view.View;

class DelegatingClickListener implements View.OnClickListener {
    private View.OnClickListener listener;

    public void setListener(View.OnClickListener listener) {
        this.listener = listener;
    }

    @Override
    public void onClick(View v) {
        if (listener != null) {
            listener.onClick(v);
        }
    }
}
