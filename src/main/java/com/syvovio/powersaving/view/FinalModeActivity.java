/*
 * Runs a full-screen launcher for an extreme power-saving mode, showing the date, time, battery
 * percent and a grid of shortcut apps. On creation it plays a loading animation on the UI thread
 * while a worker thread waits two seconds and then applies the savings. The grid rows come from a
 * content provider through a loader, and edit mode lets the user remove tiles before committing. A
 * broadcast receiver keeps the percent, the clock and a lengthened remaining-time estimate
 * current. Back and home are consumed, so the mode ends only through the exit button or
 * destroyInstance, which run a second worker that restores the earlier device state before
 * finishing.
 */
package com.syvovio.powersaving.view;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.LoaderManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.Loader;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.syvovio.powersaving.BatteryClient;
import com.syvovio.powersaving.BatteryState;
import com.syvovio.powersaving.DragGridView;
import com.syvovio.powersaving.OneShotSaving;
import com.syvovio.powersaving.R;
import com.syvovio.powersaving.util.FinalModeUtil;
import com.syvovio.powersaving.util.PowerConsumptionControl;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class FinalModeActivity extends Activity implements View.OnClickListener {

    private static final String TAG = "FinalModeActivity";
    /**
     * Provider table that backs the shortcut grid; row _id values are matched one-based against
     * grid positions in the click handlers.
     */
    private static final Uri CONTENT_URI = Uri.parse("content://com.syvovio.powersaving.SystemAppProvider/SYSTEMAPP");
    /**
     * The four message codes pair up: each START shows the loading animation and each STOP ends
     * it, with the STOP sent three seconds after the START.
     */
    private static final int MODE_ENTER_START = 0;
    private static final int MODE_ENTER_STOP = 1;
    private static final int MODE_EXIT_START = 2;
    private static final int MODE_EXIT_STOP = 3;
    private static final int FLAG_HOMEKEY_DISPATCHED = 0x80000000;
    private static final int FILTER_SYSTEM_APP = 1;
    /**
     * Battery percent captured when the mode was entered; the receiver compares later readings
     * against it to decide whether to keep adding the bonus time.
     */
    private static int mBasePercent = 0;
    /**
     * Static, so the latest percent reading is shared between onCreate, the receiver, onResume and
     * the exit thread's low-power check.
     */
    static int total, current, percent ;
    /**
     * Last bonus computed by setTimeText when bMod is true; kept static alongside percent.
     */
    static int addHours, addMinutes;
    /**
     * Points at the live activity from onCreate until onDestroy, so other code can reach it, for
     * example to call destroyInstance.
     */
    public static FinalModeActivity instance = null;

    private LinearLayout mFinalMode = null;
    private DragGridView mDragGridView = null;
    private TextView dateShow, mWekShow, mTimeShow, timeofpercent;
    private BatteryClient mBatteryClient;
    private List<Integer> mDeleteIndexList;
    private String mTime, mWek;
    private Context mContext;
    private MyLoaderListener mLoader = new MyLoaderListener();
    private PowerConsumptionControl mPowerControl = null;
    private Intent mIntentScreen = new Intent();
    private BatteryState mBatteryStat = null;
    private RelativeLayout mFinalLayout;
    private RelativeLayout mEditLayout;
    private LinearLayout mInfoLayout;
    private ImageView mClose, mEdit, mDatalink, mWifi, mCancle, mEnter;
    private BatteryReceiver mBatteryReceiver = null;
    private RelativeLayout mLoadAnim = null;
    private AnimationDrawable animationDrawable;
    private MyAdapter myAdapter = null;
    private Toast mToast;
    /**
     * Set to true only at the end of setFinalMode on the worker thread; until then grid clicks
     * show a not-prepared toast.
     */
    private boolean isLoad = false;
    /**
     * Lets onResume skip cancelling notifications on the first resume that follows onCreate.
     */
    private boolean bCreate = true;
    private FinalModeUtil mFinalUtil;
    /**
     * While true, the grid hides the add tile, shows delete badges and ignores both clicks and
     * long clicks.
     */
    private boolean bEdit = false;
    private boolean bDatalink = false;
    private boolean bWifi = false;
    private SharedPreferences mPreference;
    private SharedPreferences.Editor mPrefEditor;

    /**
     * Worker that enters the mode; the UI thread meanwhile shows the enter animation and hides it
     * after three seconds.
     */
    private Thread mFinalThread = new Thread("finalmode") {
        @Override
        public void run() {
            super.run();
            // The screen service is started only when intelligent saving is off; the exit thread
            // uses the same check so it stops only a service this code started.
            boolean preenabled = mPreference.getBoolean("IntelligentSave", false);
            if (!preenabled) {
                startService(mIntentScreen);
            }
            // Marks the mode as active in preferences; onDestroy writes 0 back.
            mPrefEditor.putInt("FINAL MODE", 1);
            mPrefEditor.commit();
            mPowerControl.isEnableFilterHomeKey(true);
            // A private Looper gives this thread a Handler for the two-second delay; quitting it
            // inside the Runnable lets loop() return so the thread can end.
            Looper.prepare();
            Handler handler = new Handler();
            // setFinalMode therefore runs on this worker, about two seconds after the thread
            // starts.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    setFinalMode();
                    Looper.myLooper().quit();
                }
            }, 2000);
            Looper.loop();
        }

    };
    /**
     * Worker that leaves the mode, started from the exit button or from destroyInstance.
     */
    private Thread mExitThread = new Thread("exitmode") {
        @Override
        public void run() {
            super.run();
            // The governor is put back only when the cpuswitchstate preference is off; when it is
            // on, the powersave governor stays in place after exit.
            if (!mPreference.getBoolean("cpuswitchstate", false)) {
                onCheckedChanged(false);
            }

            boolean preenabled = mPreference.getBoolean("IntelligentSave", false);
            if (!preenabled) {
                stopService(mIntentScreen);
            }
            // Restores the settings that obtainCurrentStatus recorded in setFinalMode, then
            // broadcasts the unadjusted remaining time so listeners drop the bonus that
            // setTimeText added.
            mPowerControl.backToPreStatus(FinalModeActivity.this,
                    mBatteryClient);
            mPowerControl.setFirstAlarm(FinalModeActivity.this);
            Intent mIntent = new Intent(
                    "com.syvovio.powersaving.CHANGE_TIME");
            mIntent.putExtra("hrs", mBatteryStat.getHours());
            mIntent.putExtra("min", mBatteryStat.getMin());
            sendBroadcast(mIntent);
            mPowerControl.isEnableFilterHomeKey(false);
            mBatteryClient.setPowerSaveTool(false);
            // Same private-Looper pattern as the enter thread, so the delayed Runnable runs on
            // this worker two seconds later, after which the Looper quits.
            Looper.prepare();
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    mBatteryClient.setPowerSaveTool(false);
                    mBatteryClient.setPowerSaveMode(false);
                    mBatteryClient.disableStatusBar(0);
                    if (Build.MODEL.equals("P06")) {
                        mBatteryClient.enableGrayScreen(false);
                    }
                    mBatteryClient.getPercent();
                    boolean preenabled = mPreference.getBoolean("LowPowerSave", false);
                    // Uses the static percent last set by onCreate or the receiver; under 12
                    // percent with low-power saving enabled, the low-power service takes over
                    // after exit.
                    if (preenabled && percent < 12) {
                        Intent mIntentLowPower = new Intent();
                        mIntentLowPower.setAction("com.syvovio.powersaving.LowPowerService")
                        .setPackage("com.syvovio.powersaving");
                        startService(mIntentLowPower);
                    }
                    Looper.myLooper().quit();
                }
            }, 2000);
            Looper.loop();
        }

    };

    /**
     * Created during construction on the main thread, so it uses the main Looper and may touch
     * views.
     */
    private Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
            // The enter animation covers the content until MODE_ENTER_STOP arrives three seconds
            // later.
            case MODE_ENTER_START:
                mFinalMode.setVisibility(View.INVISIBLE);
                mLoadAnim.setVisibility(View.VISIBLE);
                initLoadAnim("enter");
                animationDrawable.start();
                break;
            // Stops the AnimationDrawable that initLoadAnim cached for the enter animation.
            case MODE_ENTER_STOP:
                mFinalMode.setVisibility(View.VISIBLE);
                mLoadAnim.setVisibility(View.GONE);
                animationDrawable.stop();
                break;
            case MODE_EXIT_START:
                mFinalMode.setVisibility(View.INVISIBLE);
                mLoadAnim.setVisibility(View.VISIBLE);
                initLoadAnim("exit");
                animationDrawable.start();
                break;
            // Finishing here, three seconds after the exit start, gives the exit thread time to
            // schedule its delayed restore.
            case MODE_EXIT_STOP:
                animationDrawable.stop();
                finish();
                break;
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.e(TAG, "onCreate");
        // Both the enter and exit paths read and write this shared preference file
        // ("IntelligentSave", "FINAL MODE", "Governor" and others).
        mPreference = this.getSharedPreferences("pwrsav", Context.MODE_PRIVATE);
        mPrefEditor = mPreference.edit();
        // Published before any other setup, so instance is non-null for the whole life of the
        // activity.
        instance = this;
        mContext = this.getBaseContext();
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        Window mWindow = getWindow();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mWindow.setStatusBarColor(Color.TRANSPARENT);
        }
        mWindow.setFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS,
                WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        mWindow.setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION,
                WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
        mWindow.setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS,
                WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        // getLayoutId is the hook a subclass overrides to supply a different layout with the same
        // view ids.
        setContentView(getLayoutId());
        mBatteryClient = BatteryClient.getInstance(mContext, null);
        mIntentScreen.setAction("com.syvovio.powersaving.ScreenService").setPackage("com.syvovio.powersaving");
        // The estimator must exist before setTimeText and the receiver read hours and minutes from
        // it.
        mBatteryStat = new BatteryState(mContext, 2, mBatteryClient);
        mBatteryReceiver = new BatteryReceiver();
        mDeleteIndexList = new ArrayList<Integer>();
        mPowerControl = new PowerConsumptionControl();
        mFinalUtil = new FinalModeUtil(FinalModeActivity.this);
        // Init must run before TimeSet and before the adapter is attached, because both use the
        // views it looks up.
        Init();
        TimeSet();
        getLayoutInflater().inflate(getResources().getLayout(R.layout.lowest_power_girdview_item), null);
        initMyLoader();
        myAdapter = new MyAdapter(mContext, null);
        mDragGridView.setAdapter(myAdapter);
        mFinalUtil.setdefultApp(FinalModeActivity.this);
        // A tap on an app tile launches that app, and a tap on the add tile opens the app picker
        // for that slot.
        mDragGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            private ContentResolver contentResolver;
            private String pkgName;
            private String activityName;

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                    int position, long id) {
                // Taps before setFinalMode has finished are refused with a toast.
                if (!isLoad) {
                    mToast.setText(R.string.app_notprepared);
                    mToast.show();
                    return;
                }

                if (bEdit) {
                    return;
                }

                Intent intent = new Intent();
                // Grid positions are zero-based while provider ids start at 1, so position 0
                // queries _id=1.
                int pressedItem = position + 1;
                pkgName = null;
                contentResolver = getContentResolver();
                // Column 1 holds the package name and column 4 the activity name of the row.
                Cursor cursor = contentResolver.query(CONTENT_URI, null, "_id=" + pressedItem, null, null);
                if (cursor.moveToFirst()) {
                    activityName = cursor.getString(4);
                    pkgName = cursor.getString(1);
                }
                cursor.close();
                // A missing row leaves pkgName null, and the tap does nothing.
                if (pkgName != null) {
                    // The placeholder package value "add" marks an empty slot; the picker receives
                    // the slot number so it can fill that row.
                    if (pkgName.equals("add")) {
                        intent.setClass(FinalModeActivity.this, ListAppActivity.class);
                        intent.putExtra("filter", FILTER_SYSTEM_APP);
                        intent.putExtra("girditem", pressedItem);
                        intent.putExtra("add", "add");
                        startActivity(intent);
                    } else {
                        // Any failure to build or start the launch intent, such as an uninstalled
                        // package with no launch intent, is reported as a disabled app.
                        try {
                            Intent LaunchIntent = getPackageManager()
                                    .getLaunchIntentForPackage(pkgName);
                            LaunchIntent.setComponent(new ComponentName(
                                    pkgName, activityName));
                            Log.e(TAG, "LaunchIntent:" + LaunchIntent);
                            startActivity(LaunchIntent);
                        } catch (Exception e) {
                            mToast.setText(R.string.app_disabled);
                            mToast.show();
                        }
                    }
                }
            }

        });

        // A long press on a filled or missing slot opens the picker in replace mode
        // ("addlongclick"); a long press on an add tile is consumed without action.
        mDragGridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view,
                    int position, long id) {
                // Returning true consumes the event, so no plain click follows the long press.
                if (bEdit) {
                    return true;
                }
                Intent intent = new Intent();
                int pressedItem = position + 1;
                ContentResolver contentResolver = getContentResolver();
                Cursor cursor = contentResolver.query(CONTENT_URI,
                        new String[] { "PKGNAME" }, "_id=" + pressedItem, null, null);
                String pkgname = null;
                if (cursor.moveToFirst()) {
                    pkgname = cursor.getString(0);
                }
                if (cursor != null) {
                    cursor.close();
                }
                if (pkgname == null || !pkgname.equals("add")) {
                    intent.setClass(FinalModeActivity.this, ListAppActivity.class);
                    intent.putExtra("filter", FILTER_SYSTEM_APP);
                    intent.putExtra("girditem", pressedItem);
                    intent.putExtra("add", "addlongclick");
                    startActivity(intent);
                }
                return true;
            }

        });
        // PERCENT refreshes the battery figures, TIME_TICK arrives once a minute for the clock,
        // and CLOSE_SYSTEM_DIALOGS is used to detect the recents key.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.syvovio.powersaving.PERCENT");
        intentFilter.addAction("android.intent.action.TIME_TICK");
        intentFilter.addAction("android.intent.action.CLOSE_SYSTEM_DIALOGS");
        registerReceiver(mBatteryReceiver,
                intentFilter);
        mToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        // Stored as the base reading and as the current percent, so the first setTimeText(true)
        // adds the full bonus.
        mBasePercent = mBatteryClient.getPercent();
        percent = mBasePercent;
        Log.e(TAG,"percent:"+percent);
        setTimeText(true);
        // The worker is started before the enter animation so that both run in parallel.
        mFinalThread.start();
        mHandler.sendEmptyMessage(MODE_ENTER_START);
        mHandler.sendEmptyMessageDelayed(MODE_ENTER_STOP, 3000);
    }

    /**
     * Formats the current time as HH:mm and the date as month/day, then looks up the weekday name;
     * the receiver calls it again on every TIME_TICK.
     */
    private void TimeSet() {
        SimpleDateFormat bartDateFormat = new SimpleDateFormat("HH:mm");
        Date date = new Date();
        mTime = bartDateFormat.format(date);
        Calendar cal = Calendar.getInstance();
        int year = cal.get(Calendar.YEAR);
        // Calendar months start at 0, so March comes back as 2 and is shown as "3/…".
        int month = cal.get(Calendar.MONTH) + 1;
        int day = cal.get(Calendar.DATE);
        int hour = cal.get(Calendar.HOUR_OF_DAY);
        int minute = cal.get(Calendar.MINUTE);
        int second = cal.get(Calendar.SECOND);
        int wek = cal.get(Calendar.DAY_OF_WEEK);
        // Calendar.DAY_OF_WEEK runs from 1 (Sunday) to 7 (Saturday), and each value maps to a
        // string resource.
        switch (wek) {
        case 1:
            mWek = getResources().getString(R.string.sunday);
            break;
        case 2:
            mWek = getResources().getString(R.string.monday);
            break;
        case 3:
            mWek = getResources().getString(R.string.tuesday);
            break;
        case 4:
            mWek = getResources().getString(R.string.wednesday);
            break;
        case 5:
            mWek = getResources().getString(R.string.thursday);
            break;
        case 6:
            mWek = getResources().getString(R.string.friday);
            break;
        case 7:
            mWek = getResources().getString(R.string.saturday);
        }
        dateShow.setText(new StringBuilder(String.valueOf(month)).append("/")
                .append(day));
        mWekShow.setText(mWek);
        mTimeShow.setText(mTime);
        dateShow.invalidate();
        mWekShow.invalidate();
        mTimeShow.invalidate();
    }

    /**
     * Runs on the enter worker thread. It switches to the powersave governor, snapshots the
     * current status so the exit thread can restore it, and clears recent tasks, running apps,
     * caches and notifications.
     */
    private void setFinalMode() {
        onCheckedChanged(true);
        // This snapshot must be taken before the changes below, because backToPreStatus on exit
        // relies on it.
        mPowerControl.obtainCurrentStatus(FinalModeActivity.this, mBatteryClient);

        mBatteryClient.setPowerSaveMode(true);
        mBatteryClient.setPowerSaveTool(true);
        OneShotSaving oneShotSaving = new OneShotSaving(FinalModeActivity.this);
        List<ActivityManager.RecentTaskInfo> mRecentTasks = mBatteryClient
                .getRecentTasks();
        // FinalModeActivity is passed to cleanRecentTasks by name.
        oneShotSaving.cleanRecentTasks(mRecentTasks, "FinalModeActivity", false, mBatteryClient);
        // clear History and cache
        oneShotSaving.queryAppInfo();
        oneShotSaving.killListApp(mBatteryClient);
        mBatteryClient.deleteCacheFiles(null);
        mBatteryClient.cancelNotification();
        mBatteryClient.disableStatusBar(android.R.attr.theme);
        if (Build.MODEL.equals("P06")) {
            mBatteryClient.enableGrayScreen(true);
        }
        // Applied last among the savings; isLoad is set only after it returns.
        mPowerControl.setLonglongMode(FinalModeActivity.this,
                mBatteryClient);
        isLoad = true;
        Log.e(TAG, "postDelayed");
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
        case R.id.exit:
            // A Thread can be started only once, so this path and destroyInstance share a single
            // start of mExitThread.
            mExitThread.start();
            mHandler.sendEmptyMessage(MODE_EXIT_START);
            mHandler.sendEmptyMessageDelayed(MODE_EXIT_STOP, 3000);
            break;
        // Swaps the normal panels for the edit bar and rebinds the grid so bindView hides the add
        // tile and shows the delete badges.
        case R.id.edit:
            bEdit = true;
            mFinalLayout.setVisibility(View.INVISIBLE);
            mInfoLayout.setVisibility(View.INVISIBLE);
            mEditLayout.setVisibility(View.VISIBLE);
            myAdapter.notifyDataSetChanged();
            break;
        // These flags start false and are not read from the device, so the first tap always turns
        // mobile data on and the second turns it off; wifi works the same way.
        case R.id.datalink:
            if (bDatalink) {
                bDatalink = false;
                mDatalink.setImageResource(R.drawable.finalmode_4g_close);
                mPowerControl.setMobileDataStatus(mContext, false, mBatteryClient);
            }else {
                bDatalink = true;
                mDatalink.setImageResource(R.drawable.finalmode_4g);
                mPowerControl.setMobileDataStatus(mContext, true, mBatteryClient);
            }
            
            break;
        case R.id.wifi:
            if (bWifi) {
                bWifi = false;
                mWifi.setImageResource(R.drawable.finalmode_wifi_close);
                mPowerControl.closeWifi(mContext);
            }else {
                bWifi = true;
                mWifi.setImageResource(R.drawable.finalmode_wifi);
                mPowerControl.openWifi(mContext);
            }
            break;
        // Cancel throws away the pending deletions and rebinds, which makes tiles hidden by delete
        // taps visible again.
        case R.id.cancle:
            bEdit = false;
            mFinalLayout.setVisibility(View.VISIBLE);
            mInfoLayout.setVisibility(View.VISIBLE);
            mEditLayout.setVisibility(View.INVISIBLE);
            mDeleteIndexList.clear();
            myAdapter.notifyDataSetChanged();
            break;
        // Confirm with nothing selected only rebinds. Otherwise each collected id is written
        // through updateSql, and any grid refresh then depends on the provider notifying the URI
        // that onLoadFinished registers.
        case R.id.enter:
            bEdit = false;
            mFinalLayout.setVisibility(View.VISIBLE);
            mInfoLayout.setVisibility(View.VISIBLE);
            mEditLayout.setVisibility(View.INVISIBLE);
            if (mDeleteIndexList.size() == 0)
                myAdapter.notifyDataSetChanged();
            else {
                updateSql();
                mDeleteIndexList.clear();
            }
            break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        timeofpercent.setText(""+percent);
        // The first resume comes straight after onCreate; only later returns, such as from a
        // launched app, cancel notifications.
        if (bCreate) {
            bCreate = false;
        } else {
            if (mBatteryClient != null) {
                mBatteryClient.cancelNotification();
            }
        }
        Log.e(TAG, "onResume");
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.e(TAG, "onDestroy");
        instance = null;
        unregisterReceiver(mBatteryReceiver);
        // Clears the active-mode flag that the enter thread set to 1.
        mPrefEditor.putInt("FINAL MODE", 0);
        mPrefEditor.commit();
    }

    /** The layout this skin draws; FinalModeTwoActivity gives the blue one. */
    protected int getLayoutId() {
        return R.layout.lowest_power_saving;
    }

    /**
     * Lets other code end the mode: it starts the exit thread unless that thread is already
     * running, then finishes after three seconds without showing the exit animation.
     */
    public void destroyInstance() {
        if (!mExitThread.isAlive()) {
            mExitThread.start();
        }

        // The Handler is bound to the calling thread's Looper, so this must be called from a
        // thread that has one, such as the main thread.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                finish();
            }
        }, 3000);
    }

    /**
     * When isChecked is true, the current governor is saved and "powersave" is written; when it is
     * false, the governor that saveGovernor returns is written back.
     */
    private void onCheckedChanged(boolean isChecked) {
        boolean autoEnabled = isChecked;
        String curCpu = mBatteryClient.getCpuCurGovernor();
        String preCpu = saveGovernor(curCpu);
        if (autoEnabled) {
            mBatteryClient.writeCpuGovernor("powersave");
        } else {
            mBatteryClient.writeCpuGovernor(preCpu);
        }

        curCpu = mBatteryClient.getCpuCurGovernor();
    }

    /**
     * The default "100" means no governor has been stored yet; in that case curCpu is saved and
     * returned, otherwise the stored value is returned, so the first governor recorded keeps being
     * used.
     */
    private String saveGovernor(String curCpu) {
        String preCpu = mPreference.getString("Governor", "100");
        if (preCpu.equals("100")) {
            mPrefEditor.putString("Governor", curCpu);
            mPrefEditor.commit();
        } else {
            curCpu = preCpu;
        }
        return curCpu;
    }

    /**
     * Empty on purpose in effect: back does nothing, so the mode cannot be left with the back key.
     */
    @Override
    public void onBackPressed() {

    }

    /**
     * KEYCODE_HOME is consumed here; the enter thread also asks mPowerControl to filter the home
     * key, and the exit thread turns that off.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_HOME) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Looks up every view this class uses and routes all six image buttons to onClick.
     */
    private void Init() {
        mDragGridView = (DragGridView) findViewById(R.id.lowest_power_bottom);
        dateShow = (TextView) findViewById(R.id.date);
        mWekShow = (TextView) findViewById(R.id.dateofdesk);
        mTimeShow = (TextView) findViewById(R.id.timeofdesk);
        timeofpercent = (TextView) findViewById(R.id.remian_power_percent);
        mFinalLayout = (RelativeLayout)findViewById(R.id.final_layout);
        mEditLayout = (RelativeLayout)findViewById(R.id.edit_layout);
        mInfoLayout = (LinearLayout)findViewById(R.id.info);
        mClose = (ImageView)findViewById(R.id.exit);
        mClose.setOnClickListener(this);
        mEdit = (ImageView)findViewById(R.id.edit);
        mEdit.setOnClickListener(this);
        mDatalink = (ImageView)findViewById(R.id.datalink);
        mDatalink.setOnClickListener(this);
        mWifi = (ImageView)findViewById(R.id.wifi);
        mWifi.setOnClickListener(this);
        mCancle = (ImageView)findViewById(R.id.cancle);
        mCancle.setOnClickListener(this);
        mEnter = (ImageView)findViewById(R.id.enter);
        mEnter.setOnClickListener(this);
        mLoadAnim = (RelativeLayout)findViewById(R.id.load_anim);
        mFinalMode = (LinearLayout)findViewById(R.id.finalactivity);
    }

    /**
     * Each id collected from delete taps in bindView is handed to mFinalUtil.repalceAddToSql one
     * at a time.
     */
    private void updateSql() {
        for (Integer mDeleteIndex : mDeleteIndexList) {
            mFinalUtil.repalceAddToSql(FinalModeActivity.this, mDeleteIndex);
        }
    }

    /**
     * Broadcasts a remaining-time estimate. With bMod true it adds 20 minutes per battery percent:
     * at 50 percent, time = 200.0*50/10.0 = 1000, so addHours = 16 and addMinutes = 1000 - 960 =
     * 40.
     */
    private void setTimeText(boolean bMod) {
        Integer hours = mBatteryStat.getHours();
        Integer mins = mBatteryStat.getMin();
        if (bMod) {
            double time = 200.0 * percent / 10.0;
            addHours = (int) (time / 60);
            addMinutes = (int) (time - addHours*60);
            hours = hours + addHours;
            mins = mins + addMinutes;
        }
        // Only one carry is applied, so minute sums up to 119 are normalised; for example 16 + 40
        // = 56 needs none, while 30 + 40 = 70 becomes 10 and adds one hour.
        if (mins >= 60) {
            mins = mins - 60;
            hours = hours + 1;
        }
        Intent mIntent = new Intent("com.syvovio.powersaving.CHANGE_TIME");
        mIntent.putExtra("hrs", hours);
        mIntent.putExtra("min", mins);
        sendBroadcast(mIntent);
    }

    /**
     * Loader id 0 with mLoader; the adapter is created with a null cursor and receives its data in
     * onLoadFinished.
     */
    private void initMyLoader() {
        getLoaderManager().initLoader(0, null, mLoader);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
    }

    /**
     * Holds the views of one grid item, stored as the item's tag by newView and read back in
     * bindView.
     */
    public class ViewHolder {
        RelativeLayout itemLayout;
        public TextView appLabel;
        ImageView appIcon;
        ImageView deleteImg;
    }

    /**
     * Binds provider rows to grid items: column 0 is the row id, 2 the label and 3 the icon bytes.
     */
    public class MyAdapter extends CursorAdapter {
    private LayoutInflater inflater;
    ViewHolder viewHolder;
        public MyAdapter(Context context, Cursor c) {
        super(context, c);
        inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * In edit mode the add tile is made invisible, every tile shows its delete badge, and tapping
     * a badge records the row id and hides the tile until confirm or cancel.
     */
    @Override
    public void bindView(final View view, Context context, Cursor cursor) {
        viewHolder = (ViewHolder) view.getTag();
        final int id = cursor.getInt(0);
        String appLable = cursor.getString(2);
        Log.e(TAG, "appLable:"+appLable);
        view.setId(id);
            // The add tile is recognised by comparing its label with the R.string.add text, so the
            // stored label must match that string.
            if(appLable.equals(getString(R.string.add))&&bEdit){
                view.setVisibility(View.INVISIBLE);
            }
            else{
                view.setVisibility(View.VISIBLE);
                viewHolder.appLabel.setText(appLable);
            viewHolder.appIcon.setBackground(mFinalUtil.byteToDrawable(cursor.getBlob(3)));
            }
            // The listener captures this row's id and view; a tile tapped twice is added to
            // mDeleteIndexList twice.
            viewHolder.deleteImg.setOnClickListener(new View.OnClickListener() {

                @Override
            public void onClick(View arg0) {
                    mDeleteIndexList.add(id);
                    view.setVisibility(View.INVISIBLE);
                }});
            if(bEdit){
               viewHolder.deleteImg.setVisibility(View.VISIBLE) ;
            }else {
                viewHolder.deleteImg.setVisibility(View.INVISIBLE) ;
            }
    }
    /**
     * Inflates one item and caches its three child views in a new ViewHolder tag, which bindView
     * relies on.
     */
    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        View item = inflater.inflate(R.layout.lowest_power_girdview_item, null);
        viewHolder = new ViewHolder();
        viewHolder.appLabel = (TextView) item.findViewById(R.id.lowest_text_bottom);
        viewHolder.appIcon = (ImageView) item.findViewById(R.id.imageone);
        viewHolder.deleteImg = (ImageView) item.findViewById(R.id.delete);
        int id = cursor.getInt(0);
        Log.e(TAG, "newView:"+id);
        item.setTag(viewHolder);
        return item;
    }

    @Override
    public Cursor swapCursor(Cursor newCursor) {
    return super.swapCursor(newCursor);
   }
    }

    /**
     * Updates the percent and the time estimate, refreshes the clock, and brings this screen back
     * when the recents panel is opened.
     */
    private class BatteryReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String mIntentAction = intent.getAction();
            if ("com.syvovio.powersaving.PERCENT".equals(mIntentAction)) {
                percent = mBatteryClient.getPercent();
                mBatteryStat.getBatteryTime(percent);
                timeofpercent.setText(""+percent);
                // While the percent is within 3 points of the base reading, the bonus is still
                // added: base 50 and now 48 gives 2, which adds 48*20 = 960 minutes; a drop of 3
                // or more broadcasts the plain estimate.
                if (mBasePercent - percent < 3) {
                    setTimeText(true);
                }else {
                    setTimeText(false);
                }
            }
            
            if("android.intent.action.TIME_TICK".equals(mIntentAction)){
                TimeSet();
            }
            
            // The system sends the reason "recentapps" when the recents key closes system dialogs.
            if ("android.intent.action.CLOSE_SYSTEM_DIALOGS".equals(mIntentAction)) {
                String reason = intent.getStringExtra("reason");
                Log.e(TAG, "reason:"+reason);
                if (reason != null && reason.equals("recentapps")) {
                    new Handler().postDelayed(new Runnable() {

                        @Override
                        public void run() {
                            // getClass() relaunches the concrete subclass that is running, after a
                            // 3 ms delay.
                            Intent intent = new Intent(context, FinalModeActivity.this.getClass());
                            startActivity(intent);
                        }
                    }, 3);
                }
            }
        }
    }
    
    /**
     * Supplies a CursorLoader over the whole provider table and hands each finished cursor to the
     * adapter.
     */
    private class MyLoaderListener implements
            LoaderManager.LoaderCallbacks<Cursor> {
        @Override
        public Loader<Cursor> onCreateLoader(int id, Bundle args) {
            CursorLoader loader = new CursorLoader(FinalModeActivity.this, CONTENT_URI, null, null, null, null);
            return loader;
        }

        @Override
        public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
            // Registering CONTENT_URI makes the loader reload when the provider reports a change,
            // which is how grid edits reach the screen.
            cursor.setNotificationUri(mContext.getContentResolver(), CONTENT_URI);
            if (cursor != null) {
                myAdapter.swapCursor(cursor);
            }
        }

        @Override
        public void onLoaderReset(Loader<Cursor> loader) {
        }

    }

    /**
     * Must run before animationDrawable.start(), since it sets the frame-animation background and
     * caches the resulting AnimationDrawable that the handler later starts and stops.
     */
    private void initLoadAnim(String action) {
        Log.e(TAG,"initLoadAnim action:"+action);
        ImageView imageView = (ImageView) findViewById(R.id.final_image);
        TextView mTipsView = (TextView)findViewById(R.id.update);
        imageView.setBackgroundResource(R.anim.final_animation);
        if (action.equals("enter")) {
            mTipsView.setText(getResources().getString(R.string.wait_hint));
        }else if (action.equals("exit")) {
            mTipsView.setText(getResources().getString(R.string.wait_exit));
        }
        // The cast holds only while R.anim.final_animation inflates to an AnimationDrawable.
        animationDrawable = (AnimationDrawable) imageView.getBackground();
    }

}
