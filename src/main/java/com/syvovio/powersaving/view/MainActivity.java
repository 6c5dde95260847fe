/*
 * Shows the battery level as a number, a coloured background and a ring, switches between a
 * discharging view with a one-shot saving button and a charging view with three stage animations,
 * and opens the app's other screens. onCreate loads the private "pwrsav" preferences, builds the
 * views, and starts initThread, which creates oneShotSaving and starts the services enabled in
 * preferences. BatteryReceiver listens to the app's broadcasts from onCreate to onDestroy, while
 * mBatteryReceiver listens to system battery changes only between onResume and onPause. A one-shot
 * run starts a cleanup thread that waits for initThread, and a Timer drives the ring through
 * mCircelHandler. percent, isCharging, mPreChargingMode and isFirstReceive are shared by the two
 * receivers and the Timer thread.
 */
package com.syvovio.powersaving.view;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.drawable.AnimationDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.SpannableString;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.syvovio.powersaving.BatteryClient;
import com.syvovio.powersaving.BatteryState;
import com.syvovio.powersaving.Circle;
import com.syvovio.powersaving.OneShotSaving;
import com.syvovio.powersaving.PowerApplication;
import com.syvovio.powersaving.R;
import com.syvovio.powersaving.ReCircle;
import com.syvovio.powersaving.util.PowerConsumptionControl;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 主界面的功能类，继承自Activity类
 *
 */
public class MainActivity extends Activity {

	private static final String TAG = "MainActivity";

	public static final String UPDATE_APKNAME = "PowerSaving.apk";
	public static final String UPDATE_SAVENAME_POWERSAVING = "PowerSaving.apk";
	public static final String UPDATE_SAVENAME_AIDL = "BatteryAIDL.apk";
	private BatteryReceiver receiver = null;
	private IntentFilter batteryfilter;
	/**
	 * Last known battery level. Both receivers write it, and the Timer thread in doOneShotSaving
	 * reads it to decide where the ring animation stops.
	 */
	public int percent = 0;
	private int prepressed = 3;

	private static final String POWER_PERCENT_ACTION = "com.syvovio.powersaving.PERCENT";
	private static final String MODE_CHANGE_BYUSER_ACTION = "MODE_CHANGED_BY_USER";
	private static final String MODE_CHANGE_BYTIME_ACTION = "com.syvovio.powersaving.SWITCHTIME_CHANGE";
	private static final String BATLIST_ACTION = "com.syvovio.powersaving.BATLIST";

	private static final boolean BAT_ICON_ANIMTION = true;
	/**
	 * These consumption levels match the case labels in showConsumerMode, where any value other
	 * than 0, 1, 8 or 9 falls to the highest label.
	 */
	private static final int LOWEST_CONSUME = 0;
	private static final int LOWER_CONSUME = 1;
	private static final int NORMAL_CONSUME = 8;
	private static final int HIGHER_CONSUME = 9;
	private static final int HIGHEST_CONSUME = 100;

	private LinearLayout mBatteryInfo;
	private LinearLayout mProtectedApp;
	private LinearLayout mConsumerList;
	private LinearLayout mExtremePowerSaving;
	private LinearLayout mPowerMode;
	private LinearLayout mSetting;
	private TextView mPowerModeText;
	private ImageView mQuickCharging;
	private TextView mQuickChargingText;
	private ImageView mContinuousCharging;
	private TextView mContinuousChargingText;
	private ImageView mTrickleCharging;
	private TextView mTrickleChargingText;
	private LinearLayout mChargingLayout;
	// for charging animation
	private AnimationDrawable ChargingAnim;
	private TextView mChargingCompleteTips;
	/**
	 * mBatLayout is recoloured by level, the three stage layouts show a detail toast when tapped,
	 * and mOneShotAndCharging is hidden on small screens.
	 */
	private LinearLayout mBatLayout, mQuickLayout, mContinuousLayout, mTrickleLayout,mOneShotAndCharging;
    private TextView mExtremetext;

	private Toast mToast;

	private BatteryClient batClient;

	private BatteryState batteryStat;
	private PowerConsumptionControl powerconsumptioncontrol;
	private Circle mCircle;
	private ReCircle reCircle;
	/**
	 * Value sent to the ring during the one-shot animation. The Timer thread changes it by 0.2 on
	 * each tick.
	 */
	private float iper;
	private static final int MAX_PERCENT = 100;
	private ImageView oneShotButton;
	private TextView power;
	private TextView consumer_mode;
	public OneShotSaving oneShotSaving;
	/**
	 * cleanRun joins this thread before using oneShotSaving, because oneShotSaving is only
	 * assigned inside drawBattery.
	 */
	private Thread initThread;

