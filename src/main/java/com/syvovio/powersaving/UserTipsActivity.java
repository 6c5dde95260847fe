/*
 * Shows a user guide as seven swipeable pages in a ViewPager, with a row of seven dots marking the
 * current page. onCreate sets the layout and an optional custom action-bar title, then initViews
 * inflates the pages, fills in the version text and attaches the adapter and page listener. The
 * pager starts at a large position and counts on without end, so TipsPageChangeListener turns each
 * position into a page index by taking it modulo the page count. highlightPointIndicator then
 * lights that dot. A back area in the layout closes the activity.
 */
package com.syvovio.powersaving;

import android.app.ActionBar;
import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.syvovio.powersaving.setting.ViewPagerAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * 自定义的用户手册活动界面
 * 
 */
public class UserTipsActivity extends Activity {
	private ScrollView healthChargingPage, oneShotSavingPage, finalModelPage,
			lowPowerSavingPage, powerListPage, switchOnTimePage, aboutAppPage;
	private ViewPager tipsViewPager;
	private ImageView pointIndicator0, pointIndicator1, pointIndicator2,
			pointIndicator3, pointIndicator4, pointIndicator5, pointIndicator6;
	/**
	 * Left package-private so TipsPageChangeListener can read its size. It stays null until
	 * initViews runs, and its order is the order of both the pages and the dots.
	 */
	List pages;
	private TextView versionNameView;

	/**
	 * 设置界面指示点的选中状态
	 * 
	 * @param index
	 *            选中的点，第一个为0
	 */
	final void highlightPointIndicator(int index) {
		// Only indexes 0 to 6 change anything, and any other value leaves every dot as it was. The
		// dots are found in initViews, so calling this earlier throws a NullPointerException.
		switch (index) {
		case 0:
			pointIndicator0.setBackgroundResource(R.drawable.introduce_selected);
			pointIndicator1.setBackgroundResource(R.drawable.introduce_normal);
			pointIndicator2.setBackgroundResource(R.drawable.introduce_normal);
			pointIndicator3.setBackgroundResource(R.drawable.introduce_normal);
			pointIndicator4.setBackgroundResource(R.drawable.introduce_normal);
			pointIndicator5.setBackgroundResource(R.drawable.introduce_normal);
			pointIndicator6.setBackgroundResource(R.drawable.introduce_normal);
			break;
		case 1:
			pointIndicator0.setBackgroundResource(R.drawable.introduce_normal);
			pointIndicator1.setBackgroundResource(R.drawable.introduce_selected);
			pointIndicator2.setBackgroundResource(R.drawable.introduce_normal);
			pointIndicator3.setBackgroundResource(R.drawable.introduce_normal);
			pointIndicator4.setBackgroundResource(R.drawable.introduce_normal);
			pointIndicator5.setBackgroundResource(R.drawable.introduce_normal);
			pointIndicator6.setBackgroundResource(R.drawable.introduce_normal);
			break;
		case 2:
			pointIndicator0.setBackgroundResource(R.drawable.introduce_normal);
			pointIndicator1.setBackgroundResource(R.drawable.introduce_normal);
			pointIndicator2.setBackgroundResource(R.drawable.introduce_selected);
			pointIndicator3.setBackgroundResource(R.drawable.introduce_normal);
			pointIndicator4.setBackgroundResource(R.drawable.introduce_normal);
			pointIndicator5.setBackgroundResource(R.drawable.introduce_normal);
			pointIndicator6.setBackgroundResource(R.drawable.introduce_normal);
			break;
		case 3:
			pointIndicator0.setBackgroundResource(R.drawable.introduce_normal);
			pointIndicator1.setBackgroundResource(R.drawable.introduce_normal);
			pointIndicator2.setBackgroundResource(R.drawable.introduce_normal);
			pointIndicator3.setBackgroundResource(R.drawable.introduce_selected);
			pointIndicator4.setBackgroundResource(R.drawable.introduce_normal);
			pointIndicator5.setBackgroundResource(R.drawable.introduce_normal);
			pointIndicator6.setBackgroundResource(R.drawable.introduce_normal);
			break;
		case 4:
			pointIndicator0.setBackgroundResource(R.drawable.introduce_normal);
			pointIndicator1.setBackgroundResource(R.drawable.introduce_normal);
			pointIndicator2.setBackgroundResource(R.drawable.introduce_normal);
			pointIndicator3.setBackgroundResource(R.drawable.introduce_normal);
			pointIndicator4.setBackgroundResource(R.drawable.introduce_selected);
			pointIndicator5.setBackgroundResource(R.drawable.introduce_normal);
			pointIndicator6.setBackgroundResource(R.drawable.introduce_normal);
			break;
		case 5:
			pointIndicator0.setBackgroundResource(R.drawable.introduce_normal);
			pointIndicator1.setBackgroundResource(R.drawable.introduce_normal);
			pointIndicator2.setBackgroundResource(R.drawable.introduce_normal);
			pointIndicator3.setBackgroundResource(R.drawable.introduce_normal);
			pointIndicator4.setBackgroundResource(R.drawable.introduce_normal);
			pointIndicator5.setBackgroundResource(R.drawable.introduce_selected);
			pointIndicator6.setBackgroundResource(R.drawable.introduce_normal);
			break;
		case 6:
			pointIndicator0.setBackgroundResource(R.drawable.introduce_normal);
			pointIndicator1.setBackgroundResource(R.drawable.introduce_normal);
			pointIndicator2.setBackgroundResource(R.drawable.introduce_normal);
			pointIndicator3.setBackgroundResource(R.drawable.introduce_normal);
			pointIndicator4.setBackgroundResource(R.drawable.introduce_normal);
			pointIndicator5.setBackgroundResource(R.drawable.introduce_normal);
			pointIndicator6.setBackgroundResource(R.drawable.introduce_selected);
			break;
		default:
			break;
		}
	}

