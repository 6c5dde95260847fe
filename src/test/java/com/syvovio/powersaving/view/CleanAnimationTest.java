/*
 * Robolectric tests of the cleaning animation screen and the wait dialog. Opening
 * BaticonAnimActivity runs a clean that stops recent apps, animates the icon and shows a toast.
 * The tests wait for that toast, then check stopped packages, the icon animation and the screen
 * brightness. Brightness is set in manual mode first so the values the app writes can be read
 * back. A video app found in front is dimmed on the first clean only, and the unlock handled by
 * BatteryProcessService sets the brightness again.
 */
package com.syvovio.powersaving.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.usage.UsageStatsManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Looper;
import android.provider.Settings;
import android.view.animation.AnimationSet;
import android.widget.TextView;

import com.syvovio.batteryaidl.BatteryService;
import com.syvovio.powersaving.AlarmReceiver;
import com.syvovio.powersaving.R;
import com.syvovio.powersaving.Start;
import com.syvovio.powersaving.service.BatteryProcessService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowUsageStatsManager;

import java.time.Duration;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class CleanAnimationTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void shortcutTargetCleansAndReports() throws Exception {
        BatteryService service = Start.device();
        MainActivityTest.installLauncherApp("com.example.game");
        // the game and an app that is gone are among the recent tasks; no app is in front
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE))
                .setRecentTasks(Arrays.asList(recentTask("com.example.game"), recentTask("com.example.gone")));
        setBrightness(200);
        BaticonAnimActivity anim = Start.open(BaticonAnimActivity.class,
                new Intent("com.syvovio.powersaving.BaticonAnimActivity")).get();
        // The clean finishes asynchronously; the toast is what the test waits on before reading
        // the results.
        MainActivityTest.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);

        assertEquals(anim.getString(R.string.extend_complete), ShadowToast.getTextOfLatestToast());
        assertTrue(service.stoppedPackages.contains("com.example.game"));
        // the icon flew off shrinking and spinning
        assertEquals(3, ((AnimationSet) anim.test.getTag()).getAnimations().size());
        // With no app in front, the clean leaves the brightness at the 200 set above.
        assertEquals(200, Settings.System.getInt(app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, -1));
    }

    @Test
    public void aVideoInFrontIsDimmedOnceAndTheUnlockRestoresIt() throws Exception {
        Start.device();
        // A usage entry marked as used just now is how this test puts that package in front.
        shadowOf((UsageStatsManager) app.getSystemService(Context.USAGE_STATS_SERVICE)).addUsageStats(
                UsageStatsManager.INTERVAL_DAILY, ShadowUsageStatsManager.UsageStatsBuilder.newBuilder()
                        .setPackageName("com.tencent.qqlive").setFirstTimeStamp(System.currentTimeMillis() - 60000)
                        .setLastTimeStamp(System.currentTimeMillis()).setLastTimeUsed(System.currentTimeMillis()).build());
        setBrightness(200);
        // Both runs expect 117, so the second clean must not dim the already dimmed screen again;
        // the toast is reset so each run waits for its own toast.
        for (int i = 0; i < 2; i++) {
            ShadowToast.reset();
            Start.open(BaticonAnimActivity.class, new Intent("com.syvovio.powersaving.BaticonAnimActivity"));
            MainActivityTest.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
            assertEquals(117, Settings.System.getInt(app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, -1));
        }
        new AlarmReceiver().onReceive(app, new Intent(Intent.ACTION_USER_PRESENT));
        Intent unlock;
        // The receiver may start more than one service, so intents are taken in order until the
        // one whose action extra is action_user_present; if none is left the intent is null and
        // the loop throws.
        do {
            unlock = shadowOf(app).getNextStartedService();
        } while (!"action_user_present".equals(unlock.getStringExtra("action")));
        Robolectric.buildService(BatteryProcessService.class, unlock).create().startCommand(0, 1);
        // The unlock must bring the brightness to 168 instead of leaving it at the dimmed 117.
        assertEquals(168, Settings.System.getInt(app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, -1));
    }

    private void setBrightness(int level) {
        // Manual mode makes the stored level the one in use, so the app's later changes can be
        // read back from this setting.
        Settings.System.putInt(app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE,
                Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
        Settings.System.putInt(app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, level);
    }

    private static ActivityManager.RecentTaskInfo recentTask(String pkg) {
        ActivityManager.RecentTaskInfo task = new ActivityManager.RecentTaskInfo();
        // Only the base intent's component is filled in: the given package and a class named after
        // it plus ".Main".
        task.baseIntent = new Intent().setComponent(new ComponentName(pkg, pkg + ".Main"));
        return task;
    }

    /**
     * The exit dialog must show its text and a running frame animation, then finish itself once 3
     * seconds of main-looper time pass.
     */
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
