/*
 * Receives page-change callbacks from the guide ViewPager for the guide activity; all three
 * methods are empty, so selecting, scrolling or settling a page triggers nothing here.
 */
package cn.evledex.qmail.ui;

import android.support.v4.view.ViewPager;

/**
 * 引导页切换监听
 *
 */
class GuidePageChangeListener implements ViewPager.OnPageChangeListener {
    final GuideActivity guideActivity;

    GuidePageChangeListener(GuideActivity guideActivity) {
        this.guideActivity = guideActivity;
    }

    @Override
    public void onPageSelected(int i) {
    }

    @Override
    public void onPageScrolled(int i, float f, int j) {
    }

    @Override
    public void onPageScrollStateChanged(int i) {
    }
}
