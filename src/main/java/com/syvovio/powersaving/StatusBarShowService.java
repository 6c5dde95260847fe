/*
 * Keeps a battery notification in the status bar while running as a foreground service. onCreate
 * starts a thread that obtains a BatteryClient tied to mHandler. When message 5 arrives, the
 * handler builds BatteryState, draws the notification if "StatusBar" is on, and only then
 * registers batteryReceiver for the app's broadcasts. Every later redraw goes through
 * showNotification, which rebuilds the RemoteViews from the shared batteryPercent, hours and
 * minutes fields and reposts under the same id. onDestroy unregisters the receiver and removes the
 * notification.
 */
package com.syvovio.powersaving;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;
import android.os.IBinder;
import android.view.View;
import android.widget.RemoteViews;

import com.syvovio.powersaving.view.FinalModeTwoActivity;

public class StatusBarShowService extends Service {
	BatteryClient batteryMonitor;										//监视对象
	private static Boolean isRunning;									//运行标志
	Boolean batteryLow;													//电池电量低标志
	SharedPreferences preferences;										//首选项属性
	BatteryState batteryState;											//当前电池状态
	Integer hours = 0;													//小时
	Integer minutes = 0;												//分钟
	private NotificationManager mNotificationManager;
	int batteryPercent = 0;												//电池百分比
	/**
	 * One Notification object is reused for every update; its flags are OR-ed in again each time,
	 * which leaves them unchanged.
	 */
	Notification mNotification = new Notification();					//系统通知栏通知消息对象
	private PendingIntent contentPendingIntent;
	private Intent mainIntent;
	private Intent modeIntent;
	/**
	 * The same id is used for startForeground, notify and cancel, so each update replaces the
	 * single entry.
	 */
	private int notificationId = 110;									//ID
	private PowerConsumptionControl powerControl;						//省电管理对象
	
	//更新线程
	Runnable mRunnable = new UpdateRunnable(this);
	
	//消息处理
	Handler mHandler = new BatteryHandler(this);
	
	//电池信息接收器
	final BroadcastReceiver batteryReceiver = new BatteryReceiver(this);
	
	//更新UI视图
	private void updateTimeViews(RemoteViews views) {
		// Hours of 0 hide both the hour number and its label; 1 to 9 are zero-padded, so 7 shows
		// "07" while 12 shows "12". Minutes always show and pad the same way, e.g. 5 becomes "05".
		if (hours == 0) {
			views.setViewVisibility(R.id.notificationhours, View.GONE);
			views.setViewVisibility(R.id.notificationh, View.GONE);
		} else {
			if (hours > 9) {
			views.setTextViewText(R.id.notificationhours,
					Integer.toString(hours));
			} else {
				views.setTextViewText(R.id.notificationhours,
						"0" + Integer.toString(hours));
			}
			views.setViewVisibility(R.id.notificationhours, View.VISIBLE);
			views.setViewVisibility(R.id.notificationh, View.VISIBLE);
		}
		if (minutes > 9) {
			views.setTextViewText(R.id.notificationminutes,
					Integer.toString(minutes));
		} else {
			views.setTextViewText(R.id.notificationminutes,
					"0" + Integer.toString(minutes));
		}
	}

