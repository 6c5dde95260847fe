/*
 * Exercises the older extreme-mode screen, app lists, background-start white list, cleanup
 * animation, timed switching and background services under Robolectric. It checks their effects on
 * the bound battery service, shared preferences, the slot content provider, alarms and
 * notifications. boot brings up the device, sets 55 percent discharging and clears
 * FinalModeActivity's static instance so no activity from an earlier test is seen. Tests that list
 * apps first connect BatteryClient through connectBatteryService, as the main screen would, and
 * only then open the screen under test.
 */
package com.syvovio.powersaving;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.AdaptiveIconDrawable;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.text.SpannableString;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.syvovio.batteryaidl.BatteryService;
import com.syvovio.powersaving.service.ServicesTest;
import com.syvovio.powersaving.view.MainActivityTest;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Calendar;

/** The older copies of the extreme mode, app lists and services. */
@RunWith(RobolectricTestRunner.class)
public class OlderServicesTest {
    /**
     * Content provider URI of the extreme-mode app slots; in this table column 1 holds a slot's
     * package.
     */
    private static final Uri SLOTS = Uri.parse("content://com.syvovio.powersaving.SystemAppProvider/SYSTEMAPP");
    private Application app;
    private BatteryService service;

    @Before
    public void boot() throws Exception {
        app = RuntimeEnvironment.getApplication();
        service = Start.device();
        Start.setBattery(55, false);
        FinalModeActivity.instance = null;
    }

    /**
     * Advances the main looper clock by the given time and runs whatever falls due.
     */
    private void idle(Duration time) {
        shadowOf(Looper.getMainLooper()).idleFor(time);
    }

    /** As the main screen does before these screens open. */
    private void connectBatteryService() {
        // device() cleared the client's singleton, so this call creates and binds a new client.
        BatteryClient.getInstance(app, null);
        // Ten milliseconds of main-looper time let the client finish connecting before a screen
        // uses it.
        idle(Duration.ofMillis(10));
    }

    @Test
    public void extremeModeEntersWithItsSlotsAndLeavesAtHighBattery() throws Exception {
        // a label with styling and an adaptive icon, as launchers of today give
        MainActivityTest.installLauncherApp("com.example.clock", new SpannableString("Clock"));
        shadowOf(app.getPackageManager()).setUnbadgedApplicationIcon("com.example.clock",
                new AdaptiveIconDrawable(new ColorDrawable(Color.WHITE), new ColorDrawable(Color.BLUE)));
        connectBatteryService();
        ActivityController<FinalModeActivity> controller = Start.open(FinalModeActivity.class, new Intent());
        FinalModeActivity extreme = controller.get();
        // Both window flags must be set: a translucent navigation bar and system bar backgrounds
        // drawn by the window.
        int flags = extreme.getWindow().getAttributes().flags;
        assertTrue((flags & WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION) != 0);
        assertTrue((flags & WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS) != 0);
        // FINAL MODE is 1 while the extreme mode runs and goes back to 0 when the screen is
        // destroyed.
        assertEquals(1, app.getSharedPreferences("pwrsav", 0).getInt("FINAL MODE", 0));
        assertEquals("55%", ((TextView) extreme.findViewById(R.id.timeofpercent)).getText().toString());
        // The power-saving switches take effect after the screen opens; two seconds of looper time
        // is enough for the governor and the tool flag to be set.
        idle(Duration.ofSeconds(2));
        assertEquals("powersave", service.state.get("governor"));
        assertEquals(true, service.state.get("powerSaveTool"));
        try (Cursor slots = app.getContentResolver().query(SLOTS, null, null, null, null)) {
            // Entering the mode leaves four slot rows in the provider.
            assertEquals(4, slots.getCount());
        }

        // girditem 2 chooses the slot the picked app goes into: the row with _id 2.
        ListSystemApp list = Start.open(ListSystemApp.class, new Intent().putExtra("girditem", 2)).get();
        ListView apps = (ListView) list.findViewById(R.id.listviewApp);
        // Pressing the first row's button stores that app's package in slot 2, which the query
        // then checks.
        apps.getAdapter().getView(0, null, apps).findViewById(R.id.finalApp).performClick();
        try (Cursor slot = app.getContentResolver().query(SLOTS, null, "_id=2", null, null)) {
            slot.moveToFirst();
            assertEquals("com.example.clock", slot.getString(1));
        }
        GridView grid = (GridView) extreme.findViewById(R.id.lowest_power_bottom);
        // Slot 2 appears at grid index 1. Its cursor's column 2 carries the label, and the test
        // waits until the grid shows the new value.
        MainActivityTest.waitFor(() -> "Clock".equals(((Cursor) grid.getAdapter().getItem(1)).getString(2)));
        // The label is read back as a plain string, so the styled label compares equal to "Clock".
        assertEquals("Clock", ((Cursor) grid.getAdapter().getItem(1)).getString(2));

        // Closing finishes the screen; the destroy step then restores the mode flag and the
        // interactive governor.
        extreme.findViewById(R.id.close_img).performClick();
        assertTrue(extreme.isFinishing());
        controller.destroy();
        assertEquals(0, app.getSharedPreferences("pwrsav", 0).getInt("FINAL MODE", -1));
        assertEquals("interactive", service.state.get("governor"));
    }