	private String mPhoneModel = "X6+T06+T03+P01+P06+P09+S01+C05";

	/**
	 * isDone is the direction of the ring animation: false while rising, true while falling.
	 * unOnclikFlag blocks a second one-shot run until the Timer cancels itself.
	 */
	private Boolean isDone = false;
	private Boolean unOnclikFlag = true;

	private boolean isChargingDone = false;
	/**
	 * Last charging stage drawn: 0 when not charging, 1 to 4 for the stages used by
	 * ShowChargingAnim.
	 */
	private int mPreChargingMode = 0;
	private boolean isCharging = false;
	private boolean isFirstCreate = true;
	/**
	 * Set again in every onResume so that the first battery broadcast after registration redraws
	 * both the level and the charging view.
	 */
	private boolean isFirstReceive = true;

	private SharedPreferences mPreference;
	private SharedPreferences.Editor mPreferenceEdit;
	private boolean isSmallScreen=false;

	private boolean bBlueSkin;
	private boolean bRightModel;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Keys read from this store include "WORKING MODE", "isChargingDone", "IntelligentSave",
		// "LowPowerSave", "StatusBar" and "ChangeExtremeSkin". The editor is committed in
		// onDestroy and in mBatteryReceiver.
		mPreference = MainActivity.this.getSharedPreferences("pwrsav",
				MainActivity.MODE_PRIVATE);
		mPreferenceEdit = mPreference.edit();

		Window window = getWindow();
	    // Window flags are set before setContentView so the layout is laid out under a translucent
	    // status bar.
	    window.setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS, WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
		setContentView(R.layout.activity_main);

		batClient = BatteryClient.getInstance(MainActivity.this.getBaseContext(), null);
		// Must be read before initView, which relabels the extreme entry and hides the one-shot
		// row when this is true.
		this.isSmallScreen=((PowerApplication)this.getApplication()).bSmallScreen;
        initView();

		// Preference-driven services start on a background thread. oneShotSaving is assigned
		// there, not on the main thread, and the cleanup waits for that thread.
		initThread = new Thread(drawBattery);
		initThread.start();
		
		// Created after initThread starts. BatteryReceiver passes every new percent to it through
		// getBatteryTime.
		batteryStat = new BatteryState(this.getBaseContext(), 2, batClient);

		powerconsumptioncontrol = new PowerConsumptionControl();
		receiver = new BatteryReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction(POWER_PERCENT_ACTION);
		filter.addAction(MODE_CHANGE_BYTIME_ACTION);
		filter.addAction(MODE_CHANGE_BYUSER_ACTION);
		filter.addAction(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
		// Registered for the whole life of the activity and unregistered only in onDestroy, so
		// mode and percent broadcasts still arrive while it is paused.
		registerReceiver(receiver, filter);

		batteryfilter = new IntentFilter();
		// ACTION_BATTERY_CHANGED is a sticky broadcast, so each registration in onResume delivers
		// the current battery state at once.
		batteryfilter.addAction(Intent.ACTION_BATTERY_CHANGED);

		isChargingDone = false;
		isFirstCreate = true;

	}

	/**
	 * Runs on initThread. Each of the three services starts only if its preference is true, and
	 * each preference defaults to false.
	 */
	private Runnable drawBattery = new Runnable() {
		@Override
		public void run() {
			oneShotSaving = new OneShotSaving(MainActivity.this);
			oneShotSaving.initNotStopApp(MainActivity.this);
			boolean bScreen = mPreference.getBoolean("IntelligentSave", false);
			if (bScreen) {
				Intent i = new Intent();
				i.setAction("com.syvovio.powersaving.ScreenService").setPackage("com.syvovio.powersaving");
				startService(i);
			}
			boolean bLowPower = mPreference.getBoolean("LowPowerSave", false);
			boolean bStatusBar = mPreference.getBoolean("StatusBar", false);
			if (bLowPower) {
				Intent intentLowPower = new Intent();
				intentLowPower.setAction("com.syvovio.powersaving.LowPowerService").setPackage("com.syvovio.powersaving");
				startService(intentLowPower);
			}
			if (bStatusBar) {
				Intent intentStatusBar = new Intent();
				intentStatusBar.setAction("com.syvovio.powersaving.StatusBarShowService").setPackage("com.syvovio.powersaving");
				startService(intentStatusBar);
			}
		}
	};