	/**
	 * 初始化各个界面
	 */
	private void initViews() {
		LayoutInflater mLayoutInflater = getLayoutInflater();
		// Each page is inflated with no parent, so the pager can add it later. The cast means each
		// layout's root must be a ScrollView.
		healthChargingPage = (ScrollView) mLayoutInflater.inflate(
				R.layout.tips_health_charging, null);
		oneShotSavingPage = (ScrollView) mLayoutInflater.inflate(
				R.layout.tips_one_shot_saving, null);
		finalModelPage = (ScrollView) mLayoutInflater.inflate(
				R.layout.tips_final_model, null);
		lowPowerSavingPage = (ScrollView) mLayoutInflater.inflate(
				R.layout.tips_low_power_saving, null);
		powerListPage = (ScrollView) mLayoutInflater.inflate(
				R.layout.tips_power_list, null);
		switchOnTimePage = (ScrollView) mLayoutInflater.inflate(
				R.layout.tips_swtich_on_time, null);
		aboutAppPage = (ScrollView) mLayoutInflater.inflate(
				R.layout.tips_about_app, null);
		// The version text lives inside the about page, not the activity layout, so it is looked
		// up on that page. It reads as the resource string followed by the name that
		// getAppVersionName returns.
		versionNameView = (TextView) aboutAppPage.findViewById(R.id.version_name);
		String versionName = new PowerConsumptionControl().getAppVersionName(this);
		versionNameView.setText(getResources().getString(R.string.tips_about_app_version) + versionName);//显示版本
		//将各个界面添加入容器
		pages = new ArrayList();
		// Positions 0 to 6 here match the dots point0 to point6.
		pages.add(healthChargingPage);
		pages.add(oneShotSavingPage);
		pages.add(finalModelPage);
		pages.add(lowPowerSavingPage);
		pages.add(powerListPage);
		pages.add(switchOnTimePage);
		pages.add(aboutAppPage);

		// 初始化界面指示点
		pointIndicator0 = (ImageView) findViewById(R.id.point0);
		// The dots and the pager come from the user_tips layout, which is why onCreate sets the
		// content view before calling initViews.
		pointIndicator1 = (ImageView) findViewById(R.id.point1);
		pointIndicator2 = (ImageView) findViewById(R.id.point2);
		pointIndicator3 = (ImageView) findViewById(R.id.point3);
		pointIndicator4 = (ImageView) findViewById(R.id.point4);
		pointIndicator5 = (ImageView) findViewById(R.id.point5);
		pointIndicator6 = (ImageView) findViewById(R.id.point6);

		// 适配器
		ViewPagerAdapter galleryPageAdapter = new ViewPagerAdapter(pages,
				true);
		tipsViewPager = (ViewPager) findViewById(R.id.tipsViewPager);
		tipsViewPager.setAdapter(galleryPageAdapter);
		// The start is 7 * 800 = 5600, a multiple of the page count, so 5600 % 7 = 0 opens the
		// first page.
		tipsViewPager.setCurrentItem(0 + pages.size() * 800);
		// The listener is attached after the jump, so it hears nothing for the start position.
		// That is why onCreate lights dot 0 itself.
		tipsViewPager.setOnPageChangeListener(new TipsPageChangeListener(this));
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Locks the screen to portrait.
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		setContentView(R.layout.user_tips);

		ActionBar actionBar = getActionBar();

		// getActionBar returns null when the window has no action bar, and then the default title
		// stays.
		if (actionBar != null) {
			actionBar.setDisplayShowCustomEnabled(true);
			LayoutInflater mLayoutInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
			View avi = mLayoutInflater.inflate(R.layout.title, null);
			// The custom title view fills the action bar in both directions.
			actionBar.setCustomView(avi, new ActionBar.LayoutParams(
					ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT));

			TextView titleView = (TextView) avi.findViewById(R.id.title_text);
			titleView.setText(R.string.user_tips);
		}

		LinearLayout backLayout;
		initViews();
		// Lights the first dot to match the start position set in initViews.
		highlightPointIndicator(0);
		backLayout = (LinearLayout) findViewById(R.id.set_back);

		backLayout.setOnClickListener(new BackClickListener(this));

	}

	/** The pager counts on without end, so the page is the position modulo the page count. */
	static class TipsPageChangeListener implements ViewPager.OnPageChangeListener {
		private final UserTipsActivity activity;

		TipsPageChangeListener(UserTipsActivity activity) {
			this.activity = activity;
		}

		public void onPageSelected(int position) {
			// For example, position 5601 gives 5601 % 7 = 1, which lights the second dot.
			activity.highlightPointIndicator(position % activity.pages.size());
		}

		public void onPageScrolled(int position, float offset, int offsetPixels) {
		}

		public void onPageScrollStateChanged(int state) {
		}
	}

	/**
	 * Finishes the activity it was built with, so a click on the back area closes the guide.
	 */
	static class BackClickListener implements View.OnClickListener {
		private final UserTipsActivity activity;

		BackClickListener(UserTipsActivity activity) {
			this.activity = activity;
		}

		public void onClick(View v) {
			activity.finish();
		}
	}
}
