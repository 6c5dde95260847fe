/*
 * Builds a read-only list of device settings for one power-saving mode, showing what each setting
 * would become and whether applying the mode would change it. onCreate reads the mode from the
 * "position" intent extra (0 normal, 1 smart, anything else titled personal) and a GPS state from
 * "gpsStatus", and opens the "pwrsav" and "customdef" preference files. addItems then calls one
 * add method per setting, and each appends a DetailItem to the shared items list. Modes 0 and 1
 * mostly compare live state from PowerConsumptionControl against fixed targets, while mode 2
 * compares live state against values stored in "customdef", falling back to the live value when no
 * key is stored. PowerDetailAdapter renders the list and colours the changed rows.
 */
package com.syvovio.powersaving;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

public class CustomDetailActivity extends Activity {
	private ListView detailList;
	private ArrayList items;
	private PowerDetailAdapter adapter;
	private int mode;
	private PowerConsumptionControl powerControl;
	private SharedPreferences powerSavePrefs;
    private SharedPreferences customPrefs;
    private boolean gpsInitial;
	
	/**
	 * Low-battery saving row. In smart mode the row is marked changed only when "pwrsav" currently
	 * has the setting off. In other modes the row shows the "customdef" value and is marked
	 * changed when it differs from "pwrsav", so saved true and now false gives open and changed.
	 */
	private void addLowPowerSaveItem(){
		DetailItem it = new DetailItem(this);
		boolean now;
		boolean saved;
		// in smart mode the item always reads as open
		boolean open = true;
		it.title = getResources().getString(R.string.settings_low_battery_auto_power_save);
		saved = customPrefs.getBoolean("LowPowerSave", false);
		now = powerSavePrefs.getBoolean("LowPowerSave", false);
		if (mode == 1) {
			if (now) {
				it.enabled = false;
			} else {
				it.enabled = true;
			}
		} else {
			if (saved != now) {
				it.enabled = true;
			} else {
				it.enabled = false;
			}
			open = saved;
		}
		if (open) {
			it.status = getResources().getString(R.string.custom_detail_open);
		} else {
			it.status = getResources().getString(R.string.custom_detail_close);
		}
		        
        items.add(it);
	}
	
	/**
	 * Same rules as the low-battery row, applied to the "IntelligentSave" key in both preference
	 * files.
	 */
	private void addIntelligentSaveItem(){
		DetailItem it = new DetailItem(this);
		boolean now;
		boolean saved;
		// in smart mode the item always reads as open
		boolean open = true;
		it.title = getResources().getString(R.string.settings_intelligent_sleep_power_save);
		saved = customPrefs.getBoolean("IntelligentSave", false);
		now = powerSavePrefs.getBoolean("IntelligentSave", false);
		if (mode == 1) {
			if (now) {
				it.enabled = false;
			} else {
				it.enabled = true;
			}
		} else {
			if (saved != now) {
				it.enabled = true;
			} else {
				it.enabled = false;
			}
			open = saved;
		}
		if (open) {
			it.status = getResources().getString(R.string.custom_detail_open);
		} else {
			it.status = getResources().getString(R.string.custom_detail_close);
		}
		items.add(it);
	}
	
	private void addBrightnessItem() {
		DetailItem it;
		int curLight;
		int LightStatus;

		it = new DetailItem(this);
		it.title = getResources().getString(R.string.screenbrightness);
		// Brightness comes back as a raw level and becomes an integer percentage of 255, so 160
		// gives 16000 / 255 = 62.
		curLight = powerControl.getBrightness(this, true);
		int percent = curLight * 100 / 255;
		switch (mode) {
		case 0:
			it.status = getResources().getString(
					R.string.custom_detail_brightstatus_60);
			// Normal mode targets 60 percent, so only a brighter screen counts as changed: 62 is
			// marked and 60 is not.
			if (percent > 60) {
				it.enabled = true;
			} else {
				it.enabled = false;
			}
			break;
		case 1:
			it.status = getResources().getString(
					R.string.custom_detail_brightstatus_40);
			// Smart mode uses the same test with a 40 percent target.
			if (percent > 40) {
				it.enabled = true;
			} else {
				it.enabled = false;
			}
			break;
		case 2:
			// Personal mode compares the stored raw level with the live one exactly, so a
			// difference of a single step marks the row.
			LightStatus = getBrightnessState(this);
			Log.e("CYJ", "LightStatus:" + LightStatus + "+++curLight:" + curLight);
			if (LightStatus == curLight) {
				it.enabled = false;
			} else {
				it.enabled = true;
			}
			// Rounds the stored level to the nearest percent: 128 * 100 / 255.0 = 50.2, and adding
			// 0.5 then truncating gives 50, shown as "50%".
			it.status = ((int)(LightStatus  * 100 / 255.0+0.5)) + "%";
			break;
		}
		items.add(it);
	}
	
