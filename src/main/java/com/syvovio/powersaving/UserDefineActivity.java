/*
 * Shows a screen with no title bar, reads the boolean extra "gpsStatus" from the launching intent,
 * and hands it, with the BatteryClient from getInstance, to a UserDefineMode controller that sets
 * up the screen.
 */
package com.syvovio.powersaving;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;

public class UserDefineActivity extends Activity {

	private UserDefineMode userDefineController;
	private BatteryClient gpsManager;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// requestWindowFeature has to run before setContentView, or the platform throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.userdefine);
		
		
		Intent intent = getIntent();
		// getExtras() returns null when the intent carries no extras, so a launch without them
		// fails here; a missing key reads as false.
		boolean gpsStatus = intent.getExtras().getBoolean("gpsStatus");

		gpsManager = BatteryClient.getInstance(getBaseContext(), null);
		
		userDefineController = new UserDefineMode(this, gpsManager);

		userDefineController.initUserDefine(this);
		userDefineController.setUserDefMode(this, gpsStatus,gpsManager);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

}
