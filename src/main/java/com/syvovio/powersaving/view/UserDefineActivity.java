/*
 * Shows the userdefine layout without a title bar and hands setup to UserDefineMode. That object
 * is built with the BatteryClient instance and gets the gpsStatus flag from the launching intent.
 */
package com.syvovio.powersaving.view;

import android.app.Activity;
import android.os.Bundle;
import android.view.Window;

import com.syvovio.powersaving.BatteryClient;
import com.syvovio.powersaving.R;
import com.syvovio.powersaving.UserDefineMode;

public class UserDefineActivity extends Activity {
	
	/* 用户自定义模式控制类 */
	private UserDefineMode mUserDefineMode;
	/*BatteryManager Client*/
	private BatteryClient batClient;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);	
		setContentView(R.layout.userdefine);
		// getExtras must be non-null here, so the launching intent has to carry extras; a missing
		// "gpsStatus" key reads as false.
		boolean gpsStatus = this.getIntent().getExtras().getBoolean("gpsStatus");
		batClient=BatteryClient.getInstance(this.getBaseContext(),null);
		mUserDefineMode = new UserDefineMode(this, batClient);
		mUserDefineMode.initUserDefine(this);
		mUserDefineMode.setUserDefMode(this, gpsStatus, batClient);		
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}	
}
