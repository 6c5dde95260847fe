/*
 * Runs one of four jobs each time it is started, chosen by the intent's "action" extra: restore
 * settings after an unlock, rebuild state after boot, apply the timed mode when its switch
 * changes, or apply it when a scheduled period begins or ends. Every mode change funnels into
 * applyWorkingMode, which stores the chosen mode in the "pwrsav" preferences and drives
 * brightness, timeout and the two saver services through PowerConsumptionControl and the
 * BatteryClient fetched on each start. onStartCommand must set mContext and powerSavingManager
 * before any handler runs, because the handlers and both delayed tasks read those fields.
 */
package com.syvovio.powersaving;

import android.app.ActivityManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Handler;
import android.os.IBinder;
import android.os.ServiceManager;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.IWindowManager;

import com.syvovio.powersaving.view.FinalModeTwoActivity;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class BatteryProcessService extends Service {
	private static  final String TAG = "BatteryProcessService";
	private Context mContext;			//上下文
	BatteryClient powerSavingManager = null;
	private String action;				//广播传送过来的Action
	private SharedPreferences prefs;
	private SharedPreferences.Editor prefsEditor;
	private TimePicker timeModeChecker;		//定时模式
	/**
	 * Built once in onCreate with a fixed action and limited to this package by setPackage; it is
	 * sent after each timed mode that is actually applied.
	 */
	private Intent switchTimeIntent = new Intent();
	private String launchMode;					//定时模式开始时间或结束时间
	private boolean switchState = false;		//分时模式开关
	private PowerConsumptionControl powerControl;
	private String packageName = "com.syvovio.powersaving";		//本应用包名
	private String mainActivityName = "com.syvovio.powersaving.MainActivity";	//本应用类名
	private ComponentName componentName = null;	
	private SharedPreferences customPrefs;
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		Log.e(TAG,"BatteryProcessService onCreate");
		super.onCreate();
		// The "pwrsav" store holds the working mode, the extreme-mode flag, the timed-mode choices
		// and the three-slot battery ring; prefsEditor is reopened in applyWorkingMode.
		prefs = getSharedPreferences("pwrsav", Context.MODE_PRIVATE);
		prefsEditor = prefs.edit();
		powerControl = new PowerConsumptionControl();
		switchTimeIntent.setAction("com.syvovio.powersaving.SWITCHTIME_CHANGE").setPackage("com.syvovio.powersaving");
	}
		
	@Override
	public void onDestroy() {
		Log.e(TAG," onDestroy");
		super.onDestroy();
	}
	
	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
	}
	
	/*处理服务的广播请求*/
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.e(TAG," onStartCommand");
		// Android passes a null intent when it restarts the service after its process was killed;
		// nothing is dispatched then and the fields keep their old values.
		if(intent == null){
			return super.onStartCommand(intent, flags, startId);
		}
		mContext = getBaseContext();
		powerSavingManager = BatteryClient.getInstance(mContext, null);
		action = intent.getStringExtra("action");
		launchMode = intent.getStringExtra("mode");
		Log.e(TAG,"action:"+action);
		// The timed-mode switch lives in a separate "data" store and is reread on every start, so
		// each handler sees the current setting.
		switchState = this.getSharedPreferences("data", Context.MODE_PRIVATE).getBoolean("switchstate1", false);
		/*解锁界面处理*/
		if (action.equals("action_user_present")) {
			onUserPresent();
			
		/*开机自启动完成后的处理*/
		}else if (action.equals("bootCompleteState")) {
			onBootComplete();
			
		/*分时模式切换处理*/
		}else if (action.equals("switchnowstate")) {
			onSwitchNow();
		/*定时模式时间段改变处理*/
		}else if (action.equals("switch_intime_outtime")) {
			onScheduledSwitch();
		}
		// An action matching none of the four cases does nothing beyond refreshing the fields
		// above.
		return super.onStartCommand(intent, flags, startId);
	}
	
	/*解锁界面处理*/
	private void onUserPresent(){
		/*如果解锁时最终模式不在前台，将会启动延时任务*/
		if (!isFinalModeOnTop(mContext)) {				
			Log.e(TAG,"FinalMode not Running");		
			// The home-key method is looked up by reflection on the window manager object's
			// runtime class; if it is missing or the call fails, the exception is only logged and
			// the delayed task below is still posted.
			try {
				//关闭home键过滤
				IWindowManager mWindowManagerservice = IWindowManager.Stub.asInterface(ServiceManager.getService(Context.WINDOW_SERVICE));
				Class<?> c = Class.forName(mWindowManagerservice.getClass().getName());
				Method method = c.getDeclaredMethod("enableFilterHomeKey", boolean.class);
				method.setAccessible(true);
				method.invoke(mWindowManagerservice, false);
			}catch (Exception e) {
				Log.e(TAG,"enableFilterHomeKey get exception:"+e);
			}
			
			// The task reads powerSavingManager again 2500 ms later and calls it without a check,
			// so it is only posted when the client exists now.
			if (powerSavingManager != null) {
				/*2.5s延时执行*/
				new Handler().postDelayed(new DelayedModeTask(this), 2500);
			}				
		}
	}
	
	/*处理开机自启动完成的广播接收器*/
	private void onBootComplete(){
		/*恢复模式*/
		restoreModes(mContext);
		/*如果用户上次退出时勾选了显示状态条*/
		startStatusBarService(mContext);
		int delta,nextindex;
		if(prefs.contains("alarmActionDate")) {
			String date = prefs.getString("alarmActionDate", "");
			String nowadaysDate = DateFormat.format("yyyyMMdd", Calendar.getInstance().getTime()).toString();
			int olddate = Integer.parseInt(date);
			int nowdate = Integer.parseInt(nowadaysDate);
			// delta is the number of days between the two yyyyMMdd dates. Each step advances the
			// ring and clears that slot: todayindex 2 and delta 2 clear battery0 and battery1 and
			// leave todayindex at 1.
			Calendar oldday = Calendar.getInstance(), today = Calendar.getInstance();
			// Splits the yyyyMMdd number into year, month and day; the month is reduced by one
			// because Calendar months start at zero.
			oldday.set(olddate / 10000, olddate / 100 % 100 - 1, olddate % 100);
			today.set(nowdate / 10000, nowdate / 100 % 100 - 1, nowdate % 100);
			// Both Calendars come from getInstance at almost the same moment, so setting only the
			// date leaves matching times of day; rounding the gap over 86400000 ms absorbs a
			// daylight-saving hour, and abs counts a stored date after today the same way.
			delta = Math.abs(Math.round((today.getTimeInMillis() - oldday.getTimeInMillis()) / 86400000f));
			nextindex = prefs.getInt("todayindex", 2);
			// With a delta of three or more every slot is cleared and the extra steps only move
			// todayindex further round, e.g. delta 4 from index 2 visits 0, 1, 2, 0 and ends at 0.
			for(int i = 1; i <= delta; i++) {
				nextindex = (nextindex + 1) % 3;
				if(prefs.contains("battery" + nextindex))
					prefsEditor.remove("battery" + nextindex);
			}
			prefsEditor.putInt("todayindex", nextindex);
			prefsEditor.commit();
		}else {
			// With no stored date the ring starts empty at todayindex 2, so the first advance, (2
			// + 1) % 3, lands on slot 0.
			prefsEditor.remove("battery0");
			prefsEditor.remove("battery1");
			prefsEditor.remove("battery2");
			prefsEditor.putInt("todayindex", 2);
			prefsEditor.commit();
		}
		// The battery alarm is scheduled on every boot, before any timed mode is applied.
		powerControl.scheduleBatteryAlarm(mContext);
		/*如果加载后分时模式开关打开*/
		if (switchState) {
			timeModeChecker = new TimePicker(mContext);	//构建分时模式启动对象
			timeModeChecker.getInTime();
			/*判断当前属于开始时段还是结束时段*/
			boolean state = timeModeChecker.getStatus(mContext);
			int outMode = prefs.getInt("outmodeint", -1);
			int inMode = prefs.getInt("inmodeint", -1);
			/*如果属于开始时段，根据开始时段模式进行模式调节*/
			if (state) {
				applyWorkingMode(mContext, inMode);
			/*如果属于结束时段，根据结束时段模式进行模式调节*/
			}else {
				applyWorkingMode(mContext, outMode);
			}
			timeModeChecker.setInTimeMode(mContext, inMode);
			timeModeChecker.setOutTimeMode(mContext, outMode);
		}
	}
	
	/*分时模式开关改变处理*/
	private void onSwitchNow(){
		timeModeChecker = new TimePicker(mContext);	//构建分时模式启动对象
		/*判断当前属于开始时段还是结束时段*/
		boolean state = timeModeChecker.getStatus(mContext);
		// With the switch off neither branch runs, so turning timed mode off leaves the current
		// settings untouched and sends no broadcast.
		if (switchState&&state){
			int inMode = prefs.getInt("inmodeint", -1);
			applyWorkingMode(mContext, inMode);
			timeModeChecker.setInTimeMode(mContext, inMode);
			sendBroadcast(switchTimeIntent);
		}
		if (switchState&&(!state)){
			int outMode = prefs.getInt("outmodeint", -1);
			applyWorkingMode(mContext, outMode);
			timeModeChecker.setOutTimeMode(mContext, outMode);
			sendBroadcast(switchTimeIntent);
		}
	}
	
	/*定时模式时间段改变处理*/
	private void onScheduledSwitch(){
		timeModeChecker = new TimePicker(mContext);
		// The new period's mode is applied only while neither extreme-mode activity instance
		// exists, so a running extreme mode keeps its settings; TimePicker still records the mode
		// either way.
		if ("intime".equals(launchMode)&&switchState) {
			int inMode = prefs.getInt("inmodeint", -1);
			if (FinalModeActivity.instance == null&&FinalModeTwoActivity.instance == null) {
				applyWorkingMode(mContext, inMode);
	    		sendBroadcast(switchTimeIntent);
			}
			timeModeChecker.setInTimeMode(mContext, inMode);
		}
		if ("outtime".equals(launchMode)&&switchState) {
			int outMode = prefs.getInt("outmodeint", -1);
			if (FinalModeActivity.instance == null&&FinalModeTwoActivity.instance == null) {
				applyWorkingMode(mContext, outMode);
	    		sendBroadcast(switchTimeIntent);
			}
			timeModeChecker.setOutTimeMode(mContext, outMode);
		}
	}
	
	/*判断最终模式是否位于前台，true:位于前台,false:不是最顶层*/
	private boolean isFinalModeOnTop(Context context){
		// getRunningTasks lists the most recent task first, so index below is each task's depth
		// from the top.
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningTaskInfo> info = am.getRunningTasks(100);
		List homeApps = getHomeApps(context);		//获取所有Home应用包名
		// ithome is the depth of the first task from a home app or from this app; an extreme-mode
		// base activity counts as on top only if it comes before that marker or no marker was
		// seen. Example: extreme then launcher returns true at index 0; launcher then extreme sets
		// ithome 0, index 1 is deeper, so both extreme activities are finished and false is
		// returned.
		int ithome = -1;
		int index = 0;
		for (ActivityManager.RunningTaskInfo tas : info) {
			Log.e(TAG,"info.baseActivity.getPackageName()="+ tas.baseActivity.getClassName() );
			String clss =   tas.baseActivity.getClassName();
			String package_name = tas.baseActivity.getPackageName();
			boolean isFinalModeActivity = false;	//用来标记当前Activity是否是最终模式
			// Tasks are matched by the class of their base activity only.
			if (clss.equals("com.syvovio.powersaving.FinalModeActivity") || clss.equals("com.syvovio.powersaving.FinalModeTwoActivity")) {
				isFinalModeActivity = true;
			}
			/*如果包名为HOME应用包名，记录该位置为HOME应用位置*/
			if (homeApps.contains(package_name)&&ithome == -1) {
				ithome = index;
				Log.e(TAG,"HomeorMainIndex = "+ ithome);
			}else if (isFinalModeActivity) {
				/*如果当前Activity为最终模式，判断是位于HOME应用之下还是之上*/
				if (ithome == -1 || index <= ithome) {
					return true;
				}/*如果位于HOME应用之下，结束最终模式的Activity，返回false*/
				else {
					if (FinalModeActivity.instance != null) {
						FinalModeActivity.instance.finish();
						Log.e(TAG,"FinalModeActivity finish");
					}
					if (FinalModeTwoActivity.instance != null) {
						FinalModeTwoActivity.instance.finish();
						Log.e(TAG,"FinalModeTwoActivity finish");
					}
					return false;
				}
				/*如果Activity所属application为本应用，设置对应标志位，以便跟HOME应用位置比较*/
			}else if (packageName.equals(package_name)&&ithome == -1) { 
				ithome = index ;
				Log.e(TAG,"HomeorMainIndex = "+ ithome);
			}
			index ++;
		}
		return false;
	}
	
	private List getHomeApps(Context context){
		// Collects the package of every activity answering a MAIN/HOME intent, keeping repeats
		// when a package has several; callers only use contains on it.
		List homeApps = new ArrayList();
		PackageManager packageManager = context.getPackageManager();
        Intent intent = new Intent(Intent.ACTION_MAIN);  
        intent.addCategory(Intent.CATEGORY_HOME);  
        
        List<ResolveInfo> resolveInfo = packageManager.queryIntentActivities(intent,  
        		PackageManager.MATCH_DEFAULT_ONLY);  
        for (ResolveInfo app : resolveInfo) {
        	homeApps.add(app.activityInfo.packageName);  
        	Log.e(TAG,"HOME APP:" + app.activityInfo.packageName);  
        } 
        return homeApps; 
	}
	
	/*启动状态条显示*/
	private void startStatusBarService(Context context){
		// The status bar service is only started when "StatusBar" is stored true; nothing is
		// stopped here when it is false.
		if (prefs.getBoolean("StatusBar", false)) {
			Intent startService = new Intent();
			startService.setAction("com.syvovio.powersaving.StatusBarShowService").setPackage("com.syvovio.powersaving");
			context.startService(startService);
		}
	}
	/**
	 * @param context
	 *            上下文环境
	 * @param mode
	 *            工作模式标记（1/2/3 对应高性能/低功耗/智能模式）
	 */
	public void applyWorkingMode(Context context, int mode) {
		// mode runs 1 to 3 and is stored zero-based, so high performance is saved as 0 and smart
		// mode as 2; restoreModes adds the one back.
		prefsEditor = prefs.edit();
		prefsEditor.putInt("WORKING MODE", mode - 1);
		prefsEditor.commit();
		customPrefs = context.getSharedPreferences("customdef",
				Context.MODE_PRIVATE);
		// Each service is tied to one key: the "IntelligentSave" flags control ScreenService and
		// the "LowPowerSave" flags LowPowerService, with customdef holding the wanted state and
		// pwrsav the current one.
		boolean customLowPowerSave = customPrefs.getBoolean("IntelligentSave", false);
		boolean customIntelligentSave = customPrefs.getBoolean("LowPowerSave", false);
		boolean workingIntelligentSave = prefs.getBoolean("IntelligentSave", false);
		boolean workingLowPowerSave = prefs.getBoolean("LowPowerSave", false);
		Intent intelligentSaveService = new Intent();
		Intent lowPowerSaveService = new Intent();
		lowPowerSaveService.setAction("com.syvovio.powersaving.LowPowerService").setPackage("com.syvovio.powersaving");
		intelligentSaveService.setAction("com.syvovio.powersaving.ScreenService").setPackage("com.syvovio.powersaving");
		// Brightness and timeout level are read before any change, so the power-level methods
		// receive the values in force now.
		int initialBrightness = powerControl.getBrightness(context, true);
		int initialSleepTime = powerControl.getScreenOffTimeoutLevel(context);
		/**
		 * 根据传过来的工作模式标记数值，进行对应的功率调节
		 */
		switch (mode) {
		/*高性能模式*/
		case 1:	
			powerControl.applyHighPowerLevel(context, initialBrightness,
					initialSleepTime, powerSavingManager);
			break;
		/*低功耗模式*/
		case 2:
			powerControl.applyLowPowerLevel(context, initialBrightness,
					initialSleepTime, powerSavingManager);
			// Low power mode forces both services on whatever customdef says, committing each flag
			// before starting its service; the customdef sync below is skipped for this mode.
			if (!workingIntelligentSave) {
				prefsEditor.putBoolean("IntelligentSave", true);
				prefsEditor.commit();
				context.startService(intelligentSaveService);
			}
			if (!workingLowPowerSave)
			{
				prefsEditor.putBoolean("LowPowerSave", true);
				prefsEditor.commit();
				context.startService(lowPowerSaveService);
			}
			break;
		/*智能模式*/
		case 3:		
			UserDefineMode modeApplier = new UserDefineMode(context,
					powerSavingManager);
			// Smart mode passes the client's current GPS status to UserDefineMode, so
			// powerSavingManager must be non-null here.
			modeApplier.setUserDefMode(context, powerSavingManager.getGpsStatus(), powerSavingManager);
			break;
		default:
			break;
		}
		
		// For every other mode, including unknown values, a service is started or stopped only
		// when its current flag differs from customdef, e.g. custom on and current off starts
		// ScreenService and stores true; matching states cause no service call.
		if (mode != 2) {
			/*根据定制项调节智能节电和自动节电开关状态*/
			if (customLowPowerSave && !workingIntelligentSave) {
				context.startService(intelligentSaveService);
				prefsEditor.putBoolean("IntelligentSave", true);
			}
			else if (!customLowPowerSave && workingIntelligentSave) {
				context.stopService(intelligentSaveService);
				prefsEditor.putBoolean("IntelligentSave", false);
			}
			if (customIntelligentSave && !workingLowPowerSave) {
				prefsEditor.putBoolean("LowPowerSave", true);
				context.startService(lowPowerSaveService);
			}
			else if (!customIntelligentSave && workingLowPowerSave) {
				prefsEditor.putBoolean("LowPowerSave", false);
				context.stopService(lowPowerSaveService);
			}
			prefsEditor.commit();
		}	
	}
	/**
	 * 恢复模式
	 */
	public void restoreModes(Context context) {
		// Only stored 0 and 1 are reapplied, as modes 1 and 2; smart mode (stored 2) and an unset
		// value are skipped, while a stored -2 passes and reaches applyWorkingMode's default case.
		int mode = prefs.getInt("WORKING MODE", -1);
		if (mode != -1 && mode < 2) {
			applyWorkingMode(context, mode + 1);
		}
		int finalmode = prefs.getInt("FINAL MODE", -1);
		// With extreme mode flagged at boot, the earlier state is restored and the flag cleared
		// right away, and FinalModeActivity is reopened 2500 ms later by DelayedFinalModeTask.
		if (finalmode == 1) {
			new Handler().postDelayed(new DelayedFinalModeTask(this), 2500);
			powerControl.restoreState(context, powerSavingManager);
			prefsEditor.putInt("FINAL MODE", new Integer(0));
			prefsEditor.commit();
		}
	}

	/**
	 * Runs 2.5 s after an unlock with extreme mode not in front: a mode left on is ended, the
	 * state from before it restored and the battery service's tools switched off.
	 */
	static class DelayedModeTask implements Runnable {
		private final BatteryProcessService service;

		DelayedModeTask(BatteryProcessService service) {
			this.service = service;
		}

		public void run() {
			// Extreme mode is only ended if it is still flagged when the task runs; the tool and
			// gray screen are switched off either way.
			if (service.prefs.getInt("FINAL MODE", 0) == 1) {
				service.powerControl.restoreState(service.mContext, service.powerSavingManager);
				service.prefsEditor.putInt("FINAL MODE", 0).commit();
			}
			service.powerSavingManager.setPowerSaveTool(false);
			service.powerSavingManager.enableGrayScreen(false);
		}
	}

	/** Reopens extreme mode after a restart that found it on. */
	static class DelayedFinalModeTask implements Runnable {
		private final BatteryProcessService service;

		DelayedFinalModeTask(BatteryProcessService service) {
			this.service = service;
		}

		public void run() {
			service.startActivity(new Intent(service, FinalModeActivity.class)
					.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
		}
	}
}
