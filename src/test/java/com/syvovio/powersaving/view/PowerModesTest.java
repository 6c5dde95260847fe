/*
 * Tests the mode list screen, its detail and personal-mode screens, and the CPU screen against the
 * fake service at 50 percent unplugged. Mode rows are found by position in the radio-button list:
 * 0 opens details, 1 chooses smart mode and 2 opens personal mode for a result. Choices are
 * checked through the "pwrsav" and "customdef" preferences, system settings, broadcasts found with
 * Start.sent, and the state the fake service records.
 */
package com.syvovio.powersaving.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import com.syvovio.batteryaidl.BatteryService;
import com.syvovio.powersaving.R;
import com.syvovio.powersaving.Start;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class PowerModesTest {
    private Application app;
    private BatteryService service;

    @Before
    public void boot() throws Exception {
        app = RuntimeEnvironment.getApplication();
        service = Start.device();
        Start.setBattery(50, false);
    }

    /**
     * Reads the row as a laid-out child of the list, so the position counts from the first visible
     * row. getChildAt gives null past the last laid-out row.
     */
    private static View modeRow(CustomActivity modes, int position) {
        return ((ListView) modes.findViewById(R.id.list_radiobtn)).getChildAt(position);
    }

    /**
     * Choosing smart shows a toast starting with the total extra time and broadcasts
     * MODE_CHANGED_BY_USER with pressed 1 straight away. The stored mode, the brightness change
     * from 200 to 102 and the intelligent sleep flag are checked only after pause.
     */
    @Test
    public void choosingSmartShowsTheExtraTimeAndAppliesItOnLeaving() {
        Settings.System.putInt(app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 200);
        ActivityController<CustomActivity> controller = Start.open(CustomActivity.class, new Intent());
        CustomActivity modes = controller.get();
        // Clears earlier broadcasts, so Start.sent sees only those caused by the tap.
        shadowOf(app).clearBroadcastIntents();
        modeRow(modes, 1).findViewById(R.id.listitem_radiobtn).performClick();

        assertTrue(ShadowToast.getTextOfLatestToast().startsWith(app.getString(R.string.total_extend_time)));
        assertEquals(1, Start.sent("MODE_CHANGED_BY_USER").getIntExtra("pressed", -1));
        controller.pause();
        assertEquals(1, app.getSharedPreferences("pwrsav", 0).getInt("WORKING MODE", -1));
        assertEquals(102, Settings.System.getInt(app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, -1));
        assertTrue(app.getSharedPreferences("pwrsav", 0).getBoolean("IntelligentSave", false));
    }

    @Test
    public void rowsOpenDetailsAndPersonalModeAndSwitchesReachTheService() throws Exception {
        ActivityController<CustomActivity> controller = Start.open(CustomActivity.class, new Intent());
        CustomActivity modes = controller.get();
        modeRow(modes, 0).performClick();
        Intent detail = shadowOf(modes).getNextStartedActivity();
        assertEquals(CustomDetailActivity.class.getName(), detail.getComponent().getClassName());
        modeRow(modes, 2).findViewById(R.id.listitem_radiobtn).performClick();
        assertEquals(UserDefineActivity.class.getName(),
                shadowOf(modes).getNextStartedActivityForResult().intent.getComponent().getClassName());

        // Each deep-save row writes to the fake service at once. The full pause-to-resume cycle
        // then checks that the gray screen switch reads back as checked and that the service value
        // stays true.
        modes.findViewById(R.id.cpu_deep_save1).performClick();
        assertEquals("powersave", service.state.get("governor"));
        modes.findViewById(R.id.cpu_deep_save2).performClick();
        assertEquals(true, service.state.get("grayScreen"));
        controller.pause().stop().restart().start().resume();
        assertTrue(((CompoundButton) modes.findViewById(R.id.cpu_deep_costdown2)).isChecked());
        assertEquals(true, service.state.get("grayScreen"));

        modes.findViewById(R.id.button_safe_power).performClick();
        Intent safeList = shadowOf(modes).getNextStartedActivity();
        assertEquals(WhiteNameListActivity.class.getName(), safeList.getComponent().getClassName());
        assertEquals("CustomActivity", safeList.getStringExtra("Activity"));

        MainActivityTest.installLauncherApp("com.example.game");
        shadowOf(app).clearBroadcastIntents();
        // The safe-power switch broadcasts HIDEICON and stops the other launcher app off the main
        // thread. The package installer component ends at 2, the value of
        // PackageManager.COMPONENT_ENABLED_STATE_DISABLED.
        modes.findViewById(R.id.switch_safe_power).performClick();
        Start.sent("com.syvovio.powersaving.HIDEICON");
        MainActivityTest.waitFor(() -> service.stoppedPackages.contains("com.example.game"));
        assertTrue(service.stoppedPackages.contains("com.example.game"));
        assertEquals(2, (int) service.componentStates.get(
                "com.android.packageinstaller/com.android.packageinstaller.PackageInstallerActivity"));

        // The detail intent captured from row 0 is opened here. It must show the normal mode title
        // and more than five entries.
        CustomDetailActivity details = Start.open(CustomDetailActivity.class, detail).get();
        assertEquals(app.getString(R.string.normal_mode),
                ((TextView) details.findViewById(R.id.DetailTitle)).getText().toString());
        assertTrue(((ListView) details.findViewById(R.id.DetailList)).getAdapter().getCount() > 5);
    }

    /**
     * On a device with no Bluetooth and Wi-Fi off, the Wi-Fi tile turns Wi-Fi on, stores wifistate
     * and swaps the icon. Airplane mode turns Wi-Fi off, and tapping it again stores
     * airplanemodestate as false.
     */
    @Test
    public void personalModeTogglesAndStoresEachSetting() {
        // a device without Bluetooth
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        wifi.setWifiEnabled(false);
        UserDefineActivity personal = Start.open(UserDefineActivity.class,
                new Intent().putExtra("gpsStatus", false)).get();
        personal.findViewById(R.id.wifi_icon).performClick();
        assertTrue(wifi.isWifiEnabled());
        assertTrue(app.getSharedPreferences("customdef", 0).getBoolean("wifistate", false));
        assertEquals(R.drawable.btn_wifi_on,
                shadowOf(((android.widget.ImageView) personal.findViewById(R.id.wifi_img)).getDrawable()).getCreatedFromResId());

        personal.findViewById(R.id.flight_icon).performClick();
        assertEquals(1, Settings.Global.getInt(app.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 0));
        assertFalse(wifi.isWifiEnabled());
        personal.findViewById(R.id.flight_icon).performClick();
        assertEquals(0, Settings.Global.getInt(app.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 1));
        assertFalse(app.getSharedPreferences("customdef", 0).getBoolean("airplanemodestate", true));
    }

    @Test
    public void cpuScreenShowsEachCoreOfTheKernel() {
        ShadowBuild.setModel("SyvovioX6");
        CpuSetActivity cpu = Start.open(CpuSetActivity.class, new Intent("com.syvovio.powersaving.CpuSetActivity")).get();
        shadowOf(Looper.getMainLooper()).idle();
        // Counts the entries named cpu plus one digit under /sys on the machine running the test,
        // so the eighth core row is expected visible only when there are at least eight.
        int cores = new File("/sys/devices/system/cpu").listFiles((dir, name) -> name.matches("cpu[0-9]")).length;
        assertEquals(app.getString(R.string.cpu_max_hz) + "2002MHz",
                ((TextView) cpu.findViewById(R.id.cpu_max_hz)).getText().toString());
        assertEquals(View.VISIBLE, cpu.findViewById(R.id.cpu_1).getVisibility());
        assertEquals(cores < 8 ? View.GONE : View.VISIBLE, cpu.findViewById(R.id.cpu_8).getVisibility());
        assertEquals(app.getString(R.string.p_core_format) + "1",
                ((TextView) cpu.findViewById(R.id.cpu_1).findViewById(R.id.core)).getText().toString());
    }
}
