/*
 * Shows the live battery state and a three-page pager of hourly level charts for two days ago,
 * yesterday and today, read from the same battery0 to battery2 preference arrays that
 * BatteryAlarmService fills. onCreate builds the pages and dots, opens on today's page and calls
 * checkBatteryAlarm. The receiver is registered only between onResume and onPause and updates the
 * text on each broadcast. On the first broadcast after a resume it also loads the history, stores
 * the current hour's level and gives each day's points to its chart.
 */
package com.syvovio.powersaving;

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

import com.syvovio.powersaving.setting.ViewPagerAdapter;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class BatteryInfoActivity extends Activity {

	@SuppressWarnings("rawtypes")
	List dailyData;
	private IntentFilter filter;
	/**
	 * Stays true until the first broadcast after each resume, which then reloads the charts.
	 */
	boolean resumed = true;
	int currentValue;
	SharedPreferences prefs;
	SharedPreferences.Editor prefsEditor;
	int lastLevel;
	float lastTemperature;
	int healthCode;
	TextView healthText;
	TextView statusText;
	TextView levelText;
	TextView technologyText;
	TextView temperatureText;
	TextView voltageText;
	String technology;
	DecimalFormat decimalFormat;
	DrawChart pageOneView;
	DrawChart pageTwoView;
	DrawChart pageThreeView;
	private ViewPager infoPager;
	private LinearLayout pageOneLayout;
	private LinearLayout pageTwoLayout;
	private LinearLayout pageThreeLayout;
	private ImageView pointOne, pointTwo, pointThree;
	private TextView dateText;
	private String todayDate;
	private String yesterdayDate;
	private String dayBeforeDate;
	int chargeStatus;
	int plugType;
	
	/**
	 * A resource string that String.format fills with one date.
	 */
	private String dateLabelFormat;

	private BroadcastReceiver mBroadcastReceiver = new BatteryInfoReceiver(this);
	boolean chargingDone = false;

	/**
	 * Page 0 is two days ago and page 2 is today. Any other page leaves the dots unchanged and
	 * sets an empty label.
	 */
	final void showPage(int page) {
		String label = "";
		switch (page) {
		case 0:
			this.pointOne.setBackgroundResource(R.drawable.located_on);
			this.pointTwo.setBackgroundResource(R.drawable.located_off);
			this.pointThree.setBackgroundResource(R.drawable.located_off);
			label = String.format(this.dateLabelFormat, this.dayBeforeDate);
			break;
		case 1:
			this.pointOne.setBackgroundResource(R.drawable.located_off);
			this.pointTwo.setBackgroundResource(R.drawable.located_on);
			this.pointThree.setBackgroundResource(R.drawable.located_off);
			label = String.format(this.dateLabelFormat, this.yesterdayDate);
			break;
		case 2:
			this.pointOne.setBackgroundResource(R.drawable.located_off);
			this.pointTwo.setBackgroundResource(R.drawable.located_off);
			this.pointThree.setBackgroundResource(R.drawable.located_on);
			label = String.format(this.dateLabelFormat, this.todayDate);
			break;
		}
		this.dateText.setText(label);
	}

	/**
	 * Sets today's point for the current hour to the live level and writes that level into the
	 * stored array for dayIndex. Later hours are set to -1 in memory only. This must run after
	 * loadBatteryHistory has put three days into dailyData.
	 */
	private void saveHourlyData(int dayIndex) {
		@SuppressWarnings({ "unchecked", "rawtypes" })
		ArrayList today = (ArrayList) this.dailyData.get(2);
		int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
		today.set(hour, new Point(hour, this.currentValue));
		// hours after the current one have no value yet
		for (int later = hour + 1; later < today.size(); later++) {
			today.set(later, new Point(later, -1));
		}
		try {
			String key = "battery" + dayIndex;
			JSONArray levels = new JSONArray(this.prefs
					.getString(key, ""));
			levels.put(hour, this.currentValue);
			this.prefsEditor.putString(key, levels.toString());
			this.prefsEditor.commit();
		} catch (JSONException e) {
			// If the stored text fails to parse, the in-memory points are still updated but the
			// stored array is not.
			e.printStackTrace();
		}
	}

	@SuppressWarnings({ "unused", "unchecked" })
	private void setupPages() {
		pageOneLayout = ((LinearLayout) getLayoutInflater().inflate(
				R.layout.battery_info_viewpager, null));
		pageTwoLayout = ((LinearLayout) getLayoutInflater().inflate(
				R.layout.battery_info_viewpager, null));
		pageThreeLayout = ((LinearLayout) getLayoutInflater().inflate(
				R.layout.battery_info_viewpager, null));
		List pages = new ArrayList();
		pages.add(pageOneLayout);
		pages.add(pageTwoLayout);
		pages.add(pageThreeLayout);
		healthText = ((TextView) findViewById(R.id.battery_health));
		statusText = ((TextView) findViewById(R.id.battery_current_status_des));
		levelText = ((TextView) findViewById(R.id.battery_level));
		technologyText = ((TextView) findViewById(R.id.battery_technology));
		temperatureText = ((TextView) findViewById(R.id.battery_temperature));
		voltageText = ((TextView) findViewById(R.id.battery_voltage));
		pointOne = (ImageView) findViewById(R.id.point0);
		pointTwo = (ImageView) findViewById(R.id.point1);
		pointThree = (ImageView) findViewById(R.id.point2);
		dateText = (TextView) findViewById(R.id.batteryinfodate);
		dateLabelFormat = getResources().getString(R.string.battery_info_date);
		ViewPagerAdapter adapter = new ViewPagerAdapter(pages, false);
		infoPager = (ViewPager) findViewById(R.id.batteryInfoViewPager);
		infoPager.setAdapter(adapter);
		// The pager opens on page 2, which is today.
		infoPager.setCurrentItem(2);
		Calendar calendar = Calendar.getInstance();
		SimpleDateFormat dateFormat = new SimpleDateFormat(
				"yyyy-MM-dd");
		calendar.setTimeInMillis(System.currentTimeMillis());
		todayDate = dateFormat.format(calendar.getTime());
		// Stepping back one day at a time rolls correctly across month and year boundaries.
		calendar.add(Calendar.DATE, -1);
		yesterdayDate = dateFormat.format(calendar.getTime());
		calendar.add(Calendar.DATE, -1);
		dayBeforeDate = dateFormat.format(calendar.getTime());
		dailyData = new ArrayList();
		pageOneView = new DrawChart(this);
		pageTwoView = new DrawChart(this);
		pageThreeView = new DrawChart(this);
		pageOneLayout.addView(pageOneView);
		pageTwoLayout.addView(pageTwoView);
		pageThreeLayout.addView(pageThreeView);
	}

	@SuppressWarnings("unchecked")
	final void loadBatteryHistory() {
		dailyData.clear();
		int todayIndex = prefs.getInt("todayindex", 2);
		for (int day = 0;; day++) {
			if (day >= 3) {
				saveHourlyData(todayIndex);
				return;
			}
			int slot = (todayIndex + day + 1) % 3;
			String key = "battery" + slot;
			try {
				JSONArray levels = new JSONArray(prefs.getString(key,
						""));
				Log.e("BatteryInfoActivity", "BatteryPre:"
						+ levels.toString());
				ArrayList points = new ArrayList();
				for (int hour = 0; hour < 25; hour++) {
					int level = levels.getInt(hour);
					// 101 is replaced by the previous hour's value
					if (level == 101) {
						// At hour 0, a later day takes the previous day's hour-23 point. On the
						// oldest day, hour 0 keeps 101.
						if (hour > 0)
							level = ((Point) points.get(hour - 1)).y;
						else if (day > 0) {
							ArrayList previousDay = (ArrayList) this.dailyData.get(day - 1);
							level = ((Point) previousDay.get(23)).y;
						}
						levels.put(hour, level);
					}
					Point aPoint = new Point(hour, level);
					points.add(aPoint);

				}
				// The patched array is saved under BatteryPre, not back under the day's key. Each
				// day overwrites it, so it ends holding today's array.
				this.prefsEditor.putString("BatteryPre", levels.toString());
				this.prefsEditor.commit();
				this.dailyData.add(points);
			} catch (JSONException e) {
				// A missing key fails to parse, as does an array too short or holding a
				// non-number. That day's partly built points are dropped, and it is stored and
				// shown as 25 slots of -1.
				e.printStackTrace();
				ArrayList emptyPoints = new ArrayList();
				JSONArray emptyLevels = new JSONArray();
				for (int hour = 0; hour < 25; hour++) {
					Point aPoint = new Point(hour, -1);
					emptyPoints.add(aPoint);
					emptyLevels.put(-1);
				}
				this.dailyData.add(emptyPoints);
				this.prefsEditor.putString(key, emptyLevels.toString());
				this.prefsEditor.commit();
			}
		}
	}

	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Log.e("BatteryInfoActivity", "onCreate");
		super.onCreate(savedInstanceState);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		setContentView(R.layout.battery_info_activity);
		filter = new IntentFilter();
		filter.addAction(Intent.ACTION_BATTERY_CHANGED);
		prefs = getSharedPreferences("pwrsav", MODE_PRIVATE);
		prefsEditor = prefs.edit();
		ActionBar actionBar = getActionBar();
		if (actionBar != null) {
			actionBar.setDisplayShowCustomEnabled(true);
			View titleView = ((LayoutInflater) super
					.getSystemService(LAYOUT_INFLATER_SERVICE)).inflate(
					R.layout.title, null);
			actionBar.setCustomView(titleView, new ActionBar.LayoutParams(
					ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT));
			TextView titleText = (TextView) titleView
					.findViewById(R.id.title_text);
			titleText.setText(R.string.battery_info);
		}
		setupPages();
		showPage(2);
		new PowerConsumptionControl().checkBatteryAlarm(this);
		// The format must exist before onResume registers the receiver, which uses it.
		decimalFormat = new DecimalFormat("###.0");
		infoPager.setOnPageChangeListener(new PageChangeListener(this));
		LinearLayout backLayout = (LinearLayout) findViewById(R.id.set_back);
		backLayout.setOnClickListener(new BackClickListener(this));

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Unregistering here pairs with the registration in onResume.
		unregisterReceiver(mBroadcastReceiver);
	}

	@Override
	protected void onResume() {
		super.onResume();
		resumed = true;
		registerReceiver(mBroadcastReceiver, filter);
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	/** Shows the page's dot and date. */
	static class PageChangeListener implements ViewPager.OnPageChangeListener {
		private final BatteryInfoActivity activity;

		PageChangeListener(BatteryInfoActivity activity) {
			this.activity = activity;
		}

		public void onPageSelected(int position) {
			activity.showPage(position);
		}

		public void onPageScrolled(int position, float offset, int offsetPixels) {
		}

		public void onPageScrollStateChanged(int state) {
		}
	}

	static class BackClickListener implements View.OnClickListener {
		private final BatteryInfoActivity activity;

		BackClickListener(BatteryInfoActivity activity) {
			this.activity = activity;
		}

		public void onClick(View v) {
			activity.finish();
		}
	}

	/**
	 * The battery broadcast: health, status, level, technology, temperature and voltage. The first
	 * one after a resume also records this hour's level and redraws the three days.
	 */
	static class BatteryInfoReceiver extends BroadcastReceiver {
		/**
		 * Indexed by the BatteryManager health codes 1 to 5. Index 0 and any code past the end
		 * show unknown.
		 */
		private static final int[] HEALTH = {R.string.battery_health_unknown, R.string.battery_health_unknown,
				R.string.battery_health_good, R.string.battery_health_overheat, R.string.battery_health_dead,
				R.string.battery_health_over_voltage};
		/**
		 * Indexed by the BatteryManager status codes 1 to 5, with index 0 for unknown.
		 */
		private static final int[] STATUS = {R.string.battery_current_status_unknown,
				R.string.battery_current_status_unknown, R.string.battery_current_status_charging,
				R.string.battery_current_status_discharging, R.string.battery_current_status_notcharging,
				R.string.battery_current_status_full};
		private final BatteryInfoActivity activity;

		BatteryInfoReceiver(BatteryInfoActivity activity) {
			this.activity = activity;
		}

		@SuppressWarnings("unchecked")
		@Override
		public void onReceive(Context context, Intent intent) {
			BatteryInfoActivity a = activity;
			a.currentValue = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
			a.chargeStatus = intent.getIntExtra(BatteryManager.EXTRA_STATUS, 0);
			a.plugType = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0);
			a.healthCode = intent.getIntExtra(BatteryManager.EXTRA_HEALTH, 0);
			a.technology = intent.getStringExtra(BatteryManager.EXTRA_TECHNOLOGY);
			// The extra is in tenths of a degree. For example, 315 becomes 31.5.
			a.lastTemperature = intent.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, 0) / 10f;
			a.chargingDone = a.prefs.getBoolean("isChargingDone", false);
			if (a.resumed) {
				a.resumed = false;
				a.loadBatteryHistory();
				DrawChart[] charts = {a.pageOneView, a.pageTwoView, a.pageThreeView};
				for (int i = 0; i < charts.length; i++) {
					charts[i].setChartList((ArrayList<Point>) a.dailyData.get(i));
					charts[i].invalidate();
				}
			}
			a.levelText.setText(a.currentValue + "%");
			// FULL is shown as charging until BatteryAlarmService has set isChargingDone.
			int status = a.chargeStatus == BatteryManager.BATTERY_STATUS_FULL && !a.chargingDone
					? BatteryManager.BATTERY_STATUS_CHARGING : a.chargeStatus;
			a.statusText.setText(status < STATUS.length ? STATUS[status] : STATUS[0]);
			// A plug type of 0 means the device is running on battery, which gets the uncharging
			// colour.
			int color = a.getResources().getColor(a.plugType == 0
					? R.color.battery_info_uncharging_color : R.color.YunOS_green);
			a.statusText.setTextColor(color);
			a.levelText.setTextColor(color);
			a.healthText.setText(a.healthCode < HEALTH.length ? HEALTH[a.healthCode] : HEALTH[0]);
			// A null or blank technology leaves the previous text in place.
			if (a.technology != null && !a.technology.trim().isEmpty()) {
				a.technologyText.setText(a.technology);
			}
			a.temperatureText.setText(a.decimalFormat.format(a.lastTemperature)
					+ a.getString(R.string.battery_temperature_unit));
			// The voltage extra is in millivolts. For example, 4200 becomes 4.2 and is shown as
			// "4.2V".
			a.voltageText.setText(a.decimalFormat.format(intent.getIntExtra(BatteryManager.EXTRA_VOLTAGE, 0) / 1000.0) + "V");
		}
	}
}