	@SuppressWarnings("deprecation")
	final void showNotification(Notification mNotification) {
		// Selects a drawable by name from the percent, e.g. 57 gives "battery_green_57";
		// getIdentifier returns 0 when no drawable has that name.
		mNotification.icon = getResources().getIdentifier("battery_green_"
				+ batteryPercent, "drawable", getPackageName());
		mNotification.flags |= Notification.FLAG_ONGOING_EVENT;
		mNotification.flags |= Notification.FLAG_NO_CLEAR;
		mNotification.flags |= Notification.FLAG_FOREGROUND_SERVICE;
		RemoteViews mRemoteViews = new RemoteViews(getPackageName(),
				R.layout.notification_battery);
		mRemoteViews.setTextViewText(R.id.currentpower, (batteryPercent
				+ "%"));
		
		mRemoteViews.setOnClickPendingIntent(R.id.image, PendingIntent
				.getActivity(this, 0, mainIntent, 0));
		
		// 修改皮肤后，点击跳转的页面设置为不同
	    if (preferences.getBoolean("ChangeExtremeSkin", true)) {
			modeIntent = new Intent(this, FinalModeTwoActivity.class);
		} else {
			modeIntent = new Intent(this, FinalModeActivity.class);
		}
		
		mRemoteViews.setOnClickPendingIntent(R.id.notification_battery,
				PendingIntent.getActivity(this, 0, modeIntent, 0));
		
		
		updateTimeViews(mRemoteViews);
		mNotification.contentView = mRemoteViews;
		mNotification.contentIntent = contentPendingIntent;

		// startForeground posts the notification and keeps the service in the foreground; notify
		// then reposts it under the same id.
		startForeground(notificationId, mNotification);
		mNotificationManager.notify(notificationId, mNotification);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// mHandler was created on the main thread, so any message it receives is handled there
		// only after onCreate returns and preferences is set.
		final Thread thread = new Thread(mRunnable);
		thread.start();
		preferences = getSharedPreferences("pwrsav",
				Context.MODE_PRIVATE);
		isRunning = true;
		
		mNotificationManager = (NotificationManager) getSystemService(
				NOTIFICATION_SERVICE);
		mainIntent = new Intent(this, MainActivity.class);
		contentPendingIntent = null;
	    powerControl = new PowerConsumptionControl();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		try {
			// unregisterReceiver throws IllegalArgumentException when message 5 never arrived and
			// the receiver was never registered; the catch covers that case.
			unregisterReceiver(batteryReceiver);
		} catch (Exception e) {
			e.printStackTrace();
		}
		mNotificationManager.cancel(notificationId);
		stopForeground(true);
	}

	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		return super.onStartCommand(intent, flags, startId);
	}

	/** Connects to the battery service off the main thread; the connection reaches mHandler. */
	static class UpdateRunnable implements Runnable {
		private final StatusBarShowService service;

		UpdateRunnable(StatusBarShowService service) {
			this.service = service;
		}

		public void run() {
			service.batteryMonitor = BatteryClient.getInstance(service.getBaseContext(), service.mHandler);
		}
	}

	/**
	 * Once the battery service is there (message 5): shows the notification with the level and
	 * time left, and starts listening for changes.
	 */
	static class BatteryHandler extends Handler {
		private final StatusBarShowService service;

		BatteryHandler(StatusBarShowService service) {
			this.service = service;
		}

		@Override
		public void handleMessage(Message msg) {
			StatusBarShowService s = service;
			// State is built only once: other message codes, and any repeat of 5 after
			// batteryState exists, are ignored, which also keeps the receiver from being
			// registered twice.
			if (msg.what != 5 || s.batteryState != null) {
				return;
			}
			s.batteryState = new BatteryState(s.getBaseContext(), 2, s.batteryMonitor);
			if (s.preferences.getBoolean("StatusBar", false)) {
				s.batteryPercent = s.batteryMonitor.getPercent();
				s.batteryState.getBatteryTime(s.batteryPercent);
				s.hours = s.batteryState.getHours();
				s.minutes = s.batteryState.getMin();
				s.showNotification(s.mNotification);
			}
			// Registration comes after batteryState and batteryMonitor exist, because a percent
			// broadcast makes the receiver read both.
			IntentFilter filter = new IntentFilter("com.syvovio.powersaving.PERCENT");
			filter.addAction("com.syvovio.powersaving.CHANGE_TIME");
			filter.addAction("com.syvovio.powersaving.ExtremeSkinChange");
			filter.addAction("MODE_CHANGED_BY_USER");
			s.registerReceiver(s.batteryReceiver, filter);
		}
	}

	/** Keeps the notification's level and time left current while the flag is on. */
	static class BatteryReceiver extends BroadcastReceiver {
		private final StatusBarShowService service;

		BatteryReceiver(StatusBarShowService service) {
			this.service = service;
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			StatusBarShowService s = service;
			// With the "StatusBar" flag off, every broadcast is ignored and the notification keeps
			// its last content.
			if (!s.preferences.getBoolean("StatusBar", false)) {
				return;
			}
			String action = intent.getAction();
			// A percent broadcast reads the level again and recomputes time left. A skin change
			// only redraws, so showNotification picks the new tap target. CHANGE_TIME and
			// MODE_CHANGED_BY_USER take the "hrs" and "min" extras, keeping the current value for
			// a missing extra.
			if ("com.syvovio.powersaving.PERCENT".equals(action)) {
				s.batteryPercent = s.batteryMonitor.getPercent();
				s.batteryState.getBatteryTime(s.batteryPercent);
				s.hours = s.batteryState.getHours();
				s.minutes = s.batteryState.getMin();
			} else if (!"com.syvovio.powersaving.ExtremeSkinChange".equals(action)) {
				s.hours = intent.getIntExtra("hrs", s.hours);
				s.minutes = intent.getIntExtra("min", s.minutes);
			}
			s.showNotification(s.mNotification);
		}
	}
}
