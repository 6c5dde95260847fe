/*
 * Runs a full-screen lowest-power mode that shows a clock, the date and weekday, a wave gauge of
 * the battery level, an estimated time left, and a bottom grid of app slots read from a content
 * provider through a loader. onCreate reads the level, builds the views and starts the mode. Two
 * seconds later a posted task switches the CPU governor to powersave, records state and applies
 * the saving settings. onDestroy undoes this, or, if the user accepted the low-battery dialog,
 * starts a low-power service instead of restoring. A receiver shares the static percent fields
 * with the activity and refreshes the display on level broadcasts and minute ticks.
 */
package com.syvovio.powersaving;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.LoaderManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.CursorLoader;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.Loader;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.os.ServiceManager;
import android.util.Log;
import android.view.IWindowManager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

public class FinalModeActivity extends Activity implements View.OnClickListener
{
    /**
     * Set in onCreate and cleared in onDestroy, so it is non-null only while an instance is
     * between those two calls.
     */
    public static FinalModeActivity instance = null;
    /**
     * Latest battery level in percent. It is static so the nested receiver can read and write it
     * directly, and onResume copies it to the text and the wave.
     */
    static int currentPercent;
    /**
     * Hours and minutes of extra time from the last updateTime(true). For example, 37% gives 12
     * hours and 20 minutes.
     */
    static int hourOffset;
    static int minuteOffset;
    /**
     * Level read in onCreate. The receiver compares each new level against it to decide whether
     * the extra time is still added.
     */
    static int initialPercent = 0;
    /**
     * Maps each system app name to a drawable id once buildIconMap has run, and is null before
     * that.
     */
    HashMap iconMap;
    BatteryClient appStateManager;
    PowerConsumptionControl powerControl;
    private PowerManager powerManager;
    /**
     * Action and package are set in onCreate, and this same intent both starts and stops the
     * screen service.
     */
    private Intent serviceIntent = new Intent();
    private DragGridView bottomGrid;
    AppGridAdapter gridAdapter = null;
    private BatteryLoaderCallbacks loaderCallbacks = new BatteryLoaderCallbacks(
            this);
    private ImageView closeImage;
    private IWindowManager windowManager;
    private TextView hourText;
    private TextView minText;
    private TextView hourLabel;
    private ViewGroup.LayoutParams layoutParams;
    private TextView timeText;
    private TextView dateText;
    private TextView weekText;
    TextView percentText;
    WaveView2 waveView;
    private ImageView batView;
    private String timeString;
    private String weekString;
    BatteryState batteryState;
    /**
     * Null until startFinalMode runs at the end of onCreate. onClick and onDestroy read it, so
     * they rely on onCreate having completed.
     */
    private SharedPreferences prefs = null;
    private SharedPreferences.Editor prefsEditor = null;
    boolean pendingStart = false;
    Toast toast;
    /**
     * Set by the dialog listeners just before finish. onDestroy reads it to choose between
     * starting the low-power service and restoring the saved state.
     */
    boolean lowPowerRequested = false;
    /**
     * Lets onResume skip cancelling the notification on the first resume after onCreate.
     */
    private boolean firstResume = true;
    private TimeTickReceiver timeReceiver = null;
    /**
     * Slot index recorded by chooseApp when the app list is opened.
     */
    int position;
    private Runnable refreshRunnable = new RefreshTask(this);

