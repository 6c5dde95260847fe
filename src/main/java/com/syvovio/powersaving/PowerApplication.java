/*
 * Application subclass that runs the shared logcat helper for the process lifetime and records
 * whether the screen is small.
 */
package com.syvovio.powersaving;

import android.app.Application;

public class PowerApplication extends Application {
	public Boolean bSmallScreen = false;

	@Override
	public void onCreate() {
		super.onCreate();

		LogcatHelper.getInstance(this).start();
		int heightPx = getResources().getDisplayMetrics().heightPixels;
		int widthPx = getResources().getDisplayMetrics().widthPixels;
		// Both dimensions must be within 320 by 240 pixels; otherwise bSmallScreen stays false.
		if (heightPx <= 320 && widthPx <= 240) {
			bSmallScreen = true;
		}
	}

	@Override
	public void onTerminate() {
		super.onTerminate();

		LogcatHelper.getInstance(this).stop();
	}

	@Override
	public void onTrimMemory(int level) {
		super.onTrimMemory(level);
	}
}
