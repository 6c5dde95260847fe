/*
 * Shows a read-only list of the settings a power-saving mode applies, chosen by the "position"
 * intent extra, and marks which of them differ from the device's current state. onCreate sets the
 * title and then calls queryFilterAppInfo. That method calls one add method per setting; each
 * builds an itemInfo row with a target text and an isChanged flag and appends it to mItemList in
 * display order. Targets for modes 0 and 1 are mostly fixed in code. For personal mode the
 * get*State helpers read the "customdef" preferences and fall back to the live system value when a
 * key is absent. ItemInfoAdapter renders the same list and colours changed targets differently.
 */
package com.syvovio.powersaving.view;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.UserHandle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.syvovio.powersaving.R;
import com.syvovio.powersaving.util.PowerConsumptionControl;

import java.util.ArrayList;
import java.util.List;

public class CustomDetailActivity extends Activity{
	// 0 = normal mode, 1 = smart mode, 2 = personal mode
	private int mPosition;
	/**
	 * The "pwrsav" preferences; only the LowPowerSave and IntelligentSave flags are read from
	 * them, as the current state of those two rows.
	 */
	private SharedPreferences mPreference;
	/**
	 * The "customdef" preferences, which hold targets; a missing key makes each get*State helper
	 * use the live system value instead.
	 */
	private SharedPreferences customdefprefer;
	private PowerConsumptionControl mPowerConsumptionControl;
	private ListView listview;
	private ItemInfoAdapter itemInfoAdapter;
	private ArrayList<itemInfo> mItemList;
	/**
	 * The caller passes the GPS state in the intent, and this class uses it as the current GPS
	 * state instead of querying it.
	 */
	private boolean bGpsStatus;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.custom_detail_activity);
		mPreference = getSharedPreferences("pwrsav", Context.MODE_PRIVATE);
		customdefprefer = getSharedPreferences("customdef", Context.MODE_PRIVATE);
		mPowerConsumptionControl = new PowerConsumptionControl();
		TextView title = (TextView)findViewById(R.id.DetailTitle);
		// A missing extra defaults to 0, the normal mode.
		mPosition = getIntent().getIntExtra("position", 0);
		bGpsStatus = getIntent().getBooleanExtra("gpsStatus", false);
		// Any value other than 0 or 1 gets the personal title, but only exactly 2 adds the
		// personal-only rows.
		switch(mPosition){
		    case 0:
		    	 title.setText(R.string.normal_mode);
		    	 break;
		    case 1:
		    	 title.setText(R.string.smart_mode);
		    	 break;
		    default:
		    	 title.setText(R.string.personal_mode);
		    	 break;
		}
		listview = (ListView)findViewById(R.id.DetailList);
		mItemList = new ArrayList<itemInfo>();
		// mItemList is filled before the adapter is built, so the list already holds every row
		// when it is first drawn.
		queryFilterAppInfo(this);
		itemInfoAdapter = new ItemInfoAdapter(this,mItemList);
		listview.setAdapter(itemInfoAdapter);
	}
	
	@Override
	protected void onDestroy() {
		 super.onDestroy();
	}

	 /**
	  * The call order is the row order: nine rows for every mode, plus five radio and sound rows
	  * for mode 2.
	  */
	 public void queryFilterAppInfo(Context context){
		 addLowPowerSave();
		 addIntelligentSave();
		 addScreenBrightness();
		 addOffScreenTime();
		 addBluetooth();
		 addGPS();
		 addHapticFeedback();
		 addSyncState();
		 addRotationLock();
		 // personal mode also lists radio and sound settings
		 if(mPosition == 2){
			addWifiState();
			addMobileDataState();
			addVolumeState();
			addVibrateState();
			addAirPlaneModeState();
		}
    }
	
   /**
    * Smart mode always targets on and flags the row when the "pwrsav" flag is off. Other modes
    * take the target from "customdef" and flag any difference. Both keys default to false, so when
    * neither is stored the row shows closed and unchanged.
    */
   private void addLowPowerSave(){
		 itemInfo iteminfo = new itemInfo();  
		 iteminfo.ItemName = getResources().getString(R.string.settings_low_battery_auto_power_save);
		 boolean bPreLowPowerSave = customdefprefer.getBoolean("LowPowerSave",false);
		 boolean bNowLowPowerSave = mPreference.getBoolean("LowPowerSave", false);
		 boolean isOpen;
		 if(mPosition == 1){
			 isOpen = true;
			 if(bNowLowPowerSave)
				 iteminfo.isChanged = false;
			 else
				 iteminfo.isChanged = true;
		 }
		 else{
			 isOpen = bPreLowPowerSave;
			 iteminfo.isChanged = (bPreLowPowerSave!=bNowLowPowerSave)?true:false;
		 }
		 if(isOpen)
		     iteminfo.ItemDetail = getResources().getString(R.string.custom_detail_open);
		 else
			 iteminfo.ItemDetail = getResources().getString(R.string.custom_detail_close);
		 mItemList.add(iteminfo);
	 }
	 
	 /**
	  * Applies the same rule as addLowPowerSave, using the IntelligentSave keys.
	  */
	 private void addIntelligentSave(){
		 itemInfo iteminfo = new itemInfo();
		 iteminfo.ItemName = getResources().getString(R.string.settings_intelligent_sleep_power_save);
		 boolean bPreIntelligentSave = customdefprefer.getBoolean("IntelligentSave",false);
		 boolean bNowIntelligentSave = mPreference.getBoolean("IntelligentSave", false);
		 boolean isOpen;
		 if(mPosition == 1){
			 isOpen = true;
			 if(bNowIntelligentSave)
				 iteminfo.isChanged = false;
			 else
				 iteminfo.isChanged = true;
		 }
		 else{
			 isOpen = bPreIntelligentSave;
			 iteminfo.isChanged = (bPreIntelligentSave!=bNowIntelligentSave)?true:false;
		 }
		 if(isOpen)
		     iteminfo.ItemDetail = getResources().getString(R.string.custom_detail_open);
		 else
		     iteminfo.ItemDetail = getResources().getString(R.string.custom_detail_close);
		 mItemList.add(iteminfo);
	 }
	 
	 private void addScreenBrightness(){
		 itemInfo iteminfo = new itemInfo();
		 iteminfo.ItemName = getResources().getString(R.string.screenbrightness); 
		 int LightStatus;
		 int mLight;
		 // -1 means automatic brightness
		 int curLight = mPowerConsumptionControl.getBrightStatus(this,true);
		 // This is an integer percentage of 255. For example, 160 gives 16000/255 = 62, which is
		 // above the normal limit of 60, so the row is flagged; smart mode uses 40 instead.
		 int perLight = curLight*100/255;
		 switch(mPosition){
		 case 0:
			 iteminfo.ItemDetail = getResources().getString(R.string.custom_detail_brightstatus_60);
			 // In the fixed modes, automatic brightness always counts as a change.
			 if(curLight == -1)
				 iteminfo.isChanged = true;
			 else if(perLight >60)
				 iteminfo.isChanged = true;
			 else
				 iteminfo.isChanged = false;
			 break;
		 case 1:
			 iteminfo.ItemDetail = getResources().getString(R.string.custom_detail_brightstatus_40);
			 if(curLight == -1)
				 iteminfo.isChanged = true;
			 else if(perLight >40)
				 iteminfo.isChanged = true;
			 else
				 iteminfo.isChanged = false;
			 break;
		 case 2:
			 // The personal target is the stored brightnessState, or the live value when it is
			 // missing.
			 LightStatus = getBrightState(this);
			 // Rounds to the nearest percent. 102 gives 40.0 + 0.5, so 40; 1 gives 0.39 + 0.5, so
			 // 0, which shows the lowest-brightness text instead of "0%".
			 mLight = (int) (LightStatus*100 /255.0 + 0.5);
			 // An automatic target is unchanged only when the current setting is also automatic.
			 if(LightStatus == -1){
				 iteminfo.ItemDetail = getResources().getString(R.string.auto_brightness);
				 if(curLight == -1)
					 iteminfo.isChanged = false;
				 else
					 iteminfo.isChanged = true;
			 }
			 else{
				 if(mLight !=0)
					 iteminfo.ItemDetail = mLight +"%";
				 else
					 iteminfo.ItemDetail = getResources().getString(R.string.light_lowest);
				 // The test below compares raw levels, not percentages. So a target of 102 against
				 // a current 101 is flagged, even though both display as 40%.
				 if(curLight == -1)
					 iteminfo.isChanged = true;
				 else if(LightStatus == curLight)
					 iteminfo.isChanged = false;
				 else
					 iteminfo.isChanged = true;
			 }
			 break;
		}
		mItemList.add(iteminfo);
	}
	 
	private void addOffScreenTime(){
		 itemInfo iteminfo = new itemInfo();
		 iteminfo.ItemName = getResources().getString(R.string.offscreentime);
		 int LockScreenTime = 60;
		 // Divides by 1000, so the value is compared in the same units as the 60 and 30 caps and
		 // the second and minute labels below.
		 int curLockScreenTime = mPowerConsumptionControl.getRealLockScreenTime(this)/1000;
		 switch(mPosition){
		 case 0:
			 // Normal mode caps the time at 60. A shorter current time becomes the target and is
			 // not flagged; for example, 15 stays 15.
			 if(curLockScreenTime > 60){
				 LockScreenTime  = 60;
			     iteminfo.isChanged = true;
			 }
			 else{
				 LockScreenTime = curLockScreenTime;
				 iteminfo.isChanged = false;
			 }
			 break;
		 case 1:
			 // Smart mode uses the same rule with a cap of 30.
			 if(curLockScreenTime > 30){
				 LockScreenTime  = 30;
			     iteminfo.isChanged = true;
			 }
			 else{
				 LockScreenTime = curLockScreenTime;
				 iteminfo.isChanged = false;
			 }
			 break;
		 case 2:
			 // The personal target comes from getLockScreenState and is compared directly with the
			 // converted current time.
			 LockScreenTime = getLockScreenState(this);
			 if(LockScreenTime == curLockScreenTime)
				 iteminfo.isChanged = false;
			 else
			     iteminfo.isChanged = true;
			 break;
		 }
		 // Values under 60 use the seconds label. Others show whole minutes by integer division,
		 // so 90 shows 1 and 600 shows 10.
		 if(LockScreenTime < 60)
			 iteminfo.ItemDetail = LockScreenTime + getResources().getString(R.string.second);
		 else
			 iteminfo.ItemDetail = LockScreenTime/60 + getResources().getString(R.string.min);	 
		 mItemList.add(iteminfo);
	 }
	 
     /**
      * Fixed modes always target off and flag the row whenever Bluetooth is currently on. Personal
      * mode shows the stored or live target and flags only a mismatch.
      */
     private void addBluetooth(){
		 itemInfo iteminfo = new itemInfo();
		 iteminfo.ItemName = getResources().getString(R.string.bluetooth);
		 boolean BlueToothState;
		 boolean curBlueToothState = mPowerConsumptionControl.getBluetoothState();
		 iteminfo.ItemDetail = getResources().getString(R.string.custom_detail_close);
		 if(mPosition != 2){
			 if(!curBlueToothState)
				 iteminfo.isChanged = false;
			 else
				 iteminfo.isChanged = true;
		 }
		 else{
			 BlueToothState = getBluetoothState(this);
			 if(curBlueToothState == BlueToothState)
				 iteminfo.isChanged = false;
			 else
				iteminfo.isChanged = true;
			 if(BlueToothState)
			     iteminfo.ItemDetail = getResources().getString(R.string.custom_detail_open);
			 else
			     iteminfo.ItemDetail = getResources().getString(R.string.custom_detail_close);
		 }
		 mItemList.add(iteminfo);
	}
	 
     /**
      * Follows the Bluetooth rule, but the current state is the gpsStatus intent extra.
      */
     private void addGPS(){
		 itemInfo iteminfo = new itemInfo();
		 iteminfo.ItemName = getResources().getString(R.string.GPS);
		 boolean GpsState;
		 iteminfo.ItemDetail = getResources().getString(R.string.custom_detail_close);
		 if(mPosition != 2){
			 if(!bGpsStatus)
				 iteminfo.isChanged = false;
			 else
				 iteminfo.isChanged = true;
		 }
		 else{
			 GpsState = getGpsState(this);
			 if(bGpsStatus == GpsState)
				 iteminfo.isChanged = false;
			 else
				 iteminfo.isChanged = true;
			 if(GpsState)
				 iteminfo.ItemDetail = getResources().getString(R.string.custom_detail_open);
			 else
				 iteminfo.ItemDetail = getResources().getString(R.string.custom_detail_close);
		 }
		 mItemList.add(iteminfo);
	}
     
     /**
      * Follows the Bluetooth rule, with the haptic feedback setting.
      */
     private void addHapticFeedback(){
    	 itemInfo iteminfo = new itemInfo();
		 iteminfo.ItemName = getResources().getString(R.string.chugan);
		 boolean curHapticFeedback = mPowerConsumptionControl.getHapticFeedback(this);
		 boolean HapticFeedback;
		 iteminfo.ItemDetail = getResources().getString(R.string.custom_detail_close);
		 if(mPosition != 2){
			 if(!curHapticFeedback)
				 iteminfo.isChanged = false;
			 else
				 iteminfo.isChanged = true;
		 }
		 else{
			 HapticFeedback = getHapticFeedbackState(this);
			 if(curHapticFeedback == HapticFeedback)
				 iteminfo.isChanged = false;
			 else
				 iteminfo.isChanged = true;	 
			 if(HapticFeedback)
				 iteminfo.ItemDetail = getResources().getString(R.string.custom_detail_open);
			 else
				 iteminfo.ItemDetail = getResources().getString(R.string.custom_detail_close);
		 }
		 mItemList.add(iteminfo);
    }
     
     /**
      * Follows the Bluetooth rule, with the sync state from getCurSyncState.
      */
     private void addSyncState(){
    	 itemInfo iteminfo = new itemInfo();
		 iteminfo.ItemName = getResources().getString(R.string.tongbu);
		 boolean SyncState;
		 boolean curSyncState = mPowerConsumptionControl.getCurSyncState(this);
		 iteminfo.ItemDetail = getResources().getString(R.string.custom_detail_close);
		 if(mPosition != 2){
			 if(!curSyncState)
				 iteminfo.isChanged = false;
			 else
				 iteminfo.isChanged = true;
		 }
		 else{
			 SyncState = getSyncState(this);
			 if(curSyncState == SyncState)
				 iteminfo.isChanged = false;
			 else
				 iteminfo.isChanged = true;
			
			 if(SyncState)
				 iteminfo.ItemDetail = getResources().getString(R.string.custom_detail_open);
		     else
		         iteminfo.ItemDetail = getResources().getString(R.string.custom_detail_close);
			
		 }
		 mItemList.add(iteminfo);
	}
     
     /**
      * Fixed modes flag the row when getRotationLock returns true; personal mode compares it with
      * the stored target.
      */
     private void addRotationLock(){
    	 itemInfo iteminfo = new itemInfo();
    	 boolean RotationLock;
    	 boolean curRotationLock = mPowerConsumptionControl.getRotationLock(this);
		 iteminfo.ItemName = getResources().getString(R.string.xuanzhuan);
		 iteminfo.ItemDetail = getResources().getString(R.string.custom_detail_close);
		 if(curRotationLock)
			 iteminfo.isChanged = true;
		 else
			 iteminfo.isChanged = false;
		 if(mPosition != 2){
			 if(curRotationLock)
				 iteminfo.isChanged = true;
			 else
				 iteminfo.isChanged = false;
		 }
		 else{
			 RotationLock = getRotationLockState(this);
			 if(curRotationLock == RotationLock)
				 iteminfo.isChanged = false;
			 else
				 iteminfo.isChanged = true;
			 
			 if(RotationLock)
				 iteminfo.ItemDetail = getResources().getString(R.string.custom_detail_open);
		     else
		         iteminfo.ItemDetail = getResources().getString(R.string.custom_detail_close);
			
		 }
		 mItemList.add(iteminfo);
     }
     
     /**
      * Used only in personal mode. When "wifistate" is not stored, the target is the same live
      * value used as current state, so the row is unflagged. The four add methods that follow use
      * the same scheme.
      */
     private void addWifiState(){
    	 itemInfo iteminfo = new itemInfo();
		 iteminfo.ItemName = getResources().getString(R.string.wifi);
		 boolean curWifiState = mPowerConsumptionControl.getSysWifiState(this);
		 boolean WifiState = getWifiState(this);
		 if(curWifiState == WifiState)
			 iteminfo.isChanged = false;
		 else
			 iteminfo.isChanged = true;
		 if(WifiState)
			 iteminfo.ItemDetail = getResources().getString(R.string.custom_detail_open);
	     else
		     iteminfo.ItemDetail = getResources().getString(R.string.custom_detail_close);
		 mItemList.add(iteminfo);
	}
     
     /**
      * Target comes from the "datalinkstate" key.
      */
     private void addMobileDataState(){
    	 itemInfo iteminfo = new itemInfo();
		 iteminfo.ItemName = getResources().getString(R.string.mobiledata);
		 boolean curMobileData = mPowerConsumptionControl.getMobileDataStatus(this);
		 boolean MobileData = getMobileDataState(this);
		 if(curMobileData == MobileData)
			 iteminfo.isChanged = false;
		 else
			 iteminfo.isChanged = true;
		 if(MobileData)
			 iteminfo.ItemDetail = getResources().getString(R.string.custom_detail_open);
	     else
		     iteminfo.ItemDetail = getResources().getString(R.string.custom_detail_close);
		 mItemList.add(iteminfo);
     }
     
     /**
      * Target comes from the "ringState" key, compared with getVolumeState.
      */
     private void addVolumeState(){
    	 itemInfo iteminfo = new itemInfo();
		 iteminfo.ItemName = getResources().getString(R.string.ring);
		 boolean curVolumeState = mPowerConsumptionControl.getVolumeState(this);
		 boolean VolumeState = getRingState(this);
		 if(curVolumeState == VolumeState)
			 iteminfo.isChanged = false;
		 else
			 iteminfo.isChanged = true;
		 
		 if(VolumeState)
			 iteminfo.ItemDetail = getResources().getString(R.string.custom_detail_open);
	     else
		     iteminfo.ItemDetail = getResources().getString(R.string.custom_detail_close);
		 mItemList.add(iteminfo);
     }
	
     private void addVibrateState(){
    	 itemInfo iteminfo = new itemInfo();
		 iteminfo.ItemName = getResources().getString(R.string.vibrate);
		 boolean curVibrateState = mPowerConsumptionControl.getSysVibrateState(this);
		 boolean VibrateState = getVibrateState(this);
		 if(curVibrateState == VibrateState)
			 iteminfo.isChanged = false;
		 else
			 iteminfo.isChanged = true;
		 if(VibrateState)
			 iteminfo.ItemDetail = getResources().getString(R.string.custom_detail_open);
	     else
		     iteminfo.ItemDetail = getResources().getString(R.string.custom_detail_close);
		 mItemList.add(iteminfo);
     }
	
    /**
     * Target comes from the "airplanemodestate" key.
     */
    private void addAirPlaneModeState(){
    	itemInfo iteminfo = new itemInfo();
		 iteminfo.ItemName = getResources().getString(R.string.flightmode);
		 boolean curAirPlaneModeState = mPowerConsumptionControl.getAirPlaneModeState(this);
		 boolean AirPlaneModeState = getFlightModeState(this);
		 if(curAirPlaneModeState == AirPlaneModeState)
			 iteminfo.isChanged = false;
		 else
			 iteminfo.isChanged = true;
		
		 if(AirPlaneModeState)
			 iteminfo.ItemDetail = getResources().getString(R.string.custom_detail_open);
	     else
		     iteminfo.ItemDetail = getResources().getString(R.string.custom_detail_close);
		 mItemList.add(iteminfo);
     }
	
    /**
     * A stored "lockState" int takes precedence. Otherwise the live getScreenOffTimeState value is
     * used, so both branches assign lockState.
     */
    public int getLockScreenState(Context context) 
	{
		int lockState = -1; 
		if(!customdefprefer.contains("lockState")){
			 lockState = mPowerConsumptionControl.getScreenOffTimeState(context);
		 }else
		     lockState = customdefprefer.getInt("lockState", -1);
		return lockState;
	}
	
	/**
	 * When "brightnessState" is missing, getBrightStatus is called with false, whereas
	 * addScreenBrightness reads the current level with true.
	 */
	public int getBrightState(Context context) 
	{
		int mBrightState = -1; 
		if(!customdefprefer.contains("brightnessState")){
			 mBrightState = mPowerConsumptionControl.getBrightStatus(context,false);
		 }else
		     mBrightState = customdefprefer.getInt("brightnessState", -1);
		return mBrightState;
	}
	
	public boolean getBluetoothState(Context context) 
	{
	     boolean bBluetoothState = false;
		 if(!customdefprefer.contains("bluetoothState")){
			 // A device with no Bluetooth adapter counts as off.
			 BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
			 bBluetoothState = adapter != null && adapter.isEnabled();
		 }else
		     bBluetoothState = customdefprefer.getBoolean("bluetoothState",false);
		 return bBluetoothState;
	}
	
	/**
	 * Without a stored "gpsState", the target equals the intent extra, so personal mode never
	 * flags GPS.
	 */
	public boolean getGpsState(Context context) {
		 boolean bGpsState = false;
		 if(!customdefprefer.contains("gpsState")){
			 bGpsState = bGpsStatus;
		 }else 
		     bGpsState = customdefprefer.getBoolean("gpsState",false);
		 return bGpsState;
	}
	
	public boolean getHapticFeedbackState(Context context) {
		 boolean bHapticFeedbackState = false;
		 if(!customdefprefer.contains("hapticFeedbackState")){
			 bHapticFeedbackState = mPowerConsumptionControl.getHapticFeedback(context);
		 }else
		     bHapticFeedbackState = customdefprefer.getBoolean("hapticFeedbackState",false);
		 return bHapticFeedbackState;
	}
	
	public boolean getSyncState(Context context) 
	{
		 boolean SynStateState = false;
		 if(!customdefprefer.contains("synchronousstate")){
			 // The fallback reads the master auto-sync setting for the user id of the calling
			 // process's profile.
			 UserHandle currentProfile = android.os.Process.myUserHandle();
			 SynStateState = ContentResolver.getMasterSyncAutomaticallyAsUser(currentProfile.getIdentifier());
		 } else
			 SynStateState = customdefprefer.getBoolean("synchronousstate",false);
		 
		 return SynStateState;
	}
	
	public boolean getRotationLockState(Context context) 
	{
		 boolean bRotationLockState = false;
		 if(!customdefprefer.contains("rotationLockState")){
			 bRotationLockState = mPowerConsumptionControl.getRotationLock(context);
		 } else
		     bRotationLockState = customdefprefer.getBoolean("rotationLockState",false);
		 return bRotationLockState;
	}
	
	public boolean getWifiState(Context context) 
	{
		 boolean wifistate = false;
		 if(!customdefprefer.contains("wifistate")){
			 wifistate = mPowerConsumptionControl.getSysWifiState(context);
		 } else
		     wifistate = customdefprefer.getBoolean("wifistate",false);
		 return wifistate;
	}
	
	public boolean getMobileDataState(Context context) 
	{
		 boolean MobileDataState = false;
		 if(!customdefprefer.contains("datalinkstate")){
			 MobileDataState = mPowerConsumptionControl.getMobileDataStatus(context);
		 } else
		     MobileDataState = customdefprefer.getBoolean("datalinkstate",false);
		 return MobileDataState;
	}
	
	public boolean getRingState(Context context) 
	{
		 boolean ringState = false;
		 if(!customdefprefer.contains("ringState")){
			 ringState = mPowerConsumptionControl.getVolumeState(context);
		 } else
		     ringState = customdefprefer.getBoolean("ringState",false);
		     
		 return ringState;
	}
	
	public boolean getVibrateState(Context context) 
	{
		 boolean bVibrateState = false;
		 if(!customdefprefer.contains("vibrateState")){
			 bVibrateState = mPowerConsumptionControl.getSysVibrateState(context);
		 } else
		     bVibrateState = customdefprefer.getBoolean("vibrateState",false);
		 return bVibrateState;
	}
	
	/**
	 * The live value is queried first and replaced when the key exists, which gives the same
	 * result as the other helpers.
	 */
	public boolean getFlightModeState(Context context) 
	{
		boolean mFlightState = mPowerConsumptionControl.getAirPlaneModeState(context);
		if(customdefprefer.contains("airplanemodestate")){
			mFlightState = customdefprefer.getBoolean("airplanemodestate",false);
		}
		return mFlightState;
	}
	
	
    /**
     * Binds each itemInfo to a two-text row, reusing recycled views.
     */
    public class ItemInfoAdapter extends BaseAdapter{

		private List<itemInfo> mlistAppInfo = null;
		private LayoutInflater infater = null;
		private Context mContext = null;
	
		/**
		 * Keeps the list reference it is given rather than copying it, so it always reads the
		 * activity's mItemList.
		 */
		public ItemInfoAdapter(Context context, ArrayList<itemInfo> apps) {
			super();
			infater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			mlistAppInfo = apps;
			mContext = context;
		}
	
		@Override
		public int getCount() {
			return mlistAppInfo.size();
		}
	
		@Override
		public Object getItem(int position) {
			return mlistAppInfo.get(position);
		}
	
		@Override
		public long getItemId(int position) {
			// Every row reports id 0.
			return 0;
		}
	
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final itemInfo appInfo = (itemInfo) getItem(position);
			View view;
			ViewHolder viewHolder;
			// A new row is inflated once and its two TextViews are cached in the tag. A recycled
			// row takes them back from that tag instead of calling findViewById again.
			if (convertView == null){
				view  = infater.inflate(R.layout.custom_detail_item, null);
				viewHolder = new ViewHolder();
				viewHolder.itemName = (TextView)view.findViewById(R.id.itemName);
				viewHolder.itemDetail = (TextView)view.findViewById(R.id.itemDetail);
				view.setTag(viewHolder);
			}
			else{
				 view = convertView;
				 viewHolder = (ViewHolder) view.getTag();
			}
			viewHolder.itemName.setText(appInfo.ItemName);
			viewHolder.itemDetail.setText(appInfo.ItemDetail);
			// The colour is set on both branches because a recycled view may still carry the
			// previous row's colour.
			if(appInfo.isChanged)
				viewHolder.itemDetail.setTextColor(getResources().getColor(R.color.YunOS_green_customdetail));
			else
				viewHolder.itemDetail.setTextColor(getResources().getColor(R.color.custom_detail_color));
			return view;
		}
	}
	
	/**
	 * Holds the cached TextViews of one row, stored as the row view's tag.
	 */
	class ViewHolder{
		TextView itemName;
		TextView itemDetail;
	}
	
	/**
	 * One list row. ItemDetail is the target text, and isChanged is true when that target differs
	 * from the current state.
	 */
	class itemInfo{
		String ItemName;
		String ItemDetail;
		boolean isChanged;
	}
}
