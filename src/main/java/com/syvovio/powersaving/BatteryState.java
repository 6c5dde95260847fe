package com.syvovio.powersaving;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.BatteryManager;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Estimates the time the battery has left. The rate of use comes from the hourly levels that
 * BatteryAlarmService records ("battery0" to "battery2" in "pwrsav"): the average fall per hour
 * between two recorded hours in a row. Without such a fall, a full battery is taken to last
 * DEFAULT_FULL_HOURS. While the battery charges the time left is 0.
 */
public class BatteryState {
	static final int DEFAULT_FULL_HOURS = 24;
	private static final int HISTORY_DAYS = 3;

	private final Context mContext;
	/** Which statistics getBatteryStats covers: 0 since the last charge, 2 since unplugged. */
	private final int mStatsType;
	private final BatteryClient mBatClient;
	private int mHours;
	private int mMin;

	public BatteryState(Context context, int statsType, BatteryClient batClient) {
		mContext = context;
		mStatsType = statsType;
		mBatClient = batClient;
	}

	/** Works out the time left at this level; getHours() and getMin() then give it. */
	public void getBatteryTime(int percent) {
		int minutes = 0;
		if (!isCharging()) {
			minutes = (int) Math.round(percent * 60 / dropPerHour());
		}
		mHours = minutes / 60;
		mMin = minutes % 60;
	}

	public int getHours() {
		return mHours;
	}

	public int getMin() {
		return mMin;
	}

	private boolean isCharging() {
		Intent battery = mContext.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
		if (battery == null) {
			return false;
		}
		int status = battery.getIntExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_UNKNOWN);
		return status == BatteryManager.BATTERY_STATUS_CHARGING || status == BatteryManager.BATTERY_STATUS_FULL;
	}

	/** The percent used per hour, from the recorded history or else the default. */
	double dropPerHour() {
		SharedPreferences pref = mContext.getSharedPreferences("pwrsav", Context.MODE_PRIVATE);
		int drop = 0;
		int hours = 0;
		for (int day = 0; day < HISTORY_DAYS; day++) {
			try {
				JSONArray levels = new JSONArray(pref.getString("battery" + day, "[]"));
				for (int i = 1; i < levels.length(); i++) {
					int before = levels.getInt(i - 1);
					int after = levels.getInt(i);
					if (before >= 0 && after >= 0 && after < before) {
						drop += before - after;
						hours++;
					}
				}
			} catch (JSONException e) {
				// a damaged day is left out
			}
		}
		return hours == 0 ? 100.0 / DEFAULT_FULL_HOURS : (double) drop / hours;
	}
}
