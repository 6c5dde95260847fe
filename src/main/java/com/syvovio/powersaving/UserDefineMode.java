/*
 * Keeps a user-defined power profile in the private SharedPreferences file "customdef", with one
 * key per setting (Wi-Fi, mobile data, brightness, screen timeout, ring, vibrate, Bluetooth, GPS,
 * haptic feedback, rotation lock, airplane mode, auto-sync). Each set* method brings one setting
 * in line with the profile. Most of them copy the current system value into the file when the key
 * is missing, and on later runs push the stored value to the system; all of them then redraw the
 * matching icon. setUserDefMode runs every set* in a fixed order. initUserDefine attaches click
 * listeners that call the change* methods, which flip or cycle the stored value, apply it through
 * PowerConsumptionControl or BatteryClient, and commit. One shared editor carries all writes, and
 * mobile data and GPS are driven through the BatteryClient.
 */
package com.syvovio.powersaving;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Handler;
import android.os.UserHandle;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.syvovio.powersaving.util.PowerConsumptionControl;

import java.util.List;

/**
 * One instance owns a single SharedPreferences editor that every method writes through, so a put
 * is only persisted by the next commit, whichever method makes it.
 */
public class UserDefineMode {

	private final String TAG ="UserDefineMode";
    public ImageView screenlightImg, initLockImg;
    /**
     * Filled by initUserDefine from the Activity layout; the class uses them only to attach click
     * listeners.
     */
    private LinearLayout wifiIcon, ratationIcon, flightIcon, syncIcon, datalinkIcon, screenlightIcon, timeScreenIcon, ringIcon,
            vibrationIcon, bluetoothIcon, gpsIcon, touchFeelIcon;
    /**
     * Timeout choices in seconds, also the exact values stored under "lockState"; callers multiply
     * by 1000 when passing milliseconds to setScreenOffTime.
     */
    private static final int TIME_15_SECONDS = 15, TIME_30_SECONDS = 30, TIME_1_MINUTE = 60,
            TIME_2_MINUTE = 120;
    
    /**
     * Sentinel stored under "brightnessState" for automatic brightness. It is also the fallback
     * when reading "lockState", where -1 matches no timeout case.
     */
    public static final int AUTO_BRIGHTNESS = -1;
    private BatteryClient batClient;
    /**
     * Holds the last brightness value read by getBrightState.
     */
    private int num = 0;    
    private TelephonyManager mTelephonyManager;

    /**
     * Stays null until setDatelinkState runs; simEnable treats null as no usable SIM, so the
     * data-link click and the data step of changeAirPlaneMode do nothing before that.
     */
    private List<SubscriptionInfo> subInfoList = null;
    public SharedPreferences customdefprefer;
    public SharedPreferences.Editor customdefpreferedit;
    private PowerConsumptionControl powerconsumptioncontrol;
    AudioManager audio;
    

    /**
     * The editor is created once here and reused by every method, so puts left pending by one
     * method are written by whichever commit runs next.
     */
    public UserDefineMode(Context context, BatteryClient client) {
        batClient = client;
        customdefprefer = context.getSharedPreferences("customdef", Context.MODE_PRIVATE);
        customdefpreferedit = customdefprefer.edit();
        powerconsumptioncontrol = new PowerConsumptionControl();
        audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    }
    
    /**
     * On the first run the current system Wi-Fi state is recorded and left unchanged; on later
     * runs the stored state is forced onto the radio. In both cases the icon shows the resulting
     * value.
     */
    public void setWifiState(Context context){
    	boolean wifistate;
    	// contains separates "never stored" from "stored false", which a getBoolean default alone
    	// cannot do.
    	if(!customdefprefer.contains("wifistate")){
    		wifistate = powerconsumptioncontrol.getSysWifiState(context);
    		customdefpreferedit.putBoolean("wifistate", wifistate);
            customdefpreferedit.commit();
    	}else {
    		if(customdefprefer.getBoolean("wifistate", false)){
    			wifistate = true;
	    		powerconsumptioncontrol.openWifi(context);	
	    	}else {
	    		wifistate = false;
	    		powerconsumptioncontrol.closeWifi(context);
	    	}
    	}
    	if(wifistate){
    		setUserDefPicture(R.id.wifi_img, R.drawable.btn_wifi_on, context);
    	}else{
    		setUserDefPicture(R.id.wifi_img, R.drawable.btn_wifi_off, context);
    	}
    }
    