	@Override
	public Resources getResources() {
		Resources res = super.getResources();
		Configuration config = new Configuration();
		config.setToDefaults();
		// Resets the resource configuration to defaults on every call, so values such as the font
		// scale are set to their defaults whenever this activity reads resources.
		res.updateConfiguration(config, res.getDisplayMetrics());
		return res;
	}

	/**
	 * Binds every view and click listener. It has to run after setContentView, or each
	 * findViewById returns null.
	 */
	private void initView() {
		power = (TextView) findViewById(R.id.power);
		mCircle = (Circle) findViewById(R.id.around_circle);
		reCircle = (ReCircle) findViewById(R.id.re_circle);
		mBatteryInfo = (LinearLayout) findViewById(R.id.battery_info);
		mProtectedApp = (LinearLayout) findViewById(R.id.protected_app);
		mConsumerList = (LinearLayout) findViewById(R.id.consumer_list);

		mPowerModeText = (TextView) findViewById(R.id.character_set);
		mPowerMode = (LinearLayout) findViewById(R.id.character_layout);
		mExtremePowerSaving = (LinearLayout) findViewById(R.id.extreme_power_saving);
		consumer_mode = (TextView) findViewById(R.id.consumer_mode);

		mSetting = (LinearLayout) findViewById(R.id.settings);
		oneShotButton = (ImageView) findViewById(R.id.OneShotSaving);

		mQuickChargingText = (TextView) findViewById(R.id.quick_charging_title);
		mQuickCharging = (ImageView) findViewById(R.id.quick_charging_icon);
		mContinuousChargingText = (TextView) findViewById(R.id.continuous_charging_title);
		mContinuousCharging = (ImageView) findViewById(R.id.continuous_charging_icon);
		mTrickleChargingText = (TextView) findViewById(R.id.trickle_charging_title);
		mTrickleCharging = (ImageView) findViewById(R.id.trickle_charging_icon);

		mChargingLayout = (LinearLayout) findViewById(R.id.battery_charging);
		mBatLayout = (LinearLayout) findViewById(R.id.bat_area);
		mQuickLayout = (LinearLayout) findViewById(R.id.quick_charing);
		mContinuousLayout = (LinearLayout) findViewById(R.id.continuous_charing);
		mTrickleLayout = (LinearLayout) findViewById(R.id.trickle_charing);
		mChargingCompleteTips = (TextView) findViewById(R.id.charging_complete_tips);
        mExtremetext=(TextView)findViewById(R.id.extreme_text);
        mOneShotAndCharging=(LinearLayout)findViewById(R.id.OneShotAndCharging);


		if(isSmallScreen){
			// On small screens the extreme entry is relabelled and runs doOneShotSaving directly,
			// because the one-shot and charging row is hidden.
			Log.e(TAG, "isSmallScreen");
			mExtremetext.setText(R.string.short_cut_oneshot);
			mOneShotAndCharging.setVisibility(View.INVISIBLE);
		}


		this.mPowerMode.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				Intent mIntent = new Intent(getBaseContext(),
						CustomActivity.class);
				// The launch goes through the base context, which is not an Activity, so
				// FLAG_ACTIVITY_NEW_TASK is required.
				mIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				getBaseContext().startActivity(mIntent);
			}
		});

		this.mProtectedApp.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				Intent mIntent = new Intent(MainActivity.this,
						WhiteNameListActivity.class);
				mIntent.putExtra("Activity", "MainActivity");
				MainActivity.this.startActivity(mIntent);
			}
		});

		this.mBatteryInfo.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				Intent mIntent = new Intent(MainActivity.this,
						BatteryInfoActivity.class);
				MainActivity.this.startActivity(mIntent);
			}
		});
	
	this.mExtremePowerSaving.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
			if(isSmallScreen){
				doOneShotSaving();
			}else {
				// The preference defaults to true, which opens FinalModeTwoActivity. When it is
				// false, FinalModeActivity opens instead.
				bBlueSkin = mPreference.getBoolean("ChangeExtremeSkin", true);
				Intent finalIntent;
				if (bBlueSkin) {
					finalIntent = new Intent(MainActivity.this, FinalModeTwoActivity.class);
				} else {
					finalIntent = new Intent(MainActivity.this, FinalModeActivity.class);
				}
				MainActivity.this.startActivity(finalIntent);
			}
			}
		});

		this.mConsumerList.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent();

				// On Android M and later the system power usage screen always opens. On earlier
				// versions, MTK hardware gets the app's own BATLIST_ACTION screen instead.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
					intent.setAction("android.intent.action.POWER_USAGE_SUMMARY");
				} else {
					if (powerconsumptioncontrol.isHardWareMTK()) {
						intent.setAction(BATLIST_ACTION);
					} else {
						intent.setAction("android.intent.action.POWER_USAGE_SUMMARY");
					}
				}
				MainActivity.this.startActivity(intent);
			}

		});

		this.mSetting.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(MainActivity.this, SettingsActivity.class);
				MainActivity.this.startActivity(intent);
			}
		});

		this.oneShotButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				doOneShotSaving();
			}

		});

		this.mQuickLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showToast(getResources().getString(R.string.quick_charging_detail));
			}

		});

		this.mContinuousLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showToast(getResources().getString(R.string.continuous_charging_detail));
			}

		});

		this.mTrickleLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showToast(getResources().getString(R.string.trickle_charging_detail));

			}

		});

	}

	@Override
	public void onResume() {
		super.onResume();
		// Refreshes the consumption label and reapplies the saved working mode, which defaults to
		// 2, before the battery receiver is registered again.
		showConsumerMode(consumer_mode);
		consumer_mode.invalidate();
		int mPress = mPreference.getInt("WORKING MODE", 2);
		initNorAndInt(mPress);
		setModeText(mPress);
		isFirstReceive = true;
		registerReceiver(mBatteryReceiver, batteryfilter);
	}

	/**
	 * Example run: iper rises by 0.2 every 3 ms, so reaching 100 takes about 500 ticks, roughly
	 * 1.5 seconds. It then falls until it drops below percent; at 60 that is about 200 more ticks.
	 * The button is re-enabled by handler when cleanup finishes, apart from this animation.
	 */
	private void doOneShotSaving() {
		if (unOnclikFlag) {
			unOnclikFlag = false;
			this.oneShotButton.setEnabled(false);
			new Thread(cleanRun).start();
			// Starting from 0 makes the ring fill from empty before it settles back at the current
			// level.
			iper = 0;
			Timer timer = new Timer();
			// animate the circle up to full and back down to the current level
			timer.schedule(new TimerTask() {
				@Override
				public void run() {
					// The Timer runs on its own thread, so the value goes through mCircelHandler
					// to the main thread under the key "mPercent".
					Message message = new Message();
					Bundle mBunle = new Bundle();
					mBunle.putFloat("mPercent", iper);
					message.setData(mBunle);
					mCircelHandler.sendMessage(message);
					if (!isDone) {
						iper += 0.2;
					} else {
						iper -= 0.2;
					}
					if (iper >= 100) {
						isDone = true;
					}
					// Only a falling animation can stop. Cancelling the Timer and clearing the
					// flag together let the next tap start a new run.
					if (isDone && iper < percent) {
						isDone = false;
						timer.cancel();
						unOnclikFlag = true;
					}
				}
			}, 0, 3);
		}

	}

	/**
	 * Stages run 1 quick, 2 continuous, 3 trickle and 4 complete. Earlier stages show the finished
	 * icon, later ones the empty icon, and the current stage gets the looping animation. Any
	 * running animation is stopped first so only one runs, and any other value just stops it.
	 */
	private void ShowChargingAnim(int chargingmode) {
		if (ChargingAnim != null) {
			ChargingAnim.stop();
			ChargingAnim = null;
		}
		switch (chargingmode) {
		// quick charging animation
		case 1:
			mQuickCharging.setBackgroundResource(R.anim.charging_animation);
			// The AnimationDrawable exists only after setBackgroundResource, so it is read back
			// from the view's background and set to loop.
			ChargingAnim = (AnimationDrawable) mQuickCharging.getBackground();
			ChargingAnim.setOneShot(false);
			ChargingAnim.start();

			mQuickChargingText.setTextColor(getResources().getColor(R.color.chargingmode_started_color));
			mContinuousChargingText.setTextColor(getResources().getColor(R.color.chargingmode_unstarted_color));
			mContinuousCharging.setBackgroundResource(R.drawable.charging_zero);
			mTrickleChargingText.setTextColor(getResources().getColor(R.color.chargingmode_unstarted_color));
			mTrickleCharging.setBackgroundResource(R.drawable.charging_zero);
			mChargingCompleteTips.setVisibility(View.INVISIBLE);
			break;
		// continuous charging animation
		case 2:
			mQuickCharging.setBackgroundResource(R.drawable.charging_five);
			mQuickChargingText.setTextColor(getResources().getColor(R.color.chargingmode_started_color));
			mContinuousChargingText.setTextColor(getResources().getColor(R.color.chargingmode_started_color));

			mContinuousCharging.setBackgroundResource(R.anim.charging_animation);
			ChargingAnim = (AnimationDrawable) mContinuousCharging.getBackground();
			ChargingAnim.setOneShot(false);
			ChargingAnim.start();

			mTrickleChargingText.setTextColor(getResources().getColor(R.color.chargingmode_unstarted_color));
			mTrickleCharging.setBackgroundResource(R.drawable.charging_zero);
			mChargingCompleteTips.setVisibility(View.INVISIBLE);

			break;
		// trickle charging animation
		case 3:			
			mQuickCharging.setBackgroundResource(R.drawable.charging_five);
			mQuickChargingText.setTextColor(getResources().getColor(R.color.chargingmode_started_color));
			mContinuousCharging.setBackgroundResource(R.drawable.charging_five);
			mContinuousChargingText.setTextColor(getResources().getColor(R.color.chargingmode_started_color));

			mTrickleChargingText.setTextColor(getResources().getColor(R.color.chargingmode_started_color));
			mTrickleCharging.setBackgroundResource(R.anim.charging_animation);
			ChargingAnim = (AnimationDrawable) mTrickleCharging.getBackground();
			ChargingAnim.setOneShot(false);
			ChargingAnim.start();

			mChargingCompleteTips.setVisibility(View.INVISIBLE);
			break;
		// charging complete animation
		case 4:
			mQuickChargingText.setTextColor(getResources().getColor(R.color.chargingmode_started_color));
			mQuickCharging.setBackgroundResource(R.drawable.charging_five);
			mContinuousChargingText.setTextColor(getResources().getColor(R.color.chargingmode_started_color));
			mContinuousCharging.setBackgroundResource(R.drawable.charging_five);
			mTrickleChargingText.setTextColor(getResources().getColor(R.color.chargingmode_started_color));
			mTrickleCharging.setBackgroundResource(R.drawable.charging_five);
			// The complete stage starts no animation and shows only the completion tip.
			mChargingCompleteTips.setVisibility(View.VISIBLE);

			break;
		default:
			break;
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	private void showConsumerMode(TextView tv) {
		// Maps the current consumption level to a label. Unknown values show the
		// highest-consumption text.
		switch (powerconsumptioncontrol.getCurrentMode(MainActivity.this, batClient)) {
		case 0: {
			SpannableString ss = new SpannableString(getResources().getString(R.string.lowest_consumer));
			tv.setText(ss);
			break;
		}
		case 1: {
			SpannableString ss = new SpannableString(getResources().getString(R.string.lower_consumer));
			tv.setText(ss);
			break;
		}
		case 8: {
			SpannableString ss = new SpannableString(getResources().getString(R.string.normal_consumer));
			tv.setText(ss);
			break;
		}
		case 9: {
			SpannableString ss = new SpannableString(getResources().getString(R.string.higher_consumer));
			tv.setText(ss);
			break;
		}
		default: {
			SpannableString ss = new SpannableString(getResources().getString(R.string.highest_consumer));
			tv.setText(ss);
			break;
		}

		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// Only the system battery receiver is removed here. BatteryReceiver stays registered until
		// onDestroy.
		unregisterReceiverSafe(mBatteryReceiver);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Commits any edits still pending in the shared editor before the activity goes away.
		mPreferenceEdit.commit();

		unregisterReceiverSafe(receiver);
		powerconsumptioncontrol.setFirstAlarm(this);
	}

	/**
	 * Mode 0 shows normal, 1 shows smart and 2 shows personal. Any other value leaves the label
	 * unchanged.
	 */
	private void setModeText(int mPress) {
		switch (mPress) {
		case 0:
			mPowerModeText.setText(R.string.normal_mode);
			break;
		case 1:
			mPowerModeText.setText(R.string.smart_mode);
			break;
		case 2:
			mPowerModeText.setText(R.string.personal_mode);
			break;
		default:
			break;
		}
	}

	/**
	 * For any mode other than 2, automatic brightness is turned off first. The current brightness
	 * and lock-screen time are then read and applied again through the normal or intelligent
	 * setter. Mode 2 only reads them.
	 */
	public void initNorAndInt(int mode) {
		if (mode != 2) {
			ContentResolver cr = getContentResolver();
			powerconsumptioncontrol.stopAutoBrightness(cr);
		}
		int light = powerconsumptioncontrol.getBrightStatus(this, true);
		int LockScreenTime = powerconsumptioncontrol.getLockScreenTime(this);
		switch (mode) {
		case 0://Normal
			powerconsumptioncontrol.setNormalMode(this, light, LockScreenTime, batClient);
			break;
		case 1://Intelligent
			powerconsumptioncontrol.setIntelligentMode(this, light, LockScreenTime, batClient);
			break;
		default:
			break;
		}
	}

	private void showToast(String StringInt) {
		CharSequence cs = StringInt;
		// One Toast is reused, so repeated taps replace its text instead of queueing several
		// toasts.
		if (mToast == null) {
			try {
				mToast = Toast.makeText(this.getBaseContext(), cs,
						Toast.LENGTH_LONG);
			}catch(Exception e) {
				Log.e(TAG, "Exception" + e);
			}
		} else {
			mToast.setText(cs);
		}
		mToast.show();
	}

	private void unregisterReceiverSafe(BroadcastReceiver receiver) {
		try {
			this.getBaseContext().unregisterReceiver(receiver);
		} catch (IllegalArgumentException e) {
			// Added to avoid FC
		}
	}

	private int getChargingMode(int level) {
		isChargingDone = mPreference.getBoolean("isChargingDone", false);
		// Worked values: level 79 gives 1, 85 gives 2, and 100 gives 3, or 4 if the stored
		// "isChargingDone" is true. The field is refreshed from preferences as a side effect.
		return (level < 80) ? 1 : ((level < 100) ?  2 : (isChargingDone ? 4 : 3)); 
	}

	

	private void DialogNotSuitable() {
		// Builds a one-button dialog that dismisses itself when the button is tapped.
		AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
		builder.setMessage(getResources().getString(R.string.model_not_suitable));
		builder.setPositiveButton(
				getResources().getString(R.string.model_not_suitable_know),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		AlertDialog dialog = builder.create();
		dialog.show();
	}

	private void SetBatBackground(int percent) {
		// Thresholds: 19 and below is red, 20 to 49 is orange, and 50 and above is green.
		if (percent < 20) {
			mBatLayout.setBackgroundColor(getResources().getColor(R.color.power_backround_red));
		} else if (percent < 50) {
			mBatLayout.setBackgroundColor(getResources().getColor(R.color.power_backround_orange));
		} else {
			mBatLayout.setBackgroundColor(getResources().getColor(R.color.power_backround_green));
		}
	}

	/**
	 * Touches views, so it must run on the main thread. Both receivers call it from onReceive,
	 * which runs there.
	 */
	private void UpdatePercentShow(int percent) {
		SetBatBackground(percent);
		reCircle.setPercent(percent);
		reCircle.invalidate();

		power.setText(percent + "");
		power.setVisibility(View.VISIBLE);
		power.invalidate();
	}

	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			// Receives the single message cleanRun sends when it ends. It shows the completion
			// toast and re-enables the button disabled in doOneShotSaving.
			super.handleMessage(msg);
			showToast(getString(R.string.extend_complete));
			oneShotButton.setEnabled(true);
		}
	};

	private Handler mCircelHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			// Applies the float level sent by the Timer to the ring on the main thread.
			float mp = msg.getData().getFloat("mPercent");
			reCircle.setPercent(mp);
			reCircle.invalidate();
		}
	};

	private Runnable cleanRun = new Runnable() {

		@Override
		public void run() {
			try {
				// After the pause, joining initThread ensures oneShotSaving has been assigned
				// before it is used below.
				Thread.sleep(800);
				initThread.join();
				oneShotSaving.queryAppInfo();
				oneShotSaving.killListApp(batClient);
				List<ActivityManager.RecentTaskInfo> mRecentTasks = batClient.getRecentTasks();
				// Recent tasks are read through batClient and handed back to oneShotSaving
				// together with this activity's name.
				oneShotSaving.cleanRecentTasks(mRecentTasks, "MainActivity", true, batClient);
				PowerConsumptionControl mPowerControl = new PowerConsumptionControl();
				mPowerControl.getBrightStatus(MainActivity.this, true);
				mPowerControl.getLockScreenTime(MainActivity.this);

				// Cache files are deleted except those named in the list oneShotSaving returns.
				List<String> NotDelCacheList = oneShotSaving.getNotDelCacheList(MainActivity.this, "", true);

				batClient.deleteCacheFiles(NotDelCacheList);

			} catch (SecurityException e) {
				e.printStackTrace();
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			// Sent after the try block, so the button is re-enabled even when one of the three
			// caught exceptions stopped the cleanup early.
			handler.sendMessage(new Message());
		}
	};

	private BroadcastReceiver mBatteryReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			// A missing "plugged" extra reads as 0 and is treated as unplugged. A missing "level"
			// extra also reads as 0.
			int BatteryPlugged = intent.getIntExtra("plugged", 0);
			int level = intent.getIntExtra("level", 0);
			percent = level;
			// The level is drawn here only on the first broadcast after onResume. Later updates
			// come through POWER_PERCENT_ACTION.
			if (isFirstReceive) {
				Log.e(TAG, "receiver");
				UpdatePercentShow(percent);
			}

			isChargingDone = mPreference.getBoolean("isChargingDone", false);
			// Once the level drops below 100, the stored completion flag is cleared so stage 4 is
			// not forced again.
			if (level < 100 && isChargingDone) {
				isChargingDone = false;
				mPreferenceEdit.putBoolean("isChargingDone", isChargingDone);
				mPreferenceEdit.commit();
			}

			// The view changes only on a transition or on the first broadcast. For example,
			// plugged is 0 while isCharging is true, so the view returns to the one-shot button
			// and the animation stops.
			if ((BatteryPlugged == 0) && (isFirstReceive|| isCharging)) {

				oneShotButton.setVisibility(View.VISIBLE);
				mChargingLayout.setVisibility(View.GONE);
				if (ChargingAnim != null) {
					ChargingAnim.stop();
					ChargingAnim = null;
				}
				mPreChargingMode = 0;
				isCharging = false;
			} else if ((BatteryPlugged != 0) && (isFirstReceive || !isCharging)) {
				
				oneShotButton.setVisibility(View.GONE);
				mChargingLayout.setVisibility(View.VISIBLE);
				percent = level;
				isCharging = true;
				int curMode  = getChargingMode(percent);
				ShowChargingAnim(curMode);
				mPreChargingMode = curMode;
			}

			// A stored completion flag overrides the stage chosen above, unless stage 4 is already
			// shown.
			if (isChargingDone && mPreChargingMode != 4) {
				ShowChargingAnim(4);
				mPreChargingMode = 4;
			}
			isFirstReceive = false;
		}
	};

	private class BatteryReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Each action is tested on its own, and ACTION_CLOSE_SYSTEM_DIALOGS matches none of
			// these tests.
			String action = intent.getAction();

			if (action.equals(POWER_PERCENT_ACTION)) {
				try {	
					// If batClient throws, percent keeps its previous value and the steps below
					// use that value.
					percent = batClient.getPercent();
				} catch (Exception e) {
					Log.e(TAG, e.toString());
					e.printStackTrace();
				}
				// operate charge and discharge time
				batteryStat.getBatteryTime(percent);
				UpdatePercentShow(percent);
				// While charging, the animation restarts only when the stage changes, so it does
				// not restart from its first frame on every update.
				if (isCharging) {
					int curMode  = getChargingMode(percent);
					if (curMode != mPreChargingMode) {
						ShowChargingAnim(curMode);
						mPreChargingMode = curMode;
					}
				}
			}

			if (action.equals(MODE_CHANGE_BYUSER_ACTION)) {
				Bundle bunde = intent.getExtras();
				int pressed = 0;
				// The new mode comes from the "pressed" extra. A missing key reads as 0, which
				// shows the normal label.
				pressed = bunde.getInt("pressed");
				MainActivity.this.prepressed = pressed;
				setModeText(pressed);
			}

			if (action.equals(MODE_CHANGE_BYTIME_ACTION)) {
				// A time-based switch carries no extra, so the mode is read from preferences,
				// defaulting to 2.
				int mPress = mPreference.getInt("WORKING MODE", 2);
				setModeText(mPress);
			}
		}

	}
}
