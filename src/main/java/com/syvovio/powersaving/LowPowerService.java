package com.syvovio.powersaving;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.IBinder;

import com.syvovio.powersaving.util.PowerConsumptionControl;

/**
 * Started service that listens for the app's com.syvovio.powersaving.PERCENT broadcast while it
 * runs. onCreate loads the preferences, a PowerConsumptionControl and the shared BatteryClient and
 * sets serviceEnabled. Each start registers the receiver and onDestroy unregisters it.
 */
public class LowPowerService extends Service {
	SharedPreferences prefs;
	int currentPercent = 0;
	BatteryClient powerData;
	PowerConsumptionControl powerControl;
	/**
	 * Static, so other code in the process can see that the service has been created.
	 */
	static Boolean serviceEnabled;
	
	public LowPowerService() {}
	
	private final BroadcastReceiver percentReceiver = new ServicePercentReceiver(this);
	
	@Override
	public IBinder onBind(Intent intent) {
		// Returns null, so clients cannot bind; the service is only started and stopped.
		return null;
	}
	
	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(){
		super.onCreate();
		prefs = getSharedPreferences("pwrsav", Context.MODE_PRIVATE);
		serviceEnabled = true;
		powerControl = new PowerConsumptionControl();
		powerData = BatteryClient.getInstance(getBaseContext(), null);
	}	
	
	@Override
	public void onDestroy(){
		super.onDestroy();
		unregisterReceiver(percentReceiver);
	}
	
	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
		IntentFilter percentIntentFilter = new IntentFilter();
		percentIntentFilter.addAction("com.syvovio.powersaving.PERCENT");
		registerReceiver(percentReceiver, percentIntentFilter);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		return super.onStartCommand(intent, flags, startId);
	}
}
