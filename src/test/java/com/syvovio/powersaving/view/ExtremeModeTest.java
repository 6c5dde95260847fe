/*
 * Exercises the extreme power-saving screens end to end under Robolectric: entering from the main
 * screen, choosing an app for a slot, ending a leftover mode after unlock, and hiding the launcher
 * entry. Each test starts from the fake battery service returned by Start.device() at 40 percent
 * unplugged. The shared "pwrsav" preferences carry the "FINAL MODE" flag, which entry sets to 1
 * and exit returns to 0. Time-based behaviour is driven by run, which advances the paused main
 * looper while background threads progress, and waitFor polls for results produced off the main
 * thread.
 */
package com.syvovio.powersaving.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.AdaptiveIconDrawable;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.provider.Settings;
import android.text.SpannableString;
import android.view.View;
import android.view.WindowManager;
import android.widget.GridView;
import android.widget.ListView;

import com.syvovio.batteryaidl.BatteryService;
import com.syvovio.powersaving.AlarmReceiver;
import com.syvovio.powersaving.R;
import com.syvovio.powersaving.Start;
import com.syvovio.powersaving.service.BatteryProcessService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class ExtremeModeTest {
    /**
     * Content URI of the slot table. slotPackage queries it by _id and reads column 1 as the
     * package name, and the tests treat "add" as an empty slot.
     */
    private static final Uri SLOTS = Uri.parse("content://com.syvovio.powersaving.SystemAppProvider/SYSTEMAPP");
    private Application app;
    private BatteryService service;

    @Before
    public void boot() throws Exception {
        app = RuntimeEnvironment.getApplication();
        service = Start.device();
        Start.setBattery(40, false);
        // Both activities keep a static instance reference that outlives a single test in the same
        // JVM, so it is reset here. The first test asserts FinalModeActivity.instance is still
        // null while the other screen is open.
        FinalModeActivity.instance = null;
        FinalModeTwoActivity.instance = null;
    }

    /**
     * Advances the main looper by the given time in 100 ms slices, sleeping 5 ms of real time
     * after each so worker threads can post before the next slice. For example, 3 seconds gives 30
     * slices and about 150 ms of real sleep. A nonzero duration under 100 ms still runs one full
     * 100 ms slice, since 0 < time holds on the first check.
     */
    private static void run(Duration time) throws InterruptedException {
        for (long ms = 0; ms < time.toMillis(); ms += 100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(5);
        }
    }

    /**
     * Returns the package stored in the slot with the given _id, or null when no row matches. The
     * try-with-resources closes the cursor either way.
     */
    private String slotPackage(int id) {
        try (Cursor cursor = app.getContentResolver().query(SLOTS, null, "_id=" + id, null, null)) {
            return cursor.moveToFirst() ? cursor.getString(1) : null;
        }
    }

    /**
     * Follows one full session. The installed launcher app must be stopped on entry. The mode
     * flag, the powersave governor and zero brightness must be in place within 3 seconds. Exit
     * must restore the interactive governor, clear the flag and drop the static instance.
     */
    @Test
    public void blueSkinFromTheMainScreenEntersChoosesASlotAndExits() throws Exception {
        MainActivityTest.installLauncherApp("com.example.game");
        MainActivity main = (MainActivity) Start.open(Start.launcher(), new Intent()).get();
        main.findViewById(R.id.extreme_power_saving).performClick();
        Intent enter = shadowOf(main).getNextStartedActivity();
        assertEquals(FinalModeTwoActivity.class.getName(), enter.getComponent().getClassName());

        ActivityController<FinalModeTwoActivity> controller = Start.open(FinalModeTwoActivity.class, enter);
        FinalModeTwoActivity extreme = controller.get();
        assertTrue(FinalModeTwoActivity.instance == extreme);
        assertNull(FinalModeActivity.instance);
        int flags = extreme.getWindow().getAttributes().flags;
        assertTrue((flags & WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION) != 0);
        assertTrue((flags & WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS) != 0);
        // The app is stopped off the main thread, so the test polls the fake service instead of
        // asserting at once.
        MainActivityTest.waitFor(() -> service.stoppedPackages.contains("com.example.game"));
        run(Duration.ofSeconds(3));
        assertEquals(1, app.getSharedPreferences("pwrsav", 0).getInt("FINAL MODE", 0));
        assertEquals("powersave", service.state.get("governor"));
        assertEquals(0, Settings.System.getInt(app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, -1));
        assertEquals(View.VISIBLE, extreme.findViewById(R.id.finalactivity).getVisibility());

        GridView grid = (GridView) extreme.findViewById(R.id.lowest_power_bottom);
        // Six slots are expected. Tapping grid position 0 opens the app list with "girditem" 1, so
        // the slot number in the extra is one-based.
        assertEquals(6, grid.getAdapter().getCount());
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        Intent choose = shadowOf(extreme).getNextStartedActivity();
        assertEquals(ListAppActivity.class.getName(), choose.getComponent().getClassName());
        assertEquals(1, choose.getIntExtra("girditem", -1));

        // A recents-key close-dialogs broadcast must bring the extreme screen back to the front.
        // This is checked through the next started activity after one 100 ms slice.
        app.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS).putExtra("reason", "recentapps"));
        run(Duration.ofMillis(100));
        assertEquals(FinalModeTwoActivity.class.getName(),
                shadowOf(extreme).getNextStartedActivity().getComponent().getClassName());

        // Wi-Fi is expected off while the mode is active, and the Wi-Fi tile turns it on through
        // the WifiManager state.
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        assertFalse(wifi.isWifiEnabled());
        extreme.findViewById(R.id.wifi).performClick();
        assertTrue(wifi.isWifiEnabled());

        extreme.findViewById(R.id.exit).performClick();
        run(Duration.ofSeconds(3));
        assertTrue(extreme.isFinishing());
        // The flag, instance and governor checks come after destroy, so that teardown has run
        // before they are read.
        controller.destroy();
        assertEquals(0, app.getSharedPreferences("pwrsav", 0).getInt("FINAL MODE", -1));
        assertNull(FinalModeTwoActivity.instance);
        assertEquals("interactive", service.state.get("governor"));
    }

    /**
     * Tapping an entry in the app list must store that package in slot 2, replacing the "add"
     * placeholder, while FinalModeActivity is open.
     */
    @Test
    public void appListPutsTheChosenAppInTheSlot() throws Exception {
        // a label with styling and an adaptive icon, as launchers of today give
        MainActivityTest.installLauncherApp("com.example.clock", new SpannableString("Clock"));
        shadowOf(app.getPackageManager()).setUnbadgedApplicationIcon("com.example.clock",
                new AdaptiveIconDrawable(new ColorDrawable(Color.WHITE), new ColorDrawable(Color.BLUE)));
        ActivityController<FinalModeActivity> controller = Start.open(FinalModeActivity.class, new Intent());
        assertEquals("add", slotPackage(2));
        ListAppActivity list = Start.open(ListAppActivity.class, new Intent().putExtra("girditem", 2)).get();
        ListView apps = (ListView) list.findViewById(R.id.listviewApp);
        assertTrue(apps.getAdapter().getCount() > 0);
        // The row is built straight from the adapter with a null convertView, so its finalApp
        // button can be clicked without laying out the list.
        View first = apps.getAdapter().getView(0, null, apps);
        first.findViewById(R.id.finalApp).performClick();
        // The slot is written asynchronously, so the test polls until it no longer reads "add".
        MainActivityTest.waitFor(() -> !"add".equals(slotPackage(2)));
        assertEquals("com.example.clock", slotPackage(2));
        controller.destroy();
    }

    /**
     * Simulates a mode flag left at 1 by an earlier session. The unlock broadcast to AlarmReceiver
     * must start BatteryProcessService, which must then clear the flag, turn off the power-save
     * tool and set the screen timeout.
     */
    @Test
    public void aStaleExtremeModeIsEndedWhenTheUserComesBack() {
        app.getSharedPreferences("pwrsav", 0).edit().putInt("FINAL MODE", 1).commit();
        new AlarmReceiver().onReceive(app, new Intent(Intent.ACTION_USER_PRESENT));
        // Robolectric records started services without running them. The recorded intent is
        // therefore taken, and the service is built and given startId 1 by hand.
        Intent start = shadowOf(app).getNextStartedService();
        Robolectric.buildService(BatteryProcessService.class, start).create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(0, app.getSharedPreferences("pwrsav", 0).getInt("FINAL MODE", -1));
        assertEquals(false, service.state.get("powerSaveTool"));
        // nothing was saved on the way in, so the screen gets the shortest timeout, not 15 ms
        assertEquals(15000, Settings.System.getInt(app.getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, -1));
    }

    /**
     * Hiding must disable both this app's launcher activity and the other launcher app. A second
     * launch after the 5-second window must re-enable both.
     */
    @Test
    public void hideLogoHidesTheLauncherEntryAndTheNextLaunchShowsIt() throws Exception {
        MainActivityTest.installLauncherApp("com.example.game");
        // left by a process that ended inside the 5-second window
        app.getSharedPreferences("pwrsav", 0).edit().putBoolean("SPreferIsrunning", false).commit();
        PackageManager pm = app.getPackageManager();
        Start.open(HideLogoActivity.class, new Intent());
        ComponentName launcher = new ComponentName(app, MainActivity.class);
        MainActivityTest.waitFor(() -> pm.getComponentEnabledSetting(launcher) == PackageManager.COMPONENT_ENABLED_STATE_DISABLED
                && pm.getApplicationEnabledSetting("com.example.game") == PackageManager.COMPONENT_ENABLED_STATE_DISABLED);
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, pm.getComponentEnabledSetting(launcher));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, pm.getApplicationEnabledSetting("com.example.game"));
        // The flag is read with a default of true, so this passes only if a false value is
        // actually stored after the hide.
        assertFalse(app.getSharedPreferences("pwrsav", 0).getBoolean("SPreferIsrunning", true));

        // Six seconds of looper time passes the 5-second window, so the second launch restores the
        // entries instead of hiding them again.
        run(Duration.ofSeconds(6));
        Start.open(HideLogoActivity.class, new Intent());
        MainActivityTest.waitFor(() -> pm.getApplicationEnabledSetting("com.example.game") == PackageManager.COMPONENT_ENABLED_STATE_DEFAULT);
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DEFAULT, pm.getApplicationEnabledSetting("com.example.game"));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DEFAULT, pm.getComponentEnabledSetting(launcher));
    }
}
