/*
 * Controls device power settings (brightness, screen timeout, radios, sync, GPS, haptics, rotation
 * and ringer vibration) by writing system settings, calling platform managers, and using
 * reflection for the hotspot and backlight calls. saveState takes a snapshot of the current values
 * into fields and the "pwrsav" preferences. applyHighPowerLevel, applyLowPowerLevel and
 * applyPowerSaveMode then turn features off or cap them, and restoreState reads the snapshot back
 * and reapplies it, so a save must come before any apply that should later be undone. GPS, NFC and
 * mobile data go through the supplied BatteryClient. computePowerLevel scores the current settings
 * into one of five levels, while an hourly wake-up alarm and recordCurrentBattery keep an
 * hour-by-hour log in three rotating preference entries.
 */
package com.syvovio.powersaving;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.net.Uri;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.nfc.NfcAdapter;
import android.nfc.NfcManager;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.mediatek.audioprofile.AudioProfileManager;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class PowerConsumptionControl {

	/**
	 * Constant order must match the integers the platform's getWifiApState returns, because
	 * getWifiApState below picks a constant by index: 0 disabling, 1 disabled, 2 enabling, 3
	 * enabled, 4 failed.
	 */
	public enum WIFI_AP_STATE {
		WIFI_AP_STATE_DISABLING,
		WIFI_AP_STATE_DISABLED,
		WIFI_AP_STATE_ENABLING,
		WIFI_AP_STATE_ENABLED,
		WIFI_AP_STATE_FAILED
	}

	/**
	 * Both are reassigned from the "pwrsav" preferences at the start of every method that uses
	 * them, so nothing carries over between calls.
	 */
	private SharedPreferences prefs;
	private SharedPreferences.Editor prefsEditor;
	private AudioProfileManager audioProfileManager;

	/**
	 * Snapshot written by saveState and read back by restoreState; the fields hold only the latest
	 * snapshot, while the committed preferences outlast the process.
	 */
	private int cachedBrightness;
	private int cachedScreenOffTime;
	private boolean cachedBluetooth;
	private boolean cachedMobileData;
	private boolean cachedAutoRotate;
	private boolean cachedHaptic;
	private boolean cachedWifi;
	private boolean cachedGps;
	private boolean cachedSync;
	private boolean cachedNfc;
	private boolean cachedWifiAp;

	/**
	 * Possible results of computePowerLevel, picked from its summed score.
	 */
	private final int LEVEL_NONE = 0;
	private final int LEVEL_ONE = 1;
	private final int LEVEL_MID = 8;
	private final int LEVEL_HIGH = 9;
	private final int LEVEL_MAX = 100;

	/**
	 * Checked first so the reflective setter runs only when the hotspot reads as enabled; a failed
	 * read counts as off and skips it.
	 */
	private void disableWifiApIfEnabled(Context context) {
		if (isWifiApEnabled(context)) {
			setWifiApEnabled(context, false);
		}
	}

	/**
	 * Every state other than enabled counts as off, including enabling and a failed read.
	 */
	private boolean isWifiApEnabled(Context context) {
		  WIFI_AP_STATE wifiApState = getWifiApState(context);
		  return (wifiApState == WIFI_AP_STATE.WIFI_AP_STATE_ENABLED);
	  }

	  /**
	   * The method is looked up by name through reflection, so a platform without it lands in the
	   * catch; any failure, including an index outside the enum after the mapping below, yields
	   * WIFI_AP_STATE_FAILED.
	   */
	  private WIFI_AP_STATE getWifiApState(Context context) {
	    WifiManager wifiManager = (WifiManager)
                context.getSystemService(Context.WIFI_SERVICE);
	    int tmp;
	    try {
	      Method method = wifiManager.getClass().getMethod("getWifiApState");
	      tmp = (Integer)method.invoke(wifiManager);
	      // Map values of 10 and above back onto the enum range
	      if(tmp >= 10) {
	        tmp = tmp - 10;
	      }
	      // Picks by declared order; for example 13 becomes 3, which is WIFI_AP_STATE_ENABLED,
	      // while a negative or too large index throws and is caught below.
	      return WIFI_AP_STATE.class.getEnumConstants()[tmp];
	    } catch (Exception e) {
	      e.printStackTrace();
	      return WIFI_AP_STATE.WIFI_AP_STATE_FAILED;
	    }
	  }

	  /**
	   * Keeps one 25-slot JSON array per day under "battery0" to "battery2". Slot h holds the
	   * value for hour h, and -1 marks an hour with nothing recorded. Hour 0 starts a new day: the
	   * index wraps modulo 3, overwriting whatever that key held, and the array is rebuilt with
	   * only slot 0 set. Other hours update one slot of the existing array, or create the array if
	   * the key is missing. "todayindex" is written whenever an array is created, not on a plain
	   * update.
	   */
	  private void recordBatteryLevel(Context context, int todayIndex, int hour, int percent) {
			prefs = context.getSharedPreferences("pwrsav",Context.MODE_PRIVATE);
			prefsEditor=prefs.edit();
			if(hour == 0){
				todayIndex = todayIndex % 3;
				String todayKey = "battery"+todayIndex;
				prefsEditor.remove(todayKey);
				JSONArray jsonArray = new JSONArray();
				jsonArray.put(percent);
				for(int i=1; i<25; i++){
					jsonArray.put(-1);
				}
				prefsEditor.putInt("todayindex", todayIndex);
				prefsEditor.putString(todayKey, jsonArray.toString());
				prefsEditor.commit();
			} else {
				String todayKey = "battery" + todayIndex;
				if(prefs.contains(todayKey)){
					try {
						JSONArray jsonArray = new JSONArray(prefs.getString(todayKey, ""));
						// Replaces the slot in place; arrays written here always have 25 entries,
						// so hours 1 to 24 fit without growing the array.
						jsonArray.put(hour, percent);
						prefsEditor.putString(todayKey, jsonArray.toString());
						prefsEditor.commit();
					} catch (JSONException e) {
						e.printStackTrace();
					}
				} else {
					JSONArray jsonArray = new JSONArray();
					for(int i=0; i<25; i++){
						if(i == hour){
							jsonArray.put(percent);
						} else {
							jsonArray.put(-1);
						}
					}
					prefsEditor.putInt("todayindex", todayIndex);
					prefsEditor.putString(todayKey, jsonArray.toString());
					prefsEditor.commit();
				}
			}
		}

	/**
	 * Failures are printed and ignored, so callers get no sign that the hotspot did not change.
	 */
	private void setWifiApEnabled(Context context, Boolean isEnable) {
		WifiManager wifiManager = (WifiManager) context
				.getSystemService(Context.WIFI_SERVICE);
		try {
			// null makes the platform use the saved hotspot name and password
			WifiConfiguration wc = null;
			Method method = wifiManager.getClass().getMethod(
					"setWifiApEnabled", WifiConfiguration.class, boolean.class);
			method.invoke(wifiManager, wc,isEnable);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Writes the "background_power_saving_enable" system setting as 1 or 0, then reads it back and
	 * logs both; -1 in the second log means the read found no value.
	 */
	private void setBackgroundPowerSaving(Boolean isEnable, Context context) {
		int state = isEnable ? 1 : 0;
		Settings.System.putInt(context.getContentResolver(),
				"background_power_saving_enable", state);
		Log.e("PowerConsumptionControl", "Settings.System.putInt" + state);
		int st = Settings.System.getInt(context.getContentResolver(),
				"background_power_saving_enable", -1);
		Log.e("PowerConsumptionControl", "Settings.System.getInt" + st);
	}

	public boolean isWifiEnabled2(Context context) {
		WifiManager wifiManager = (WifiManager) context
				.getSystemService(Context.WIFI_SERVICE);
		return wifiManager.isWifiEnabled();
	}

	public void enableWifi(Context context) {
		WifiManager wifiManager = (WifiManager) context
				.getSystemService(Context.WIFI_SERVICE);
		if (false == wifiManager.isWifiEnabled()) {
			wifiManager.setWifiEnabled(true);
		}
	}

	public void disableWifi(Context context) {
		WifiManager wifiManager = (WifiManager) context
				.getSystemService(Context.WIFI_SERVICE);
		if (true == wifiManager.isWifiEnabled()) {
			wifiManager.setWifiEnabled(false);
		}
	}

	/**
	 * Reads the master sync flag for the user that owns this process.
	 */
	public boolean isMasterSyncEnabled(Context context) {
		return ContentResolver
				.getMasterSyncAutomaticallyAsUser(android.os.Process
						.myUserHandle().getIdentifier());
	}

	/**
	 * A device without a Bluetooth adapter makes this and disableBluetooth do nothing.
	 */
	public void enableBluetooth(Context context) {
		BluetoothAdapter bluetoothAdapter = BluetoothAdapter
				.getDefaultAdapter();
		if (bluetoothAdapter != null) {
			if (bluetoothAdapter.isEnabled() == false) {
				bluetoothAdapter.enable();
			}
		}
	}

	public void disableBluetooth(Context context) {
		BluetoothAdapter bluetoothAdapter = BluetoothAdapter
				.getDefaultAdapter();
		if (bluetoothAdapter != null) {
			if (bluetoothAdapter.isEnabled()) {
				bluetoothAdapter.disable();
			}
		}
	}

	/**
	 * Returns null, not false, when the call fails.
	 */
	public Boolean isMobileDataEnabled(Context context) {
		Boolean isMobileDataEnable = false;
		TelephonyManager mTelephonyManager = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);
		try {
			isMobileDataEnable = mTelephonyManager.isDataEnabled();
		} catch (Exception e) {
			e.printStackTrace();
			// A thrown exception is reported as false, the same as data switched off.
			isMobileDataEnable = false;
		}

		return isMobileDataEnable;
	}

	/**
	 * A missing setting, or any value other than 1, reads as off.
	 */
	public boolean isAutoRotateEnabled(Context context) {
		return 1 == Settings.System.getInt(context.getContentResolver(),
				Settings.System.ACCELEROMETER_ROTATION, 0);
	}

	/**
	 * A missing value counts as off.
	 */
	public boolean isAirplaneModeOn(Context context) {
		return Settings.System.getInt(context.getContentResolver(),
				Settings.Global.AIRPLANE_MODE_ON, 0) == 1;
	}
	/**
	 * Turns silent or vibrate into normal ringing while keeping the matching vibration choice:
	 * silent goes through setSilentProfile (vibration off), and vibrate through setVibrateProfile
	 * (vibration on).
	 */
	public void restoreRingerMode(Context mContext){
		AudioManager audioManager = (AudioManager) mContext
				.getSystemService(Context.AUDIO_SERVICE);
	    int mRingerMode = audioManager.getRingerMode();
		switch (mRingerMode) {
		case AudioManager.RINGER_MODE_SILENT:
			setSilentProfile(audioManager, mContext);
			break;
		case AudioManager.RINGER_MODE_VIBRATE:
			setVibrateProfile(audioManager, mContext);
			break;
		}
		// Both profile methods already set normal mode; this line also covers any mode the switch
		// did not handle.
		audioManager.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
	}

	/**
	 * Moves from normal ringing to vibrate when UserDefineMode reports vibration on, and to silent
	 * otherwise.
	 */
	public void switchRingerMode(Context mContext){
		UserDefineMode mProfileHelper=new UserDefineMode(mContext,null);
		AudioManager audioManager = (AudioManager) mContext
				.getSystemService(Context.AUDIO_SERVICE);
		if(!mProfileHelper.getVibrateState()){
			audioManager.setRingerMode(AudioManager.RINGER_MODE_SILENT);
		}else{
			audioManager.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
		}
	}

	/**
	 * Vibrate mode always counts as on and silent as off. In normal mode, only hardware that
	 * isMtkHardware accepts is asked, through the audio profile service's general profile; every
	 * other device reports false.
	 */
	public boolean isVibrateEnabled(Context mContext) {
		int ringerMode = getRingerMode2(mContext);
		boolean mVibrate = false;

		if (ringerMode == AudioManager.RINGER_MODE_SILENT) {
			mVibrate = false;
		} else if (ringerMode == AudioManager.RINGER_MODE_VIBRATE) {
			mVibrate = true;
		} else {
			if (this.isMtkHardware()) {
				// Also stores the profile manager in the field, which setSilentProfile and
				// setVibrateProfile overwrite the same way.
				audioProfileManager = (AudioProfileManager) mContext
						.getSystemService("audioprofile");
				mVibrate = audioProfileManager
						.isVibrateOnTouchEnabled("mtk_audioprofile_general");
			}
		}
		return mVibrate;
	}

	/**
	 * Unlike setSilentProfile, this puts the ringer itself into silent mode as well as turning
	 * vibration off for rings and notifications.
	 */
	public void setRingerSilent(Context mContext) {
		AudioManager audioManager = (AudioManager) mContext
				.getSystemService(Context.AUDIO_SERVICE);
		audioManager.setRingerMode(AudioManager.RINGER_MODE_SILENT);
		audioManager.setVibrateSetting(AudioManager.VIBRATE_TYPE_RINGER,
				AudioManager.VIBRATE_SETTING_OFF);
		audioManager.setVibrateSetting(AudioManager.VIBRATE_TYPE_NOTIFICATION,
				AudioManager.VIBRATE_SETTING_OFF);
	}

	public int getRingerMode2(Context mContext) {
		AudioManager audioManager = (AudioManager) mContext
				.getSystemService(Context.AUDIO_SERVICE);
		return audioManager.getRingerMode();
	}

	/**
	 * True only for a mode that is neither vibrate nor silent; for example, RINGER_MODE_VIBRATE
	 * sets the flag, so the result is false.
	 */
	public boolean isRingerNormal(Context mContext) {
		int mRingerMode = getRingerMode2(mContext);
		boolean mRingerNormal = false;

		mRingerNormal = mRingerNormal
				| (mRingerMode == AudioManager.RINGER_MODE_VIBRATE);
		mRingerNormal = mRingerNormal
				| (mRingerMode == AudioManager.RINGER_MODE_SILENT);

		return !mRingerNormal;
	}

	public void enableHapticFeedback(Context context){
		Settings.System.putInt(context.getContentResolver(), Settings.System.HAPTIC_FEEDBACK_ENABLED, 1);
	}

	public void disableAutoBrightness(ContentResolver contentResolver){
		Settings.System.putInt(contentResolver,
                Settings.System.SCREEN_BRIGHTNESS_MODE,
                Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
	}

	/**
	 * Notifies observers of the brightness URI so they pick up the new level.
	 */
	public void setScreenBrightness(ContentResolver cr, int brightness) {
		Uri uri = Settings.System.getUriFor(Settings.System.SCREEN_BRIGHTNESS);
		Settings.System.putInt(cr, Settings.System.SCREEN_BRIGHTNESS, brightness);
        cr.notifyChange(uri, null);
    }

	/**
	 * Mildest cut, using the brightness and timeout the caller passes in. Brightness is lowered to
	 * 153 and the timeout to 60000 ms only when they are above those caps. Bluetooth, sync, GPS,
	 * auto-rotate and haptics are turned off, and the background saving flag is set to 0. Wi-Fi,
	 * mobile data, hotspot and NFC are left untouched.
	 */
	public void applyHighPowerLevel(Context context,int brightness,int screenofftime,BatteryClient manager){
		if(brightness > 153 ){
			setBrightness(context, 153);
		}
		if(screenofftime > 60000){
			setScreenOffTimeout(context, 60000);
		}

		disableBluetooth(context);
		setMasterSyncEnabled(context, false);
		setGpsEnabled(false,manager);
		// setRotationLock writes its flag straight into ACCELEROMETER_ROTATION, so false here
		// turns auto-rotation off.
		setRotationLock(context, false);
		disableHapticFeedback(context);
		setBackgroundPowerSaving(false, context);
	}

	public void setMasterSyncEnabled(Context context, boolean enable) {
		ContentResolver.setMasterSyncAutomaticallyAsUser(enable,
				android.os.Process.myUserHandle().getIdentifier());
	}

	/**
	 * Acts only on the default data subscription, and only when its carrier name differs from the
	 * R.string.no_service text; a null list or no match changes nothing and gives no error.
	 */
	public void setMobileDataEnabled(Context context, boolean enable,BatteryClient manager) {
		SubscriptionManager sm = SubscriptionManager.from(context);
		List<SubscriptionInfo> infoList = sm.getActiveSubscriptionInfoList();
		if (infoList != null) {
			for (final SubscriptionInfo info : infoList) {
				final String noService = context.getResources().getString(
						R.string.no_service);
				final int defaultDataSubId = SubscriptionManager
						.getDefaultDataSubscriptionId();
				if (info.getSubscriptionId() == defaultDataSubId
						&& !info.getCarrierName().equals(noService)) {
					manager.setDataEnabled(enable);
				}
			}

		}
	}

	public void setRingerVibrate(AudioManager audioManager) {
		audioManager.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
		audioManager.setVibrateSetting(AudioManager.VIBRATE_TYPE_RINGER,
				AudioManager.VIBRATE_SETTING_ON);
		audioManager.setVibrateSetting(AudioManager.VIBRATE_TYPE_NOTIFICATION,
				AudioManager.VIBRATE_SETTING_ON);
	}

	/**
	 * Leaves the ringer in normal mode with vibration off for rings and notifications; on hardware
	 * that isMtkHardware accepts, it also turns vibration off in the general audio profile.
	 */
	public void setSilentProfile(AudioManager audioManager, Context mContext) {
		audioManager.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
		audioManager.setVibrateSetting(AudioManager.VIBRATE_TYPE_RINGER,
				AudioManager.VIBRATE_SETTING_OFF);
		audioManager.setVibrateSetting(AudioManager.VIBRATE_TYPE_NOTIFICATION,
				AudioManager.VIBRATE_SETTING_OFF);
		if (this.isMtkHardware()) {
			audioProfileManager = (AudioProfileManager) mContext
					.getSystemService("audioprofile");
			audioProfileManager.setVibrationEnabled(
					"mtk_audioprofile_general", false);
		}
	}

	public void setGpsEnabled(boolean enable,BatteryClient manager) {
		manager.setGpsStatus(enable);
	}

	public void disableHapticFeedback(Context context) {
		Settings.System.putInt(context.getContentResolver(), Settings.System.HAPTIC_FEEDBACK_ENABLED, 0);
	}

	public boolean isHapticFeedbackEnabled(Context mContext) {
		return Settings.System.getInt(mContext.getContentResolver(),
			Settings.System.HAPTIC_FEEDBACK_ENABLED, 0) == 1;
	}

	/**
	 * Rounds the stored timeout up into one of five bands: up to 16000 gives 16000, up to 31000
	 * gives 31000, up to 61000 gives 61000, and up to 601000 gives 601000. Anything else,
	 * including zero, negatives and values past 601000, gives 1801000; for example, 45000 returns
	 * 61000. A missing setting returns 0.
	 */
	public int getScreenOffTimeoutLevel(Context mContext) {
		int screenOffTime = 0;
		try {
			screenOffTime = Settings.System.getInt(
					mContext.getContentResolver(),
					Settings.System.SCREEN_OFF_TIMEOUT);
			if (screenOffTime > 0 && screenOffTime <= 16000) {
				screenOffTime = 16000;
			} else if (screenOffTime > 16000 && screenOffTime <= 31000) {
				screenOffTime = 31000;
			} else if (screenOffTime > 31000 && screenOffTime <= 61000) {
				screenOffTime = 61000;
			} else if (screenOffTime > 61000 && screenOffTime <= 601000) {
				screenOffTime = 601000;
			} else {
				screenOffTime = 1801000;
			}

		} catch (Settings.SettingNotFoundException e) {
			screenOffTime = 0;
			e.printStackTrace();
		}
		return screenOffTime;
	}

	/**
	 * Returns 0 when the setting is missing; only SettingNotFoundException is caught here, while
	 * getScreenOffTimeoutSafe catches every exception.
	 */
	public int getScreenOffTimeout(Context context){
		int screenOffTime = 0;
		try {
			screenOffTime = Settings.System.getInt(
					context.getContentResolver(),
					Settings.System.SCREEN_OFF_TIMEOUT);
		} catch (Settings.SettingNotFoundException e) {
			e.printStackTrace();
		}
		return screenOffTime;
	}

	public int getScreenOffTimeoutSafe(Context mContext){
		int screenOffTime=0;
		try {
			screenOffTime =Settings.System.getInt(
					mContext.getContentResolver(),
					Settings.System.SCREEN_OFF_TIMEOUT);
		} catch (Exception e) {
			screenOffTime = 0;
		}
		return screenOffTime;
	}

	/**
	 * Returns a band of 15, 30, 60 or 120 from the raw timeout in ms: 30000 gives 30 and 45000
	 * gives 60, and an unreadable value reads as 0 and so gives 15.
	 */
	public int getScreenOffMinutes(Context mContext){
		int screenOffTime = getScreenOffTimeoutSafe(mContext);
		int screenOffMinutes;
		if(screenOffTime<=15000){
			screenOffMinutes = 15;
		} else if(screenOffTime<=30000){
			screenOffMinutes = 30;
		} else if(screenOffTime<=60000){
			screenOffMinutes = 60;
		} else {
			screenOffMinutes = 120;
		}
		return screenOffMinutes;
	}

	/**
	 * Sets one wake-up alarm at the next full hour (for example, 14:37:12 gives 15:00:00.000),
	 * which may fire anywhere in the following half hour because setWindow is used. The fixed
	 * request code 2002 with FLAG_UPDATE_CURRENT gives an equal PendingIntent each time, so a new
	 * call replaces the earlier alarm instead of adding one. The target time is saved as
	 * "curAlarmTime" for checkBatteryAlarm.
	 */
	public void scheduleBatteryAlarm(Context context) {
		Intent alarmIntent = new Intent();
		alarmIntent.setAction("com.syvovio.powersaving.alarmforpecent");
		PendingIntent pendingIntent = PendingIntent.getBroadcast(context,2002,alarmIntent,PendingIntent.FLAG_UPDATE_CURRENT);
		AlarmManager am =(AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		Calendar cal = Calendar.getInstance();  
		cal.setTimeInMillis(System.currentTimeMillis()); 
		cal.add(Calendar.HOUR_OF_DAY, 1);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		am.setWindow(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), AlarmManager.INTERVAL_HOUR/2, pendingIntent);
		
		Log.e("PowerConsumptionControl","setPercentAlarm:" + cal.toString());
		
		prefs = context.getSharedPreferences("pwrsav",Context.MODE_PRIVATE);
		prefsEditor=prefs.edit();
		prefsEditor.putLong("curAlarmTime",cal.getTimeInMillis());
		prefsEditor.commit();
		
	}
	
	/**
	 * FLAG_NO_CREATE returns null when no matching PendingIntent exists, and then a new alarm is
	 * scheduled.
	 */
	public void checkBatteryAlarm(Context context){
		Intent alarmIntent = new Intent();
		alarmIntent.setAction("com.syvovio.powersaving.alarmforpecent");
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context,2002,alarmIntent, PendingIntent.FLAG_NO_CREATE);		
		prefs = context.getSharedPreferences("pwrsav",Context.MODE_PRIVATE);
		prefsEditor=prefs.edit();
		if(pendingIntent==null){
			scheduleBatteryAlarm(context);
		} else {
			Calendar cal = Calendar.getInstance();
			cal.setTimeInMillis(System.currentTimeMillis());
			long laterTime = prefs.getLong("curAlarmTime", 0);
			long between = laterTime - cal.getTimeInMillis();
			// A fresh schedule lies at most an hour ahead, so a gap of an hour or more means the
			// saved time no longer fits the clock and the alarm is set again. A missing
			// "curAlarmTime" reads as 0, gives a negative gap and leaves the alarm alone.
			if(between >= 3600000){
				Log.e("PowerConsumptionControl","time set");
				scheduleBatteryAlarm(context);
			} 

		}
	}
	
	/**
	 * Takes the day index from "todayindex" (2 when unset, so the first new day wraps to
	 * "battery0") and records the value 101 for the current hour. At hour 0 it writes twice: slot
	 * 24 of the ending day, then slot 0 of the next index, which recordBatteryLevel wraps modulo
	 * 3. For example, "todayindex" 2 at 00:10 fills slot 24 of "battery2", then starts "battery0".
	 */
	public void recordCurrentBattery(Context context){
		prefs = context.getSharedPreferences("pwrsav",Context.MODE_PRIVATE);
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(System.currentTimeMillis());
		int hour = cal.get(Calendar.HOUR_OF_DAY);
		int todayIndex = prefs.getInt("todayindex", 2);
		if(hour == 0){
			recordBatteryLevel(context,todayIndex,24,101);
			recordBatteryLevel(context,todayIndex+1,0,101);
		} else{
			recordBatteryLevel(context,todayIndex,hour,101);
		}
	}
	
	/**
	 * Returns an empty string if the package lookup fails.
	 */
	public String getAppVersionName(Context context) {
		String versionName = "";
		try {
			PackageManager packageManager = context.getPackageManager();
			PackageInfo packageInfo = packageManager.getPackageInfo(
					context.getPackageName(), 0);
			versionName = packageInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return versionName;
	}

	/**
	 * A device with no NFC adapter reports false.
	 */
	public boolean isNfcEnabled(Context context){
		boolean nfcEnabled=false;
		NfcManager  manager = (NfcManager) context.getSystemService(Context.NFC_SERVICE);  
        NfcAdapter adapter = manager.getDefaultAdapter();
        if (adapter != null) {  
            nfcEnabled = adapter.isEnabled();
        }
        return nfcEnabled;
	}

	/**
	 * Stronger cut than applyHighPowerLevel: brightness is capped at 102 and the timeout at 30000
	 * ms, the hotspot is also turned off, and the background saving flag is set to 1. Wi-Fi,
	 * mobile data and NFC stay as they are.
	 */
	public void applyLowPowerLevel(Context context,int brightness,int screenofftime,BatteryClient manager){
		if(brightness > 102 ){
			setBrightness(context, 102);
		}
		if(screenofftime > 30000){
			setScreenOffTimeout(context, 30000);
		}

		disableBluetooth(context);
		setMasterSyncEnabled(context, false);
		disableWifiApIfEnabled(context);
		setRotationLock(context, false);
		disableHapticFeedback(context);
		setGpsEnabled(false,manager);
		setBackgroundPowerSaving(true, context);
	}

	/**
	 * Strongest cut, applied without looking at current values: brightness 0 and a 15000 ms
	 * timeout, and Bluetooth, sync, mobile data, auto-rotate, haptics, Wi-Fi, hotspot, GPS and NFC
	 * all off, with background saving on.
	 */
	public void applyPowerSaveMode(Context context,BatteryClient manager){
		setBrightness(context, 0);
		setScreenOffTimeout(context, 15000);

		disableBluetooth(context);
		setMasterSyncEnabled(context, false);
		setMobileDataEnabled(context, false,manager);
		setRotationLock(context, false);
		disableHapticFeedback(context);
		disableWifi(context);
		disableWifiApIfEnabled(context);
		setGpsEnabled(false,manager);
		setBackgroundPowerSaving(true, context);
		manager.setNfcEnabled(false);
	}
	
	public void setGpsPowerState(Context context, boolean gpsEnabled) {
		// Uses the instance from BatteryClient.getInstance instead of a client passed in by the
		// caller.
		BatteryClient manager = BatteryClient.getInstance(context, null);
		manager.setGpsStatus(gpsEnabled);
	}

	/**
	 * Changes only the vibrate settings and leaves the ringer mode as it is.
	 */
	public void setVibrateOnly(AudioManager audioManager) {
		audioManager.setVibrateSetting(AudioManager.VIBRATE_TYPE_RINGER,
				AudioManager.VIBRATE_SETTING_ON);
		audioManager.setVibrateSetting(AudioManager.VIBRATE_TYPE_NOTIFICATION,
				AudioManager.VIBRATE_SETTING_ON);
	}

	/**
	 * Counterpart of setSilentProfile with vibration turned on.
	 */
	public void setVibrateProfile(AudioManager audioManager, Context mContext) {
		audioManager.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
		audioManager.setVibrateSetting(AudioManager.VIBRATE_TYPE_RINGER,
				AudioManager.VIBRATE_SETTING_ON);
		audioManager.setVibrateSetting(AudioManager.VIBRATE_TYPE_NOTIFICATION,
				AudioManager.VIBRATE_SETTING_ON);
		if (this.isMtkHardware()) {
			audioProfileManager = (AudioProfileManager) mContext
					.getSystemService("audioprofile");
			audioProfileManager.setVibrationEnabled(
					"mtk_audioprofile_general", true);
		}
	}

	/**
	 * A missing adapter counts as off. Turning on counts as on, turning off as off, and any state
	 * not listed stays false.
	 */
	public boolean isBluetoothEnabled() {
		boolean bluetoothEnabled = false;
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		switch (adapter == null ? BluetoothAdapter.STATE_OFF : adapter.getState()) {
		case BluetoothAdapter.STATE_TURNING_OFF:
			bluetoothEnabled = false;
			break;
		case BluetoothAdapter.STATE_OFF:
			bluetoothEnabled = false;
			break;
		case BluetoothAdapter.STATE_TURNING_ON:
		case BluetoothAdapter.STATE_ON:
			bluetoothEnabled = true;
			break;
		}
		return bluetoothEnabled;
	}

	/**
	 * Compares the first two characters of Build.HARDWARE, ignoring case, with "mt", and logs the
	 * hardware string on every call.
	 */
	public boolean isMtkHardware() {
		boolean isMtk = false;
		String hardware = Build.HARDWARE;
		String prefix = hardware.substring(0, 2);
		if (prefix.equalsIgnoreCase("mt") == true)
			isMtk = true;
		Log.e("PowerConsumptionControl", "HARDWARE: " + hardware);
		return isMtk;
	}

	/**
	 * With mapped true, returns the raw setting, or -1 when it is missing. With mapped false, the
	 * value goes into one of the bands computePowerLevel switches on: up to 30 (including -1)
	 * gives 0, 31 to 127 gives 85, 128 to 254 gives 168, and 255 stays 255. Anything above 255
	 * passes through unchanged. Example: 200 gives 168.
	 */
	public int getBrightness(Context context, boolean mapped) {
		int brightness=255;
		brightness = Settings.System.getInt(context.getContentResolver(),
				Settings.System.SCREEN_BRIGHTNESS, -1);
		if (mapped == false) {
			if (brightness <= 30) {
				brightness = 0;
			} else if (brightness > 30 && brightness <= 127) {
				brightness = 85;
			} else if (brightness > 127 && brightness < 255) {
				brightness = 168;
			} else if (brightness == 255) {
				brightness = 255;
			}
		}
		return brightness;
	}

	/**
	 * Switches to manual mode first so the written level is the one in use, then tries the
	 * reflective backlight call, and finally stores the level in settings, which happens even if
	 * the reflection failed.
	 */
	public void setBrightness(Context context, int brightness) {
	    disableAutoBrightness(context.getContentResolver());
	    setBacklightBrightness(context, brightness);
	    setScreenBrightness(context.getContentResolver(), brightness);
	}

	/**
	 * Call before any apply method. It reads every switch plus brightness and timeout, keeps them
	 * in the cached fields and commits them under "cur_" keys. Brightness is saved raw (mapped
	 * true) so restoreState can set it back exactly; a missing brightness is saved as -1.
	 */
	public void saveState(Context context,BatteryClient manager) {
		cachedBrightness = this.getBrightness(context, true);
		cachedScreenOffTime = this.getScreenOffTimeoutSafe(context);
		cachedBluetooth = this.isBluetoothEnabled();
		cachedMobileData = this.isMobileDataEnabled(context);
		cachedAutoRotate = this.isAutoRotateEnabled(context);
		cachedHaptic = this.isHapticFeedbackEnabled(context);
		cachedWifi = this.isWifiEnabled2(context);
		cachedGps = manager.getGpsStatus();
		cachedSync = this.isMasterSyncEnabled(context);
		cachedNfc = this.isNfcEnabled(context);
		cachedWifiAp = this.isWifiApEnabled(context);

		prefs = context.getSharedPreferences("pwrsav",Context.MODE_PRIVATE);
		prefsEditor=prefs.edit();
		prefsEditor.putInt("cur_bright",cachedBrightness);
		prefsEditor.putInt("cur_screenofftime",cachedScreenOffTime);
		prefsEditor.putBoolean("cur_bluetoothstatus",cachedBluetooth);
		prefsEditor.putBoolean("cur_mobiledatastatus",cachedMobileData);
		// "cur_rotatelock" holds the auto-rotate flag, which restoreState passes straight back to
		// setRotationLock.
		prefsEditor.putBoolean("cur_rotatelock",cachedAutoRotate);
		prefsEditor.putBoolean("cur_hapticfb",cachedHaptic);
		prefsEditor.putBoolean("cur_wifistatus",cachedWifi);
		prefsEditor.putBoolean("cur_gpsstatus",cachedGps);
		prefsEditor.putBoolean("cur_syncstasus",cachedSync);
		prefsEditor.putBoolean("cur_nfcstatus",cachedNfc);
		prefsEditor.putBoolean("cur_wifiapstasus",cachedWifiAp);
		prefsEditor.commit();
	}

	public void setVibrateOff(AudioManager audioManager) {
		audioManager.setVibrateSetting(AudioManager.VIBRATE_TYPE_RINGER,
				AudioManager.VIBRATE_SETTING_OFF);
		audioManager.setVibrateSetting(AudioManager.VIBRATE_TYPE_NOTIFICATION,
				AudioManager.VIBRATE_SETTING_OFF);
	}

	/**
	 * Reads the private mService field of PowerManager and calls setBacklightBrightness(int) on
	 * that object, all through reflection; each listed reflection failure is printed and ignored.
	 */
	public void setBacklightBrightness(Context context, int brightness) {
		PowerManager powerManager = (PowerManager) context
				.getSystemService(Context.POWER_SERVICE);
		try {
			Class<?> powerManagerClass = Class.forName(powerManager.getClass()
					.getName());
			Field mServiceField = powerManagerClass
					.getDeclaredField("mService");
			mServiceField.setAccessible(true);
			Object iPM = mServiceField.get(powerManager);
			// Resolves the runtime class of the service object, so getDeclaredMethod searches the
			// methods declared on that concrete class.
			Class<?> iPMClass = Class.forName(iPM.getClass().getName());
			Method setBacklightBrightness = iPMClass.getDeclaredMethod(
					"setBacklightBrightness", int.class);
			setBacklightBrightness.setAccessible(true);
			setBacklightBrightness.invoke(iPM, brightness);
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		} catch (NoSuchFieldException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Values missing from preferences fall back to brightness 0 and a 15 s timeout, with every
	 * switch off.
	 */
	public void restoreState(Context context, BatteryClient manager) {
		prefs = context.getSharedPreferences("pwrsav",Context.MODE_PRIVATE);
		cachedBrightness = prefs.getInt("cur_bright",0);
		cachedScreenOffTime = prefs.getInt("cur_screenofftime",15000);
		cachedBluetooth=prefs.getBoolean("cur_bluetoothstatus",false);
		cachedMobileData = prefs.getBoolean("cur_mobiledatastatus",false);
		cachedAutoRotate = prefs.getBoolean("cur_rotatelock",false);
		cachedHaptic = prefs.getBoolean("cur_hapticfb",false);
		cachedWifi = prefs.getBoolean("cur_wifistatus",false);
		cachedGps = prefs.getBoolean("cur_gpsstatus",false);
		cachedSync = prefs.getBoolean("cur_syncstasus", false);
		cachedNfc=prefs.getBoolean("cur_nfcstatus",false);
		cachedWifiAp = prefs.getBoolean("cur_wifiapstasus",false);

		// Each switch is set both ways, so a feature turned on after the snapshot is turned off
		// again.
		if (this.cachedBluetooth == false) {
			disableBluetooth(context);
		} else {
			enableBluetooth(context);
		}

		if (this.cachedHaptic == false) {
			disableHapticFeedback(context);
		} else {
			enableHapticFeedback(context);
		}

		if (this.cachedWifi == false) {
			disableWifi(context);
		} else {
			enableWifi(context);
		}
		
		// The hotspot is only ever turned back on here; a false snapshot leaves its current state
		// alone.
		if (this.cachedWifiAp == true) {
			setWifiApEnabled(context, true);
		}
		
		manager.setNfcEnabled(this.cachedNfc);

		// Restoring goes through setBrightness, so auto-brightness stays off even if it was on
		// before saveState.
		setBrightness(context, this.cachedBrightness);
		setScreenOffTimeout(context, this.cachedScreenOffTime);
		setMobileDataEnabled(context, this.cachedMobileData,manager);
		setRotationLock(context, this.cachedAutoRotate);
		setMasterSyncEnabled(context, this.cachedSync);
		manager.setGpsStatus(this.cachedGps);
	}

	/**
	 * Sums a score from the current settings and maps it to a level. Example: Wi-Fi, Bluetooth and
	 * sync on count 3 and score 1, brightness 200 falls in band 168 for 6, and a 30000 ms timeout
	 * gives band 30 for 1. That totals 8, which gives LEVEL_HIGH.
	 */
	public int computePowerLevel(Context context,BatteryClient manager) {
		int powerLevel = LEVEL_NONE;
		int power = 0;
		int switches = 0;

		if(isBluetoothEnabled()) switches++;
		if(isVibrateEnabled(context)) switches++;
		if(manager.getGpsStatus()) switches++;
		if(isHapticFeedbackEnabled(context)) switches++;
		if(isMasterSyncEnabled(context)) switches++;
		if(isMobileDataEnabled(context)) switches++;
		if(isAutoRotateEnabled(context)) switches++;
		if(isWifiEnabled2(context)) switches++;

		// A single switch scores 1 instead of 0; otherwise integer halving gives 2 or 3 switches a
		// score of 1 and all 8 switches a score of 4.
		if(switches == 1){
			power += 1;
		} else {
			power += switches / 2;
		}

		// Only the three upper bands add to the score; band 0 and any value above 255 that passed
		// through unmapped add nothing.
		switch (getBrightness(context, false)) {
		case 85:
			power += 3;
			break;
		case 168:
			power += 6;
			break;
		case 255:
			power += 9;
			break;
		default:
			break;
		}
		// The band is above 15 for any timeout over 15000 ms.
		if (getScreenOffMinutes(context) > 15) {
			power ++;
		}
		// Scores run from 0 to 14: 1 to 2 give LEVEL_ONE, 3 to 5 LEVEL_MID, 6 to 8 LEVEL_HIGH, and
		// 9 or more LEVEL_MAX.
		switch (power) {
		case 1:
		case 2:
			powerLevel = LEVEL_ONE;
			break;
		case 3:
		case 4:
		case 5:
			powerLevel = LEVEL_MID;
			break;
		case 6:
		case 7:
		case 8:
			powerLevel = LEVEL_HIGH;
			break;
		case 0:
			powerLevel = LEVEL_NONE;
			break;
		default:
			powerLevel = LEVEL_MAX;
			break;
		}
		return powerLevel;
	}

	/**
	 * Any exception from the write is printed and ignored, so the caller cannot tell whether the
	 * timeout changed.
	 */
	public void setScreenOffTimeout(Context mContext, int screenOffTimeout) {
		try {
			Settings.System.putInt(mContext.getContentResolver(),
					Settings.System.SCREEN_OFF_TIMEOUT, screenOffTimeout);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * True writes 1 to ACCELEROMETER_ROTATION, which turns auto-rotation on; callers pass the
	 * auto-rotate state itself, as restoreState does.
	 */
	public void setRotationLock(Context mContext, boolean isRotationLocked) {
		Settings.System.putInt(mContext.getContentResolver(),
                Settings.System.ACCELEROMETER_ROTATION,
                isRotationLocked ? 1 : 0);
	}
}
