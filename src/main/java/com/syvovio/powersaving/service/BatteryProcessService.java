/*
 * Runs as a started service that reads an "action" extra and, by its value, handles screen unlock,
 * boot completion, scheduled mode switching, and turning call-time power saving on or off.
 * onStartCommand must run first for each request, because it sets mContext, batClient, the action
 * and mode strings, and the lazily built mPowerControl that the handlers use. Its state lives in
 * the "pwrsav" preferences (working mode, final mode, dial-save flag, three daily battery slots,
 * and flags for started helper services). The time-switch flag comes from the "data" preferences.
 * The phone listener is registered by doDialPowerSave and removed in doDialPowerSaveOff and
 * onDestroy.
 */
package com.syvovio.powersaving.service;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.format.DateFormat;
import android.util.Log;

import com.syvovio.powersaving.BatteryClient;
import com.syvovio.powersaving.OneShotSaving;
import com.syvovio.powersaving.R;
import com.syvovio.powersaving.TimePicker;
import com.syvovio.powersaving.UserDefineMode;
import com.syvovio.powersaving.util.PowerConsumptionControl;
import com.syvovio.powersaving.view.FinalModeActivity;
import com.syvovio.powersaving.view.FinalModeTwoActivity;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class BatteryProcessService extends Service {

	private final static String TAG = "BatteryProcessService";
	private SharedPreferences mPreference;
	private SharedPreferences.Editor mPrefEditor;
	private SharedPreferences customdefprefer;
	/**
	 * Stays null until the first start command with a non-null intent, so handlers must not run
	 * before that.
	 */
	private BatteryClient batClient = null;
	/**
	 * Built once on the first start command and then reused, so later requests share the same
	 * control object and client.
	 */
	private PowerConsumptionControl mPowerControl = null;
	/**
	 * Sent after each scheduled mode change; onCreate gives it its action and package.
	 */
	private Intent switchIntent = new Intent();
	private TimePicker timePicker;
	/**
	 * Read again from the "data" preferences on every start command, and gates all time-window
	 * switching.
	 */
	private boolean switchState = false;

	private ComponentName mcpname;
	private String POWERSAVING_PKGNAME = "com.syvovio.powersaving";
	private String POWERSAVING_ACTIVITYNAME = "com.syvovio.powersaving.view.MainActivity";

	/**
	 * Set per start command; handlers read these fields instead of taking parameters.
	 */
	private Context mContext;
	private String mStrAction;
	private String mMode;

	private AssistServiceConnection mConnection;
	/**
	 * Holds the previous call state so the listener reacts only to transitions: IDLE to OFFHOOK
	 * starts saving, OFFHOOK to IDLE restores.
	 */
	private int mOldDialState = TelephonyManager.CALL_STATE_IDLE;
	/**
	 * Used as the foreground notification id for both this service and AssistService.
	 */
	private final int PID = android.os.Process.myPid();
	/**
	 * Brightness and CPU flag captured when a call starts, so restoreDialSave can undo exactly
	 * what setDialSave did.
	 */
	private int mLight;
	private boolean mCpuState;

	@Override
	public IBinder onBind(Intent intent) {

		return null;
	}

	public void onCreate() {
		super.onCreate();
		mPreference = this.getSharedPreferences("pwrsav",
				Context.MODE_PRIVATE);
		// Shared editor for "pwrsav"; setMode replaces it with a fresh one before writing.
		mPrefEditor = mPreference.edit();
		switchIntent.setAction("com.syvovio.powersaving.SWITCHTIME_CHANGE")
				.setPackage("com.syvovio.powersaving");

		// Runs before any start command arrives, so the service enters the foreground as soon as
		// it is created.
		setForeground();
		Log.e(TAG, "BatteryProcessService onCreate");
	}

	public void onStart(Intent intent, int startId) {

		super.onStart(intent, startId);

	}

	public int onStartCommand(Intent intent, int flags, int startId) {

		Log.e(TAG, " onStartCommand");
		// With a null intent there is no action to read, so nothing is initialised or dispatched.
		if (intent == null) {
			return super.onStartCommand(intent, flags, startId);
		}
		mContext = this.getBaseContext();

		batClient = BatteryClient.getInstance(mContext, null);

		mStrAction = intent.getStringExtra("action");
		mMode = intent.getStringExtra("mode");

		Log.e(TAG, "action:" + mStrAction);
		SharedPreferences switchshref = getSharedPreferences("data",
				Context.MODE_PRIVATE);
		switchState = switchshref.getBoolean("switchstate1", false);

		if (mPowerControl == null) {
			mPowerControl = new PowerConsumptionControl(mContext, batClient);
		}

		// Actions are matched exactly; any other value gets only the initialisation above.
		if (mStrAction.equals("action_user_present")) {
			// On unlock, unless music is playing, the video-scene brightness is undone and the
			// governor is written back to the non-saving value before the final-mode check.
			if (!mPowerControl.getMusicStatus()) {
				mPowerControl.stopVedioBrightness(mContext);
				Log.e(
						TAG,
						"setVedioScene restoar and light is "
								+ mPowerControl.getBrightStatus(mContext, true));
				mPowerControl.writeCpuGovernor(false);
			}
			DoUserPresentAction();

		} else if (mStrAction.equals("bootCompleteState")) {
			DoBootCompleteAction();

		} else if (mStrAction.equals("switchnowstate")) {

			DoSwitchNowState();
		} else if (mStrAction.equals("switch_intime_outtime")) {
			DoSwitchInOutTime();
		} else if (mStrAction.equals("dial_save_on")) {
			doDialPowerSave();
		} else if (mStrAction.equals("dial_save_off")) {
			doDialPowerSaveOff();
		}

		return super.onStartCommand(intent, flags, startId);
	}

	public void onDestroy() {
		Log.e(TAG, " onDestroy");
		super.onDestroy();
		// Unregistering the call listener here stops its callbacks from outliving the service.
		doDialPowerSaveOff();
	}

	private void DoUserPresentAction() {
		int mFinal = mPreference.getInt("FINAL MODE", 0);
		boolean isOldMode = mPreference.getBoolean("OldMode", false);
		// The combined test holds only when FINAL MODE is 1; the OldMode flag does not change the
		// outcome.
		if ((mFinal != 0 || isOldMode) && mFinal == 1) {
			// If neither final-mode activity is alive, the stored flag is stale, so the service
			// undoes the mode, stops home-key filtering and clears the flag. After 2.5 s it turns
			// off the power-save tool and the gray screen.
			if (FinalModeActivity.instance == null
					&& FinalModeTwoActivity.instance == null) {
				Log.e(TAG, "finalmodel Abnormal crash");
				mPowerControl.isEnableFilterHomeKey(false);
				new Handler().postDelayed(new Runnable() {

					@Override
					public void run() {
						if (batClient != null) {
							batClient.setPowerSaveTool(false);
							batClient.enableGrayScreen(false);
						}
					}
				}, 2500);
				mPowerControl.backToPreStatus(mContext,batClient);
				mPrefEditor.putInt("FINAL MODE", 0);
				mPrefEditor.commit();
			} else {
				// The boolean result is ignored; only the side effect of finishing stale
				// final-mode activities matters here.
				isFinalModeRunning(mContext);
			}

		}

	}

	/**
	 * Scans up to 100 running tasks, most recent first, and decides on the first relevant one. A
	 * final-mode base activity returns true. A launcher or this package finishes any live
	 * final-mode instances and returns false. For example, tasks [launcher, FinalModeActivity]
	 * give false and destroy the instances. If no task matches, it returns false without finishing
	 * anything.
	 */
	private boolean isFinalModeRunning(Context context) {

		ActivityManager am = (ActivityManager) context
				.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningTaskInfo> list = am.getRunningTasks(100);

		String FINAL_NAME = "com.syvovio.powersaving.view.FinalModeActivity";
		String FINAL_NAME_TWO = "com.syvovio.powersaving.view.FinalModeTwoActivity";
		String MY_PKG_NAME = "com.syvovio.powersaving";
		List<String> HomeAppList = getHomes(context);

		for (ActivityManager.RunningTaskInfo info : list) {
			Log.e(TAG, "info.baseActivity.getPackageName()="
					+ info.baseActivity.getClassName());

			String baseActivityName = info.baseActivity.getClassName();
			String basePackageName = info.baseActivity.getPackageName();
			boolean isFinalModel = (baseActivityName.equals(FINAL_NAME) || baseActivityName
					.equals(FINAL_NAME_TWO));
			if (isFinalModel) {
				Log.e(TAG, "FinalModel running");
				return true;
			} else if (HomeAppList.contains(basePackageName)
					|| MY_PKG_NAME.equals(basePackageName)) {
				Log.e(TAG, "launcherl OR main is running");
				
				if(FinalModeActivity.instance != null){
					FinalModeActivity.instance.destroyInstance();
					Log.e(TAG, "FinalModeActivity finish");
				}
				if(FinalModeTwoActivity.instance != null){
					FinalModeTwoActivity.instance.destroyInstance();
					Log.e(TAG, "FinalModeTwoActivity finish");
				}
				return false;
			}
			
		}
		Log.e(TAG, "nothing");
		return false;
	}
	
	/**
	 * Collects the package of every activity that answers MAIN with HOME. A package appears once
	 * for each matching activity, so duplicates are possible.
	 */
	private List<String> getHomes(Context context) {   
		List<String> names = new ArrayList<String>();     
		PackageManager packageManager = context.getPackageManager();     
		Intent intent = new Intent(Intent.ACTION_MAIN);     
		intent.addCategory(Intent.CATEGORY_HOME);     
		List<ResolveInfo> resolveInfo = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);     
		for (ResolveInfo ri : resolveInfo) {       
			names.add(ri.activityInfo.packageName);  
			Log.e(TAG, "HOME APP:" +ri.activityInfo.packageName);
		}   
			 return names; 
	} 

	private void DoBootCompleteAction() {

		// setbootComplete runs first so the restored mode is applied before the battery slots and
		// time switching below.
		setbootComplete(mContext);
		setNotification(mContext);

		// Three slots, battery0 to battery2, hold daily data, and todayindex points to today's
		// slot. After a gap of n days, the index advances n times and clears each slot it lands
		// on. From index 2, a one-day gap gives index 0 and removes battery0. A gap of three or
		// more days clears all three slots.
		if (mPreference.contains("alarmActionDate")) {
			String strAlarmActionDate = mPreference.getString(
					"alarmActionDate", "");
			String strCurDate = DateFormat.format("yyyyMMdd",
					Calendar.getInstance().getTime()).toString();
			mPrefEditor.putString("alarmActionDate", strCurDate);

			// The stored date has just been replaced in the editor, but the old value was read
			// first so the gap can be measured. Both dates are yyyyMMdd strings; the gap is counted
			// in days.
			int lastAlarmDate = Integer.parseInt(strAlarmActionDate);
			int CurDate = Integer.parseInt(strCurDate);
			Calendar lastDay = Calendar.getInstance(), curDay = Calendar.getInstance();
			// Calendar months are zero-based, hence the -1. Both calendars keep the current time
			// of day, so the difference is whole days, and rounding absorbs a daylight-saving
			// hour.
			lastDay.set(lastAlarmDate / 10000, lastAlarmDate / 100 % 100 - 1, lastAlarmDate % 100);
			curDay.set(CurDate / 10000, CurDate / 100 % 100 - 1, CurDate % 100);
			// The absolute value means a clock set backwards also counts as elapsed days.
			int diffDay = Math.abs(Math.round((curDay.getTimeInMillis() - lastDay.getTimeInMillis()) / 86400000f));

			int todayIndex = mPreference.getInt("todayindex", 2);
			for (int i = 1; i <= diffDay; i++) {
				todayIndex = (todayIndex + 1) % 3;
				String strBattery = "battery" + todayIndex;
				if (mPreference.contains(strBattery)) {
					mPrefEditor.remove(strBattery);
				}
			}
			mPrefEditor.putInt("todayindex", todayIndex);
			mPrefEditor.commit();

		} else {

			// With no stored date, all slots are cleared and the index starts at 2, so the next
			// advance lands on slot 0. This branch does not store alarmActionDate.
			mPrefEditor.remove("battery" + 0);
			mPrefEditor.remove("battery" + 1);
			mPrefEditor.remove("battery" + 2);
			mPrefEditor.putInt("todayindex", 2);
			mPrefEditor.commit();
		}

		mPowerControl.setPercentAlarm(mContext);
		// When time switching is on, the in-time or out-time mode is applied depending on whether
		// now is inside the window. Then both modes are re-registered with the picker.
		if (switchState) {
			timePicker = new TimePicker(mContext);
			timePicker.getInTime();
			boolean nowState = timePicker.getStatus(mContext);
			int outmodeint = mPreference.getInt("outmodeint", -1);
			int inmodeint = mPreference.getInt("inmodeint", -1);

			if (nowState) {
				setMode(mContext, inmodeint);

			} else {
				setMode(mContext, outmodeint);

			}
			timePicker.setInTimeMode(mContext, inmodeint);
			timePicker.setOutTimeMode(mContext, outmodeint);
		}
	}

	/**
	 * WORKING MODE is stored by setMode as state minus one, so i + 1 reapplies the same state.
	 * Only stored values 0 and 1 (states 1 and 2) are reapplied; a user-defined mode or -1 is left
	 * alone.
	 */
	public void setbootComplete(Context context) {
		int i = mPreference.getInt("WORKING MODE", -1);
		if (i != -1 && i < 2) {
			setMode(context, i + 1);
		}
		int mFinal = mPreference.getInt("FINAL MODE", 0);
		// A final mode still flagged at boot is undone the same way as a stale one on unlock.
		if (mFinal == 1) {
			new Handler().postDelayed(new Runnable() {

				@Override
				public void run() {
					batClient.setPowerSaveTool(false);
					batClient.enableGrayScreen(false);
				}
			}, 2500);

			mPowerControl.backToPreStatus(context,batClient);
			mPrefEditor.putInt("FINAL MODE", 0);
			mPrefEditor.commit();
		}
		// The call listener is registered only while this process runs, so it is registered again
		// at boot when dial saving is enabled.
		boolean isDialSave = mPreference.getBoolean("DialSave", false);
		if (isDialSave) {
			doDialPowerSave();
		}

	}

	private void setNotification(Context context) {
		boolean statusBarEnabled = mPreference.getBoolean("StatusBar", false);

		if (statusBarEnabled) {
			Intent intent = new Intent();
			intent.setAction("com.syvovio.powersaving.StatusBarShowService")
					.setPackage("com.syvovio.powersaving");
			context.startService(intent);
		}
	}

	/**
	 * State 1 is normal, 2 intelligent and 3 user-defined; any other value, such as -1 from a
	 * missing preference, is only stored (as -2) before the service flags are synced. Auto
	 * brightness is stopped for every state except 2.
	 */
	public void setMode(Context context, int state) {
		mPrefEditor = mPreference.edit();
		mPrefEditor.putInt("WORKING MODE", state - 1);
		mPrefEditor.commit();
		if (state != 2) {
			ContentResolver cr = getContentResolver();
			mPowerControl.stopAutoBrightness(cr);
		}

		customdefprefer = context.getSharedPreferences("customdef",
				Context.MODE_PRIVATE);
		// "customdef" holds the wanted service flags, while "pwrsav" records which helper services
		// were started. Comparing the two starts or stops a service only when its flag changes.
		boolean curEnabledIn = customdefprefer.getBoolean("IntelligentSave",
				false);
		boolean curEnabledLo = customdefprefer
				.getBoolean("LowPowerSave", false);

		boolean preEnabledIn = mPreference.getBoolean("IntelligentSave", false);
		boolean preEnabledLo = mPreference.getBoolean("LowPowerSave", false);

		Intent lowPowerIntent = new Intent();
		Intent screenIntent = new Intent();
		lowPowerIntent.setAction("com.syvovio.powersaving.LowPowerService")
				.setPackage("com.syvovio.powersaving");
		screenIntent.setAction("com.syvovio.powersaving.ScreenService")
				.setPackage("com.syvovio.powersaving");

		// Current brightness and lock-screen time are read before the mode is applied and passed
		// to the mode setters.
		int light = mPowerControl.getBrightStatus(context, true);
		int LockScreenTime = mPowerControl.getLockScreenTime(context);

		switch (state) {
		case 1:

			mPowerControl.setNormalMode(context, light, LockScreenTime,batClient);
			break;
		case 2:

			mPowerControl.setIntelligentMode(context, light, LockScreenTime,batClient);

			// Intelligent mode starts both helper services whatever "customdef" says, and records
			// them as started.
			if (!preEnabledIn) {
				mPrefEditor.putBoolean("IntelligentSave", true);
				mPrefEditor.commit();
				context.startService(screenIntent);
			}
			if (!preEnabledLo) {
				mPrefEditor.putBoolean("LowPowerSave", true);
				mPrefEditor.commit();
				context.startService(lowPowerIntent);
			}

			break;
		case 3:
			UserDefineMode userDefineMode = new UserDefineMode(context,batClient);
			userDefineMode.setUserDefMode(context,
					batClient.getGpsStatus(),batClient);
			break;
		default:
			break;

		}
		// For other states the services follow "customdef". For example, a wanted IntelligentSave
		// of false with a recorded true stops ScreenService and clears the flag.
		if (state != 2) {
			if (curEnabledIn) {
				if (!preEnabledIn) {
					context.startService(screenIntent);
					mPrefEditor.putBoolean("IntelligentSave", true);
				}
			} else {
				if (preEnabledIn) {
					context.stopService(screenIntent);
					mPrefEditor.putBoolean("IntelligentSave", false);
				}
			}
			if (curEnabledLo) {
				if (!preEnabledLo) {
					mPrefEditor.putBoolean("LowPowerSave", true);
					context.startService(lowPowerIntent);
				}
			} else {
				if (preEnabledLo) {
					mPrefEditor.putBoolean("LowPowerSave", false);
					context.stopService(lowPowerIntent);
				}
			}
			// One commit covers all the flag writes in this block.
			mPrefEditor.commit();

		}

	}

	/**
	 * Applies the mode for the current side of the time window at once, registers it, and
	 * broadcasts the change. It does nothing when switching is off; the two branches cannot both
	 * run.
	 */
	private void DoSwitchNowState() {
		timePicker = new TimePicker(mContext);
		boolean nowState = timePicker.getStatus(mContext);

		if (switchState && nowState) {

			int inmodeint = mPreference.getInt("inmodeint", -1);
			setMode(mContext, inmodeint);
			timePicker.setInTimeMode(mContext, inmodeint);
			sendBroadcast(switchIntent);
		}
		if (switchState && !nowState) {
			int outmodeint = mPreference.getInt("outmodeint", -1);
			setMode(mContext, outmodeint);
			timePicker.setOutTimeMode(mContext, outmodeint);
			sendBroadcast(switchIntent);
		}
	}

	/**
	 * Handles a window edge named by the "mode" extra. While a final-mode activity is alive, the
	 * mode is not applied and no broadcast goes out, but the picker still gets the mode for that
	 * edge.
	 */
	private void DoSwitchInOutTime() {

		timePicker = new TimePicker(mContext);

		if ("intime".equals(mMode) && switchState) {
			int inmodeint = mPreference.getInt("inmodeint", -1);
			if (FinalModeActivity.instance == null
					&& FinalModeTwoActivity.instance == null) {
				setMode(mContext, inmodeint);
				sendBroadcast(switchIntent);
			}
			timePicker.setInTimeMode(mContext, inmodeint);
		}
		if ("outtime".equals(mMode) && switchState) {
			int outmodeint = mPreference.getInt("outmodeint", -1);
			if (FinalModeActivity.instance == null
					&& FinalModeTwoActivity.instance == null) {
				setMode(mContext, outmodeint);
				sendBroadcast(switchIntent);
			}
			timePicker.setOutTimeMode(mContext, outmodeint);
		}
	}

	private void doDialPowerSave() {
		Log.e(TAG, "doDialPowerSave");
		// Resetting to IDLE makes the first OFFHOOK seen count as the start of a call.
		mOldDialState = TelephonyManager.CALL_STATE_IDLE;
		TelephonyManager telManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		telManager.listen(mPhoneListener,
				PhoneStateListener.LISTEN_CALL_STATE);
	}

	private void doDialPowerSaveOff() {
		Log.e(TAG, "doDialPowerSaveOff");
		mOldDialState = TelephonyManager.CALL_STATE_IDLE;
		TelephonyManager telManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		telManager.listen(mPhoneListener, PhoneStateListener.LISTEN_NONE);
	}

	/**
	 * A call that rings and is never answered goes from RINGING to IDLE with the old state still
	 * IDLE, so nothing is saved or restored.
	 */
	PhoneStateListener mPhoneListener = new PhoneStateListener() {

		public void onCallStateChanged(int state, String incomingNumber) {
			switch (state) {
			case TelephonyManager.CALL_STATE_IDLE:

				Log.e(TAG, "CALL_STATE_IDLE");
				if (mOldDialState == TelephonyManager.CALL_STATE_OFFHOOK) {
					restoreDialSave();
				}
				mOldDialState = TelephonyManager.CALL_STATE_IDLE;
				break;
			case TelephonyManager.CALL_STATE_OFFHOOK:

				Log.e(TAG, "CALL_STATE_OFFHOOK");
				if (mOldDialState == TelephonyManager.CALL_STATE_IDLE) {
					// At the start of a call, recent tasks are cleaned through the client before
					// brightness and CPU are lowered.
					OneShotSaving oneShotSaving = new OneShotSaving(mContext);
					List<ActivityManager.RecentTaskInfo> mRecentTasks = batClient
							.getRecentTasks();
					oneShotSaving.cleanRecentTasksDial(mRecentTasks, batClient);
					setDialSave();
				}
				mOldDialState = TelephonyManager.CALL_STATE_OFFHOOK;
				break;
			case TelephonyManager.CALL_STATE_RINGING:
				Log.e(TAG, "CALL_STATE_RINGING");
				break;
			default:
				break;
			}
			super.onCallStateChanged(state, incomingNumber);
		}

	};

	/**
	 * Re-enables the main activity and each package stored as a value in "pwrsavfms" whose setting
	 * is DISABLED. Packages whose lookup throws are skipped, and each PackageManager change runs
	 * on its own new thread. Values are cast to String.
	 */
	private void showLogo(final Context context) {
		SharedPreferences sharedPreferences = context.getSharedPreferences(
				"pwrsavfms", context.MODE_PRIVATE);
		mcpname = new ComponentName(POWERSAVING_PKGNAME,
				POWERSAVING_ACTIVITYNAME);

		Map map = sharedPreferences.getAll();

		final PackageManager pm = context.getPackageManager();
		new Thread() {
			public void run() {
				pm.setComponentEnabledSetting(mcpname,
						PackageManager.COMPONENT_ENABLED_STATE_DEFAULT,
						PackageManager.DONT_KILL_APP);
			}
		}.start();
		Iterator iter = map.entrySet().iterator();
		while (iter.hasNext()) {
			Map.Entry entry = (Map.Entry) iter.next();
			final String value_PkgName = (String) entry.getValue();
			try {
				if (pm.getApplicationEnabledSetting(value_PkgName) != PackageManager.COMPONENT_ENABLED_STATE_DISABLED)
					continue;
			} catch (Exception e) {
				continue;
			}
			new Thread() {
				public void run() {
					pm.setApplicationEnabledSetting(value_PkgName,
							PackageManager.COMPONENT_ENABLED_STATE_DEFAULT,
							0);
				}
			}.start();
		}
		// These flags are written at once, without waiting for the background threads to finish.
		mPrefEditor.putBoolean("SPreferHiorSh", true);
		mPrefEditor.putBoolean("SPreferIsrunning", true);
		mPrefEditor.commit();

	}

	public void setForeground() {
		// The bound AssistService is used to enter the foreground and remove the notification again
		if (mConnection == null) {
			// A cleared connection is rebuilt here, so calling setForeground again binds anew.
			mConnection = new AssistServiceConnection();
		}
		bindService(new Intent(this, AssistService.class), mConnection,
				Context.BIND_AUTO_CREATE);

	}

	private class AssistServiceConnection implements ServiceConnection {

		@Override
		public void onServiceDisconnected(ComponentName name) {
			Log.d(TAG, "BatteryProcessService: onServiceDisconnected");
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			Log.d(TAG, "BatteryProcessService: onServiceConnected");
			Service innerService = ((AssistService.LocalBinder) service)
					.getService();
			// Both services post the same id and notification, so when the helper stops its
			// foreground state with removal, that shared notification goes away while this service
			// stays in the foreground.
			startForeground(PID, getNotification());
			innerService.startForeground(PID, getNotification());
			innerService.stopForeground(true);

			// Unbinding right away lets the helper be destroyed, and clearing the field lets
			// setForeground bind again later.
			unbindService(mConnection);
			mConnection = null;

		}
	}

	private Notification getNotification() {
		NotificationManager mNotifyMgr = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		NotificationCompat.Builder mNotifyBuilder = new NotificationCompat.Builder(
				this);
		// Priority -2 is the minimum notification priority, and the text is empty.
		mNotifyBuilder.setContentTitle("I'm running").setContentText("")
				.setWhen(System.currentTimeMillis()).setPriority(-2)
				.setSmallIcon(R.drawable.appicon).setAutoCancel(true);
		Notification notify = mNotifyBuilder.build();
		return notify;
	}

	private void setDialSave() {
		// Dims to 80 percent of the current level, truncated, so 200 becomes 160; -1 means the
		// level is unknown and leaves brightness alone. The governor is switched only when the
		// "cpuswitchstate" preference is false.
		mLight = mPowerControl.getBrightStatus(mContext, true);
		mCpuState = mPreference.getBoolean("cpuswitchstate", false);
		if (mLight != -1) {
			mPowerControl.setBrightnessStatus(mContext, (int) (mLight * 0.8));
		}
		if (mCpuState == false) {
			mPowerControl.writeCpuGovernor(true);
		}
	}

	/**
	 * Uses the values captured when the call started, so a change to "cpuswitchstate" during the
	 * call does not alter what is restored.
	 */
	private void restoreDialSave() {

		if (mLight != -1) {
			mPowerControl.setBrightnessStatus(mContext, mLight);
		}
		if (mCpuState == false) {
			mPowerControl.writeCpuGovernor(false);
		}
	}

}
