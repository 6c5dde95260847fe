/*
 * Shows the icons of recently used apps in a grid, flies each unprotected icon off the screen, and
 * at the same time runs a background power-saving clean-up, then closes once both are done. Every
 * step runs as a message on one Handler. A CLEAN_TASK message reads the top package and the recent
 * tasks and starts CleanTask. INIT_GRID then builds the icon list, INIT_ANIM queues one START_ANIM
 * per icon, and END_ANIM follows the last one. The animation path and CleanTask each end in a
 * FINISH message with a different arg1, and onFinish waits for both before applying the
 * power-saving scene and finishing. The handler is handed to BatteryClient.getInstance, and no
 * method in this class posts CLEAN_TASK itself.
 */
package com.syvovio.powersaving.view;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.RotateAnimation;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.syvovio.powersaving.BatteryClient;
import com.syvovio.powersaving.OneShotSaving;
import com.syvovio.powersaving.R;
import com.syvovio.powersaving.util.PowerConsumptionControl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class BaticonAnimActivity extends Activity {
    private static final String TAG = "BaticonAnimActivity";

    public BaseAdapter miconflyAdapter = null;

    private GridView mBaticonGridView;
    public int flycount = 0;

    /**
     * Icons built by initAppData for the current run; the adapter, the fly loop and the START_ANIM
     * indices all refer to positions in this list.
     */
    private ArrayList<DrawAndName> mInitRunAppList;
    private static final int DURA_TIME = 3000;

    private BatteryClient batClient;
    /**
     * Same list object as the static OneShotSaving.mNotForceStop, taken right after initNotStopApp
     * runs; packages in it are marked locked and sorted to the end of the grid.
     */
    public ArrayList<String> mLocalNotForceStop = null;

    private Context mContext;

    private OneShotSaving oneShotSaving;

    /**
     * Message arg and flag codes. Several share a value (IS_DONE and RUNNING_APPLIST_IS_NONE are
     * 0, INIT_ANIM_COMPLETE and RUNNING_APPLIST_IS_NOT_NONE are -1), so each one only means
     * something in the state that reads it.
     */
    private static final int IS_DONE = 0;
    private static final int INIT_ANIM_COMPLETE = -1;

    private static final int VIEW_END_ANIM = 1;
    private static final int CLEANTASK_DO_IN_BACKGROUND = 2;
    private static final int RUNNING_APPLIST_IS_NONE = 0;
    private static final int RUNNING_APPLIST_IS_NOT_NONE = -1;
    /**
     * Set in onCreate; when true, the activity finishes at once and onDestroy skips the alarm.
     */
    private boolean mSceenLockFlag = false;

    private PowerConsumptionControl mPowerControl;

    private Handler handler;
    {
        // Built in an instance initializer, so the no-argument Handler constructor binds it to the
        // looper of the thread that constructs the activity; every state step below runs there, in
        // message order.
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case INIT_GRID:
                        onInitGrid();
                        break;
                    case END_ANIM:
                        onEndAnim();
                        break;
                    case INIT_ANIM:
                        onInitAnim();
                        break;
                    case START_ANIM:
                        onStartAnim(msg);
                        break;
                    case CLEAN_TASK:
                        onCleanTask();
                        break;
                    case FINISH:
                        onFinish(msg);
                        break;
                }
            }
        };
    }
    /**
     * Set by FINISH messages from the animation path and the clean-up path; onFinish finishes only
     * when both are true, in whichever order they arrive.
     */
    private boolean bflagui = false;
    private boolean bflagdoinbg = false;

    public ImageView test;
    public Bitmap bgBmp;
    public View bgView;
    public ImageView mImageSwitcher;

    public FrameLayout sParentView;
    public TextView sClear;
    public Bitmap basebmp;
    public int index;
    public int flyIndex;
    public long tt;

    public ArrayList<String> locklist;

    /**
     * Filled in onCleanTask from batClient before INIT_GRID is queued; while it is null,
     * initAppData returns an empty list.
     */
    private List<ActivityManager.RecentTaskInfo> mRecentTasks = null;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = getBaseContext();
        KeyguardManager mKeyguardManager = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
        mSceenLockFlag = mKeyguardManager.inKeyguardRestrictedInputMode();
        // A stored FINAL MODE of 1, like a locked screen, makes the activity finish without
        // running anything.
        int mFinal = getSharedPreferences("pwrsav", Context.MODE_PRIVATE).getInt(
                "FINAL MODE", 0);
        if (mSceenLockFlag || mFinal == 1) {
            Log.e(TAG, "sceen lock");
            finish();
        } else {
            batClient = BatteryClient.getInstance(mContext, handler);
            mPowerControl = new PowerConsumptionControl();
            // Without the AIDL service none of the clean-up can run, so the activity shows a
            // message and finishes.
            if (!mPowerControl.isAIDLAvilible(this)) {
                Toast.makeText(this, R.string.missing_aidl, Toast.LENGTH_SHORT).show();
                finish();
            } else {
                requestWindowFeature(Window.FEATURE_NO_TITLE);
                setContentView(R.layout.baticon_anim_layout);
                mBaticonGridView = (GridView) findViewById(R.id.app_icon_list);
                mBaticonGridView.setFocusable(false);
                sParentView = (FrameLayout) findViewById(R.id.root_view);
                sClear = (TextView) findViewById(R.id.clear);
                oneShotSaving = new OneShotSaving(mContext);
                oneShotSaving.initNotStopApp(mContext);
                mLocalNotForceStop = OneShotSaving.mNotForceStop;

                mBaticonGridView.invalidate();
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Skipped when the activity closed because the screen was locked; mPowerControl is still
        // null when onCreate stopped early for FINAL MODE, hence the null check.
        if (!mSceenLockFlag) {
            if (mPowerControl != null) {
                mPowerControl.setFirstAlarm(this);
            }
            Log.e(TAG, "onDestroy");
        }
    }

    /**
     * Adding 0.5 before truncation rounds to the nearest pixel for non-negative values, e.g. 7 dp
     * at density 1.5 gives 10.5 + 0.5 = 11.
     */
    public static int dip2px(Context context, float dpValue) {
        float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dpValue * scale + 0.5f);
    }

    /**
     * Same rounding the other way, e.g. 16 px at density 1.5 gives 10.67 + 0.5, truncated to 11.
     */
    public static int px2dip(Context context, float pxValue) {
        float scale = context.getResources().getDisplayMetrics().density;
        return (int) (pxValue / scale + 0.5f);
    }

    public void autofitgridicon() {
        autofitgridicon(1);
    }

    /**
     * Column count grows with the number of icons: 1 to 12 give 4, 13 to 15 give 5, 16 to 18 give
     * 6, 19 to 21 give 7, 22 to 24 give 8, more give 9. For example, 14 apps give 5 columns with
     * 30 px spacing. Sizes below 1 leave the grid unchanged.
     */
    public void autofitgridicon(int listsize) {
        if (listsize >= 1) {
            if (listsize < 13) {
                mBaticonGridView.setNumColumns(4);
                mBaticonGridView.setHorizontalSpacing(30);
            } else if (listsize < 16) {
                mBaticonGridView.setNumColumns(5);
                mBaticonGridView.setHorizontalSpacing(30);
            } else if (listsize < 19) {
                mBaticonGridView.setNumColumns(6);
                mBaticonGridView.setHorizontalSpacing(30);
            } else if (listsize < 22) {
                mBaticonGridView.setNumColumns(7);
                mBaticonGridView.setHorizontalSpacing(30);
            } else if (listsize < 25) {
                mBaticonGridView.setNumColumns(8);
                mBaticonGridView.setHorizontalSpacing(25);
            } else {
                mBaticonGridView.setNumColumns(9);
                mBaticonGridView.setHorizontalSpacing(25);
            }
            mBaticonGridView.invalidate();
        }
    }

    private Toast myToast;

    /**
     * Reuses one Toast, so repeated calls replace the shown text instead of stacking new toasts.
     */
    private void showToast(String StringInt) {
        final CharSequence cs = StringInt;
        if (myToast == null) {
            try {
                myToast = Toast.makeText(mContext, cs, Toast.LENGTH_SHORT);
            } catch (Exception e) {
                Log.e(TAG, "Exception" + e);
            }
        } else {
            myToast.setText(cs);
        }
        myToast.show();
    }

    /**
     * Turns mRecentTasks into icon entries, skipping the home launcher and this app, and rebuilds
     * locklist, the names that get a lock mark and do not fly.
     */
    public ArrayList<DrawAndName> initAppData() {
        locklist = new ArrayList<String>();

        ArrayList<DrawAndName> iconlist = new ArrayList<DrawAndName>();
        if (mRecentTasks != null) {
            PackageManager pManager = mContext.getPackageManager();
            // When no home activity resolves, homeinfo is null and no task is dropped as home.
            ActivityInfo homeinfo = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME).resolveActivityInfo(pManager, 0);
            int numtasks = mRecentTasks.size();
            for (int i = 0; i < numtasks; ++i) {
                ActivityManager.RecentTaskInfo info = mRecentTasks.get(i);
                Intent intent = new Intent(info.baseIntent);
                // When origActivity is set, it replaces the base intent's component before
                // resolving.
                if (info.origActivity != null) {
                    intent.setComponent(info.origActivity);
                }
                // A task is dropped when its package equals the home package or its class equals
                // the home activity's class; the non-short-circuit | evaluates both sides, which
                // does not change the result.
                if (homeinfo == null
                        || !(homeinfo.packageName.equals(intent.getComponent().getPackageName()) | homeinfo.name.equals(intent
                                .getComponent().getClassName()))) {
                    final ResolveInfo resolveInfo = pManager.resolveActivity(intent, 0);
                    if (resolveInfo != null && !"com.syvovio.powersaving".equalsIgnoreCase(resolveInfo.activityInfo.packageName)) {
                        DrawAndName iconitem = new DrawAndName();
                        iconitem.drawable = resolveInfo.activityInfo.loadIcon(pManager);
                        iconitem.name = resolveInfo.activityInfo.packageName;
                        iconlist.add(iconitem);
                        // Besides protected entries, locklist also gets mTopAppPKG once per added
                        // entry whenever it is set, so the top app is always locked; the repeats
                        // do not affect contains.
                        if (mLocalNotForceStop.contains(iconitem.name)) {
                            locklist.add(iconitem.name);
                        }
                        if (!"".equalsIgnoreCase(mTopAppPKG)) {
                            locklist.add(mTopAppPKG);
                            // For this one top package, a second, shorter package name is locked
                            // as well.
                            if ("com.aliyun.video.youku".equals(mTopAppPKG)) {

                                String vedio = "com.aliyun.video";
                                locklist.add(vedio);
                            }
                        }
                    }
                }
            }
            // Maps protected names to 0 and others to 1 and puts the 1s first. For example,
            // unprotected b1 and protected b2 give n1 - n2 = 1, which returns -1, so b1 sorts
            // ahead. Entries in locklist only because they are the top app are not moved.
            Comparator<DrawAndName> cp = new Comparator<DrawAndName>() {
                public int compare(DrawAndName b1, DrawAndName b2) {
                    int n1 = 0;
                    int n2 = 0;
                    if (mLocalNotForceStop.contains(b1.name)) {
                        n1 = 0;
                    } else {
                        n1 = 1;
                    }
                    if (mLocalNotForceStop.contains(b2.name)) {
                        n2 = 0;
                    } else {
                        n2 = 1;
                    }
                    return (n1 - n2) >= 0 ? (n1 - n2 == 0 ? 0 : -1) : 1;
                }
            };

            // Collections.sort is stable, so within each group the recent-task order is kept.
            Collections.sort(iconlist, cp);
            return iconlist;
        } else {
            return iconlist;
        }
    }

    private void flyrun() {
        int time = 0;
        // The field flyIndex, not a local, is the loop counter because nextStatus reads it to fill
        // arg1 and the delay of each START_ANIM message.
        for (flyIndex = 0; flyIndex < mInitRunAppList.size(); ++flyIndex) {
            nextStatus(INIT_ANIM, INIT_ANIM_COMPLETE);
            // Computed after the message is queued, so after the loop it holds the last icon's
            // delay, 1000 + (n - 1) * 100, which nextStatus uses to time END_ANIM.
            time = 1000 + flyIndex * 100;
        }

        nextStatus(INIT_ANIM, time);
    }

    /**
     * Returns vp's screen position minus va's, the x and y offset that moves something drawn at va
     * onto vp.
     */
    private int[] calXY(ImageView vp, ImageView va) {

        int[] prelocation = new int[2];
        int[] aftlocation = new int[2];

        vp.getLocationOnScreen(prelocation);
        va.getLocationOnScreen(aftlocation);

        int[] sub = new int[]{prelocation[0] - aftlocation[0], (prelocation[1] - aftlocation[1])};

        return sub;

    }

    /**
     * Animates a copy of the cell's icon rather than the cell itself. The copy is added to the
     * root FrameLayout, starts over the original, which is hidden, then rises 1500 px while
     * shrinking to a tenth and turning twice over DURA_TIME. Locked cells stay in place and their
     * copy stays invisible.
     */
    private void iconFlyOutAnimation(View v) {
        // v is null when onStartAnim's position has no attached grid child.
        if (v != null) {
            test = new ImageView(mContext);
            ImageView iv = (ImageView) v.findViewById(R.id.imageone);
            iconflyAdapter.Holder hd = (iconflyAdapter.Holder) v.getTag();
            Boolean block = hd.bLockMark;
            iv.setVisibility(View.VISIBLE);
            test.setVisibility(View.INVISIBLE);
            int width = iv.getLayoutParams().width;
            int height = iv.getLayoutParams().height;
            test.setImageDrawable(iv.getDrawable());
            sParentView.addView((View) test, width, height);
            AnimationSet aSet = new AnimationSet(true);
            aSet.setDuration(DURA_TIME);

            // Measured right after addView; the from- and to-x are both gamma[0], so the copy
            // moves only vertically.
            final int[] gamma = calXY(iv, test);
            if (!block) {
                Animation ta = new TranslateAnimation(gamma[0], gamma[0], gamma[1], gamma[1] - 1500);
                ta.setDuration(DURA_TIME);
                aSet.addAnimation(ta);
                // Pivots at 0.5 of the view's own size keep the scaling and rotation centred on
                // the icon.
                Animation sa = new ScaleAnimation(1.0f, 0.1f, 1.0f, 0.1f, Animation.RELATIVE_TO_SELF,
                        0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                sa.setDuration(DURA_TIME);
                aSet.addAnimation(sa);
                Animation ra = new RotateAnimation(0, 720, Animation.RELATIVE_TO_SELF, 0.5f,
                        Animation.RELATIVE_TO_SELF, 0.5f);
                ra.setDuration(DURA_TIME);
                aSet.addAnimation(ra);
                // The set was built with shareInterpolator true, so this factor-3 decelerating
                // interpolator drives all three animations: fast at first, slowing toward the end.
                aSet.setInterpolator(new DecelerateInterpolator(3f));

                iv.setVisibility(View.INVISIBLE);
                test.setVisibility(View.VISIBLE);
                test.startAnimation(aSet);
                test.setTag(aSet);
                aSet.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        // Hides every child of sParentView after index 0, which leaves the first
                        // child and takes the added copies out of view; the i != 0 test always
                        // holds because i starts at 1.
                        for (int i = 1; i < sParentView.getChildCount(); i++) {
                            if (i != 0) {
                                View child = sParentView.getChildAt(i);
                                child.setVisibility(View.GONE);
                            }
                        }
                    }

                });
            }
        }
    }

    /**
     * Runs the clean-up off the main thread, using the mTopAppPKG and batClient that onCleanTask
     * set. cleanRecentTasks and the FINISH step are posted back to the handler, so they run on its
     * thread.
     */
    private class CleanTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {
            try {
                oneShotSaving.doCleanJob(mTopAppPKG, true, batClient);
                List<String> NotDelCacheList = oneShotSaving.getNotDelCacheList(mContext, mTopAppPKG, true);
                batClient.deleteCacheFiles(NotDelCacheList);
                batClient.cancelNotification();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        oneShotSaving.cleanRecentTasks(mRecentTasks, mTopAppPKG, true, batClient);
                        nextStatus(FINISH);
                    }
                }, 0);
            } catch (Exception e) {
                // On any failure the FINISH step is still sent, so onFinish can complete; sending
                // through the handler from this thread queues the message like any other.
                e.printStackTrace();
                nextStatus(FINISH);
            }
            return null;
        }
    }

    /**
     * INIT_ANIM_COMPLETE serves as a neutral flag; END_ANIM, CLEAN_TASK and FINISH ignore it.
     */
    private void nextStatus(int curStatus) {
        nextStatus(curStatus, INIT_ANIM_COMPLETE);
    }

    private static final int END_ANIM = 2;
    private static final int INIT_ANIM = 3;
    private static final int START_ANIM = 4;
    private static final int CLEAN_TASK = 5;
    private static final int FINISH = 6;

    private static final int INIT_GRID = 1;
    private String mTopAppPKG = "";

    // Posts the handler message that follows the given state.
    private void nextStatus(int curStatus, int flag) {
        switch (curStatus) {
            case INIT_GRID:
                // An empty list still waits 2000 ms, so the clear text stays on screen before the
                // animation path reports done.
                if (flag == RUNNING_APPLIST_IS_NONE) {
                    handler.sendEmptyMessageDelayed(END_ANIM, 2000);
                } else if (flag == RUNNING_APPLIST_IS_NOT_NONE) {
                    handler.obtainMessage(INIT_ANIM).sendToTarget();
                }
                break;
            case END_ANIM:
                // arg1 tells onFinish which of the two paths finished.
                Message msg_1 = Message.obtain();
                msg_1.what = FINISH;
                msg_1.arg1 = VIEW_END_ANIM;
                msg_1.arg2 = IS_DONE;
                handler.sendMessage(msg_1);
                break;
            // With INIT_ANIM_COMPLETE, START_ANIM is queued for icon flyIndex. Any other flag is
            // the start time of the last icon, and END_ANIM follows 500 ms later, for example at
            // 1900 ms for five icons.
            case INIT_ANIM:
                if (flag == INIT_ANIM_COMPLETE) {
                    Message msg = handler.obtainMessage();
                    msg.what = START_ANIM;
                    msg.arg1 = flyIndex;
                    msg.arg2 = INIT_ANIM_COMPLETE;
                    handler.sendMessageDelayed(msg, 1000 + flyIndex * 100);
                } else {
                    int time = flag;
                    handler.sendEmptyMessageDelayed(END_ANIM, time + 500);
                }
                break;
            case CLEAN_TASK:
                // Handled after onCleanTask returns, so mTopAppPKG and mRecentTasks are already
                // set when initAppData reads them.
                handler.obtainMessage(INIT_GRID).sendToTarget();
                break;
            case FINISH:
                // Reached from CleanTask on both success and exception.
                Message msg = Message.obtain();
                msg.what = FINISH;
                msg.arg1 = CLEANTASK_DO_IN_BACKGROUND;
                msg.arg2 = IS_DONE;
                handler.sendMessage(msg);
                break;
        }
    }

    /**
     * Chooses between the empty path, with the clear text and a delayed END_ANIM, and the grid
     * path, with sized columns, a new adapter and INIT_ANIM.
     */
    private void onInitGrid() {
        mInitRunAppList = initAppData();
        if (mInitRunAppList.size() == 0) {
            sClear.setVisibility(View.VISIBLE);
            mBaticonGridView.setVisibility(View.GONE);
            nextStatus(INIT_GRID, RUNNING_APPLIST_IS_NONE);
        } else {
            autofitgridicon(mInitRunAppList.size());
            miconflyAdapter = new iconflyAdapter();
            mBaticonGridView.setAdapter(miconflyAdapter);
            nextStatus(INIT_GRID, RUNNING_APPLIST_IS_NOT_NONE);
        }
    }

    /**
     * Ends the animation path; its FINISH message still has to meet the clean-up's before the
     * activity closes.
     */
    private void onEndAnim() {
        Toast.makeText(this, getString(R.string.extend_complete), Toast.LENGTH_LONG).show();
        nextStatus(END_ANIM);
    }

    private void onInitAnim() {
        mBaticonGridView.setVisibility(View.VISIBLE);
        flyrun();
    }

    /**
     * arg1 is a grid position; getChildAt counts only attached children, so a position without one
     * yields null and nothing flies.
     */
    private void onStartAnim(Message msg) {
        index = msg.arg1;
        View flyicon = mBaticonGridView.getChildAt(index);
        iconFlyOutAnimation(flyicon);
    }

    /**
     * Order matters: mTopAppPKG and mRecentTasks must be set before CleanTask starts and before
     * INIT_GRID is handled, since both read them. If getProcessNew throws, mTopAppPKG keeps its
     * previous value, initially empty.
     */
    private void onCleanTask() {
        try {
            mTopAppPKG = oneShotSaving.getProcessNew(mContext, batClient);
        } catch (Exception e) {
            e.printStackTrace();
        }
        mRecentTasks = batClient.getRecentTasks();
        new CleanTask().execute();
        nextStatus(CLEAN_TASK, INIT_ANIM_COMPLETE);
    }

    private void onFinish(Message msg) {
        if (msg.arg1 == VIEW_END_ANIM) {
            bflagui = true;
            Log.d(TAG, "view anim is end");
        }
        if (msg.arg1 == CLEANTASK_DO_IN_BACKGROUND) {
            bflagdoinbg = true;
            Log.d(TAG, "clean task is done");
        }
        if (bflagui && bflagdoinbg) {
            // Applied only here, after both the clean-up and the animation have reported done.
            oneShotSaving.setPowerSavingScene(batClient, mTopAppPKG);
            finish();
            Log.i(TAG, "finish()");
        }
    }

    /**
     * Grid adapter over mInitRunAppList; getItem and getItemId return null and 0, so only getCount
     * and getView carry data.
     */
    public class iconflyAdapter extends BaseAdapter {

        public LayoutInflater inflater = LayoutInflater.from(BaticonAnimActivity.this);

        @Override
        public int getCount() {
            return mInitRunAppList.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                Holder holder = new Holder();
                // Item layout uses the same 13 and 16 thresholds as autofitgridicon's four- and
                // five-column cases.
                if (mInitRunAppList.size() < 13) {
                    convertView = inflater.inflate(R.layout.icon_fly_item_4b3, null);
                } else if (mInitRunAppList.size() < 16) {
                    convertView = inflater.inflate(R.layout.icon_fly_item, null);
                } else {
                    convertView = inflater.inflate(R.layout.icon_fly_item_5b5, null);
                }
                holder.appIcon = (ImageView) convertView.findViewById(R.id.imageone);
                holder.appIcon.setImageDrawable(mInitRunAppList.get(position).drawable);
                holder.appIcon.setBackgroundColor(0);
                holder.bLockMark = false;
                holder.lockIcon = (ImageView) convertView.findViewById(R.id.lock);
                // Only a new cell whose package is in locklist gets the lock image; bLockMark then
                // keeps its icon from flying.
                if (locklist.contains(mInitRunAppList.get(position).name)) {
                    holder.lockIcon.setBackground(getResources().getDrawable(R.drawable.lock));
                    holder.bLockMark = true;
                }
                convertView.setTag(holder);
            } else {
                // A recycled cell is reset both ways, since it may have held a locked or an
                // unlocked entry before.
                Holder holder = (Holder) convertView.getTag();
                holder.appIcon.setImageDrawable(mInitRunAppList.get(position).drawable);
                holder.bLockMark = locklist.contains(mInitRunAppList.get(position).name);
                holder.lockIcon.setBackground(holder.bLockMark ? getResources().getDrawable(R.drawable.lock) : null);
                convertView.setTag(holder);
            }
            return convertView;
        }

        /**
         * Stored as the cell's tag; iconFlyOutAnimation reads bLockMark from it to decide whether
         * the icon flies.
         */
        class Holder {

            ImageView appIcon;

            Boolean bLockMark;

            ImageView lockIcon;
        }
    }

    /**
     * name holds the package name, which locklist and the protected list are matched against.
     */
    class DrawAndName {
        String name;
        Drawable drawable;
    }
}
