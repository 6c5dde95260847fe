package com.syvovio.powersaving.service;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

/**
 * A helper bound by BatteryProcessService: it shares the foreground notification's id, so
 * stopping its own foreground state takes that notification away again.
 */
public class AssistService extends Service {

	public class LocalBinder extends Binder {
		public AssistService getService() {
			return AssistService.this;
		}
	}

	private final LocalBinder mBinder = new LocalBinder();

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}
}
