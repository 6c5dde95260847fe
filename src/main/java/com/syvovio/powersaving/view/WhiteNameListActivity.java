/*
 * Shows every launcher activity as a row with an icon, a label and a checkbox, where a row is
 * checked when its package name is in the list shared with OneShotSaving. onCreate picks a mode
 * from the intent's "Activity" extra, then loads and sorts the apps on a worker thread, and
 * mHandler fills the adapter once loading ends. Tapping a row or its checkbox adds or removes that
 * package in the shared list. Each onPause rewrites the chosen preference file from that list and
 * asks BatteryClient to enable notifications for each entry.
 */
package com.syvovio.powersaving.view;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.syvovio.powersaving.BatteryClient;
import com.syvovio.powersaving.OneShotSaving;
import com.syvovio.powersaving.R;
import com.syvovio.powersaving.util.AppInfo;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

public class WhiteNameListActivity extends Activity {

	private static final String TAG = "WhiteNameListActivity";
	/**
	 * Built in onCreate with mHandler, and used in saveWhiteNameList to enable notifications for
	 * each listed entry.
	 */
	private BatteryClient mBatClient;
	private ListView listView;
	private customAdapter adapter;
	private ProgressDialog progressDialog;
	/**
	 * Id passed to showDialog and matched in onCreateDialog; it is a different id space from the
	 * handler's message codes.
	 */
	private final int PROGRESS_DIALOG_ID = 1;
	private final static int SHOW_WAITING_DLG = 2;
	private SharedPreferences mPreference;
	private static final int BAT_CLIENT_IS_STAND_BY = 5;
	private Integer mAppNum = 0;
	/**
	 * Holds a reference to the static OneShotSaving list rather than a copy, so checks made here
	 * change that list directly.
	 */
	private final ArrayList<String> mNForceStop = OneShotSaving.mNotForceStop;
	private TextView tvTitle;
	/**
	 * The hidden names are joined with no separator, and queryAppInfo tests pkgName with
	 * String.contains; with the default value, this app's own package is skipped.
	 */
	private String mHideApp = "com.syvovio.powersaving";
	private ArrayList<AppInfo> mList;
	private String mSharedPre = "whiteNameList";

	private Boolean mDeskAppFirst = false;
	private LinearLayout mSettingback;
	/**
	 * Set only on the main thread by the data-ready message, and read there to decide whether the
	 * delayed waiting dialog is still needed.
	 */
	private boolean isDataReady = false;
	private TextView mWhiteNameSum;
	/**
	 * Used for preferences, the package manager and BatteryClient; the no-argument constructor
	 * points it at the activity itself.
	 */
	private Context mContext;
	private String mFrom;

	public WhiteNameListActivity() {
		super();
		this.mContext = this;
	}

	public WhiteNameListActivity(Context context) {
		super();
		this.mContext = context;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.e(TAG, "onCreate()");
		mBatClient = BatteryClient.getInstance(mContext, mHandler);
		this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		setContentView(R.layout.white_name_list);
		ActionBar actionBar = getActionBar();
		if (actionBar != null) {
			actionBar.setDisplayShowCustomEnabled(true);
			LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View v = inflater.inflate(R.layout.title, null);
			ActionBar.LayoutParams layout = new ActionBar.LayoutParams(
					ActionBar.LayoutParams.MATCH_PARENT,
					ActionBar.LayoutParams.MATCH_PARENT);
			actionBar.setCustomView(v, layout);
			tvTitle = (TextView) v.findViewById(R.id.title_text);
			tvTitle.setText(R.string.white_name_list);
		}

		mWhiteNameSum = (TextView) findViewById(R.id.name_tips);
		listView = (ListView) findViewById(R.id.listview);
		mSettingback = (LinearLayout) findViewById(R.id.set_back);
		mSettingback.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		// Must run before getAppStats, because it sets mHideApp and mDeskAppFirst, which
		// queryAppInfo reads on the worker thread.
		modActivity();
		getAppStats();
		adapter = new customAdapter();
		// The adapter is set only after the worker starts, but this is safe, because mHandler
		// processes message 1 on the main thread only after onCreate returns.
		listView.setAdapter(adapter);
	}

