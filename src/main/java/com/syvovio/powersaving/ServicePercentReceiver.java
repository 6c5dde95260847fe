package com.syvovio.powersaving;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.syvovio.powersaving.view.LowPowerAlertActivity;

/**
 * LowPowerService's PERCENT receiver. With "LowPowerSave" on, the level falling to
 * LOW_PERCENT or below opens the low-battery alert, once per fall: it shows again only after the
 * level has been above LOW_PERCENT.
 */
class ServicePercentReceiver extends BroadcastReceiver {
	static final int LOW_PERCENT = 20;
	private final LowPowerService service;

	ServicePercentReceiver(LowPowerService service) {
		this.service = service;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		int previous = service.currentPercent;
		service.currentPercent = service.powerData.getPercent();
		if (!service.prefs.getBoolean("LowPowerSave", false)) {
			return;
		}
		if (service.currentPercent <= LOW_PERCENT && (previous == 0 || previous > LOW_PERCENT)) {
			Intent alert = new Intent(context, LowPowerAlertActivity.class);
			alert.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(alert);
		}
	}
}