    /**
     * Unlike the other setters, this never seeds the key from the system, so a missing key means
     * off. The stored value reaches the modem only when simEnable finds a usable default data SIM,
     * but the icon always shows the stored value. The Runnable uses the batClient parameter, which
     * shadows the field of the same name.
     */
    public void setDatelinkState(Context context, final BatteryClient batClient){
    	boolean datalinkstate;
    	// Refreshes the subscription list that the data-link click handler and changeAirPlaneState
    	// read later through simEnable.
    	subInfoList =SubscriptionManager.from(context).getActiveSubscriptionInfoList();
        datalinkstate = customdefprefer.getBoolean("datalinkstate", false);
        final boolean bDatalinkState = datalinkstate;
    	if(simEnable(subInfoList, context)){
    		// The data switch is posted 2000 ms later on the Looper of the calling thread, so new
    		// Handler() requires this method to run on a thread that has a Looper.
    		new Handler().postDelayed(new Runnable() {	
    			@Override
    			public void run() {
    				batClient.setDataEnabled(bDatalinkState);
    			}
    		}, 2000);
    	}
    	if(datalinkstate){
    		setUserDefPicture(R.id.datalink_img, R.drawable.btn_apn_on, context);		
    	}else {
    		setUserDefPicture(R.id.datalink_img, R.drawable.btn_apn_off, context);    		
    	}
    }
    
    /**
     * Brightness is applied on every run, the first included. Stored values 0, 85, 168 and 255
     * pick the fixed levels. Any other value, such as -1 or an unlisted level read from the system
     * on the first run, takes the default branch and applies automatic brightness; in that case
     * the stored number itself is left unchanged.
     */
    public void setBrightState(Context context){
    	int mBrightState;
    	if(!customdefprefer.contains("brightnessState")){
    		mBrightState = powerconsumptioncontrol.getBrightStatus(context, false);
    		customdefpreferedit.putInt("brightnessState", mBrightState);
            customdefpreferedit.commit();
    	}else {
    		mBrightState = customdefprefer.getInt("brightnessState", AUTO_BRIGHTNESS);
    	}
		switch(mBrightState){
			case 0:				
				setUserDefPicture(R.id.screenlight_img, R.drawable.btn_brightness_off, context);
				powerconsumptioncontrol.setBrightnessStatus(context, 0);
				break;
			case 85:				
				setUserDefPicture(R.id.screenlight_img, R.drawable.btn_brightness_low, context);
				powerconsumptioncontrol.setBrightnessStatus(context, 85);
				break;
			case 168:				
				setUserDefPicture(R.id.screenlight_img, R.drawable.btn_brightness_mid, context);
				powerconsumptioncontrol.setBrightnessStatus(context, 168);
				break;
			case 255:				
				setUserDefPicture(R.id.screenlight_img, R.drawable.btn_brightness_full, context);
				powerconsumptioncontrol.setBrightnessStatus(context, 255);
				break;
			default:
				setUserDefPicture(R.id.screenlight_img, R.drawable.btn_brightness_auto, context);	
				powerconsumptioncontrol.setBrightnessStatus(context, AUTO_BRIGHTNESS);
		}
    }
    
    /**
     * The timeout is applied on every run. The stored value is in seconds and is converted to
     * milliseconds, so a stored 60 gives 60*1000 = 60000 ms. Any value outside the four constants,
     * including the -1 fallback, shows the 15 s icon and sets 15000 ms.
     */
    public void setLockScreenState(Context context){
    	int LockScreen;
    	if(!customdefprefer.contains("lockState")){
    		LockScreen = powerconsumptioncontrol.getScreenOffTimeState(context);
    		customdefpreferedit.putInt("lockState", LockScreen);
            customdefpreferedit.commit();
    	}else{
    		LockScreen = customdefprefer.getInt("lockState", AUTO_BRIGHTNESS);
    	}
    	switch(LockScreen){
			case TIME_15_SECONDS:
				setUserDefPicture(R.id.timescreen_img, R.drawable.btn_screen_15s, context);
				powerconsumptioncontrol.setScreenOffTime(context, 15*1000);
				break;
			case TIME_30_SECONDS:
				setUserDefPicture(R.id.timescreen_img, R.drawable.btn_screen_30s, context);
				powerconsumptioncontrol.setScreenOffTime(context, 30*1000);
				break;
			case TIME_1_MINUTE:
				setUserDefPicture(R.id.timescreen_img, R.drawable.btn_screen_1m, context);
				powerconsumptioncontrol.setScreenOffTime(context, 60*1000);
				break;
			case TIME_2_MINUTE:
				setUserDefPicture(R.id.timescreen_img, R.drawable.btn_screen_2m, context);
				powerconsumptioncontrol.setScreenOffTime(context, 120*1000);
				break;
			default:
				setUserDefPicture(R.id.timescreen_img, R.drawable.btn_screen_15s, context);
				powerconsumptioncontrol.setScreenOffTime(context, 15*1000);
			break;
    	}
    }
    