	private void addScreenOffTimeItem() {
		DetailItem it = new DetailItem(this);
		it.title = getResources().getString(R.string.offscreentime);
		// The timeout is read in milliseconds and held in whole seconds, so 45000 becomes 45.
		int lockState = powerControl.getScreenOffTimeout(this) / 1000;
		int LockStatus;
		switch (mode) {
		case 0:
			if (lockState > 60) {
				it.enabled = true;
				// The shown value is capped at the mode's target, so a 120-second timeout in
				// normal mode is marked changed and shown as one minute.
				lockState = 60;
			} else {
				it.enabled = false;
			}
			break;
		case 1:
			if (lockState > 30) {
				it.enabled = true;
				lockState = 30;
			} else {
				it.enabled = false;
			}
			break;
		case 2:
			LockStatus = getLockState(this);
			if (LockStatus == lockState) {
				it.enabled = false;
			} else {
				it.enabled = true;
			}
			lockState = LockStatus;
			break;
		// A mode value outside 0 to 2 leaves the row unmarked and shows one minute.
		default:
			lockState = 60;
			break;
		}
		// Under a minute the value is shown in seconds; otherwise it is divided down to whole
		// minutes, so 90 shows as 1 minute.
		if (lockState < 60) {
			it.status = "" + lockState + getResources().getString(R.string.second);
		} else {
			it.status = "" + lockState / 60
					+ getResources().getString(R.string.min);
		}
		items.add(it);
	}

	/**
	 * Bluetooth row. Modes 0 and 1 always show it closed and mark it changed whenever it is on
	 * now. Mode 2 shows the stored state and marks the row only when that differs from the live
	 * adapter.
	 */
	private void addBluetoothItem() {
		DetailItem it = new DetailItem(this);
		boolean current;
		boolean saved;
		it.title = getResources().getString(R.string.bluetooth);
		current = powerControl.isBluetoothEnabled();
		it.status = getResources().getString(R.string.custom_detail_close);
		if (mode != 2) {
			if (current) {
				it.enabled = true;
			} else {
				it.enabled = false;
			}
		} else {
			saved = isBluetoothEnabled(this);
			if (current == saved) {
				it.enabled = false;
			} else {
				it.enabled = true;
			}
			if (saved) {
				it.status = getResources().getString(R.string.custom_detail_open);
			} else {
				it.status = getResources().getString(R.string.custom_detail_close);
			}
		}
		items.add(it);
	}

	/**
	 * GPS row, following the Bluetooth rules but taking the current state from the "gpsStatus"
	 * extra captured in onCreate rather than querying the device.
	 */
	private void addGpsItem() {
		DetailItem it = new DetailItem(this);
		boolean saved;
		it.title = getResources().getString(R.string.GPS);
		it.status = getResources().getString(R.string.custom_detail_close);
		if (mode != 2) {
			if (gpsInitial) {
				it.enabled = true;
			} else {
				it.enabled = false;
			}
		} else {
			saved = isGpsEnabled(this);				
			if (gpsInitial == saved) {
				it.enabled = false;
			} else {
				it.enabled = true;
			}
			if (saved) {
				it.status = getResources().getString(R.string.custom_detail_open);
			} else {
				it.status = getResources().getString(R.string.custom_detail_close);
				
			}
		}
		items.add(it);
	}

