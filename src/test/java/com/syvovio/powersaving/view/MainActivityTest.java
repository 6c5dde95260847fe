/*
 * Tests the launcher screen against a fake battery service, and also hosts two helpers that the
 * other screen tests share. installLauncherApp registers a package with a launcher activity,
 * label, data folder and bitmap icon in the shadow package manager. waitFor polls a condition
 * while advancing the main looper. Each test sets the battery level and plug state with
 * Start.setBattery, opens the launcher activity, then checks text, colours, toasts, started
 * services and what the fake service recorded.
 */
package com.syvovio.powersaving.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import com.syvovio.batteryaidl.BatteryService;
import com.syvovio.powersaving.R;
import com.syvovio.powersaving.Start;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Uses the package name itself as the label.
     */
    public static void installLauncherApp(String pkg) {
        installLauncherApp(pkg, pkg);
    }

    /**
     * Registers pkg.Main with a MAIN/LAUNCHER filter, so launcher queries return it. The label is
     * set on both the activity and the application info, so either lookup yields it.
     */
    public static void installLauncherApp(String pkg, CharSequence label) {
        ComponentName activity = new ComponentName(pkg, pkg + ".Main");
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(activity).nonLocalizedLabel = label;
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(activity, filter);
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(pkg).applicationInfo.nonLocalizedLabel = label;
        // Gives each package a data directory taken from Start.dataFolder.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(pkg).applicationInfo.dataDir = Start.dataFolder(pkg);
        // icons of the target's era are bitmaps
        shadowOf(app.getPackageManager()).setUnbadgedApplicationIcon(pkg, new android.graphics.drawable.BitmapDrawable(
                app.getResources(), android.graphics.Bitmap.createBitmap(8, 8, android.graphics.Bitmap.Config.ARGB_8888)));
    }

    /**
     * Checks done before each round and stops at the first true or after 200 rounds. Each round is
     * 50 ms of real sleep plus 50 ms of looper time, about 10 seconds of each in total. It never
     * fails on timeout, so a caller that needs the result asserts it again.
     */
    public static void waitFor(java.util.function.BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
        }
    }

    /**
     * The battery state is set before the activity is opened.
     */
    private static MainActivity openMain(int level, boolean plugged) throws Exception {
        Start.setBattery(level, plugged);
        return (MainActivity) Start.open(Start.launcher(), new Intent()).get();
    }

    /**
     * At 35 percent unplugged, the level reads "35", the battery area uses the orange colour, the
     * personal mode name is shown and the charging row is gone.
     */
    @Test
    public void launcherShowsTheReportedLevelModeAndConsumption() throws Exception {
        Start.device();
        MainActivity main = openMain(35, false);

        assertEquals("35", ((TextView) main.findViewById(R.id.power)).getText().toString());
        assertEquals(main.getResources().getColor(R.color.power_backround_orange),
                ((ColorDrawable) main.findViewById(R.id.bat_area).getBackground()).getColor());
        assertEquals(main.getString(R.string.personal_mode),
                ((TextView) main.findViewById(R.id.character_set)).getText().toString());
        assertTrue(((TextView) main.findViewById(R.id.consumer_mode)).getText().length() > 0);
        assertEquals(View.GONE, main.findViewById(R.id.battery_charging).getVisibility());
    }

    /**
     * Three launcher apps each get a cache file. The game also has a recent task with id 7, and
     * the third package's activity tops a running task. One-shot saving must stop the game, remove
     * task 7 and delete the first two cache files. It must leave the running package and its cache
     * alone, and leave the button enabled.
     */
    @Test
    public void oneShotStopsUnprotectedAppsAndReports() throws Exception {
        BatteryService service = Start.device();
        installLauncherApp("com.example.game");
        installLauncherApp("com.example.notes", new android.text.SpannableString("Notes"));
        installLauncherApp("com.tencent.mm");
        List<File> caches = new ArrayList<File>();
        for (String pkg : new String[] {"com.example.game", "com.example.notes", "com.tencent.mm"}) {
            // createPackageContext resolves each package's cache directory, and mkdirs creates it
            // because it need not exist yet.
            File cache = new File(RuntimeEnvironment.getApplication().createPackageContext(pkg, 0).getCacheDir(), "cached");
            cache.getParentFile().mkdirs();
            assertTrue(cache.createNewFile());
            caches.add(cache);
        }
        ActivityManager.RecentTaskInfo task = new ActivityManager.RecentTaskInfo();
        task.persistentId = 7;
        task.baseIntent = new Intent().setComponent(new ComponentName("com.example.game", "com.example.game.Main"));
        ActivityManager.RunningTaskInfo protectedTask = new ActivityManager.RunningTaskInfo();
        protectedTask.topActivity = new ComponentName("com.tencent.mm", "com.tencent.mm.Main");
        ActivityManager am = (ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE);
        shadowOf(am).setRecentTasks(Collections.singletonList(task));
        shadowOf(am).setTasks(Collections.singletonList(protectedTask));
        MainActivity main = openMain(60, false);

        main.findViewById(R.id.OneShotSaving).performClick();
        // The completion toast appears after background work, so the test polls for its text.
        waitFor(() -> main.getString(R.string.extend_complete).equals(ShadowToast.getTextOfLatestToast()));

        assertEquals(main.getString(R.string.extend_complete), ShadowToast.getTextOfLatestToast());
        assertTrue(service.stoppedPackages.contains("com.example.game"));
        assertFalse(service.stoppedPackages.contains("com.tencent.mm"));
        assertTrue(service.removedTasks.contains(7));
        assertTrue(main.findViewById(R.id.OneShotSaving).isEnabled());
        assertFalse(caches.get(0).exists());
        assertFalse(caches.get(1).exists());
        assertTrue(caches.get(2).exists());
    }

    /**
     * At 85 percent while plugged, the continuous stage title uses the started colour and the
     * trickle stage the unstarted one, and tapping the trickle row explains it in a toast. A full
     * charge with isChargingDone stored shows the complete tip, and unplugging hides the whole
     * row.
     */
    @Test
    public void chargingRowShowsTheStageByLevel() throws Exception {
        Start.device();
        MainActivity main = openMain(85, true);
        int started = main.getResources().getColor(R.color.chargingmode_started_color);
        int unstarted = main.getResources().getColor(R.color.chargingmode_unstarted_color);

        assertEquals(View.VISIBLE, main.findViewById(R.id.battery_charging).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.OneShotSaving).getVisibility());
        assertEquals(started, ((TextView) main.findViewById(R.id.continuous_charging_title)).getCurrentTextColor());
        assertEquals(unstarted, ((TextView) main.findViewById(R.id.trickle_charging_title)).getCurrentTextColor());
        main.findViewById(R.id.trickle_charing).performClick();
        assertEquals(main.getString(R.string.trickle_charging_detail), ShadowToast.getTextOfLatestToast());

        main.getSharedPreferences("pwrsav", 0).edit().putBoolean("isChargingDone", true).commit();
        Start.setBattery(100, true);
        // No looper idle runs between setBattery and the check, so the open screen must update as
        // part of the setBattery call.
        assertEquals(View.VISIBLE, main.findViewById(R.id.charging_complete_tips).getVisibility());

        Start.setBattery(100, false);
        assertEquals(View.GONE, main.findViewById(R.id.battery_charging).getVisibility());
    }

    /**
     * With stored mode 1 and the LowPowerSave and StatusBar flags on, resume must show the smart
     * mode name. Brightness must drop from 255 to 102 and the timeout from 600000 to 30000 ms. The
     * two flagged services must start, but not ScreenService.
     */
    @Test
    public void resumeAppliesTheStoredModeAndStartsTheFlaggedServices() throws Exception {
        Start.device();
        Application app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences("pwrsav", 0).edit().putInt("WORKING MODE", 1)
                .putBoolean("LowPowerSave", true).putBoolean("StatusBar", true).commit();
        Settings.System.putInt(app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 255);
        Settings.System.putInt(app.getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, 600000);
        MainActivity main = openMain(70, false);
        java.util.List<String> started = new java.util.ArrayList<String>();
        waitFor(() -> {
            // getNextStartedService removes what it returns, so each poll drains every recorded
            // start into started. The poll ends once the status bar service has been seen.
            for (Intent i = shadowOf(app).getNextStartedService(); i != null; i = shadowOf(app).getNextStartedService()) {
                started.add(i.getAction());
            }
            return started.contains("com.syvovio.powersaving.StatusBarShowService");
        });

        assertEquals(main.getString(R.string.smart_mode),
                ((TextView) main.findViewById(R.id.character_set)).getText().toString());
        assertEquals(102, Settings.System.getInt(app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS));
        assertEquals(30000, Settings.System.getInt(app.getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT));
        assertTrue(started.contains("com.syvovio.powersaving.LowPowerService"));
        assertFalse(started.contains("com.syvovio.powersaving.ScreenService"));

        main.findViewById(R.id.consumer_list).performClick();
        // The consumption row opens the system power usage summary by its action.
        assertEquals("android.intent.action.POWER_USAGE_SUMMARY", shadowOf(main).getNextStartedActivity().getAction());
    }
}
