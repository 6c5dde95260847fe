/*
 * Keeps an ongoing foreground notification showing the battery percent and estimated remaining
 * hours and minutes, refreshed by broadcasts. onCreate passes mHandler to BatteryClient, and
 * handler message 5 forwards to message 1. Message 1 builds batteryState, shows the notification
 * if the "StatusBar" preference is on, and only then registers mBatInfoReceiver. Each broadcast
 * re-reads that preference and rebuilds the whole notification through notificationBarShow, which
 * reuses the single mNotification object under one id.
 */
package com.syvovio.powersaving.service;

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
import android.os.IBinder;
import android.os.Message;
import android.view.View;
import android.widget.RemoteViews;

import com.syvovio.powersaving.BatteryClient;
import com.syvovio.powersaving.BatteryState;
import com.syvovio.powersaving.R;
import com.syvovio.powersaving.view.FinalModeActivity;
import com.syvovio.powersaving.view.FinalModeTwoActivity;
import com.syvovio.powersaving.view.MainActivity;

public class StatusBarShowService extends Service {

    private BatteryState batteryState;
    private PendingIntent mPendingIntentMain, mPendingIntentFinal;
    private Intent intentMainAty, intentFinalModeAty;
    private NotificationManager mNotificationManager;
    private BatteryClient batClient;

    private SharedPreferences mPreference;
    private static final String MCBU = "MODE_CHANGED_BY_USER";

    /**
     * Remaining time shown in the notification, set from batteryState or from broadcast extras.
     */
    private Integer mHours = 0;
    private Integer mMins = 0;

    /**
     * Battery level last read from batClient; it also selects the icon drawable.
     */
    private int percent = 0;

    private final static String TAG = "StatusBarShowService";
    public final static String ACTION = "com.syvovio.powersaving.StatusBarShowService";

    private Boolean aEnabledS;

    Notification mNotification = new Notification();

    /**
     * The same id is used by startForeground, notify and the cancel in onDestroy.
     */
    private int Notification_BAR_SHOW = 110;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        mPreference = getSharedPreferences("pwrsav", Context.MODE_PRIVATE);
        mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        intentMainAty = new Intent(this, MainActivity.class);

        mPendingIntentMain = null;

