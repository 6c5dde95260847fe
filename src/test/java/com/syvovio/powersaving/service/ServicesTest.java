/*
 * Robolectric tests drive the app's background services and its alarm receiver through broadcasts,
 * battery levels and shared preferences. They then check what those services leave behind: started
 * activities, notifications, stored settings and scheduled alarms. Each test starts from the
 * simulated device that Start.device returns, and Start.setBattery feeds in the levels the
 * services react to. The services post their work to the main looper, so each step that sends a
 * broadcast or starts a service is followed by idle, letting that work run before the assertions.
 * The "pwrsav" preferences are the state shared with the code under test: switches are written
 * there first and results are read back from there.
 */
package com.syvovio.powersaving.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.provider.Settings;
import android.text.format.DateFormat;
import android.widget.TextView;

import com.syvovio.batteryaidl.BatteryService;
import com.syvovio.powersaving.AlarmReceiver;
import com.syvovio.powersaving.LowPowerService;
import com.syvovio.powersaving.R;
import com.syvovio.powersaving.Start;
import com.syvovio.powersaving.view.LowPowerAlertActivity;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class ServicesTest {
    private Application app;
    /**
     * The simulated battery service; its state map and package sets record what the app asked of
     * it, such as the governor.
     */
    private BatteryService batteryService;

    /**
     * Runs before every test, so each one gets a fresh application and a fresh simulated device.
     */
    @Before
    public void boot() throws Exception {
        app = RuntimeEnvironment.getApplication();
        batteryService = Start.device();
    }

    /**
     * Runs the main-looper tasks due within the next 10 ms; without it, posted receivers and
     * handlers would not yet have run when the assertions read their effects.
     */
    private void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(10));
    }

    /** Starts the service the way the last recorded startService asked for it. */
    private <T extends android.app.Service> T runStarted(Class<T> service) {
        // Takes the oldest start request the app recorded and checks that it names the expected
        // service class, so a receiver that started a different service fails here; with no
        // request recorded the intent is null and this line throws.
        Intent intent = shadowOf(app).getNextStartedService();
        assertEquals(service.getName(), intent.getComponent().getClassName());
        // Builds the service with the very intent that was sent, so the action and extras the
        // receiver set reach onStartCommand.
        T started = Robolectric.buildService(service, intent).create().startCommand(0, 1).get();
        idle();
        return started;
    }

    /**
     * With the low-power switch on, 50% raises nothing, the drop to 18% opens the alert, and 17%
     * does not open it again: the alert fires once on crossing 20%, not at every low reading.
     */
    @Test
    public void lowPowerServiceAlertsOnceWhenTheLevelFallsToTwenty() {
        app.getSharedPreferences("pwrsav", 0).edit().putBoolean("LowPowerSave", true).commit();
        Start.setBattery(50, false);
        Robolectric.buildService(LowPowerService.class).create().startCommand(0, 1);
        idle();
        // Limited to the app's own package, so only its receivers see the level broadcast.
        Intent percent = new Intent("com.syvovio.powersaving.PERCENT").setPackage(app.getPackageName());
        app.sendBroadcast(percent);
        idle();
        assertNull(shadowOf(app).getNextStartedActivity());

        Start.setBattery(18, false);
        app.sendBroadcast(percent);
        idle();
        assertEquals(LowPowerAlertActivity.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        Start.setBattery(17, false);
        app.sendBroadcast(percent);
        idle();
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void lowPowerAlertAppliesTheLongLifeMode() {
        LowPowerAlertActivity alert = Start.open(LowPowerAlertActivity.class, new Intent()).get();
        alert.findViewById(R.id.lowpower).performClick();
        assertEquals(0, Settings.System.getInt(app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, -1));
        assertEquals(15000, Settings.System.getInt(app.getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, -1));
        assertTrue(alert.isFinishing());
    }

    @Test
    public void statusBarNotificationShowsThePercentAndTimeLeft() throws Exception {
        app.getSharedPreferences("pwrsav", 0).edit().putBoolean("StatusBar", true).commit();
        Start.setBattery(50, false);
        Robolectric.buildService(StatusBarShowService.class).create().startCommand(0, 1);
        // Polls up to 50 times, 50 ms apart, because the notification is not posted synchronously
        // by startCommand; the loop stops as soon as one appears.
        for (int i = 0; i < 50 && shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getAllNotifications().isEmpty(); i++) {
            Thread.sleep(50);
            idle();
        }
        Notification shown = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getAllNotifications().get(0);
        // Inflates the notification's remote views so their texts can be read as the status bar
        // would show them.
        android.view.View view = shown.contentView.apply(app, null);
        assertEquals("50%", ((TextView) view.findViewById(R.id.currentpower)).getText().toString());
        assertEquals("12", ((TextView) view.findViewById(R.id.notificationhours)).getText().toString());
        // The small icon is chosen by name from the level, so 50% maps to battery_green_50.
        assertEquals(app.getResources().getIdentifier("battery_green_50", "drawable", app.getPackageName()), shown.icon);

        // turned off in the settings: a skin change shows nothing
        app.getSharedPreferences("pwrsav", 0).edit().putBoolean("StatusBar", false).commit();
        // Clearing the earlier notification first means any notification found after the broadcast
        // can only come from the skin change.
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        notifications.cancelAll();
        app.sendBroadcast(new Intent("com.syvovio.powersaving.ExtremeSkinChange"));
        idle();
        assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
    }

    /**
     * Checks that the hourly alarm stores the level in today's slot at the current hour and rearms
     * itself, then that a full charge held long enough sets isChargingDone while a drop restarts
     * the timing.
     */
    @Test
    public void hourlyAlarmRecordsTheLevelAndFullChargeIsMarked() throws Exception {
        // first reported full 21 minutes ago
        app.getSharedPreferences("pwrsav", 0).edit().putLong("firstfulltime", System.currentTimeMillis() - 21 * 60000).commit();
        Start.setBattery(64, false);
        // This alarm action makes the receiver start BatteryAlarmService, which runStarted then
        // runs with that intent.
        new AlarmReceiver().onReceive(app, new Intent("com.syvovio.powersaving.alarmforpecent"));
        runStarted(BatteryAlarmService.class);
        Start.setBattery(64, false);

        // Each day's record is a JSON array indexed by hour of day, stored under "battery" plus
        // the slot in todayindex, which defaults to 2 here.
        int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        String day = "battery" + app.getSharedPreferences("pwrsav", 0).getInt("todayindex", 2);
        assertEquals(64, new JSONArray(app.getSharedPreferences("pwrsav", 0).getString(day, "[]")).getInt(hour));
        assertNotNull(shadowOf((android.app.AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm());

        // full for 20 minutes marks the charge done; after a drop, the next full is timed again
        Start.setBattery(100, true);
        // firstfulltime was set 21 minutes back, past the 20 minutes, so this first full reading
        // already counts as done.
        assertTrue(app.getSharedPreferences("pwrsav", 0).getBoolean("isChargingDone", false));
        Start.setBattery(99, true);
        Start.setBattery(100, true);
        // The default of true makes this fail unless false was actually stored: 99% dropped the
        // earlier full time, so the new 100% starts a fresh 20 minutes.
        assertFalse(app.getSharedPreferences("pwrsav", 0).getBoolean("isChargingDone", true));
    }

    /**
     * Stores today's slot 2 and a last recorded day whose yyyyMMdd gap, read as a plain number,
     * would land on another slot than its gap in days (a date across a month's end can); gives
     * that gap in days.
     */
    public static int storeLastRecordedDay() {
        Calendar last = Calendar.getInstance();
        int today = Integer.parseInt(DateFormat.format("yyyyMMdd", last).toString());
        int days = 0;
        // Steps back one day at a time; inside one month the yyyyMMdd difference equals the day
        // count, so the remainder is 0 and the loop goes on until it crosses a month's start. On
        // the 1st after a 30-day month, one step gives a number gap of 71 for 1 day, an excess of
        // 70, and 70 % 3 = 1, so it stops with days 1; after a 31-day month the excess is 69, a
        // multiple of 3, and it keeps going.
        do {
            last.add(Calendar.DATE, -1);
            days++;
        } while ((today - Integer.parseInt(DateFormat.format("yyyyMMdd", last).toString()) - days) % 3 == 0);
        // Fixing the slot at 2 lets the boot test expect (2 + days) % 3.
        RuntimeEnvironment.getApplication().getSharedPreferences("pwrsav", 0).edit().putInt("todayindex", 2)
                .putString("alarmActionDate", DateFormat.format("yyyyMMdd", last).toString()).commit();
        return days;
    }

    /**
     * Saved mode 0 must bring the brightness from 255 to 153 on boot, and todayindex must move
     * forward by the days since alarmActionDate, wrapping over its three slots.
     */
    @Test
    public void bootRestoresTheSavedModeAndMovesTheDaysOn() {
        int days = storeLastRecordedDay();
        app.getSharedPreferences("pwrsav", 0).edit().putInt("WORKING MODE", 0).commit();
        Settings.System.putInt(app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 255);
        new AlarmReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        runStarted(BatteryProcessService.class);

        assertEquals(153, Settings.System.getInt(app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, -1));
        assertEquals((2 + days) % 3, app.getSharedPreferences("pwrsav", 0).getInt("todayindex", -1));
    }

    @Test
    public void screenServiceSavesWhenTheScreenGoesOffAndRestoresWhenOn() {
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        wifi.setWifiEnabled(true);
        // Started twice to check that a repeated start does not register the screen receiver
        // again; the assertion below expects exactly one.
        org.robolectric.android.controller.ServiceController<ScreenService> screen =
                Robolectric.buildService(ScreenService.class).create().startCommand(0, 1).startCommand(0, 2);
        idle();
        assertEquals(1, shadowOf(app).getReceiversForIntent(new Intent(Intent.ACTION_SCREEN_OFF)).size());
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        idle();
        // Turning the screen off sets the powersave governor and records that Wi-Fi was on.
        assertEquals("powersave", batteryService.state.get("governor"));
        assertTrue(app.getSharedPreferences("pwrsav", 0).getBoolean("wifiState", false));

        // the wake alarm's turn arms the save alarm; the screen coming on drops it
        app.sendBroadcast(new Intent(ScreenService.SLEEP_WAKE));
        idle();
        android.app.AlarmManager alarms = (android.app.AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        assertEquals(ScreenService.SLEEP_SAVE,
                shadowOf(shadowOf(alarms).peekNextScheduledAlarm().operation).getSavedIntent().getAction());
        // Wi-Fi is switched off here so that finding it on after the screen comes back shows the
        // service restored it from the saved wifiState.
        wifi.setWifiEnabled(false);
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        idle();
        assertTrue(wifi.isWifiEnabled());
        assertEquals("interactive", batteryService.state.get("governor"));
        assertTrue(shadowOf(alarms).getScheduledAlarms().isEmpty());

        // With the screen off again, destroying the service must still leave no alarm scheduled
        // and no receiver for the save action.
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        idle();
        screen.destroy();
        assertTrue(shadowOf(alarms).getScheduledAlarms().isEmpty());
        assertTrue(shadowOf(app).getReceiversForIntent(new Intent(ScreenService.SLEEP_SAVE)).isEmpty());
    }
}
