/*
 * Runnable that starts the login activity from the guide activity and then finishes the guide, so
 * once login opens the guide is gone from the back stack.
 */
package cn.evledex.qmail.ui;

import android.content.Intent;

/**
 * 打开登录页面
 *
 */
class GuideOpenLoginTask implements Runnable {
    final GuideActivity guideActivity;

    GuideOpenLoginTask(GuideActivity guideActivity) {
        this.guideActivity = guideActivity;
    }

    @Override
    public void run() {
        Intent intent = new Intent(guideActivity, LoginActivity.class);
        guideActivity.startActivity(intent);
        guideActivity.finish();
    }
}