	/**
	 * Haptic feedback row, following the same rules as the Bluetooth row.
	 */
	private void addSensorItem() {
		DetailItem it = new DetailItem(this);
		it.title = getResources().getString(R.string.chugan);
		boolean current = powerControl.isHapticFeedbackEnabled(this);
		boolean saved;
		it.status = getResources().getString(R.string.custom_detail_close);
		if (mode != 2) {
			if (current) {
				it.enabled = true;
			} else {
				it.enabled = false;
			}
		} else {
			saved = isHapticFeedbackEnabled(this);				
			if (current == saved) {
				it.enabled = false;
			} else {
				it.enabled = true;
			}
			if (saved) {
				it.status = getResources().getString(R.string.custom_detail_open);
			} else {
				it.status = getResources().getString(R.string.custom_detail_close);
				
			}
		}
		items.add(it);
	}

	/**
	 * Master sync row under the same rules, comparing live sync state with the "synchronousstate"
	 * key in mode 2.
	 */
	private void addSyncItem() {
		DetailItem it = new DetailItem(this);
		it.title = getResources().getString(R.string.tongbu);
		boolean current = powerControl.isMasterSyncEnabled(this);
		boolean saved;
		it.status = getResources().getString(R.string.custom_detail_close);
		if (mode != 2) {
			if (current) {
				it.enabled = true;
			} else {
				it.enabled = false;
			}
		} else {
			saved = isSyncEnabled(this);				
			if (current == saved) {
				it.enabled = false;
			} else {
				it.enabled = true;
			}
			if (saved) {
				it.status = getResources().getString(R.string.custom_detail_open);
			} else {
				it.status = getResources().getString(R.string.custom_detail_close);
				
			}
		}
		items.add(it);
	}

	private void addRotationItem() {
		DetailItem it = new DetailItem(this);
		boolean current = powerControl.isAutoRotateEnabled(this);
		boolean saved;
		it.title = getResources().getString(R.string.xuanzhuan);
		it.status = getResources().getString(R.string.custom_detail_close);
		if (current) {
			it.enabled = true;
		} else {
			it.enabled = false;
		}
		if (mode != 2) {
			if (current) {
				it.enabled = true;
			} else {
				it.enabled = false;
			}
		} else {
			// Mode 2 compares the live auto-rotate state with the stored "rotationLockState"
			// value, which itself falls back to the live auto-rotate state when unset.
			saved = isRotationLocked(this);				
			if (current == saved) {
				it.enabled = false;
			} else {
				it.enabled = true;
			}
			if (saved) {
				it.status = getResources().getString(R.string.custom_detail_open);
			} else {
				it.status = getResources().getString(R.string.custom_detail_close);
				
			}
		}
		items.add(it);
	}

	/**
	 * The rows from here on are built only in mode 2, so they skip the mode check and always
	 * compare live state with the stored value.
	 */
	private void addWifiItem() {
		DetailItem it = new DetailItem(this);
		boolean current;
		it.title = getResources().getString(R.string.wifi);
		current = powerControl.isWifiEnabled2(this);
		boolean saved = isWifiEnabled(this);
		if (current == saved) {
			it.enabled = false;
		} else {
			it.enabled = true;
		}
		if (saved) {
			it.status = getResources().getString(R.string.custom_detail_open);
		} else {
			it.status = getResources().getString(R.string.custom_detail_close);
		}
		items.add(it);
	}

	private void addMobileDataItem() {
		DetailItem it = new DetailItem(this);
		boolean current;
		it.title = getResources().getString(R.string.mobiledata);
		current = powerControl.isMobileDataEnabled(this);
		boolean saved = isMobileDataEnabled(this);
		if (current == saved) {
			it.enabled = false;
		} else {
			it.enabled = true;
		}
		if (saved) {
			it.status = getResources().getString(R.string.custom_detail_open);
		} else {
			it.status = getResources().getString(R.string.custom_detail_close);
		}
		items.add(it);
	}

	private void addRingItem() {
		DetailItem it = new DetailItem(this);
		boolean current;
		it.title = getResources().getString(R.string.ring);
		current = powerControl.isRingerNormal(this);
		boolean saved = isRingEnabled(this);
		if (current == saved) {
			it.enabled = false;
		} else {
			it.enabled = true;
		}
		if (saved) {
			it.status = getResources().getString(R.string.custom_detail_open);
		} else {
			it.status = getResources().getString(R.string.custom_detail_close);
		}
		items.add(it);
	}

