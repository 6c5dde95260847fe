/*
 * Robolectric tests of the battery screens: the protected-app list and one-shot saving, the
 * battery info page, and the power list that splits usage into hardware and app entries. Each test
 * starts on the simulated device at 65%, not charging, and installs launcher apps through
 * MainActivityTest's helpers. The tests use waitFor for work the screens finish asynchronously.
 * The simulated battery service records what the app asks of it, so its notification states and
 * stopped packages show the effect of a tap. findList locates the power list's loaded page by the
 * name of its first entry.
 */
package com.syvovio.powersaving.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.widget.ListView;
import android.widget.TextView;

import com.syvovio.batteryaidl.BatteryService;
import com.syvovio.powersaving.BatterySipper;
import com.syvovio.powersaving.BatteryState;
import com.syvovio.powersaving.BatteryClient;
import com.syvovio.powersaving.R;
import com.syvovio.powersaving.Start;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowUsageStatsManager;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BatteryListsTest {
    private Application app;
    private BatteryService service;

    @Before
    public void boot() throws Exception {
        app = RuntimeEnvironment.getApplication();
        service = Start.device();
        // The 65% set here is the level the info page is expected to show.
        Start.setBattery(65, false);
    }

    /**
     * Marks Notes as protected in its list; pausing must save that choice, and one-shot saving
     * must then stop the unprotected game but spare Notes.
     */
    @Test
    public void protectedAppsAreSavedAndSparedByOneShotSaving() throws Exception {
        MainActivityTest.installLauncherApp("com.example.game");
        MainActivityTest.installLauncherApp("com.example.notes", "Notes");
        MainActivity main = (MainActivity) Start.open(Start.launcher(), new Intent()).get();
        // the main screen loads the protected list in the background as it starts
        MainActivityTest.waitFor(() -> app.getSharedPreferences("whiteNameList", 0).contains("First"));
        main.findViewById(R.id.protected_app).performClick();
        // Opens the protected list with the intent the main screen started, so it gets the same
        // extras the tap produced.
        ActivityController<WhiteNameListActivity> controller =
                Start.open(WhiteNameListActivity.class, shadowOf(main).getNextStartedActivity());
        ListView list = (ListView) controller.get().findViewById(R.id.listview);
        MainActivityTest.waitFor(() -> list.getAdapter().getCount() > 0);
        // Rows are built through the adapter, so each one is matched by its shown name and only
        // the Notes row is tapped.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            android.view.View row = list.getAdapter().getView(i, null, list);
            if ("Notes".equals(((TextView) row.findViewById(R.id.appName)).getText().toString())) {
                row.findViewById(R.id.convertView).performClick();
            }
        }
        // Pausing writes the choice out; the assertions read the stored package and the service's
        // notification flag for it.
        controller.pause();
        assertEquals("com.example.notes", app.getSharedPreferences("whiteNameList", 0).getString("com.example.notes", null));
        assertEquals(true, service.notificationStates.get("com.example.notes"));

        main.findViewById(R.id.OneShotSaving).performClick();
        // Saving runs asynchronously, so the test waits until the game shows up among the stopped
        // packages.
        MainActivityTest.waitFor(() -> service.stoppedPackages.contains("com.example.game"));
        assertTrue(service.stoppedPackages.contains("com.example.game"));
        assertFalse(service.stoppedPackages.contains("com.example.notes"));
    }

    @Test
    public void batteryInfoShowsTheBroadcastAndTheRecordedDays() throws Exception {
        int today = app.getSharedPreferences("pwrsav", 0).getInt("todayindex", 2);
        // Writes a record into today's slot before the info screen opens, so the pages have stored
        // data to load.
        app.getSharedPreferences("pwrsav", 0).edit().putString("battery" + today, new JSONArray(
                "[100,96,91,-1,-1,-1,-1,-1,-1,-1,-1,-1,-1,-1,-1,-1,-1,-1,-1,-1,-1,-1,-1,-1,-1]").toString()).commit();
        BatteryInfoActivity info = Start.open(BatteryInfoActivity.class, new Intent()).get();
        // The level comes from the 65% set in boot; health, technology and temperature are the
        // values the simulated device reports.
        assertEquals("65%", ((TextView) info.findViewById(R.id.battery_level)).getText().toString());
        assertEquals(app.getString(R.string.battery_health_good), ((TextView) info.findViewById(R.id.battery_health)).getText().toString());
        assertEquals("Li-ion", ((TextView) info.findViewById(R.id.battery_technology)).getText().toString());
        assertEquals("30.0" + app.getString(R.string.battery_temperature_unit),
                ((TextView) info.findViewById(R.id.battery_temperature)).getText().toString());
        ViewPager pages = (ViewPager) info.findViewById(R.id.batteryInfoViewPager);
        assertEquals(3, pages.getAdapter().getCount());
        assertEquals(2, pages.getCurrentItem());
    }

    @Test
    public void powerListSplitsHardwareAndAppsFromTheServiceStatistics() throws Exception {
        MainActivityTest.installLauncherApp("com.example.video", "Video");
        ShadowUsageStatsManager usage = shadowOf((UsageStatsManager) app.getSystemService(Context.USAGE_STATS_SERVICE));
        usage.addUsageStats(UsageStatsManager.INTERVAL_DAILY,
                ShadowUsageStatsManager.UsageStatsBuilder.newBuilder().setPackageName("com.example.video")
                        .setFirstTimeStamp(System.currentTimeMillis() - 3600000).setLastTimeStamp(System.currentTimeMillis())
                        .setTotalTimeInForeground(3600000).build());
        org.robolectric.shadows.ShadowSystemClock.advanceBy(java.time.Duration.ofHours(3));
        Start.open(Start.launcher(), new Intent());
        BatteryState state = new BatteryState(app, 0, BatteryClient.getInstance(app, null));
        // Sets the smallest share an entry needs before the statistics are read, and three entries
        // are then expected.
        state.setMinPercentOfTotal(0.01);
        List<BatterySipper> sippers = state.getBatteryStats();
        assertEquals(3, sippers.size());
        // Whether the app entry sits at index 1 or 2 is not fixed, so it is picked by its drain
        // type, while the idle entry must come first.
        BatterySipper video = sippers.get(1).getDrainType() == BatterySipper.DrainType.APP ? sippers.get(1) : sippers.get(2);
        assertEquals("Video", video.getName());
        assertEquals(BatterySipper.DrainType.IDLE, sippers.get(0).getDrainType());
        // Accepts anything within 1 percentage point of 25.
        assertEquals(25.0, video.getPercentOfTotal(), 1.0);

        ActivityController<PowerListActivity> controller = Start.open(PowerListActivity.class,
                new Intent("com.syvovio.powersaving.BATLIST"));
        PowerListActivity powerList = controller.get();
        // The software tab loads the app list; the wait is for a page whose first entry is Video.
        powerList.findViewById(R.id.cus_app_btn).performClick();
        MainActivityTest.waitFor(() -> findList(powerList, "Video") != null);
        ListView apps = findList(powerList, "Video");
        assertTrue(apps != null);
        // A tap on the first row opens the system's app details page, with the package as the
        // scheme-specific part of the data URI.
        apps.performItemClick(null, 0, 0);
        Intent details = shadowOf(powerList).getNextStartedActivity();
        assertEquals(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, details.getAction());
        assertEquals("com.example.video", details.getData().getSchemeSpecificPart());

        // swiped to the hardware page, the software tab brings the apps back
        ViewPager pager = (ViewPager) powerList.findViewById(R.id.viewpager);
        // After moving to page 0, tapping the software tab must bring the pager back to page 1.
        pager.setCurrentItem(0);
        powerList.findViewById(R.id.cus_app_btn).performClick();
        assertEquals(1, pager.getCurrentItem());

        // made anew from its saved state, as after the process was let go in the background
        controller.recreate();
        // The recreated activity must reload its list from the saved state, so the wait repeats on
        // the new instance.
        MainActivityTest.waitFor(() -> findList(controller.get(), "Video") != null);
        assertTrue(findList(controller.get(), "Video") != null);
    }

    /**
     * Checks only the pages the pager has created as children, and returns the list whose first
     * item has the given name; it returns null while lists are missing, empty or unloaded.
     */
    private static ListView findList(PowerListActivity activity, String name) {
        ViewPager pager = (ViewPager) activity.findViewById(R.id.viewpager);
        for (int i = 0; i < pager.getChildCount(); i++) {
            ListView list = (ListView) pager.getChildAt(i).findViewById(R.id.list_content);
            if (list != null && list.getAdapter() != null && list.getAdapter().getCount() > 0
                    && name.equals(((BatterySipper) list.getAdapter().getItem(0)).getName())) {
                return list;
            }
        }
        return null;
    }
}
