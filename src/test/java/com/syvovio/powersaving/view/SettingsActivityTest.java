/*
 * Tests the settings screen, opened from the main screen's settings button. Service starts are
 * cleared first, so each test sees only what its own tap starts. tapRow builds a preference's row
 * view, clicks one control in it and idles the main looper. Each row test then checks the "pwrsav"
 * flag written and the service start, stop or broadcast that follows, and the last tests cover
 * rows that open other screens and the user tips pager.
 */
package com.syvovio.powersaving.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.preference.Preference;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import com.syvovio.powersaving.MailToolActivity;
import com.syvovio.powersaving.R;
import com.syvovio.powersaving.Start;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;


@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {
    private Application app;
    private SharedPreferences prefs;
    private SettingsActivity settings;

    @Before
    public void openSettingsFromTheMainScreen() throws Exception {
        app = RuntimeEnvironment.getApplication();
        prefs = app.getSharedPreferences("pwrsav", 0);
        Start.device();
        Start.setBattery(60, false);
        MainActivity main = (MainActivity) Start.open(Start.launcher(), new Intent()).get();
        main.findViewById(R.id.settings).performClick();
        Intent open = shadowOf(main).getNextStartedActivity();
        settings = Start.open(SettingsActivity.class, open).get();
        // Drops the services the main screen started while opening, so nextService returns only
        // those from the test's tap.
        shadowOf(app).clearStartedServices();
    }

    /** Binds the preference's row as the settings list does and taps the view with that id. */
    private View tapRow(String key, int id) {
        Preference row = settings.findPreference(key);
        // A null convertView builds a fresh row on each call, so a second tap on the same key
        // works on a new view.
        View view = row.getView(null, settings.getListView());
        view.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return view;
    }

    /**
     * Takes and removes the oldest recorded service start.
     */
    private Intent nextService() {
        return shadowOf(app).getNextStartedService();
    }

    /**
     * The first tap sets LowPowerSave and starts LowPowerService. The second tap clears it and
     * stops the same service.
     */
    @Test
    public void lowBatteryRowSwitchesTheServiceOnAndOff() {
        tapRow("low_battery_auto_power_save", R.id.low_save_total);
        assertTrue(prefs.getBoolean("LowPowerSave", false));
        assertEquals("com.syvovio.powersaving.LowPowerService", nextService().getAction());

        tapRow("low_battery_auto_power_save", R.id.low_save_total);
        assertFalse(prefs.getBoolean("LowPowerSave", true));
        assertEquals("com.syvovio.powersaving.LowPowerService", shadowOf(app).getNextStoppedService().getAction());
    }

    @Test
    public void intelligentSleepRowStartsScreenServiceWithItsToast() {
        tapRow("intelligent_sleep_power_save", R.id.intelligent_save_total);
        assertTrue(prefs.getBoolean("IntelligentSave", false));
        assertEquals(app.getString(R.string.settings_intelligent_sleep_toast), ShadowToast.getTextOfLatestToast());
        assertEquals("com.syvovio.powersaving.ScreenService", nextService().getAction());
    }

    /**
     * The dial row starts BatteryProcessService by component, passing "dial_save_on" as the action
     * extra.
     */
    @Test
    public void dialRowAsksTheProcessServiceToFollowCalls() {
        tapRow("dial_save", R.id.dial_save_total);
        Intent service = nextService();
        assertEquals("com.syvovio.powersaving.service.BatteryProcessService", service.getComponent().getClassName());
        assertEquals("dial_save_on", service.getStringExtra("action"));
        assertTrue(prefs.getBoolean("DialSave", false));
    }

    @Test
    public void statusBarRowStartsTheNotificationService() {
        tapRow("status_bar", R.id.status_bar_total);
        assertTrue(prefs.getBoolean("StatusBar", false));
        assertEquals("com.syvovio.powersaving.StatusBarShowService", nextService().getAction());
    }

    @Test
    public void shortcutRowAsksTheLauncherForTheShortcut() {
        shadowOf(app).clearBroadcastIntents();
        tapRow("short_cut_oneshot", R.id.short_cut_total);
        Intent install = Start.sent("com.android.launcher.action.INSTALL_SHORTCUT");
        Intent target = install.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
        assertEquals("com.syvovio.powersaving.BaticonAnimActivity", target.getAction());
        assertTrue(prefs.getBoolean("ShortCut", false));
    }

    @Test
    public void skinRowStoresTheSkinAndTellsTheOthers() {
        shadowOf(app).clearBroadcastIntents();
        // The skin row's control uses the status_bar_total id. Tapping it stores ChangeExtremeSkin
        // as false and broadcasts ExtremeSkinChange.
        tapRow("change_skin", R.id.status_bar_total);
        assertFalse(prefs.getBoolean("ChangeExtremeSkin", true));
        Start.sent("com.syvovio.powersaving.ExtremeSkinChange");
    }

    /**
     * night_intelligent_power_save is not on the screen, and the other three rows are clicked
     * through their listeners. The feedback screen is looked up among the application's started
     * activities, the other two among the settings activity's.
     */
    @Test
    public void plainRowsOpenTheirScreens() {
        assertNull(settings.findPreference("night_intelligent_power_save"));
        Preference timed = settings.findPreference("switch_on_time_mode_key");
        timed.getOnPreferenceClickListener().onPreferenceClick(timed);
        assertEquals(SwitchModeActivity.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
        Preference feedback = settings.findPreference("feed_back");
        feedback.getOnPreferenceClickListener().onPreferenceClick(feedback);
        assertEquals(MailToolActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        Preference tips = settings.findPreference("user_tips");
        tips.getOnPreferenceClickListener().onPreferenceClick(tips);
        assertEquals(UserTipsActivity.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * Moving eight pages ahead of the starting item must select the first dot, and one page behind
     * it must select the sixth. The version line must read the tips prefix followed by 1.0.
     */
    @Test
    public void userTipsLoopThroughSevenPagesAndShowBothVersions() {
        UserTipsActivity tips = Start.open(UserTipsActivity.class, new Intent()).get();
        ViewPager pager = (ViewPager) tips.findViewById(R.id.tipsViewPager);
        int first = pager.getCurrentItem();
        pager.setCurrentItem(first + 8);
        assertEquals(R.drawable.introduce_selected, shadowOf(tips.findViewById(R.id.point1).getBackground()).getCreatedFromResId());
        pager.setCurrentItem(first - 1);
        assertEquals(R.drawable.introduce_selected, shadowOf(tips.findViewById(R.id.point6).getBackground()).getCreatedFromResId());
        TextView version = (TextView) pager.findViewById(R.id.version_name);
        assertEquals(app.getString(R.string.tips_about_app_version) + "1.0", version.getText().toString());
    }
}