    @Test
    public void whiteListStoresBackgroundStartAndTheWatcherLetsAForegroundAppStart() throws Exception {
        MainActivityTest.installLauncherApp("com.example.notes", new SpannableString("Notes"));
        connectBatteryService();
        ActivityController<WhiteNameListActivity> controller = Start.open(WhiteNameListActivity.class, new Intent());
        WhiteNameListActivity whiteList = controller.get();
        ListView list = (ListView) whiteList.findViewById(R.id.listview);
        MainActivityTest.waitFor(() -> list.getAdapter().getCount() > 0);
        // Before the click the notes app is stored as not allowed; the default of true means a
        // stored false is required.
        assertFalse(app.getSharedPreferences("bgstart", 0).getBoolean("com.example.notes", true));
        list.getAdapter().getView(0, null, list).findViewById(R.id.convertView).performClick();
        // Pausing saves the choice and hands it to the battery service, whose notification state
        // for the package becomes true.
        controller.pause();
        MainActivityTest.waitFor(() -> Boolean.TRUE.equals(service.notificationStates.get("com.example.notes")));
        assertTrue(app.getSharedPreferences("bgstart", 0).getBoolean("com.example.notes", false));
        assertEquals(true, service.notificationStates.get("com.example.notes"));

        // The game starts out stored as not allowed to start in the background.
        app.getSharedPreferences("bgstart", 0).edit().putBoolean("com.example.game", false).commit();
        MainActivityTest.installLauncherApp("com.example.game");
        // the app in front is among the device's recent tasks
        android.app.ActivityManager.RecentTaskInfo task = new android.app.ActivityManager.RecentTaskInfo();
        task.baseIntent = new Intent().setComponent(new ComponentName("com.example.game", "com.example.game.Main"));
        shadowOf((android.app.ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE))
                .setRecentTasks(java.util.Collections.singletonList(task));
        WindowChangeDetectingService watcher = Robolectric.setupService(WindowChangeDetectingService.class);
        // The accessibility service's connect callback is run through reflection, as the system
        // would once the service is enabled.
        java.lang.reflect.Method connected = WindowChangeDetectingService.class.getDeclaredMethod("onServiceConnected");
        connected.setAccessible(true);
        connected.invoke(watcher);
        AccessibilityEvent event = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED);
        event.setPackageName("com.example.game");
        event.setClassName("com.example.game.Main");
        // A window-state change for the game's main activity makes the watcher relaunch it in a
        // new task. It also marks the game allowed, both in bgstart and in the battery service.
        watcher.onAccessibilityEvent(event);
        Intent relaunch = shadowOf(watcher).getNextStartedActivity();
        assertEquals("com.example.game.Main", relaunch.getComponent().getClassName());
        assertTrue((relaunch.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        assertTrue(app.getSharedPreferences("bgstart", 0).getBoolean("com.example.game", false));
        assertEquals(true, service.notificationStates.get("com.example.game"));
    }

    @Test
    public void powerListAndCleanAnimation() throws Exception {
        MainActivityTest.installLauncherApp("com.example.game");
        connectBatteryService();
        PowerListActivity powerList = Start.open(PowerListActivity.class, new Intent()).get();
        ListView rows = (ListView) powerList.findViewById(R.id.listview);
        // Rows appear once the app list is loaded, and the first row must have a non-empty app
        // name.
        MainActivityTest.waitFor(() -> rows.getAdapter().getCount() > 0);
        TextView first = (TextView) rows.getAdapter().getView(0, null, rows).findViewById(R.id.appName);
        assertFalse(first.getText().toString().isEmpty());

        // a recent task of an app that is gone no longer resolves
        android.app.ActivityManager.RecentTaskInfo gone = new android.app.ActivityManager.RecentTaskInfo();
        gone.baseIntent = new Intent().setComponent(new ComponentName("com.example.gone", "com.example.gone.Main"));
        shadowOf((android.app.ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE))
                .setRecentTasks(java.util.Collections.singletonList(gone));
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        // The animation runs the cleanup and finishes on its own, even with a recent task whose
        // package no longer exists.
        ActivityController<BaticonAnimActivity> animation = Start.open(BaticonAnimActivity.class, new Intent());
        BaticonAnimActivity anim = animation.get();
        MainActivityTest.waitFor(() -> anim.isFinishing());
        assertTrue(anim.isFinishing());
        // No alarm is set while the animation screen is only finishing; the level alarm is
        // scheduled on destroy.
        assertTrue(shadowOf(alarms).getScheduledAlarms().isEmpty());
        animation.destroy();
        // The scheduled alarm's pending intent carries the level-alarm action.
        assertEquals("com.syvovio.powersaving.alarmforpecent",
                shadowOf(shadowOf(alarms).getNextScheduledAlarm().operation).getSavedIntent().getAction());
        assertEquals(app.getString(R.string.extend_complete), ShadowToast.getTextOfLatestToast());
        // As on the main screen, the cleanup stops the installed launcher app through the battery
        // service.
        assertTrue(service.stoppedPackages.contains("com.example.game"));
    }

    @Test
    public void timedSwitchingArmsAndCancelsItsAlarms() {
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        ActivityController<SwitchModeActivity> controller = Start.open(SwitchModeActivity.class, new Intent());
        SwitchModeActivity screen = controller.get();
        // The timed switch is turned on and the screen paused, after which two alarms are
        // scheduled.
        screen.findViewById(R.id.switch_mode_total).performClick();
        controller.pause();
        assertEquals(2, shadowOf(alarms).getScheduledAlarms().size());
        controller.resume();
        // Turning the switch off cancels both alarms at once, without another pause.
        screen.findViewById(R.id.switch_mode_total).performClick();
        assertTrue(shadowOf(alarms).getScheduledAlarms().isEmpty());
    }

    @Test
    public void servicesShowTheNotificationRecordTheLevelAndRestoreTheMode() throws Exception {
        // StatusBar true enables the status-bar notification; WORKING MODE 0 is the mode that the
        // boot restore applies below.
        app.getSharedPreferences("pwrsav", 0).edit().putBoolean("StatusBar", true).putInt("WORKING MODE", 0).commit();
        Robolectric.buildService(StatusBarShowService.class).create();
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        MainActivityTest.waitFor(() -> !shadowOf(notifications).getAllNotifications().isEmpty());
        // The notification's custom content view is inflated to read the level it shows, 55%.
        android.view.View shown = shadowOf(notifications).getAllNotifications().get(0).contentView.apply(app, null);
        assertEquals("55%", ((TextView) shown.findViewById(R.id.currentpower)).getText().toString());

        Intent alarm = new Intent(app, BatteryAlarmService.class).putExtra("action", "alarm_percent");
        // Starting the alarm service with alarm_percent makes it record later level changes.
        Robolectric.buildService(BatteryAlarmService.class, alarm).create().startCommand(0, 1);
        Start.setBattery(54, false);
        // Daily levels are kept under "battery" plus a day index, with 2 as the default index, and
        // each array is indexed by hour of day.
        String day = "battery" + app.getSharedPreferences("pwrsav", 0).getInt("todayindex", 2);
        assertEquals(54, new JSONArray(app.getSharedPreferences("pwrsav", 0).getString(day, "[]"))
                .getInt(Calendar.getInstance().get(Calendar.HOUR_OF_DAY)));

        Settings.System.putInt(app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 255);
        // The value of days comes from ServicesTest.storeLastRecordedDay and feeds the expected
        // day index below.
        int days = ServicesTest.storeLastRecordedDay();
        Robolectric.buildService(BatteryProcessService.class,
                new Intent().putExtra("action", "bootCompleteState")).create().startCommand(0, 1);
        // Restoring WORKING MODE 0 at boot brings the brightness down from 255.
        assertTrue(Settings.System.getInt(app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, -1) < 255);
        // Day indices wrap over three slots: from index 2, one day on gives (2 + 1) % 3 = 0.
        assertEquals((2 + days) % 3, app.getSharedPreferences("pwrsav", 0).getInt("todayindex", -1));
        // Boot handling also schedules an alarm.
        assertNotNull(shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm());
    }
}
