/*
 * Builds a list of protected packages, then stops launcher apps or removes recent tasks that are
 * not on it, and picks a power-saving scene from the top app. initNotStopApp fills the shared
 * static mNotForceStop list. On first run it uses the installed input methods plus the built-in
 * mNotStopApp array and saves them to preferences; on later runs it uses every value stored in
 * that file. queryAppInfo collects launcher packages into mlistAppInfo, and killListApp passes
 * each one that isForceStop accepts to the battery client, so doCleanJob always queries before
 * killing. setPowerSavingScene creates mPowerControl, which the music and video scene setters
 * need.
 */
package com.syvovio.powersaving;

import android.app.ActivityManager;
import android.app.ActivityManager.MemoryInfo;
import android.app.ActivityManager.RecentTaskInfo;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.ActivityManager.RunningTaskInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.text.format.Formatter;
import android.util.Log;
import android.view.inputmethod.InputMethodInfo;
import android.view.inputmethod.InputMethodManager;

import com.syvovio.powersaving.util.AppInfo;
import com.syvovio.powersaving.util.PowerConsumptionControl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class OneShotSaving {
	private static final String TAG = "OneShotSaving";
	private Context mContext;
	/**
	 * Packages added to the protected list on the first-run path of initNotStopApp and written
	 * into the preferences file there.
	 */
	private String[] mNotStopApp = { "com.lqsoft.launcher",
			"com.lqsoft.launcher2", "com.lqsoft.launcher3.syvovio",
			"com.android.deskclock", "com.tencent.mobileqq", "com.tencent.mm",
			"com.tencent.qq", "com.tencent.qqpinyin", "com.cootek.smartinputv5",
			"com.sohu.inputmethod.sogou", "com.baidu.input",
			"com.iflytek.inputmethod", "com.android.phone",// 隐藏通话view
			"com.android.dialer",// 打电话的程序包名
			"com.android.contacts",// 万能电话程序包名
			"com.yunos.alicontacts",// 阿里云拨号程序包名
			"com.aliyun.homeshell",// 阿里云主界面
			"com.ulegender" };
	/**
	 * Static, so every instance shares it. initNotStopApp clears and refills it, and isForceStop,
	 * getProtectedAppNum and getNotDelCacheList read it. A package can appear twice when an input
	 * method is also in mNotStopApp.
	 */
	public static ArrayList<String> mNotForceStop = new ArrayList<String>();
	private PowerConsumptionControl mPowerControl;
	/**
	 * Set once at construction; isForceStop never lets this package be stopped.
	 */
	private String mAidlPkgName;
	/**
	 * Preferences file holding the protected list, where each package name is stored under itself
	 * as key, plus the "First" flag.
	 */
	private String mSharedPre;
	private InputMethodManager mImm;
	private List<InputMethodInfo> mListInput;
	/**
	 * Stop candidates, rebuilt by each queryAppInfo call and walked by killListApp.
	 */
	private ArrayList<AppInfo> mlistAppInfo;
	private final int BACK_SCENE = 1;// 后台播放音乐的场景
	private final int VIEW_SCENE = 2;// 前台为音视频或浏览器应用
	private final int OTHERSCENE = -1;// 正常场景
	/**
	 * Package and activity names joined with no separator. getSceneStatus tests it with contains,
	 * so any top package that appears as a substring of this text selects the video scene.
	 */
	private String mUsageApp = "com.tencent.qqlivecom.aliyun.videocom.aliyun.video.youkucom.qiyi.videotv.danmaku.bilicom.tudou.androidcom.youku.phonecom.tencent.mobileqqcom.tencent.mmcom.tencent.qqcom.UCMobile.main.UCMobilecom.tencent.mtt.MainActivitycom.android.ch.browser";

	public OneShotSaving(Context baseContext) {
		this.mSharedPre = "whiteNameList";
		mlistAppInfo = new ArrayList<AppInfo>();
		this.mContext = baseContext;
		// Must follow the mContext assignment, because getAidlPkgName reads mContext.
		this.mAidlPkgName = getAidlPkgName();
	}

	/**
	 * Same as the other constructor, but with a caller-chosen preferences file, so separate
	 * protected lists can live side by side.
	 */
	public OneShotSaving(Context baseContext, String sharedPre) {
		mlistAppInfo = new ArrayList<AppInfo>();
		this.mContext = baseContext;
		this.mSharedPre = sharedPre;
		this.mAidlPkgName = getAidlPkgName();
	}

	public String[] getmNotStopApp() {
		return this.mNotStopApp;
	}

	public String getAidlPkgName() {
		// Creates a throwaway PowerConsumptionControl on each call.
		PowerConsumptionControl powerCon = new PowerConsumptionControl();
		return powerCon.getAidlPkg(mContext);
	}

	/**
	 * The context argument is only used to reach the input method service; the preferences always
	 * come from mContext. "First" defaults to "yes", so an empty preferences file takes the
	 * first-run path.
	 */
	public void initNotStopApp(Context context) {
		SharedPreferences mPreference = mContext.getSharedPreferences(
				mSharedPre, Context.MODE_PRIVATE);
		Boolean nStopAppFirst = mPreference.getString("First", "yes").equals(
				"yes");
		// Clearing first makes the static list reflect only this call, not what earlier instances
		// loaded.
		mNotForceStop.clear();
		if (nStopAppFirst) { // 首次获取输入法列表
			SharedPreferences.Editor mPrefEditor = mPreference.edit();
			mPrefEditor.putString("First", "no");
			// 获取输入法列表
			mImm = (InputMethodManager) context
					.getSystemService(Context.INPUT_METHOD_SERVICE);
			mListInput = mImm.getInputMethodList();

			for (InputMethodInfo mInput : mListInput) {
				String mpkgname = mInput.getPackageName();
				// Key and value are both the package name, so the else branch can rebuild the list
				// from the values alone.
				mPrefEditor.putString(mpkgname, mpkgname);
				mNotForceStop.add(mpkgname);
			}
			for (String str : mNotStopApp) { // 手动添加的不关闭应用
				mPrefEditor.putString(str, str);
				mNotForceStop.add(str);
			}
			// commit writes synchronously, so the next call already sees "First" as "no" and takes
			// the load path.
			mPrefEditor.commit();
		} else {
			// 添加白名单列表
			Map<String, ?> prefmapcur = mPreference.getAll();
			for (String key : prefmapcur.keySet()) {
				// Each stored value is cast to String, so a non-string entry in this file would
				// throw ClassCastException.
				mNotForceStop.add((String) prefmapcur.get(key)); // 更新序列内容
			}
		}
	}

	/**
	 * Reports whether any launcher activity, including disabled ones, belongs to pkg. It scans the
	 * whole list without stopping at the first match.
	 */
	private boolean queryPkg(Context mContext, String pkg) {
		boolean isexist = false;
		Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
		mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);

		List<ResolveInfo> resolveInfos = mContext.getPackageManager()
				.queryIntentActivities(mainIntent,
						PackageManager.GET_DISABLED_COMPONENTS);

		for (ResolveInfo appinfos : resolveInfos) {
			String pkgName = appinfos.activityInfo.packageName;
			
			if (pkgName.equals(pkg)) {
				isexist = true;
			}
		}
		return isexist;
	}

	/**
	 * Builds one entry per launcher activity, sorted by display label, with label, icon and an
	 * explicit launch intent. A package with two launcher activities therefore yields two entries.
	 */
	public void queryAppInfo() {
		Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
		mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);

		PackageManager pm = mContext.getPackageManager();
		List<ResolveInfo> resolveInfos = pm
				.queryIntentActivities(
						mainIntent,
						PackageManager.GET_UNINSTALLED_PACKAGES);
		Collections.sort(resolveInfos, new ResolveInfo.DisplayNameComparator(pm));
		if (mlistAppInfo != null) {
			mlistAppInfo.clear();
			for (ResolveInfo appinfos : resolveInfos) {
				String activityName = appinfos.activityInfo.name;
				String pkgName = appinfos.activityInfo.packageName;
				String appLabel = appinfos.loadLabel(pm).toString();

				Drawable icon = appinfos.loadIcon(pm);

				// Create the intent to launch this application
				Intent launchIntent = new Intent();
				// An explicit component makes the intent start exactly this activity rather than
				// resolving again.
				launchIntent.setComponent(new ComponentName(pkgName,
						activityName));

				AppInfo appInfo = new AppInfo();
				appInfo.setAppLabel(appLabel);
				appInfo.setPkgName(pkgName);
				appInfo.setAppIcon(icon);
				appInfo.setActivityName(activityName);
				appInfo.setIntent(launchIntent);
				mlistAppInfo.add(appInfo);
			}
		}
	}

	/**
	 * Lighter rebuild used before stopping. It stores only package names, does no sorting, and
	 * leaves out the current foreground package so the app in use is not a kill candidate.
	 */
	public void queryAppInfo(String current_pkgname) {

		Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
		mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
		PackageManager pm = mContext.getPackageManager();
		List<ResolveInfo> resolveInfos = pm.queryIntentActivities(mainIntent,
				PackageManager.GET_UNINSTALLED_PACKAGES);

		if (mlistAppInfo != null) {
			mlistAppInfo.clear();
			for (ResolveInfo appinfos : resolveInfos) {
				String pkgName = appinfos.activityInfo.packageName;
				if (!pkgName.equals(current_pkgname)) {
					// 优酷在前台时不清理其宿主包
					if (pkgName.equals("com.aliyun.video")
							&& current_pkgname
									.equals("com.aliyun.video.youku")) {
						Log.e(TAG, "app pkg name is " + pkgName + " "
								+ current_pkgname + " sucess");
						// Skips the host package listed in the condition while its child package
						// is in front, so the host stays alive during playback.
						continue;
					}
					AppInfo appInfo = new AppInfo();
					appInfo.setPkgName(pkgName);
					mlistAppInfo.add(appInfo);
				}

			}
		}
	}

	public String formatSize(long size) {
		return Formatter.formatFileSize(mContext, size);
	}

	/**
	 * queryAppInfo must rebuild mlistAppInfo before killListApp walks it. Passing bIsListReady as
	 * true skips reloading the protected list and relies on an earlier initNotStopApp.
	 */
	public void doCleanJob(String current_pkgname, Boolean bIsListReady,
			BatteryClient batClient) {
		queryAppInfo(current_pkgname);
		killListApp(bIsListReady, batClient);
	}

	/**
	 * Always reloads the protected list before stopping.
	 */
	public void doCleanJob(String current_pkgname, BatteryClient batClient) {
		queryAppInfo(current_pkgname);
		killListApp(false, batClient);
	}

	/**
	 * Kills background processes for every package of each running process whose importance value
	 * is greater than IMPORTANCE_VISIBLE, meaning less important than visible. The protected list
	 * is not consulted. Any exception is only logged, so the pass may end part way.
	 */
	public void queryDelRunningApp() {
		try {
			String pkgName;
			ActivityManager am = (ActivityManager) mContext
					.getSystemService(Context.ACTIVITY_SERVICE);
			List<RunningAppProcessInfo> infoList = am.getRunningAppProcesses();
			if (infoList != null) {
				for (int i = 0; i < infoList.size(); ++i) {
					RunningAppProcessInfo appProcessInfo = infoList.get(i);
					if (appProcessInfo.importance > RunningAppProcessInfo.IMPORTANCE_VISIBLE) {
						String[] pkgList = appProcessInfo.pkgList;
						// A process can host several packages, so each one is passed on.
						for (int j = 0; j < pkgList.length; ++j) {
							pkgName = pkgList[j];
							am.killBackgroundProcesses(pkgName);
							Log.i(TAG, "am.killBackgroundProcesses(" + pkgName
									+ ")");
						}
					}
				}
			}

		} catch (Exception e) {
			Log.i(TAG, e.toString());
		}
	}

	public void killListApp(BatteryClient batClient) {
		killListApp(false, batClient);
	}

	/**
	 * Stops each listed package that isForceStop allows, through the battery client. With
	 * bIsListReady false the protected list is reloaded first. If queryAppInfo has not filled
	 * mlistAppInfo, nothing is stopped.
	 */
	public void killListApp(Boolean bIsListReady, BatteryClient batClient) {
		String pkgName;
		// 填充白名单
		if (!bIsListReady) {
			initNotStopApp(mContext);
		}
		for (AppInfo appinfo : mlistAppInfo) {
			if (isForceStop(appinfo.getPkgName())) {
				pkgName = appinfo.getPkgName();
				batClient.forceStopPackage(pkgName);
			}
		}
	}

	/**
	 * A package may be stopped only when it is not this app, not mAidlPkgName and not in
	 * mNotForceStop. A null packageName throws NullPointerException.
	 */
	private boolean isForceStop(String packageName) {
		if (!packageName.equals("com.syvovio.powersaving") // 清理管理不能自杀
				&& !packageName.equals(mAidlPkgName)
				&& !mNotForceStop.contains(packageName)) {
			return true;
		}
		return false;
	}

	/**
	 * Counts launcher activities rather than packages, so a protected package with two launcher
	 * activities counts twice. Expects mNotForceStop to be loaded already.
	 */
	public int getProtectedAppNum(Context context) { // 获得白名单应用的数量
		int mNotStopAppNum = 0;
		Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
		mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
		List<ResolveInfo> resolveInfos = context.getPackageManager()
				.queryIntentActivities(mainIntent, 0);
		for (ResolveInfo appinfos : resolveInfos) {
			String pkgName = appinfos.activityInfo.packageName;
			if (mNotForceStop.contains(pkgName)) { // 在白名单中
				mNotStopAppNum++;
			}
		}
		return mNotStopAppNum;
	}

	/**
	 * Returns the available memory in bytes; formatSize turns it into display text.
	 */
	public long getAvailMemory(Context context) {
		// 获取android当前可用内存大小
		ActivityManager am = (ActivityManager) context
				.getSystemService(Context.ACTIVITY_SERVICE);
		MemoryInfo mi = new MemoryInfo();
		am.getMemoryInfo(mi);
		return mi.availMem;
	}

	/**
	 * Removes recent tasks, except the current home activity. A task is kept when its package is
	 * this app, equals string (the package in use), is the host package while its child is in
	 * front, or, when isRvProtected is true, is rejected by isForceStop. If the task package or
	 * string is null, the task is removed without those checks. For example, with isRvProtected
	 * false, a task of any other non-home package is removed even when it is on the protected
	 * list.
	 */
	public void cleanRecentTasks(List<RecentTaskInfo> mRecentTasks,
			String string, Boolean isRvProtected ,BatteryClient batClient){
		if (mRecentTasks != null) {
			int numTasks = mRecentTasks.size();
			Log.e(TAG, "numTasks:" + numTasks);
			PackageManager pm = mContext.getPackageManager();
			// Resolved once here and reused for every task, so isCurrentHomeActivity does not
			// resolve again per task.
			final ActivityInfo homeInfo = new Intent(Intent.ACTION_MAIN)
					.addCategory(Intent.CATEGORY_HOME).resolveActivityInfo(pm,
							0);
			for (int i = 0; i < numTasks; ++i) {
				final RecentTaskInfo recentInfo = mRecentTasks.get(i);
				final Intent intent = new Intent(recentInfo.baseIntent);
				// When set, origActivity replaces the base intent's component, so the home and
				// package checks use the component the task was started with.
				if (recentInfo.origActivity != null) {
					intent.setComponent(recentInfo.origActivity);
				}
				// 不能关闭主界面
				if (!isCurrentHomeActivity(intent.getComponent(), homeInfo)) {
					String mPackageName = intent.getComponent()
							.getPackageName();
					if (mPackageName == null || string == null
							|| (!mPackageName.equals(mContext.getPackageName()) // 清理管理不能自杀
									&& !mPackageName.equals(string)
									&& (!mPackageName
											.equals("com.aliyun.video") || !string
											.equals("com.aliyun.video.youku")) && (!isRvProtected || isForceStop(mPackageName)))) {

						batClient.removeTask(recentInfo.persistentId);
					}
				}
			}
		}
	}

	/**
	 * Variant for the dialing screen. Tasks of the two dialer packages are kept, and so is the
	 * first other task in the list. Later non-home tasks are removed only when they are not this
	 * app and isForceStop allows it. For tasks [dialer, A, B], the dialer and A are kept, and B is
	 * removed if it is not protected.
	 */
	public void cleanRecentTasksDial(List<RecentTaskInfo> mRecentTasks, BatteryClient batClient) {
		if (mRecentTasks != null) {
			int numTasks = mRecentTasks.size();
			Log.e(TAG, "numTasks:" + numTasks);
			boolean hasPkg = false;
			PackageManager pm = mContext.getPackageManager();
			final ActivityInfo homeInfo = new Intent(Intent.ACTION_MAIN)
					.addCategory(Intent.CATEGORY_HOME).resolveActivityInfo(pm,
							0);
			for (int i = 0; i < numTasks; ++i) {
				final RecentTaskInfo recentInfo = mRecentTasks.get(i);
				final Intent intent = new Intent(recentInfo.baseIntent);
				if (recentInfo.origActivity != null) {
					intent.setComponent(recentInfo.origActivity);
				}
				Log.e(TAG,
						recentInfo.id + ":"
								+ intent.getComponent().getPackageName());

				// 不能关闭拨号界面
				if (intent.getComponent().getPackageName()
						.equals("com.yunos.alicontacts")
						|| intent.getComponent().getPackageName()
								.equals("com.android.incallui")) {
					// 跳过拨号界面
				} else if (!hasPkg) {
					// 跳过首个非拨号任务
					hasPkg = true;
				} else if (!isCurrentHomeActivity(intent.getComponent(),
						homeInfo)) {
					String mPackageName = intent.getComponent()
							.getPackageName();
					if (!mPackageName.equals(mContext.getPackageName()) // 清理管理不能自杀
							&& isForceStop(mPackageName)) {
						batClient.removeTask(recentInfo.persistentId);
					}
				}
			}
		}
	}

	/**
	 * Compares both package and class with the resolved home activity. It resolves again when the
	 * caller passes null and returns false when nothing resolves.
	 */
	private boolean isCurrentHomeActivity(ComponentName component,
			ActivityInfo homeInfo) {
		if (homeInfo == null) {
			final PackageManager pm = mContext.getPackageManager();
			homeInfo = new Intent(Intent.ACTION_MAIN).addCategory(
					Intent.CATEGORY_HOME).resolveActivityInfo(pm, 0);
		}
		return homeInfo != null && homeInfo.packageName.equals(component.getPackageName())
				&& homeInfo.name.equals(component.getClassName());
	}

	/**
	 * Collects packages whose cache should be kept: the top package of each of up to 100 running
	 * tasks, if protected, plus curPKG unless it is empty. A package running in several tasks is
	 * added once per task. Passing isInitWhiteNameList as false reloads the protected list first.
	 */
	public List<String> getNotDelCacheList(Context context, String curPKG,
			boolean isInitWhiteNameList) {

		List<String> NotDelCacheList = new ArrayList<String>();
		if (!isInitWhiteNameList) {
			this.initNotStopApp(context);
		}
		ActivityManager mActivityManager = (ActivityManager) context
				.getSystemService(Context.ACTIVITY_SERVICE);
		List<RunningTaskInfo> runningList = mActivityManager.getRunningTasks(100);
		for (RunningTaskInfo info : runningList) {
			String PkgName = info.topActivity.getPackageName();
			if (OneShotSaving.mNotForceStop.contains(PkgName)) {
				NotDelCacheList.add(PkgName);
			}
		}
		if (!"".equals(curPKG) && !NotDelCacheList.contains(curPKG)) {
			NotDelCacheList.add(curPKG);
		}
		return NotDelCacheList;
	}

	/**
	 * Returns the battery client's usage-stats string unchanged after logging it; any exception
	 * from the client propagates.
	 */
	public String getProcessNew(Context context,BatteryClient batClient) throws Exception {
		String str = batClient.getUsageStatsService();
		Log.e(TAG, "getprocessnew str:"+str);
		return str;
	}

	public void setPowerSavingScene(BatteryClient batClient,String mTopAppPKG) {
		// A fresh instance is made on each call before getSceneStatus, which reads music status
		// from it.
		mPowerControl = new PowerConsumptionControl(mContext,batClient);
		int mScene = getSceneStatus(batClient,mTopAppPKG);
		// The normal scene falls to default and changes nothing.
		switch (mScene) {
		case BACK_SCENE:
			setMusicScene(batClient);
			break;
		case VIEW_SCENE:
			setVedioScene(batClient);
			break;
		default:
			break;
		}
	}

	/**
	 * Needs mPowerControl from setPowerSavingScene; any exception, including a null mPowerControl,
	 * is caught and only logged.
	 */
	public void setMusicScene(BatteryClient batClient) {
		try {
			mPowerControl.writeCpuGovernor(true);// 运行模式为：低频固定
			Log.e(TAG, "setMusicScene is ok");
		} catch (Exception e) {
			Log.e(TAG, "setVedioScene is fail");
		}
	}

	/**
	 * Sets video brightness, then the governor. Exceptions are swallowed without logging, so a
	 * failure in the first step leaves the second undone.
	 */
	public void setVedioScene(BatteryClient batClient) {
		try {
			mPowerControl.startVedioBrightness(mContext);// 启动视屏亮度模式
			mPowerControl.writeCpuGovernor(true);// 运行模式为：低频固定
			Log.e(TAG, "setVedioScene is ok and light is "
					+ mPowerControl.getBrightStatus(mContext, false));
		} catch (Exception e) {
		}
	}

	/**
	 * The video scene takes priority: a non-empty top package found in mUsageApp returns
	 * VIEW_SCENE before music status is checked. Only if neither applies is OTHERSCENE returned.
	 */
	private int getSceneStatus(BatteryClient batClient,String mTopAppPKG) {
		int status = OTHERSCENE;
		if (!"".equals(mTopAppPKG) && mUsageApp.contains(mTopAppPKG)) {
			return VIEW_SCENE;
		}

		if (mPowerControl.getMusicStatus()) {

			return BACK_SCENE;
		}

		return status;
	}
}
