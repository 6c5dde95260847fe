/*
 * Shows the device's battery state and charts the battery level hour by hour for today and the two
 * days before. A battery-changed receiver is registered only between onResume and onPause. It
 * fills the text fields on every broadcast and, on its first broadcast after each resume, rebuilds
 * the three charts from three rotating "batteryN" JSON arrays in the "pwrsav" preferences.
 * GetBatteryPowerList fills gaps in the stored arrays and writes them back, then setTodayData
 * stamps the live level into the current hour. A three-page ViewPager holds one chart per day, and
 * SetCurrentViewPager keeps the page dots and date caption in step with the selected page.
 */
package com.syvovio.powersaving.view;

import android.app.ActionBar;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Point;
import android.os.BatteryManager;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.syvovio.powersaving.DrawChart;
import com.syvovio.powersaving.PowerApplication;
import com.syvovio.powersaving.R;
import com.syvovio.powersaving.setting.ViewPagerAdapter;
import com.syvovio.powersaving.util.PowerConsumptionControl;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class BatteryInfoActivity extends Activity{

	private static final String TAG = "BatteryInfoActivity";

	private SharedPreferences mPreference;
	private SharedPreferences.Editor mPrefEditor;

	private TextView battery_info_health;
	private TextView battery_cur_status;
	private TextView battery_info_level;
	private TextView battery_info_technology;
	private TextView battery_info_temperature;
	private TextView battery_info_voltage;

	private IntentFilter filter;

	private int mLevel;
	private int mBatteryStatus;
	private int mBatteryPlugged;
	private int mHealth;
	private String mTechnology;
	private int mVoltage;
	private float mTemperature;

	private ImageView PagePointOne;
	private ImageView PagePointTwo;
	private ImageView PagePointThree;
	private TextView mbatteryinfodate;

	private String strYesterday;
	private String strToday;
	private String strBeforeYesterday;
	private String strBatteryInfoDate;
	private ViewPager BatteryInfoViewPager;
	private LinearLayout layoutOne;
	private LinearLayout layoutTwo;
	private LinearLayout layoutThree;
	private LinearLayout layoutInfoLab;
	/**
	 * Reset to true in every onResume so the charts are reloaded from preferences once per visible
	 * session, not on every battery broadcast.
	 */
	private boolean isFirst = true;
	/**
	 * Local copy of the "isChargingDone" preference, reread on every broadcast.
	 */
	private boolean isChargingDone = false;

	private DrawChart viewOne;
	private DrawChart viewTwo;
	private DrawChart viewThree;

	/**
	 * Three lists of 25 points, x the hour 0..24 and y a level; index 0 is the day before
	 * yesterday, 1 yesterday, 2 today, and -1 marks hours with no value.
	 */
	private List<ArrayList<Point>> BatteryPowerList;

	/**
	 * Keeps one decimal, e.g. 4200 mV gives "4.2" and 305 tenths of a degree give "30.5".
	 */
	private DecimalFormat mDecimalFormat;

	private boolean isSmallScreen = false;

	//电池状态监听广播
	private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {

			// battery level
			mLevel = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
			// The level is read before this block because setTodayData writes mLevel into the
			// current hour of today's chart.
			if(isFirst){
				GetBatteryPowerList();
				viewOne.setChartList(BatteryPowerList.get(0));
				viewTwo.setChartList(BatteryPowerList.get(1));
				viewThree.setChartList(BatteryPowerList.get(2));
				viewOne.invalidate();
				viewTwo.invalidate();
				viewThree.invalidate();
				isFirst = false;
			}
			battery_info_level.setText(String.valueOf(mLevel)+"%");
			//battery charging status
			mBatteryStatus = intent.getIntExtra(BatteryManager.EXTRA_STATUS, 0);
			mBatteryPlugged = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0);

			isChargingDone = mPreference.getBoolean("isChargingDone", false);

			// A level under 100 clears the stored flag, so a later FULL status is not shown as
			// full until the flag is set again.
			if(mLevel<100 && isChargingDone){
				isChargingDone = false;
				mPrefEditor.putBoolean("isChargingDone", isChargingDone);
				mPrefEditor.commit();
			}

			// Plugged value 0 means running on battery; any charger type takes the charging
			// colour.
			if(mBatteryPlugged==0){
				battery_cur_status.setTextColor(getResources().getColor(R.color.battery_info_uncharging_color));
				battery_info_level.setTextColor(getResources().getColor(R.color.battery_info_uncharging_color));
			}
			else{
				battery_cur_status.setTextColor(getResources().getColor(R.color.YunOS_green));
				battery_info_level.setTextColor(getResources().getColor(R.color.YunOS_green));
			}

			switch(mBatteryStatus) {
				case BatteryManager.BATTERY_STATUS_CHARGING:
					battery_cur_status.setText(R.string.battery_current_status_charging);
					break;

				case BatteryManager.BATTERY_STATUS_DISCHARGING:
					battery_cur_status.setText(R.string.battery_current_status_discharging);
					break;

				case BatteryManager.BATTERY_STATUS_NOT_CHARGING:
					battery_cur_status.setText(R.string.battery_current_status_notcharging);
					break;

				case BatteryManager.BATTERY_STATUS_FULL:
					// FULL is shown as full only when the stored flag agrees; otherwise the status
					// still reads as charging.
					if(isChargingDone){
						battery_cur_status.setText(R.string.battery_current_status_full);
					}
					else{
						battery_cur_status.setText(R.string.battery_current_status_charging);
					}
					break;

				default:
					battery_cur_status.setText(R.string.battery_current_status_unknown);
					break;
			}

			// battery voltage
			mVoltage = intent.getIntExtra(BatteryManager.EXTRA_VOLTAGE, 0);
			// The voltage extra is in millivolts; dividing by 1000 gives volts.
			String strVoltage = mDecimalFormat.format(mVoltage*1.0/1000);
			battery_info_voltage.setText(strVoltage+"V");

			// battery temperature
			mTemperature = intent.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, 0);
			String strTempUnit = getResources().getString(R.string.battery_temperature_unit);
			// The temperature extra is in tenths of a degree; mTemperature is a float, so the
			// division keeps the fraction, e.g. 287 becomes "28.7".
			String strTemp = mDecimalFormat.format(mTemperature/10);
			String strTempSymbol = strTemp + strTempUnit;
			battery_info_temperature.setText(strTempSymbol);

			// battery technology
			mTechnology = intent.getStringExtra(BatteryManager.EXTRA_TECHNOLOGY);
			// A missing or blank technology string leaves the text already in the view.
			if(null != mTechnology && !mTechnology.trim().isEmpty())
				battery_info_technology.setText(mTechnology);

			// battery health
			mHealth = intent.getIntExtra(BatteryManager.EXTRA_HEALTH, 0);
			switch(mHealth) {
				case BatteryManager.BATTERY_HEALTH_UNKNOWN:
					battery_info_health.setText(R.string.battery_health_unknown);
					break;

				case BatteryManager.BATTERY_HEALTH_GOOD:
					battery_info_health.setText(R.string.battery_health_good);
					break;

				case BatteryManager.BATTERY_HEALTH_OVERHEAT:
					battery_info_health.setText(R.string.battery_health_overheat);
					break;

				case BatteryManager.BATTERY_HEALTH_DEAD:
					battery_info_health.setText(R.string.battery_health_dead);
					break;

				case BatteryManager.BATTERY_HEALTH_OVER_VOLTAGE:
					battery_info_health.setText(R.string.battery_health_over_voltage);
					break;

				default:
					battery_info_health.setText(R.string.battery_health_unknown);
					break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Log.e(TAG, "onCreate");
		super.onCreate(savedInstanceState);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		setContentView(R.layout.battery_info_activity);

		// ACTION_BATTERY_CHANGED is a sticky broadcast, so registering in onResume delivers the
		// latest state at once instead of waiting for a change.
		filter = new IntentFilter();
		filter.addAction(Intent.ACTION_BATTERY_CHANGED);

		mPreference = getSharedPreferences("pwrsav", Context.MODE_PRIVATE);
		mPrefEditor = mPreference.edit();

		android.app.ActionBar actionBar = this.getActionBar();
		if(actionBar != null){
			actionBar.setDisplayShowCustomEnabled(true);
			LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
			View title_view = inflater.inflate(R.layout.title,null);
			android.app.ActionBar.LayoutParams layout = new android.app.ActionBar.LayoutParams(android.widget.LinearLayout.LayoutParams.MATCH_PARENT,
					android.widget.LinearLayout.LayoutParams.MATCH_PARENT);
			actionBar.setCustomView(title_view,layout);

			TextView title = (TextView)title_view.findViewById(R.id.title_text);
			title.setText(R.string.battery_info);
		}

		// On small screens the tab is hidden with INVISIBLE, which keeps its space in the layout.
		isSmallScreen = ((PowerApplication) getApplication()).bSmallScreen;
		//为小屏幕修改布局界面
		if(isSmallScreen){
			layoutInfoLab = (LinearLayout) findViewById(R.id.battery_info_tab);
			layoutInfoLab.setVisibility(View.INVISIBLE);
		}

		// Must run before SetCurrentViewPager, which uses the page dots, caption view and date
		// strings set up here.
		InitViewPager();

		// Page 2 is today, matching the pager's initial item.
		SetCurrentViewPager(2);

		PowerConsumptionControl powerconsumptioncontrol = new PowerConsumptionControl();
		powerconsumptioncontrol.setFirstAlarm(this);

		BatteryInfoViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageSelected(int position) {
				SetCurrentViewPager(position);
			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}

			@Override
			public void onPageScrollStateChanged(int state) {
			}
		});

		// Created here, before onResume registers the receiver that formats with it.
		mDecimalFormat = new DecimalFormat("###.0");

		LinearLayout setting_back = (LinearLayout)this.findViewById(R.id.set_back);

		setting_back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				finish();
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Makes the next broadcast reload the charts, picking up data stored while the screen was
		// paused.
		isFirst = true;
		this.registerReceiver(mBroadcastReceiver, filter);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Paired with the registration in onResume, so the receiver is not left registered while
		// paused.
		unregisterReceiver(mBroadcastReceiver);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	private void InitViewPager(){
		// All three pages inflate the same layout; each gets its own DrawChart added at the end of
		// this method.
		layoutOne = (LinearLayout) getLayoutInflater().inflate(R.layout.battery_info_viewpager, null);
		layoutTwo = (LinearLayout) getLayoutInflater().inflate(R.layout.battery_info_viewpager, null);
		layoutThree = (LinearLayout) getLayoutInflater().inflate(R.layout.battery_info_viewpager, null);

		List<View> BatteryInfoLists = new ArrayList<View>();
		BatteryInfoLists.add(layoutOne);
		BatteryInfoLists.add(layoutTwo);
		BatteryInfoLists.add(layoutThree);

		// These views are looked up in the activity's content view, not in the inflated pages.
		battery_info_health = (TextView) findViewById(R.id.battery_health);
		battery_cur_status = (TextView) findViewById(R.id.battery_current_status_des);
		battery_info_level = (TextView) findViewById(R.id.battery_level);
		battery_info_technology = (TextView) findViewById(R.id.battery_technology);
		battery_info_temperature = (TextView) findViewById(R.id.battery_temperature);
		battery_info_voltage = (TextView) findViewById(R.id.battery_voltage);

		PagePointOne = (ImageView) findViewById(R.id.point0);
		PagePointTwo = (ImageView) findViewById(R.id.point1);
		PagePointThree = (ImageView) findViewById(R.id.point2);

		mbatteryinfodate = (TextView) findViewById(R.id.batteryinfodate);

		strBatteryInfoDate = getResources().getString(R.string.battery_info_date);
		ViewPagerAdapter Battery_Info_Adapter = new ViewPagerAdapter(BatteryInfoLists,false);
		BatteryInfoViewPager = (ViewPager) findViewById(R.id.batteryInfoViewPager);
		BatteryInfoViewPager.setAdapter(Battery_Info_Adapter);
		BatteryInfoViewPager.setCurrentItem(2);

		// Stepping the Calendar back one day at a time handles month and year boundaries before
		// formatting as yyyy-MM-dd.
		Calendar ca = Calendar.getInstance();
		SimpleDateFormat sf = new SimpleDateFormat("yyyy-MM-dd");
		ca.setTimeInMillis(System.currentTimeMillis());
		Date date = ca.getTime();
		strToday = sf.format(date);

		ca.add(Calendar.DAY_OF_MONTH,-1);
		date = ca.getTime();
		strYesterday = sf.format(date);

		ca.add(Calendar.DAY_OF_MONTH,-1);
		date = ca.getTime();
		strBeforeYesterday = sf.format(date);

		BatteryPowerList = new ArrayList<ArrayList<Point>>();

		viewOne = new DrawChart(this);
		viewTwo = new DrawChart(this);
		viewThree = new DrawChart(this);

		layoutOne.addView(viewOne);
		layoutTwo.addView(viewTwo);
		layoutThree.addView(viewThree);

	}

	/**
	 * Position 0 is the day before yesterday, 1 yesterday and 2 today; any other position leaves
	 * the caption empty.
	 */
	private void SetCurrentViewPager(int position){
		String ShowDate = "";
		switch(position){

			case 0:
				PagePointOne.setBackgroundResource(R.drawable.located_on);
				PagePointTwo.setBackgroundResource(R.drawable.located_off);
				PagePointThree.setBackgroundResource(R.drawable.located_off);
				// strBatteryInfoDate is a format string that takes the date as its single
				// argument.
				ShowDate = String.format(strBatteryInfoDate, strBeforeYesterday);
				break;

			case 1:
				PagePointOne.setBackgroundResource(R.drawable.located_off);
				PagePointTwo.setBackgroundResource(R.drawable.located_on);
				PagePointThree.setBackgroundResource(R.drawable.located_off);
				ShowDate = String.format(strBatteryInfoDate, strYesterday);
				break;

			case 2:
				PagePointOne.setBackgroundResource(R.drawable.located_off);
				PagePointTwo.setBackgroundResource(R.drawable.located_off);
				PagePointThree.setBackgroundResource(R.drawable.located_on);
				ShowDate = String.format(strBatteryInfoDate, strToday);
				break;
			default:
				break;
		}

		mbatteryinfodate.setText(ShowDate);
	}


	/**
	 * Rebuilds BatteryPowerList from three stored days, oldest first. The days live in keys
	 * battery0..battery2 used as a ring, and "todayindex" (default 2) names today's slot. With
	 * today at 1, i = 0,1,2 reads battery2, battery0, battery1, so today ends up at index 2. Each
	 * stored array needs at least 25 integers.
	 */
	private void GetBatteryPowerList(){

		BatteryPowerList.clear();

		int TodayIndex = mPreference.getInt("todayindex", 2);
		for(int i=0;i<3;i++){
			// (TodayIndex+i+1)%3 walks the ring so the key read at i = 2 is always today's own
			// slot.
			String BatteryPre = "battery" + (TodayIndex+i+1)%3;
			try {
				JSONArray jsonArray = new JSONArray(mPreference.getString(BatteryPre, ""));
				Log.e(TAG, "BatteryPre:" + jsonArray.toString());


				ArrayList<Point> list = new ArrayList<Point>();
				int m;
				for(int j=0;j<25;j++){
					m = jsonArray.getInt(j);

					//若某一个小时没有数据，用上一小时的数据替换
					if(m==101){
						// The value 101 marks an hour with no reading. It takes the previous
						// hour's level, or for hour 0 the level at hour 23 of the day before; for
						// hour 0 of the oldest day it stays 101. The filled value is also written
						// back into the array.
						if(j>0){
							m = list.get(j-1).y;
						}
						else {
							if(i>0)
								m = BatteryPowerList.get(i-1).get(23).y;
						}
						jsonArray.put(j, m);
					}

					list.add(new Point(j,m));
				}

				// The gap-filled array is persisted, so later reads find no 101 gaps apart from
				// that one case.
				mPrefEditor.putString(BatteryPre, jsonArray.toString());
				mPrefEditor.commit();

				BatteryPowerList.add(list);

			}catch(JSONException e){
				// Reached when the key is missing, empty or holds fewer than 25 values. Any partly
				// built list is dropped, and the whole day becomes 25 entries of -1, which are
				// also stored.
				e.printStackTrace();

				ArrayList<Point> list = new ArrayList<Point>();
				JSONArray jsonArray = new JSONArray();
				for(int j=0;j<25;j++){
					list.add(new Point(j,-1));
					jsonArray.put(-1);
				}
				BatteryPowerList.add(list);

				mPrefEditor.putString(BatteryPre, jsonArray.toString());
				mPrefEditor.commit();
			}
		}

		setTodayData(TodayIndex);
	}

	/**
	 * Only the chart is blanked after the current hour; the stored array receives just the current
	 * level. For example, at 14:00 with 80%, index 14 becomes 80 in both, and chart indices 15..24
	 * become -1.
	 */
	private void setTodayData(int TodayIndex){

		ArrayList<Point> list_today = BatteryPowerList.get(2);
		// HOUR_OF_DAY is 0..23, so it always falls inside the 25-entry list.
		int HourIndex = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
		list_today.set(HourIndex, new Point(HourIndex,mLevel));

		for(int i=HourIndex+1;i<list_today.size();i++){
			list_today.set(i, new Point(i,-1));
		}

		try{
			String BatteryPre = "battery" + TodayIndex;
			JSONArray jsonArray = new JSONArray(mPreference.getString(BatteryPre, ""));
			jsonArray.put(HourIndex, mLevel);

			mPrefEditor.putString(BatteryPre, jsonArray.toString());
			mPrefEditor.commit();
		}
		catch(JSONException e){
			// If today's stored array cannot be parsed, the chart still shows the level, but
			// nothing is saved.
			e.printStackTrace();
		}
	}
}
