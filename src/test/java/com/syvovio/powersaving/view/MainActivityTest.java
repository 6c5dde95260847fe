package com.syvovio.powersaving.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.TextView;

import com.syvovio.powersaving.R;
import com.syvovio.powersaving.Start;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void launcherShowsTheReportedLevelModeAndConsumption() throws Exception {
        Start.installBatteryService();
        Start.setBattery(35, false);
        MainActivity main = (MainActivity) Start.open(Start.launcher(), new Intent()).get();

        assertEquals("35", ((TextView) main.findViewById(R.id.power)).getText().toString());
        assertEquals(main.getResources().getColor(R.color.power_backround_orange),
                ((ColorDrawable) main.findViewById(R.id.bat_area).getBackground()).getColor());
        assertEquals(main.getString(R.string.personal_mode),
                ((TextView) main.findViewById(R.id.character_set)).getText().toString());
        assertTrue(((TextView) main.findViewById(R.id.consumer_mode)).getText().length() > 0);
        assertEquals(View.GONE, main.findViewById(R.id.battery_charging).getVisibility());
    }
}
