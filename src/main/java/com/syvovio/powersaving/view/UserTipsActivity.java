/*
 * Shows a portrait-only screen of seven swipeable tip pages above a row of seven indicator dots,
 * with a back control that closes the screen. onCreate sets the action bar title, then
 * InitViewPager inflates the pages, writes two version strings onto the last page, and hands the
 * ordered list to a ViewPagerAdapter. The pager starts deep in its item range, and each selected
 * position is reduced modulo the page count before SetCurrentViewPager highlights the matching
 * dot. The dot fields are only filled inside InitViewPager, so SetCurrentViewPager must run after
 * it.
 */
package com.syvovio.powersaving.view;

import android.app.ActionBar;
import android.app.ActionBar.LayoutParams;
import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.syvovio.powersaving.R;
import com.syvovio.powersaving.setting.ViewPagerAdapter;
import com.syvovio.powersaving.util.PowerConsumptionControl;

import java.util.ArrayList;
import java.util.List;

public class UserTipsActivity extends Activity{

	private ViewPager TipsViewPager;
	/**
	 * Page order in this list sets the tip order, and a page's index here (0 to 6) is also the
	 * index of its dot.
	 */
	private List<View> BatteryInfoLists;
	private ScrollView layout0;
	private ScrollView layout1;
	private ScrollView layout2;
	private ScrollView layout3;
	private ScrollView layout4;
	private ScrollView layout5;
	private ScrollView layout6;
	/**
	 * PagePoint0 to PagePoint6 are the indicator dots, matched by number to the pages in
	 * BatteryInfoLists.
	 */
	private ImageView PagePoint0;
	private ImageView PagePoint1;
	private ImageView PagePoint2;
	private ImageView PagePoint3;
	private ImageView PagePoint4;
	private ImageView PagePoint5;
	private ImageView PagePoint6;
	/**
	 * Package whose version name is shown on the about page.
	 */
	private static final String PKG_NAME = "com.syvovio.powersaving";
	private TextView mVersionName;
	private TextView mAIDLVersionName;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Locked to portrait, so the pages and dots are laid out for one orientation only.
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		setContentView(R.layout.user_tips);
		ActionBar actionBar = getActionBar();
		// getActionBar returns null when the theme has no action bar; the custom title is then
		// skipped and the rest of setup still runs.
		if (actionBar != null) {
			actionBar.setDisplayShowCustomEnabled(true);
			LayoutInflater inflator = (LayoutInflater) this
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// Inflated without a parent, so its size comes from the LayoutParams passed to
			// setCustomView below.
			View v = inflator.inflate(R.layout.title, null);
			LayoutParams layout = new ActionBar.LayoutParams(
					LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
			actionBar.setCustomView(v, layout);
			TextView text = (TextView) v.findViewById(R.id.title_text);
			text.setText(R.string.user_tips);
		}
		
		InitViewPager();
		// The initial dot is set here because the pager's starting item is chosen before its page
		// listener is attached, so no selection callback fires for it.
		SetCurrentViewPager(0);
		// set_back is looked up in the activity layout, not in the action bar title view.
		LinearLayout setting_back = (LinearLayout) findViewById(R.id.set_back);
		setting_back.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
		/**
		 * Builds the seven pages, fills the about-page version text, looks up the dots and wires
		 * the pager with its page listener.
		 */
		private void InitViewPager() {
			layout0 = (ScrollView) getLayoutInflater().inflate(
					R.layout.tips_health_charging, null);
		    layout1 = (ScrollView) getLayoutInflater().inflate(
					R.layout.tips_one_shot_saving, null);
			layout2 = (ScrollView) getLayoutInflater().inflate(
					R.layout.tips_final_model, null);
			layout3 = (ScrollView) getLayoutInflater().inflate(
					R.layout.tips_low_power_saving, null);
			layout4 = (ScrollView) getLayoutInflater().inflate(
					R.layout.tips_power_list, null);
			layout5 = (ScrollView) getLayoutInflater().inflate(
					R.layout.tips_swtich_on_time, null);
			layout6 = (ScrollView) getLayoutInflater().inflate(
					R.layout.tips_about_app, null);
			// Looked up on the inflated page itself, since the page is not yet attached to the
			// activity's view tree.
			mVersionName=(TextView)layout6.findViewById(R.id.version_name);
			mAIDLVersionName=(TextView)layout6.findViewById(R.id.aidl_version_name);
			PowerConsumptionControl powerConCtrl = new PowerConsumptionControl();
			String strVersion=powerConCtrl.getVersionName(this, PKG_NAME);
			// The shown text is the resource prefix followed directly by the version string, with
			// nothing added between them.
			mVersionName.setText(getResources().getString(R.string.tips_about_app_version)+strVersion);
			// The second version line uses the package name that getAidlPkg returns rather than
			// PKG_NAME.
			strVersion=powerConCtrl.getVersionName(this, powerConCtrl.getAidlPkg(this));
			mAIDLVersionName.setText(getResources().getString(R.string.tips_about_aidl_version)+strVersion);
			BatteryInfoLists = new ArrayList<View>();
			BatteryInfoLists.add(layout0);
			BatteryInfoLists.add(layout1);
			BatteryInfoLists.add(layout2);
			BatteryInfoLists.add(layout3);
			BatteryInfoLists.add(layout4);
			BatteryInfoLists.add(layout5);
			BatteryInfoLists.add(layout6);
			// Dots come from the activity layout, unlike the version views, which come from a
			// page.
			PagePoint0 = (ImageView) findViewById(R.id.point0);
			PagePoint1 = (ImageView) findViewById(R.id.point1);
			PagePoint2 = (ImageView) findViewById(R.id.point2);
			PagePoint3 = (ImageView) findViewById(R.id.point3);
			PagePoint4 = (ImageView) findViewById(R.id.point4);
			PagePoint5 = (ImageView) findViewById(R.id.point5);
			PagePoint6 = (ImageView) findViewById(R.id.point6);
			ViewPagerAdapter Battery_Info_Adapter = new ViewPagerAdapter(BatteryInfoLists, true);
			TipsViewPager = (ViewPager) findViewById(R.id.tipsViewPager);
			TipsViewPager.setAdapter(Battery_Info_Adapter);
			// Start far into the looping range so the user can swipe both ways
			TipsViewPager.setCurrentItem(0+BatteryInfoLists.size() * 800);
			TipsViewPager.setOnPageChangeListener(new OnPageChangeListener() {
	
				@Override
				public void onPageSelected(int position) {
					// The pager reports positions across its whole range, so the modulo maps them
					// back to a page index; for example 5599 % 7 = 6 selects the last dot and 5601
					// % 7 = 1 selects the second.
					SetCurrentViewPager(position % BatteryInfoLists.size());
				}
	
				@Override
				public void onPageScrolled(int arg0, float arg1, int arg2) {
				}
	
				@Override
				public void onPageScrollStateChanged(int arg0) {				
				}
				
			});
		}
	
		/**
		 * Gives the dot at index the selected drawable and every other dot the normal one; an
		 * index outside 0 to 6 matches no case and leaves all dots as they were.
		 */
		private void SetCurrentViewPager(int index) {
			switch(index) {
				case 0: {
					PagePoint0.setBackgroundResource(R.drawable.introduce_selected);
					PagePoint1.setBackgroundResource(R.drawable.introduce_normal);
					PagePoint2.setBackgroundResource(R.drawable.introduce_normal);
					PagePoint3.setBackgroundResource(R.drawable.introduce_normal);
					PagePoint4.setBackgroundResource(R.drawable.introduce_normal);
					PagePoint5.setBackgroundResource(R.drawable.introduce_normal);
					PagePoint6.setBackgroundResource(R.drawable.introduce_normal);
					break;
				}
	
				case 1: {
					PagePoint0.setBackgroundResource(R.drawable.introduce_normal);
					PagePoint1.setBackgroundResource(R.drawable.introduce_selected);
					PagePoint2.setBackgroundResource(R.drawable.introduce_normal);
					PagePoint3.setBackgroundResource(R.drawable.introduce_normal);
					PagePoint4.setBackgroundResource(R.drawable.introduce_normal);
					PagePoint5.setBackgroundResource(R.drawable.introduce_normal);
					PagePoint6.setBackgroundResource(R.drawable.introduce_normal);
					break;
				}
	
				case 2: {
					PagePoint0.setBackgroundResource(R.drawable.introduce_normal);
					PagePoint1.setBackgroundResource(R.drawable.introduce_normal);
					PagePoint2.setBackgroundResource(R.drawable.introduce_selected);
					PagePoint3.setBackgroundResource(R.drawable.introduce_normal);
					PagePoint4.setBackgroundResource(R.drawable.introduce_normal);
					PagePoint5.setBackgroundResource(R.drawable.introduce_normal);
					PagePoint6.setBackgroundResource(R.drawable.introduce_normal);
					break;
				}
				
				case 3: {
					PagePoint0.setBackgroundResource(R.drawable.introduce_normal);
					PagePoint1.setBackgroundResource(R.drawable.introduce_normal);
					PagePoint2.setBackgroundResource(R.drawable.introduce_normal);
					PagePoint3.setBackgroundResource(R.drawable.introduce_selected);
					PagePoint4.setBackgroundResource(R.drawable.introduce_normal);
					PagePoint5.setBackgroundResource(R.drawable.introduce_normal);
					PagePoint6.setBackgroundResource(R.drawable.introduce_normal);
					break;
				}
				
				case 4: {
					PagePoint0.setBackgroundResource(R.drawable.introduce_normal);
					PagePoint1.setBackgroundResource(R.drawable.introduce_normal);
					PagePoint2.setBackgroundResource(R.drawable.introduce_normal);
					PagePoint3.setBackgroundResource(R.drawable.introduce_normal);
					PagePoint4.setBackgroundResource(R.drawable.introduce_selected);
					PagePoint5.setBackgroundResource(R.drawable.introduce_normal);
					PagePoint6.setBackgroundResource(R.drawable.introduce_normal);
					break;
				}
				
				case 5: {
					PagePoint0.setBackgroundResource(R.drawable.introduce_normal);
					PagePoint1.setBackgroundResource(R.drawable.introduce_normal);
					PagePoint2.setBackgroundResource(R.drawable.introduce_normal);
					PagePoint3.setBackgroundResource(R.drawable.introduce_normal);
					PagePoint4.setBackgroundResource(R.drawable.introduce_normal);
					PagePoint5.setBackgroundResource(R.drawable.introduce_selected);
					PagePoint6.setBackgroundResource(R.drawable.introduce_normal);
					break;
				}
				// Index 6 is the about page, the last one added to BatteryInfoLists.
				case 6: {
					PagePoint0.setBackgroundResource(R.drawable.introduce_normal);
					PagePoint1.setBackgroundResource(R.drawable.introduce_normal);
					PagePoint2.setBackgroundResource(R.drawable.introduce_normal);
					PagePoint3.setBackgroundResource(R.drawable.introduce_normal);
					PagePoint4.setBackgroundResource(R.drawable.introduce_normal);
					PagePoint5.setBackgroundResource(R.drawable.introduce_normal);
					PagePoint6.setBackgroundResource(R.drawable.introduce_selected);
					break;
				}
			}
		}
}