    /**
     * Same pattern as setWifiState: the system ring state is recorded on the first run, and the
     * stored one is applied afterwards.
     */
    public void setRingState(Context context){
    	boolean ringState;
    	if(!customdefprefer.contains("ringState")){
    		ringState = powerconsumptioncontrol.getVolumeState(context);
    		customdefpreferedit.putBoolean("ringState", ringState);
            customdefpreferedit.commit();
    	}else{
    		if(customdefprefer.getBoolean("ringState", false)){
    			ringState = true;
    			powerconsumptioncontrol.openRing(context);
    		}else{
    			ringState = false;
    			powerconsumptioncontrol.closeRing(context);
    		}
    	}
    	if(ringState){
    		setUserDefPicture(R.id.ring_img, R.drawable.btn_ring_on, context);
    	}else{
    		setUserDefPicture(R.id.ring_img, R.drawable.btn_ring_off, context);
    	}
    }
    
    /**
     * The system vibrate state is read through the Context, but applying the stored value goes
     * through the AudioManager obtained in the constructor.
     */
    public void setVibrateState(Context context){
    	boolean bVibrateState;
    	if(!customdefprefer.contains("vibrateState")){
    		bVibrateState = powerconsumptioncontrol.getSysVibrateState(context);
    		customdefpreferedit.putBoolean("vibrateState", bVibrateState);
            customdefpreferedit.commit();
    	}else{
    		if(customdefprefer.getBoolean("vibrateState", false)){
    			bVibrateState = true;
    			powerconsumptioncontrol.openVibrate(audio);
    		}else{
    			bVibrateState = false;
    			powerconsumptioncontrol.closeVibrate(audio);
    		}
    	}
    	if(bVibrateState){
    		setUserDefPicture(R.id.vibration_img, R.drawable.btn_vibration_on, context);
    	}else{
    		setUserDefPicture(R.id.vibration_img, R.drawable.btn_vibration_off, context);
    	}
    }
    
    /**
     * The first call reads the default BluetoothAdapter directly; a device with no Bluetooth
     * adapter counts as off.
     */
    public void setBluetoothState(Context context){
    	boolean bBluetoothState;
    	if(!customdefprefer.contains("bluetoothState")){
    		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    		bBluetoothState = adapter != null && adapter.isEnabled();
    		customdefpreferedit.putBoolean("bluetoothState", bBluetoothState);
            customdefpreferedit.commit();
    	}else{
    		// On later calls the stored value is pushed to the adapter. setFlightModeState may
    		// just have forced this key to false, in which case Bluetooth is closed here.
    		if(customdefprefer.getBoolean("bluetoothState", false)){
    			bBluetoothState = true;
    			powerconsumptioncontrol.openBluetooth(context);
    		}else{
    			bBluetoothState = false;
    			powerconsumptioncontrol.closeBluetooth(context);
    		}
    	}
    	if(bBluetoothState){
    		setUserDefPicture(R.id.bluetooth_img, R.drawable.btn_bluetooth_on, context);
    	}else {
    		setUserDefPicture(R.id.bluetooth_img, R.drawable.btn_bluetooth_off, context);
    	}
    }
    
    /**
     * On the first run the caller's gpsStatus only chooses the icon. Nothing is stored and nothing
     * is sent, so getGpsState keeps returning false until a click writes the key. On later runs
     * the stored value is sent to the BatteryClient.
     */
    public void setGpsState(Context context, boolean gpsStatus){
    	boolean bGpsState;
    	if(!customdefprefer.contains("gpsState")){   		
    		bGpsState = gpsStatus;
    	}else{
    		if(customdefprefer.getBoolean("gpsState", false)){
    			bGpsState = true;
    		}else {
    			bGpsState = false;
    		}
    		batClient.setGpsStatus(bGpsState);
    	}
    	if(bGpsState){
    		setUserDefPicture(R.id.gps_img, R.drawable.gps_on, context);
    	}else{
    		setUserDefPicture(R.id.gps_img, R.drawable.gps_off, context);
    	}
    }
    
    public void setHapticFeedbackState(Context context){
    	boolean bHapticFeedbackState;
    	if(!customdefprefer.contains("hapticFeedbackState")){
    		bHapticFeedbackState = powerconsumptioncontrol.getHapticFeedback(context);
    		customdefpreferedit.putBoolean("hapticFeedbackState", bHapticFeedbackState);
            customdefpreferedit.commit();
    	}else{
    		if(customdefprefer.getBoolean("hapticFeedbackState", false)){
    			bHapticFeedbackState = true;
    			powerconsumptioncontrol.startHapticFeedback(context);
    		}else {
    			bHapticFeedbackState = false;
    			powerconsumptioncontrol.clrHapticFeedback(context);
    		}
    	}
    	if(bHapticFeedbackState){
    		setUserDefPicture(R.id.touchfeel_img, R.drawable.feel_on, context);
    	}else{
    		setUserDefPicture(R.id.touchfeel_img, R.drawable.feel_off, context);
    	}  	
    	
    }
    
