/*
 * Edits timed mode switching: an on/off switch, start and finish time pickers, and for each of two
 * windows, "within" and "outside" the times, a choice among normal, smart and personal mode. The
 * on/off flag and the times live in the "data" preferences, while the chosen mode titles and their
 * numeric codes live in "pwrsav". Mode choices are written as they are made, but alarms are only
 * rescheduled in onPause. When the flag is on, onPause saves the times, cancels both alarms,
 * schedules new ones through the TimePicker helper with codes 1, 2 or 3, stores the codes and
 * broadcasts the state intent. currentModeGroup, set by the two remind listeners, tells onClick
 * which window a mode click belongs to.
 */
package com.syvovio.powersaving;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Calendar;
import java.util.TimeZone;

public class SwitchModeActivity extends Activity implements View.OnClickListener,
                                                CompoundButton.OnCheckedChangeListener {
	private ImageView normalWithinImage;								//不同列表中的正常模式
	private ImageView smartWithinImage;									//智能模式
	private ImageView personalWithinImage;								//个性模式
	/**
	 * Shown and hidden by the remind listeners; opening one of the two closes the other.
	 */
	View withinTimeLayout;												//进入时间整体布局
	View outsideTimeLayout;												//出时间整体布局
	private LinearLayout normalWithinLayout;							//布局相关
	private LinearLayout smartWithinLayout;
	private LinearLayout personalWithinLayout;
	private LinearLayout normalOutsideLayout;
	private LinearLayout smartOutsideLayout;
	private LinearLayout personalOutsideLayout;
    CompoundButton modeSwitch;											//模式开关
    private View setView;                                          
    private View timePickerView;
    private ImageView normalOutsideImage;
    private ImageView smartOutsideImage;
    private ImageView personalOutsideImage;
    private LinearLayout backButton;
    SharedPreferences preferences;										//属性
    SharedPreferences dataPreferences;
    private LinearLayout withinTimeRemindLayout;
    private LinearLayout outsideTimeRemindLayout;                                      
    private TextView withinTimeTitle;                                   
    private TextView outsideTimeTitle;                                  
    private SharedPreferences.Editor preferencesEditor;
    private SharedPreferences.Editor dataEditor;
    /**
     * Read only in onCreate to set the switch from the stored flag.
     */
    private boolean savedModeState;

    private CHTimePicker startTimePicker;
    private CHTimePicker finishTimePicker;
    
    private LinearLayout modeTotalLayout;
    private boolean withinTimeEnabled = false;
    private boolean outsideTimeEnabled = false;
    private String withinTimeMode;
    private String outsideTimeMode;
    ImageView modeImage;
    /**
     * 0 until a remind row is tapped, then 1 for the within-time group or 2 for the outside group;
     * onClick does nothing while it is 0.
     */
    int currentModeGroup = 0;
    
    /**
     * These codes go to the alarm helper and are stored as "inmodeint" and "outmodeint": normal 1,
     * smart 2, personal 3.
     */
    private int normalModeCode = 1;
    private int smartModeCode = 2;
    private int personalModeCode = 3;
    /**
     * Stays at its default 0 until readWithinTimeMode matches a title; cancelStartAlarm puts its
     * current value in the intent.
     */
    public int startMode;
    /**
     * Stays -1 until readOutsideTimeMode matches a title.
     */
    private int stopMode = -1;
    
    boolean initialized = false;
    
    /**
     * Its action and package are set in onCreate; onPause broadcasts it after rescheduling.
     */
    private Intent stateIntent = new Intent();
    private TimePicker alarmScheduler;
    
    /**
     * Compares the stored title with the three mode strings and turns the matching radio on; an
     * unknown title falls back to normal. Only the "on" image is set here, while onClick sets all
     * three.
     */
    final void refreshWithinTimeImages() {
        withinTimeMode = preferences.getString("SwitchTitleWithinTime",
                getString(R.string.normal_mode));
        if (withinTimeMode.equals(this.getString(R.string.normal_mode))) {
            normalWithinImage.setImageDrawable(getResources().getDrawable(
                    R.drawable.btn_radio_on_holo_light));
        } else if (withinTimeMode.equals(getString(R.string.smart_mode))) {
            smartWithinImage.setImageDrawable(getResources().getDrawable(
                    R.drawable.btn_radio_on_holo_light));
        } else if (withinTimeMode.equals(getString(R.string.personal_mode))) {
            personalWithinImage.setImageDrawable(getResources().getDrawable(
                    R.drawable.btn_radio_on_holo_light));
        } else {
            normalWithinImage.setImageDrawable(getResources().getDrawable(
                    R.drawable.btn_radio_on_holo_light));
        }
    }
    
    /**
     * Mirrors refreshWithinTimeImages for the outside-time group, reading "SwitchTitleOutsideTime"
     * with the same fallback to normal.
     */
    final void refreshOutsideTimeImages() {
        outsideTimeMode = preferences.getString("SwitchTitleOutsideTime",
                getString(R.string.normal_mode));
        if (outsideTimeMode.equals(this.getString(R.string.normal_mode))) {
            normalOutsideImage.setImageDrawable(getResources().getDrawable(
                    R.drawable.btn_radio_on_holo_light));
        } else if (outsideTimeMode.equals(getString(R.string.smart_mode))) {
            smartOutsideImage.setImageDrawable(getResources().getDrawable(
                    R.drawable.btn_radio_on_holo_light));
        } else if (outsideTimeMode.equals(getString(R.string.personal_mode))) {
            personalOutsideImage.setImageDrawable(getResources().getDrawable(
                    R.drawable.btn_radio_on_holo_light));
        } else {
            normalOutsideImage.setImageDrawable(getResources().getDrawable(
                    R.drawable.btn_radio_on_holo_light));
        }
    }

    //设置视图
	public void setupViews() {
	    // The flag comes from "data", the same file onCheckedChanged writes.
	    boolean isOpen = dataPreferences.getBoolean("switchstate1", false);
	    if (isOpen) {
	        modeImage.setImageDrawable(getResources().getDrawable(R.drawable.switch_open));
        } else {
            modeImage.setImageDrawable(getResources().getDrawable(R.drawable.switch_close));
        }
        
        withinTimeRemindLayout.setOnClickListener(new WithinRemindClickListener(this));
        outsideTimeRemindLayout.setOnClickListener(new OutsideRemindClickListener(this));
        
        ActionBar mActionBar = getActionBar();
        if (mActionBar != null) {
            mActionBar.setDisplayShowCustomEnabled(true);
            LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
            View v = inflater.inflate(R.layout.title, null);
            mActionBar.setCustomView(v, new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT,
                    ActionBar.LayoutParams.MATCH_PARENT));
            TextView mTitleTv = (TextView) v.findViewById(R.id.title_text);
            mTitleTv.setText(R.string.settings_switch_on_time_mode);
        }
	}
	
	//按照开启模式设置开启闹钟
	public void scheduleStartAlarm() {
	    // Re-reads startMode from the stored title just before handing it to the alarm helper.
	    startMode = readWithinTimeMode();
	    alarmScheduler.setInTimeMode(this, startMode);
	}
	
	//取消开启模式警报
	public void cancelStartAlarm() {
	    // AlarmManager cancels by PendingIntent match, and that match ignores extras, so this
	    // matches a broadcast PendingIntent with the same action, package and request code 0
	    // whatever startMode holds.
	    Intent intent = new Intent("com.syvovio.powersaving.INTIME").setPackage("com.syvovio.powersaving");
        intent.putExtra("startstate", startMode);
        AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(this, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        alarmManager.cancel(pendingIntent);
	}
	
	//取消关闭模式警报
    public void cancelStopAlarm() {
        // Same as cancelStartAlarm for the OUTTIME action; the stopMode extra does not affect the
        // match.
        Intent intent = new Intent("com.syvovio.powersaving.OUTTIME").setPackage("com.syvovio.powersaving");
        intent.putExtra("stopsta", stopMode);
        AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(this, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        am.cancel(pendingIntent);
    }
	
	//设置闹钟
    public void scheduleStopAlarm() {
        // Re-reads stopMode from the stored outside title before scheduling.
        stopMode = readOutsideTimeMode();
        alarmScheduler.setOutTimeMode(this, stopMode);
    }
    
    //获取开启模式
    public int readWithinTimeMode() {
        // Maps the stored title to a code; e.g. the smart title gives 2. A title matching none of
        // the three leaves startMode at its previous value, which is 0 on first use.
        withinTimeMode = preferences.getString("SwitchTitleWithinTime",
                getString(R.string.normal_mode));
        if (withinTimeMode.equals(getString(R.string.normal_mode))) {
            startMode = normalModeCode;
        } else if (withinTimeMode.equals(getString(R.string.smart_mode))) {
            startMode = smartModeCode;
        } else if (withinTimeMode.equals(getString(R.string.personal_mode))) {
            startMode = personalModeCode;
        }
        return startMode;
    }
    
    //获取关闭模式
    public int readOutsideTimeMode() {
        // Same mapping for stopMode; an unknown title keeps it at -1 on first use.
        outsideTimeMode = preferences.getString("SwitchTitleOutsideTime",
                getString(R.string.normal_mode));
        if (outsideTimeMode.equals(getString(R.string.normal_mode))) {
            stopMode = normalModeCode;
        } else if (outsideTimeMode.equals(getString(R.string.smart_mode))) {
            stopMode = smartModeCode;
        } else if (outsideTimeMode.equals(getString(R.string.personal_mode))) {
            stopMode = personalModeCode;
        }
        return stopMode;
    }
    
    //检查模式是否开启
    public boolean isModeEnabled() {
        return dataPreferences.getBoolean("switchstate1", false);
    }
    
    //保存时间
    public void saveTimes() {
        // Only a picker whose sliper flag is true has its hour and minute stored; one with false
        // leaves its previously saved time in place.
        boolean withinTimeSetted = startTimePicker.sliper;
        boolean outsideTimeSetted = finishTimePicker.sliper;
        // 保存开始时间
        if (withinTimeSetted) {
            dataEditor.putInt("inTimeMin", startTimePicker.mMin);
            dataEditor.putInt("inTimeHour", startTimePicker.mHour);
            // commit writes synchronously, so the values are stored before onPause goes on to
            // schedule alarms.
            dataEditor.commit();
        }
        // 保存结束时间
        if (outsideTimeSetted) {
            dataEditor.putInt("outTimeMin", finishTimePicker.mMin);
            dataEditor.putInt("outTimeHour", finishTimePicker.mHour);
            dataEditor.commit();
        }
    }
    
    //恢复Timepicker
    public void restoreTimePickers() {
        // -1 marks a time never saved; both hour and minute must be present, or the picker falls
        // back to the current time.
        int inTimeMin = dataPreferences.getInt("inTimeMin", -1);
        int inTimeHour = dataPreferences.getInt("inTimeHour", -1);
        int outTimeMin = dataPreferences.getInt("outTimeMin", -1);
        int outTimeHour = dataPreferences.getInt("outTimeHour", -1);
        Calendar mCalendar = Calendar.getInstance();
        // The fallback uses the fixed GMT+8 zone, not the device zone; e.g. with nothing saved at
        // 01:30 UTC both pickers show 09:30.
        mCalendar.setTimeZone(TimeZone.getTimeZone("GMT+8"));
        if ((inTimeMin == -1) || (inTimeHour == -1)) {
            startTimePicker.getTimePicker().setCurrentHour(mCalendar.get(Calendar.HOUR_OF_DAY));
            startTimePicker.getTimePicker().setCurrentMinute(mCalendar.get(Calendar.MINUTE));
        } else {
            startTimePicker.getTimePicker().setCurrentHour(inTimeHour);
            startTimePicker.getTimePicker().setCurrentMinute(inTimeMin);
        }
        if ((outTimeMin == -1) || (outTimeHour == -1)) {
            finishTimePicker.getTimePicker().setCurrentHour(mCalendar.get(Calendar.HOUR_OF_DAY));
            finishTimePicker.getTimePicker().setCurrentMinute(mCalendar.get(Calendar.MINUTE));
        } else {
            finishTimePicker.getTimePicker().setCurrentHour(outTimeHour);
            finishTimePicker.getTimePicker().setCurrentMinute(outTimeMin);
        }
    }
    
	//开关选项选择式按钮监听事件
	@Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Writes the static modeEnabled, which is shared by every instance of this activity.
        modeEnabled = isChecked;
        // Turning off hides the option and picker views, cancels both alarms at once and stores
        // false. Turning on shows them and stores true, but nothing is scheduled until onPause.
        if (!modeEnabled) {
            setView.setVisibility(View.GONE);
            timePickerView.setVisibility(View.GONE);
            cancelStartAlarm();
            cancelStopAlarm();
            dataEditor.putBoolean("switchstate1", false);
            dataEditor.commit();
        } else {
            setView.setVisibility(View.VISIBLE);
            timePickerView.setVisibility(View.VISIBLE);
            dataEditor.putBoolean("switchstate1", true);
            dataEditor.commit();
        }
    }
	
	//布局监听者接口实现
	@Override
	public void onClick(View v) {
		// currentModeGroup decides which group reacts; e.g. after the outside remind row was
		// tapped it is 2, and only the three outside ids change the choice.
		switch (currentModeGroup) {
		case 1:
		    switch(v.getId()) {
            case R.id.switch_normal_mode:
                withinTimeMode = getString(R.string.normal_mode);
                normalWithinImage.setImageDrawable(getResources().getDrawable(
                        R.drawable.btn_radio_on_holo_light));
                smartWithinImage.setImageDrawable(getResources().getDrawable(
                        R.drawable.btn_radio_off_holo_light));
                personalWithinImage.setImageDrawable(getResources().getDrawable(
                        R.drawable.btn_radio_off_holo_light));
                break;
            case R.id.switch_smart_mode:
                withinTimeMode = getString(R.string.smart_mode);
                normalWithinImage.setImageDrawable(getResources().getDrawable(
                        R.drawable.btn_radio_off_holo_light));
                smartWithinImage.setImageDrawable(getResources().getDrawable(
                        R.drawable.btn_radio_on_holo_light));
                personalWithinImage.setImageDrawable(getResources().getDrawable(
                        R.drawable.btn_radio_off_holo_light));
                break;
            case R.id.switch_personal_mode:
                withinTimeMode = getString(R.string.personal_mode);
                normalWithinImage.setImageDrawable(getResources().getDrawable(
                        R.drawable.btn_radio_off_holo_light));
                smartWithinImage.setImageDrawable(getResources().getDrawable(
                        R.drawable.btn_radio_off_holo_light));
                personalWithinImage.setImageDrawable(getResources().getDrawable(
                        R.drawable.btn_radio_on_holo_light));
                break;
            // An id outside this group leaves withinTimeMode unchanged, and the title and
            // preference below are rewritten with that same value.
            default:
                break;
		    }
		    // The title and stored string update immediately; the alarms pick up the new choice
		    // only in onPause.
		    withinTimeTitle.setText(withinTimeMode);
		    preferencesEditor.putString("SwitchTitleWithinTime",
		            withinTimeMode);
		    preferencesEditor.commit();
			break;

		case 2:
		    switch(v.getId()) {
            case R.id.switch_normal_mode_outside_time:
                outsideTimeMode = getString(R.string.normal_mode);
                normalOutsideImage.setImageDrawable(getResources().getDrawable(
                        R.drawable.btn_radio_on_holo_light));
                smartOutsideImage.setImageDrawable(getResources().getDrawable(
                        R.drawable.btn_radio_off_holo_light));
                personalOutsideImage.setImageDrawable(getResources().getDrawable(
                        R.drawable.btn_radio_off_holo_light));
                break;
            case R.id.switch_smart_mode_outside_time:
                outsideTimeMode = getString(R.string.smart_mode);
                normalOutsideImage.setImageDrawable(getResources().getDrawable(
                        R.drawable.btn_radio_off_holo_light));
                smartOutsideImage.setImageDrawable(getResources().getDrawable(
                        R.drawable.btn_radio_on_holo_light));
                personalOutsideImage.setImageDrawable(getResources().getDrawable(
                        R.drawable.btn_radio_off_holo_light));
                break;
            case R.id.switch_personal_mode_outside_time:
                outsideTimeMode = getString(R.string.personal_mode);
                normalOutsideImage.setImageDrawable(getResources().getDrawable(
                        R.drawable.btn_radio_off_holo_light));
                smartOutsideImage.setImageDrawable(getResources().getDrawable(
                        R.drawable.btn_radio_off_holo_light));
                personalOutsideImage.setImageDrawable(getResources().getDrawable(
                        R.drawable.btn_radio_on_holo_light));
                break;
            default:
                break;
		    }
            outsideTimeTitle.setText(outsideTimeMode);
            preferencesEditor.putString("SwitchTitleOutsideTime",
                    outsideTimeMode);
            preferencesEditor.commit();
			break;
		default:
			break;
		}
	}
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        stateIntent.setAction("com.syvovio.powersaving.SWITCHNOWSTATE").setPackage("com.syvovio.powersaving");
        // This TimePicker is the alarm helper built with this activity, separate from the
        // CHTimePicker views on screen.
        alarmScheduler = new TimePicker(this);
        initialized = true;
        setContentView(R.layout.switch_on_time_mode);
        withinTimeRemindLayout = (LinearLayout) findViewById(R.id.switch_option_remind_within_time);
        outsideTimeRemindLayout = (LinearLayout) findViewById(R.id.switch_option_remind_outside_time);
        normalWithinLayout = (LinearLayout) findViewById(R.id.switch_normal_mode);
        modeSwitch = (CompoundButton) findViewById(R.id.switch_mode_control);
        // The listener is attached before the stored state is applied further down, so a stored
        // true fires onCheckedChanged on creation.
        modeSwitch.setOnCheckedChangeListener(this);
        smartWithinLayout = (LinearLayout) findViewById(R.id.switch_smart_mode);
        personalWithinLayout = (LinearLayout) findViewById(R.id.switch_personal_mode);
        normalOutsideLayout = (LinearLayout) findViewById(R.id.switch_normal_mode_outside_time);
        smartOutsideLayout = (LinearLayout) findViewById(R.id.switch_smart_mode_outside_time);
        personalOutsideLayout = (LinearLayout) findViewById(R.id.switch_personal_mode_outside_time);
        withinTimeLayout = (LinearLayout) findViewById(R.id.within_time);
        outsideTimeLayout = (LinearLayout) findViewById(R.id.outside_time);
        withinTimeTitle = (TextView) findViewById(R.id.switch_option_within_time);
        outsideTimeTitle = (TextView) findViewById(R.id.switch_option_outside_time);
        startTimePicker = (CHTimePicker) findViewById(R.id.switch_start_time);
        finishTimePicker = (CHTimePicker) findViewById(R.id.switch_finish_time);
        setView = findViewById(R.id.set_view);
        timePickerView = findViewById(R.id.set_timepicker);
        normalWithinImage = (ImageView) findViewById(R.id.switch_button_normal_mode);
        smartWithinImage = (ImageView) findViewById(R.id.switch_button_smart_mode);
        personalWithinImage = (ImageView) findViewById(R.id.switch_button_personal_mode);
        normalOutsideImage = (ImageView) findViewById(R.id.normal_mode_outside_time);
        smartOutsideImage = (ImageView) findViewById(R.id.smart_mode_outside_time);
        personalOutsideImage = (ImageView) findViewById(R.id.personal_mode_outside_time);
        modeTotalLayout = (LinearLayout) findViewById(R.id.switch_mode_total);
        modeImage = (ImageView) findViewById(R.id.switch_mode_image);
        // ModeTotalClickListener replaces this listener later in onCreate, since a view keeps only
        // one click listener.
        modeTotalLayout.setOnClickListener(this);
        normalWithinLayout.setOnClickListener(this);
        smartWithinLayout.setOnClickListener(this);
        personalWithinLayout.setOnClickListener(this);
        normalOutsideLayout.setOnClickListener(this);
        smartOutsideLayout.setOnClickListener(this);
        personalOutsideLayout.setOnClickListener(this);
        startTimePicker.setTimePickerTitle(R.string.switch_start);
        finishTimePicker.setTimePickerTitle(R.string.switch_finish);
        preferences = getSharedPreferences("pwrsav",
                Context.MODE_PRIVATE);
        preferencesEditor = preferences.edit();
        withinTimeMode = preferences.getString("SwitchTitleWithinTime",
                getString(R.string.normal_mode));
        outsideTimeMode = preferences.getString("SwitchTitleOutsideTime",
                getString(R.string.normal_mode));
        // data中的值
        dataPreferences = getSharedPreferences("data", Context.MODE_PRIVATE);
        dataEditor = dataPreferences.edit();
        savedModeState = dataPreferences.getBoolean("switchstate1", false);
        // CompoundButton calls its listener only when the state changes. A stored true therefore
        // shows the option views and rewrites true, while a stored false fires nothing and the
        // views keep their layout visibility.
        modeSwitch.setChecked(savedModeState);
        withinTimeTitle.setText(withinTimeMode);
        outsideTimeTitle.setText(outsideTimeMode);
        setupViews();
        // Picker times are restored after all views are found, and before any pause can save them
        // back.
        restoreTimePickers();
        // Replaces the activity, set earlier on this layout, as its click listener.
        modeTotalLayout.setOnClickListener(new ModeTotalClickListener(this));
        backButton = (LinearLayout) findViewById(R.id.set_back);
        backButton.setOnClickListener(new BackButtonClickListener(this));
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Nothing is saved or rescheduled while timed switching is off; turning it off already
        // cancelled both alarms.
        if (isModeEnabled()) {
            // Times are committed first; both alarms are then cancelled before being scheduled
            // again from the stored titles.
            saveTimes();
            cancelStartAlarm();
            cancelStopAlarm();
            scheduleStartAlarm();
            scheduleStopAlarm();
            // startMode and stopMode now hold the codes the scheduling calls just read, and they
            // are stored under these keys.
            preferencesEditor.putInt("inmodeint", startMode);
            preferencesEditor.putInt("outmodeint", stopMode);
            preferencesEditor.commit();
            // The broadcast reaches only this package, because setPackage was applied in onCreate.
            sendBroadcast(stateIntent);
        }
    }
    
    /**
     * Static, so its value outlives any one activity instance; only onCheckedChanged writes it.
     */
    private static boolean modeEnabled = false;

    /** Opens the in-window mode choice and closes the other one; a second tap closes it. */
    static class WithinRemindClickListener implements View.OnClickListener {
        private final SwitchModeActivity activity;

        WithinRemindClickListener(SwitchModeActivity activity) {
            this.activity = activity;
        }

        public void onClick(View v) {
            // Tapping an open group closes it and leaves currentModeGroup unchanged, so later mode
            // clicks still go to this group.
            if (activity.withinTimeLayout.getVisibility() == View.VISIBLE) {
                activity.withinTimeLayout.setVisibility(View.GONE);
            } else {
                activity.refreshWithinTimeImages();
                activity.withinTimeLayout.setVisibility(View.VISIBLE);
                activity.outsideTimeLayout.setVisibility(View.GONE);
                // Recorded so onClick applies mode clicks to the within-time choice.
                activity.currentModeGroup = 1;
            }
        }
    }

    /** Opens the out-of-window mode choice and closes the other one; a second tap closes it. */
    static class OutsideRemindClickListener implements View.OnClickListener {
        private final SwitchModeActivity activity;

        OutsideRemindClickListener(SwitchModeActivity activity) {
            this.activity = activity;
        }

        public void onClick(View v) {
            if (activity.outsideTimeLayout.getVisibility() == View.VISIBLE) {
                activity.outsideTimeLayout.setVisibility(View.GONE);
            } else {
                activity.refreshOutsideTimeImages();
                activity.outsideTimeLayout.setVisibility(View.VISIBLE);
                activity.withinTimeLayout.setVisibility(View.GONE);
                // Recorded so onClick applies mode clicks to the outside-time choice.
                activity.currentModeGroup = 2;
            }
        }
    }

    /** Flips timed switching through the switch, whose listener stores it, and its image. */
    static class ModeTotalClickListener implements View.OnClickListener {
        private final SwitchModeActivity activity;

        ModeTotalClickListener(SwitchModeActivity activity) {
            this.activity = activity;
        }

        public void onClick(View v) {
            // Flips the stored flag rather than the switch's own state; setChecked then calls
            // onCheckedChanged when the state differs, and that call stores the new value.
            boolean open = !activity.dataPreferences.getBoolean("switchstate1", false);
            activity.modeSwitch.setChecked(open);
            activity.modeImage.setImageDrawable(activity.getResources().getDrawable(
                    open ? R.drawable.switch_open : R.drawable.switch_close));
        }
    }

    /**
     * Closes the activity; onPause then saves the times and reschedules the alarms if the mode is
     * on.
     */
    static class BackButtonClickListener implements View.OnClickListener {
        private final SwitchModeActivity activity;

        BackButtonClickListener(SwitchModeActivity activity) {
            this.activity = activity;
        }

        public void onClick(View v) {
            activity.finish();
        }
    }
}
