package com.syvovio.powersaving;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.BatteryManager;
import android.os.Parcel;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Estimates the time the battery has left. The rate of use comes from the hourly levels that
 * BatteryAlarmService records ("battery0" to "battery2" in "pwrsav"): the average fall per hour
 * between two recorded hours in a row. Without such a fall, a full battery is taken to last
 * DEFAULT_FULL_HOURS. While the battery charges the time left is 0.
 * It also turns the battery service's usage statistics into the power-use list.
 */
public class BatteryState {
	static final int DEFAULT_FULL_HOURS = 24;
	private static final int HISTORY_DAYS = 3;

	private final Context mContext;
	/** The statistics period the caller asks for (0 since charged, 2 since unplugged). */
	private final int mStatsType;
	private final BatteryClient mBatClient;
	private int mHours;
	private int mMin;
	private double mMinPercentOfTotal = 0;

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

	/** Consumers below this share, in percent, are left out of getBatteryStats. */
	public void setMinPercentOfTotal(double minPercentOfTotal) {
		mMinPercentOfTotal = minPercentOfTotal;
	}

	/**
	 * The consumers in the battery service's statistics, largest first, each with its share of
	 * the total. The statistics are a parcel: a count, then per consumer its drain type name, its
	 * package name (null for hardware) and the power it used. Apps get their label and icon.
	 */
	public List<BatterySipper> getBatteryStats() {
		List<BatterySipper> sippers = new ArrayList<BatterySipper>();
		byte[] statistics = mBatClient.getStatistics();
		if (statistics == null) {
			return sippers;
		}
		Parcel parcel = Parcel.obtain();
		double total = 0;
		try {
			parcel.unmarshall(statistics, 0, statistics.length);
			parcel.setDataPosition(0);
			for (int i = parcel.readInt(); i > 0; i--) {
				BatterySipper sipper = new BatterySipper(BatterySipper.DrainType.valueOf(parcel.readString()),
						parcel.readString(), parcel.readDouble());
				total += sipper.getValue();
				sippers.add(sipper);
			}
		} finally {
			parcel.recycle();
		}
		List<BatterySipper> shown = new ArrayList<BatterySipper>();
		PackageManager pm = mContext.getPackageManager();
		for (BatterySipper sipper : sippers) {
			sipper.setPercentOfTotal(total > 0 ? sipper.getValue() * 100 / total : 0);
			if (sipper.getPercentOfTotal() < mMinPercentOfTotal) {
				continue;
			}
			if (sipper.getPackageName() != null) {
				try {
					ApplicationInfo info = pm.getApplicationInfo(sipper.getPackageName(), 0);
					sipper.setName(info.loadLabel(pm).toString());
					sipper.setIcon(info.loadIcon(pm));
				} catch (PackageManager.NameNotFoundException e) {
					sipper.setName(sipper.getPackageName());
				}
			}
			shown.add(sipper);
		}
		Collections.sort(shown);
		return shown;
	}

	private boolean isCharging() {
		Intent battery = mContext.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
		if (battery == null) {
			return false;
		}
		int status = battery.getIntExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_UNKNOWN);
		return status == BatteryManager.BATTERY_STATUS_CHARGING || status == BatteryManager.BATTERY_STATUS_FULL;
	}

	/**
	 * The percent used per hour, from the recorded history (where 101 marks an hour with no
	 * reading) or else the default.
	 */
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
					if (before >= 0 && before <= 100 && after >= 0 && after < before) {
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
