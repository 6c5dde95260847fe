/*
 * Shows battery use split into two swipeable pages: hardware-like drain entries on page 0, and app
 * and other entries on page 1, each a list backed by an AppConsumerAdapter. On every resume a
 * background thread asks BatteryState for the usage list, then the main-thread handler runs a
 * chain of messages. SORT_DATA splits the list and fills both adapters, REFRESH_PER writes each
 * group's summed percentage onto its radio button, and DISMISS_DIALOG closes the wait dialog that
 * SHOW_WAITING_DLG opened. The radio group and the pager each drive the other so the checked
 * button follows the visible page. Tapping a row opens the system app-details screen for that
 * row's package.
 */
package com.syvovio.powersaving.view;

import android.app.ActionBar;
import android.app.ActionBar.LayoutParams;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.AbsoluteSizeSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RadioGroup.OnCheckedChangeListener;
import android.widget.TextView;

import com.syvovio.powersaving.BatteryClient;
import com.syvovio.powersaving.BatterySipper;
import com.syvovio.powersaving.BatteryState;
import com.syvovio.powersaving.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds the sipper lists and totals shared by the loader thread, the handler and the adapters;
 * after loading, all list and view work runs on the main thread through mHandler.
 */
public class PowerListActivity extends FragmentActivity {

    public static final String TAG = "PowerListActivity";

    private LinearLayout avti_view;
    private LinearLayout setting_back;
    private ListView main_content;

    private BatteryClient batClient;
    private ListView listViewCusApp;
    private ListView listViewSysApp;
    /**
     * mList is the raw list from the loader thread; mListSystem and mListCustom are rebuilt from
     * it on each sort and are the very lists the two adapters hold, so removals in setData change
     * them too.
     */
    private List<BatterySipper> mList, mListCustom, mListSystem;
    /**
     * Sums of getPercentOfTotal for each group, reset on each sort; they are boxed Doubles, so
     * they stay null until the first sort runs.
     */
    private Double perSoftTotal, perHardTotal;
    private RadioButton mPerHard, mPerSoft;

    private BatteryState info;

    /**
     * Message codes for mHandler; a normal load runs SHOW_WAITING_DLG, SORT_DATA, REFRESH_PER and
     * then DISMISS_DIALOG.
     */
    private static final int SHOW_WAITING_DLG = 2;
    private static final int CUS_APP_ADAPTER = 4;
    private static final int SYS_APP_ADAPTER = 3;
    private static final int DISMISS_DIALOG = 5;
    private static final int REFRESH_PER = 6;
    private static final int SORT_DATA = 7;
    /**
     * Id passed to showDialog and matched in onCreateDialog.
     */
    private final int PROGRESS_DIALOG_ID = 1;

    private AppConsumerAdapter customAppAdapter;
    private AppConsumerAdapter systemAppAdapter;

    private ViewPager viewPager;
    private RadioGroup radioGroup;

    private Fragment sysFragment;
    private Fragment cusFragment;

    private ProgressDialog progressDialog;

    /**
     * Set only when the wait dialog is dismissed and never cleared, so only the first load after
     * each creation shows the dialog.
     */
    private boolean isDataReady = false;

    /**
     * Page order matters: index 0 is the system list and index 1 the custom list, and both the
     * radio ids and the page-change switch rely on it.
     */
    private ArrayList<Fragment> fragmentsarrArrayList = new ArrayList<Fragment>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The pages are built anew below, so saved fragments (inner classes that can't be
        // re-instantiated) are not restored, nor is the pager's record of them.
        super.onCreate(null);
        Window window=getWindow();
        // Lets the layout draw behind a translucent status bar.
        window.setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS, WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.battery_list);

        batClient = BatteryClient.getInstance(getBaseContext(), null);
        mListCustom = new ArrayList<BatterySipper>();
        mListSystem = new ArrayList<BatterySipper>();

        mPerHard = (RadioButton) findViewById(R.id.sys_app_btn);
        mPerSoft = (RadioButton) findViewById(R.id.cus_app_btn);

