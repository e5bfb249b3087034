/*
 * Handles a tap on the guide's enter button by starting the login activity from the adapter's
 * guide activity, then finishing that activity so going back does not return to the guide.
 */
package cn.evledex.qmail.ui;

import android.content.Intent;
import android.view.View;

/**
 * 引导页进入按钮的点击监听
 *
 */
class GuideEnterClickListener implements View.OnClickListener {
    final GuidePagerAdapter pagerAdapter; // 关联的适配器

    GuideEnterClickListener(GuidePagerAdapter pagerAdapter) {
        this.pagerAdapter = pagerAdapter;
    }

    // 进入按钮的监听程序方法
    @Override
    public void onClick(View view) {
        Intent intent = new Intent(pagerAdapter.guideActivity, LoginActivity.class); // 跳转到登录页面
        pagerAdapter.guideActivity.startActivity(intent); // 启动该页面
        pagerAdapter.guideActivity.finish(); // 关闭当前引导页面
    }
}
