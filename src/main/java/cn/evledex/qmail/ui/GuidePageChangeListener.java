package cn.evledex.qmail.ui;

import android.support.v4.view.ed;

/**
 * 引导页切换监听
 *
 */
class GuidePageChangeListener implements ed {
    /**
     * Every callback below is empty, so page changes trigger nothing.
     */
    final GuideActivity guideActivity;

    GuidePageChangeListener(GuideActivity guideactivity) {
        this.guideActivity = guideactivity;
    }

    @Override
    public void a(int i) {
    }

    @Override
    public void a(int i, float f, int j) {
    }

    @Override
    public void b(int i) {
    }
}
