/*
 * Receives system and app broadcasts and turns each into a start command for one of two services,
 * tagging the service intent with an "action" extra that names the trigger. The percent alarm
 * re-arms itself: it resets the percent state, hands the alarm to BatteryAlarmService and then
 * schedules the next alarm through PowerConsumptionControl. Power connect goes to
 * BatteryAlarmService and power disconnect clears "firstfulltime" in the "pwrsav" preferences.
 * User-present, boot and the switch-state action go to BatteryProcessService, and every other
 * action is forwarded with its "mode" extra as a time-window switch.
 */
package com.syvovio.powersaving;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import com.syvovio.powersaving.service.BatteryAlarmService;
import com.syvovio.powersaving.service.BatteryProcessService;
import com.syvovio.powersaving.util.PowerConsumptionControl;

public class AlarmReceiver extends BroadcastReceiver {
	private static final String TAG = "AlarmReceiver";
	private static final String ALARM_PERCENT_ACTION = "com.syvovio.powersaving.alarmforpecent";
	private SharedPreferences mPreference;
    private SharedPreferences.Editor mPrefEditor;
    private PowerConsumptionControl mPowerConsumptionControl;
	
    private Intent serviceIntent = null;

	@Override
	public void onReceive(Context context, Intent intent) {
		Log.e(TAG, "Intent:" + intent.getAction());
		// The preferences, editor and control object are rebuilt on every call, so nothing from an
		// earlier broadcast is reused.
		mPreference = context.getSharedPreferences("pwrsav",Context.MODE_PRIVATE);
        mPrefEditor = mPreference.edit();
        mPowerConsumptionControl = new PowerConsumptionControl();

		if (ALARM_PERCENT_ACTION.equals(intent.getAction())) {
			Log.e(TAG, "alarmforpecent");
			// initPercent runs before the service is started and setPercentAlarm after it, so the
			// next alarm is armed only after this one has been handed off.
			mPowerConsumptionControl.initPercent(context);
			Intent alarmIntent = new Intent(context, BatteryAlarmService.class);
			alarmIntent.putExtra("action", "alarm_percent");			
			context.startService(alarmIntent);
			mPowerConsumptionControl.setPercentAlarm(context);
		} else if (Intent.ACTION_POWER_CONNECTED.equals(intent.getAction())) {
			Log.e(TAG, "ACTION_POWER_CONNECTED");
			Intent powerintent = new Intent(context,BatteryAlarmService.class);			
			powerintent.putExtra("action", "power_connected");			
			context.startService(powerintent);
			mPrefEditor.commit();
		}else if (Intent.ACTION_POWER_DISCONNECTED.equals(intent.getAction())) {
			Log.e(TAG, "ACTION_POWER_DISCONNECTED");
			// Only the disconnect branch removes this key; commit writes the change synchronously.
			mPrefEditor.remove("firstfulltime");
			mPrefEditor.commit();
		} else if (Intent.ACTION_USER_PRESENT.equals(intent.getAction())) {
			serviceIntent = new Intent(context, BatteryProcessService.class);
			serviceIntent.putExtra("action", "action_user_present");
			context.startService(serviceIntent);
		} else {
			// This branch needs a non-null action, because getAction() is dereferenced directly.
			boolean bootCompleteState = intent.getAction().equals(
					Intent.ACTION_BOOT_COMPLETED);
			boolean switchnowstate = intent.getAction().equals(
					"com.syvovio.powersaving.SWITCHNOWSTATE");
			if (bootCompleteState) {
				serviceIntent = new Intent(context,
						BatteryProcessService.class);
				serviceIntent.putExtra("action", "bootCompleteState");
				context.startService(serviceIntent);
			} else if (switchnowstate) {
				serviceIntent = new Intent(context,
						BatteryProcessService.class);
				serviceIntent.putExtra("action", "switchnowstate");
				context.startService(serviceIntent);
			} else if (!bootCompleteState && !switchnowstate) {// any other action: switch by the "mode" extra
				String mode = intent.getStringExtra("mode");
				serviceIntent = new Intent(context,
						BatteryProcessService.class);
				serviceIntent.putExtra("action", "switch_intime_outtime");
				serviceIntent.putExtra("mode", mode);
				context.startService(serviceIntent);
			}
		}				
	}

}