	private void modActivity() {
		// The starting intent must carry extras with a non-null "Activity" string, since mFrom is
		// dereferenced here, in mHandler and in modCheckBoxState.
		mFrom = this.getIntent().getExtras().getString("Activity");
		if (mFrom.equals("CustomActivity")) {
			tvTitle.setText(R.string.safe_power_applist);
			mWhiteNameSum.setText(R.string.safe_power_listsum);
			mHideApp += "com.aliyun.homeshell";
			mHideApp += "com.android.dialer";
			mHideApp += "com.yunos.alicontacts";

			// 排除常用的几个必须运行的app。
			mHideApp += "com.android.phone";
			mHideApp += "com.android.systemui";
			mSharedPre = "safepower";
			mPreference = mContext.getSharedPreferences(mSharedPre,
					Context.MODE_PRIVATE);

			// True when the stored value is "yes" or missing; saveWhiteNameList writes "no", so
			// after the first pause this becomes false.
			mDeskAppFirst = mPreference.getString("DeskAppFirst", "yes")
					.equals("yes");
		} else
			mPreference = mContext.getSharedPreferences(mSharedPre,
					Context.MODE_PRIVATE);

	}

	private void getAppStats() {
		// 50ms后显示等待框
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				mHandler.sendEmptyMessage(SHOW_WAITING_DLG);
			}
		}, 50);

		new Thread() {
			public void run() {
				// The list is shared with the main thread, which saves it when the screen pauses.
				synchronized (mNForceStop) {
					mList = queryAppInfo(true);
					// 对数据源进行排序，优先显示禁止杀死应用
					Collections.sort(mList, new Comparator<AppInfo>() {
						@Override
						public int compare(AppInfo left, AppInfo right) {

							boolean bNoStop1 = mNForceStop.contains(left
									.getPkgName());
							boolean bNoStop2 = mNForceStop.contains(right
									.getPkgName());

							// Within each group (checked or unchecked), labels are ordered by
							// Chinese-locale collation; a checked row against an unchecked one
							// returns -1 and is never compared by label.
							Collator myCollator = Collator
									.getInstance(Locale.CHINA);
							if (bNoStop1) {
								// 拥有禁止杀死标记，需要过滤到前面显示,left排到前面(-1)
								if (bNoStop2)
									return myCollator.compare(left.getAppLabel(),
											right.getAppLabel());
								else
									return -1;
							} else {
								// 非禁止杀死应用按名称排序
								if (bNoStop2)
									return 1;
								else
									return myCollator.compare(left.getAppLabel(),
											right.getAppLabel());
							}
						}
					});
				}
				// Message 1 means the data is ready; mList was assigned above on this worker
				// thread, and the handler reads it on the main thread.
				mHandler.sendEmptyMessage(1);
			}
		}.start();
	}

	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case SHOW_WAITING_DLG:
				if (!isDataReady)
					showDialog(PROGRESS_DIALOG_ID);
				break;
			case 1:
				// Skips view updates when the activity is already closing.
				if (!isFinishing()) {
					// progressDialog stays null when the list loaded before the waiting message
					// was handled, because onCreateDialog then never ran.
					if (progressDialog != null)
						progressDialog.dismiss();
					// 更新数据源，刷新列表
					isDataReady = true;
					adapter.setData(mList);

					// Only the default mode shows a live count; CustomActivity mode keeps the
					// fixed text set in modActivity.
					if (!mFrom.equals("CustomActivity")) {
						mAppNum = getProtectedAppNum();
						mWhiteNameSum.setText(String.valueOf(mAppNum)
								+ getString(R.string.white_name_tips));
					}
				}
				break;
			default:
				break;
			}

		};
	};

	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		case PROGRESS_DIALOG_ID:
			// Kept in a field so mHandler can dismiss it once data arrives.
			progressDialog = new ProgressDialog(this);
			progressDialog.setMessage(getString(R.string.waitplease));
			dialog = progressDialog;
			break;
		}
		return dialog;
	}

	@Override
	protected void onPause() {
		super.onPause();
		saveWhiteNameList();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Called on every pause, so the preference file always mirrors the current list.
	 */
	private void saveWhiteNameList() {
		// 保存列表
		Editor mPrefEditor = mPreference.edit();
		// 清除全部数据
		mPrefEditor.clear();
		synchronized (mNForceStop) {
			int mLength = mNForceStop.size();
			for (int n = 0; n < mLength; n++) {
				mPrefEditor.putString(mNForceStop.get(n),
						mNForceStop.get(n));

				mBatClient.setNotificationEnabled(mNForceStop.get(n), true);
			}
		}
		mPrefEditor.putString("DeskAppFirst", "no");
		mPrefEditor.putString("First", "no");
		// commit writes synchronously, so the file is updated before onPause returns.
		mPrefEditor.commit();
	}

	/**
	 * With mQuery false, nothing is added and an empty list is returned; a package with several
	 * launcher activities yields one entry per activity.
	 */
	private ArrayList<AppInfo> queryAppInfo(boolean mQuery) {
		PackageManager pm = null;
		ArrayList<AppInfo> mlistAppInfo = null;
		Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
		mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
		pm = mContext.getPackageManager();
		// queryIntentActivities 获取系统中所有的带有Category_lanUCher的Activity
		mlistAppInfo = new ArrayList<AppInfo>();
		List<ResolveInfo> resolveInfos = pm.queryIntentActivities(mainIntent, 0);
		Log.e(TAG, "onCreate queryAppInfo time : " + System.currentTimeMillis());
		for (ResolveInfo appinfos : resolveInfos) {
			// 获取到包名
			String pkgName = appinfos.activityInfo.packageName;
			if (mHideApp.contains(pkgName))
				continue;
			if (mQuery) {
				// 获取到应用程序的label
				String appLabel = appinfos.loadLabel(pm).toString();
				// 获取到应用程序的图标
				Drawable icon = appinfos.loadIcon(pm);
				AppInfo appInfo = new AppInfo();
				appInfo.setAppLabel(appLabel);
				appInfo.setPkgName(pkgName);
				appInfo.setAppIcon(icon);
				if (mDeskAppFirst)
					mNForceStop.add(appInfo.getAppLabel());
				mlistAppInfo.add(appInfo);
			}
		}
		Log.e(TAG, "onCreate queryAppInfo EndTime : " + System.currentTimeMillis());
		return mlistAppInfo;
	}

	private boolean isSystemApp(ResolveInfo resolveInfo) {
		String packageName = resolveInfo.activityInfo.packageName;
		boolean mSysApp = (resolveInfo.activityInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0;
		if (!mSysApp)
			return false;
		else
			return rejectSystemApp(packageName);
	}

	private boolean rejectSystemApp(String pkgName) {
		return !"com.UCMobile".equalsIgnoreCase(pkgName)
				&& !"com.aliyun.wireless.vos.appstore"
						.equalsIgnoreCase(pkgName);
	}

	/**
	 * Counts launcher activities, not packages, and does not apply mHideApp. A package with two
	 * launcher activities that is in the list adds 2.
	 */
	private int getProtectedAppNum() {
		int mNotStopAppNum = 0;
		Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
		mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
		PackageManager pm = mContext.getPackageManager();
		// queryIntentActivities 获取系统中所有的带有Category_lanUCher的Activity
		List<ResolveInfo> resolveInfos = pm.queryIntentActivities(mainIntent, 0);
		for (ResolveInfo appinfos : resolveInfos) {
			String pkgName = appinfos.activityInfo.packageName;
			if (mNForceStop.contains(pkgName))
				++mNotStopAppNum;
		}
		return mNotStopAppNum;
	}

	class customAdapter extends BaseAdapter {
		private LayoutInflater inflater = LayoutInflater
				.from(WhiteNameListActivity.this);
		private ArrayList<AppInfo> list;

		public void setData(ArrayList<AppInfo> list) {
			// The list object is taken as is, not copied; getCount and getItem treat null as
			// empty.
			this.list = list;
			notifyDataSetInvalidated();
		}

		@Override
		public int getCount() {
			return list == null ? 0 : list.size();
		}

		@Override
		public Object getItem(int position) {
			return list == null ? null : list.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			final AppInfo appinfo = (AppInfo) getItem(position);
			Holder holder;
			// Inflated rows cache their child views in a Holder stored as the view tag, so
			// recycled rows skip findViewById.
			if (convertView == null) {
				holder = new Holder();
				convertView = inflater.inflate(R.layout.white_name_item, null);
				holder.convertView = (LinearLayout) convertView
						.findViewById(R.id.convertView);
				holder.appIcon = (ImageView) convertView
						.findViewById(R.id.appIcon);
				holder.appName = (TextView) convertView
						.findViewById(R.id.appName);
				holder.txtProgress = (TextView) convertView
						.findViewById(R.id.txtProgress);
				holder.appCheckBox = (CheckBox) convertView
						.findViewById(R.id.checkbox);
				convertView.setTag(holder);
			} else {
				holder = (Holder) convertView.getTag();
			}
			// Listeners are set again on every call because recycled rows move between positions,
			// and each listener must capture this position's appinfo.
			holder.appCheckBox.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					modCheckBoxState(appinfo);
				}
			});
			holder.convertView.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					modCheckBoxState(appinfo);
				}
			});
			holder.appName.setText(appinfo.getAppLabel());
			holder.appIcon.setImageDrawable(appinfo.getIcon());

			// The checked state comes from the shared list, not from the AppInfo's own checkbox
			// field, so it stays right after recycling.
			holder.appCheckBox.setChecked(getCheckedState(appinfo));
			return convertView;
		}

		private boolean getCheckedState(AppInfo appinfo) {
			return mNForceStop.contains(appinfo.getPkgName());
		}

		/**
		 * Toggles the package's membership in the shared list, then redraws the rows and refreshes
		 * the count.
		 */
		private void modCheckBoxState(AppInfo appinfo) {
			String mpkgName = appinfo.getPkgName();
			String mAppName = appinfo.getAppLabel();
			if (mNForceStop.contains(mpkgName)) {
				mNForceStop.remove(mpkgName);
				mNForceStop.add(mAppName);
				if (mpkgName.equals("com.android.deskclock"))
					Toast.makeText(WhiteNameListActivity.this,
							R.string.warning_whitenamelist_deskclock,
							Toast.LENGTH_LONG).show();
				appinfo.setCheckBoxState(false);
			} else {
				mNForceStop.add(mpkgName);
				mNForceStop.remove(mAppName);
				appinfo.setCheckBoxState(true);
			}
			// Redraws the visible rows so each checkbox reads the updated list through
			// getCheckedState.
			notifyDataSetChanged();

			if (!mFrom.equals("CustomActivity")) {
				mAppNum = getProtectedAppNum();
				mWhiteNameSum.setText(String.valueOf(mAppNum)
						+ getString(R.string.white_name_tips));
			}
		}
	}

	/**
	 * Per-row view cache kept in the row's tag by getView.
	 */
	class Holder {
		LinearLayout convertView;
		ImageView appIcon;
		TextView appName;
		TextView txtProgress;
		CheckBox appCheckBox;
		ProgressBar progress;
	}
}
