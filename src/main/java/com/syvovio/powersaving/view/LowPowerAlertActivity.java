package com.syvovio.powersaving.view;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;

import com.syvovio.powersaving.BatteryClient;
import com.syvovio.powersaving.R;
import com.syvovio.powersaving.util.PowerConsumptionControl;

/**
 * lowpower calls setLonglongMode and then closes. dismiss only closes.
 */
public class LowPowerAlertActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.low_power_alert);
		// Created once in onCreate and shared with the click handler.
		final BatteryClient batClient = BatteryClient.getInstance(getBaseContext(), null);
		final PowerConsumptionControl mPowerControl = new PowerConsumptionControl();
		findViewById(R.id.lowpower).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				mPowerControl.setLonglongMode(getBaseContext(), batClient);
				finish();
			}
		});
		findViewById(R.id.dismiss).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
}
