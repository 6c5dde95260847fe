/*
 * Shows a three-row power-mode list (normal, smart, custom) and three switches: CPU powersave
 * governor, gray screen and safe power. It applies the choices through BatteryClient and
 * PowerConsumptionControl. The selected row is kept in the static prepressed index. The adapter
 * reads it to draw the radio buttons, modAddTime reads it to estimate extra battery time, and
 * onPause stores it in the pwrsav preferences and passes it to setPowerMode. Each switch row flips
 * a static flag and calls setChecked, so the real work happens in onCheckedChanged. Turning safe
 * power on also runs a cleaning job on a background thread, which then switches to smart mode on
 * the UI thread.
 */
package com.syvovio.powersaving.view;

import android.app.ActionBar;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.syvovio.powersaving.BatteryClient;
import com.syvovio.powersaving.BatteryState;
import com.syvovio.powersaving.OneShotSaving;
import com.syvovio.powersaving.R;
import com.syvovio.powersaving.util.PowerConsumptionControl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Registered as the listener for all three switches; onCheckedChanged tells them apart by
 * comparing references.
 */
public class CustomActivity extends Activity implements CompoundButton.OnCheckedChangeListener{

    private static final String TAG = "CustomActivity";
    private static final String POWER_SAVING = "com.syvovio.powersaving";
    private static final String MCBU = "MODE_CHANGED_BY_USER";
    private static final String CPUSET_ACTION ="com.syvovio.powersaving.CpuSetActivity";
    /**
     * Static, so it is shared by every instance of this screen; it is set once a radio tap is
     * accepted, and onPause only applies a mode when it is true.
     */
    private static boolean bMode = false;
    /**
     * Set when the allow list screen is opened and consumed by the next onResume.
     */
    private static boolean bStartAppList = false;
    /**
     * Static switch states shared by the click handlers and onCheckedChanged. CPU and safe power
     * are loaded from preferences in initView; gray is read from system settings in onResume.
     */
    private static boolean bSafePowerSave;
    private static boolean bGraySave;
    private static boolean bCpuSave;
    /**
     * True from the moment custom mode is picked until the next onResume. It blocks further radio
     * taps and keeps onPause from applying a mode while UserDefineActivity is on top.
     */
    private boolean bCustomMode;

    /**
     * Consumption levels that formatMode compares with getCurrentMode. modAddTime also uses the
     * first two as row numbers, where 0 and 1 coincide with NORMAL_MODE and SMART_MODE.
     */
    private final int LOWEST_CONSUME = 0;
    private final int LOWER_CONSUME = 1;
    private final int NORMAL_CONSUME = 8;
    private final int HIGHER_CONSUME = 9;
    private final int HIGHEST_CONSUME = 100;
    /**
     * Row positions in the list, also the values stored under WORKING MODE.
     */
    private final int NORMAL_MODE = 0;
    private final int SMART_MODE = 1;
    private final int CUSTOM_MODE = 2;
    /**
     * Index of the selected row, 0 to 2; static, so the adapter, the click handlers and the
     * cleaning thread's UI callback all see one value.
     */
    private static int prepressed = 2;

    private Context mContext;
    private ListView mListView = null;

    private LinearLayout setting_back;
    private CompoundButton mCpuFreqComButton;
    private ImageView mCpuFreqImg;
    private FrameLayout mCpuFreqRight;
    private LinearLayout mCpuFreqTotal;
    private CompoundButton mGrayComButton;
    private ImageView mGrayImg;
    private FrameLayout mGrayRight;
    private CompoundButton mSafePowerButton;
    private ImageView mSafePowerImg;
    private FrameLayout mSafePowerSwitch;
    private PowerConsumptionControl mPowerControl;
    private SharedPreferences mPreference;
    private SharedPreferences customdefprefer;
    private SharedPreferences.Editor mNowEditor;
    private BatteryClient batClient;
    private LinearLayout mSafePower;
    private int percent;
    private Toast mToast;
    /**
     * Service intents, given an action and a package in onCreate; setPowerMode starts and stops
     * them.
     */
    private Intent mIntentScreen = new Intent();
    private Intent mIntentLowPower = new Intent();
    /**
     * Extra battery time from the last calTime call; for non-negative results the minutes stay
     * within 0 to 59.
     */
    private Integer addHours = 0;
    private Integer addMinuts = 0;
    private int USERDEFINE = 1;
    private OneShotSaving mOneShot;
    private ContentResolver cr;

