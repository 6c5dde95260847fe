package com.syvovio.powersaving;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.app.ApplicationPackageManager;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.content.pm.Signature;
import android.content.res.XmlBlock;
import android.content.res.XmlResourceParser;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.BatteryManager;
import android.os.Looper;
import android.os.StrictMode;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.icegreen.greenmail.util.GreenMail;
import com.syvovio.batteryaidl.BatteryService;
import com.syvovio.powersaving.service.AssistService;
import com.syvovio.update.UpdateServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplicationPackageManager;
import org.robolectric.shadows.ShadowContentResolver;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

/**
 * The host: Android as the device runs the app, here in Robolectric. It installs the battery
 * service app's stand-in under its package and binds it, reports the battery through the sticky
 * battery broadcast, and opens an activity as the launcher or `am start -n` would. Run as a test
 * (README), it brings up the feedback mailbox and the update server, opens -Dactivity or the manifest's launcher, prints
 * the texts the screen shows and saves target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    /**
     * A device as it boots: its usual system settings, the app's process fresh, and the battery
     * service app installed and bound. Returns that app's service.
     */
    public static BatteryService device() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Settings.System.putInt(app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, 0);
        Settings.System.putInt(app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 128);
        Settings.System.putInt(app.getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, 60000);
        // The installed app carries the release key's certificate, as the packages the update
        // server hands out do.
        KeyStore release = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream("target/update/release.jks")) {
            release.load(in, "release".toCharArray());
        }
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures =
                new Signature[] {new Signature(release.getCertificate("release").getEncoded())};
        // Robolectric keeps classes loaded between tests, where the device starts a new process
        // with the default strict mode.
        StrictMode.setVmPolicy(StrictMode.VmPolicy.LAX);
        StrictMode.setThreadPolicy(StrictMode.ThreadPolicy.LAX);
        Field client = BatteryClient.class.getDeclaredField("instance");
        client.setAccessible(true);
        client.set(null, null);
        PackageInfo info = new PackageInfo();
        info.packageName = BatteryService.PACKAGE;
        info.versionName = "1.0";
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = BatteryService.PACKAGE;
        info.applicationInfo.dataDir = dataFolder(BatteryService.PACKAGE);
        ServiceInfo service = new ServiceInfo();
        service.packageName = BatteryService.PACKAGE;
        service.name = BatteryService.class.getName();
        info.services = new ServiceInfo[] {service};
        shadowOf(app.getPackageManager()).installPackage(info);
        BatteryService batteryService = Robolectric.buildService(BatteryService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(BatteryService.PACKAGE, BatteryService.class.getName()),
                batteryService.onBind(new Intent()));
        Intent assist = new Intent(app, AssistService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(assist, assist.getComponent(),
                Robolectric.buildService(AssistService.class).create().get().onBind(assist));
        return batteryService;
    }

    /** The data folder of an installed package, beside the app's own, as the device gives it. */
    public static String dataFolder(String pkg) {
        return new File(RuntimeEnvironment.getApplication().getDataDir().getParentFile(), pkg).getPath();
    }

    /** The battery as the device reports it: level in percent, plugged or not. */
    public static void setBattery(int level, boolean plugged) {
        Intent battery = new Intent(Intent.ACTION_BATTERY_CHANGED);
        battery.putExtra(BatteryManager.EXTRA_LEVEL, level);
        battery.putExtra(BatteryManager.EXTRA_SCALE, 100);
        battery.putExtra(BatteryManager.EXTRA_PLUGGED, plugged ? BatteryManager.BATTERY_PLUGGED_AC : 0);
        battery.putExtra(BatteryManager.EXTRA_HEALTH, BatteryManager.BATTERY_HEALTH_GOOD);
        battery.putExtra(BatteryManager.EXTRA_TECHNOLOGY, "Li-ion");
        battery.putExtra(BatteryManager.EXTRA_TEMPERATURE, 300);
        battery.putExtra(BatteryManager.EXTRA_VOLTAGE, 3700 + 5 * level);
        battery.putExtra(BatteryManager.EXTRA_STATUS, plugged ? (level == 100
                ? BatteryManager.BATTERY_STATUS_FULL : BatteryManager.BATTERY_STATUS_CHARGING)
                : BatteryManager.BATTERY_STATUS_DISCHARGING);
        RuntimeEnvironment.getApplication().sendStickyBroadcast(battery);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The first broadcast with that action since the test cleared the record (BatteryClient's
     * timer sends its own broadcasts in between, so the last one sent may be any).
     */
    public static Intent sent(String action) {
        for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            if (action.equals(intent.getAction())) {
                return intent;
            }
        }
        throw new AssertionError("no broadcast " + action);
    }

    /** The manifest's MAIN/LAUNCHER activity. */
    public static Class<? extends Activity> launcher() throws ClassNotFoundException {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        List<ResolveInfo> found = RuntimeEnvironment.getApplication().getPackageManager()
                .queryIntentActivities(main, 0);
        return Class.forName(found.get(0).activityInfo.name).asSubclass(Activity.class);
    }

    /** Creates, starts and resumes the activity, gives it focus, and lets the main thread run. */
    public static <T extends Activity> ActivityController<T> open(Class<T> activity, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(activity,
                intent.setClass(RuntimeEnvironment.getApplication(), activity)).setup();
        if (!controller.get().isFinishing()) {
            controller.windowFocusChanged(true);
        }
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    /** The texts of the views the screen shows, in order. */
    public static List<String> shownTexts(View view) {
        List<String> texts = new ArrayList<String>();
        if (view.getVisibility() != View.VISIBLE) {
            return texts;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.addAll(shownTexts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
    }

    /** The device's master sync switch, which Robolectric keeps only for the calling user. */
    @Implements(ContentResolver.class)
    public static class MasterSync extends ShadowContentResolver {
        @Implementation
        protected static void setMasterSyncAutomaticallyAsUser(boolean sync, int userId) {
            ContentResolver.setMasterSyncAutomatically(sync);
        }

        @Implementation
        protected static boolean getMasterSyncAutomaticallyAsUser(int userId) {
            return ContentResolver.getMasterSyncAutomatically();
        }
    }

    /** The package manager's reading of a package file: its package name and its signers. */
    @Implements(value = ApplicationPackageManager.class, isInAndroidSdk = false)
    public static class PackageArchive extends ShadowApplicationPackageManager {
        @Implementation
        @Override
        protected PackageInfo getPackageArchiveInfo(String archiveFilePath, int flags) {
            try (JarFile apk = new JarFile(archiveFilePath, true)) {
                JarEntry manifest = apk.getJarEntry("AndroidManifest.xml");
                byte[] xml;
                try (InputStream in = apk.getInputStream(manifest)) {
                    xml = in.readAllBytes();
                }
                XmlResourceParser parser = new XmlBlock(xml).newParser();
                while (parser.next() != XmlResourceParser.START_TAG) {
                }
                PackageInfo info = new PackageInfo();
                info.packageName = parser.getAttributeValue(null, "package");
                if (manifest.getCertificates() != null) {
                    info.signatures = new Signature[manifest.getCertificates().length];
                    for (int i = 0; i < info.signatures.length; i++) {
                        info.signatures[i] = new Signature(manifest.getCertificates()[i].getEncoded());
                    }
                }
                return info;
            } catch (Exception e) {
                return null;
            }
        }
    }

    @Test
    public void start() throws Exception {
        device();
        setBattery(Integer.getInteger("level", 80), Boolean.getBoolean("plugged"));
        GreenMail mailbox = Mailbox.start();
        UpdateServer updates = new UpdateServer(2, "1.1", new File("target/update/PowerSaving.apk"));
        updates.start();
        try {
            String name = System.getProperty("activity", "");
            Class<? extends Activity> activity = name.isEmpty() ? launcher()
                    : Class.forName(name).asSubclass(Activity.class);
            Activity shown = open(activity, new Intent()).get();
            View root = shown.getWindow().getDecorView();
            for (String text : shownTexts(root)) {
                System.out.println(text);
            }
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("screen saved: target/screen.png");
        } finally {
            mailbox.stop();
            updates.stop();
        }
    }
}
