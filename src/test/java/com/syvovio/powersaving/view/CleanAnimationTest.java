package com.syvovio.powersaving.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Looper;
import android.widget.TextView;

import com.syvovio.batteryaidl.BatteryService;
import com.syvovio.powersaving.R;
import com.syvovio.powersaving.Start;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class CleanAnimationTest {

    @Test
    public void shortcutTargetCleansAndReports() throws Exception {
        BatteryService service = Start.device();
        MainActivityTest.installLauncherApp("com.example.game");
        BaticonAnimActivity anim = Start.open(BaticonAnimActivity.class,
                new Intent("com.syvovio.powersaving.BaticonAnimActivity")).get();
        MainActivityTest.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);

        assertEquals(anim.getString(R.string.extend_complete), ShadowToast.getTextOfLatestToast());
        assertTrue(service.stoppedPackages.contains("com.example.game"));
    }

    @Test
    public void waitDialogShowsTheExitTextAndClosesItself() throws Exception {
        Start.device();
        DialogActivity dialog = Start.open(DialogActivity.class,
                new Intent().putExtra("action", "exit").putExtra("theme_blue", false)).get();
        assertEquals(dialog.getString(R.string.wait_exit),
                ((TextView) dialog.findViewById(R.id.update)).getText().toString());
        assertTrue(((AnimationDrawable) dialog.findViewById(R.id.final_image).getBackground()).isRunning());
        assertFalse(dialog.isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertTrue(dialog.isFinishing());
    }
}
