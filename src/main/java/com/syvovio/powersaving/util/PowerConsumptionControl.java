/*
 * Switches the device's power-related settings and applies preset power-saving profiles. It covers
 * Wi-Fi, hotspot, Bluetooth, mobile data, sync, rotation, haptics, brightness, screen timeout and
 * ringer modes, plus GPS, NFC, airplane mode and CPU governor through BatteryClient. It can
 * snapshot the current settings into the "pwrsav" SharedPreferences with obtainCurrentStatus so
 * that backToPreStatus can later reapply them. It also scores how power-hungry the current
 * settings are, and keeps an hourly battery-percentage log in three rotating JSON arrays, timed by
 * a broadcast alarm. Many methods reassign mPreference and mPrefEditor from the context they are
 * given, so those fields follow the most recent caller.
 */
package com.syvovio.powersaving.util;

import android.annotation.SuppressLint;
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
import android.os.ServiceManager;
import android.os.UserHandle;
import android.provider.Settings;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.IWindowManager;

import com.syvovio.powersaving.BatteryClient;
import com.syvovio.powersaving.R;
import com.syvovio.powersaving.UserDefineMode;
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
	 * Snapshot fields, filled either from live settings by obtainCurrentStatus or from preferences
	 * by backToPreStatus; each one is mirrored under a preference key starting with "cur_".
	 */
	private boolean cur_wifiapstasus;
	
	private boolean cur_bluetoothstatus;

	private boolean cur_mobiledatastatus;

	private boolean cur_rotatelock;

	private boolean cur_hapticfb;

	private boolean cur_wifistatus;

	private boolean cur_gpsstatus;

	private boolean cur_syncstatus;
	
	private boolean cur_nfcstatus;

	private int cur_bright;

	private int cur_screenofftime;

	public static final int BUTTON_WIFI = 0;

	public static final int BUTTON_BLUETOOTH = 1;

	public static final int BUTTON_GPRS = 2;

	private static AudioManager audio;

	/**
	 * BatteryClient passed to the two-argument constructor; writeCpuGovernor uses it to read and
	 * write the CPU governor.
	 */
	private BatteryClient mBatClient;

	private Context mContext;
	
	/**
	 * Handle to the "pwrsav" preferences file, shared by the snapshot, CPU governor, video
	 * brightness, alarm, battery log and package-cache methods; it stays null after the
	 * no-argument constructor until a method reassigns it.
	 */
	private SharedPreferences mPreference; 
	
	private SharedPreferences.Editor mPrefEditor;
    
	private static final String TAG = "PowerConsumptionControl";
	
    /**
     * The same request code and action are used by setPercentAlarm and setFirstAlarm, so the
     * FLAG_NO_CREATE lookup in setFirstAlarm finds the PendingIntent that setPercentAlarm created.
     */
    private static final int PERCENT_REQUEST_CODE = 2002;// PendingIntent请求代码

    private static final String ALARM_PERCENT_ACTION="com.syvovio.powersaving.alarmforpecent";
    
	/**
	 * System-settings key that setBgPowerSavingEnable writes as 1 or 0; the normal mode writes 0,
	 * and the intelligent and both longlong modes write 1.
	 */
	public final static String BG_POWER_SAVING_ENABLE = "background_power_saving_enable";
 
	private static final int BATTERY_PERCENT_SIZE = 25;
	
	/**
	 * Not kept between calls: each audio method fetches it again from the "audioprofile" system
	 * service before use.
	 */
	private AudioProfileManager mProfileManager;
	
    /**
     * Return codes of BatteryClient.hasShortcut that getShortCutState understands; any other code
     * leaves the stored shortcut flag untouched.
     */
    private static final int SHORT_CUT_EXIST = 1;
	
	private static final int SHORT_CUT_NO = 2;
    
	
	/**
	 * Leaves the context, BatteryClient and preferences unset. Only the methods that take their
	 * own Context and reassign mPreference before reading it can be used after this constructor.
	 */
	public PowerConsumptionControl() {
		super();
	}

	/**
	 * Opens the private "pwrsav" preferences and creates one editor. Later methods reuse that
	 * editor until one of them replaces it.
	 */
	public PowerConsumptionControl(Context context, BatteryClient batClient) {
		mContext = context;
        mBatClient = batClient;
        mPreference = mContext.getSharedPreferences("pwrsav", Context.MODE_PRIVATE);
        mPrefEditor =  mPreference.edit();
	}

	/**
	 * Two stored flags drive this method: "cpuswitchstate" records that powersave was requested,
	 * and "writeCpuGover" records that this method wrote it. Enabling writes "powersave" only when
	 * it is not already recorded as on. Disabling restores the saved governor only when this
	 * method had written powersave. Example: the first call sees "interactive" and saves it;
	 * enabling writes powersave; a later disable writes "interactive" back.
	 */
	public void writeCpuGovernor(boolean cpuswitchstate){
		boolean mWriteCpu = mPreference.getBoolean("writeCpuGover", false);
		boolean mCpuState = mPreference.getBoolean("cpuswitchstate", false);
	    String curCpu = mBatClient.getCpuCurGovernor();
	    // Runs before either branch, so the very first call saves the governor that is active
	    // before powersave is ever written; that saved value is what the disable branch restores.
	    String preCpu = saveGovernor(curCpu);
		if(cpuswitchstate && !mCpuState){
			mPrefEditor.putBoolean("writeCpuGover", true);
			mBatClient.writeCpuGovernor("powersave");
			mPrefEditor.putBoolean("cpuswitchstate", cpuswitchstate);
			mPrefEditor.commit();
		}else if(!cpuswitchstate&&mWriteCpu){
			mPrefEditor.putBoolean("writeCpuGover", false);
			mBatClient.writeCpuGovernor(preCpu);
			mPrefEditor.putBoolean("cpuswitchstate", cpuswitchstate);
			mPrefEditor.commit();
		}
	}
	/**
	 * "100" is the default that marks "nothing saved yet". The first call stores curCpu under
	 * "Governor" and commits at once. Every later call ignores curCpu and returns the stored
	 * value, so the saved governor is never replaced.
	 */
	private String saveGovernor(String curCpu){
		String preCpu = mPreference.getString("Governor", "100");
	    if(preCpu.equals("100")){
		   mPrefEditor.putString("Governor", curCpu);
		   mPrefEditor.commit();
	    }else{
	    	curCpu = preCpu;
	    }
	   return curCpu;   
	}
	
	/**
	 * Reads the bucketed brightness (0, 85, 168 or 255), or -1 under auto brightness, and dims it
	 * to 70 percent. Example: 168 becomes 117, 85 becomes 59, and -1 stays -1 so that auto
	 * brightness is kept. The "vedioLightState" guard stops a second call from dimming again and
	 * from overwriting "original_light" with an already dimmed value.
	 */
	public void startVedioBrightness(Context context) {
		int light = getBrightStatus(context ,false);
		int vedioLight;
		if(light == -1)
			vedioLight = light;
		else
			vedioLight = (int)(light*0.7);
		if(!mPreference.getBoolean("vedioLightState", false)){
			setBrightnessStatus(context, vedioLight);
			mPrefEditor.putBoolean("vedioLightState", true);
			mPrefEditor.putInt("original_light", light);
		}
		mPrefEditor.commit();
	}
	/**
	 * Restores the stored "original_light" only while the dim flag is set, then clears the flag.
	 * The stored level is the bucketed value, so a real brightness of 200 comes back as 168. A
	 * missing key reads -1, which turns auto brightness back on.
	 */
	public void stopVedioBrightness(Context context) {
		int originalLight = mPreference.getInt("original_light", -1);
		if(mPreference.getBoolean("vedioLightState", false)){
			setBrightnessStatus(context, originalLight);
			mPrefEditor.putBoolean("vedioLightState", false);
		}
		mPrefEditor.commit();
	}

	/**
	 * True while any app is playing music; the result is also written to the error log on each
	 * call.
	 */
	public boolean getMusicStatus() {
		AudioManager audioManager = (AudioManager) mContext
				.getSystemService(Context.AUDIO_SERVICE);
		Log.e(TAG, "cmpname: " + "isMusic" + audioManager.isMusicActive());
		return audioManager.isMusicActive();
	}

	// ------------------------------------------------------------Wifi开关操作------------------------------------------------------
	public boolean getSysWifiState(Context context) {
		WifiManager wm = (WifiManager) context
				.getSystemService(Context.WIFI_SERVICE);
		boolean wifistate = wm.isWifiEnabled();
		return wifistate;
	}

	/**
	 * Acts only when the state differs, so a repeated call makes no extra request to WifiManager;
	 * closeWifi below follows the same guard.
	 */
	public void openWifi(Context context) {
		WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		if(!wm.isWifiEnabled())
			wm.setWifiEnabled(true);
	}
	public void closeWifi(Context context) {
		WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		if(wm.isWifiEnabled())
			wm.setWifiEnabled(false);
	}
	//-------------------------------------------------------------wifiAp操作  都用反射实现-----------------------------------------------
	private void closeWifiAP(Context context) {
		// Only an enabled hotspot is switched off. A hotspot that is still enabling reports a
		// different state and is left alone.
		if (isWifiApEnabled(context)) {
			setWifiAP(context, false);
		}
	}
	
	/**
	 * Reaches the hidden setWifiApEnabled(WifiConfiguration, boolean) through reflection; the
	 * Boolean argument is unboxed when invoke passes it on.
	 */
	private void setWifiAP(Context context, Boolean state) {
		WifiManager  wm =(WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		Method method;
		try {
			// A null configuration makes the platform use the saved hotspot name and password.
			// Failures are printed and ignored.
			WifiConfiguration apConfig = null;
			method = wm.getClass().getMethod("setWifiApEnabled",
					WifiConfiguration.class, boolean.class);
			method.invoke(wm, apConfig, state);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The declaration order must not change: getWifiApState picks a constant by its ordinal, from
	 * 0 (DISABLING) to 4 (FAILED).
	 */
	public enum WIFI_AP_STATE {
		WIFI_AP_STATE_DISABLING, WIFI_AP_STATE_DISABLED, WIFI_AP_STATE_ENABLING, WIFI_AP_STATE_ENABLED, WIFI_AP_STATE_FAILED
	};
	
	/**
	 * Reports true only for ENABLED, so a hotspot that is starting up, stopping or failed counts
	 * as off.
	 */
	private boolean isWifiApEnabled(Context context) {
		return getWifiApState(context) == WIFI_AP_STATE.WIFI_AP_STATE_ENABLED;
	}

	/**
	 * Calls the hidden getWifiApState() through reflection and turns its integer into the enum.
	 */
	private WIFI_AP_STATE getWifiApState(Context context) {
		WifiManager  wm =(WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		try {
			Method method = wm.getClass().getMethod("getWifiApState");
			int state = (Integer) method.invoke(wm);
			// Values of 10 and above are reduced by 10 before they index the constants in
			// declaration order; for example, 13 becomes 3, WIFI_AP_STATE_ENABLED. Any result
			// outside 0..4 throws, and like every reflection failure it yields
			// WIFI_AP_STATE_FAILED.
			if (state >= 10)
				state -= 10;
			return WIFI_AP_STATE.class.getEnumConstants()[state];
		} catch (Exception e) {
			e.printStackTrace();
			return WIFI_AP_STATE.WIFI_AP_STATE_FAILED;
		}
	}
	// ------------------------------------------------------------MasterSync开关操作------------------------------------------------------
	public boolean getCurSyncState(Context context) {
		// The real sync setting is read only when Build.BRAND contains "ch" (the check is
		// case-sensitive). On any other brand this returns false, so the snapshot records sync as
		// off and backToPreStatus then turns sync off.
		boolean mSyncIsChecked = false;
		UserHandle currentProfile = android.os.Process.myUserHandle();
		boolean bRightBrand = Build.BRAND.contains("ch");
		Log.e(TAG, "BRAND: " + Build.BRAND);
		if(bRightBrand)
			mSyncIsChecked = ContentResolver
					.getMasterSyncAutomaticallyAsUser(currentProfile
							.getIdentifier());
		return mSyncIsChecked;
	}
	/**
	 * Writes master sync for the calling process's user, with no brand check, unlike the getter
	 * above.
	 */
	public void setSyncState(Context context, boolean stats) {
		ContentResolver.setMasterSyncAutomaticallyAsUser(stats, android.os.Process
				.myUserHandle().getIdentifier());
	}
	// ------------------------------------------Bluetooth开关操作--------------------------------------------------------------//

	public boolean getBluetoothState() {
		// A device with no adapter counts as off. A radio that is turning on counts as on, and one
		// that is turning off counts as off.
		boolean blueState = false;
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		int btstatus = adapter == null ? BluetoothAdapter.STATE_OFF : adapter.getState();
		switch (btstatus) {
			case BluetoothAdapter.STATE_OFF: blueState = false; break;
			case BluetoothAdapter.STATE_ON: blueState = true; break;
			case BluetoothAdapter.STATE_TURNING_ON: blueState = true; break;
			case BluetoothAdapter.STATE_TURNING_OFF: blueState = false; break;
			default: break;
		}
		return blueState;
	}

	/**
	 * Does nothing when there is no adapter or Bluetooth is already on; closeBluetooth mirrors
	 * this for off.
	 */
	public void openBluetooth(Context context) {
			BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
			if (adapter != null) {
				if (!adapter.isEnabled()) {
					adapter.enable();
				}
			}
	}

	public void closeBluetooth(Context context) {
			BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
			if (adapter != null) {
				if (adapter.isEnabled()) {
					adapter.disable();
				}
			}
	}
	
	// ------------------------------------------MobileData开关操作--------------------------------------------------------------//

	public Boolean getMobileDataStatus(Context context) {
		// Returns false when the call fails.
		TelephonyManager mTelephonyManager = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);
		// Boxed Boolean; callers unbox it straight into boolean fields and conditions, and the
		// catch below keeps it false when isDataEnabled fails.
		Boolean isOpen = false;
		try {
			isOpen = mTelephonyManager.isDataEnabled();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return isOpen;
	}

	/**
	 * Checks every active subscription but acts only on the one whose ID equals the default data
	 * subscription and whose carrier name differs from the localized no_service string. With no
	 * SIM, a null list, or a data SIM that shows no service, mobile data is left unchanged.
	 */
	public void setMobileDataStatus(Context context, boolean enabled, BatteryClient batClient) {
		SubscriptionManager subscriptionManager = SubscriptionManager.from(context);
		List<SubscriptionInfo> subInfoList = subscriptionManager.getActiveSubscriptionInfoList();
		if (subInfoList == null)
			return;

		for (SubscriptionInfo subInfo : subInfoList) {
			final String noservice = context.getResources().getString(R.string.no_service);
			int subId = SubscriptionManager.getDefaultDataSubscriptionId();
	        if ((subInfo.getSubscriptionId() == subId) &&
	                (!subInfo.getCarrierName().equals(noservice))) {
	        	batClient.setDataEnabled(enabled);
  			}
		}
	}
	// ------------------------------------------SystemRotateLock开关操作--------------------------------------------------------//
	public void setRotationLock(Context context, boolean enabled) {
		// true writes 1, which turns accelerometer auto-rotation on; false writes 0, which fixes
		// the orientation. Every power-saving profile passes false.
		Settings.System.putInt(context.getContentResolver(),
				Settings.System.ACCELEROMETER_ROTATION, enabled ? 1 : 0);
	}

	/**
	 * true only when ACCELEROMETER_ROTATION is 1; a missing setting reads 0, which gives false.
	 * getCurrentMode counts true as one of the active features.
	 */
	public boolean getRotationLock(Context context) {
		boolean rotationState = false;
		int flag = Settings.System.getInt(context.getContentResolver(),
				Settings.System.ACCELEROMETER_ROTATION, 0);
		if (1 == flag)
			rotationState = true;
		else
			rotationState = false;
		return rotationState;
	}

	// --------------------------------------------AirplaneMode 飞行模式-----------------------------------------------//
	public void changeAirPlaneMode(Context context, boolean enabling) {
		// Uses the BatteryClient singleton obtained from the given context rather than the
		// instance passed to the constructor.
		BatteryClient batClient = BatteryClient.getInstance(context, null);
		batClient.changeAirPlaneMode(enabling);
	}

	/**
	 * 1 means airplane mode is on; a missing value reads 0, which gives false.
	 */
	public boolean getAirPlaneModeState(Context context) {
		return Settings.System.getInt(context.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 0) == 1;
	}

	// ---------------------------------------------声音模式-------------------------------------------//
	// 响铃
	public void ring(AudioManager audio, Context context) {
		// Normal ringer with both vibrate settings off. On hardware whose name starts with "mt",
		// vibration is also disabled in the "mtk_audioprofile_general" profile.
		audio.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
		audio.setVibrateSetting(AudioManager.VIBRATE_TYPE_NOTIFICATION,
				AudioManager.VIBRATE_SETTING_OFF);
		audio.setVibrateSetting(AudioManager.VIBRATE_TYPE_RINGER,
				AudioManager.VIBRATE_SETTING_OFF);
		if(isHardWareMTK()){
			mProfileManager = (AudioProfileManager) context.getSystemService("audioprofile"); 
			mProfileManager.setVibrationEnabled("mtk_audioprofile_general",false);
		}
	}

	// 响铃加震动
	public void ringAndVibrate(AudioManager audio, Context context) {
		// Normal ringer with both vibrate settings on; on "mt" hardware the general audio
		// profile's vibration is enabled too, but only if that service exists.
		audio.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
		audio.setVibrateSetting(AudioManager.VIBRATE_TYPE_NOTIFICATION,
				AudioManager.VIBRATE_SETTING_ON);
		audio.setVibrateSetting(AudioManager.VIBRATE_TYPE_RINGER,
				AudioManager.VIBRATE_SETTING_ON);
		if(isHardWareMTK()){
			mProfileManager = (AudioProfileManager) context.getSystemService("audioprofile"); 
			if(mProfileManager!=null)
			    mProfileManager.setVibrationEnabled("mtk_audioprofile_general",true);
			}
	}
	//恢复响铃或响铃+震动模式
	public void openRing(Context context) {
		// Silent mode goes through ring and vibrate mode through ringAndVibrate, so the vibrate
		// settings follow the previous mode. Normal mode changes nothing. The final line makes the
		// ringer end in normal mode in every case.
		AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		switch (audio.getRingerMode()) {
		case AudioManager.RINGER_MODE_SILENT:
			ring(audio, context);
			break;
		case AudioManager.RINGER_MODE_VIBRATE:
			ringAndVibrate(audio, context);
			break;
		default:
			break;
		}
		audio.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
	}
	//设置无声模式
	@SuppressLint("ServiceCast")
	public void closeRing(Context context) {
		// Picks vibrate instead of silent when the user-defined mode has vibration on; the vibrate
		// settings themselves are left as they are.
		UserDefineMode userMode = new UserDefineMode(context, null);
		AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		boolean userState = userMode.getVibrateState();
		if (!userState) 
			audio.setRingerMode(AudioManager.RINGER_MODE_SILENT);
		else {				
			audio.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
		}
	}

	//震动
	public void vibrate(AudioManager audio) {
		// Unlike openVibrate, this also switches the ringer itself to vibrate mode.
		audio.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
		audio.setVibrateSetting(AudioManager.VIBRATE_TYPE_NOTIFICATION,
				AudioManager.VIBRATE_SETTING_ON);
		audio.setVibrateSetting(AudioManager.VIBRATE_TYPE_RINGER,
				AudioManager.VIBRATE_SETTING_ON);
	}

	/**
	 * Turns on vibration for both notifications and the ringer without changing the ringer mode;
	 * closeVibrate below turns both off the same way.
	 */
	public void openVibrate(AudioManager audio) {
		audio.setVibrateSetting(AudioManager.VIBRATE_TYPE_NOTIFICATION,
				AudioManager.VIBRATE_SETTING_ON);
		audio.setVibrateSetting(AudioManager.VIBRATE_TYPE_RINGER,
				AudioManager.VIBRATE_SETTING_ON);
	}

	public void closeVibrate(AudioManager audio) {
		audio.setVibrateSetting(AudioManager.VIBRATE_TYPE_NOTIFICATION,
				AudioManager.VIBRATE_SETTING_OFF);
		audio.setVibrateSetting(AudioManager.VIBRATE_TYPE_RINGER,
				AudioManager.VIBRATE_SETTING_OFF);
	}
	// 获取震动开关状态
	public boolean getSysVibrateState(Context context) {
		// Silent gives false and vibrate gives true. In normal mode, true is possible only on "mt"
		// hardware whose brand contains "ch", where the general profile's vibrate-on-touch flag
		// decides. Everywhere else normal mode reports false.
		boolean bvibrate = false;
		int mRingMode = getVolumeMode(context);
		if (mRingMode == AudioManager.RINGER_MODE_SILENT) {
			bvibrate = false;
		} else if (mRingMode == AudioManager.RINGER_MODE_VIBRATE) {
			bvibrate = true;
		} else {
			boolean bRightBrand = Build.BRAND.contains("ch");
			Log.e(TAG, "BRAND: " + Build.BRAND);
			if(isHardWareMTK() && bRightBrand){
				mProfileManager = (AudioProfileManager) context.getSystemService("audioprofile"); 
				if(mProfileManager!=null)
					bvibrate = mProfileManager.isVibrateOnTouchEnabled("mtk_audioprofile_general");
				else
					bvibrate = false;
				}
		}
		return bvibrate;
	}
	//改变铃声模式
	
	public void silent(Context context) {
		// Silent ringer with vibration off for both notifications and the ringer; nothing vibrates
		// afterwards.
		AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		audio.setRingerMode(AudioManager.RINGER_MODE_SILENT);
		audio.setVibrateSetting(AudioManager.VIBRATE_TYPE_NOTIFICATION,AudioManager.VIBRATE_SETTING_OFF);// 震动通知关闭
		audio.setVibrateSetting(AudioManager.VIBRATE_TYPE_RINGER,
				AudioManager.VIBRATE_SETTING_OFF);// 震动铃声关闭
	}

	/**
	 * Cycles the ringer: normal goes to vibrate, vibrate goes to silent, and anything else
	 * (silent) goes back to normal with vibration off through ring.
	 */
	public void changeVolumeMode(Context context) {
		AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
			if (audioManager.getRingerMode() == AudioManager.RINGER_MODE_NORMAL) {
				vibrate(audioManager);
			} else if (audioManager.getRingerMode() == AudioManager.RINGER_MODE_VIBRATE) {
				silent(context);
			} else {
				ring(audioManager, context);
			}
	}
  
	/**
	 * Returns the raw AudioManager ringer mode constant that the other audio methods compare
	 * against.
	 */
	public int getVolumeMode(Context context){
		AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		return audioManager.getRingerMode();
	}
	
	/**
	 * true only in normal ringer mode, meaning any mode that is neither vibrate nor silent.
	 */
	public boolean getVolumeState(Context context) {
		int mRingMode = getVolumeMode(context);
		boolean volumestate ;
		int isVibrate = (mRingMode == AudioManager.RINGER_MODE_VIBRATE) ? 1 : 0;
		int isSilent = (mRingMode == AudioManager.RINGER_MODE_SILENT) ? 1 : 0;
		if (isVibrate == 0 && isSilent == 0)
			volumestate = true;
		else
			volumestate = false;
		return volumestate;
	}

  //----------------------------------------触屏开关-----------------------------------//	
	public void startHapticFeedback(Context context) {
		Settings.System.putInt(context.getContentResolver(),
				Settings.System.HAPTIC_FEEDBACK_ENABLED, 1);
	}

	/**
	 * Sets haptic feedback off; startHapticFeedback writes 1 instead.
	 */
	public void clrHapticFeedback(Context context) {
		Settings.System.putInt(context.getContentResolver(),
				Settings.System.HAPTIC_FEEDBACK_ENABLED, 0);
	}

	/**
	 * A missing setting reads 0, so haptics count as off.
	 */
	public boolean getHapticFeedback(Context context) {
		int isHapticFeddbackChecked = Settings.System.getInt(
				context.getContentResolver(),
				Settings.System.HAPTIC_FEEDBACK_ENABLED, 0);
		return isHapticFeddbackChecked == 1 ? true : false;
	}

	/**
	 * Flips the current haptic feedback setting.
	 */
	public void changeHapticFeedback(Context context) {
		boolean bHaptic = getHapticFeedback(context);
		if (bHaptic) {
			clrHapticFeedback(context);
		} else {
			startHapticFeedback(context);
		}
	}

	
	//------------------------------------------GPS开关--------------------------------------------//
	public void setGpsStatus(boolean status, BatteryClient batClient) {
		batClient.setGpsStatus(status);
	}

	//----------------------------------------亮屏时间-----------------------------------------//
	public void changeLockScreenTime(Context context) {
		// Steps the screen timeout to the next value in the cycle kept by setLockScreenTime.
		setLockScreenTime(context);
	}

	/**
	 * Sorts the current timeout into bucket tags that sit 1 s above the standard values 15 s, 30
	 * s, 1 min and 10 min. Anything above 601000, and 0 or negative values, fall into 1801000.
	 * Example: 30000 gives 31000, 45000 gives 61000. If the setting is missing, the exception
	 * leaves the result at 0.
	 */
	public int getLockScreenTime(Context context) {
		int lockScreenTime = 0;
		int screenOffTime = 0;
		try {
			screenOffTime = Settings.System.getInt(
					context.getContentResolver(),
					Settings.System.SCREEN_OFF_TIMEOUT);
			 
			if (screenOffTime > 0 && screenOffTime <= 16000) {
				lockScreenTime = 16000;
			} else if ((screenOffTime > 16000) && (screenOffTime <= 31000)) {
				lockScreenTime = 31000;
			} else if ((screenOffTime > 31000) && (screenOffTime <= 61000)) {
				lockScreenTime = 61000;
			} else if ((screenOffTime > 61000) && (screenOffTime <= 601000)) {
				lockScreenTime = 601000;
			} else {
				lockScreenTime = 1801000;
			}
		} catch (Settings.SettingNotFoundException e) {
			e.printStackTrace();
		}
		return lockScreenTime;
	}

	/**
	 * Raw timeout in milliseconds, or 0 when the setting does not exist.
	 */
	public int getRealLockScreenTime(Context context) {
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
	/**
	 * Steps the timeout through the cycle 15 s → 30 s → 1 min → 10 min → 30 min → 15 s. Example:
	 * 30000 falls in bucket 31000 and 60000 is written; 1800000 falls in 1801000 and wraps to
	 * 15000. A bucket of 0 matches no case, so 0 is written.
	 */
	public void setLockScreenTime(Context context) {
		int screenOffTime = 0;
		int lockscreentime = getLockScreenTime(context);
		switch (lockscreentime) {
		case 1801000:
			screenOffTime = 15000;
			break;
		case -10:
			screenOffTime = 15000;
			break;
		case 16000:
			screenOffTime = 30000;
			break;
		case 31000:
			screenOffTime = 60000;
			break;
		case 61000:
			screenOffTime = 60000 * 10;
			break;
		case 601000:
			screenOffTime = 60000 * 30;
			break;
		}
		try {
			Settings.System.putInt(context.getContentResolver(),
					Settings.System.SCREEN_OFF_TIMEOUT, screenOffTime);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	//----------------------------------亮度-----------------------------------//
	public int getBrightStatus(Context context, boolean status) { // 目前度数与真实度数
		// Auto brightness gives -1 whatever status is. With status true the raw 0–255 level is
		// returned, or -1 if missing. With status false the level is bucketed: up to 30 gives 0,
		// 31–127 gives 85, 128–254 gives 168, and 255 stays 255. A missing manual value of -1
		// therefore buckets to 0.
		ContentResolver cr = context.getContentResolver(); 
		int light_now = Settings.System.getInt(cr, Settings.System.SCREEN_BRIGHTNESS, -1);
		if(isAutoBrightness(cr)) {
			light_now = -1;
		}
		else if (!status) {
			if (light_now <= 30) {
				light_now = 0;
			} else if ((light_now > 30) && (light_now <= 127)) {
				light_now = 85;
			} else if ((light_now > 127) && (light_now < 255)) {
				light_now = 168;
			} else if (light_now == 255) {
				light_now = 255;
			}
		}
		return light_now;
	}

	/**
	 * -1 only switches on auto mode and writes no level. Any other value switches to manual mode
	 * first and then stores that level, so the level is not overridden by auto mode.
	 */
	public void setBrightnessStatus(Context context, int light) {
		ContentResolver cr = context.getContentResolver();
		if(light == -1)
			startAutoBrightness(cr); 
		else {
		    stopAutoBrightness(cr);	 
		    saveBrightness(context.getContentResolver(),light);
		}
	}
	
	/**
	 * Reaches PowerManager's private mService field and calls its setBacklightBrightness(int)
	 * through reflection. This changes the backlight directly without writing the brightness
	 * setting, and reflection failures are only printed.
	 */
	public void setBrightness(final Context context, int light) {
		PowerManager mPowerManager = (PowerManager) context
				.getSystemService(Context.POWER_SERVICE);
		try {
			Field field = Class.forName(mPowerManager.getClass().getName())
					.getDeclaredField("mService");
			field.setAccessible(true);
			Object iPM = field.get(mPowerManager);
			Class<?> iPMClass = Class.forName(iPM.getClass().getName());
			Method method = iPMClass.getDeclaredMethod("setBacklightBrightness",
					new Class[] { int.class });
			method.setAccessible(true);
			method.invoke(iPM, light);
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

	public void stopAutoBrightness(ContentResolver cr) {
		Settings.System.putInt(cr, Settings.System.SCREEN_BRIGHTNESS_MODE,
				Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
	}
	 
	public void startAutoBrightness(ContentResolver cr) {
		Settings.System.putInt(cr, Settings.System.SCREEN_BRIGHTNESS_MODE,
				Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC);
	}
	 
	/**
	 * A missing mode setting leaves -1 in place, which counts as manual.
	 */
	public boolean isAutoBrightness(ContentResolver cr) {  
		boolean isAuto = true;
		int autoBrightness = -1;
		try {
			autoBrightness = Settings.System.getInt(cr, Settings.System.SCREEN_BRIGHTNESS_MODE);
		} catch (Settings.SettingNotFoundException e) {   
			e.printStackTrace();
		}
		if(autoBrightness != Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC)
			isAuto = false;
		return isAuto; 
	}
	
	
	 /**
	  * Writes the level and then notifies observers of the brightness URI, so anything watching
	  * that setting picks up the change.
	  */
	 public void saveBrightness(ContentResolver resolver, int brightness)
	  {
	    Uri uri = Settings.System.getUriFor(Settings.System.SCREEN_BRIGHTNESS);
	    Settings.System.putInt(resolver, Settings.System.SCREEN_BRIGHTNESS, brightness);
	    resolver.notifyChange(uri, null);
	  }
	
	//-------------------------------------锁屏时间---------------------------------------------//	
	public int getScreenOffTime(Context context) {
		// Any failure, including a missing setting, is swallowed silently and gives 0.
		int screenOffTime = 0;
		try {
			screenOffTime = Settings.System.getInt(
					context.getContentResolver(),
					Settings.System.SCREEN_OFF_TIMEOUT);
		} catch (Exception e) {
		}
		return screenOffTime;
	}
	//根据屏灭时间映射到度数
	public int getScreenOffTimeState(Context context) {
		// Maps the timeout to 15, 30, 60 or 120. Example: 45000 gives 60 and 600000 gives 120. A
		// timeout of 0 from a failed read gives 15, which getCurrentMode treats as the short
		// timeout.
		int state = 0;
		int offtime = getScreenOffTime(context);
		if (offtime <= 15000) {
			state = 15;
		} else if (offtime <= 30000) {
			state = 30;
		} else if (offtime <= 60000) {
			state = 60;
		} else {
			state = 120;
		}
		return state;
	}
	//设置锁屏时间
	public void setScreenOffTime(Context context, int value) {
		try {
			Settings.System.putInt(context.getContentResolver(),
					Settings.System.SCREEN_OFF_TIMEOUT, value);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * The light and LockScreenTime arguments only decide whether to cap: brightness above 153 is
	 * set to 153 in manual mode, and a timeout above 60000 becomes 60000. Lower values, and -1 for
	 * auto brightness, are left alone. Wi-Fi, mobile data, hotspot and NFC are not touched.
	 */
	public void setNormalModeBase(Context context, int light, int LockScreenTime, BatteryClient batClient) {
    	if(light > 153)
    	   setBrightnessStatus(context, 153);
    	if(LockScreenTime > 60000)
    	   setScreenOffTime(context, 60000);
    	closeBluetooth(context);
    	setSyncState(context, false);
    	setGpsStatus(false, batClient);
    	setRotationLock(context, false);
    	clrHapticFeedback(context);
	}

	
	/**
	 * Same restrictions as setNormalModeBase, plus background power saving switched off.
	 */
	public void setNormalMode(Context context, int light, int LockScreenTime, BatteryClient batClient) {
    	setNormalModeBase(context, light, LockScreenTime, batClient);
    	setBgPowerSavingEnable(false, context);
	}
	
	//智能模式
	public void setIntelligentMode(Context context, int light, int LockScreenTime, BatteryClient batClient) {
		// Tighter caps than the normal mode: brightness 102 and timeout 30000. It also closes the
		// hotspot and turns background power saving on, while Wi-Fi, mobile data and NFC stay as
		// they are.
		if(light > 102)
			setBrightnessStatus(context, 102);
		if(LockScreenTime > 30000)
			setScreenOffTime(context, 30000);
    	closeBluetooth(context);
    	setSyncState(context, false);
    	closeWifiAP(context);
    	setRotationLock(context, false);
    	clrHapticFeedback(context);
		setGpsStatus(false, batClient);
		setBgPowerSavingEnable(true, context);
	}
	
	//超级省电模式
	
	public void setLonglongMode(Context context, BatteryClient batClient) {
    	// The strictest profile: fixed manual brightness 0 and a 15 s timeout, whatever the
    	// current values. It also turns off Wi-Fi, hotspot, mobile data (subject to the
    	// subscription checks in setMobileDataStatus) and NFC.
    	setBrightnessStatus(context, 0);
    	setScreenOffTime(context, 15000);
		closeBluetooth(context);
    	setSyncState(context, false);
    	setMobileDataStatus(context, false, batClient);
    	setRotationLock(context, false);
    	clrHapticFeedback(context);
		closeWifi(context);
		closeWifiAP(context);
		setGpsStatus(false, batClient);
		setBgPowerSavingEnable(true, context);
        batClient.setNfcEnabled(false);
	}
	
	//极速省电模式
	public void setLonglongModeNet(Context context, BatteryClient batClient) {
		// Fixed brightness 50 and a 2-minute timeout, with Bluetooth, sync, hotspot, GPS and NFC
		// off. Wi-Fi and mobile data are kept, so the network stays up.
		setBrightnessStatus(context, 50);
		setScreenOffTime(context, 120000);			
		closeBluetooth(context);
		setSyncState(context, false);
		setRotationLock(context, false);
		clrHapticFeedback(context);
		closeWifiAP(context);
		setGpsStatus(false, batClient);
		setBgPowerSavingEnable(true, context);
        batClient.setNfcEnabled(false);
	}
	
	//取得当前状态并保存
	
	public void obtainCurrentStatus(Context context, BatteryClient mBatteryClient) {
		// Reads brightness with status true, so the snapshot holds the exact level (or -1 for
		// auto) rather than a bucket. Call this before applying a profile; backToPreStatus can
		// only restore what was committed here.
		cur_bright = getBrightStatus(context, true);
		cur_screenofftime = getScreenOffTime(context);
		cur_bluetoothstatus = getBluetoothState();
		cur_mobiledatastatus = getMobileDataStatus(context);
		cur_rotatelock = getRotationLock(context);
		cur_hapticfb = getHapticFeedback(context);
		cur_wifistatus = getSysWifiState(context);
		cur_gpsstatus = mBatteryClient.getGpsStatus();
		cur_syncstatus = getCurSyncState(context);
		cur_nfcstatus = getNfcState(context);
		cur_wifiapstasus = isWifiApEnabled(context);
		mPreference = context.getSharedPreferences("pwrsav", Context.MODE_PRIVATE);
        mPrefEditor =  mPreference.edit();
        mPrefEditor.putInt("cur_bright", cur_bright);
        mPrefEditor.putInt("cur_screenofftime", cur_screenofftime);
        mPrefEditor.putBoolean("cur_bluetoothstatus", cur_bluetoothstatus);
        mPrefEditor.putBoolean("cur_mobiledatastatus", cur_mobiledatastatus);
        mPrefEditor.putBoolean("cur_rotatelock", cur_rotatelock);
        mPrefEditor.putBoolean("cur_hapticfb", cur_hapticfb);
        mPrefEditor.putBoolean("cur_wifistatus", cur_wifistatus);
	    mPrefEditor.putBoolean("cur_gpsstatus", cur_gpsstatus);
	    mPrefEditor.putBoolean("cur_syncstasus", cur_syncstatus);
	    mPrefEditor.putBoolean("cur_nfcstatus", cur_nfcstatus);
	    mPrefEditor.putBoolean("cur_wifiapstasus", cur_wifiapstasus);
	    mPrefEditor.commit();	
	}
	
	//恢复状态
	
	public void backToPreStatus(Context context, BatteryClient mBatteryClient) {
		// Each missing key falls back to a default. With no snapshot, brightness is restored as
		// manual 0, the timeout as 15000, and every toggle as off.
		mPreference = context.getSharedPreferences("pwrsav", Context.MODE_PRIVATE);
		cur_bright = mPreference.getInt("cur_bright", 0);
		cur_screenofftime = mPreference.getInt("cur_screenofftime", 15000);
		cur_bluetoothstatus = mPreference.getBoolean("cur_bluetoothstatus", false);
		cur_mobiledatastatus = mPreference.getBoolean("cur_mobiledatastatus", false);
		cur_rotatelock = mPreference.getBoolean("cur_rotatelock", false);
		cur_hapticfb = mPreference.getBoolean("cur_hapticfb", false);
		cur_wifistatus = mPreference.getBoolean("cur_wifistatus", false);
	    cur_gpsstatus = mPreference.getBoolean("cur_gpsstatus", false);
	    cur_syncstatus = mPreference.getBoolean("cur_syncstasus",false);
	    cur_nfcstatus = mPreference.getBoolean("cur_nfcstatus", false);
	    cur_wifiapstasus = mPreference.getBoolean("cur_wifiapstasus", false);
		if(!cur_bluetoothstatus) {
		    closeBluetooth(context);
		}
		else {
		    openBluetooth(context);
		}
		if(!cur_hapticfb) {
			clrHapticFeedback(context);
		}
		else {
			startHapticFeedback(context);
		}
		if(!cur_wifistatus) {
			closeWifi(context);
		}
		else {
			openWifi(context);
		}
		// The hotspot is only switched on here. A snapshot recording it as off does not switch off
		// a hotspot that is now running.
		if(cur_wifiapstasus){
			setWifiAP(context, true);
		}
		
		// NFC, brightness, timeout, data, rotation, sync and GPS are written from the snapshot
		// without comparing them with their current values.
		mBatteryClient.setNfcEnabled(cur_nfcstatus);
		setBrightnessStatus(context, cur_bright);
		setScreenOffTime(context, cur_screenofftime);
		setMobileDataStatus(context, cur_mobiledatastatus, mBatteryClient);
		setRotationLock(context, cur_rotatelock);
		setSyncState(context,cur_syncstatus);
		mBatteryClient.setGpsStatus(cur_gpsstatus);
	}
	
	/**
	 * Scores how power-hungry the current settings are. Eight toggles are counted; a count of 1
	 * scores 1, otherwise half the count rounded down. Brightness buckets add 9, 6 or 3, and a
	 * timeout longer than 15 s adds 1. Example: Wi-Fi, data and sync on gives 3, scoring 1;
	 * brightness 168 adds 6 and a 30 s timeout adds 1, so 8 maps to HIGHER_CONSUME (9).
	 */
	public int getCurrentMode( Context context, BatteryClient batClient) {
		int mode = 0;
		int count = 0;
		int statuscount = 0;
		if(getBluetoothState()) {
			statuscount = statuscount + 1;
		}
		if(getSysVibrateState(context)) {
			statuscount = statuscount + 1;
		}
		if(batClient.getGpsStatus()) {
			statuscount= statuscount + 1;
		}
		if(getHapticFeedback(context)) {
			statuscount = statuscount + 1;
		}
		if(getCurSyncState(context)) {
			statuscount = statuscount + 1;
		}
		if(getMobileDataStatus(context)) {
			statuscount = statuscount + 1;
		}
		if(getRotationLock(context)) {
			statuscount = statuscount + 1;
		}
		if(getSysWifiState(context)) {
			statuscount = statuscount + 1;
		}
		
		if(statuscount == 1){
			count = 1;
		} else{
		     Integer  half = statuscount/2;
		     count = count+half;
		}
		
		Integer brightness = getBrightStatus(context, false);
		switch(brightness) {
		case 255 : count = count + 9; break;
		case 168 : count = count + 6; break;
		case 85 : count = count + 3; break;
		default : break;
		}
		if(getScreenOffTimeState(context) > 15) {
			count = count + 1;
		}
		// A score of 0 leaves mode at 0, the same value as LOWEST_CONSUME. Scores of 9 and above
		// return 100.
		switch(count) {
		case 0: break;
		case 1:
		case 2: mode = LOWER_CONSUME; break;
		case 3:
		case 4:
		case 5: mode = NORMAL_CONSUME; break;
		case 6:
		case 7:
		case 8: mode = HIGHER_CONSUME; break;
		default: mode = HIGHEST_CONSUME; break;
		}
		return mode;
	}
	    /** 最节电 */
		private final int LOWEST_CONSUME = 0;
		/** 较节电 */
		private final int LOWER_CONSUME = 1;
		/** 常规 */
		private final int NORMAL_CONSUME = 8;
		/** 较耗电 */
		private final int HIGHER_CONSUME = 9;
		/** 最耗电 */
		private final int HIGHEST_CONSUME = 100;
	 /**
     * 功能简述:设置电池电量百分比事件每小时执行一次
     */
	public void setPercentAlarm(Context context){
		// Arms a single RTC_WAKEUP broadcast for the start of the next hour, with a 30-minute
		// delivery window. Example: at 14:37:12 the target is 15:00:00.000, and at 23:xx it rolls
		// over to 00:00 the next day. FLAG_UPDATE_CURRENT reuses the same PendingIntent, which
		// replaces any alarm armed before. Today's date is stored as "alarmActionDate" and the
		// target time as "curAlarmTime".
		mPreference = context.getSharedPreferences("pwrsav", Context.MODE_PRIVATE);
        mPrefEditor =  mPreference.edit();
		Intent intentalarm = new Intent();
		intentalarm.setAction(ALARM_PERCENT_ACTION);
		PendingIntent pi = PendingIntent.getBroadcast(context, PERCENT_REQUEST_CODE,
				intentalarm, PendingIntent.FLAG_UPDATE_CURRENT) ;
		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(System.currentTimeMillis());
		String date = DateFormat.format("yyyyMMdd", calendar.getTime()).toString();
		mPrefEditor.putString("alarmActionDate",date);
		Log.e(TAG,"alarmActionDate:"+date);
		calendar.add(Calendar.HOUR_OF_DAY, 1);
        calendar.set(Calendar.MINUTE, 0);  
		calendar.set(Calendar.SECOND, 0); 
	    calendar.set(Calendar.MILLISECOND, 0); 
		am.setWindow(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(),30*60*1000L, pi);
		Log.e(TAG,"setPercentAlarm:"+calendar.toString());
		mPrefEditor.putLong("curAlarmTime", calendar.getTimeInMillis());
		mPrefEditor.commit();
	}
	
	/**
	 * Arms the alarm when none is pending. A pending alarm is re-armed only when its stored target
	 * lies at least one hour ahead. Example: stored 15:00 and now 13:40 gives 80 minutes, so it is
	 * re-armed for 14:00. A missing "curAlarmTime" reads 0, giving a negative gap and no change.
	 */
	public void setFirstAlarm(Context context) {
		Long alarmCalendarTime;
		Intent intentalarm = new Intent();
		intentalarm.setAction(ALARM_PERCENT_ACTION);
		PendingIntent pi = PendingIntent.getBroadcast(context, PERCENT_REQUEST_CODE,
				intentalarm, PendingIntent.FLAG_NO_CREATE);// null if no such alarm is pending
        mPreference = context.getSharedPreferences("pwrsav", Context.MODE_PRIVATE);
        mPrefEditor =  mPreference.edit();
		if(pi == null){
			setPercentAlarm(context);
		}else{
			Calendar curCalender = Calendar.getInstance();
			curCalender.setTimeInMillis(System.currentTimeMillis());
			alarmCalendarTime = mPreference.getLong("curAlarmTime", 0);
			if(alarmCalendarTime-curCalender.getTimeInMillis() >=3600000L){
				Log.e(TAG,"time set");
				setPercentAlarm(context);
			}
		}
	}
    /**
     * 功能简述:set battery value to -1 for the hours after the current one
     */
	public void ResetPercent(Context context){
		// Overwrites with -1 every slot after the current hour in today's array; the index
		// defaults to 2 when none is stored. Example: at 14:xx, slots 15 to 24 become -1. A
		// missing or empty stored string makes the JSONArray parse throw, and then nothing is
		// written.
		mPreference = context.getSharedPreferences("pwrsav", Context.MODE_PRIVATE);
        mPrefEditor =  mPreference.edit();
		int todayIndex = mPreference.getInt("todayindex", 2);
		String strBattery = "battery"+todayIndex;
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(System.currentTimeMillis());
		int hourIndex = calendar.get(Calendar.HOUR_OF_DAY);
		try {     
        JSONArray jsonArray2 = new JSONArray(mPreference.getString(strBattery, ""));
			for(int i = hourIndex+1; i<25; i++){
			    jsonArray2.put(i, -1);
		    }
		   mPrefEditor.putString(strBattery, jsonArray2.toString());
		   mPrefEditor.commit();
		} catch (JSONException e) {
				e.printStackTrace();
	     }
	}
	/**
     * 功能简述:initialize battery SharedPreference value for the current hour
     */
	public void initPercent(Context context) {
		// Records the value 101 in the slot for the current hour. At hour 0, slot 24 of the
		// finishing day is filled first, and then the next day's array is started at slot 0.
		// Example: with index 2 at 00:xx, battery2[24] is set and battery0 is rebuilt.
		mPreference = context.getSharedPreferences("pwrsav", Context.MODE_PRIVATE);
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(System.currentTimeMillis());
		int hourIndex = calendar.get(Calendar.HOUR_OF_DAY);
		int todayIndex = mPreference.getInt("todayindex", 2);
		if(hourIndex == 0) {
			PutInitPercent(context, todayIndex, 24, 101);
			PutInitPercent(context, todayIndex+1, 0, 101);
		} else{
			PutInitPercent(context, todayIndex, hourIndex, 101);
		}
	}
	
	/**
	 * Compares the first two characters of Build.HARDWARE with "mt", ignoring case. A hardware
	 * string shorter than two characters makes substring throw.
	 */
	public boolean isHardWareMTK(){
		String mHardWare = Build.HARDWARE;
		boolean isMTK = false;
		isMTK = mHardWare.substring(0, 2).equalsIgnoreCase("mt") ;
		Log.e(TAG,"HARDWARE: "+mHardWare);
		return isMTK;
	}
	
    /**
     * Each day is a JSON array of 25 slots, hours 0 to 24, with -1 meaning no reading. Hour 0
     * rebuilds the day at todayIndex % 3 (for example, 3 becomes 0) and stores that index. Other
     * hours create the array if it is missing, or else set just one slot.
     */
    private void PutInitPercent( Context context, int todayIndex, int hourIndex, int percent) {
    	mPreference = context.getSharedPreferences("pwrsav", Context.MODE_PRIVATE);
        mPrefEditor =  mPreference.edit();
		if(hourIndex == 0){// 新的一天：在三天循环的记录中重建当天的电量记录
			todayIndex = todayIndex%3;
			String strBattery = "battery"+todayIndex;
            // The old array is cleared before the fresh one is written under the same key, so a
            // new day never keeps readings from three days earlier.
            mPrefEditor.remove(strBattery);
	        JSONArray jsonArray = new JSONArray();
	        jsonArray.put(percent);
			for(int i=1; i<25; i++){
		        jsonArray.put(-1);
			}//每天没有充电记录的时间默认为-1
		    mPrefEditor.putInt("todayindex", todayIndex);
		    mPrefEditor.putString(strBattery, jsonArray.toString());
		    mPrefEditor.commit();
			return;
		}
		String strBattery = "battery"+todayIndex;
		if(!mPreference.contains(strBattery)){
			JSONArray jsonArray = new JSONArray();
		   for(int i=0; i< 25 ; i++){
			  if(i == hourIndex){
				 jsonArray.put(percent);
			   }else{
				 jsonArray.put(-1);
			   }
		  }
			 mPrefEditor.putInt("todayindex", todayIndex);
			 mPrefEditor.putString(strBattery, jsonArray.toString());
			 mPrefEditor.commit();
		  } else{
			try {
				JSONArray jsonArray2 = new JSONArray(mPreference.getString(strBattery, ""));
				jsonArray2.put(hourIndex,percent);
				mPrefEditor.putString(strBattery, jsonArray2.toString());
				mPrefEditor.commit();
				} 
			catch (JSONException e) {			
				e.printStackTrace();
				}
		 }
	}
    
    /**
     * Writes 1 or 0 and reads the value straight back for the log; the read returns -1 if the key
     * is missing.
     */
    private void setBgPowerSavingEnable(Boolean newStatus,Context context) {
        int value = newStatus ? 1 : 0;
        Settings.System.putInt(context.getContentResolver(),
                       BG_POWER_SAVING_ENABLE, value);
        Log.e(TAG,"Settings.System.putInt"+value);
        Log.e(TAG,"Settings.System.getInt"+Settings.System.getInt(context.getContentResolver(),
        		BG_POWER_SAVING_ENABLE, -1));
    }
        
	
    /**
     * Returns an empty string when the package is not installed.
     */
    public String getVersionName(Context context, String pkgName) {  
    	String version="";
    	 try {  
    	     // ---get the package info---  
    	    PackageManager pm = context.getPackageManager();  
    	    PackageInfo packInfo;
			packInfo = pm.getPackageInfo(pkgName,0);
    	    version =packInfo.versionName;
    	} catch (PackageManager.NameNotFoundException e) {
    		e.printStackTrace();
    	}
		return version;  
    }
    
    /**
     * false when the device reports no default NFC adapter or NFC is switched off.
     */
    public boolean getNfcState(Context context){
    	Object  nfcManager = context.getSystemService(Context.NFC_SERVICE);
    	NfcAdapter adapter = ((NfcManager) nfcManager).getDefaultAdapter();
    	return ((adapter != null) && adapter.isEnabled());
    }
    
    /**
     * The return value says whether the shortcut state could be determined, not whether the
     * shortcut exists. Codes 1 and 2 store "ShortCut" as true or false and return true. Any other
     * code returns false without writing.
     */
    public boolean getShortCutState(Context context) {
    	boolean result = false;
    	mPreference = context.getSharedPreferences("pwrsav", Context.MODE_PRIVATE);
    	mPrefEditor =  mPreference.edit();
		BatteryClient batClient = BatteryClient.getInstance(context, null);
		int shortCutState = batClient.hasShortcut(context.getString(R.string.short_cut_oneshot)); 
		if(shortCutState == SHORT_CUT_NO)
			mPrefEditor.putBoolean("ShortCut", false);
		else if(shortCutState == SHORT_CUT_EXIST)
			mPrefEditor.putBoolean("ShortCut", true);
		else return result;
		mPrefEditor.commit();
		return true;
    }
    
    /**
     * Only a positive result is cached. While the result is false, each call scans the installed
     * packages again and stores the outcome.
     */
    public boolean isRightModel(Context context){
    	mPreference = context.getSharedPreferences("pwrsav", Context.MODE_PRIVATE);
    	mPrefEditor =  mPreference.edit();
    	boolean RightModel = mPreference.getBoolean("RightModel", false);
    	if(!RightModel){
    		RightModel = isAIDLAvilible(context,"com.syvovio.poweraidl");
    		mPrefEditor.putBoolean("RightModel", RightModel);
    		mPrefEditor.commit();
    	}
    	return RightModel;
    }
    
    /**
     * Scans the installed packages only when "AidlPkg" is not yet stored, takes the first of the
     * two package names it finds, and caches the result or "NO_AIDL". Once cached, a package
     * installed later is not noticed.
     */
    public String getAidlPkg(Context context){
    	mPreference = context.getSharedPreferences("pwrsav", Context.MODE_PRIVATE);
    	mPrefEditor =  mPreference.edit();
    	String aidlPkg = "NO_AIDL";
    	if(!mPreference.contains("AidlPkg")){
			 List<PackageInfo> pinfo = context.getPackageManager().getInstalledPackages(0);
			 for(int i = 0; i < pinfo.size(); i++)
			 {
				 Log.e(TAG, pinfo.get(i).packageName);
				 if(pinfo.get(i).packageName.equalsIgnoreCase("com.syvovio.poweraidl"))
				  {
					  aidlPkg ="com.syvovio.poweraidl";
					  break;
				  }else if(pinfo.get(i).packageName.equalsIgnoreCase("com."+"syvovio."+"bat"+"teryaidl"))
				  {
					  aidlPkg ="com."+"syvovio."+"bat"+"teryaidl";
					  break;
				  }
			 }
			 mPrefEditor.putString("AidlPkg", aidlPkg);
			 mPrefEditor.commit();
    	}
        String pkgName = mPreference.getString("AidlPkg", "NO_AIDL");
		Log.e(TAG, "AIDL NAME:"+pkgName);
		return pkgName;
    }
    
	 /**
	  * true unless the cached package name is "NO_AIDL".
	  */
	 public boolean isAIDLAvilible(Context context){
		if(getAidlPkg(context).equals("NO_AIDL"))
			return false;
		else
			return true;
	 }
  	
	 /**
	  * Case-insensitive comparison against every installed package name; returns on the first
	  * match.
	  */
	 private boolean isAIDLAvilible(Context context,String packageName){
		 final PackageManager packageManager = context.getPackageManager();//获取packagemanager
		 List<PackageInfo> pinfo = packageManager.getInstalledPackages(0);//获取所有已安装程序的包信息
		 for(int i = 0; i < pinfo.size(); i++)
		 {
			//比较应用包名是否相同
			if(pinfo.get(i).packageName.equalsIgnoreCase(packageName))
			   return true;
		 }
		 return false;
	 }
	 
	 /**
	  * Obtains the window manager binder from ServiceManager and calls its hidden
	  * enableFilterHomeKey(boolean) through reflection; any failure is printed and otherwise
	  * ignored.
	  */
	 public void isEnableFilterHomeKey(Boolean enable) {
		 try {
			    IWindowManager mWindowManager = IWindowManager.Stub.asInterface(ServiceManager.getService("window"));   
			    Class<?> mClass = Class.forName(mWindowManager.getClass().getName());
			    Method method = mClass.getDeclaredMethod("enableFilterHomeKey",new Class[] { boolean.class });
			    method.setAccessible(true);
			    method.invoke(mWindowManager, enable);
		 } catch (Exception e) {
				e.printStackTrace();
		 }
	 }
	    
}
