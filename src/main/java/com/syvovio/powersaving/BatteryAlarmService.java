/*
 * Records the battery level into a three-day store in the pwrsav preferences and tracks when
 * charging has finished. onStartCommand resets the level and reloads the saved charge-complete
 * state, and a start whose action extra is alarm_percent makes the next battery broadcast store
 * the level through recordBattery. Levels live under the keys battery0 to battery2 as JSON arrays
 * of 25 slots, and todayindex names today's key. The receiver is registered in onCreate and
 * removed in onDestroy.
 */
package com.syvovio.powersaving;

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

	private IntentFilter filter;
	private String action;
	int currentValue;
	Long firstFullTime;
	boolean chargingDone = false;
	Boolean alarmPercent = false;
	private SharedPreferences prefs;
	SharedPreferences.Editor prefsEditor;
	int previousLevel;
	int status;

	private BroadcastReceiver mBroadcastReceiver = new BatteryReceiver(this);

	/**
	 * At hour 0 the level goes both into slot 24 of the previous day and into slot 0 of
	 * todayindex. For example, todayindex 1 writes battery0[24] and battery1[0]. A missing
	 * todayindex counts as 2.
	 */
	final void recordBattery(int hour) {
		int todayIndex = this.prefs.getInt("todayindex", 2);
		if (hour == 0) {
			saveBatteryValue(todayIndex - 1, 24, this.currentValue);
			saveBatteryValue(todayIndex, 0, this.currentValue);
		} else {
			saveBatteryValue(todayIndex, hour, this.currentValue);
		}
	}

	/**
	 * Writes the level into slot hour of the day's array, creating the array when the key is
	 * missing. Only that creation path moves todayindex to this day.
	 */
	private void saveBatteryValue(int dayIndex, int hour, int level) {
		// Keeps the day index in 0-2 even for dayIndex - 1 = -1. For example, todayindex 0 gives a
		// previous day of (-1 + 3) % 3 = 2.
		int day = (dayIndex + 3) % 3;
		String key = "battery" + day;
		if (this.prefs.contains(key)) {
			try {
				JSONArray levels = new JSONArray(this.prefs.getString(
						key, ""));
				levels.put(hour, level);
				this.prefsEditor.putString(key, levels.toString());
				this.prefsEditor.commit();
				return;
			} catch (JSONException e) {
				e.printStackTrace();
				return;
			}
		} else {
			// a new day: all 25 hourly slots start empty except the given one
			JSONArray levels = new JSONArray();
			// The array has slots 0 to 24, and -1 marks an hour with no reading.
			for (int n = 0; n < 25; n++) {
				if (n == hour) {
					levels.put(level);
				} else {
					levels.put(-1);
				}
			}
			this.prefsEditor.putInt("todayindex", day);
			this.prefsEditor.putString(key, levels.toString());
			this.prefsEditor.commit();
		}

	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		Log.e("BatteryAlarmService", "BatteryAlarmService onCreate");
		super.onCreate();
		this.prefs = getSharedPreferences("pwrsav", MODE_PRIVATE);
		this.prefsEditor = this.prefs.edit();
		this.filter = new IntentFilter();
		this.filter.addAction(Intent.ACTION_BATTERY_CHANGED);
		registerReceiver(this.mBroadcastReceiver, this.filter);
	}

	@Override
	public void onDestroy() {
		Log.e("BatteryAlarmService", "BatteryAlarmService onDestroy");
		super.onDestroy();
		unregisterReceiver(this.mBroadcastReceiver);
	}

	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.e("BatteryAlarmService", "BatteryAlarmService onStartCommand");
		// alarmPercent is cleared on every start, so only an alarm_percent start makes a broadcast
		// record a level.
		this.currentValue = 0;
		this.alarmPercent = false;
		if (intent != null) {
			this.action = intent.getStringExtra("action");
			if ("alarm_percent".equals(this.action)) {
				this.alarmPercent = true;
			}
		}
		// A firstFullTime of 0 means FULL has not been seen since charging was last marked
		// incomplete.
		this.firstFullTime = this.prefs.getLong("firstfulltime", 0L);
		this.chargingDone = this.prefs.getBoolean("isChargingDone", false);
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * The battery broadcast: after an hourly alarm the next one records the hour's level; a level
	 * below 100 clears the charge-complete flag, and FULL still reported 20 minutes after it was
	 * first seen sets it. Not charging, or full and done, ends the service.
	 */
	static class BatteryReceiver extends BroadcastReceiver {
		/**
		 * 20 minutes in milliseconds, which is 1,200,000.
		 */
		private static final long TRICKLE_TIME = 20 * 60 * 1000;
		private final BatteryAlarmService service;

		BatteryReceiver(BatteryAlarmService service) {
			this.service = service;
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			BatteryAlarmService s = service;
			s.previousLevel = s.currentValue;
			s.currentValue = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
			s.status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, 0);
			// Any level below 100 undoes a finished charge, so the 20-minute wait starts again at
			// the next FULL.
			if (s.currentValue < 100 && s.chargingDone) {
				s.chargingDone = false;
				s.firstFullTime = 0L;
				s.prefsEditor.putBoolean("isChargingDone", false).remove("firstfulltime").commit();
			}
			if (s.alarmPercent) {
				s.recordBattery(Calendar.getInstance().get(Calendar.HOUR_OF_DAY));
				s.alarmPercent = false;
			}
			if (s.status == BatteryManager.BATTERY_STATUS_NOT_CHARGING) {
				s.stopSelf();
			} else if (s.status == BatteryManager.BATTERY_STATUS_FULL) {
				// The first FULL stores the time, and a FULL more than 20 minutes later sets the
				// flag. For example, FULL at 10:00 and again at 10:25 sets it on the second, and
				// the FULL after that stops the service.
				if (s.chargingDone) {
					s.stopSelf();
				} else if (s.firstFullTime == 0) {
					s.firstFullTime = System.currentTimeMillis();
					s.prefsEditor.putLong("firstfulltime", s.firstFullTime).commit();
				} else if (System.currentTimeMillis() - s.firstFullTime > TRICKLE_TIME) {
					s.chargingDone = true;
					s.prefsEditor.putBoolean("isChargingDone", true).commit();
				}
			}
		}
	}
}