    /**
     * Calls enableFilterHomeKey by reflection on the runtime class of the window-manager proxy.
     * getDeclaredMethod finds only a method declared on that exact class, not an inherited one,
     * and setAccessible allows a non-public method to be called. Any exception, including a
     * missing method, is printed and ignored, so the mode still runs without the filter.
     */
    private void setHomeKeyFilter(Boolean enabled)
    {
        try
        {
            Class cl = Class.forName(windowManager.getClass().getName());
            Method m = cl.getDeclaredMethod("enableFilterHomeKey",
                    boolean.class);
            m.setAccessible(true);
            m.invoke(windowManager, enabled);
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * Rebuilds the time, date and weekday texts from the current clock. It is called from onCreate
     * and on every minute tick by the receiver.
     */
    final void updateDate()
    {
        SimpleDateFormat sdformat;
        // 24-hour hours and minutes with a trailing space, so five past nine in the morning
        // formats as "09:05 ".
        sdformat = new SimpleDateFormat("HH:mm ");
        Date dt = new Date();
        String string = sdformat.format(dt);
        timeString = string;
        Calendar rightNow = Calendar.getInstance();
        int year = rightNow.get(Calendar.YEAR);
        // Calendar months are zero-based, so January comes back as 0 and the +1 is needed for
        // display.
        int month = rightNow.get(Calendar.MONTH) + 1;
        int date = rightNow.get(Calendar.DATE);
        int hour = rightNow.get(Calendar.HOUR_OF_DAY);
        int minut = rightNow.get(Calendar.MINUTE);
        int second = rightNow.get(Calendar.SECOND);
        int week = rightNow.get(Calendar.DAY_OF_WEEK);
        // DAY_OF_WEEK ranges from 1 to 7 and every value has a case, so weekString is always
        // assigned.
        switch (week)
        {
            case Calendar.MONDAY:
                weekString = getResources().getString(R.string.monday);
                break;
            case Calendar.TUESDAY:
                weekString = getResources().getString(R.string.tuesday);
                break;
            case Calendar.WEDNESDAY:
                weekString = getResources().getString(R.string.wednesday);
                break;
            case Calendar.THURSDAY:
                weekString = getResources().getString(R.string.thursday);
                break;
            case Calendar.FRIDAY:
                weekString = getResources().getString(R.string.friday);
                break;
            case Calendar.SATURDAY:
                weekString = getResources().getString(R.string.saturday);
                break;
            case Calendar.SUNDAY:
                weekString = getResources().getString(R.string.sunday);
                break;
        }
        // Parts are not zero-padded, so the third month and fifth day show as 3/5 after the year.
        dateText.setText(year + "/" + month + "/" + date);
        weekText.setText(weekString);
        timeText.setText(timeString);
        dateText.invalidate();
        weekText.invalidate();
        timeText.invalidate();
    }

    /**
     * Starts the screen service only when IntelligentSave is off, which matches the stop condition
     * in onDestroy. The home filter and the FINAL MODE flag of 1 take effect at once, while the
     * governor and saving steps are deferred 2000 ms. commit writes synchronously.
     */
    private void startFinalMode()
    {
        prefs = this.getSharedPreferences("pwrsav", MODE_PRIVATE);
        prefsEditor = prefs.edit();
        boolean autoService = prefs.getBoolean("IntelligentSave", false);
        powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        if (!autoService)
        {
            startService(serviceIntent);
        }
        // The handler is bound to the main thread, so StartServiceTask runs on the UI thread.
        final Handler handler = new Handler();
        handler.postDelayed(new StartServiceTask(this),2000);
        setHomeKeyFilter(true);
        prefsEditor.putInt("FINAL MODE", 1);
        prefsEditor.commit();
    }

    private void initLoader()
    {
        int loaderId = 0;
        // If a loader with id 0 already exists, LoaderManager reuses it and redelivers its cursor
        // instead of creating a new one.
        getLoaderManager().initLoader(loaderId, null, loaderCallbacks);
    }

    private void showConfirmDialog()
    {
        AlertDialog.Builder dialog = new AlertDialog.Builder(this, 1);
        dialog.setMessage(R.string.low_power_saving_detail);
        dialog.setTitle(R.string.low_power_saving_tips);
        dialog.setIcon(android.R.drawable.ic_dialog_alert);
        dialog.setPositiveButton(R.string.low_power_saving_tips_yes,
                new ConfirmListener(this));
        dialog.setNegativeButton(R.string.low_power_saving_tips_no,
                new CancelListener(this));
        AlertDialog alertDialog = dialog.create();
        // Touching outside the dialog does not dismiss it. Both buttons record a choice and then
        // finish.
        alertDialog.setCanceledOnTouchOutside(false);
        alertDialog.show();
    }

    /**
     * The value "100" marks that no governor is saved. The first call stores defValue and returns
     * it, and later calls return the stored name and ignore the argument. For example, if
     * "ondemand" is active on the first call it is stored, and it is still returned after
     * powersave has replaced it.
     */
    private String resolveGovernor(String defValue)
    {
        String lastGovernor;
        lastGovernor = prefs.getString("Governor", "100");
        if (lastGovernor.equals("100"))
        {
            lastGovernor = defValue;
            prefsEditor.putString("Governor", lastGovernor);
            prefsEditor.commit();
        }
        else
        {
            defValue = lastGovernor;
        }
        return defValue;
    }

    /**
     * Resolves the saved governor before writing anything, so the first call (true, from
     * StartServiceTask) records the governor in use before powersave overwrites it. Calling with
     * false writes that saved governor back.
     */
    final void setGovernorMode(boolean state)
    {
        String curGovernor = appStateManager.getCpuCurGovernor();
        String lastGovernor = resolveGovernor(curGovernor);
        if (state)
        {
            appStateManager.writeCpuGovernor("powersave");
        }
        else
        {
            appStateManager.writeCpuGovernor(lastGovernor);
        }
        curGovernor = appStateManager.getCpuCurGovernor();
    }

    /**
     * With refresh true, extra time derived from currentPercent is added to the battery estimate;
     * with false, the estimate is shown alone. The result fills the hour and minute texts and is
     * broadcast.
     */
    final void updateTime(boolean refresh)
    {
        Integer batteryHrs = batteryState.getHours();
        Integer batteryMin = batteryState.getMin();
        Integer hrs;
        Integer mins;
        if (refresh)
        {
            // The extra time in minutes is percent × 20. For 37%: 37 × 200 / 10 = 740 minutes, 740
            // / 60 truncates to 12 hours, and 740 − 720 leaves 20 minutes.
            double percent = currentPercent * 200.0;
            percent /= 10;
            double time = percent / 60;
            hourOffset = (int) time;
            minuteOffset = (int) ((double) percent - hourOffset * 60);
            hrs = batteryHrs + hourOffset;
            mins = batteryMin + minuteOffset;

        }
        else
        {
            hrs = batteryHrs;
            mins = batteryMin;
        }
        // A single carry is applied. For example, 50 + 20 = 70 becomes 10 minutes plus one hour.
        // This is enough when both the estimate minutes and the offset minutes are below 60.
        if (mins >= 60)
        {
            mins -= 60;
            hrs += 1;
        }

        // Zero hours hides the hour number and its label, leaving only the minutes.
        if (hrs == 0)
        {
            hourText.setVisibility(View.GONE);
            hourLabel.setVisibility(View.GONE);
        }
        else
        {
            // Pads single digits to two, so 7 shows as "07".
            if (hrs > 9)
            {
                hourText.setText(hrs.toString());
            }
            else
            {
                hourText.setText("0" + hrs.toString());
            }
            hourText.setVisibility(View.VISIBLE);
            hourLabel.setVisibility(View.VISIBLE);
        }
        if (mins > 9)
        {
            minText.setText(mins.toString());
        }
        else
        {
            minText.setText("0" + mins.toString());
        }
        // Broadcasts the figures shown on screen. onDestroy sends the same action carrying the
        // plain estimate without extra time.
        Intent  i = new Intent("com.syvovio.powersaving.CHANGE_TIME");
        i.putExtra("hrs",hrs);
        i.putExtra("min",mins);
        sendBroadcast(i);
    }

    public int[] getIconIds()
    {
        // Twenty drawable ids that buildIconMap pairs by index with the names array. Some ids
        // repeat, which is harmless because only the names act as keys.
        int[] drawIds = { R.drawable.clock_selector,
                R.drawable.telephone_selector, R.drawable.contact_selector,
                R.drawable.contact_selector, R.drawable.message_selector,
                R.drawable.photo_selector, R.drawable.picture_selector,
                R.drawable.picture_selector, R.drawable.picture_selector,
                R.drawable.telephone_selector, R.drawable.restory_selector,
                R.drawable.remainthing_selector, R.drawable.computer_selector,
                R.drawable.record_selector, R.drawable.calendar_selector,
                R.drawable.viedio_selector, R.drawable.shoudian_selector,
                R.drawable.filemanager_selector, R.drawable.music_selector,
                R.drawable.add_selector };
        return drawIds;
    }

    /**
     * Left empty so Back does not finish the activity.
     */
    @Override
    public void onBackPressed()
    {

    }

    @Override
    public void onClick(View v)
    {
        switch (v.getId())
        {
            case R.id.close_img:
                int percent = appStateManager.getPercent();
                boolean lowMode = prefs.getBoolean("LowPowerSave", false);
                // Closes directly when LowPowerSave is already on or the level is at least 20%;
                // otherwise it asks first. For example, 15% with the preference off shows the
                // dialog, while 25% closes immediately.
                if (lowMode || percent >= 20)
                {
                    FinalModeActivity.this.finish();
                }
                else
                    showConfirmDialog();
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Log.e("FinalModeActivity", "onCreate");
        instance = this;
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        Window window = getWindow();
        window.setFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS,
                WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION,
                WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
        this.setContentView(R.layout.lowest_power_saving);
        // Obtained before BatteryState because it is passed into that constructor.
        appStateManager = BatteryClient.getInstance(getBaseContext(), null);
        serviceIntent.setAction("com.syvovio.powersaving.ScreenService")
                .setPackage("com.syvovio.powersaving");
        batteryState = new BatteryState(getBaseContext(),
                2, appStateManager);
        timeReceiver = new TimeTickReceiver(this);
        powerControl = new PowerConsumptionControl();
        // Binder proxy for the window service, used later by setHomeKeyFilter.
        windowManager = IWindowManager.Stub.asInterface(ServiceManager
                .getService("window"));
        ListSystemApp app = new ListSystemApp();
        app.initDefaultApps(this);
        hourText = (TextView) findViewById(R.id.lowest_hour);
        hourLabel = (TextView) findViewById(R.id.lowset_img_hour);
        minText = (TextView) findViewById(R.id.lowest_min);
        bottomGrid = (DragGridView) findViewById(R.id.lowest_power_bottom);
        waveView = (WaveView2) findViewById(R.id.bat_waveview);
        waveView.wave.setMode(1);
        dateText = (TextView) findViewById(R.id.date);
        weekText = (TextView) findViewById(R.id.dateofdesk);
        timeText = (TextView) findViewById(R.id.timeofdesk);
        percentText = (TextView) findViewById(R.id.timeofpercent);
        batView = (ImageView) findViewById(R.id.bat_view);
        updateDate();
        View homeView = getLayoutInflater().inflate(
                getResources().getLayout(R.layout.lowest_power_girdview_item),
                null);
        initLoader();
        // The adapter starts with no cursor, and rows appear once the loader delivers one.
        gridAdapter = new AppGridAdapter(this, getBaseContext(), null);
        bottomGrid.setAdapter(gridAdapter);
        bottomGrid.setOnItemClickListener(new ItemClickListener(this));
        bottomGrid.setOnItemLongClickListener(new ItemLongClickListener(this));
        // Level updates and minute ticks go to one receiver. ACTION_TIME_TICK is delivered only to
        // receivers registered in code, as this one is.
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.syvovio.powersaving.PERCENT");
        filter.addAction(Intent.ACTION_TIME_TICK);
        registerReceiver(timeReceiver, filter);
        // One toast is reused, so repeated launch failures replace its text rather than stacking
        // new toasts.
        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        // initialPercent and currentPercent are equal here, so updateTime(true) adds extra time
        // based on the starting level.
        initialPercent = appStateManager.getPercent();
        currentPercent = initialPercent;
        Log.e("FinalModeActivity", "percent:" + currentPercent);
        updateTime(true);
        // Runs last. It assigns prefs, which onClick and onDestroy depend on.
        startFinalMode();
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        Log.e("FinalModeActivity", "onDestroy");
        instance = null;
        unregisterReceiver(timeReceiver);
        // The saved governor is restored only when cpuswitchstate is off.
        boolean smartMode = prefs.getBoolean("cpuswitchstate", false);
        if (!smartMode)
        {
            setGovernorMode(false);
        }
        boolean intelligent = prefs.getBoolean("IntelligentSave", false);
        if (!intelligent)
        {
            stopService(serviceIntent);
        }
        // An accepted dialog starts the low-power service and sets LowPowerSave, so a later
        // low-level close skips the dialog. Otherwise powerControl restores what StartServiceTask
        // recorded.
        if (lowPowerRequested)
        {
            Intent asdf = new Intent();
            asdf.setAction("com.syvovio.powersaving.LowPowerService")
                    .setPackage("com.syvovio.powersaving");
            startService(asdf);
            prefsEditor.putBoolean("LowPowerSave", true);
            prefsEditor.commit();
        }
        else
        {
            powerControl.restoreState(this, appStateManager);
        }
        powerControl.checkBatteryAlarm(this);
        // Sends the plain estimate, dropping the mode's extra time.
        Intent i = new Intent("com.syvovio.powersaving.CHANGE_TIME");
        i.putExtra("hrs",batteryState.getHours());
        i.putExtra("min",batteryState.getMin());
        sendBroadcast(i);
        setHomeKeyFilter(false);
        appStateManager.setPowerSaveTool(false);
        // Posted while the activity is being destroyed. The task keeps its own reference to the
        // activity, so appStateManager is still reachable when it runs.
        final Handler handler = new Handler();
        handler.postDelayed(new RestoreServiceTask(this),2000);
        prefsEditor.putInt("FINAL MODE", 0);
        prefsEditor.commit();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // Returning true consumes Home so its default handling does not run; every other key goes
        // to the superclass.
        if (keyCode == KeyEvent.KEYCODE_HOME)
        {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onPause()
    {
        super.onPause();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // The close listener is attached again on every resume.
        closeImage = (ImageView) findViewById(R.id.close_img);
        closeImage.setOnClickListener(this);
        // Rebinds the grid so slot changes made in the app list show on return.
        gridAdapter.notifyDataSetChanged();
        waveView.wave.restart();
        waveView.invalidate();
        percentText.setText(currentPercent + "%");
        // The wave is restarted and then given the last known level.
        waveView.wave.percent = currentPercent;
        // The first resume follows onCreate directly. Only later resumes cancel the notification.
        if (firstResume)
        {
            firstResume = false;
        }
        else if (appStateManager != null)
        {
            appStateManager.cancelNotification();
        }
        Log.e("FinalModeActivity", "onResume");
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus)
    {
        super.onWindowFocusChanged(hasFocus);
        // The views are laid out by the time focus arrives, so real bounds are available. The wave
        // is sized to the battery image; for example, top 100 and bottom 400 give a wave height of
        // 300.
        waveView.wave.batcon_left = batView.getLeft();
        waveView.wave.batcon_width = batView.getWidth();
        layoutParams = waveView.getLayoutParams();
        layoutParams.height = batView.getBottom() - batView.getTop();
        layoutParams.width = batView.getWidth();
        waveView.setLayoutParams(layoutParams);
        waveView.invalidate();
    }

    /**
     * Pairs names and ids by index. A names array longer than the 20 ids throws
     * ArrayIndexOutOfBoundsException, and a duplicate name keeps the last id assigned.
     */
    public void buildIconMap(Context context)
    {
        iconMap = new HashMap();
        int[] drawIds = getIconIds();
        String[] systemApps = getSystemAppNames(context);
        for (int i = 0; i < systemApps.length; i++)
        {
            iconMap.put(systemApps[i], drawIds[i]);
        }
    }

    public String[] getSystemAppNames(Context context)
    {
        String[] systemApps = context.getResources().getStringArray(
                R.array.listsysapp_stringarray);
        return systemApps;
    }

    /**
     * Shared by the loader, the slot query and the cursor's notification URI.
     */
    static final Uri CONTENT_URI = Uri
            .parse("content://com.syvovio.powersaving.SystemAppProvider/SYSTEMAPP");

    /** The app slots from SystemAppProvider: each row's icon and label (column 3 and 2). */
    static class AppGridAdapter extends CursorAdapter
    {
        AppGridAdapter(FinalModeActivity activity, Context context, Cursor cursor)
        {
            // Flags of 0 register no content observer on the adapter, so updates arrive only when
            // the loader swaps in a new cursor.
            super(context, cursor, 0);
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent)
        {
            return LayoutInflater.from(context).inflate(R.layout.lowest_power_girdview_item, parent, false);
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor)
        {
            // Column 3 holds the icon bytes; a null blob clears the image. Column 2 holds the
            // label.
            byte[] icon = cursor.getBlob(3);
            ((ImageView) view.findViewById(R.id.imageone)).setImageBitmap(
                    icon == null ? null : BitmapFactory.decodeByteArray(icon, 0, icon.length));
            ((TextView) view.findViewById(R.id.lowest_text_bottom)).setText(cursor.getString(2));
        }
    }

    /** Loads the slots and keeps the grid current as the provider changes. */
    static class BatteryLoaderCallbacks implements LoaderManager.LoaderCallbacks<Cursor>
    {
        private final FinalModeActivity activity;

        BatteryLoaderCallbacks(FinalModeActivity activity)
        {
            this.activity = activity;
        }

        public Loader<Cursor> onCreateLoader(int id, Bundle args)
        {
            // Queries all columns and all rows in the provider's default order.
            return new CursorLoader(activity, CONTENT_URI, null, null, null, null);
        }

        public void onLoadFinished(Loader<Cursor> loader, Cursor cursor)
        {
            // Makes the cursor watch CONTENT_URI, so provider changes to the slots reach the
            // loader.
            cursor.setNotificationUri(activity.getContentResolver(), CONTENT_URI);
            // swapCursor does not close the previous cursor; the loader manages cursor lifetimes.
            activity.gridAdapter.swapCursor(cursor);
        }

        public void onLoaderReset(Loader<Cursor> loader)
        {
            // Drops the adapter's reference before the loader closes the cursor.
            activity.gridAdapter.swapCursor(null);
        }
    }

    /** Leaving at low battery with low-power saving taken on. */
    static class ConfirmListener implements DialogInterface.OnClickListener
    {
        private final FinalModeActivity activity;

        ConfirmListener(FinalModeActivity activity)
        {
            this.activity = activity;
        }

        public void onClick(DialogInterface dialog, int which)
        {
            // Set before finish so onDestroy sees the choice.
            activity.lowPowerRequested = true;
            activity.finish();
        }
    }

    /** Leaving at low battery without low-power saving. */
    static class CancelListener implements DialogInterface.OnClickListener
    {
        private final FinalModeActivity activity;

        CancelListener(FinalModeActivity activity)
        {
            this.activity = activity;
        }

        public void onClick(DialogInterface dialog, int which)
        {
            // Explicitly false, so onDestroy restores the recorded state.
            activity.lowPowerRequested = false;
            activity.finish();
        }
    }

    /** The slot's row (position + 1); null when it holds nothing. */
    static String[] slot(Context context, int position)
    {
        // Slot rows are keyed by _id = position + 1, so grid position 0 queries "1". An empty
        // result returns null.
        Cursor cursor = context.getContentResolver().query(CONTENT_URI, null, "_id=?",
                new String[] {String.valueOf(position + 1)}, null);
        try
        {
            // Column 1 holds the package name, or the "add" marker, and column 4 holds the class
            // name. The finally block closes the cursor on every path.
            return cursor.moveToFirst() ? new String[] {cursor.getString(1), cursor.getString(4)} : null;
        }
        finally
        {
            cursor.close();
        }
    }

    /** Opens the app list to choose the app for a slot. */
    static void chooseApp(FinalModeActivity activity, int position)
    {
        // ListSystemApp receives the same 1-based id that slot queries, under the "girditem"
        // extra.
        activity.position = position;
        activity.startActivity(new Intent(activity, ListSystemApp.class).putExtra("girditem", position + 1));
    }

    /** A slot's app starts; an add slot opens the app list. */
    static class ItemClickListener implements AdapterView.OnItemClickListener
    {
        private final FinalModeActivity activity;

        ItemClickListener(FinalModeActivity activity)
        {
            this.activity = activity;
        }

        public void onItemClick(AdapterView<?> parent, View view, int position, long id)
        {
            String[] app = slot(activity, position);
            // Both an empty row and the "add" marker open the chooser instead of launching an app.
            if (app == null || "add".equals(app[0]))
            {
                chooseApp(activity, position);
                return;
            }
            try
            {
                // Launches an explicit component from the stored package and class. NEW_TASK runs
                // it in its own task.
                activity.startActivity(new Intent(Intent.ACTION_MAIN).setClassName(app[0], app[1])
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            }
            catch (Exception e)
            {
                // Any launch failure, such as a disabled or removed app, shows a message instead
                // of crashing.
                activity.toast.setText(R.string.app_disabled);
                activity.toast.show();
            }
        }
    }

    /** A long press on a filled slot opens the app list to replace its app. */
    static class ItemLongClickListener implements AdapterView.OnItemLongClickListener
    {
        private final FinalModeActivity activity;

        ItemLongClickListener(FinalModeActivity activity)
        {
            this.activity = activity;
        }

        public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id)
        {
            String[] app = slot(activity, position);
            // Empty and filled slots open the chooser, while an "add" slot ignores the long press.
            // Returning true consumes the event, so no click follows.
            if (app == null || !"add".equals(app[0]))
            {
                chooseApp(activity, position);
            }
            return true;
        }
    }

    static class RefreshTask implements Runnable
    {
        private final FinalModeActivity activity;

        RefreshTask(FinalModeActivity activity)
        {
            this.activity = activity;
        }

        public void run()
        {
            // Rebinds the visible grid items from the current cursor.
            activity.gridAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Enters the mode 2 s after the start: the powersave governor, a snapshot of the state, the
     * long-life settings, the battery service's saving tools, and unprotected apps stopped.
     */
    static class StartServiceTask implements Runnable
    {
        private final FinalModeActivity activity;

        StartServiceTask(FinalModeActivity activity)
        {
            this.activity = activity;
        }

        public void run()
        {
            FinalModeActivity a = activity;
            // Runs first so the current governor is saved before powersave replaces it.
            a.setGovernorMode(true);
            // saveState runs before applyPowerSaveMode, so whatever it records is taken before the
            // mode's settings apply. onDestroy later hands the same powerControl to restoreState.
            a.powerControl.saveState(a, a.appStateManager);
            a.powerControl.applyPowerSaveMode(a, a.appStateManager);
            a.appStateManager.setPowerSaveMode(true);
            a.appStateManager.setPowerSaveTool(true);
            OneShotSaving saving = new OneShotSaving(a);
            // The app list is queried before killListApp uses it.
            saving.queryAppInfo();
            saving.killListApp(a.appStateManager);
            a.appStateManager.deleteCacheFiles(null);
        }
    }

    /** Switches the battery service's saving off 2 s after the mode ends. */
    static class RestoreServiceTask implements Runnable
    {
        private final FinalModeActivity activity;

        RestoreServiceTask(FinalModeActivity activity)
        {
            this.activity = activity;
        }

        public void run()
        {
            // Repeats the power-save-tool call made in onDestroy, then turns off power-save mode.
            activity.appStateManager.setPowerSaveTool(false);
            activity.appStateManager.setPowerSaveMode(false);
            activity.appStateManager.disableStatusBar(0);
        }
    }

    /**
     * A new level updates the percent, the wave and the time left, with the mode's extra time
     * until the level has fallen 3 points; the minute tick updates the clock.
     */
    static class TimeTickReceiver extends BroadcastReceiver
    {
        private final FinalModeActivity activity;

        TimeTickReceiver(FinalModeActivity activity)
        {
            this.activity = activity;
        }

        @Override
        public void onReceive(Context context, Intent intent)
        {
            // A tick updates only the clock. Any other registered action, namely PERCENT, is
            // treated as a level change.
            if (Intent.ACTION_TIME_TICK.equals(intent.getAction()))
            {
                activity.updateDate();
                return;
            }
            currentPercent = activity.appStateManager.getPercent();
            // Called with the new level before updateTime reads getHours and getMin from the same
            // object.
            activity.batteryState.getBatteryTime(currentPercent);
            activity.percentText.setText(currentPercent + "%");
            activity.waveView.wave.percent = currentPercent;
            // Extra time is kept while the level is less than 3 points below the start. Starting
            // at 40, a reading of 38 still adds it, but 37 shows the estimate alone. A level above
            // the start gives a negative difference, so extra time is still added.
            activity.updateTime(initialPercent - currentPercent < 3);
        }
    }
}