        // mHandler is a field initializer, so it already exists when passed here.
        batClient = BatteryClient.getInstance(getBaseContext(), mHandler);
    }

    @Override
    public void onStart(Intent intent, int startId) {
        super.onStart(intent, startId);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The receiver is registered only once message 1 is handled; unregistering one never
        // registered throws IllegalArgumentException, which is caught here.
        try {
            unregisterReceiver(mBatInfoReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
        mNotificationManager.cancel(Notification_BAR_SHOW);
        stopForeground(true);
    }

    private void notificationBarShow(Notification notifacation) {
        // Looks up the icon by name: percent 57 gives drawable battery_green_57, and getIdentifier
        // returns 0 when no such drawable exists.
        notifacation.icon = getResources().getIdentifier("battery_green_" + percent, "drawable", getPackageName());
        notifacation.flags |= Notification.FLAG_ONGOING_EVENT;
        notifacation.flags |= Notification.FLAG_NO_CLEAR;
        notifacation.flags |= Notification.FLAG_FOREGROUND_SERVICE;

        // A new RemoteViews on each call, so every view starts from the layout defaults plus what
        // is set below.
        RemoteViews contentView = new RemoteViews(getPackageName(), R.layout.notification_battery);

        contentView.setTextViewText(R.id.currentpower, (new StringBuilder(String.valueOf(percent)).append("%")).toString());

        // 点电池界面进入电池主界面
        contentView.setOnClickPendingIntent(R.id.image, PendingIntent.getActivity(this, 0, intentMainAty, 0));

        // 电池界面点击进入一键换肤界面
        boolean ceEn = mPreference.getBoolean("ChangeExtremeSkin", true);
        // A missing preference counts as true and selects FinalModeTwoActivity; an
        // ExtremeSkinChange broadcast rebuilds the notification so this choice is read again.
        if (ceEn) {
            intentFinalModeAty = new Intent(this, FinalModeTwoActivity.class);
        } else {
            intentFinalModeAty = new Intent(this, FinalModeActivity.class);
        }
        contentView.setOnClickPendingIntent(R.id.notification_battery, PendingIntent.getActivity(this, 0, intentFinalModeAty, 0));

        notificationSetTimeText(contentView);

        notifacation.contentView = contentView;
        notifacation.contentIntent = mPendingIntentMain;
        startForeground(Notification_BAR_SHOW, notifacation);
        mNotificationManager.notify(Notification_BAR_SHOW, notifacation);
    }

    /**
     * Hours of 0 hide both the hour number and its unit view; otherwise the values are padded to
     * two digits. For example, 7 h 5 min shows 07 and 05, and 12 min shows 12.
     */
    private void notificationSetTimeText(RemoteViews remoteViews) {
        if (mHours == 0) {
            remoteViews.setViewVisibility(R.id.notificationhours, View.GONE);
            remoteViews.setViewVisibility(R.id.notificationh, View.GONE);
        } else {
            if (mHours > 9) {
                remoteViews.setTextViewText(R.id.notificationhours, Integer.toString(mHours));
            } else {
                remoteViews.setTextViewText(R.id.notificationhours, "0" + Integer.toString(mHours));
            }
            remoteViews.setViewVisibility(R.id.notificationhours, View.VISIBLE);
            remoteViews.setViewVisibility(R.id.notificationh, View.VISIBLE);
        }
        if (mMins > 9) {
            remoteViews.setTextViewText(R.id.notificationminutes, Integer.toString(mMins));
        } else {
            remoteViews.setTextViewText(R.id.notificationminutes, "0" + Integer.toString(mMins));
        }
    }

    Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 5: {
                    // Defers setup by 1 ms through the same handler, so case 1 runs on a later
                    // pass of the message loop.
                    mHandler.sendEmptyMessageDelayed(1, 1);
                    break;
                }
                case 1: {
                    /* 初始化数据 */
                    batteryState = new BatteryState(StatusBarShowService.this.getBaseContext(), 2, batClient);
                    aEnabledS = mPreference.getBoolean("StatusBar", false);
                    if (aEnabledS) {
                        /** 获取状态栏剩余时间 */
                        percent = batClient.getPercent();
                        // 状态栏刚开启时，电池为充电状态，mHours,mMins为0, 此时，m的值初始化
                        batteryState.getBatteryTime(percent);
                        // A time already set by a broadcast is kept; only 0 h 0 min is replaced.
                        if (mHours == 0 && mMins == 0) {
                            mHours = batteryState.getHours();
                            mMins = batteryState.getMin();
                        }
                        /* 动态刷新状态栏图标 */
                        notificationBarShow(mNotification);

                    }

                    IntentFilter mFilter = new IntentFilter();
                    mFilter.addAction("com.syvovio.powersaving.PERCENT");
                    mFilter.addAction("com.syvovio.powersaving.CHANGE_TIME");
                    mFilter.addAction("com.syvovio.powersaving.ExtremeSkinChange");
                    mFilter.addAction(MCBU);
                    registerReceiver(mBatInfoReceiver, mFilter);
                    break;
                }
                default:
                    break;
            }

        }

    };

    private final BroadcastReceiver mBatInfoReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Read on every broadcast, so turning the preference off stops all refreshes while the
            // receiver stays registered.
            aEnabledS = mPreference.getBoolean("StatusBar", false);

            // Recomputes the time from the current percent; the other actions reuse percent as
            // last read.
            if ("com.syvovio.powersaving.PERCENT".equals(action) && aEnabledS) {
                /** 获取状态栏剩余时间 */
                percent = batClient.getPercent();
                batteryState.getBatteryTime(percent);
                mHours = batteryState.getHours();
                mMins = batteryState.getMin();

                notificationBarShow(mNotification);
            }
            if (action.equals("com.syvovio.powersaving.CHANGE_TIME") && aEnabledS) {
                // CHANGE_TIME and MODE_CHANGED_BY_USER both take the time from the "hrs" and "min"
                // int extras, and Bundle.getInt gives 0 for an absent key.
                mHours = intent.getExtras().getInt("hrs");
                mMins = intent.getExtras().getInt("min");
                notificationBarShow(mNotification);
            }
            if (action.equals(MCBU) && aEnabledS) {
                mHours = intent.getExtras().getInt("hrs");
                mMins = intent.getExtras().getInt("min");
                notificationBarShow(mNotification);
            }
            // Changes no data, so the rebuild only refreshes which activity the notification click
            // opens.
            if (action.equals("com.syvovio.powersaving.ExtremeSkinChange") && aEnabledS) {
                notificationBarShow(mNotification);
            }

        }
    };

}
