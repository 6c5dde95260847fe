/*
 * Checks BatteryState's remaining-time estimate in one sequence of three cases: no recorded
 * history, a recorded day of hourly levels, and a plugged battery.
 */
package com.syvovio.powersaving;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BatteryStateTest {

    @Test
    public void timeLeftFollowsTheRecordedFallOrTheDefaultAndIsZeroWhileCharging() {
        Application app = RuntimeEnvironment.getApplication();
        BatteryState state = new BatteryState(app, 2, null);
        Start.setBattery(50, false);
        // With no history in the preferences the estimate falls back to its default, which is 12
        // hours at 50 percent.
        state.getBatteryTime(50);
        assertEquals(12, state.getHours());
        assertEquals(0, state.getMin());

        // 90 -> 80 -> 72 over two hours, an unknown and an unrecorded (101) hour and a charge in
        // between: 9 percent an hour
        app.getSharedPreferences("pwrsav", 0).edit()
                .putString("battery1", "[-1,90,80,72,101,60,95]").commit();
        // At 45 percent and a fall of 9 percent an hour, the estimate is 45 / 9 = 5 hours, with no
        // minutes left over.
        state.getBatteryTime(45);
        assertEquals(5, state.getHours());
        assertEquals(0, state.getMin());

        Start.setBattery(45, true);
        // The sticky broadcast now reports the battery as plugged, so the same level gives zero
        // time.
        state.getBatteryTime(45);
        assertEquals(0, state.getHours());
        assertEquals(0, state.getMin());
    }
}
