package com.syvovio.powersaving.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.pm.ResolveInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.syvovio.powersaving.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.concurrent.Executor;

/**
 * Each launch toggles between hiding and restoring app entries. "SPreferHiorSh" in "pwrsav" picks
 * the direction, and "SPreferIsrunning" stops a second toggle while one is still inside its
 * 5-second window.
 */
public class HideLogoActivity extends Activity {

	private Dialog dialog;
	private SharedPreferences mSharedPreference,mSPreferIsrunning;
	private Editor mEditor,mEditorIsrun;
	private PackageManager pm;
	private ArrayList<String> mComonenNamelist = new ArrayList<String>();
	private String[] mStopAppPname = {"com.android.email",
			"com.android.ch.browser", "com.android.ch.browser"};
	private String POWERSAVING_PKGNAME = "com.syvovio.powersaving";
	private String POWERSAVING_ACTIVITYNAME = "com.syvovio.powersaving.view.MainActivity";
	private ComponentName mcpname = null;
	private Runnable mRunnable0 = new Runnable() {
		@Override
		public void run() {
			hishok();
			// hishok commits before message 0 is sent, and message 0 dismisses the dialog and
			// finishes.
			mHandler.sendEmptyMessage(0);
		}
	};

	/**
	 * Runs 5000 ms after a toggle. It sets "SPreferIsrunning" back to true so the next launch can
	 * toggle the other way.
	 */
	private void hishok() {
		mEditorIsrun.putBoolean("SPreferIsrunning", true);
		mEditorIsrun.commit();
	}