    /**
     * The live airplane-mode state is read before anything else. On the first run it is only
     * recorded. Later, if the stored flag differs from the live state, the system is switched to
     * the stored flag. Entering airplane mode this way also marks Wi-Fi and Bluetooth off, both in
     * the file and on their icons. For example, stored true and system false call
     * changeAirPlaneMode(true) and show the flight icon as on.
     */
    public void setFlightModeState(Context context){
    	boolean mFlightState = powerconsumptioncontrol.getAirPlaneModeState(context);
    	if(!customdefprefer.contains("airplanemodestate")){
    		customdefpreferedit.putBoolean("airplanemodestate", mFlightState);
            customdefpreferedit.commit();
    	}else{
    		boolean cusAirstate = customdefprefer.getBoolean("airplanemodestate", false);
    		if(cusAirstate != mFlightState){
    			// Reset first, so that after a switch the icon follows the stored flag: off when
    			// leaving airplane mode, on when entering it.
    			mFlightState = false;
    			powerconsumptioncontrol.changeAirPlaneMode(context, cusAirstate);
    			if (cusAirstate){
    				mFlightState = true;
    				setUserDefPicture(R.id.bluetooth_img, R.drawable.btn_bluetooth_off, context);
    				setUserDefPicture(R.id.wifi_img, R.drawable.btn_wifi_off, context);
    				customdefpreferedit.putBoolean("wifistate", false);
    				customdefpreferedit.putBoolean("bluetoothState", false);
    				customdefpreferedit.commit();
    			}
    			
    		}
    	}
    	if(mFlightState){
    		setUserDefPicture(R.id.flight_img, R.drawable.btn_flight_on, context);
    	}else{
    		setUserDefPicture(R.id.flight_img, R.drawable.btn_flight_off, context);
    	}
    }
    
    /**
     * Reads and writes the master auto-sync flag for the user that owns this process, using the
     * same seed-then-apply pattern as the other toggles.
     */
    public void setSyncState(Context context){
    	boolean SynStateState;
    	if(!customdefprefer.contains("synchronousstate")){
    		UserHandle currentProfile = android.os.Process.myUserHandle();
    		SynStateState = ContentResolver.getMasterSyncAutomaticallyAsUser(currentProfile.getIdentifier());
    		customdefpreferedit.putBoolean("synchronousstate", SynStateState);
            customdefpreferedit.commit();
    	}else {
    		if(customdefprefer.getBoolean("synchronousstate", false)){
    			SynStateState = true;
    			ContentResolver.setMasterSyncAutomaticallyAsUser(true, android.os.Process.myUserHandle().getIdentifier());
    		}else {
    			SynStateState = false;
    			ContentResolver.setMasterSyncAutomaticallyAsUser(false, android.os.Process.myUserHandle().getIdentifier());
    		}
    	}
    	if(SynStateState){
    		setUserDefPicture(R.id.synchronous_img, R.drawable.synchronous_on, context);
    	}else{
    		setUserDefPicture(R.id.synchronous_img, R.drawable.synchronous_off, context);
    	}
    }

    /**
     * Seeds from the current rotation lock on the first run and applies the stored flag on later
     * runs.
     */
    public void setRotationLockState(Context context){
    	boolean bRotationLockState;
    	if(!customdefprefer.contains("rotationLockState")){
    		bRotationLockState = powerconsumptioncontrol.getRotationLock(context);
    		customdefpreferedit.putBoolean("rotationLockState", bRotationLockState);
            customdefpreferedit.commit();
    	}else{
    		if(customdefprefer.getBoolean("rotationLockState", false)){
    			bRotationLockState = true;
    			powerconsumptioncontrol.setRotationLock(context, true);
    		}else {
    			bRotationLockState = false;
    			powerconsumptioncontrol.setRotationLock(context, false);
    		}
    	}
    	if(bRotationLockState){
    		setUserDefPicture(R.id.rotation_img, R.drawable.rotation_on, context);
    	}else{
    		setUserDefPicture(R.id.rotation_img, R.drawable.rotation_off, context);
    	} 	
    	
    	
    	
    }

    /**
     * The getters read only the file, never the system. Their defaults differ: ring, data and GPS
     * fall back to false, while Wi-Fi, sync, vibrate, Bluetooth, haptic feedback and rotation fall
     * back to true. So the first click on a key that was never stored turns a default-true setting
     * off.
     */
    public boolean getRingState(Context context){
    	return customdefprefer.getBoolean("ringState", false);
    }
    
    public boolean getWifiState(Context context){
    	return customdefprefer.getBoolean("wifistate", true);
    }
    
	public boolean getSyncState(Context context){
	    return customdefprefer.getBoolean("synchronousstate", true);
	}
    
    public boolean getDatelinkState(Context context){
    	return customdefprefer.getBoolean("datalinkstate", false);
    }
    
    /**
     * Also caches the value in num before returning it.
     */
    public int getBrightState(){
    	num = customdefprefer.getInt("brightnessState", AUTO_BRIGHTNESS);
    	return num;
    }
    
    public boolean getVibrateState(){
    	return customdefprefer.getBoolean("vibrateState", true);
    }
    
