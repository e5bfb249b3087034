/*
 * Shows the guide layout with a swipeable pager, then 1500 ms later runs one of two tasks, chosen
 * by the first-enter flag in AccountStore: GuideHideViewsTask on a first launch,
 * GuideOpenLoginTask otherwise. Both the pager adapter and the page listener receive this
 * activity. The chosen task is kept in a field so that onDestroy can cancel exactly that pending
 * post.
 */
package cn.evledex.qmail.ui;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;

import cn.evledex.qmail.R;
import cn.evledex.qmail.util.AccountStore;
import cn.evledex.qmail.util.Logger;

public class GuideActivity extends Activity {

	ImageView welcomeImg;

	View companyText;

	ViewPager viewPager;

	/**
	 * Holds the very instance posted in onCreate, because removeCallbacks only cancels a Runnable
	 * equal to the one posted.
	 */
	Runnable splashTask;

	@Override
	public void onAttachedToWindow() {
		super.onAttachedToWindow();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_guide);

		Logger.debug("GuideActivity", "**==onResume==**");
		Logger.debug("guide", "enter:" + AccountStore.isFirstEnter());

		welcomeImg = findViewById(R.id.welcome_img);
		companyText = findViewById(R.id.company_text);
		viewPager = findViewById(R.id.guide);
		viewPager.setAdapter(new GuidePagerAdapter(this));
		viewPager.setOnPageChangeListener(new GuidePageChangeListener(this));

		// LoginActivity clears the first-enter flag in its onCreate, so only launches before the
		// login screen has been created take the first branch.
		if (AccountStore.isFirstEnter()) {
			splashTask = new GuideHideViewsTask(this);
		} else {
			splashTask = new GuideOpenLoginTask(this);
		}
		// Posted through companyText's queue, so the cancel in onDestroy must go through the same
		// view.
		companyText.postDelayed(splashTask, 1500);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		Logger.debug("GuideActivity", "**==onDestroy==**");
		// A guide left during the 1.5 s wait opens nothing afterwards.
		companyText.removeCallbacks(splashTask);
	}

	@Override
	protected void onPause() {
		super.onPause();
		Logger.debug("GuideActivity", "**==onPause==**");
	}

	@Override
	protected void onStop() {
		super.onStop();
		Logger.debug("GuideActivity", "**==onStop==**");
	}
}