	Handler mHandler = new Handler(){
		@Override
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			dialog.dismiss();
			finish();
		}
	};

	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		mSharedPreference = getSharedPreferences("pwrsavfms",
				Context.MODE_PRIVATE);
		mEditor = mSharedPreference.edit();
		mSPreferIsrunning = getSharedPreferences("pwrsav",
				Context.MODE_PRIVATE);
		mEditorIsrun = mSPreferIsrunning.edit();
		// Both keys default to true when absent, so the first launch takes the hide path. A false
		// "SPreferIsrunning" left by a process that ended inside the window does not count.
		boolean isRunning = mSPreferIsrunning.getBoolean("SPreferIsrunning", true)
				|| mSPreferIsrunning.getInt("SPreferIsrunningPid", -1) != android.os.Process.myPid();
		boolean isshowed = mSPreferIsrunning.getBoolean("SPreferHiorSh", true);
		pm = getPackageManager();
		mcpname = new ComponentName(POWERSAVING_PKGNAME, POWERSAVING_ACTIVITYNAME);
		
		// When isRunning is false, nothing is shown and the activity is not finished.
		if (isRunning) {
			// This is committed before the timer starts, so a relaunch during the 5-second window
			// skips this block.
			mEditorIsrun.putBoolean("SPreferIsrunning", false);
			mEditorIsrun.putInt("SPreferIsrunningPid", android.os.Process.myPid());
			if (isshowed) {
				mEditorIsrun.putBoolean("SPreferHiorSh", false);
				setPowerSavingEnable(PackageManager.COMPONENT_ENABLED_STATE_DISABLED);
				systemDialog(R.string.wait_hide);
				// AqThirdApp must run before HideLogo, because HideLogo only walks the list
				// AqThirdApp fills.
				AqThirdApp();
				HideLogo();
			} else {
				mEditorIsrun.putBoolean("SPreferHiorSh", true);
				setPowerSavingEnable(PackageManager.COMPONENT_ENABLED_STATE_DEFAULT);
				systemDialog(R.string.wait_show);
				ShowLogo();
			}
			mEditorIsrun.commit();
			// The enable and disable calls run on background threads and are not awaited; the
			// dialog simply closes after 5000 ms.
			mHandler.postDelayed(mRunnable0, 5000);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Runs on AsyncTask's shared pool. DONT_KILL_APP keeps this process alive while its own
	 * MainActivity component is switched.
	 */
	private void setPowerSavingEnable(final int status) {
		Executor executor = AsyncTask.THREAD_POOL_EXECUTOR;
		executor.execute(new Runnable() {
			
			@Override
			public void run() {
				pm.setComponentEnabledSetting(mcpname, status, PackageManager.DONT_KILL_APP);
			}
		});
	}
	/**
	 * 修改系统的Dialog 使其能在所有界面显示，破解系统的Dialog风格
	 * 
	 * @param id
	 */
	private void systemDialog(int id) {
		View view = View.inflate(this, R.layout.hide_layout, null);
		/* 根据调用者传递的字符显示的文本再界面显示 */
		TextView mText = (TextView) view.findViewById(R.id.hdsh);
		mText.setText(id);
		// 获取一个Dialog的构造器
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		dialog = builder.create();// 创建Dialog
		dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);// 设置窗口类型为系统提示窗口
		dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_BLUR_BEHIND);// 设置模式，后台模糊
		dialog.setCancelable(false);// 设置Dialog无法被返回键取消
		dialog.show();// 加载显示Dialog
		// setContentView is called after show() so that the custom view replaces the layout
		// AlertDialog installs when it is created.
		dialog.setContentView(view);// 显示自定义的view
	}

	/**
	 * Walks every activity that resolves ACTION_MAIN, so one package can be added once per
	 * matching activity. The preferences collapse repeats, because key and value are both the
	 * package name.
	 */
	@SuppressWarnings("deprecation")
	private void AqThirdApp() {
		Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);

		List<ResolveInfo> resolveInfos = pm.queryIntentActivities(mainIntent, 0);
		for (ResolveInfo appinfos : resolveInfos) {
			String pkgName = appinfos.activityInfo.packageName;
			Log.e("wydong", "wydong pkgName:"+pkgName);
			if (!pkgName.equals("com.syvovio.powersaving")) {
				PackageInfo mPackageInfo = null;
				int res =0;
				try {
					mPackageInfo = pm.getPackageInfo(pkgName,0);
				} catch (NameNotFoundException e1) {
					e1.printStackTrace();
					continue;
				}
				// System apps are skipped here. The mStopAppPname entries below are added without
				// this check.
				if ((mPackageInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) > 0) {
					continue;
				}
				res = pm.getApplicationEnabledSetting(pkgName);
				// Only DEFAULT or ENABLED packages are recorded, so apps that were already
				// disabled stay disabled after ShowLogo.
				if (res != PackageManager.COMPONENT_ENABLED_STATE_DEFAULT
						&& res != PackageManager.COMPONENT_ENABLED_STATE_ENABLED) {
					continue;
				}
				mComonenNamelist.add(pkgName);
				mEditor.putString(pkgName, pkgName);
				mEditor.commit();
			}
		}
		for (int i = 0; i < mStopAppPname.length; i++) {
			int res;
			// A listed package that isn't installed is skipped.
			try {
				res = pm.getApplicationEnabledSetting(mStopAppPname[i]);
			} catch (IllegalArgumentException e) {
				continue;
			}
			if (res != PackageManager.COMPONENT_ENABLED_STATE_DEFAULT
					&& res != PackageManager.COMPONENT_ENABLED_STATE_ENABLED) {
				continue;
			}
			mComonenNamelist.add(mStopAppPname[i]);
			mEditor.putString(mStopAppPname[i], mStopAppPname[i]);
			mEditor.commit();
		}
	}
	
	/**
	 * Starts one thread per package, and completion order is not fixed. Flags 0 means
	 * DONT_KILL_APP is not set.
	 */
	private void HideLogo() {
		for (final String mpkg : mComonenNamelist) {
			new Thread() {
				@Override
				public void run() {
					pm.setApplicationEnabledSetting(mpkg,
							PackageManager.COMPONENT_ENABLED_STATE_DISABLED, 0);
				}
			}.start();
		}
	}

	/**
	 * Restores only the packages recorded in "pwrsavfms" that are still DISABLED. Restored entries
	 * stay in the preferences.
	 */
	private void ShowLogo() {
		Map<String, ?> all = mSharedPreference.getAll();
		final ArrayList<String> notExist = new ArrayList<String>();
		for (Entry<String, ?> entry : all.entrySet()) {
			final String value_PkgName = (String) entry.getValue();
			try {
				if (pm.getApplicationEnabledSetting(value_PkgName) != PackageManager.COMPONENT_ENABLED_STATE_DISABLED) {
					continue;
				}
			} catch (Exception e) {
				notExist.add(value_PkgName);
				continue;
			}
			new Thread() {
				@Override
				public void run() {
					pm.setApplicationEnabledSetting(value_PkgName,
							PackageManager.COMPONENT_ENABLED_STATE_DEFAULT, 0);
				}
			}.start();
		}
		for (String mstring : notExist) {
			mEditor.remove(mstring);
		}
		mEditor.commit();
	}

}