    /**
     * Returns the stored seconds only when they equal one of the four constants; any other value
     * gives -1, which changeLockScreenState has no case for.
     */
    public int getLockScreenState(){
    	int lockScreenTime =-1;
    	switch(customdefprefer.getInt("lockState", AUTO_BRIGHTNESS)){
    		case TIME_15_SECONDS:
    			lockScreenTime = TIME_15_SECONDS;
    			break;
    		case TIME_30_SECONDS:
    			lockScreenTime = TIME_30_SECONDS;
    			break;
    		case TIME_1_MINUTE:
    			lockScreenTime = TIME_1_MINUTE;
    			break;
    		case TIME_2_MINUTE:
    			lockScreenTime = TIME_2_MINUTE;
    			break;
    	}
    	return lockScreenTime;
    }
    
    /*
     * Return stored bluetooth state
     */
    
    public boolean getBluetoothState(){
    	return customdefprefer.getBoolean("bluetoothState", true);
    }
    
    /*
     * Return stored HapticFeedback state
     */
    public boolean getHapticFeedbackState(){
    	return customdefprefer.getBoolean("hapticFeedbackState", true);
    }
    
    /*
     * Return stored GPS state
     */
    public boolean getGpsState(){
    	return customdefprefer.getBoolean("gpsState", false);
    }

    public boolean getRotationState(){
    	return customdefprefer.getBoolean("rotationLockState", true);
    }

    /**
     * The order matters. setFlightModeState runs after setWifiState, so Wi-Fi has already been
     * applied from the old key when airplane mode forces that key false. It runs before
     * setBluetoothState, which then reads the forced false and closes Bluetooth. The data change
     * from setDatelinkState lands about 2 s after the rest.
     */
    public void setUserDefMode(Context context, boolean gpsStatus, BatteryClient batClient){
    	setWifiState(context);
    	setFlightModeState(context);
    	setBluetoothState(context);
    	setRingState(context);
    	setDatelinkState(context, batClient);
    	setBrightState(context); 
    	setLockScreenState(context);
    	setVibrateState(context);
    	setGpsState(context, gpsStatus);
    	setHapticFeedbackState(context);
        setRotationLockState(context);
        setSyncState(context);
    }
  
