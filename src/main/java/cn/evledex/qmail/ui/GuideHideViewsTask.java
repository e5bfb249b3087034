/*
 * Runnable that switches the guide activity from its welcome screen to the pager: it shows the
 * ViewPager and makes the welcome image and text invisible, while their layout space is kept.
 */
package cn.evledex.qmail.ui;

import android.view.View;

/**
 * 显示引导页并隐藏欢迎界面
 *
 */
class GuideHideViewsTask implements Runnable {
    final GuideActivity guideActivity;

    GuideHideViewsTask(GuideActivity guideActivity) {
        this.guideActivity = guideActivity;
    }

    @Override
    public void run() {
        guideActivity.viewPager.setVisibility(View.VISIBLE);
        guideActivity.welcomeImg.setVisibility(View.INVISIBLE);
        guideActivity.companyText.setVisibility(View.INVISIBLE);
    }
}
