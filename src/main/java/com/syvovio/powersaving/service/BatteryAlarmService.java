/*
 * Runs while the device charges, watching battery broadcasts to record hourly levels and to detect
 * when charging has finished. onStartCommand reloads the persisted full-charge state and marks
 * alarm starts. For each ACTION_BATTERY_CHANGED, the receiver clears the done state once the level
 * drops below 100. On an alarm start it stores the level for the current hour, and it tracks how
 * long the battery has read full. The service stops itself when the battery is not charging, or on
 * a full broadcast after charging is already marked done.
 */
package com.syvovio.powersaving.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.BatteryManager;
import android.os.IBinder;
import android.util.Log;

import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONException;

public class BatteryAlarmService extends Service {
	private static final String TAG = "BatteryAlarmService";
	/**
	 * There are 25 slots, hours 0 to 24. Slot 24 holds the midnight reading of the previous day.
	 */
	private static final int BATTERY_PERCENT_SIZE = 25;
	/**
	 * 1,200,000 ms equals 20 minutes, the time the battery must stay full before charging counts
	 * as done.
	 */
	private static final int TRICKLE_TIME = 1200000;

	private SharedPreferences mPreference;
	private SharedPreferences.Editor mPrefEditor;

	private int mLevel;
	private int HourIndex;
	private String mServiceAction;
	private Boolean mIsAlarm = false;
	private Long mFirstFullTime;
	private boolean isChargingDone = false;
	private IntentFilter filter;
	private int status;

	private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals(Intent.ACTION_BATTERY_CHANGED)) {
				mLevel = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
				status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, 0);
				// Any level below 100 resets the done state and forgets the first-full timestamp,
				// in both the fields and the preferences, so the next full charge starts timing
				// from zero.
				if (mLevel < 100) {
					if (isChargingDone) {
						isChargingDone = false;
						mFirstFullTime = 0L;
						mPrefEditor.remove("firstfulltime");
						mPrefEditor.putBoolean("isChargingDone", false);
						mPrefEditor.commit();
					}
				}

				// Only the first battery broadcast after an "alarm_percent" start records a
				// reading, because the flag is cleared right away.
				if (mIsAlarm) {
					Calendar today = Calendar.getInstance();
					today.setTimeInMillis(System.currentTimeMillis());
					HourIndex = today.get(Calendar.HOUR_OF_DAY);
					setHourPercent(HourIndex);

					mIsAlarm = false;
				}

				if (status == BatteryManager.BATTERY_STATUS_NOT_CHARGING) {

					Log.e(TAG, "BatteryManager.BATTERY_STATUS_NOT_CHARGING");

					BatteryAlarmService.this.stopSelf();

				} else if (status == BatteryManager.BATTERY_STATUS_FULL) {
					Log.e(TAG, "BatteryManager.BATTERY_STATUS_FULL");

					if (!isChargingDone) {

						// The first full broadcast records its time. A later one more than 20
						// minutes afterwards marks charging done. For example, full at t and again
						// at t+21 min sets the flag, and the full broadcast after that stops the
						// service.
						if (mFirstFullTime == 0) {
							mFirstFullTime = System.currentTimeMillis();

							mPrefEditor.putLong("firstfulltime", mFirstFullTime);

							mPrefEditor.commit();
						} else {

							if (System.currentTimeMillis() - mFirstFullTime > TRICKLE_TIME) {

								mPrefEditor.putBoolean("isChargingDone", true);

								mPrefEditor.commit();

								isChargingDone = true;

							}

						}

					} else {

						BatteryAlarmService.this.stopSelf();

					}

				}
			}
		}
	};

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		Log.e(TAG, "BatteryAlarmService onCreate");
		super.onCreate();
		mPreference = getSharedPreferences("pwrsav", MODE_PRIVATE);
		mPrefEditor = mPreference.edit();
		filter = new IntentFilter();
		filter.addAction(Intent.ACTION_BATTERY_CHANGED);
		// ACTION_BATTERY_CHANGED is sticky, so registering delivers the current battery state
		// right away and then every later change.
		registerReceiver(mBroadcastReceiver, filter);
	}

	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.e(TAG, "BatteryAlarmService onStartCommand");
		mLevel = 0;
		mIsAlarm = false;

		if (intent != null) {
			mServiceAction = intent.getStringExtra("action");
			if ("alarm_percent".equals(mServiceAction)) {

				mIsAlarm = true;
			}
		}

		// The timing state comes from preferences, so it survives the service being stopped and
		// started again.
		mFirstFullTime = mPreference.getLong("firstfulltime", 0);
		isChargingDone = mPreference.getBoolean("isChargingDone", false);

		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		Log.e(TAG, "BatteryAlarmService onDestroy");
		super.onDestroy();
		unregisterReceiver(mBroadcastReceiver);
	}

	private void setHourPercent(int HourIndex) {
		int todayIndex;
		// The preference "todayindex" names the slot, 0 to 2, of the current day in a three-day
		// ring, and it defaults to 2. At hour 0 the reading is written both as hour 24 of the
		// previous slot and as hour 0 of the current one.
		todayIndex = mPreference.getInt("todayindex", 2);
		if (HourIndex == 0) {
			PutPercent(todayIndex - 1, 24, mLevel);
			PutPercent(todayIndex, 0, mLevel);
		} else {
			PutPercent(todayIndex, HourIndex, mLevel);
		}
	}

	private void PutPercent(int todayIndex, int hourIndex, int percent) {
		JSONArray mJsonArray;
		/** 当todayIndex < 0 时先加上3，确保取模结果正确 **/
		todayIndex += 3;
		todayIndex = todayIndex % 3;
		String strBattery = "battery" + todayIndex;
		if (!mPreference.contains(strBattery)) {
			// A new day array is filled with -1, meaning no reading, except at hourIndex. Creating
			// it also saves its slot as "todayindex".
			mJsonArray = new JSONArray();
			for (int i = 0; i < BATTERY_PERCENT_SIZE; i++) {
				if (i == hourIndex) {
					mJsonArray.put(percent);
				} else {
					mJsonArray.put(-1);
				}
			}
			mPrefEditor.putInt("todayindex", todayIndex);
			mPrefEditor.putString(strBattery, mJsonArray.toString());
			mPrefEditor.commit();
		} else {
			try {
				mJsonArray = new JSONArray(mPreference.getString(strBattery, ""));
				// JSONArray.put(index, value) overwrites that hour in place. If the stored string
				// cannot be parsed, the exception is printed and nothing is saved.
				mJsonArray.put(hourIndex, percent);
				mPrefEditor.putString(strBattery, mJsonArray.toString());
				mPrefEditor.commit();

			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

}
