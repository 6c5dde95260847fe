/*
 * Home screen: a ring shows the battery level over a background coloured by that level, three
 * charging stages replace the one-shot button while plugged in, and text shows the working mode
 * and a consumption level. onCreate first checks device support through a cached flag or an
 * installed companion package. If the device is not supported, it only shows a dialog that closes
 * the screen, and onResume, onDestroy and onWindowFocusChanged then return early. Levels arrive
 * through the system battery broadcast, heard from first focus or resume until pause, and through
 * the app's own broadcasts. Both paths end in ChargingUpdateTask, which redraws on the main
 * thread.
 */
package com.syvovio.powersaving;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.SpannableString;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.syvovio.powersaving.setting.VersionUpdate;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class MainActivity extends Activity {
	private LinearLayout characterLayout;
	private LinearLayout protectedAppLayout;
	private LinearLayout batteryInfoLayout;
	private LinearLayout extremePowerLayout;
	private LinearLayout consumerList;
	private LinearLayout settingsLayout;
	
	private LinearLayout batteryArea;
	LinearLayout batteryCharging;
	private LinearLayout batteryNotCharging;
	private LinearLayout quickCharging;
	private LinearLayout continuousCharging;
	private LinearLayout trickleCharging;
	TextView chargingCompleteTips;
	
	private TextView modeText;
	private TextView quickChargingTitle;
	private ImageView quickChargingIcon;
	private TextView continuousChargingTitle;
	private ImageView continuousChargingIcon;
	private TextView trickleChargingTitle;
	private ImageView trickleChargingIcon;
	
	private IntentFilter batteryFilter;
	
	Toast readyToast;
	
	ImageView oneShotImage;
	
	SharedPreferences prefs;
	SharedPreferences.Editor prefsEditor;

	private boolean needUpdate = false;
	
	Circle circle;
	ReCircle reCircle;
	TextView powerText;
	float progress;
	private TextView consumerModeText;
	
	private boolean modelSuitable;

	private ChargeStateReceiver chargeStateReceiver = null;

	public OneShotSaving powerSettings;
	PowerConsumptionControl powerControl;
	
	BatteryClient powerData;
	BatteryState batteryState;
	
	AnimationDrawable chargingAnimation;
	/**
	 * Latest battery level in percent, written by both receivers and read by the redraw task and
	 * the one-shot animation.
	 */
	public int percent = 0;
	public int currentPercent = 0;
	int lastPercent;
	/**
	 * Charging stage last drawn; 0 forces the next redraw to draw the stage again.
	 */
	int lastMode;
	int defaultMode = 3;
	private Intent intentHolder = new Intent();
	private String modeCodes = "X6+T06+T03+P01+P06+P09+S01+C05";
	private int counter = 0;
	Boolean chargingDoneFlag = false;
	/**
	 * False while a one-shot saving runs, which blocks further taps.
	 */
	Boolean readyFlag = true;
	private double batteryPercent = 0;
	boolean chargingDone = false;
	int updateCount = 0;
	
	/**
	 * Skin setting when the screen was created and just before settings opened; a difference on
	 * return recreates the screen.
	 */
	boolean extremeSkin, extremeSkinBefore;
	/**
	 * Created with the activity on the main thread, so messages sent from other threads are
	 * handled there.
	 */
	Handler handler = new ModeUpdateHandler(this);

	/**
	 * Red below 20, orange from 20 to 49, green from 50 up; for example, 19 is red and 50 is
	 * green.
	 */
	final void setBatteryBackground(int level) {
		if (level < 20) {
			this.batteryArea.setBackgroundColor(getResources().getColor(
					R.color.power_backround_red));
		} else if (level < 50) {
			this.batteryArea.setBackgroundColor(getResources().getColor(
					R.color.power_backround_orange));
		} else {
			this.batteryArea.setBackgroundColor(getResources().getColor(
					R.color.power_backround_green));
		}
	}
	

	/**
	 * Stage 1 is below 80 and stage 2 is 80 to 99. At 100 the stage is 4 if the stored
	 * "isChargingDone" flag is set, else 3. Also copies that flag into chargingDone.
	 */
	final int getChargingStage(int chargingPercent) {
		chargingDone = prefs.getBoolean("isChargingDone", false);
		if (chargingPercent < 80) {
			return 1;
		} else if (chargingPercent < 100) {
			return 2;
		} else {
			return chargingDone ? 4 : 3;
		}
	}

	/**
	 * Stops any running animation first, so at most one stage animates. Stages before the given
	 * one show a full icon, the current one animates, and later ones show an empty icon. Only
	 * stage 4, with nothing animating, shows the charge-complete tip. Any other value only stops
	 * the animation.
	 */
	final void showChargingStage(int chargingStage) {
		if (chargingAnimation != null) {
			chargingAnimation.stop();
			chargingAnimation = null;
		}
		
		switch (chargingStage) {
		case 1:
			// The animation is read back from the background after setting it, because the view
			// holds the drawable it inflated there.
			this.quickChargingIcon.setBackgroundResource(R.anim.charging_animation);
			chargingAnimation = (AnimationDrawable) this.quickChargingIcon
					.getBackground();
			chargingAnimation.setOneShot(false);
			chargingAnimation.start();
			this.quickChargingTitle.setTextColor(getResources().getColor(
					R.color.chargingmode_started_color));

			this.continuousChargingTitle
					.setTextColor(getResources().getColor(R.color.chargingmode_unstarted_color));
			this.continuousChargingIcon
					.setBackgroundResource(R.drawable.charging_zero);
			
			this.trickleChargingTitle
			.setTextColor(getResources().getColor(R.color.chargingmode_unstarted_color));
			this.trickleChargingIcon
					.setBackgroundResource(R.drawable.charging_zero);
			
			this.chargingCompleteTips.setVisibility(TextView.INVISIBLE);
			break;

		case 2:
			this.quickChargingIcon.setBackgroundResource(R.drawable.charging_five);
			this.quickChargingTitle.setTextColor(getResources().getColor(
					R.color.chargingmode_started_color));
			this.continuousChargingTitle
					.setTextColor(getResources().getColor(R.color.chargingmode_started_color));
			this.continuousChargingIcon
					.setBackgroundResource(R.anim.charging_animation);
			chargingAnimation = (AnimationDrawable) this.continuousChargingIcon
					.getBackground();
			chargingAnimation.setOneShot(false);
			chargingAnimation.start();
			
			this.trickleChargingTitle
			.setTextColor(getResources().getColor(R.color.chargingmode_unstarted_color));
			this.trickleChargingIcon
					.setBackgroundResource(R.drawable.charging_zero);
			
			this.chargingCompleteTips.setVisibility(TextView.INVISIBLE);
			break;

		case 3:
			this.quickChargingIcon.setBackgroundResource(R.drawable.charging_five);
			this.quickChargingTitle.setTextColor(getResources().getColor(
					R.color.chargingmode_started_color));
			this.continuousChargingIcon
					.setBackgroundResource(R.drawable.charging_five);
			this.continuousChargingTitle
					.setTextColor(getResources().getColor(R.color.chargingmode_started_color));
			this.trickleChargingTitle
			.setTextColor(getResources().getColor(R.color.chargingmode_started_color));
			this.trickleChargingIcon
					.setBackgroundResource(R.anim.charging_animation);
			chargingAnimation = (AnimationDrawable) this.trickleChargingIcon
			.getBackground();
			chargingAnimation.setOneShot(false);
			chargingAnimation.start();
			
			this.chargingCompleteTips.setVisibility(TextView.INVISIBLE);

			break;

		case 4:
			this.quickChargingTitle.setTextColor(getResources().getColor(
					R.color.chargingmode_started_color));
			this.quickChargingIcon.setBackgroundResource(R.drawable.charging_five);

			this.continuousChargingTitle
					.setTextColor(getResources().getColor(R.color.chargingmode_started_color));
			this.continuousChargingIcon
					.setBackgroundResource(R.drawable.charging_five);
			
			this.trickleChargingTitle
			.setTextColor(getResources().getColor(R.color.chargingmode_started_color));
			this.trickleChargingIcon
			.setBackgroundResource(R.drawable.charging_five);
			
			this.chargingCompleteTips.setVisibility(TextView.VISIBLE);
			break;
		}


	}

	/**
	 * Modes 0, 1 and 2 have names; any other value leaves the current text as it is.
	 */
	final void showModeName(int mode) {
		switch (mode) {
		case 0:
			this.modeText.setText(R.string.normal_mode);
			break;
		case 1:
			this.modeText.setText(R.string.smart_mode);
			break;
		case 2:
			this.modeText.setText(R.string.personal_mode);
			break;
		}
	}

	Handler uiHandler = new ChargingUiHandler(this);

	Runnable updateTask = new ChargingUpdateTask(this);

	private Runnable threadTask = new ThreadUpdateTask(this);

	private BroadcastReceiver batteryReceiver =  new BatteryChangedReceiver(this);
	

	/**
	 * unregisterReceiver throws IllegalArgumentException for a receiver that is not registered, as
	 * in onPause before the first focus registration; the exception is dropped.
	 */
	private void unregisterSafely(BroadcastReceiver receiver) {
		try {
			getBaseContext().unregisterReceiver(receiver);
		} catch (IllegalArgumentException iae) {
		}
	}

	/**
	 * Maps the level from computePowerLevel to a label: 0 lowest, 1 lower, 8 normal, 9 higher, and
	 * every other value, including 2 through 7, highest.
	 */
	private void updateConsumerText(TextView text) {
		int level = this.powerControl.computePowerLevel(this, this.powerData);

		SpannableString spantext = null;
		switch (level) {
		case 0:
			spantext = new SpannableString(getResources().getString(R.string.lowest_consumer));
			text.setText(spantext);
			break;
		case 1:
			spantext = new SpannableString(getResources().getString(R.string.lower_consumer));
			text.setText(spantext);
			break;
		case 8:
			spantext = new SpannableString(getResources().getString(R.string.normal_consumer));
			text.setText(spantext);
			break;
		case 9:
			spantext = new SpannableString(getResources().getString(R.string.higher_consumer));
			text.setText(spantext);
			break;
		default:
			spantext = new SpannableString(getResources().getString(R.string.highest_consumer));
			text.setText(spantext);
			break;
		}
	}

	/**
	 * Needs the layout set first; it only looks up views and attaches click listeners, most of
	 * which open other screens.
	 */
	private void bindViews() {
		powerText = (TextView)findViewById(R.id.power);
		batteryInfoLayout = (LinearLayout)findViewById(R.id.battery_info);
		protectedAppLayout = (LinearLayout)findViewById(R.id.protected_app);
		consumerList = (LinearLayout)findViewById(R.id.consumer_list);
		
		modeText = (TextView) findViewById(R.id.character_set);
		this.characterLayout = (LinearLayout) findViewById(R.id.character_layout);
		
		extremePowerLayout = (LinearLayout)findViewById(R.id.extreme_power_saving);
		consumerModeText = (TextView) findViewById(R.id.consumer_mode);
		
		settingsLayout = (LinearLayout)findViewById(R.id.settings);
		oneShotImage = (ImageView) findViewById(R.id.OneShotSaving);
		
		quickChargingTitle = (TextView) findViewById(R.id.quick_charging_title);
		quickChargingIcon = (ImageView) findViewById(R.id.quick_charging_icon);
		continuousChargingTitle = (TextView) findViewById(R.id.continuous_charging_title);
		continuousChargingIcon = (ImageView) findViewById(R.id.continuous_charging_icon);
		trickleChargingTitle = (TextView) findViewById(R.id.trickle_charging_title);
		trickleChargingIcon = (ImageView) findViewById(R.id.trickle_charging_icon);
		
		this.batteryCharging = (LinearLayout) findViewById(R.id.battery_charging);
		this.batteryNotCharging = (LinearLayout) findViewById(R.id.battery_notcharging);
		this.batteryArea = (LinearLayout) findViewById(R.id.bat_area);
		this.quickCharging = (LinearLayout) findViewById(R.id.quick_charing);
		this.continuousCharging = (LinearLayout) findViewById(R.id.continuous_charing);
		this.trickleCharging = (LinearLayout) findViewById(R.id.trickle_charing);
		this.chargingCompleteTips = (TextView) findViewById(R.id.charging_complete_tips);
		
		characterLayout.setOnClickListener(new CharacterLayoutClickListener(this));
		protectedAppLayout.setOnClickListener(new ProtectedAppClickListener(this));
		batteryInfoLayout.setOnClickListener(new BatteryInfoClickListener(this));
		extremePowerLayout.setOnClickListener(new ExtremePowerClickListener(this));
		consumerList.setOnClickListener(new ConsumerListClickListener(this));
		settingsLayout.setOnClickListener(new SettingsClickListener(this));
		oneShotImage.setOnClickListener(new OneShotClickListener(this));
		quickCharging.setOnClickListener(new QuickChargingClickListener(this));
		continuousCharging.setOnClickListener(new ContinuousChargingClickListener(this));
		trickleCharging.setOnClickListener(new TrickleChargingClickListener(this));
	}

	/**
	 * Only a true result is cached in "RightModel". A stored false makes the package check run
	 * again, so installing the companion package later is noticed on the next start.
	 */
	private boolean checkModelSupported() {
		this.modelSuitable = prefs.getBoolean("RightModel", false);
		if (!this.modelSuitable) {
			this.modelSuitable = isPackageInstalled("com.syvovio.batteryaidl");
			prefsEditor.putBoolean("RightModel", this.modelSuitable);
			prefsEditor.commit();
		}
		return this.modelSuitable;
	}
	
	private void showModelError() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(getResources().getString(R.string.model_not_suitable));
		builder.setPositiveButton(
			getResources().getString(R.string.model_not_suitable_know), 
			new ModelErrorOkListener(this)
		);
		builder.create().show();
	}
	
	private Toast toast;
	
	final void showToast(String msg) {
		if (this.toast == null) {
			try {
				this.toast = Toast.makeText(getBaseContext(), msg, Toast.LENGTH_SHORT);

			} catch (Exception except) {
			Log.e("MainActivity", "Exception" + except);		
			}
		} else {
			this.toast.setText(msg);
		}
		this.toast.show();
	}
	
	/**
	 * Scans every installed package and compares names ignoring case.
	 */
	private boolean isPackageInstalled(String packName) {
		boolean result = false;
		final PackageManager packageManager = getPackageManager();
        final List<PackageInfo> packageInfos = packageManager.getInstalledPackages(0);

        for(int i = 0; i<packageInfos.size(); i++)// 循环多个已安装的包
        {
            if(packageInfos.get(i).packageName.equalsIgnoreCase(packName))
            {
            	result = true;
            	break;
            }
        }
        return result;
	}


	/**
	 * Reads the current brightness and screen-off timeout, then applies the high level for mode 0
	 * or the low level for mode 1. Any other mode, including the stored default 2, changes
	 * nothing.
	 */
	public void applyMode(int mode){
		int brightness = this.powerControl.getBrightness(this, true);
		int screenTimeout = this.powerControl.getScreenOffTimeoutLevel(this);
		switch (mode) {
		case 0:
			this.powerControl.applyHighPowerLevel(this, brightness, screenTimeout, this.powerData);
			break;

		case 1:
			this.powerControl.applyLowPowerLevel(this, brightness, screenTimeout, this.powerData);
			break;
		}
	}

	/**
	 * Resets the configuration to defaults on every call, so resource lookups in this activity
	 * ignore device settings such as font scale.
	 */
	@Override
	public Resources getResources() {
	Resources res = super.getResources();
	Configuration config = new Configuration();
	config.setToDefaults();
	res.updateConfiguration(config, res.getDisplayMetrics());
	return res;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		boolean skinValue = prefs.getBoolean("ChangeExtremeSkin", true);	
		 // 2015 is the request code used by SettingsClickListener; the screen is recreated only
		 // when the skin setting changed while settings were open.
		 if(requestCode == 2015 && extremeSkinBefore != skinValue){
			 MainActivity.this.finish();
			 MainActivity.this.startActivity(new Intent(MainActivity.this, MainActivity.class));
		 }
	}


	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.needUpdate = false;  
		
		// The preferences are opened first because checkModelSupported reads and writes them.
		prefs = getSharedPreferences("pwrsav", Context.MODE_PRIVATE);
		prefsEditor = prefs.edit();
		
		extremeSkin = prefs.getBoolean("ChangeExtremeSkin", true);	
		
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS, WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

		setContentView(R.layout.activity_main);
			
		// On an unsupported model nothing below runs and modelSuitable stays false, so the
		// lifecycle methods skip their work.
		if (!checkModelSupported()) {
			showModelError();
		} else {
			
			// powerData must exist before BatteryState and the receiver below, which read from it.
			powerData = BatteryClient.getInstance(getBaseContext(), null);
			bindViews();
			
			// The worker sets powerSettings as it runs; until then a one-shot tap is ignored.
			new Thread(threadTask).start();
			
			batteryState = new BatteryState(getBaseContext(), 2, powerData);
			powerControl = new PowerConsumptionControl();
			chargeStateReceiver = new ChargeStateReceiver(this);
			
			IntentFilter intentFilter = new IntentFilter();  //注册广播
			intentFilter.addAction("com.syvovio.powersaving.PERCENT");
			intentFilter.addAction("com.syvovio.powersaving.SWITCHTIME_CHANGE");
			intentFilter.addAction("MODE_CHANGED_BY_USER");
			intentFilter.addAction(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
			registerReceiver(chargeStateReceiver, intentFilter);

			batteryFilter = new IntentFilter();
			// Kept for registration at first focus and on each later resume.
			batteryFilter.addAction(Intent.ACTION_BATTERY_CHANGED);

			this.chargingDone = false;
			this.firstFocus = true;
			readyToast = Toast.makeText(this, "", Toast.LENGTH_LONG);
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (!this.modelSuitable) return;
		// Within one edit, removals are applied before puts, so the new value is still written.
		prefsEditor.remove("mPer");
		prefsEditor.putInt("mPer", this.percent);
		prefsEditor.commit();
		
		unregisterSafely(chargeStateReceiver);
		powerControl.checkBatteryAlarm(this);

	}
	
	boolean receiverOn = true;

	@Override
	public void onPause() {
		super.onPause();
		// The battery receiver only listens while the screen is in front; onResume registers it
		// again.
		unregisterSafely(batteryReceiver);
	}
	
	boolean receiverRegistered = false;
	
	@Override
	public void onResume() {
		super.onResume();
		if (!this.modelSuitable) return;
		updateConsumerText(consumerModeText);
		consumerModeText.invalidate();
		
		int mode = prefs.getInt("WORKING MODE", 2);
		applyMode(mode);
		showModeName(mode);
		
		// Skipped before the first focus, because onWindowFocusChanged makes the first
		// registration.
		if (!this.firstFocus) {
			this.receiverOn = true;
			registerReceiver(batteryReceiver, this.batteryFilter);
		}
		// Runs the update handler once each time needUpdate is set, then clears the flag.
		if (needUpdate) {
			VersionUpdate installer = new VersionUpdate(this);
			installer.handleUpdateBataidl(VersionUpdate.UPDATE_SAVENAME_AIDL);
			Log.i("MainActivity", "MainActivity.versionUpdate.handleUpdateBataidl();");
			needUpdate = false;
		}
	}
	
	@Override
    protected void onStart() {
		super.onStart();
	}
	
	private boolean firstFocus = true;
	
	@Override   
	public void onWindowFocusChanged(boolean hasFocus) {   
		super.onWindowFocusChanged(hasFocus);   
		// The first registration waits for the window to gain focus; the sticky battery broadcast
		// then delivers the current level at once.
		if (this.firstFocus && this.modelSuitable) {
			this.firstFocus = false;   
			this.receiverOn = true;
			registerReceiver(batteryReceiver, batteryFilter); 
		}
	}

	/** Shows the mode a broadcast reports (msg.arg1). */
	static class ModeUpdateHandler extends Handler {
		private final MainActivity activity;

		ModeUpdateHandler(MainActivity activity) {
			this.activity = activity;
		}

		@Override
		public void handleMessage(Message msg) {
			activity.showModeName(msg.arg1);
		}
	}

	/**
	 * What 0 moves the ring to msg.obj percent during one-shot saving; what 1 reports the end of
	 * the cleaning and lets the button be used again.
	 */
	static class ChargingUiHandler extends Handler {
		private final MainActivity activity;

		ChargingUiHandler(MainActivity activity) {
			this.activity = activity;
		}

		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 0) {
				// msg.obj must be a Float; OneShotClickListener boxes its float progress when it
				// builds the message.
				activity.reCircle.setPercent((Float) msg.obj);
				activity.reCircle.invalidate();
			} else {
				activity.showToast(activity.getString(R.string.extend_complete));
				activity.oneShotImage.setEnabled(true);
				activity.readyFlag = true;
			}
		}
	}

	/** Redraws the level, its background and, while charging, the charging stage. */
	static class ChargingUpdateTask implements Runnable {
		private final MainActivity activity;

		ChargingUpdateTask(MainActivity activity) {
			this.activity = activity;
		}

		@Override
		public void run() {
			// The ring views are looked up on first use and kept.
			if (activity.reCircle == null) {
				activity.circle = (Circle) activity.findViewById(R.id.around_circle);
				activity.reCircle = (ReCircle) activity.findViewById(R.id.re_circle);
			}
			activity.setBatteryBackground(activity.percent);
			activity.reCircle.setPercent(activity.percent);
			activity.reCircle.invalidate();
			activity.powerText.setText(String.valueOf(activity.percent));
			if (activity.batteryCharging.getVisibility() == View.VISIBLE) {
				int stage = activity.getChargingStage(activity.percent);
				// lastMode holds the stage drawn last, so the stage is redrawn only when it
				// changes; BatteryChangedReceiver resets it to 0 to force a redraw.
				if (stage != activity.lastMode) {
					activity.showChargingStage(stage);
					activity.lastMode = stage;
				}
			}
		}
	}

	/**
	 * Runs once off the main thread at start: loads the protected-app list and starts the services
	 * that the stored flags ask for.
	 */
	static class ThreadUpdateTask implements Runnable {
		private final MainActivity activity;

		ThreadUpdateTask(MainActivity activity) {
			this.activity = activity;
		}

		@Override
		public void run() {
			activity.powerSettings = new OneShotSaving(activity);
			activity.powerSettings.initNotStopApp(activity);
			// Each pair is a preference key and the action of the service to start when that key
			// is true; the intents are limited to this package.
			String[][] services = {{"IntelligentSave", "com.syvovio.powersaving.ScreenService"},
					{"LowPowerSave", "com.syvovio.powersaving.LowPowerService"},
					{"StatusBar", "com.syvovio.powersaving.StatusBarShowService"}};
			for (String[] service : services) {
				if (activity.prefs.getBoolean(service[0], false)) {
					activity.startService(new Intent(service[1]).setPackage("com.syvovio.powersaving"));
				}
			}
		}
	}

	/**
	 * The sticky battery broadcast: shows the level and swaps the one-shot button for the charging
	 * row while plugged in. A stored charge-complete flag is cleared below 100.
	 */
	static class BatteryChangedReceiver extends BroadcastReceiver {
		private final MainActivity activity;

		BatteryChangedReceiver(MainActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			// ACTION_BATTERY_CHANGED carries the level in "level" and the power source in
			// "plugged", where 0 means on battery; a missing level reads as 0.
			activity.percent = intent.getIntExtra("level", 0);
			boolean plugged = intent.getIntExtra("plugged", 0) != 0;
			if (activity.percent < 100 && activity.prefs.getBoolean("isChargingDone", false)) {
				activity.prefsEditor.putBoolean("isChargingDone", false).commit();
			}
			activity.batteryNotCharging.setVisibility(plugged ? View.GONE : View.VISIBLE);
			activity.batteryCharging.setVisibility(plugged ? View.VISIBLE : View.GONE);
			// Unplugging stops the stage animation here, because the stage row is hidden and no
			// stage change will stop it.
			if (!plugged && activity.chargingAnimation != null) {
				activity.chargingAnimation.stop();
				activity.chargingAnimation = null;
			}
			// Clears the stage memory so the redraw below draws the stage again after each
			// broadcast.
			activity.lastMode = 0;
			// onReceive runs on the main thread, so the redraw runs directly instead of being
			// posted.
			activity.updateTask.run();
		}
	}

	/** The app's own broadcasts: a new level from the battery service, and mode changes. */
	static class ChargeStateReceiver extends BroadcastReceiver {
		private final MainActivity activity;

		ChargeStateReceiver(MainActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.syvovio.powersaving.PERCENT".equals(action)) {
				// The level comes from BatteryClient rather than the intent. getBatteryTime gets
				// the new level before the redraw is posted to the main thread.
				activity.percent = activity.powerData.getPercent();
				activity.batteryState.getBatteryTime(activity.percent);
				activity.uiHandler.post(activity.updateTask);
			} else if ("MODE_CHANGED_BY_USER".equals(action)) {
				// The mode in the "pressed" extra, 0 if absent, goes to ModeUpdateHandler as arg1.
				activity.handler.obtainMessage(0, intent.getIntExtra("pressed", 0), 0).sendToTarget();
			} else if ("com.syvovio.powersaving.SWITCHTIME_CHANGE".equals(action)) {
				// The stored working mode, default 2, is shown instead. Other registered actions,
				// such as closing system dialogs, match no branch and are ignored.
				activity.handler.obtainMessage(0, activity.prefs.getInt("WORKING MODE", 2), 0).sendToTarget();
			}
		}
	}

	/** Closes the screen once the unsupported-model message is read. */
	static class ModelErrorOkListener implements DialogInterface.OnClickListener {
		private final MainActivity activity;

		ModelErrorOkListener(MainActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onClick(DialogInterface dialog, int which) {
			dialog.dismiss();
			activity.finish();
		}
	}

	/** Opens a screen of this version. */
	static class OpenScreenClickListener implements View.OnClickListener {
		final MainActivity activity;
		private final Class<?> screen;

		OpenScreenClickListener(MainActivity activity, Class<?> screen) {
			this.activity = activity;
			this.screen = screen;
		}

		@Override
		public void onClick(View v) {
			// The target screen receives an "Activity" extra set to "MainActivity".
			activity.startActivity(new Intent(activity, screen).putExtra("Activity", "MainActivity"));
		}
	}

	static class CharacterLayoutClickListener extends OpenScreenClickListener {
		CharacterLayoutClickListener(MainActivity activity) {
			super(activity, CustomActivity.class);
		}
	}

	static class ProtectedAppClickListener extends OpenScreenClickListener {
		ProtectedAppClickListener(MainActivity activity) {
			super(activity, WhiteNameListActivity.class);
		}
	}

	static class BatteryInfoClickListener extends OpenScreenClickListener {
		BatteryInfoClickListener(MainActivity activity) {
			super(activity, BatteryInfoActivity.class);
		}
	}

	static class ExtremePowerClickListener extends OpenScreenClickListener {
		ExtremePowerClickListener(MainActivity activity) {
			super(activity, FinalModeActivity.class);
		}
	}

	static class ConsumerListClickListener extends OpenScreenClickListener {
		ConsumerListClickListener(MainActivity activity) {
			super(activity, PowerListActivity.class);
		}
	}

	/** Opens the settings; a changed extreme skin recreates this screen on return (request 2015). */
	static class SettingsClickListener implements View.OnClickListener {
		private final MainActivity activity;

		SettingsClickListener(MainActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onClick(View v) {
			// Recorded so onActivityResult can tell whether the skin setting changed.
			activity.extremeSkinBefore = activity.prefs.getBoolean("ChangeExtremeSkin", true);
			activity.startActivityForResult(new Intent(activity, SettingsActivity.class), 2015);
		}
	}

	/**
	 * One-shot saving: the ring sweeps up to full and back to the level while a worker thread
	 * stops unprotected apps, clears recent tasks and deletes caches through the battery service.
	 * A tap while it runs is ignored.
	 */
	static class OneShotClickListener implements View.OnClickListener {
		private final MainActivity activity;

		OneShotClickListener(MainActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onClick(View v) {
			// Ignored while a run is in progress or before the start-up worker has created
			// powerSettings.
			if (!activity.readyFlag || activity.powerSettings == null) {
				return;
			}
			activity.readyFlag = false;
			activity.oneShotImage.setEnabled(false);
			final Timer timer = new Timer();
			activity.progress = 0;
			// Every 10 ms, progress rises by 1 until it reaches 100, then falls by 1 until it is
			// at or below the current level, and the timer stops. With the level at 60 that is 100
			// ticks up and 40 down, about 1.4 s, ending on 60. With the level at 100 it stops at
			// the top.
			timer.schedule(new TimerTask() {
				private boolean up = true;

				@Override
				public void run() {
					activity.progress += up ? 1 : -1;
					// Once progress reaches 100, the direction stays downward for the rest of the
					// run.
					up = up && activity.progress < 100;
					if (!up && activity.progress <= activity.percent) {
						timer.cancel();
					}
					// Each tick, including the last, sends the new value to the main thread to
					// redraw the ring.
					activity.uiHandler.obtainMessage(0, activity.progress).sendToTarget();
				}
			}, 0, 10);
			// Runs apart from the timer; the button is enabled again by this thread's closing
			// message, whichever of the two finishes first.
			new Thread() {
				@Override
				public void run() {
					OneShotSaving saving = activity.powerSettings;
					saving.queryAppInfo();
					saving.killListApp(activity.powerData);
					saving.cleanRecentTasks(activity.powerData.getRecentTasks(), "MainActivity", true, activity.powerData);
					activity.powerData.deleteCacheFiles(saving.getNotDelCacheList(activity, "", true));
					// The what-1 message enables the button again and sets readyFlag on the main
					// thread.
					activity.uiHandler.sendEmptyMessage(1);
				}
			}.start();
		}
	}

	/** Shows what a charging stage means. */
	static class StageClickListener implements View.OnClickListener {
		private final MainActivity activity;
		private final int detail;

		StageClickListener(MainActivity activity, int detail) {
			this.activity = activity;
			this.detail = detail;
		}

		@Override
		public void onClick(View v) {
			// detail is a string resource id, shown in the shared short toast.
			activity.showToast(activity.getString(detail));
		}
	}

	static class QuickChargingClickListener extends StageClickListener {
		QuickChargingClickListener(MainActivity activity) {
			super(activity, R.string.quick_charging_detail);
		}
	}

	static class ContinuousChargingClickListener extends StageClickListener {
		ContinuousChargingClickListener(MainActivity activity) {
			super(activity, R.string.continuous_charging_detail);
		}
	}

	static class TrickleChargingClickListener extends StageClickListener {
		TrickleChargingClickListener(MainActivity activity) {
			super(activity, R.string.trickle_charging_detail);
		}
	}
}
