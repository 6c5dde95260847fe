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

/**
 * Shows the battery details and a three-day hourly chart in a pager. Page 0 is the day before
 * yesterday, 1 is yesterday and 2 is today.
 */
public class BatteryInfoActivity extends Activity {

	@SuppressWarnings("rawtypes")
	List dailyData;
	private IntentFilter filter;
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
	
	private String dateLabelFormat;

	private BroadcastReceiver mBroadcastReceiver = new BatteryInfoReceiver(this);
	boolean chargingDone = false;

	/**
	 * Sets the page dots and the date label for pages 0-2. Any other index leaves the dots as they
	 * are and sets an empty label.
	 */
	final void showPage(int paramInt) {
		String str = "";
		switch (paramInt) {
		case 0:
			this.pointOne.setBackgroundResource(R.drawable.located_on);
			this.pointTwo.setBackgroundResource(R.drawable.located_off);
			this.pointThree.setBackgroundResource(R.drawable.located_off);
			str = String.format(this.dateLabelFormat,
					new Object[] { this.dayBeforeDate });
			break;
		case 1:
			this.pointOne.setBackgroundResource(R.drawable.located_off);
			this.pointTwo.setBackgroundResource(R.drawable.located_on);
			this.pointThree.setBackgroundResource(R.drawable.located_off);
			str = String.format(this.dateLabelFormat,
					new Object[] { this.yesterdayDate });
			break;
		case 2:
			this.pointOne.setBackgroundResource(R.drawable.located_off);
			this.pointTwo.setBackgroundResource(R.drawable.located_off);
			this.pointThree.setBackgroundResource(R.drawable.located_on);
			str = String.format(this.dateLabelFormat,
					new Object[] { this.todayDate });
			break;
		}
		this.dateText.setText(str);
	}

