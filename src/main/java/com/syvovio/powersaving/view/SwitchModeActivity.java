/*
 * Lets the user turn a timed mode switch on or off, pick the power mode (normal, smart or
 * personal) used within a daily time window and the one used outside it, and set the window's
 * start and end times. Choices live in two SharedPreferences files: "pwrsav" holds mode titles and
 * positions, and "data" holds the on/off flag and the saved hours and minutes. onCreate loads and
 * shows them, and the click and check listeners update them as the user taps. onPause, when the
 * switch is on, saves the times, cancels both alarms, has TimePicker arm them again with the mode
 * numbers, and then broadcasts SWITCHNOWSTATE.
 */
package com.syvovio.powersaving.view;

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
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.syvovio.powersaving.CHTimePicker;
import com.syvovio.powersaving.R;
import com.syvovio.powersaving.TimePicker;

import java.util.Calendar;
import java.util.TimeZone;

/**
 * Also serves as the click listener for the six mode rows and as the check listener for the on/off
 * switch.
 */
public class SwitchModeActivity extends Activity implements OnClickListener,
		OnCheckedChangeListener {
	private LinearLayout mSwitchWithinTime;
	private LinearLayout mSwitchOutsideTime;
	private View mViewWithinTime;
	private View mViewOutsideTime;
	private TextView mTextOptionWithinTime;
	private TextView mTextOptionOutsideTime;
	private CHTimePicker mStarttimePicker;
	private CHTimePicker mEndtimePicker;
	private ImageView mButtomNormalMode;
	private ImageView mButtomSmartMode;
	private ImageView mButtomPersonalMode;
	private ImageView mButtomNormalModeOutsideTime;
	private ImageView mButtomSmartModeOutsideTime;
	private ImageView mButtomPersonalModeOutsideTime;

	private View mSetView;
	private View mSetTimepicker;
	private ImageView switchModeImage;
	private LinearLayout switchModeTotal;

	private TimePicker timePicker;
	private SharedPreferences mPreference;
	private SharedPreferences.Editor mPrefEditor;

	private String mShowWithinTime;
	private String mShowOutsideTime;
	private boolean mFlagWithinTime = false;
	private boolean mFlagOutsideTime = false;
	/**
	 * Which panel was opened last: 0 before either header is tapped, 1 for the within-time panel,
	 * 2 for the outside-time panel; onClick acts only on 1 or 2.
	 */
	private int mLable = 0;
	
	private CompoundButton mSwitchModeControl;
	private static boolean autoEnabled=false;// 开关初始状态设置为false
	private LinearLayout mSwitchNormalMode;// 全部页面的常规模式
	private LinearLayout mSwitchSmartMode;// 全部页面的智能模式
	private LinearLayout mSwitchPersonalMode;// 全部页面的个性模式
	private LinearLayout mSwitchNormalModeOutsideTime;//全部页面的超出时间段常规模式
	private LinearLayout mSwitchSmartModeOutsideTime;//全部页面的超出时间段智能模式
	private LinearLayout mSwitchPersonalModeOutsideTime;//全部页面的超出时间段个性模式
	private SharedPreferences sharedata;
	private SharedPreferences.Editor sharedataeditor;
	private int mWithinTimePosition;
	private int mOutsideTimePosition;
	/**
	 * Position numbers written to "withinPosition" and "outsidePosition"; getModefromPosition maps
	 * 1, 2 and 3 back to the normal, smart and personal titles.
	 */
	private int normalPostionIn=1;
	private int smartPostionIn=2;
	private int customPositonIn=3;
	private int normalPostionOut=1;
	private int smartPostionOut=2;
	private int customPositonOut=3;
	/**
	 * Mode number for the within-time alarm, set by getStartTimeState and stored under "inmodeint"
	 * in onPause.
	 */
	public int startState;// 开启时间段模式
	private int startNormalMode = 1;// 常规模式
	private int smartMode = 2;// 智能模式
	private int personalMode = 3;// 个性模式
	/**
	 * Starts at -1 until getStopTimeState assigns a mode number for the outside-time alarm.
	 */
	private int stopState=-1;// 超出时间段模式
	boolean timeFlag = false;
	/**
	 * Broadcast sent at the end of onPause once the new alarms are set; its action and package are
	 * filled in onCreate.
	 */
	private Intent switchNowstate=new Intent();

	private LinearLayout setting_back;
	@Override

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Setting the package limits delivery to receivers inside this application.
		switchNowstate.setAction("com.syvovio.powersaving.SWITCHNOWSTATE").setPackage("com.syvovio.powersaving");
		// Helper that inTimeSwitch and outTimeSwitch use to arm the within-time and outside-time
		// alarms.
		timePicker = new TimePicker(this);
		timeFlag = true;
		setContentView(R.layout.switch_on_time_mode);
		mSwitchWithinTime = (LinearLayout) findViewById(R.id.switch_option_remind_within_time);
		mSwitchOutsideTime = (LinearLayout) findViewById(R.id.switch_option_remind_outside_time);
		mSwitchNormalMode = (LinearLayout) findViewById(R.id.switch_normal_mode);
		mSwitchModeControl = (CompoundButton) findViewById(R.id.switch_mode_control);
		// Registered before the setChecked call below, so restoring a stored true runs
		// onCheckedChanged and shows the settings views; a stored false on a button that is
		// already unchecked fires nothing and leaves those views as inflated.
		mSwitchModeControl.setOnCheckedChangeListener(this);
		mSwitchSmartMode = (LinearLayout) findViewById(R.id.switch_smart_mode);
		mSwitchPersonalMode = (LinearLayout) findViewById(R.id.switch_personal_mode);
		mSwitchNormalModeOutsideTime = (LinearLayout) findViewById(R.id.switch_normal_mode_outside_time);
		mSwitchSmartModeOutsideTime = (LinearLayout) findViewById(R.id.switch_smart_mode_outside_time);
		mSwitchPersonalModeOutsideTime = (LinearLayout) findViewById(R.id.switch_personal_mode_outside_time);
		mViewWithinTime = (LinearLayout) findViewById(R.id.within_time);
		mViewOutsideTime = (LinearLayout) findViewById(R.id.outside_time);
		mTextOptionWithinTime = (TextView) findViewById(R.id.switch_option_within_time);
		mTextOptionOutsideTime = (TextView) findViewById(R.id.switch_option_outside_time);
		mStarttimePicker = (CHTimePicker) findViewById(R.id.switch_start_time);
		mEndtimePicker = (CHTimePicker) findViewById(R.id.switch_finish_time);
		mSetView = (View) findViewById(R.id.set_view);
		mSetTimepicker = (View) findViewById(R.id.set_timepicker);
		mButtomNormalMode = (ImageView) findViewById(R.id.switch_button_normal_mode);
		mButtomSmartMode = (ImageView) findViewById(R.id.switch_button_smart_mode);
		mButtomPersonalMode = (ImageView) findViewById(R.id.switch_button_personal_mode);
		mButtomNormalModeOutsideTime=(ImageView) findViewById(R.id.normal_mode_outside_time);
		mButtomSmartModeOutsideTime=(ImageView) findViewById(R.id.smart_mode_outside_time);
		mButtomPersonalModeOutsideTime=(ImageView) findViewById(R.id.personal_mode_outside_time);
		switchModeTotal = (LinearLayout) findViewById(R.id.switch_mode_total);
		switchModeImage = (ImageView) findViewById(R.id.switch_mode_image);
		switchModeTotal.setOnClickListener(this);
		// All six mode rows go to onClick, which uses mLable to decide which group a tap belongs
		// to.
		mSwitchNormalMode.setOnClickListener(this);
		mSwitchSmartMode.setOnClickListener(this);
		mSwitchPersonalMode.setOnClickListener(this);
		mSwitchNormalModeOutsideTime.setOnClickListener(this);
		mSwitchSmartModeOutsideTime.setOnClickListener(this);
		mSwitchPersonalModeOutsideTime.setOnClickListener(this);
		mStarttimePicker.setTimePickerTitle(R.string.switch_start);
		mEndtimePicker.setTimePickerTitle(R.string.switch_finish);
		// "pwrsav" keeps the mode titles and positions; the on/off flag and times are kept in
		// "data" below.
		mPreference = this.getSharedPreferences("pwrsav",
				MODE_PRIVATE);
		mPrefEditor = mPreference.edit();
		// Rebuilds both stored titles from the stored positions before they are read below, so
		// titles always match the current string resources.
		getModefromPosition();
		mShowWithinTime = mPreference.getString("SwitchTitleWithinTime",
				this.getString(R.string.normal_mode));
		mShowOutsideTime = mPreference.getString("SwitchTitleOutsideTime",
				this.getString(R.string.normal_mode));
		sharedata = this.getSharedPreferences("data", MODE_PRIVATE);// 创建Shardpreference以便可以退出程序后还保留之前的数据
		sharedataeditor = sharedata.edit();
		switchstate = sharedata.getBoolean("switchstate1", false);// 把最新的结果赋给switchstate，true开，false关
		mSwitchModeControl.setChecked(switchstate);
		mTextOptionWithinTime.setText(mShowWithinTime);
		mTextOptionOutsideTime.setText(mShowOutsideTime);
		// Besides the switch image, this wires the two panel headers and the action bar title.
		initswitchModeImage();
		// Must run after the pickers are found; fills them from saved times or the current time.
		getTime();
		// Replaces the listener set on this row above. It reads the stored flag, not the button,
		// and flips the button, whose onCheckedChanged then writes the new flag.
		switchModeTotal.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {// 点击切换时间段开关的状态
				boolean autoEnabled = sharedata.getBoolean("switchstate1", false);
				if (autoEnabled) {

					mSwitchModeControl.setChecked(false);
					switchModeImage.setImageDrawable(getResources().getDrawable(
							R.drawable.switch_close));
				} else {

					mSwitchModeControl.setChecked(true);
					switchModeImage.setImageDrawable(getResources().getDrawable(
							R.drawable.switch_open));
				}
			}

		});

		// Finishing still runs onPause, so leaving this way also reapplies the alarms when the
		// switch is on.
		setting_back = (LinearLayout) findViewById(R.id.set_back);
		setting_back.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	/**
	 * Maps each stored position (default 1) to its title string, and any value other than 2 or 3
	 * gives the normal title. For example, withinPosition 3 and no outsidePosition store the
	 * personal title and the normal title. Both titles are committed.
	 */
	private void getModefromPosition() {
		String mModein = this.getString(R.string.normal_mode);
		String mModeOutside = this.getString(R.string.normal_mode);
		mWithinTimePosition = mPreference.getInt("withinPosition", 1);
		mOutsideTimePosition = mPreference.getInt("outsidePosition", 1);
		switch (mWithinTimePosition) {
		case 1:
			mModein = this.getString(R.string.normal_mode);
			break;
		case 2:
			mModein = this.getString(R.string.smart_mode);
			break;
		case 3:
			mModein = this.getString(R.string.personal_mode);
			break;
		default:
			mModein = this.getString(R.string.normal_mode);
			break;
		}
		switch (mOutsideTimePosition) {
			case 1:
				mModeOutside = this.getString(R.string.normal_mode);
				break;
			case 2:
				mModeOutside = this.getString(R.string.smart_mode);
				break;
			case 3:
				mModeOutside = this.getString(R.string.personal_mode);
				break;
			default:
				mModeOutside = this.getString(R.string.normal_mode);
				break;
		}
		mPrefEditor.putString("SwitchTitleWithinTime", mModein);
		mPrefEditor.putString("SwitchTitleOutsideTime", mModeOutside);
		mPrefEditor.commit();
	}
	/**
	 * Turns on only the radio image that matches the stored title, with an unknown title counting
	 * as normal; the other two images are not reset here.
	 */
	private void initInModeImage() {

		mShowWithinTime = mPreference.getString("SwitchTitleWithinTime",
				this.getString(R.string.normal_mode));
		if (mShowWithinTime.equals(this.getString(R.string.normal_mode))) {
			mButtomNormalMode.setImageDrawable(getResources().getDrawable(
					R.drawable.btn_radio_on_holo_light));
		} else if (mShowWithinTime.equals(this.getString(R.string.smart_mode))) {
			mButtomSmartMode.setImageDrawable(getResources().getDrawable(
					R.drawable.btn_radio_on_holo_light));
		} else if (mShowWithinTime.equals(this.getString(R.string.personal_mode))) {
			mButtomPersonalMode.setImageDrawable(getResources().getDrawable(
					R.drawable.btn_radio_on_holo_light));
		} else {
			mButtomNormalMode.setImageDrawable(getResources().getDrawable(
					R.drawable.btn_radio_on_holo_light));
		}
	}
	private void initOutModeImage() {
		mShowOutsideTime = mPreference.getString("SwitchTitleOutsideTime",
				this.getString(R.string.normal_mode));
		if (mShowOutsideTime.equals(this.getString(R.string.normal_mode))) {
			mButtomNormalModeOutsideTime.setImageDrawable(getResources().getDrawable(
					R.drawable.btn_radio_on_holo_light));
		} else if (mShowOutsideTime.equals(this.getString(R.string.smart_mode))) {
			mButtomSmartModeOutsideTime.setImageDrawable(getResources().getDrawable(
					R.drawable.btn_radio_on_holo_light));
		} else if (mShowOutsideTime.equals(this.getString(R.string.personal_mode))) {
			mButtomPersonalModeOutsideTime.setImageDrawable(getResources().getDrawable(
					R.drawable.btn_radio_on_holo_light));
		} else {
			mButtomNormalModeOutsideTime.setImageDrawable(getResources().getDrawable(
					R.drawable.btn_radio_on_holo_light));
		}
	}
	/**
	 * Shows the switch image for the stored flag, then sets up the panel headers and the custom
	 * action bar title.
	 */
	public void initswitchModeImage() {// 设置时间段开关的样式
		boolean autoEnabled = sharedata.getBoolean("switchstate1", false);
		if (autoEnabled) {

			switchModeImage.setImageDrawable(getResources().getDrawable(
					R.drawable.switch_open));
		} else {

			switchModeImage.setImageDrawable(getResources().getDrawable(
					R.drawable.switch_close));
		}
		// Tapping the header of an open panel closes it; tapping a closed one opens it, sets
		// mLable to 1 and hides the other panel, so only one panel is open at a time.
		mSwitchWithinTime.setOnClickListener(new OnClickListener() {
			
			public void onClick(View view) {
				if (mViewWithinTime.getVisibility() == View.VISIBLE) {
					mViewWithinTime.setVisibility(View.GONE);
				} else {
					// Radio images are refreshed from storage before the panel becomes visible.
					initInModeImage();
					mViewWithinTime.setVisibility(View.VISIBLE);
					mLable = 1;
					mViewOutsideTime.setVisibility(View.GONE);
				}

			}
		});
		mSwitchOutsideTime.setOnClickListener(new OnClickListener() {
			
			public void onClick(View view) {
				if (mViewOutsideTime.getVisibility() == View.VISIBLE) {
					mViewOutsideTime.setVisibility(View.GONE);
				} else {
					initOutModeImage();
					mViewOutsideTime.setVisibility(View.VISIBLE);
					mLable = 2;
					mViewWithinTime.setVisibility(View.GONE);
				}

			}
		});

		// getActionBar returns null when the window has no action bar, so the custom title is then
		// skipped.
		ActionBar actionBar = getActionBar();
		if (actionBar != null) {
			actionBar.setDisplayShowCustomEnabled(true);
			LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View v = inflater.inflate(R.layout.title, null);
			ActionBar.LayoutParams layout = new ActionBar.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
			actionBar.setCustomView(v, layout);
			((TextView) v.findViewById(R.id.title_text))
					.setText(R.string.settings_switch_on_time_mode);
		}

	}

	
	/**
	 * A tap on a mode row sets its radio image on and the other two off, updates the label, and
	 * commits the title and position together so that getModefromPosition and
	 * getStartTimeState/getStopTimeState agree. For example, with mLable 1, tapping the smart row
	 * commits withinPosition 2 and the smart title.
	 */
	public void onClick(View view) {		
			int positionin = normalPostionIn;
			int positionout = normalPostionOut;
			// With mLable still 0, no panel has been opened and the tap changes nothing.
			switch (mLable) {
				case 1:
					switch (view.getId()) {
						case R.id.switch_normal_mode:
							positionin=normalPostionIn;
							mShowWithinTime = this.getString(R.string.normal_mode);
							mButtomNormalMode.setImageDrawable(getResources().getDrawable(
									R.drawable.btn_radio_on_holo_light));
							mButtomSmartMode.setImageDrawable(getResources().getDrawable(
									R.drawable.btn_radio_off_holo_light));
							mButtomPersonalMode.setImageDrawable(getResources()
									.getDrawable(R.drawable.btn_radio_off_holo_light));
							break;
						case R.id.switch_smart_mode:
							positionin=smartPostionIn;
							mShowWithinTime = this.getString(R.string.smart_mode);
							mButtomNormalMode.setImageDrawable(getResources().getDrawable(
									R.drawable.btn_radio_off_holo_light));
							mButtomSmartMode.setImageDrawable(getResources().getDrawable(
									R.drawable.btn_radio_on_holo_light));
							mButtomPersonalMode.setImageDrawable(getResources()
									.getDrawable(R.drawable.btn_radio_off_holo_light));
							break;
						case R.id.switch_personal_mode:
							positionin=customPositonIn;
							mShowWithinTime = this.getString(R.string.personal_mode);
							mButtomNormalMode.setImageDrawable(getResources().getDrawable(
									R.drawable.btn_radio_off_holo_light));
							mButtomSmartMode.setImageDrawable(getResources().getDrawable(
									R.drawable.btn_radio_off_holo_light));
							mButtomPersonalMode.setImageDrawable(getResources()
									.getDrawable(R.drawable.btn_radio_on_holo_light));
							break;
					}
					mTextOptionWithinTime.setText(mShowWithinTime);
					mPrefEditor.putString("SwitchTitleWithinTime", mShowWithinTime);
					mPrefEditor.putInt("withinPosition", positionin);
					mPrefEditor.commit();
					break;
				case 2:
					switch (view.getId()) {
						case R.id.switch_normal_mode_outside_time:
							positionout=normalPostionOut;
							mShowOutsideTime = this.getString(R.string.normal_mode);
							mButtomNormalModeOutsideTime.setImageDrawable(getResources().getDrawable(
									R.drawable.btn_radio_on_holo_light));
							mButtomSmartModeOutsideTime.setImageDrawable(getResources().getDrawable(
									R.drawable.btn_radio_off_holo_light));
							mButtomPersonalModeOutsideTime.setImageDrawable(getResources()
									.getDrawable(R.drawable.btn_radio_off_holo_light));
							break;
						case R.id.switch_smart_mode_outside_time:
							positionout=smartPostionOut;
							mShowOutsideTime = this.getString(R.string.smart_mode);
							mButtomNormalModeOutsideTime.setImageDrawable(getResources().getDrawable(
									R.drawable.btn_radio_off_holo_light));
							mButtomSmartModeOutsideTime.setImageDrawable(getResources().getDrawable(
									R.drawable.btn_radio_on_holo_light));
							mButtomPersonalModeOutsideTime.setImageDrawable(getResources()
									.getDrawable(R.drawable.btn_radio_off_holo_light));
							break;
						case R.id.switch_personal_mode_outside_time:
							positionout=customPositonOut;
							mShowOutsideTime = this.getString(R.string.personal_mode);
							mButtomNormalModeOutsideTime.setImageDrawable(getResources().getDrawable(
									R.drawable.btn_radio_off_holo_light));
							mButtomSmartModeOutsideTime.setImageDrawable(getResources().getDrawable(
									R.drawable.btn_radio_off_holo_light));
							mButtomPersonalModeOutsideTime.setImageDrawable(getResources()
									.getDrawable(R.drawable.btn_radio_on_holo_light));
							break;
					}
					mTextOptionOutsideTime.setText(mShowOutsideTime);
					mPrefEditor.putString("SwitchTitleOutsideTime", mShowOutsideTime);
					mPrefEditor.putInt("outsidePosition", positionout);
					mPrefEditor.commit();
					break;
			}
		}



	/**
	 * Derives the mode number from the stored within-time title and passes it to TimePicker, which
	 * arms the within-time alarm.
	 */
	public void inTimeSwitch() {
		startState = getStartTimeState();
		timePicker.setInTimeMode(this, startState);
	}
	/**
	 * AlarmManager.cancel matches by Intent.filterEquals, which ignores extras. This and
	 * stopOuttimeSwitch build the intent TimePicker arms for their alarm, with request code 0,
	 * so each cancels that PendingIntent whatever extra it carries.
	 */
	public void stopIntimeSwitch(){
		Intent intent=new Intent("com.syvovio.powersaving.INTIME").setPackage("com.syvovio.powersaving");
		intent.putExtra("startstate", startState);
		AlarmManager am=(AlarmManager)getSystemService(Context.ALARM_SERVICE);
		PendingIntent sender=PendingIntent.getBroadcast(SwitchModeActivity.this,0,intent,PendingIntent.FLAG_UPDATE_CURRENT);
		am.cancel(sender);
	} 
	public void stopOuttimeSwitch(){
		Intent intent=new Intent("com.syvovio.powersaving.OUTTIME").setPackage("com.syvovio.powersaving");
		intent.putExtra("stopsta", stopState);
		AlarmManager am=(AlarmManager)getSystemService(Context.ALARM_SERVICE);
		PendingIntent sender=PendingIntent.getBroadcast(SwitchModeActivity.this,0,intent,PendingIntent.FLAG_UPDATE_CURRENT);
		am.cancel(sender);
	}
	/**
	 * Same as inTimeSwitch, but for the outside-time title and alarm.
	 */
	public void outTimeSwitch() {
		stopState = getStopTimeState();
		timePicker.setOutTimeMode(this, stopState);
	}

	@Override
	protected void onPause() {//退出时间段模式的子菜单后触发这个函数，该函数保存设置的时间，并重新设置时间段的闹钟
		super.onPause();
		// Reads the stored flag, which onCheckedChanged keeps in step with the button.
		boolean switchState = getCheckStatus();
		
		if (switchState) {
			// Times are saved first. Both alarms are then cancelled before being armed again, so a
			// changed mode or time takes the place of the earlier alarm.
			storeTime();
			stopIntimeSwitch();
			stopOuttimeSwitch();
			inTimeSwitch();
			outTimeSwitch();
			// startState and stopState were just set by inTimeSwitch and outTimeSwitch.
			mPrefEditor.putInt("inmodeint", startState);
			mPrefEditor.putInt("outmodeint", stopState);
			mPrefEditor.commit();
			// Sent after the commit, so the stored values are already written when it goes out.
			this.sendBroadcast(switchNowstate);
		}
	}
	/**
	 * Maps the stored title to 1, 2 or 3, e.g. the smart title gives 2. A title that matches none
	 * of the three leaves startState at its previous value, which is 0 before any assignment.
	 */
	public int getStartTimeState() {//通过开启时间段的标题获取当前的时间段的模式
		mShowWithinTime = mPreference.getString("SwitchTitleWithinTime",
				this.getString(R.string.normal_mode));
		if (mShowWithinTime.equals(this.getString(R.string.normal_mode))) {
			startState = startNormalMode;
		} else if (mShowWithinTime.equals(this.getString(R.string.smart_mode))) {
			startState = smartMode;
		} else if (mShowWithinTime.equals(this.getString(R.string.personal_mode))) {
			startState = personalMode;
		}
		return startState;
	}
	/**
	 * Same mapping for the outside-time title; an unmatched title leaves stopState at its previous
	 * value, which starts at -1.
	 */
	public int getStopTimeState() {//通过关闭时间段的标题获取当前的时间段的模式
		mShowOutsideTime = mPreference.getString("SwitchTitleOutsideTime",
				this.getString(R.string.normal_mode));
		if (mShowOutsideTime.equals(this.getString(R.string.normal_mode))) {
			stopState = startNormalMode;
		} else if (mShowOutsideTime.equals(this.getString(R.string.smart_mode))) {
			stopState = smartMode;
		} else if (mShowOutsideTime.equals(this.getString(R.string.personal_mode))) {
			stopState = personalMode;
		}
		return stopState;
	}
	/**
	 * Filled from the "data" file in onCreate only to set the button's initial state.
	 */
	private boolean switchstate;
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		autoEnabled = isChecked;
		if (!autoEnabled) {
			mSetView.setVisibility(View.GONE);
			mSetTimepicker.setVisibility(View.GONE);
			stopIntimeSwitch();
			stopOuttimeSwitch();
			sharedataeditor.putBoolean("switchstate1", false);
			sharedataeditor.commit();// 写入开关的状态，false为关,true为开
		} else {
			mSetView.setVisibility(View.VISIBLE);
			mSetTimepicker.setVisibility(View.VISIBLE);
			sharedataeditor.putBoolean("switchstate1", true);
			sharedataeditor.commit();// 写入开关的状态，false为关,true为开
		}
	}
	/**
	 * Returns the flag in "data", with false when it was never written.
	 */
	public boolean getCheckStatus(){ 
		boolean switchState = sharedata.getBoolean("switchstate1", false);
		return switchState;
	}

	/**
	 * Writes only the pickers whose sliper flag is set, so an untouched picker keeps its earlier
	 * saved hour and minute. Each block commits on its own.
	 */
	public void storeTime() {
		boolean startChangeFlag = mStarttimePicker.sliper;
		boolean stopChangeFlag = mEndtimePicker.sliper;
		if (startChangeFlag) {
			sharedataeditor.putInt("inTimeMin", mStarttimePicker.mMin);
			sharedataeditor.putInt("inTimeHour", mStarttimePicker.mHour);
			sharedataeditor.commit();
		}

		if (stopChangeFlag) {
			sharedataeditor.putInt("outTimeMin", mEndtimePicker.mMin);
			sharedataeditor.putInt("outTimeHour", mEndtimePicker.mHour);
			sharedataeditor.commit();
		}
	}

	/**
	 * -1 marks a time that was never saved, and then that picker shows the current hour and minute
	 * in GMT+8. For example, with nothing saved at 14:05 GMT+8, both pickers show 14:05. Each
	 * picker is handled separately, since either time may be saved alone.
	 */
	public void getTime() {
		int inTimeMin = sharedata.getInt("inTimeMin", -1);
		int inTimeHour = sharedata.getInt("inTimeHour", -1);
		int outTimeMin = sharedata.getInt("outTimeMin", -1);
		int outTimeHour = sharedata.getInt("outTimeHour", -1);

		Calendar calendar = Calendar.getInstance();
		calendar.setTimeZone(TimeZone.getTimeZone("GMT+8"));

		if (-1 == inTimeMin || -1 == inTimeHour) {
			mStarttimePicker.getTimePicker().setCurrentHour(
					calendar.get(Calendar.HOUR_OF_DAY));
			mStarttimePicker.getTimePicker().setCurrentMinute(
					calendar.get(Calendar.MINUTE));
		} else {

			mStarttimePicker.getTimePicker().setCurrentHour(inTimeHour);
			mStarttimePicker.getTimePicker().setCurrentMinute(inTimeMin);

		}

		if (-1 == outTimeMin || -1 == outTimeHour) {
			mEndtimePicker.getTimePicker().setCurrentHour(
					calendar.get(Calendar.HOUR_OF_DAY));
			mEndtimePicker.getTimePicker().setCurrentMinute(
					calendar.get(Calendar.MINUTE));
		} else {

			mEndtimePicker.getTimePicker().setCurrentHour(outTimeHour);
			mEndtimePicker.getTimePicker().setCurrentMinute(outTimeMin);

		}
	}
}
