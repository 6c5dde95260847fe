/*
 * Opens the app's older activities and preference rows directly by class under Robolectric and
 * checks what each shows and does. The cases are the main screen's level and cleanup, the exit
 * when the battery service package is absent, the settings rows, the mode list and its detail
 * pages, the personal mode and CPU screens, tips, battery info, the wait dialog and two switch
 * preferences. Every test starts from Start.device() and a 45 percent discharging battery, so
 * expected texts such as "45" and "45%" come from boot.
 */
package com.syvovio.powersaving;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.preference.Preference;
import android.provider.Settings;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.syvovio.batteryaidl.BatteryService;
import com.syvovio.powersaving.view.MainActivityTest;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/** The older copies of the screens, each opened by its class name. */
@RunWith(RobolectricTestRunner.class)
public class OlderScreensTest {
    private Application app;
    /**
     * This is the battery service bound by Start.device(); tests read the governor and stopped
     * packages it records.
     */
    private BatteryService service;

    @Before
    public void boot() throws Exception {
        app = RuntimeEnvironment.getApplication();
        service = Start.device();
        // The level is sent as a sticky broadcast, so screens opened later in a test still read 45
        // percent and unplugged.
        Start.setBattery(45, false);
    }

    private static String text(android.app.Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void mainScreenShowsTheLevelCleansAndOpensItsScreens() throws Exception {
        // An installed launcher app gives the one-shot cleanup a package to stop.
        MainActivityTest.installLauncherApp("com.example.game");
        MainActivity main = Start.open(MainActivity.class, new Intent()).get();
        MainActivityTest.waitFor(() -> main.powerSettings != null);
        assertEquals("45", text(main, R.id.power));

        main.findViewById(R.id.OneShotSaving).performClick();
        // readyFlag marks the end of the one-shot saving run; the toast and the stopped package
        // are checked only after it is set.
        MainActivityTest.waitFor(() -> main.readyFlag);
        assertEquals(app.getString(R.string.extend_complete), ShadowToast.getTextOfLatestToast());
        // The cleanup stops apps through the bound battery service, which records each stopped
        // package.
        assertTrue(service.stoppedPackages.contains("com.example.game"));

        main.findViewById(R.id.character_layout).performClick();
        assertEquals(CustomActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        main.findViewById(R.id.settings).performClick();
        // Settings is started for a result, so it is read from the started-for-result record,
        // unlike the custom screen above.
        assertEquals(SettingsActivity.class.getName(),
                shadowOf(main).getNextStartedActivityForResult().intent.getComponent().getClassName());

        // The battery switches to plugged at 90 percent while the screen is still open. The
        // charging view appears and the title takes the charging colour, which shows the screen
        // reacts to the battery broadcast.
        Start.setBattery(90, true);
        assertEquals(View.VISIBLE, main.findViewById(R.id.battery_charging).getVisibility());
        assertEquals(app.getResources().getColor(R.color.chargingmode_started_color),
                ((TextView) main.findViewById(R.id.continuous_charging_title)).getCurrentTextColor());
    }

    @Test
    public void mainScreenWithoutTheBatteryServiceAppSaysTheModelIsNotSuitable() {
        // Without the battery service package the main screen cannot run and says so in a dialog.
        shadowOf(app.getPackageManager()).deletePackage(BatteryService.PACKAGE);
        MainActivity main = Start.open(MainActivity.class, new Intent()).get();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals(app.getString(R.string.model_not_suitable), shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs any work the button posted before finishing is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(main.isFinishing());
    }

    @Test
    public void settingsRowsOpenTheirScreensAndRunTheUpdateCheck() {
        // The three rows are pressed through their click listeners, as the preference list would
        // do on a tap.
        SettingsActivity settings = Start.open(SettingsActivity.class, new Intent()).get();
        Preference timed = settings.findPreference("switch_on_time_mode_key");
        timed.getOnPreferenceClickListener().onPreferenceClick(timed);
        assertEquals(SwitchModeActivity.class.getName(),
                shadowOf(settings).getNextStartedActivityForResult().intent.getComponent().getClassName());
        Preference tips = settings.findPreference("user_tips");
        tips.getOnPreferenceClickListener().onPreferenceClick(tips);
        assertEquals(UserTipsActivity.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
        Preference update = settings.findPreference("update");
        update.getOnPreferenceClickListener().onPreferenceClick(update);
        // No update server is started in this test, so the update check ends in a dialog whose
        // message begins with the connection-failed text.
        assertTrue(shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).getMessage().toString()
                .startsWith(app.getString(R.string.NewVersion_connection_failed)));
    }

    @Test
    public void modeListChoosesSmartAndAppliesItOnLeaving() {
        // A known brightness is set before the mode is applied, so the value after pausing shows
        // the mode's own setting.
        Settings.System.putInt(app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 220);
        ActivityController<CustomActivity> controller = Start.open(CustomActivity.class, new Intent());
        CustomActivity modes = controller.get();
        // The broadcast record is cleared so Start.sent finds the broadcast from this click and
        // not an earlier one.
        shadowOf(app).clearBroadcastIntents();
        ((ListView) modes.findViewById(R.id.list_radiobtn)).getChildAt(1).findViewById(R.id.listitem_radiobtn).performClick();
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith(app.getString(R.string.total_extend_time)));
        assertEquals(1, Start.sent("MODE_CHANGED_BY_USER").getIntExtra("pressed", -1));
        modes.findViewById(R.id.cpu_deep_save1).performClick();
        // The deep-save CPU switch sets the powersave governor through the battery service at
        // once, before the screen is left.
        assertEquals("powersave", service.state.get("governor"));
        // The chosen mode is applied on pause, which moves the brightness from 220 to 102.
        controller.pause();
        assertEquals(102, Settings.System.getInt(app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, -1));

        CustomDetailActivity details = Start.open(CustomDetailActivity.class, new Intent().putExtra("position", 1)).get();
        assertEquals(app.getString(R.string.smart_mode), text(details, R.id.DetailTitle));
        assertTrue(((ListView) details.findViewById(R.id.DetailList)).getAdapter().getCount() > 5);

        // the personal mode with no saved timeout keeps the device's 10 minutes, unflagged
        Settings.System.putInt(app.getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, 600000);
        // Position 2 opens the personal mode, whose rows are searched by title below.
        ListView personal = (ListView) Start.open(CustomDetailActivity.class, new Intent().putExtra("position", 2)).get()
                .findViewById(R.id.DetailList);
        CustomDetailActivity.DetailItem screenOff = null;
        // The loop scans every row and keeps the last one titled with the screen-off text. If none
        // matches, screenOff stays null and the assertion below fails with a NullPointerException.
        for (int i = 0; i < personal.getAdapter().getCount(); i++) {
            CustomDetailActivity.DetailItem item = (CustomDetailActivity.DetailItem) personal.getAdapter().getItem(i);
            if (app.getString(R.string.offscreentime).equals(item.title)) {
                screenOff = item;
            }
        }
        // 600000 ms is 600 s, shown as 10 followed by the minutes unit.
        assertEquals("10" + app.getString(R.string.min), screenOff.status);
        assertFalse(screenOff.enabled);
    }

    @Test
    public void personalModeAndCpuScreenWork() {
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        wifi.setWifiEnabled(true);
        UserDefineActivity personal = Start.open(UserDefineActivity.class, new Intent().putExtra("gpsStatus", false)).get();
        personal.findViewById(R.id.wifi_icon).performClick();
        assertFalse(wifi.isWifiEnabled());

        // the kernel's maximum, or 0 where it reports none
        assertTrue(text(Start.open(CpuSetActivity.class, new Intent()).get(), R.id.cpu_max_hz)
                .startsWith(app.getString(R.string.cpu_max_hz)));
        // Setting the build model changes what the CPU screen reports; with this model it shows
        // 2002MHZ after the label.
        ShadowBuild.setModel("SyvovioX6");
        CpuSetActivity cpu = Start.open(CpuSetActivity.class, new Intent()).get();
        assertEquals(app.getString(R.string.cpu_max_hz) + "2002MHZ", text(cpu, R.id.cpu_max_hz));
    }

    @Test
    public void tipsBatteryInfoAndWaitDialog() {
        UserTipsActivity tips = Start.open(UserTipsActivity.class, new Intent()).get();
        ViewPager pager = (ViewPager) tips.findViewById(R.id.tipsViewPager);
        // Three pages forward should light point3, whose background then comes from the selected
        // drawable.
        pager.setCurrentItem(pager.getCurrentItem() + 3);
        assertEquals(R.drawable.introduce_selected, shadowOf(tips.findViewById(R.id.point3).getBackground()).getCreatedFromResId());

        BatteryInfoActivity info = Start.open(BatteryInfoActivity.class, new Intent()).get();
        // Level and technology come from the battery broadcast sent in boot: 45 and Li-ion.
        assertEquals("45%", text(info, R.id.battery_level));
        assertEquals("Li-ion", text(info, R.id.battery_technology));
        // A plug value of 0 in that broadcast makes the status discharging.
        assertEquals(app.getString(R.string.battery_current_status_discharging), text(info, R.id.battery_current_status_des));

        // The enter action opens the wait dialog with its hint and a running animation.
        DialogActivity dialog = Start.open(DialogActivity.class, new Intent().putExtra("action", "enter")).get();
        assertEquals(app.getString(R.string.wait_hint), text(dialog, R.id.update));
        assertTrue(((AnimationDrawable) dialog.findViewById(R.id.final_image).getBackground()).isRunning());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertTrue(dialog.isFinishing());
    }

    @Test
    public void olderSwitchRowsStoreTheirSettings() {
        FrameLayout parent = new FrameLayout(app);
        LowPowerSavePreference lowPower = new LowPowerSavePreference(app, Robolectric.buildAttributeSet().build());
        // Clicking the row's switch stores LowPowerSave in the pwrsav preferences and starts the
        // low power service by its action.
        lowPower.getView(null, parent).findViewById(R.id.low_save_total).performClick();
        assertTrue(app.getSharedPreferences("pwrsav", 0).getBoolean("LowPowerSave", false));
        assertEquals("com.syvovio.powersaving.LowPowerService", shadowOf(app).getNextStartedService().getAction());

        ChangeExtremeSkin skin = new ChangeExtremeSkin(app, Robolectric.buildAttributeSet().build());
        shadowOf(app).clearBroadcastIntents();
        skin.getView(null, parent).findViewById(R.id.status_bar_total).performClick();
        // The stored flag is read with a default of true, so only a written false passes.
        assertFalse(app.getSharedPreferences("pwrsav", 0).getBoolean("ChangeExtremeSkin", true));
        // Start.sent throws an AssertionError when no such broadcast was recorded, so this line is
        // itself the check that the skin change was announced.
        Start.sent("com.syvovio.powersaving.ExtremeSkinChange");
    }
}
