/*
 * Stand-in for the battery service app (package com.syvovio.batteryaidl), a separate privileged
 * app that the device carries and BatteryClient binds. It implements IBatteryService: it keeps
 * the settings it is handed (governor, GPS, data, airplane mode, gray screen, font size,
 * notification and component states, shortcuts), writes those the app reads back from the
 * system where the device keeps them (airplane mode, gray screen, mobile data), and answers
 * the rest from what Android offers this process: the sticky battery broadcast, recent tasks,
 * usage stats, package stop and the packages' cache folders.
 */
package com.syvovio.batteryaidl;

import android.app.ActivityManager;
import android.app.Service;
import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.BatteryManager;
import android.os.IBinder;
import android.os.Parcel;
import android.os.SystemClock;
import android.provider.Settings;
import android.telephony.TelephonyManager;


import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class BatteryService extends Service {
    public static final String PACKAGE = "com.syvovio.batteryaidl";
    private static final String[] GOVERNORS = {"interactive", "ondemand", "powersave", "performance"};

    /** What the app has set, as the device would keep it. */
    public final Map<String, Object> state = new HashMap<String, Object>();
    public final Map<String, Integer> componentStates = new HashMap<String, Integer>();
    public final Map<String, Boolean> notificationStates = new HashMap<String, Boolean>();
    public final List<String> stoppedPackages = new ArrayList<String>();
    public final List<Integer> removedTasks = new ArrayList<Integer>();
    private final Set<String> mShortcuts = new HashSet<String>();

    private final BroadcastReceiver mShortcutReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String title = intent.getStringExtra(Intent.EXTRA_SHORTCUT_NAME);
            if (intent.getAction().endsWith("UNINSTALL_SHORTCUT")) {
                mShortcuts.remove(title);
            } else {
                mShortcuts.add(title);
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        state.put("governor", GOVERNORS[0]);
        state.put("fontSize", 1.0f);
        IntentFilter filter = new IntentFilter("com.android.launcher.action.INSTALL_SHORTCUT");
        filter.addAction("com.android.launcher.action.UNINSTALL_SHORTCUT");
        registerReceiver(mShortcutReceiver, filter);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    private Object get(String key, Object otherwise) {
        Object value = state.get(key);
        return value == null ? otherwise : value;
    }

    private final IBatteryService.Stub mBinder = new IBatteryService.Stub() {
        @Override
        public int getBatteryPercent() {
            Intent battery = registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
            if (battery == null) {
                return 0;
            }
            int level = battery.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
            int scale = battery.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
            return scale > 0 ? level * 100 / scale : level;
        }

        @Override
        public void setComponentEnabledSetting(String pkgName, String clsName, int newState, int flags) {
            componentStates.put(pkgName + "/" + clsName, newState);
        }

        @Override
        public void setComponentEnabledSettingStatus(String pkgName, String clsName, int newState,
                boolean isEnable, boolean isFirstOn) {
            componentStates.put(pkgName + "/" + clsName, newState);
        }

        @Override
        public void deleteCacheFiles(List<String> keepList) {
            for (android.content.pm.PackageInfo info : getPackageManager().getInstalledPackages(0)) {
                if (keepList != null && keepList.contains(info.packageName)) {
                    continue;
                }
                try {
                    deleteTree(createPackageContext(info.packageName, 0).getCacheDir());
                } catch (PackageManager.NameNotFoundException | RuntimeException e) {
                    // a package whose folder can't be reached is left alone; the others are cleaned
                }
            }
        }

        @Override
        public long getLastTime() {
            return SystemClock.elapsedRealtime();
        }

        @Override
        public String getCpuCurGovernor() {
            return (String) get("governor", GOVERNORS[0]);
        }

        @Override
        public boolean writeCpuGovernor(String governor) {
            for (String known : GOVERNORS) {
                if (known.equalsIgnoreCase(governor)) {
                    state.put("governor", known);
                    return true;
                }
            }
            return false;
        }

        @Override
        public int getNumCores() {
            return Runtime.getRuntime().availableProcessors();
        }

        @Override
        public String getMaxFreq() {
            return readCpuFile(0, "cpuinfo_max_freq");
        }

        @Override
        public int[] getCpuStatus() {
            int[] freq = new int[getNumCores()];
            for (int i = 0; i < freq.length; i++) {
                String cur = readCpuFile(i, "scaling_cur_freq");
                freq[i] = cur.isEmpty() ? 0 : Integer.parseInt(cur);
            }
            return freq;
        }

        @Override
        public void changeAirPlaneMode(boolean enable) {
            state.put("airplane", enable);
            // The device keeps it in Settings.Global and answers System's key from there; this
            // host doesn't route the System key, so the one the app reads is written too.
            Settings.Global.putInt(getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, enable ? 1 : 0);
            Settings.System.putInt(getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, enable ? 1 : 0);
            sendBroadcast(new Intent(Intent.ACTION_AIRPLANE_MODE_CHANGED).putExtra("state", enable));
        }

        @Override
        public void disableStatusBar(int status) {
            state.put("statusBar", status);
        }

        @Override
        public void setPowerSaveMode(boolean enable) {
            state.put("powerSaveMode", enable);
        }

        @Override
        public List<ActivityManager.RecentTaskInfo> getRecentTasks() {
            ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
            List<ActivityManager.RecentTaskInfo> tasks = new ArrayList<ActivityManager.RecentTaskInfo>();
            for (ActivityManager.RecentTaskInfo task : am.getRecentTasks(Integer.MAX_VALUE, 0)) {
                if (!removedTasks.contains(task.persistentId)) {
                    tasks.add(task);
                }
            }
            return tasks;
        }

        @Override
        public void cancelNotification() {
            state.put("notificationCancelled", true);
        }

        @Override
        public void setNfcEnabled(boolean enable) {
            state.put("nfc", enable);
        }

        @Override
        public int hasShortcut(String title) {
            return mShortcuts.contains(title) ? 1 : 2;
        }

        @Override
        public void enableGrayScreen(boolean enable) {
            state.put("grayScreen", enable);
            // gray is the daltonizer in monochromacy mode (0)
            Settings.Secure.putInt(getContentResolver(), "accessibility_display_daltonizer", 0);
            Settings.Secure.putInt(getContentResolver(), "accessibility_display_daltonizer_enabled", enable ? 1 : 0);
        }

        @Override
        public boolean getGpsStatus() {
            return (Boolean) get("gps", false);
        }

        @Override
        public void setGpsStatus(boolean enable) {
            state.put("gps", enable);
        }

        @Override
        public byte[] getStatistics() {
            // What can be measured here: each app's time in front, the screen on for the sum of
            // those, and the phone idle for the rest of the time since boot.
            UsageStatsManager usm = (UsageStatsManager) getSystemService(Context.USAGE_STATS_SERVICE);
            long now = System.currentTimeMillis();
            List<UsageStats> apps = new ArrayList<UsageStats>();
            long screen = 0;
            for (UsageStats stats : usm.queryUsageStats(UsageStatsManager.INTERVAL_DAILY, now - 86400000L, now)) {
                if (stats.getTotalTimeInForeground() > 0) {
                    apps.add(stats);
                    screen += stats.getTotalTimeInForeground();
                }
            }
            Parcel parcel = Parcel.obtain();
            try {
                parcel.writeInt(apps.size() + 2);
                for (UsageStats stats : apps) {
                    parcel.writeString("APP");
                    parcel.writeString(stats.getPackageName());
                    parcel.writeDouble(stats.getTotalTimeInForeground());
                }
                parcel.writeString("SCREEN");
                parcel.writeString(null);
                parcel.writeDouble(screen);
                parcel.writeString("IDLE");
                parcel.writeString(null);
                parcel.writeDouble(Math.max(0, SystemClock.elapsedRealtime() - screen));
                return parcel.marshall();
            } finally {
                parcel.recycle();
            }
        }

        @Override
        public void removeTask(int taskId) {
            removedTasks.add(taskId);
        }

        @Override
        public void writeSettingsSecure() {
            state.put("settingsSecureWritten", true);
        }

        @Override
        public String getUsageStatsService() {
            UsageStatsManager usm = (UsageStatsManager) getSystemService(Context.USAGE_STATS_SERVICE);
            long now = System.currentTimeMillis();
            String top = "";
            long last = 0;
            for (UsageStats stats : usm.queryUsageStats(UsageStatsManager.INTERVAL_DAILY, now - 86400000L, now)) {
                if (stats.getLastTimeUsed() > last) {
                    last = stats.getLastTimeUsed();
                    top = stats.getPackageName();
                }
            }
            return top;
        }

        @Override
        public int setNotificationEnabled(String pkgName, boolean isDisplay) {
            notificationStates.put(pkgName, isDisplay);
            return 0;
        }

        @Override
        public void setPowerSaveTool(boolean enable) {
            state.put("powerSaveTool", enable);
        }

        @Override
        public void setDataEnabled(boolean enable) {
            state.put("data", enable);
            ((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE)).setDataEnabled(enable);
        }

        @Override
        public void trashClean() {
            deleteCacheFiles(null);
        }

        @Override
        public void setFontSize(float size) {
            state.put("fontSize", size);
        }

        @Override
        public void forceStopPackage(String pkgName) {
            ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
            am.killBackgroundProcesses(pkgName);
            stoppedPackages.add(pkgName);
        }

        @Override
        public float getFontSize() {
            return (Float) get("fontSize", 1.0f);
        }
    };

    /** A cpufreq value of this machine's kernel, or "" where it has none. */
    private static String readCpuFile(int cpu, String name) {
        try {
            return new String(java.nio.file.Files.readAllBytes(new File(
                    "/sys/devices/system/cpu/cpu" + cpu + "/cpufreq/" + name).toPath())).trim();
        } catch (java.io.IOException e) {
            return "";
        }
    }

    private static void deleteTree(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteTree(child);
                child.delete();
            }
        }
    }
}
