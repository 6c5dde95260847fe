/*
 * Robolectric tests of the settings screen's update check, run against a local UpdateServer that
 * offers a version code, a version name and a package file. checkForUpdate presses the "update"
 * preference and returns the dialog it opens. The tests read that dialog's message to tell an
 * offer, no update and a failed connection apart. In the download case, confirming starts the
 * transfer, and the test polls until the app asks the installer to open the saved file.
 */
package com.syvovio.powersaving.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.os.StrictMode;
import android.preference.Preference;

import com.syvovio.powersaving.R;
import com.syvovio.powersaving.Start;
import com.syvovio.powersaving.view.SettingsActivity;
import com.syvovio.update.UpdateServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class VersionUpdateTest {
    /**
     * The file the update server serves; its length is compared with the downloaded copy.
     */
    private static final File PACKAGE = new File("target/update/PowerSaving.apk");
    private SettingsActivity settings;

    @Before
    public void openSettings() throws Exception {
        Start.device();
        settings = Start.open(SettingsActivity.class, new Intent()).get();
    }

    /** The check turns on strict mode's death on leaks, which would outlive this test here. */
    @After
    public void endProcess() {
        StrictMode.setVmPolicy(StrictMode.VmPolicy.LAX);
    }

    private AlertDialog checkForUpdate() {
        Preference update = settings.findPreference("update");
        // Calls the click listener directly instead of clicking a view; the dialog it shows
        // becomes the latest one recorded.
        update.getOnPreferenceClickListener().onPreferenceClick(update);
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    private String message(AlertDialog dialog) {
        return shadowOf(dialog).getMessage().toString();
    }

    @Test
    public void aNewerVersionIsDownloadedAndHandedToTheInstaller() throws Exception {
        // Version code 2 is above code 1, which the next test treats as current, so this server
        // offers an update.
        UpdateServer server = new UpdateServer(2, "1.1", PACKAGE);
        server.start();
        // an earlier download's process ended partway: part of the file and its flag are left
        java.nio.file.Files.write(new File(Environment.getExternalStorageDirectory(), "2PowerSaving.apk").toPath(), new byte[10]);
        settings.getSharedPreferences("pwrsav", 0).edit().putInt("isdownloading", 0).commit();
        try {
            AlertDialog offer = checkForUpdate();
            assertTrue(message(offer).contains("1.1 (2)"));
            offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            Intent install = null;
            // Polls up to 100 times, 50 ms apart, because the download completes off the main
            // thread and only then is the install activity started.
            for (int i = 0; i < 100 && install == null; i++) {
                Thread.sleep(50);
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
                install = shadowOf(settings).getNextStartedActivity();
            }
            assertEquals(Intent.ACTION_VIEW, install.getAction());
            assertEquals("application/vnd.android.package-archive", install.getType());
            File received = new File(install.getData().getPath());
            assertEquals("2PowerSaving.apk", received.getName());
            // Equal lengths show the leftover 10 bytes were replaced by the download, not kept in
            // front of it.
            assertEquals(PACKAGE.length(), received.length());
        } finally {
            // Stopped in finally so a failed assertion does not leave the server running into the
            // next test.
            server.stop();
        }
    }

    @Test
    public void theSameVersionNeedsNoUpdate() throws Exception {
        UpdateServer server = new UpdateServer(1, "1.0", PACKAGE);
        server.start();
        try {
            assertTrue(message(checkForUpdate()).endsWith(settings.getString(R.string.NewVersion_no_need_update)));
        } finally {
            server.stop();
        }
    }

    @Test
    public void aStoppedServerGivesTheConnectionFailedDialog() {
        // No server is started here, so the request cannot connect.
        assertTrue(message(checkForUpdate()).startsWith(settings.getString(R.string.NewVersion_connection_failed)));
    }
}