    /**
     * Parallel arrays indexed by row position; initMainList reads exactly three entries from each.
     */
    private static final int[] mListTitle = new int[] {
                            R.string.normal_mode ,R.string.smart_mode, R.string.personal_mode
    };
    private static final int[] mListStr = new int[] {
                            R.string.normal_mode_dsc, R.string.smart_mode_dsc, R.string.personal_mode_dsc
    };

    /**
     * Not final, because makeDataListBtn replaces it; getView still redraws each radio image from
     * prepressed.
     */
    private static int[] mListBtn = new int[] {
                            R.drawable.btn_radio_off_holo_light,
                            R.drawable.btn_radio_off_holo_light, R.drawable.btn_radio_off_holo_light };

    private static int[] mListIcon = new int[] {
                            R.drawable.normal_mode, R.drawable.smart_mode, R.drawable.custom_mode
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The base context feeds BatteryClient, OneShotSaving and the broadcasts. initView must
        // run after setContentView and before initMainList, which reads mPreference.
        mContext = getBaseContext();
        batClient = BatteryClient.getInstance(mContext,null);
        setContentView(R.layout.custom_activity);

        initActionBar();
        initView();
        initMainList();
        mPowerControl = new PowerConsumptionControl();

        // The explicit package lets startService and stopService accept these intents, since newer
        // Android releases reject implicit service intents.
        mIntentScreen.setAction("com.syvovio.powersaving.ScreenService").setPackage(POWER_SAVING);
        mIntentLowPower.setAction("com.syvovio.powersaving.LowPowerService").setPackage(POWER_SAVING);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Gray state is reread each time the screen returns, because it lives in system
        // accessibility settings that can change elsewhere.
        updateGrayMode();
        // After returning from the allow list, the desktop state is reapplied with the current
        // flag, so an edited list takes effect.
        if (bStartAppList) {
            bStartAppList = false;
            modDesktop(bSafePowerSave);
        }
        // Clears the custom-mode lock set when UserDefineActivity was launched.
        bCustomMode = false;
    }

    @Override
    public Resources getResources() {
        Resources res = super.getResources();
        // Resets the configuration to defaults on every call, so resources resolve against default
        // values, such as a font scale of 1, instead of the user's settings.
        Configuration config = new Configuration();
        config.setToDefaults();
        res.updateConfiguration(config, res.getDisplayMetrics());
        return res;
    }

    private void initActionBar() {
        ActionBar actionBar = getActionBar();
        if(actionBar != null) {
            actionBar.setDisplayShowCustomEnabled(true);
            // Inflated without a parent, so the layout params are passed to setCustomView instead.
            View v = ((LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.title, null);
            ActionBar.LayoutParams layout = new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT);
            actionBar.setCustomView(v, layout);
            TextView title = (TextView) v.findViewById(R.id.title_text);
            title.setText(R.string.energy_mode);
        }
    }