	private void addVibrateItem() {
		DetailItem it = new DetailItem(this);
		boolean current;
		it.title = getResources().getString(R.string.vibrate);
		current = powerControl.isVibrateEnabled(this);
		boolean saved = isVibrateEnabled(this);
		if (current == saved) {
			it.enabled = false;
		} else {
			it.enabled = true;
		}
		if (saved) {
			it.status = getResources().getString(R.string.custom_detail_open);
		} else {
			it.status = getResources().getString(R.string.custom_detail_close);
		}
		items.add(it);
	}

	private void addFlightModeItem() {
		DetailItem it = new DetailItem(this);
		boolean current;
		it.title = getResources().getString(R.string.flightmode);
		current = powerControl.isAirplaneModeOn(this);
		boolean saved = isAirplaneModeEnabled(this);
		if (current == saved) {
			it.enabled = false;
		} else {
			it.enabled = true;
		}
		if (saved) {
			it.status = getResources().getString(R.string.custom_detail_open);
		} else {
			it.status = getResources().getString(R.string.custom_detail_close);
		}
		items.add(it);
	}

	/**
	 * Rows appear in the list in call order, and the five trailing rows exist only for the
	 * personal mode.
	 */
	public void addItems(Context context) {
		addLowPowerSaveItem();
		addIntelligentSaveItem();
		addBrightnessItem();
		addScreenOffTimeItem();
		addBluetoothItem();
		addGpsItem();
		addSensorItem();
		addSyncItem();
		addRotationItem();
		if (mode == 2) {
			addWifiItem();
			addMobileDataItem();
			addRingItem();
			addVibrateItem();			
			addFlightModeItem();
		}

	}
	
	/**
	 * Returns the stored timeout in seconds, or the live timeout converted from milliseconds when
	 * "lockState" has never been written. Either way the unit matches what addScreenOffTimeItem
	 * compares against.
	 */
	public int getLockState(Context context) {
		if (!customPrefs.contains("lockState"))	{
			return powerControl.getScreenOffTimeout(context) / 1000;	
		} else {
			return customPrefs.getInt("lockState", -1);
			}
	}

	/**
	 * Returns the stored raw brightness level. With none stored, it returns the level from
	 * getBrightness called with false, unlike the true passed by addBrightnessItem.
	 */
	public int getBrightnessState(Context context) {
		if (!customPrefs.contains("brightnessState"))	{
			return powerControl.getBrightness(context, false);	
		} else {
			return customPrefs.getInt("brightnessState", -1);
			}
	}
	
	public boolean isBluetoothEnabled(Context context) {
		if (!customPrefs.contains("bluetoothState"))	{
			// getDefaultAdapter returns null on devices without Bluetooth, which is read as off.
			BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
			return adapter != null && adapter.isEnabled();
		} else {
			return customPrefs.getBoolean("bluetoothState", false);
			}
	}

	public boolean isGpsEnabled(Context context) {
		if (!customPrefs.contains("gpsState"))	{
			// With no stored value, GPS falls back to the intent extra, so mode 2 shows it as
			// unchanged.
			return gpsInitial;	
		} else {
			return customPrefs.getBoolean("gpsState", false);
			}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.custom_detail_activity);
		// Both preference files must be opened before addItems runs, because the add methods read
		// them.
		powerSavePrefs = getSharedPreferences("pwrsav",
				Context.MODE_PRIVATE);
		
		customPrefs = getSharedPreferences("customdef",
				Context.MODE_PRIVATE);
		
		powerControl = new PowerConsumptionControl();
		TextView etTitle = (TextView) findViewById(R.id.DetailTitle);
		// The mode and GPS extras default to 0 and false when absent, so a bare intent shows the
		// normal mode.
		mode = getIntent().getIntExtra("position", 0);
		
		gpsInitial = getIntent().getBooleanExtra("gpsStatus", false);