    /**
     * The Context is cast to Activity and searched for each icon id, so it must be an Activity
     * whose current layout contains them; a missing id leaves a null view and the
     * setOnClickListener call fails. Each listener captures this Context for later change* calls.
     */
    public void initUserDefine(final Context context){

        syncIcon = (LinearLayout) ((Activity) context).findViewById(R.id.synchronous_icon);
        syncIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                changeSyncState(context);
            }
        });

    	wifiIcon = (LinearLayout) ((Activity) context).findViewById(R.id.wifi_icon);
    	wifiIcon.setOnClickListener(new View.OnClickListener() {     		
			@Override
    		public void onClick(View arg0) {	
    			changeWifiState(context);
    		}	 		
    	});
    	
    	datalinkIcon = (LinearLayout) ((Activity) context).findViewById(R.id.datalink_icon);
    	datalinkIcon.setOnClickListener(new View.OnClickListener() {     		
    		@Override
    		public void onClick(View arg0) {
                // The click is ignored when the last fetched subscription list has no usable
                // default data SIM, or when the stored airplane flag is true. The stored flag is
                // used here, not the live one.
                boolean datalinkenable = simEnable(subInfoList, context);
                boolean mFlightstatus = customdefprefer.getBoolean("airplanemodestate", false);
                if(datalinkenable && !mFlightstatus){
                    changeDatelinkState(context);
                }
    		}	 		
    	});
    	
    	screenlightIcon = (LinearLayout) ((Activity) context).findViewById(R.id.screenlight_icon);
    	screenlightIcon.setOnClickListener(new View.OnClickListener() {     		
    		@Override
    		public void onClick(View arg0) {	
    			changeScreenLightState(context);
    		}	 		
    	});
    	
    	timeScreenIcon = (LinearLayout) ((Activity) context).findViewById(R.id.timescreen_icon);
    	timeScreenIcon.setOnClickListener(new View.OnClickListener() {     		
    		@Override
    		public void onClick(View arg0) {	
    			changeLockScreenState(context);
    		}	 		
    	});
    	
    	ringIcon = (LinearLayout) ((Activity) context).findViewById(R.id.ring_icon);
    	ringIcon.setOnClickListener(new View.OnClickListener() {     		
    		@Override
    		public void onClick(View arg0) {	
    			changeRingState(context);
    		}	 		
    	});
    	
    	vibrationIcon = (LinearLayout) ((Activity) context).findViewById(R.id.vibration_icon);
    	vibrationIcon.setOnClickListener(new View.OnClickListener() {     		
    		@Override
    		public void onClick(View arg0) {	
    			changeVibrateState(context);
    		}	 		
    	});
    	
    	bluetoothIcon = (LinearLayout) ((Activity) context).findViewById(R.id.bluetooth_icon);
    	bluetoothIcon.setOnClickListener(new View.OnClickListener() {     		
    		@Override
    		public void onClick(View arg0) {	
    			changeBluetoothState(context);
    		}	 		
    	});
    	
    	gpsIcon = (LinearLayout) ((Activity) context).findViewById(R.id.gps_icon);
    	gpsIcon.setOnClickListener(new View.OnClickListener() {     		
    		@Override
    		public void onClick(View arg0) {	
    			changeGpsState(context);
    		}	 		
    	});
    	
    	touchFeelIcon = (LinearLayout) ((Activity) context).findViewById(R.id.touchfeel_icon);
    	touchFeelIcon.setOnClickListener(new View.OnClickListener() {     		
    		@Override
    		public void onClick(View arg0) {
    			changeHapticFeedbackState(context);
    		}	 		
    	});
        ratationIcon = (LinearLayout) ((Activity) context).findViewById(R.id.rotation_icon);
        ratationIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                changeRotationState(context);
            }
        });
    	flightIcon = (LinearLayout) ((Activity) context).findViewById(R.id.flight_icon);
    	flightIcon.setOnClickListener(new View.OnClickListener() {
    		@Override
    		public void onClick(View arg0) {
    			changeAirPlaneState(context);
    		}
    	});
    }
    /*
     * Judge sim is enable or not
     */
    private boolean simEnable(List<SubscriptionInfo> subInfoList, Context context){
    	boolean simEnable = false;
    	if(subInfoList != null){
	    	for(SubscriptionInfo subInfo:subInfoList){
	    		String backup = context.getResources().getString(R.string.no_service);
	    		int mSubId = SubscriptionManager.getDefaultDataSubscriptionId();
	    		if(subInfo.getSubscriptionId() == mSubId && !subInfo.getCarrierName().equals(backup)){
	    			simEnable = true;
	    		}
	    	}
    	}
    	return simEnable;
    }
    
    /**
     * Any exception, such as a non-Activity Context, a missing view or a missing drawable, is
     * logged and swallowed, so a failed icon update never stops the setting change around it.
     */
    public void setUserDefPicture(int viewId, int sourceId, Context context){
    	try {
			ImageView img = (ImageView)((Activity) context).findViewById(viewId);
			img.setImageDrawable(context.getResources().getDrawable(sourceId));
		} catch (Exception e) {
			Log.e(TAG, "Exception:"+e);
		}	
    }
    
    /**
     * Flips based on the stored flag, not the live radio state, then applies and persists the new
     * value.
     */
    public void changeWifiState(Context context){
		if (getWifiState(context)) {
			setUserDefPicture(R.id.wifi_img, R.drawable.btn_wifi_off, context);
		    powerconsumptioncontrol.closeWifi(context);
		    customdefpreferedit.putBoolean("wifistate", false);
		} else {
			setUserDefPicture(R.id.wifi_img, R.drawable.btn_wifi_on, context);
		    powerconsumptioncontrol.openWifi(context);
		    customdefpreferedit.putBoolean("wifistate", true);
		}
		customdefpreferedit.commit();
    }

    /**
     * The system receives !syn, which is the same value just put under "synchronousstate".
     */
    public void changeSyncState(Context context){
        boolean syn = getSyncState(context);
        if (syn) {
            setUserDefPicture(R.id.synchronous_img, R.drawable.synchronous_off, context);
            customdefpreferedit.putBoolean("synchronousstate", false);
        } else {
            setUserDefPicture(R.id.synchronous_img, R.drawable.synchronous_on, context);
            customdefpreferedit.putBoolean("synchronousstate", true);
        }
        ContentResolver.setMasterSyncAutomaticallyAsUser(!syn, android.os.Process.myUserHandle().getIdentifier());
        customdefpreferedit.commit();

    }

    /**
     * Uses the batClient field and switches data at once, without the 2000 ms delay that
     * setDatelinkState uses.
     */
    public void changeDatelinkState(Context context){
		if (getDatelinkState(context)) {
			setUserDefPicture(R.id.datalink_img, R.drawable.btn_apn_off, context);
			batClient.setDataEnabled(false);
		    customdefpreferedit.putBoolean("datalinkstate", false);
		} else {
			setUserDefPicture(R.id.datalink_img, R.drawable.btn_apn_on, context);
			batClient.setDataEnabled(true);
		    customdefpreferedit.putBoolean("datalinkstate", true);
		}
		customdefpreferedit.commit();
    }

    /**
     * Cycles the stored level -1 → 0 → 85 → 168 → 255 → -1. For example, a stored 85 shows the mid
     * icon and then applies and stores 168. A stored value outside these five matches no case, and
     * only the commit runs. The ImageView is used directly here, outside the try/catch of
     * setUserDefPicture.
     */
    public void changeScreenLightState(Context context){
    	ImageView screenlightImg = (ImageView) ((Activity) context).findViewById(R.id.screenlight_img);
    	switch(getBrightState()){
    		case AUTO_BRIGHTNESS:
    			screenlightImg.setImageDrawable(context.getResources().getDrawable(
    	    					R.drawable.btn_brightness_off));
    			powerconsumptioncontrol.setBrightnessStatus(context, 0);
    			customdefpreferedit.putInt("brightnessState", 0);
    			break;
    		case 0:
    			screenlightImg.setImageDrawable(context.getResources().getDrawable(
    	    					R.drawable.btn_brightness_low));
    			powerconsumptioncontrol.setBrightnessStatus(context, 85);
    			customdefpreferedit.putInt("brightnessState", 85);
    			break;
    		case 85:
    			screenlightImg.setImageDrawable(context.getResources().getDrawable(
    	    					R.drawable.btn_brightness_mid));
    			powerconsumptioncontrol.setBrightnessStatus(context, 168);
    			customdefpreferedit.putInt("brightnessState", 168);
    			break;
    		case 168:
    			screenlightImg.setImageDrawable(context.getResources().getDrawable(
    	    					R.drawable.btn_brightness_full));
    			powerconsumptioncontrol.setBrightnessStatus(context, 255);
    			customdefpreferedit.putInt("brightnessState", 255);
    			break;
    		case 255:
    			screenlightImg.setImageDrawable(context.getResources().getDrawable(
    	    					R.drawable.btn_brightness_auto));
    			powerconsumptioncontrol.setBrightnessStatus(context, AUTO_BRIGHTNESS);
    			customdefpreferedit.putInt("brightnessState", AUTO_BRIGHTNESS);
    			break;
    	}
		customdefpreferedit.commit();
    }

    /**
     * Cycles 15 → 30 → 60 → 120 → 15 seconds, passing milliseconds to the system; a 30 s entry,
     * for instance, applies 60000 ms and stores 60.
     */
    public void changeLockScreenState(Context context){
    	ImageView initLockImg = (ImageView) ((Activity) context).findViewById(R.id.timescreen_img);
    	switch(getLockScreenState()){
    		case TIME_15_SECONDS:
    			initLockImg.setImageDrawable(context.getResources().getDrawable(
    	    					R.drawable.btn_screen_30s));
    			powerconsumptioncontrol.setScreenOffTime(context, 30*1000);
    			customdefpreferedit.putInt("lockState", TIME_30_SECONDS);
    			break;
    		case TIME_30_SECONDS:
    			initLockImg.setImageDrawable(context.getResources().getDrawable(
    	    					R.drawable.btn_screen_1m));
    			powerconsumptioncontrol.setScreenOffTime(context, 60*1000);
    			customdefpreferedit.putInt("lockState", TIME_1_MINUTE);
    			break;
    		case TIME_1_MINUTE:
    			initLockImg.setImageDrawable(context.getResources().getDrawable(
    	    					R.drawable.btn_screen_2m));
    			powerconsumptioncontrol.setScreenOffTime(context, 120*1000);
    			customdefpreferedit.putInt("lockState", TIME_2_MINUTE);
    			break;
    		case TIME_2_MINUTE:
    			initLockImg.setImageDrawable(context.getResources().getDrawable(
    					R.drawable.btn_screen_15s));
    			powerconsumptioncontrol.setScreenOffTime(context, 15*1000);
    			customdefpreferedit.putInt("lockState", TIME_15_SECONDS);
    			break;
    	}
		customdefpreferedit.commit();
    }

    public void changeRingState(Context context){
		if (getRingState(context)) {
			setUserDefPicture(R.id.ring_img, R.drawable.btn_ring_off, context);
			powerconsumptioncontrol.closeRing(context);
			customdefpreferedit.putBoolean("ringState", false);
		} else {
			setUserDefPicture(R.id.ring_img, R.drawable.btn_ring_on, context);
		    powerconsumptioncontrol.openRing(context);
		    customdefpreferedit.putBoolean("ringState", true);
		}
		customdefpreferedit.commit();
    }

    /**
     * The stored ring flag, not the live ringer mode, chooses which audio calls are made. With
     * ring on, vibrate is toggled alongside the ringer. With ring off, turning vibrate off
     * silences the phone, and turning it on calls silent and then vibrate.
     */
    public void changeVibrateState(Context context){
    	boolean ringState = getRingState(context);
		if (getVibrateState()) {
			setUserDefPicture(R.id.vibration_img, R.drawable.btn_vibration_off, context);
			if(ringState) {
				powerconsumptioncontrol.closeVibrate(audio);
			}else {
				powerconsumptioncontrol.silent(context);
			}
			customdefpreferedit.putBoolean("vibrateState", false);
		} else {		
			if(ringState) {
				setUserDefPicture(R.id.vibration_img, R.drawable.btn_vibration_on, context);
				powerconsumptioncontrol.ringAndVibrate(audio, context);
			}else {
				setUserDefPicture(R.id.vibration_img, R.drawable.btn_vibration_on, context);
				powerconsumptioncontrol.silent(context);
				powerconsumptioncontrol.vibrate(audio);
			}
		    customdefpreferedit.putBoolean("vibrateState", true);
		}
		customdefpreferedit.commit();
    }

    public void changeBluetoothState(Context context){
		if (getBluetoothState()) {
			setUserDefPicture(R.id.bluetooth_img, R.drawable.btn_bluetooth_off, context);
			powerconsumptioncontrol.closeBluetooth(context);
			customdefpreferedit.putBoolean("bluetoothState", false);
		} else {		
			setUserDefPicture(R.id.bluetooth_img, R.drawable.btn_bluetooth_on, context);
			powerconsumptioncontrol.openBluetooth(context);
		    customdefpreferedit.putBoolean("bluetoothState", true);
		}
		customdefpreferedit.commit();
    }

    /**
     * The commit must come before getGpsState, because SharedPreferences edits are not visible to
     * reads until commit; the BatteryClient therefore receives the new value.
     */
    public void changeGpsState(Context context){
		if (getGpsState()) {
			setUserDefPicture(R.id.gps_img, R.drawable.gps_off, context);
			customdefpreferedit.putBoolean("gpsState", false);
		} else {		
			setUserDefPicture(R.id.gps_img, R.drawable.gps_on, context);
		    customdefpreferedit.putBoolean("gpsState", true);
		}
		customdefpreferedit.commit();
		batClient.setGpsStatus(getGpsState());
    }

    public void changeHapticFeedbackState(Context context){
		if (getHapticFeedbackState()) {
			setUserDefPicture(R.id.touchfeel_img, R.drawable.feel_off, context);
			powerconsumptioncontrol.clrHapticFeedback(context);
			customdefpreferedit.putBoolean("hapticFeedbackState", false);
		} else {		
			setUserDefPicture(R.id.touchfeel_img, R.drawable.feel_on, context);
			powerconsumptioncontrol.startHapticFeedback(context);
		    customdefpreferedit.putBoolean("hapticFeedbackState", true);
		}
		customdefpreferedit.commit();
    }

    public void changeRotationState(Context context){
        if (getRotationState()) {
            setUserDefPicture(R.id.rotation_img, R.drawable.rotation_off, context);
            powerconsumptioncontrol.setRotationLock(context, false);
            customdefpreferedit.putBoolean("rotationLockState", false);
        } else {
            setUserDefPicture(R.id.rotation_img, R.drawable.rotation_on, context);
            powerconsumptioncontrol.setRotationLock(context, true);
            customdefpreferedit.putBoolean("rotationLockState", true);
        }
        customdefpreferedit.commit();
    }

    /**
     * Decides from the live airplane-mode state, not the stored flag. Turning airplane mode on
     * also switches off data (only when stored on and a usable SIM exists), Bluetooth and Wi-Fi,
     * writing false for each. Turning it off restores none of them.
     */
    public void changeAirPlaneState(Context context){
    	boolean mFlightState = powerconsumptioncontrol.getAirPlaneModeState(context);
		if (mFlightState) {
			setUserDefPicture(R.id.flight_img, R.drawable.btn_flight_off, context);
			customdefpreferedit.putBoolean("airplanemodestate", false);
			powerconsumptioncontrol.changeAirPlaneMode(context, false);
		} else {
			setUserDefPicture(R.id.flight_img, R.drawable.btn_flight_on, context);
		    customdefpreferedit.putBoolean("airplanemodestate", true);
		    powerconsumptioncontrol.changeAirPlaneMode(context, true);
		    boolean mdatalinkenable = simEnable(subInfoList, context);
		    boolean mdatalinkstate =customdefprefer.getBoolean("datalinkstate", false);
			if(mdatalinkstate && mdatalinkenable){
				setUserDefPicture(R.id.datalink_img, R.drawable.btn_apn_off, context);
				batClient.setDataEnabled(false);
				customdefpreferedit.putBoolean("datalinkstate", false);
				// Persists the data change right away; the Bluetooth and Wi-Fi puts below are
				// written by the final commit.
				customdefpreferedit.commit();
			}
			if(getBluetoothState()){
				powerconsumptioncontrol.closeBluetooth(context);
				customdefpreferedit.putBoolean("bluetoothState", false);
				setUserDefPicture(R.id.bluetooth_img, R.drawable.btn_bluetooth_off, context);
			}
		    if(getWifiState(context)){
		    	powerconsumptioncontrol.closeWifi(context);
		    	customdefpreferedit.putBoolean("wifistate", false);
		    	setUserDefPicture(R.id.wifi_img, R.drawable.btn_wifi_off, context);
		    }
		}
		customdefpreferedit.commit();
    }
}