        radioGroup = (RadioGroup) findViewById(R.id.rg_tab);
        radioGroup.setOnCheckedChangeListener(new OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Turns a tab tap into a page change; the pager's listener then re-checks the same
                // button, which changes nothing since it is already checked.
                switch (checkedId) {
                    case R.id.sys_app_btn:
                        viewPager.setCurrentItem(0);
                        break;
                    case R.id.cus_app_btn:
                        viewPager.setCurrentItem(1);
                        break;
                }
            }

        });

        customAppAdapter = new AppConsumerAdapter(CUS_APP_ADAPTER);
        systemAppAdapter = new AppConsumerAdapter(SYS_APP_ADAPTER);

        cusFragment = new PowerListCusFragment(customAppAdapter);
        sysFragment = new PowerListSysFragment(systemAppAdapter);

        fragmentsarrArrayList.add(sysFragment);
        fragmentsarrArrayList.add(cusFragment);

        viewPager = (ViewPager) findViewById(R.id.viewpager);
        viewPager.setSaveEnabled(false);
        ViewPagerFragAdapter mViewPagerFragAdapter = new ViewPagerFragAdapter(
                getSupportFragmentManager(), fragmentsarrArrayList);
        viewPager.setAdapter(mViewPagerFragAdapter);

        // Set before the page listener is attached, so the listener does not run for this first
        // page; REFRESH_PER later checks the software button itself.
        viewPager.setCurrentItem(1);
        viewPager.setOnPageChangeListener(new OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                SetCurrentViewPager(position);
            }

            // Checks and highlights the button for the page now shown and greys the other one.
            private void SetCurrentViewPager(int position) {
                switch (position) {
                    case 0:
                        mPerHard.setChecked(true);
                        mPerHard.setTextColor(getResources().getColor(R.color.press_white));
                        mPerSoft.setTextColor(getResources().getColor(R.color.lift_gray));
                        break;
                    case 1:
                        mPerSoft.setChecked(true);
                        mPerSoft.setTextColor(getResources().getColor(R.color.press_white));
                        mPerHard.setTextColor(getResources().getColor(R.color.lift_gray));
                        break;
                }
            }

            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {
            }

            @Override
            public void onPageScrollStateChanged(int arg0) {
            }
        });

        ActionBar actionBar = null;
        if (null != actionBar) {
            actionBar.setDisplayShowCustomEnabled(true);
            View v = ((LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                    .inflate(R.layout.title, null);
            LayoutParams layout = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
            actionBar.setCustomView(v, layout);
            TextView textViewTitle = (TextView) v.findViewById(R.id.title_text);
            textViewTitle.setText(R.string.settings_power_consumption_rank);
            setting_back = (LinearLayout) findViewById(R.id.set_back);
            setting_back.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    PowerListActivity.this.finish();
                }

            });
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloads on every resume, so returning from the app-details screen refreshes the figures.
        getBatteryStats();
    }

    private void getBatteryStats() {
        // Asks for the wait dialog 50 ms later instead of at once; if the load has already been
        // dismissed by then, isDataReady stops the dialog from opening.
        new Handler().postDelayed(new Runnable() {
            public void run() {
                mHandler.sendEmptyMessage(SHOW_WAITING_DLG);
            }
        }, 50);

        // Builds the stats off the main thread and hands results back only through mHandler, so
        // mList is read on the main thread once SORT_DATA arrives.
        Thread doGetStatsThread = new Thread() {
            public void run() {

                info = new BatteryState(getApplicationContext(), 0, batClient);
                info.setMinPercentOfTotal(0.01);
                //获取耗电列表
                mList = info.getBatteryStats();
                mHandler.sendEmptyMessage(SORT_DATA);
            }
        };
        doGetStatsThread.start();
    }

    /**
     * Splits sourceList by drain type: IDLE, CELL, PHONE, WIFI, BLUETOOTH, SCREEN, KERNEL and
     * MEDIASERVER go to the system list and hardware total, while APP and every other type go to
     * the custom list and software total. For example, SCREEN at 30.5 and two APP entries at 40.0
     * and 29.5 give perHardTotal 30.5 and perSoftTotal 69.5. Totals are summed before setData
     * drops unnamed entries, so they still count those.
     */
    private void sortSipperList(List<BatterySipper> sourceList) {
        perHardTotal = 0.00;
        perSoftTotal = 0.00;

        mListSystem.clear();
        mListCustom.clear();
        for (int i = 0; i < sourceList.size(); i++) {
            BatterySipper sipperItem = sourceList.get(i);
            switch (sipperItem.getDrainType()) {
                case IDLE:      //手机空闲
                    mListSystem.add(sipperItem);
                    perHardTotal += sipperItem.getPercentOfTotal();
                    break;
                case CELL:      //手机待机
                    mListSystem.add(sipperItem);
                    perHardTotal += sipperItem.getPercentOfTotal();
                    break;
                case PHONE:     //手机通话
                    mListSystem.add(sipperItem);
                    perHardTotal += sipperItem.getPercentOfTotal();
                    break;
                case WIFI:      //wifi
                    mListSystem.add(sipperItem);
                    perHardTotal += sipperItem.getPercentOfTotal();
                    break;
                case BLUETOOTH:     //蓝牙
                    mListSystem.add(sipperItem);
                    perHardTotal += sipperItem.getPercentOfTotal();
                    break;
                case SCREEN:        //手机屏幕
                    mListSystem.add(sipperItem);
                    perHardTotal += sipperItem.getPercentOfTotal();
                    break;
                case APP:           //应用占用
                    mListCustom.add(sipperItem);
                    perSoftTotal += sipperItem.getPercentOfTotal();
                    break;
                case KERNEL:        //内核
                case MEDIASERVER:   //多媒体
                    mListSystem.add(sipperItem);
                    perHardTotal += sipperItem.getPercentOfTotal();
                    break;
                default:
                    mListCustom.add(sipperItem);
                    perSoftTotal += sipperItem.getPercentOfTotal();
                    break;
            }
        }
        // Passes the lists themselves to the adapters, and this must run on the main thread since
        // it notifies the list views.
        customAppAdapter.setData(mListCustom);
        systemAppAdapter.setData(mListSystem);

        //adapter填充之后刷新百分比
        mHandler.sendEmptyMessage(REFRESH_PER);
    }

    /**
     * Picks the hardware figure so the two shown percentages pair up to 100: if in1 + in2 is
     * exactly 100 it shows in1, otherwise 100 - in2. For example, in1 59.97 and in2 39.98 sum to
     * 99.95, so 60.02 is shown as "60.0%" beside "40.0%". Rounding uses one decimal in the default
     * locale's format.
     */
    private String caltomatch(Double in1, Double in2) {
        Double in;
        if (in1 + in2 == 100) {        //如果相加等于100显示正常不变
            in = in1;
        } else {
            in = (double) 100 - in2;    //如果相加不等于100，上一条打印完整，则此条应该等于100-前一条的值，保证相加为100
        }
        String mystring = String.format("%1$.1f%%", in);
        return mystring;
    }

    /**
     * List adapter for one page; its data comes only from setData.
     */
    private class AppConsumerAdapter extends BaseAdapter {

        private List<BatterySipper> list;
        private LayoutInflater inflater = LayoutInflater.from(PowerListActivity.this);
        private int adapterStyle;

        public AppConsumerAdapter(int adapterStyle) {
            this.adapterStyle = adapterStyle;
        }

        /**
         * For each entry with no name, fills in a label and icon from its drain type and removes
         * it if its type has no label case; named entries are left as they are. Walks from the end
         * so each removal leaves the indices still to visit unchanged: with three items where the
         * middle one is removed, index 0 is still read next.
         */
        public void setData(List<BatterySipper> list) {
            this.list = list;
            int count = list.size();
            for (int i = count - 1; i >= 0; i--) {
                BatterySipper sipper = list.get(i);
                String name = sipper.getName();
                if (name == null) {
                    Drawable icon = sipper.getIcon();
                    switch (sipper.getDrainType()) {
                        case IDLE:
                            name = getString(R.string.power_idle);
                            icon = getResources().getDrawable(R.drawable.ic_settings_phone_idle);
                            break;
                        case CELL:
                            name = getString(R.string.power_cell);
                            icon = getResources().getDrawable(R.drawable.ic_settings_cell_standby);
                            break;
                        case PHONE:
                            name = getString(R.string.power_phone);
                            icon = getResources().getDrawable(R.drawable.ic_settings_voice_calls);
                            break;
                        case WIFI:
                            name = getString(R.string.wifi);
                            icon = getResources().getDrawable(R.drawable.ic_settings_wifi);
                            break;
                        case BLUETOOTH:
                            name = getString(R.string.bluetooth);
                            icon = getResources().getDrawable(R.drawable.ic_settings_bluetooth);
                            break;
                        case SCREEN:
                            name = getString(R.string.power_screen);
                            icon = getResources().getDrawable(R.drawable.ic_settings_display);
                            break;
                        case KERNEL:
                            name = getString(R.string.process_kernel_label);
                            icon = getResources().getDrawable(R.drawable.ic_power_system);
                            break;
                        case MEDIASERVER:
                            name = getString(R.string.process_mediaserver_label);
                            icon = getResources().getDrawable(R.drawable.ic_power_system);
                            break;
                        default:
                            break;
                    }

                    //给name若有重新赋值
                    if (name != null) {
                        sipper.setName(name);
                        // Only for entries renamed here: a type that gave a name but no icon gets
                        // the platform's default activity icon.
                        if (icon == null) {
                            PackageManager pm = getPackageManager();
                            icon = pm.getDefaultActivityIcon();
                        }

                        //给icon若有重新赋值
                        sipper.setIcon(icon);
                    } else {
                        // Types without a label case, such as APP, are dropped from the list that
                        // getCount and getItem read.
                        list.remove(i);
                    }
                }
            }
            // Tells attached list views the old data is gone so they rebuild every row.
            notifyDataSetInvalidated();
        }

        @Override
        public int getCount() {
            // Returns 0 before setData has run, so the pages can show before loading finishes.
            return list == null ? 0 : list.size();
        }

        @Override
        public BatterySipper getItem(int position) {
            return list == null ? null : list.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Holder holder;

            // Inflates a row only when no recycled view is offered, and caches its child views in
            // a Holder tag so later binds skip findViewById.
            if (convertView == null) {
                holder = new Holder();
                convertView = inflater.inflate(R.layout.battery_list_item, null);
                holder.appIcon = (ImageView) convertView.findViewById(R.id.appIcon);
                holder.appName = (TextView) convertView.findViewById(R.id.appName);
                holder.txtProgress = (TextView) convertView.findViewById(R.id.txtProgress);
                holder.progress = (ProgressBar) convertView.findViewById(R.id.progress);
                convertView.setTag(holder);
            } else {
                holder = (Holder) convertView.getTag();
            }

            BatterySipper sipper = getItem(position);
            holder.appName.setText(sipper.getName());
            holder.appIcon.setImageDrawable(sipper.getIcon());
            double percentOfTotal = sipper.getPercentOfTotal();
            holder.txtProgress.setText(format2p(percentOfTotal));
            // The bar gets the percentage cut to an int, so 12.76 gives 12 while the text shows
            // "12.76%".
            holder.progress.setProgress((int) percentOfTotal);

            return convertView;
        }
    }

    class Holder {
        ImageView appIcon;
        TextView appName;
        TextView txtProgress;
        ProgressBar progress;
    }

    /**
     * Created while the activity is constructed, so it runs on the main thread; all list and
     * button updates go through here.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case SHOW_WAITING_DLG:
                    if (!isDataReady) {
                        showDialog(PROGRESS_DIALOG_ID);
                    }
                    break;
                case DISMISS_DIALOG:
                    // Skips dismissal once the activity is finishing, and isDataReady then stays
                    // false.
                    if (!isFinishing()) {
                        if (progressDialog != null) {
                            progressDialog.dismiss();
                        }
                        isDataReady = true;
                    }
                    break;
                case SORT_DATA:
                    // mList was written by the loader thread before this message was sent.
                    sortSipperList(mList);
                    break;
                case REFRESH_PER:
                    StringBuilder s1 = new StringBuilder();
                    s1.append(getResources().getString(R.string.software))
                            .append("\n")
                            .append(format(perSoftTotal));

                    SpannableString ssb1 = new SpannableString(s1);
                    // Characters 0 to 3 are drawn at 18dip and index 5 to the end at 14dip, while
                    // index 4 keeps the button's own size. The bounds are fixed counts, so which
                    // part of the text gets each size depends on the label string's length.
                    ssb1.setSpan(new AbsoluteSizeSpan(18, true), 0, 4, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    ssb1.setSpan(new AbsoluteSizeSpan(14, true), 5, ssb1.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    mPerSoft.setText(ssb1);
                    // Checking this button fires the radio listener, which moves the pager to page
                    // 1, so each refresh returns to the software page.
                    mPerSoft.setChecked(true);

                    StringBuilder s2 = new StringBuilder();
                    s2.append(getResources().getString(R.string.hardware))
                            .append("\n")
                            .append(caltomatch(perHardTotal, perSoftTotal));

                    SpannableString ssb2 = new SpannableString(s2);
                    ssb2.setSpan(new AbsoluteSizeSpan(18, true), 0, 4, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    ssb2.setSpan(new AbsoluteSizeSpan(14, true), 5, ssb2.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    mPerHard.setText(ssb2);

                    // Dismisses 50 ms after the text update, ending the chain that began with
                    // SORT_DATA.
                    mHandler.sendEmptyMessageDelayed(DISMISS_DIALOG, 50);
                    break;
            }
        }
    };

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case PROGRESS_DIALOG_ID:
                progressDialog = new ProgressDialog(PowerListActivity.this);
                progressDialog.setMessage(getString(R.string.waitplease));
                return progressDialog;
            default:
                break;
        }
        return null;
    }

    private String format(double size) {
        String mystring = String.format("%1$.1f%%", size);
        return mystring;
    }

    /**
     * Two decimals for list rows, so 3.456 becomes "3.46%"; format above uses one decimal for the
     * buttons.
     */
    private String format2p(double size) {
        String mystring = String.format("%1$.2f%%", size);
        return mystring;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }


    /**
     * Serves fragments from the list built in onCreate; getCount reads the outer list field, which
     * here is the same list as mFragments.
     */
    class ViewPagerFragAdapter extends FragmentStatePagerAdapter {
        private List<Fragment> mFragments;

        public ViewPagerFragAdapter(FragmentManager fm, List<Fragment> fragments) {

            super(fm);
            this.mFragments = fragments;
        }

        @Override
        public Fragment getItem(int position) {
            return mFragments.get(position);
        }

        @Override
        public int getCount() {
            return fragmentsarrArrayList.size();
        }
    }

    /**
     * System-list page; the given Adapter is cast to AppConsumerAdapter, so any other adapter type
     * throws ClassCastException here.
     */
    public class PowerListSysFragment extends Fragment {
        private AppConsumerAdapter adapter = null;       //适配器

        public PowerListSysFragment(Adapter adapter) {
            this.adapter = (AppConsumerAdapter) adapter;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View view = inflater.inflate(R.layout.powerlist_fragment, null);
            ListView lv = (ListView) view.findViewById(R.id.list_content);
            initContent(lv); //初始化内容

            return view;
        }

        /**
         * 初始化内容
         *
         * @param lv
         */
        public void initContent(ListView lv) {
            lv.setAdapter(adapter);
            lv.setOnItemClickListener(new OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    BatterySipper sipper = adapter.getItem(position);

                    // Opens the system app-details screen for the row's package; if building the
                    // package URI throws, the message and package name are logged and nothing
                    // opens.
                    Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    Uri uri;
                    try {
                        uri = Uri.fromParts("package", sipper.getPackageName(), null);
                    } catch (Exception e) {
                        Log.e(TAG, e.getMessage() + " sipper.getPackageName(): " + sipper.getPackageName());
                        return;
                    }
                    intent.setData(uri);
                    startActivity(intent);
                }
            });
            lv.setAdapter(adapter);
        }
    }

    /**
     * Custom-list page with the same behaviour as the system page, except that initContent is
     * private.
     */
    public class PowerListCusFragment extends Fragment {

        AppConsumerAdapter adapter;

        public PowerListCusFragment(Adapter adapter) {
            this.adapter = (AppConsumerAdapter) adapter;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View view = inflater.inflate(R.layout.powerlist_fragment, null);
            ListView lv = (ListView) view.findViewById(R.id.list_content);
            initContent(lv); //初始化内容
            return view;
        }

        /**
         * 初始化内容
         *
         * @param lv
         */
        private void initContent(ListView lv) {
            lv.setAdapter(adapter);
            lv.setOnItemClickListener(new OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    BatterySipper sipper = adapter.getItem(position);

                    // Same app-details launch as the system page: a failing URI is logged and the
                    // tap is ignored.
                    Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    Uri uri;
                    try {
                        uri = Uri.fromParts("package", sipper.getPackageName(), null);
                    } catch (Exception e) {
                        Log.e(TAG, e.getMessage() + " sipper.getPackageName(): " + sipper.getPackageName());
                        return;
                    }
                    intent.setData(uri);
                    startActivity(intent);
                }
            });
            lv.setAdapter(adapter);
        }
    }
}