		switch (mode) {
		case 0:
			etTitle.setText(R.string.normal_mode);
			break;
		case 1:
			etTitle.setText(R.string.smart_mode);
			break;
		default:
			etTitle.setText(R.string.personal_mode);
			break;
		}
		detailList = (ListView) findViewById(R.id.DetailList);
		// The list must exist before addItems fills it, and the adapter later holds this same
		// list.
		items = new ArrayList();

		addItems(this);

		adapter = new PowerDetailAdapter(this, this, items);
		detailList.setAdapter(adapter);

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	public boolean isHapticFeedbackEnabled(Context context) {
		if (!customPrefs.contains("hapticFeedbackState"))	{
			return powerControl.isHapticFeedbackEnabled(context);	
		} else {
			return customPrefs.getBoolean("hapticFeedbackState", false);
			}
	}

	public boolean isSyncEnabled(Context context) {
		if (!customPrefs.contains("synchronousstate"))	{
			// Without a stored value, reads the platform's master auto-sync flag for the current
			// user's identifier.
			return ContentResolver.getMasterSyncAutomaticallyAsUser(android.os.Process.myUserHandle().getIdentifier());	
		} else {
			return customPrefs.getBoolean("synchronousstate", false);
			}
	}

	public boolean isRotationLocked(Context context) {
		if (!customPrefs.contains("rotationLockState"))	{
			return powerControl.isAutoRotateEnabled(context);	
		} else {
			return customPrefs.getBoolean("rotationLockState", false);
			}
	}

	public boolean isWifiEnabled(Context context) {

		if (!customPrefs.contains("wifistate"))	{
			return powerControl.isWifiEnabled2(context);	
		} else {
			return customPrefs.getBoolean("wifistate", false);
			}
	}

	public boolean isMobileDataEnabled(Context context) {

		if (!customPrefs.contains("datalinkstate"))	{
			return powerControl.isMobileDataEnabled(context);	
		} else {
			return customPrefs.getBoolean("datalinkstate", false);
			}
	}

	public boolean isRingEnabled(Context context) {

		if (!customPrefs.contains("ringState"))	{
			return powerControl.isRingerNormal(context);	
		} else {
			return customPrefs.getBoolean("ringState", false);
			}
	}

	public boolean isVibrateEnabled(Context context) {

		if (!customPrefs.contains("vibrateState"))	{
			return powerControl.isVibrateEnabled(context);	
		} else {
			return customPrefs.getBoolean("vibrateState", false);
			}
	}

	public boolean isAirplaneModeEnabled(Context context) {
		// Live airplane state is queried on every call, even when a stored value is returned
		// instead.
		boolean initial = powerControl.isAirplaneModeOn(context);

		if (customPrefs.contains("airplanemodestate"))	{
			return customPrefs.getBoolean("airplanemodestate", false);	
		} else {
			return initial;
			}
	}

	/** One row: the setting, its state under the mode, and whether the mode changes it. */
	static class DetailItem {
		String title;
		String status;
		boolean enabled;

		DetailItem(Context context) {
		}
	}

	/** Shows the rows in custom_detail_item, the changed ones marked in green. */
	static class PowerDetailAdapter extends BaseAdapter {
		private final Context context;
		private final ArrayList items;

		PowerDetailAdapter(Context context, CustomDetailActivity activity, ArrayList items) {
			this.context = context;
			this.items = items;
		}

		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public Object getItem(int position) {
			return items.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Reuses a recycled row view when the ListView offers one; otherwise it inflates a new
			// row without attaching it, leaving the ListView to add it.
			View view = convertView != null ? convertView
					: LayoutInflater.from(context).inflate(R.layout.custom_detail_item, parent, false);
			DetailItem item = (DetailItem) items.get(position);
			((TextView) view.findViewById(R.id.itemName)).setText(item.title);
			TextView status = (TextView) view.findViewById(R.id.itemDetail);
			status.setText(item.status);
			// Changed rows use the green colour, and unchanged rows use the plain detail colour.
			status.setTextColor(context.getResources().getColor(item.enabled
					? R.color.YunOS_green_customdetail : R.color.custom_detail_color));
			return view;
		}
	}
}
