/*
 * Puts the device into a power-saving state while the screen is off and undoes it when the screen
 * comes back on. onStart registers mBatInfoReceiver for screen on/off broadcasts. On a screen-off
 * outside a call, it records which radios are on in the "pwrsav" preferences and calls
 * writeCpuGovernor(true). It also schedules an app kill and a radio shutdown three minutes later,
 * and starts an alarm cycle run by mSleepSaveReceiver. On screen-on it cancels all of that and
 * turns back on each radio the preferences mark as on, with bSaveMode telling which phase the
 * service is in.
 */
package com.syvovio.powersaving.service;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.syvovio.powersaving.BatteryClient;
import com.syvovio.powersaving.OneShotSaving;
import com.syvovio.powersaving.util.PowerConsumptionControl;

import java.util.Calendar;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class ScreenService extends Service {
    private final static String TAG = "ScreenService";
    public final static String ACTION = "com.syvovio.powersaving.ScreenService";

    private TelephonyManager mTelManager;
    private PowerConsumptionControl mPowercontrol;
    /**
     * Radio states sampled at screen-off; the sleep alarms and the delayed shutdown task read
     * these fields, while screen-on reloads them from the preferences instead. bSaveMode stays
     * true from an idle-call screen-off until the next screen-on.
     */
    private boolean wifiState = false, mobileDataStatus = false, bNfcState = false, bSaveMode = false;
    /**
     * Package from getProcessNew on the latest screen broadcast; the kill task reads this field
     * when it fires, not when it was scheduled.
     */
    private String curPKG = "";
    private boolean bluetoothState = false, gpsState = false;

    private SharedPreferences mPreference;
    private SharedPreferences.Editor mPrefEditor;

    private Intent mIntentWake, mIntentSave;
    /**
     * Built in onStart with request code 0 and no flags; the two differ by action, which keeps
     * them apart for AlarmManager.set and cancel.
     */
    private PendingIntent mPd_wake, mPd_save;
    public static final String SLEEP_SAVE = "com.syvovio.powersaving.SLEEPSLEEP";
    public static final String SLEEP_WAKE = "com.syvovio.powersaving.SLEEPWAKE";

    private Timer timer;
    private Timer mKillAppTimer;
    private boolean bScreenReceiverOn = false;

    private OneShotSaving oneShotSaving;
    private Context mContext;

    private BatteryClient batClient;

    /**
     * 3 * 60 * 1000 = 180000 ms between screen-off and both the app kill and the radio shutdown.
     */
    private final static int DELAY_TIME = 3 * 60 * 1000;

    /**
     * Cycles only Wi-Fi and mobile data: a save turns off those that were on and arms the wake
     * alarm 15 minutes out, and a wake turns them back on and arms the save alarm 30 seconds out.
     * It is registered only while bSaveMode is true.
     */
    private final BroadcastReceiver mSleepSaveReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(SLEEP_SAVE)) {
                Log.e(TAG, "SLEEP_SAVE ");
                if (wifiState) {
                    mPowercontrol.closeWifi(context);
                }
                if (mobileDataStatus) {
                    mPowercontrol.setMobileDataStatus(context, false, batClient);
                }
                setWakeAlarm();
            } else if (intent.getAction().equals(SLEEP_WAKE)) {
                Log.e(TAG, "SLEEP_WAKE");
                if (wifiState) {
                    mPowercontrol.openWifi(context);
                }
                if (mobileDataStatus) {
                    mPowercontrol.setMobileDataStatus(context, true, batClient);
                }
                setSaveAlarm();
            }
        }
    };

    private final BroadcastReceiver mBatInfoReceiver = new BroadcastReceiver() {

        public void onReceive(final Context context, Intent intent) {

            // Runs for both screen-on and screen-off; on failure curPKG keeps its previous value.
            try {
                curPKG = oneShotSaving.getProcessNew(context, batClient);
                Log.e(TAG, "curPKG: " + curPKG);
            } catch (Exception e1) {
                e1.printStackTrace();
            }
            String action = intent.getAction();
            // A screen-off during a ringing or active call leaves the device out of save mode.
            boolean bCallIdle = (mTelManager.getCallState() == TelephonyManager.CALL_STATE_IDLE) ? true : false;

            // A screen-on while bSaveMode is false changes nothing.
            if (Intent.ACTION_SCREEN_ON.equals(action) && bSaveMode) {

                AlarmManager Manager = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
                // Stops the wake/save cycle before radios are restored, so no pending save turns
                // them off again.
                Manager.cancel(mPd_wake);
                Manager.cancel(mPd_save);
                mPowercontrol.writeCpuGovernor(false);

                if (timer != null) {
                    timer.cancel();
                    timer = null;
                }

                if (mKillAppTimer != null) {
                    mKillAppTimer.cancel();
                    mKillAppTimer = null;
                }

                unregisterReceiver(mSleepSaveReceiver);

                bSaveMode = false;

                // Restores what screen-off committed; a missing key defaults to false and leaves
                // that radio off.
                wifiState = mPreference.getBoolean("wifiState", false);
                bluetoothState = mPreference.getBoolean("bluetoothState", false);
                gpsState = mPreference.getBoolean("gpsState", false);
                mobileDataStatus = mPreference.getBoolean("datalinkstate", false);
                bNfcState = mPreference.getBoolean("nfcState", false);

                if (wifiState) {
                    mPowercontrol.openWifi(context);
                }
                if (bluetoothState) {
                    mPowercontrol.openBluetooth(context);
                }
                if (gpsState) {
                    batClient.setGpsStatus(true);
                }
                if (mobileDataStatus) {
                    mPowercontrol.setMobileDataStatus(context, true, batClient);
                }
                if (bNfcState) {
                    batClient.setNfcEnabled(true);
                }

            } else if (Intent.ACTION_SCREEN_OFF.equals(action) && bCallIdle) {
                bSaveMode = true;
                IntentFilter sleepFilter = new IntentFilter();
                sleepFilter.addAction(SLEEP_SAVE);
                sleepFilter.addAction(SLEEP_WAKE);
                registerReceiver(mSleepSaveReceiver, sleepFilter);

                mPowercontrol.writeCpuGovernor(true);

                mKillAppTimer = new Timer();
                // Scheduled even when no radio is on, so the app kill always runs 3 minutes after
                // screen-off unless screen-on cancels it.
                mKillAppTimer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        Log.e(TAG, "killApp");
                        killApp(context, curPKG);
                    }
                }, DELAY_TIME);

                // Sampled before anything is closed, so they record the settings the user had.
                bNfcState = mPowercontrol.getNfcState(context);
                wifiState = mPowercontrol.getSysWifiState(context);
                bluetoothState = mPowercontrol.getBluetoothState();
                gpsState = batClient.getGpsStatus();
                mobileDataStatus = mPowercontrol.getMobileDataStatus(context);

                mPrefEditor.putBoolean("wifiState", wifiState);
                mPrefEditor.putBoolean("bluetoothState", bluetoothState);
                mPrefEditor.putBoolean("gpsState", gpsState);
                mPrefEditor.putBoolean("datalinkstate", mobileDataStatus);
                mPrefEditor.putBoolean("nfcState", bNfcState);
                mPrefEditor.commit();

                // Bluetooth, GPS and NFC stay off until screen-on. Example with Wi-Fi on: shutdown
                // at 3 min, wake at 15 min turns it on, save at 15 min 30 s turns it off, and the
                // next wake comes at 30 min 30 s.
                if (wifiState || mobileDataStatus) {
                    Log.e(TAG, "setWakeAlarm");
                    setWakeAlarm();
                }

                // With no radio on, no shutdown timer is started and timer stays null.
                if (wifiState || mobileDataStatus || gpsState || bluetoothState || bNfcState) {
                    Log.e(TAG, "CloseComponent 3 mins later");
                    CloseComponent(context);
                }
            }
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        oneShotSaving = new OneShotSaving(this);
    }

    @Override
    public void onStart(Intent intent, int startId) {
        super.onStart(intent, startId);
        // Service.onStartCommand's default calls onStart, so each start command rebuilds these
        // objects.
        mContext = this.getBaseContext();
        batClient = BatteryClient.getInstance(getBaseContext(), null);
        mPowercontrol = new PowerConsumptionControl(mContext, batClient);
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        filter.addAction(Intent.ACTION_SCREEN_ON);
        // A later start of the running service keeps the one registration.
        if (!bScreenReceiverOn) {
            registerReceiver(mBatInfoReceiver, filter);
            bScreenReceiverOn = true;
        }
        mTelManager = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
        mPreference = mContext.getSharedPreferences("pwrsav", Context.MODE_PRIVATE);
        mPrefEditor = mPreference.edit();

        mIntentWake = new Intent(SLEEP_WAKE);
        mIntentSave = new Intent(SLEEP_SAVE);
        mPd_wake = PendingIntent.getBroadcast(mContext, 0, mIntentWake, 0);
        mPd_save = PendingIntent.getBroadcast(mContext, 0, mIntentSave, 0);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Relies on the registration and mContext set up in onStart.
        unregisterReceiver(mBatInfoReceiver);
        // A screen-off that no screen-on has undone yet leaves the sleep receiver, timers and
        // alarms.
        if (bSaveMode) {
            unregisterReceiver(mSleepSaveReceiver);
        }
        if (timer != null) {
            timer.cancel();
        }
        if (mKillAppTimer != null) {
            mKillAppTimer.cancel();
        }
        AlarmManager Manager = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
        Manager.cancel(mPd_wake);
        Manager.cancel(mPd_save);
    }

    /**
     * One-shot RTC_WAKEUP alarm 900000 ms out broadcasting SLEEP_WAKE; setting it again replaces
     * any pending alarm for mPd_wake.
     */
    private void setWakeAlarm() {
        AlarmManager Manager = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis() + 15 * 60 * 1000);
        Manager.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), mPd_wake);
    }

    /**
     * Same pattern with 30000 ms and SLEEP_SAVE, so each wake keeps the radios on for about 30
     * seconds.
     */
    private void setSaveAlarm() {
        AlarmManager Manager = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis() + 30 * 1000);
        Manager.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), mPd_save);
    }

    /**
     * Runs on the kill timer's thread: looks up the package, kills listed apps, deletes caches
     * except those getNotDelCacheList returns, then passes recent tasks and the package to
     * cleanRecentTasks.
     */
    private void killApp(Context context, String curPKG) {
        oneShotSaving.queryAppInfo(curPKG);
        oneShotSaving.killListApp(batClient);

        List<String> NotDelCacheList = oneShotSaving.getNotDelCacheList(context, curPKG, true);
        batClient.deleteCacheFiles(NotDelCacheList);

        // 清除后台
        List<ActivityManager.RecentTaskInfo> mRecentTasks = batClient.getRecentTasks();
        oneShotSaving.cleanRecentTasks(mRecentTasks, curPKG, false, batClient);
    }

    /**
     * Replaces timer; 3 minutes later, on the timer's own thread, it turns off each radio whose
     * field is true at that moment.
     */
    private void CloseComponent(final Context context) {
        timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                if (bluetoothState) {
                    mPowercontrol.closeBluetooth(context);
                }
                if (bNfcState) {
                    batClient.setNfcEnabled(false);
                }
                if (wifiState) {
                    mPowercontrol.closeWifi(context);
                }
                if (mobileDataStatus) {
                    mPowercontrol.setMobileDataStatus(context, false, batClient);
                }
                if (gpsState) {
                    batClient.setGpsStatus(false);
                }

            }
        }, DELAY_TIME);
    }
}
