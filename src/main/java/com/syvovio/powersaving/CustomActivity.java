/*
 * Shows the energy-mode screen: a three-row list of normal, smart and personal modes, plus two
 * switches, one for a power-saving CPU governor and one for a gray screen. The chosen mode lives
 * in the static workingMode, which the list adapter shares. A radio tap sets the mode, shows the
 * estimated extra battery time in a toast and broadcasts it. onPause stores the mode and, once a
 * radio was tapped, applies it through PowerConsumptionControl and the screen and low-power
 * services. The switches act through BatteryClient in onCheckedChanged, and the frames beside them
 * only flip the switches.
 */
package com.syvovio.powersaving;

import android.app.ActionBar;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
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

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CustomActivity extends Activity implements CompoundButton.OnCheckedChangeListener {
	private LinearLayout backLayout;
	/**
	 * Index of the chosen mode: 0 normal, 1 smart, 2 personal, matching list positions and the
	 * arrays below. It is static so ModeAdapter can read and set it, and it defaults to personal.
	 */
	static int workingMode = 2;

	/**
	 * Scales the estimated extra time by the level from computePowerLevel. Only 1, 8, 9 and 100
	 * shrink it, for example 9 gives 0.85; any other level keeps 1.
	 */
	private double levelFactor(int batteryPercent) {
		double factor = 1;
		switch (batteryPercent) {
		case 1:
			factor = 0.95;
			break;
		case 8:
			factor = 0.9;
			break;
		case 9:
			factor = 0.85;
			break;
		case 100:
			factor = 0.8;
			break;

		}
		return factor;
	}

	/**
	 * The level values that levelFactor compares against, there written as literals.
	 */
	private final int noneValue = 0;
	private final int slightValue = 1;
	private final int mediumValue = 8;
	private final int highValue = 9;
	private final int maxValue = 100;
	private Intent screenIntent = new Intent();
	private Intent lowPowerIntent = new Intent();
	private final int normalMode = 0;
	private final int smartMode = 1;
	private final int personalMode = 2;


	/**
	 * These four arrays are indexed by list position, so their order must match the mode indices
	 * in workingMode.
	 */
	private static final int modeTitles[] = {

		R.string.normal_mode, R.string.smart_mode, R.string.personal_mode

	};
	private static final int modeDescriptions[] = {

		R.string.normal_mode_dsc, R.string.smart_mode_dsc, R.string.personal_mode_dsc

	};
	/**
	 * Every row starts with the off radio; ModeAdapter.getView turns on the radio of the current
	 * mode.
	 */
	private static int modeButtons[] = {

		R.drawable.btn_radio_off_holo_light, R.drawable.btn_radio_off_holo_light, R.drawable.btn_radio_off_holo_light

	};

	private static final int modeDetails[] = {

		R.string.normal_mode_detail, R.string.smart_mode_detail, R.string.personal_mode_detail

	};

	private static int modeIcons[] = {

		R.drawable.normal_mode, R.drawable.smart_mode, R.drawable.custom_mode

	};

	private ListView radioList = null;
	private Integer addHours = 0;
	private Integer addMinutes = 0;
	private SharedPreferences.Editor powerEditor;
	private SharedPreferences powerPrefs;
	private SharedPreferences.Editor customEditor;
	private SharedPreferences customPrefs;
	private Toast toast;

	BatteryClient powerSaver;
	private PowerConsumptionControl powerControl;
	private int currentLevel;
	int refreshRequestCode = 1;
	/**
	 * Static so the nested listeners can flip them; saveOnPause becomes true on the first radio
	 * tap and lets onPause apply the mode.
	 */
	static boolean cpuSwitchState, autoEnabled, saveOnPause=false;


	private LinearLayout cpuDeepLayout1;
	private FrameLayout cpuDeepSave1, cpuDeepSave2;
	CompoundButton cpuDeepSwitch1, cpuDeepSwitch2;
	ImageView cpuDeepImage1, cpuDeepImage2;
	
	/**
	 * Set while personal mode opens its own screen, so the pause this causes does not apply the
	 * mode; onResume clears it.
	 */
	boolean skipSave;

	private ContentResolver contentResolver;

	// Moves the radio mark from the row at position to the clicked view and selects the mode
	final void selectMode(int mode, int position, View view) {
		// getChildAt counts only the visible children, so a row off screen gives null; the catch
		// then swallows the exception before workingMode is set.
		try {
			((ImageView) ((ViewGroup) radioList.getChildAt(position)).findViewById(R.id.listitem_radiobtn))
					.setImageDrawable(getResources().getDrawable(R.drawable.btn_radio_off_holo_light));
			((ImageView) view.findViewById(R.id.listitem_radiobtn))
					.setImageDrawable(getResources().getDrawable(R.drawable.btn_radio_on_holo_light));
			workingMode = mode;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void initTitleBar() {
		ActionBar titleBar = getActionBar();

		if (titleBar != null) {
			titleBar.setDisplayShowCustomEnabled(true);
			LayoutInflater layout = (LayoutInflater) this
					.getSystemService(this.LAYOUT_INFLATER_SERVICE);
			View titleView = layout.inflate(R.layout.title, null);

			ActionBar.LayoutParams layoutParam = new ActionBar.LayoutParams(
					ActionBar.LayoutParams.MATCH_PARENT,
					ActionBar.LayoutParams.MATCH_PARENT);
			titleBar.setCustomView(titleView, layoutParam);

			final TextView titleName = (TextView) titleView.findViewById(R.id.title_text);
			titleName.setText(R.string.energy_mode);

		}
	}

	private void initViews() {

		// Both editors are created once here and reused for every later put and commit.
		powerPrefs = getSharedPreferences("pwrsav",
				Activity.MODE_PRIVATE);
		powerEditor = powerPrefs.edit();

		customPrefs = getSharedPreferences("customdef",
				Activity.MODE_PRIVATE);
		customEditor = customPrefs.edit();

		radioList = (ListView) findViewById(R.id.list_radiobtn);

		cpuDeepSwitch1 = (CompoundButton) findViewById(R.id.cpu_deep_costdown1);
		// The switch is checked before its listener is attached, so loading the stored state does
		// not write a governor.
		cpuDeepSwitch1.setChecked(powerPrefs.getBoolean("cpuswitchstate", false));
		cpuDeepSwitch1.setOnCheckedChangeListener(this);
		cpuSwitchState = powerPrefs.getBoolean("cpuswitchstate", false);
		cpuDeepImage1 = (ImageView) findViewById(R.id.cpu_deep_image1);
		if (cpuSwitchState)
			cpuDeepImage1.setImageDrawable(getResources().getDrawable(R.drawable.switch_open));
		else
			cpuDeepImage1.setImageDrawable(getResources().getDrawable(R.drawable.switch_close));

		contentResolver = getContentResolver();
		cpuDeepSwitch2 = (CompoundButton) findViewById(R.id.cpu_deep_costdown2);
		// This listener is attached now, so the setChecked in refreshAutoState on each resume
		// fires onCheckedChanged whenever the stored state differs from the switch.
		cpuDeepSwitch2.setOnCheckedChangeListener(this);
		cpuDeepImage2 = (ImageView) findViewById(R.id.cpu_deep_image2);

		backLayout = (LinearLayout) findViewById(R.id.set_back);
		backLayout.setOnClickListener(new BackClickListener(this));
		
		cpuDeepLayout1 = (LinearLayout) findViewById(R.id.botton_cpu_deep1);
		cpuDeepLayout1.setOnClickListener(new CpuDeepClickListener(this));
		cpuDeepSave1 = (FrameLayout) findViewById(R.id.cpu_deep_save1);
		cpuDeepSave1.setOnClickListener(new CpuSaveClickListener(this));
		
		cpuDeepSave2 = (FrameLayout) findViewById(R.id.cpu_deep_save2);
		cpuDeepSave2.setOnClickListener(new GrayScreenClickListener(this));		

	}

	private void refreshAutoState() {
		// The gray screen counts as on only when the daltonizer mode reads 0 and its enable flag
		// reads 1; a missing mode setting reads as 0 and a missing flag as off.
		boolean enabledSetting = (Settings.Secure.getInt(contentResolver,
				"accessibility_display_daltonizer", 0) == 0);
		boolean enabled = (Settings.Secure.getInt(contentResolver,
				"accessibility_display_daltonizer_enabled", 0) == 1);
		autoEnabled = (enabledSetting && enabled);
		cpuDeepSwitch2.setChecked(autoEnabled);
		if (autoEnabled)
			cpuDeepImage2.setImageDrawable(getResources().getDrawable(R.drawable.switch_open));
		else
			cpuDeepImage2.setImageDrawable(getResources().getDrawable(R.drawable.switch_close));
	}
	
	
	
	/**
	 * Builds the extra-time estimate for the current mode, shows it, broadcasts it and stores the
	 * added hours and minutes in the "pwrsav" preferences.
	 */
	final void showExtendedTime() {
		BatteryState batteryState = new BatteryState(getBaseContext(),
				2, powerSaver);
		// currentLevel must be set here before computeExtendTime, which reads it.
		currentLevel = powerSaver.getPercent();

		batteryState.getBatteryTime(currentLevel);

		// Maps brightness 0..255 to a percent; a missing setting gives -1, and -100/255 truncates
		// to 0, the same as zero brightness.
		int brightnessPercent = Settings.System.getInt(getContentResolver(),
				Settings.System.SCREEN_BRIGHTNESS, -1) * 100 / 255;
		switch (workingMode) {
		case 0:
			//normal mode
			computeExtendTime(60);
			break;
		case 1:
			//smart mode
			computeExtendTime(40);

			break;
		case 2:
			//personal mode
			if (brightnessPercent > 80){
				computeExtendTime(80);
			}else {
			  computeExtendTime(brightnessPercent);
			}
			break;
			default:
				addHours = 0;
				addMinutes = 0;
				break;
		}
		Integer hours = batteryState.getHours() + addHours;
		Integer minutes = batteryState.getMin() + addMinutes;

		// Only one carry is made, so minutes from 60 to 119 move into hours.
		if (minutes >= 60) {
			minutes = minutes - 60;
			hours = hours + 1;
		}
		if (minutes < 0)
			minutes = 0;
		if (hours < 0)
			hours = 0;
		// A single toast is reused, so repeated taps replace its text rather than stacking toasts.
		if (toast == null) {
			toast = Toast
					.makeText(
							CustomActivity.this,
							getString(R.string.total_extend_time) + hours.toString() + getString(R.string.save_hour) +
									minutes.toString() + getString(R.string.save_mini), Toast.LENGTH_LONG);
			toast.show();
		} else {
			toast.setText(getString(R.string.total_extend_time) + hours.toString() +getString(R.string.save_hour)
					+ minutes.toString() + getString(R.string.save_mini));
			toast.show();
		}

		Intent intent = new Intent();
		intent.setAction("MODE_CHANGED_BY_USER");
		intent.putExtra("hrs", hours);
		intent.putExtra("min", minutes);
		intent.putExtra("addHours", addHours);
		// The key is spelled "addMinuts" both in the broadcast and in the preferences, and readers
		// must use that spelling.
		intent.putExtra("addMinuts", addMinutes);
		intent.putExtra("pressed", workingMode);
		sendBroadcast(intent);
		powerEditor.putInt("addHours", addHours);
		powerEditor.putInt("addMinuts", addMinutes);
		powerEditor.commit();

	}

	/**
	 * Applies the chosen mode to brightness and screen timeout and starts or stops the two
	 * services. "IntelligentSave" and "LowPowerSave" in "pwrsav" record what this screen started,
	 * while the same keys in "customdef" hold the older state.
	 */
	private void applyWorkingMode() {
		int level = powerControl.getBrightness(this, true);
		int screensaver = powerControl.getScreenOffTimeoutLevel(this);
		boolean oldIntelligent = customPrefs.getBoolean("IntelligentSave", false);
		boolean oldLowPower = customPrefs.getBoolean("LowPowerSave", false);
		boolean intelligent = powerPrefs.getBoolean("IntelligentSave", false);
		boolean lowPower = powerPrefs.getBoolean("LowPowerSave", false);
		
		switch (workingMode) {
		case 0:
			//normal mode
			powerControl.applyHighPowerLevel(this, level, screensaver, powerSaver);
			break;
		case 1:
			//smart mode
			powerControl.applyLowPowerLevel(this, level, screensaver, powerSaver);
			// Smart mode starts each service only if its flag is off, then sets the flag so a
			// later pause does not start it twice.
			if (!intelligent){
				   startService(screenIntent);
				   powerEditor.putBoolean("IntelligentSave", true);

				}
				if (!lowPower){
					
					startService(lowPowerIntent);
					powerEditor.putBoolean("LowPowerSave", true);
				}
			break;
		case 2:
			//personal mode
			break;
		}
		// Outside smart mode a service is stopped only when it is flagged here and not in
		// "customdef", which leaves alone a service that "customdef" marks as on.
		if (workingMode != 1){
			   if (!oldIntelligent && intelligent){
			       stopService(screenIntent);
				   powerEditor.putBoolean("IntelligentSave", false);
				   
			   }
			   if (!oldLowPower && lowPower){
				   stopService(lowPowerIntent);
				   powerEditor.putBoolean("LowPowerSave", false);
			   }
		}
		int mPer = powerSaver.getPercent();
		powerEditor.putInt("mPer",mPer);
		powerEditor.commit();
	}

	// save cpu governor
	private String getOrStoreGovernor(String governor){
		String storedGovernor = powerPrefs.getString("Governor", "100");
		if (storedGovernor.equals("100")) {
			powerEditor.putString("Governor", governor);
			powerEditor.commit();
			storedGovernor=governor;
		}
		return storedGovernor;
	}

	public void computeExtendTime(int mod) {
		int level =0;
		
		level=powerControl.computePowerLevel(this, powerSaver);
	  
	  // Estimates minutes as 2.5 × (80 − mod) × battery percent / 10, scaled by levelFactor. For
	  // mod 60, 50 percent and factor 1: 2.5 × 20 × 50 / 10 = 250 minutes, split into 4 hours and
	  // 10 minutes.
	  double minutes = (2.5*(80-mod)*currentLevel/10) * levelFactor(level) ;

		addHours = (int) (minutes / 60);
		addMinutes = (int) (minutes - addHours * 60);
	}

	public void initModeList() {
		// Reads the stored mode before the rows are built, so getView draws the right radio;
		// powerPrefs must already be opened by initViews.
		workingMode = powerPrefs.getInt("WORKING MODE", 2);
		List<Map<String, Object>> listItems = new ArrayList<Map<String, Object>>();

		for (int j = 0; j < 3; j++) {
			Map<String, Object> listItem = new HashMap<String, Object>();
			listItem.put("title", getString(modeTitles[j]));
			listItem.put("text", getString(modeDescriptions[j]));
			listItem.put("btn", modeButtons[j]);
			listItem.put("icon", modeIcons[j]);

			listItems.add(listItem);
		}

		ModeAdapter radioListAdapter = new ModeAdapter(CustomActivity.this, this, listItems,
				R.layout.list_radiobtn_item_custom, new String[] { "title", "text", "btn", "icon" }, new int[] {
						R.id.listitem_text_topline, R.id.listitem_text_bottomline, R.id.listitem_radiobtn, R.id.icon });
		radioListAdapter.notifyDataSetChanged();
		radioList.setSelection(0);
		radioList.setAdapter(radioListAdapter);
	}

	/**
	 * Each call resets the configuration to defaults before returning the resources, so every
	 * drawable and string this class loads uses default settings, such as font scale, rather than
	 * the user's.
	 */
	@Override
	public Resources getResources() {
		Resources res = super.getResources();
		Configuration config = new Configuration();
		config.setToDefaults();
		res.updateConfiguration(config, res.getDisplayMetrics());
		return res;
	}

	/*
	 * @see
	 * android.app.Activity#onActivityResult(int, int,
	 * android.content.Intent)
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Only the return from the personal-mode screen uses this request code; the estimate is
		// shown whatever the result code.
		if (requestCode == refreshRequestCode) {

			showExtendedTime();

		}
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView,
			boolean isChecked) {
			// Runs before either branch, so the first toggle of either switch stores the governor
			// in use at that moment as the one to restore.
			String gov = getOrStoreGovernor(powerSaver.getCpuCurGovernor());
			
			if ((buttonView == cpuDeepSwitch1)) {
				if (isChecked){
					powerEditor.putBoolean("cpuswitchstate", true);
					// Checking writes "powersave"; unchecking writes back the governor saved by
					// getOrStoreGovernor.
					powerSaver.writeCpuGovernor("powersave");     //定频
				}
				else{
					powerEditor.putBoolean("cpuswitchstate", false);
					powerSaver.writeCpuGovernor(gov);  //smart
					powerSaver.getCpuCurGovernor(); 
				}
				powerEditor.commit();
			}
			
			else if (buttonView == cpuDeepSwitch2) {
				Log.e("CustomActivity", " mGrayComButton autoEnabled: " + isChecked);
				if (isChecked)
					powerSaver.enableGrayScreen(true);
				else
					powerSaver.enableGrayScreen(false);				
				powerEditor.commit();
			}
	}
	
	@Override
	protected void onCreate (Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Obtained first because the list rows read the GPS state from it when tapped.
		powerSaver = BatteryClient.getInstance(getBaseContext(), null);
		setContentView(R.layout.custom_activity);

		initTitleBar();
		// initViews must run before initModeList, which reads powerPrefs and fills radioList.
		initViews();
		initModeList();
		powerControl = new PowerConsumptionControl();
		// Both intents are set up here and used by applyWorkingMode to start and stop the services
		// inside this package.
		screenIntent.setAction("com.syvovio.powersaving.ScreenService").setPackage(
				"com.syvovio.powersaving");
		lowPowerIntent.setAction("com.syvovio.powersaving.LowPowerService").setPackage(
				"com.syvovio.powersaving");

	}

	@Override
	public void onDestroy(){
		super.onDestroy();
	}

	@Override
	public void onPause(){
		super.onPause();
		// The mode is stored on every pause so that initModeList restores it next time.
		powerEditor.putInt("WORKING MODE", workingMode);
		powerEditor.commit();

  	    // Applied only after a radio tap, and not when the pause comes from opening the
  	    // personal-mode screen.
  	    if (saveOnPause && !skipSave) {
  	    	applyWorkingMode();
  	    }


	}

	@Override
	protected void onResume(){
		super.onResume();
		refreshAutoState();
		skipSave = false;
	}
	

	static class BackClickListener implements View.OnClickListener {
		private final CustomActivity activity;

		BackClickListener(CustomActivity activity) {
			this.activity = activity;
		}

		public void onClick(View v) {
			activity.finish();
		}
	}

	/** Opens the CPU screen of this version. */
	static class CpuDeepClickListener implements View.OnClickListener {
		private final CustomActivity activity;

		CpuDeepClickListener(CustomActivity activity) {
			this.activity = activity;
		}

		public void onClick(View v) {
			activity.startActivity(new Intent(activity, CpuSetActivity.class));
		}
	}

	/** Flips the CPU switch, whose listener writes the governor, and its image. */
	static class CpuSaveClickListener implements View.OnClickListener {
		private final CustomActivity activity;

		CpuSaveClickListener(CustomActivity activity) {
			this.activity = activity;
		}

		public void onClick(View v) {
			// setChecked fires onCheckedChanged only when the state changes, so the governor is
			// written there.
			cpuSwitchState = !cpuSwitchState;
			activity.cpuDeepSwitch1.setChecked(cpuSwitchState);
			activity.cpuDeepImage1.setImageDrawable(activity.getResources().getDrawable(
					cpuSwitchState ? R.drawable.switch_open : R.drawable.switch_close));
		}
	}

	/** Flips the gray-screen switch, whose listener asks the battery service, and its image. */
	static class GrayScreenClickListener implements View.OnClickListener {
		private final CustomActivity activity;

		GrayScreenClickListener(CustomActivity activity) {
			this.activity = activity;
		}

		public void onClick(View v) {
			// Toggles the static flag, which refreshAutoState also sets from the system settings
			// on each resume.
			autoEnabled = !autoEnabled;
			activity.cpuDeepSwitch2.setChecked(autoEnabled);
			activity.cpuDeepImage2.setImageDrawable(activity.getResources().getDrawable(
					autoEnabled ? R.drawable.switch_open : R.drawable.switch_close));
		}
	}

	/**
	 * The mode rows: the radio of the stored mode is on. A row opens what the mode changes, a long
	 * press tells it in a line, and its radio chooses the mode, which the pause applies. Personal
	 * mode first opens its own screen.
	 */
	static class ModeAdapter extends SimpleAdapter {
		private final CustomActivity activity;

		ModeAdapter(Context context, CustomActivity activity, List<? extends Map<String, ?>> data,
				int resource, String[] from, int[] to) {
			super(context, data, resource, from, to);
			this.activity = activity;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			View view = super.getView(position, convertView, parent);
			ImageView radio = (ImageView) view.findViewById(R.id.listitem_radiobtn);
			// The radio is redrawn on each getView, so notifyDataSetChanged after a tap moves the
			// mark to the new mode.
			radio.setImageDrawable(activity.getResources().getDrawable(position == workingMode
					? R.drawable.btn_radio_on_holo_light : R.drawable.btn_radio_off_holo_light));
			view.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// A row tap only opens the detail screen for that mode; it does not change
					// workingMode.
					activity.startActivity(new Intent(activity, CustomDetailActivity.class)
							.putExtra("position", position)
							.putExtra("gpsStatus", activity.powerSaver.getGpsStatus()));
				}
			});
			view.setOnLongClickListener(new View.OnLongClickListener() {
				public boolean onLongClick(View v) {
					Toast.makeText(activity, modeDetails[position], Toast.LENGTH_LONG).show();
					return true;
				}
			});
			radio.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					workingMode = position;
					saveOnPause = true;
					notifyDataSetChanged();
					// Personal mode sets skipSave before leaving, so onPause does not apply the
					// mode; the estimate is shown in onActivityResult on return.
					if (position == 2) {
						activity.skipSave = true;
						activity.startActivityForResult(new Intent(activity, UserDefineActivity.class)
								.putExtra("gpsStatus", activity.powerSaver.getGpsStatus()),
								activity.refreshRequestCode);
					} else {
						activity.showExtendedTime();
					}
				}
			});
			return view;
		}
	}
}