    private void initView() {
        // pwrsav holds the switch states, WORKING MODE, the saved governor, the service flags and
        // the added time; customdef is read by setPowerMode.
        mPreference = getSharedPreferences("pwrsav",
                Context.MODE_PRIVATE);
        mNowEditor = mPreference.edit();
        customdefprefer = getSharedPreferences("customdef",
                Context.MODE_PRIVATE);
        mListView = (ListView) findViewById(R.id.list_radiobtn);
        mCpuFreqComButton = (CompoundButton) findViewById(R.id.cpu_deep_costdown1);
        // The checked state is restored before the listener is attached, so restoring it does not
        // rerun the governor change.
        mCpuFreqComButton.setChecked(mPreference.getBoolean("cpuswitchstate",false));
        mCpuFreqComButton.setOnCheckedChangeListener(this);

        bCpuSave = mPreference.getBoolean("cpuswitchstate", false);
        mCpuFreqImg = (ImageView) findViewById(R.id.cpu_deep_image1);
        if (bCpuSave) {
            mCpuFreqImg.setImageDrawable(getResources().getDrawable(
                    R.drawable.switch_open));
        } else {
            mCpuFreqImg.setImageDrawable(getResources().getDrawable(
                    R.drawable.switch_close));
        }

        mSafePowerButton = (CompoundButton) findViewById(R.id.safe_power_switch);
        bSafePowerSave = mPreference.getBoolean("safepowerstate", false);
        // Restored before the listener is attached, so startup does not call modDesktop.
        mSafePowerButton.setChecked(bSafePowerSave);
        mSafePowerButton.setOnCheckedChangeListener(this);
        mSafePowerImg = (ImageView) findViewById(R.id.safe_power_image);
        if (bSafePowerSave) {
            mSafePowerImg.setImageDrawable(getResources().getDrawable(
                    R.drawable.switch_open));
        } else {
            mSafePowerImg.setImageDrawable(getResources().getDrawable(
                    R.drawable.switch_close));
        }

        cr = getContentResolver();
        mGrayComButton = (CompoundButton) findViewById(R.id.cpu_deep_costdown2);
        // Here the listener comes before the state, which onResume sets. A changed system value
        // therefore reaches onCheckedChanged, which calls enableGrayScreen with that same value.
        mGrayComButton.setOnCheckedChangeListener(this);
        mGrayImg = (ImageView) findViewById(R.id.cpu_deep_image2);

        setting_back = (LinearLayout) findViewById(R.id.set_back);
        setting_back.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View v) {
                finish();
            }
        });

        mCpuFreqTotal = (LinearLayout) findViewById(R.id.botton_cpu_deep1);
        // Tapping the row body opens the CPU settings screen by implicit action; the switch area
        // on its right is a separate target.
        mCpuFreqTotal.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View arg0) {
                Intent intent = new Intent();
                intent.setAction(CPUSET_ACTION);
                startActivity(intent);
            }

        });

        mCpuFreqRight = (FrameLayout) findViewById(R.id.cpu_deep_save1);
        mCpuFreqRight.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                // setChecked fires onCheckedChanged only when the state actually changes; that
                // callback writes the governor and saves cpuswitchstate.
                if (bCpuSave) {
                    bCpuSave = false;
                    mCpuFreqComButton.setChecked(false);
                    mCpuFreqImg.setImageDrawable(getResources().getDrawable(
                            R.drawable.switch_close));
                } else {
                    bCpuSave = true;
                    mCpuFreqComButton.setChecked(true);
                    mCpuFreqImg.setImageDrawable(getResources().getDrawable(
                            R.drawable.switch_open));
                }
            }
        });

        mGrayRight = (FrameLayout) findViewById(R.id.cpu_deep_save2);
        mGrayRight.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                // The flag is flipped first so setChecked receives the new value; onCheckedChanged
                // then calls enableGrayScreen.
                if (bGraySave) {
                    bGraySave = false;
                    mGrayComButton.setChecked(bGraySave);
                    mGrayImg.setImageDrawable(getResources().getDrawable(
                            R.drawable.switch_close));
                } else {
                    bGraySave = true;
                    mGrayComButton.setChecked(bGraySave);
                    mGrayImg.setImageDrawable(getResources().getDrawable(
                            R.drawable.switch_open));
                }
            }
        });

        mSafePower = (LinearLayout) findViewById(R.id.button_safe_power);
        mSafePower.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View arg0) {
                // Prepares OneShotSaving before the allow list opens; bStartAppList makes onResume
                // reapply the desktop state on return.
                mOneShot = new OneShotSaving(mContext, "safepower");
                mOneShot.initNotStopApp(mContext);
                Intent intent = new Intent(CustomActivity.this,
                        WhiteNameListActivity.class);
                intent.putExtra("Activity", "CustomActivity");
                startActivity(intent);
                bStartAppList = true;
            }

        });

        mSafePowerSwitch = (FrameLayout) findViewById(R.id.switch_safe_power);
        mSafePowerSwitch.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View arg0) {
                // The flipped flag goes through setChecked to onCheckedChanged, which calls
                // modDesktop and stores safepowerstate.
                if (bSafePowerSave) {
                    bSafePowerSave = false;
                    mSafePowerButton.setChecked(false);
                    mSafePowerImg.setImageDrawable(getResources().getDrawable(
                            R.drawable.switch_close));
                } else {
                    bSafePowerSave = true;
                    mSafePowerButton.setChecked(true);
                    mSafePowerImg.setImageDrawable(getResources().getDrawable(
                            R.drawable.switch_open));
                }
            }

        });

    }

    // Gray screen counts as on when the daltonizer is enabled in monochromacy mode (0)
    private void updateGrayMode() {
        // The local bMode shadows the static field and leaves it unchanged. A missing daltonizer
        // value reads as 0, and a missing enabled flag reads as 0, which means off.
        boolean bMode = (Settings.Secure.getInt(cr, "accessibility_display_daltonizer", 0) == 0);
        boolean bNewMode = (Settings.Secure.getInt(cr,"accessibility_display_daltonizer_enabled", 0) == 1);
        bGraySave = (bMode && bNewMode) ?  true:false;
        mGrayComButton.setChecked(bGraySave);
        if (bGraySave) {
            mGrayImg.setImageDrawable(getResources().getDrawable(
                    R.drawable.switch_open));
        } else {
            mGrayImg.setImageDrawable(getResources().getDrawable(
                    R.drawable.switch_close));
        }
    }

    public void initMainList() {
        // Defaults to custom mode when nothing has been saved, matching prepressed's initial
        // value.
        prepressed = mPreference.getInt("WORKING MODE", CUSTOM_MODE);

        List<Map<String, Object>> mData = new ArrayList<Map<String, Object>>();
        // The bound of 3 must match the length of the four row arrays.
        for (int i = 0; i < 3; i++) {
            Map<String, Object> item = new HashMap<String, Object>();
            item.put("title", getString(mListTitle[i]));
            item.put("text", getString(mListStr[i]));
            item.put("btn", mListBtn[i]);
            item.put("icon", mListIcon[i]);
            mData.add(item);
        }

        MySimpleAdapter mAdapter = new MySimpleAdapter(this,
                mData,
                R.layout.list_radiobtn_item_custom,
                new String[] {"title", "text", "btn","icon"},
                new int[] {R.id.listitem_text_topline, R.id.listitem_text_bottomline,
                R.id.listitem_radiobtn ,R.id.icon});
        mAdapter.notifyDataSetChanged();
        mListView.setSelection(0);
        mListView.setAdapter(mAdapter);
    }

    /**
     * Binds rows as SimpleAdapter does, then sets the radio image from prepressed. Each row gets
     * two click targets: the row itself opens details, and the radio button switches the mode.
     */
    public class MySimpleAdapter extends SimpleAdapter {
        private int[] DescriptionArray = new int[3];

        public MySimpleAdapter(Context context, List<? extends Map<String, ?>> data,
                int resource, String[] from, int[] to) {
            super(context, data, resource, from, to);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Copied into a final local so both click listeners capture this row's position.
            final int mPosition = position;
            View view = super.getView(position, convertView, parent);
            ImageView radiobtn = (ImageView) view.findViewById(R.id.listitem_radiobtn);
            if (mPosition == prepressed) {
                radiobtn.setImageDrawable(getResources().getDrawable(R.drawable.btn_radio_on_holo_light));
            }else{
                radiobtn.setImageDrawable(getResources().getDrawable(R.drawable.btn_radio_off_holo_light));
            }

            // Row taps open the detail screen for that position, passing BatteryClient's current
            // GPS status.
            view.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(CustomActivity.this,CustomDetailActivity.class);
                    intent.putExtra("position", mPosition);
                    intent.putExtra("gpsStatus", batClient.getGpsStatus());
                    startActivity(intent);
                }

            });

            radiobtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Tapping the row that is already selected is ignored, except for custom mode,
                    // which reopens its editor. Example: with prepressed 1, tapping row 1 does
                    // nothing. Tapping row 2 opens UserDefineActivity each time, as long as
                    // bCustomMode has been cleared by onResume.
                    if ((mPosition != prepressed || mPosition == 2) && !bCustomMode) {
                        bMode = true;
                        // prepressed is updated here, before the switch, so modAddTime reads the
                        // new row.
                        setSelectMode(mPosition, prepressed, v);
                        switch (mPosition) {
                            case NORMAL_MODE:
                                modAddTime();
                                break;
                            case SMART_MODE:
                                modAddTime();
                                break;
                            case CUSTOM_MODE:
                                // Set before launching, because onPause runs as the editor opens
                                // and must skip setPowerMode.
                                bCustomMode = true;
                                Intent intent = new Intent(CustomActivity.this,
                                    UserDefineActivity.class);
                                intent.putExtra("gpsStatus", batClient.getGpsStatus());
                                intent.setAction(
                                 "com.syvovio.powersaving.UserDefineActivity")
                                 .setPackage(POWER_SAVING);
                                startActivityForResult(intent, USERDEFINE);
                                break;
                        }
                    }
                }
            });
            return view;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any result code recomputes the time, including a cancelled editor.
        if (requestCode == USERDEFINE) {
            modAddTime();
        }
    }

    private void modAddTime() {
        // getBatteryTime is given the current percent before getHours and getMin are read below;
        // percent is also kept for calTime.
        BatteryState batteryStat = new BatteryState(mContext, 2, batClient);
        percent = batClient.getPercent();
        batteryStat.getBatteryTime(percent);

        // The default of -1 for a missing setting gives light_Per 0 through integer division; 255
        // gives 100.
        int light = Settings.System.getInt(getContentResolver(),
                Settings.System.SCREEN_BRIGHTNESS, -1);
        int light_Per = (light*100)/255;

        // The cases use the consumption constants, but their values 0 and 1 select rows. Normal
        // adds time as if brightness were 60 and smart as if it were 40. Custom uses the screen's
        // own brightness capped at 80, so light 204 gives 80 and zero extra time.
        switch (prepressed) {
        case LOWEST_CONSUME:
            calTime(60);
            break;
        case LOWER_CONSUME:
            calTime(40);
            break;
        case CUSTOM_MODE:
            if (light_Per > 80) {
                calTime(80);
            }else {
                calTime(light_Per);
            }
            break;
        // Reached only for values outside 0 to 2, and it clears the extra time.
        default:
            addHours = 0;
            addMinuts = 0;
            break;
        }

        // 时间的更新
        Integer temp_hr = batteryStat.getHours() + addHours;
        // calTime keeps addMinuts under 60, so when the base minutes are also under 60 the sum
        // stays under 120 and one carry is enough: 50 plus 25 becomes 15 with one extra hour.
        Integer temp_mi = batteryStat.getMin() + addMinuts;
        if (temp_mi >= 60) {
            temp_mi -= 60;
            temp_hr += 1;
        }
        // Clamps negative parts from BatteryState to zero.
        if (temp_mi < 0) {
            temp_mi = 0;
        }
        if (temp_hr < 0) {
            temp_hr = 0;
        }
        // One Toast is reused, so repeated mode changes update its text instead of queuing new
        // toasts.
        if (mToast == null) {
            mToast = Toast.makeText(CustomActivity.this,
                   new StringBuilder().append(getString(R.string.total_extend_time))
                       .append(temp_hr).append(getString(R.string.save_hour))
                       .append(temp_mi).append(getString(R.string.save_mini)).toString(),
                           Toast.LENGTH_LONG);
            mToast.show();
        } else {
            mToast.setText(new StringBuilder().append(getString(R.string.total_extend_time))
                    .append(temp_hr).append(getString(R.string.save_hour))
                    .append(temp_mi).append(getString(R.string.save_mini)).toString());
            mToast.show();
        }
        // Broadcast under the MCBU action with the totals, the added time and the selected row.
        Intent intentRefTime = new Intent();
        intentRefTime.setAction(MCBU);
        intentRefTime.putExtra("hrs", temp_hr);
        intentRefTime.putExtra("min", temp_mi);
        intentRefTime.putExtra("addHours", addHours);
        intentRefTime.putExtra("addMinuts", addMinuts);
        intentRefTime.putExtra("pressed", prepressed);
        sendBroadcast(intentRefTime);

        // Only the added time is stored here; onPause stores the row itself.
        mNowEditor.putInt("addHours", addHours);
        mNowEditor.putInt("addMinuts", addMinuts);
        mNowEditor.commit();
    }

    /**
     * Replaces the shared mListBtn so that only the given row starts with the on image; unknown
     * modes leave the array as it is. It affects only rows built from the array afterwards.
     */
    private void makeDataListBtn(int mode) {
        switch (mode) {
        case NORMAL_MODE:
            mListBtn = new int[] { R.drawable.btn_radio_on_holo_light,
                    R.drawable.btn_radio_off_holo_light,
                    R.drawable.btn_radio_off_holo_light };
            break;
        case SMART_MODE:
            mListBtn = new int[] { R.drawable.btn_radio_off_holo_light,
                    R.drawable.btn_radio_on_holo_light,
                    R.drawable.btn_radio_off_holo_light };
            break;
        case CUSTOM_MODE:
            mListBtn = new int[] { R.drawable.btn_radio_off_holo_light,
                    R.drawable.btn_radio_off_holo_light,
                    R.drawable.btn_radio_on_holo_light };
            break;
        default:
            break;
        }
    }

    /**
     * getChildAt takes a visible child index, which equals the row position while all three rows
     * are shown from the top. v is the tapped radio button, and findViewById on it returns the
     * view itself because the ids match. If a lookup throws, the exception is printed and
     * prepressed keeps its old value.
     */
    private void setSelectMode(int position, int pressed, View v) {
        try {
            View mView = (ViewGroup) mListView.getChildAt(pressed);
            ImageView subView = (ImageView) mView.findViewById(R.id.listitem_radiobtn);
            subView.setImageDrawable(getResources().getDrawable(
                    R.drawable.btn_radio_off_holo_light));
            mView = v;
            subView = (ImageView) mView.findViewById(R.id.listitem_radiobtn);
            subView.setImageDrawable(getResources().getDrawable(
                    R.drawable.btn_radio_on_holo_light));
            prepressed = position;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        boolean autoEnabled = isChecked;
        String curCpu = batClient.getCpuCurGovernor();
        String preCpu = saveGovernor(curCpu);

        if (buttonView == mCpuFreqComButton) {
            if (autoEnabled) {
                mNowEditor.putBoolean("cpuswitchstate", true);
                batClient.writeCpuGovernor("powersave");
            } else {
                mNowEditor.putBoolean("cpuswitchstate", false);
                // Restores the remembered governor, which may differ from the one active just
                // before powersave.
                batClient.writeCpuGovernor(preCpu);
                curCpu = batClient.getCpuCurGovernor();
            }
            mNowEditor.commit();
        }else if (buttonView == mGrayComButton) {
            Log.e(TAG, " mGrayComButton autoEnabled: " + autoEnabled);
            if (autoEnabled) {
                batClient.enableGrayScreen(true);
            }else{
                batClient.enableGrayScreen(false);
            }
            // No gray-specific key is written; gray state is read back from system settings in
            // updateGrayMode.
            mNowEditor.commit();
        }else if (buttonView == mSafePowerButton) {
            if (autoEnabled) {
                modDesktop(true);
                mNowEditor.putBoolean("safepowerstate", true);
            }else{
                modDesktop(false);
                mNowEditor.putBoolean("safepowerstate", false);
            }
            mNowEditor.commit();
        }
    }

    /**
     * Runs on a thread started by modDesktop(true), which sets mOneShot first. The sleep delays
     * cleaning by 800 ms. Recent tasks are captured before the caches are deleted and handed to
     * the UI thread for removal. Any exception, including an interrupted sleep, is printed and the
     * remaining steps are skipped.
     */
    private Runnable cleanRun = new Runnable() {
        public void run() {
            try {
                Thread.sleep(800);
                mOneShot.doCleanJob(POWER_SAVING, true, batClient);
                List<String> NotDelCacheList = mOneShot.getNotDelCacheList(
                                                     mContext, POWER_SAVING, true);
                final List<ActivityManager.RecentTaskInfo> mRecentTasks = batClient.getRecentTasks();
                batClient.deleteCacheFiles(NotDelCacheList);
                batClient.cancelNotification();
                // Safe power always switches the device into smart mode, on the UI thread, which
                // also reads and writes the mode.
                runOnUiThread(new Runnable() {
                    public void run() {
                        prepressed = SMART_MODE;
                        setPowerMode();
                        mOneShot.cleanRecentTasks(mRecentTasks, POWER_SAVING, true, batClient);
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * With true, it joins every value in the safepower preferences into one string, so each value
     * must be a String or the cast throws; it then starts cleanRun and calls setCompState(2). With
     * false, it sends notforce and calls setCompState(1). Either way the string goes out in a
     * HIDEICON broadcast as mFrozenApp.
     */
    private void modDesktop(boolean bModify) {
        String mDeskHideAPP = "";
        if (bModify) {
            mOneShot = new OneShotSaving(mContext, "safepower");
            mOneShot.initNotStopApp(mContext);
            SharedPreferences mPreference = mContext.getSharedPreferences("safepower",
                                                       Context.MODE_PRIVATE);
            Map<String, ?> prefmapcur = mPreference.getAll();
            for (String key : prefmapcur.keySet()) {
                mDeskHideAPP += (String) prefmapcur.get(key);
            }
            new Thread(cleanRun).start();
            setCompState(2);
        } else {
            mDeskHideAPP = "notforce";
            setCompState(1);
        }
        Log.e(TAG, "modDesktop mNotForceStop : " + mDeskHideAPP);
        Intent mIntent = new Intent("com.syvovio.powersaving.HIDEICON",
                  Uri.fromParts("package", POWER_SAVING, null));
        mIntent.putExtra("mFrozenApp", mDeskHideAPP);
        mContext.sendBroadcast(mIntent);
    }

    /**
     * Applies the same state to the package installer and uninstaller activities, with flags 0; 1
     * and 2 match PackageManager's enabled and disabled states.
     */
    private void setCompState(int state) {
        ComponentName mInstallComp = new ComponentName(
                 "com.android.packageinstaller", "com.android.packageinstaller.PackageInstallerActivity");
        ComponentName mUnInstallComp = new ComponentName("com.android.packageinstaller","com.android.packageinstaller.UninstallerActivity");
        batClient.setComponentEnabledSetting(mInstallComp,state,0);
        batClient.setComponentEnabledSetting(mUnInstallComp,state,0);
    }

    /**
     * The string 100 marks that no governor has been saved yet. The first call stores and returns
     * curCpu; later calls return the stored value and ignore curCpu. Example: if ondemand is
     * stored and curCpu is powersave, the result is ondemand.
     */
    private String saveGovernor(String curCpu) {
        String preCpu = mPreference.getString("Governor", "100");
        if (preCpu.equals("100")) {
            mNowEditor.putString("Governor", curCpu);
            mNowEditor.commit();
        }else{
            curCpu = preCpu;
        }
        return curCpu;
    }

    /**
     * The result is extra minutes: 2.5 × (80 − bright) × percent ÷ 10 × the mode factor. With
     * bright 60, percent 50 and factor 0.9, that is 225 minutes, so addHours is 3 and addMinuts
     * 45; bright 80 gives zero.
     */
    public void calTime(int bright) {
        Integer mode = mPowerControl.getCurrentMode(this, batClient);
        double dr = formatMode(mode);
        double time = (2.5 * (80 - bright) * percent / 10) * dr;
        addHours = (int)(time / 60);
        addMinuts = (int)(time - addHours * 60);
    }

    /**
     * Maps the consumption level to a multiplier: 100 gives 0.8, 9 gives 0.85, 8 gives 0.9, 1
     * gives 0.95, and 0 or any other level 1.0.
     */
    private double formatMode(int mode) {
        double d = 1.0;
        switch (mode) {
        case HIGHEST_CONSUME:
            d = 0.8;
            break;
        case HIGHER_CONSUME:
            d = 0.85;
            break;
        case NORMAL_CONSUME:
            d = 0.9;
            break;
        case LOWER_CONSUME:
            d = 0.95;
            break;
        case LOWEST_CONSUME:
            break;
        default:
            break;
        }
        return d;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saved on every pause so initMainList restores the same row next time.
        mNowEditor.putInt("WORKING MODE", prepressed);
        mNowEditor.commit();
        // A mode is applied only after a radio tap, and not while the custom editor is opening.
        if (bMode && !bCustomMode) {
            setPowerMode();
        }
    }

    public void onDestroy() {
        super.onDestroy();
    }

    private void setPowerMode() {
        // Auto brightness is stopped for normal and smart mode; custom mode leaves it as it is.
        if (prepressed != 2) {
            ContentResolver cr = getContentResolver();
            mPowerControl.stopAutoBrightness(cr);
        }

        // customdef holds the service settings that the pwrsav flags are compared against; pwrsav
        // records whether this screen has started each service.
        boolean bPreIntelligentSave = customdefprefer.getBoolean("IntelligentSave", false);
        boolean bPreLowPowerSave = customdefprefer.getBoolean("LowPowerSave", false);
        boolean bNowIntelligentSave = mPreference.getBoolean("IntelligentSave", false);
        boolean bNowLowPowerSave = mPreference.getBoolean("LowPowerSave", false);
        int light = mPowerControl.getBrightStatus(this,true);
        int mLockScreenTime = mPowerControl.getLockScreenTime(this);

        switch (prepressed) {
        case NORMAL_MODE:
            mPowerControl.setNormalMode(this, light, mLockScreenTime, batClient);
            break;

        case SMART_MODE:
            mPowerControl.setIntelligentMode(this, light, mLockScreenTime, batClient);
            // Each service is started only if its flag is not yet set, so repeated calls do not
            // start it again.
            if (!bNowIntelligentSave) {
                startService(mIntentScreen);
                mNowEditor.putBoolean("IntelligentSave", true);
            }
            if (!bNowLowPowerSave) {
                startService(mIntentLowPower);
                mNowEditor.putBoolean("LowPowerSave", true);
            }
            break;

        default:
            break;
        }

        // Outside smart mode, a service is stopped only when customdef does not want it and pwrsav
        // says it is running.
        if (prepressed != 1) {
            if (!bPreIntelligentSave && bNowIntelligentSave) {
                stopService(mIntentScreen);
                mNowEditor.putBoolean("IntelligentSave", false);
            }
            if (!bPreLowPowerSave && bNowLowPowerSave) {
                stopService(mIntentLowPower);
                mNowEditor.putBoolean("LowPowerSave", false);
            }
        }

        // Stores the battery percent at the time the mode was applied as mPer; this commit also
        // saves the service flags changed above.
        int basepercent = batClient.getPercent();
        mNowEditor.putInt("mPer", basepercent);
        mNowEditor.commit();
    }

}