	/**
	 * Requires dailyData to hold three day lists with today at index 2. In memory, hours after the
	 * current one are reset to -1; for example, at hour 23 only slot 24 is cleared. Only the
	 * current hour is written to prefs; on a JSON failure the in-memory list is still updated.
	 */
	private void saveHourlyData(int paramInt) {
		@SuppressWarnings({ "unchecked", "rawtypes" })
		ArrayList localArrayList = (ArrayList) this.dailyData.get(2);
		int i = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
		localArrayList.set(i, new Point(i, this.currentValue));
		// hours after the current one have no value yet
		for (int j = i + 1; j < localArrayList.size(); j++) {
			localArrayList.set(j, new Point(j, -1));
		}
		try {
			String str = "battery" + paramInt;
			JSONArray localJSONArray = new JSONArray(this.prefs
					.getString(str, ""));
			localJSONArray.put(i, this.currentValue);
			this.prefsEditor.putString(str, localJSONArray.toString());
			this.prefsEditor.commit();
		} catch (JSONException localJSONException) {
			localJSONException.printStackTrace();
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
		List localList = new ArrayList();
		localList.add(pageOneLayout);
		localList.add(pageTwoLayout);
		localList.add(pageThreeLayout);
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
		ViewPagerAdapter adapter = new ViewPagerAdapter(localList, false);
		infoPager = (ViewPager) findViewById(R.id.batteryInfoViewPager);
		infoPager.setAdapter(adapter);
		// Opens on today's page, matching showPage(2) in onCreate.
		infoPager.setCurrentItem(2);
		Calendar localCalendar = Calendar.getInstance();
		SimpleDateFormat localSimpleDateFormat = new SimpleDateFormat(
				"yyyy-MM-dd");
		localCalendar.setTimeInMillis(System.currentTimeMillis());
		todayDate = localSimpleDateFormat.format(localCalendar.getTime());
		// Field 5 is Calendar.DATE. Stepping back one day at a time rolls correctly across month
		// and year boundaries.
		localCalendar.add(5, -1);
		yesterdayDate = localSimpleDateFormat.format(localCalendar.getTime());
		localCalendar.add(5, -1);
		dayBeforeDate = localSimpleDateFormat.format(localCalendar.getTime());
		dailyData = new ArrayList();
		pageOneView = new DrawChart(this);
		pageTwoView = new DrawChart(this);
		pageThreeView = new DrawChart(this);
		pageOneLayout.addView(pageOneView);
		pageTwoLayout.addView(pageTwoView);
		pageThreeLayout.addView(pageThreeView);
	}

	/**
	 * Loads days from oldest to newest. With todayindex i, the keys read are (i+1)%3, (i+2)%3,
	 * then i; for example, i = 2 reads battery0, battery1, battery2. This puts today at index 2,
	 * which saveHourlyData relies on.
	 */
	@SuppressWarnings("unchecked")
	final void loadBatteryHistory() {
		dailyData.clear();
		int i = prefs.getInt("todayindex", 2);
		for (int j = 0;; j++) {
			if (j >= 3) {
				saveHourlyData(i);
				return;
			}
			int k = (i + j + 1) % 3;
			String str = "battery" + k;
			try {
				JSONArray localJSONArray = new JSONArray(prefs.getString(str,
						""));
				Log.e("BatteryInfoActivity", "BatteryPre:"
						+ localJSONArray.toString());
				ArrayList localArrayList = new ArrayList();
				for (int m = 0; m < 25; m++) {
					int n = localJSONArray.getInt(m);
					// 101 is replaced by the previous hour's value
					if (n == 101) {
						// In slot 0 of a later day, the value comes from slot 23 of the previous
						// day. In slot 0 of the oldest day, 101 is kept.
						if (m > 0)
							n = ((Point) localArrayList.get(m - 1)).y;
						else if (j > 0) {
							ArrayList localArrayList2 = (ArrayList) this.dailyData.get(j - 1);
							n = ((Point) localArrayList2.get(23)).y;
						}
						localJSONArray.put(m, n);
					}
					Point aPoint = new Point(m, n);
					localArrayList.add(aPoint);

				}
				// Each day overwrites "BatteryPre", so after the loop it holds today's resolved
				// array.
				this.prefsEditor.putString("BatteryPre", localJSONArray.toString());
				this.prefsEditor.commit();
				this.dailyData.add(localArrayList);
			} catch (JSONException localJSONException) {
				localJSONException.printStackTrace();
				ArrayList localArrayList1 = new ArrayList();
				JSONArray localJSONArray1 = new JSONArray();
				for (int m = 0; m < 25; m++) {
					Point aPoint = new Point(m, -1);
					localArrayList1.add(aPoint);
					localJSONArray1.put(-1);
				}
				this.dailyData.add(localArrayList1);
				this.prefsEditor.putString(str, localJSONArray1.toString());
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
		filter.addAction("android.intent.action.BATTERY_CHANGED");
		prefs = getSharedPreferences("pwrsav", MODE_PRIVATE);
		prefsEditor = prefs.edit();
		ActionBar localActionBar = getActionBar();
		if (localActionBar != null) {
			localActionBar.setDisplayShowCustomEnabled(true);
			View localView = ((LayoutInflater) super
					.getSystemService(LAYOUT_INFLATER_SERVICE)).inflate(
					R.layout.title, null);
			// -1 is MATCH_PARENT for both dimensions.
			localActionBar.setCustomView(localView, new ActionBar.LayoutParams(
					-1, -1));
			TextView localTextView = (TextView) localView
					.findViewById(R.id.title_text);
			localTextView.setText(R.string.battery_info);
		}
		setupPages();
		showPage(2);
		new PowerConsumptionControl().checkBatteryAlarm(this);
		// The pattern keeps one decimal and no forced integer digit: 36.54 formats as "36.5" and
		// 0.5 as ".5".
		decimalFormat = new DecimalFormat("###.0");
		infoPager.setOnPageChangeListener(new PageChangeListener(this));
		LinearLayout localLinearLayout = (LinearLayout) findViewById(R.id.set_back);
		localLinearLayout.setOnClickListener(new BackClickListener5(this));

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Pairs with the registration in onResume, so updates arrive only while the activity is in
		// the foreground. Unregistering a receiver that is not registered throws.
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

	static class BackClickListener5 implements View.OnClickListener {
		private final BatteryInfoActivity activity;

		BackClickListener5(BatteryInfoActivity activity) {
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
		private static final int[] HEALTH = {R.string.battery_health_unknown, R.string.battery_health_unknown,
				R.string.battery_health_good, R.string.battery_health_overheat, R.string.battery_health_dead,
				R.string.battery_health_over_voltage};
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
			a.lastTemperature = intent.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, 0) / 10f;
			a.chargingDone = a.prefs.getBoolean("isChargingDone", false);
			if (a.resumed) {
				a.resumed = false;
				a.loadBatteryHistory();
				DrawChart[] charts = {a.pageOneView, a.pageTwoView, a.pageThreeView};
				for (int i = 0; i < charts.length; i++) {
					charts[i].setChartList((java.util.ArrayList<Point>) a.dailyData.get(i));
					charts[i].invalidate();
				}
			}
			a.levelText.setText(a.currentValue + "%");
			int status = a.chargeStatus == BatteryManager.BATTERY_STATUS_FULL && !a.chargingDone
					? BatteryManager.BATTERY_STATUS_CHARGING : a.chargeStatus;
			a.statusText.setText(status < STATUS.length ? STATUS[status] : STATUS[0]);
			int color = a.getResources().getColor(a.plugType == 0
					? R.color.battery_info_uncharging_color : R.color.YunOS_green);
			a.statusText.setTextColor(color);
			a.levelText.setTextColor(color);
			a.healthText.setText(a.healthCode < HEALTH.length ? HEALTH[a.healthCode] : HEALTH[0]);
			if (a.technology != null && !a.technology.trim().isEmpty()) {
				a.technologyText.setText(a.technology);
			}
			a.temperatureText.setText(a.decimalFormat.format(a.lastTemperature)
					+ a.getString(R.string.battery_temperature_unit));
			a.voltageText.setText(a.decimalFormat.format(intent.getIntExtra(BatteryManager.EXTRA_VOLTAGE, 0) / 1000.0) + "V");
		}
	}
}
