/*
 * Shows the CPU's core count, maximum frequency and each core's live frequency. onCreate fills up
 * to eight layout slots from CPUFreqSetting. While the activity is resumed, a task on a daemon
 * Timer reads all cores every 30 s and posts the array to mHandler, which updates the slots on the
 * main thread. Each resume schedules a new task and each pause cancels it; the Timer itself ends
 * in onDestroy.
 */
package com.syvovio.powersaving;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Timer;
import java.util.TimerTask;

public class CpuSetActivity extends Activity {
	com.syvovio.powersaving.view.CpuSetActivity.CPUFreqSetting cpuInfo;
	private int coreCount;
	private String maxHz;
	private View coreView;
	private TextView maxHzText;
	private ActionBar mActionBar;
	private Timer refreshTimer;
	private TimerTask refreshTask;
	
	/**
	 * Resolves a resource by name in this app's package, as cpu_3 for the third slot;
	 * getIdentifier returns 0 when no such name exists.
	 */
	final int getResourceId(String type, String name) {
		return getResources().getIdentifier(name, type, "com.syvovio.powersaving");
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		cpuInfo = new com.syvovio.powersaving.view.CpuSetActivity.CPUFreqSetting();
		refreshTimer = new Timer(true);
		setContentView(R.layout.p_cpu_setting);
		maxHzText = (TextView)findViewById(R.id.cpu_max_hz);
		mActionBar = getActionBar();
		if (mActionBar != null) {
			mActionBar.setDisplayShowCustomEnabled(true);
				LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	            View v = inflater.inflate(R.layout.title,null);
	            ActionBar.LayoutParams layout = new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT);
	            mActionBar.setCustomView(v, layout);  
	            TextView textView = (TextView) v.findViewById(R.id.title_text);
				textView.setText(R.string.cpu_lable);      	
			
		}
		LinearLayout backButtonLayout = (LinearLayout) findViewById(R.id.set_back);
		BackClickListener backButtonlistener5 = new BackClickListener(this);
		backButtonLayout.setOnClickListener(backButtonlistener5);
		coreCount = cpuInfo.getNumCores();
		maxHz = cpuInfo.getMaxFreq();
		// For one device model the maximum is fixed at 2002000 kHz, shown as 2002MHZ after the
		// division by 1000.
		if (Build.MODEL.equals("SyvovioX6")) {
			maxHz = String.valueOf(2002000);
		}
		maxHzText.setText(getString(R.string.cpu_max_hz) + Integer.valueOf(maxHz) / 1000 +"MHZ");
		// The layout provides slots cpu_1 to cpu_8: those above coreCount are hidden, and cores
		// beyond the eighth are not shown.
		for (int i = coreCount + 1; i <= 8; i++) {
			coreView = findViewById(getResourceId("id", "cpu_" + i));
			coreView.setVisibility(View.GONE);
        }
		// Every shown core starts at the maximum frequency until the first refresh replaces it.
		for (int i = 1; i <= coreCount && i <= 8; i++) {
			coreView = findViewById(getResourceId("id", "cpu_" + i));
			TextView core = (TextView)coreView.findViewById(R.id.core);
			TextView hz = (TextView)coreView.findViewById(R.id.hz);
			hz.setText(Integer.valueOf(maxHz) / 1000 +"MHZ");
			core.setText(getString(R.string.p_core_format)+i);
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		if (refreshTask != null) {
			refreshTask.cancel();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// A cancelled TimerTask cannot be scheduled again, so a fresh one is made on each resume;
		// delay 0 gives an immediate read, then one every 30000 ms.
		refreshTask = new CpuRefreshTask(this);
		refreshTimer.schedule(refreshTask, 0, 30000);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Cancelling ends the Timer's thread and it accepts no tasks afterwards, which suits an
		// activity that is finishing.
		refreshTimer.cancel();
	}

	/**
	 * Created while the activity is constructed on the main thread, so its messages are handled
	 * there and may touch views.
	 */
	Handler mHandler = new CpuSetHandler(this);

	static class BackClickListener implements View.OnClickListener {
		private final CpuSetActivity activity;

		BackClickListener(CpuSetActivity activity) {
			this.activity = activity;
		}

		public void onClick(View v) {
			activity.finish();
		}
	}

	/** Reads each core's current frequency off the main thread and hands it to mHandler. */
	static class CpuRefreshTask extends TimerTask {
		private final CpuSetActivity activity;

		CpuRefreshTask(CpuSetActivity activity) {
			this.activity = activity;
		}

		@Override
		public void run() {
			// The message has what 0 and carries the int array as obj, which the handler casts
			// back to int[].
			activity.mHandler.obtainMessage(0, activity.cpuInfo.getCpuStatus()).sendToTarget();
		}
	}

	/** Shows each core's frequency, or sleeping for 0 (offline or unreadable). */
	static class CpuSetHandler extends Handler {
		private final CpuSetActivity activity;

		CpuSetHandler(CpuSetActivity activity) {
			this.activity = activity;
		}

		@Override
		public void handleMessage(Message msg) {
			int[] freq = (int[]) msg.obj;
			// freq holds kHz per core in slot order, so 1500000 shows as 1500MHZ; entries past the
			// eighth are ignored.
			for (int i = 0; i < freq.length && i < 8; i++) {
				View core = activity.findViewById(activity.getResourceId("id", "cpu_" + (i + 1)));
				TextView hz = (TextView) core.findViewById(R.id.hz);
				TextView img = (TextView) core.findViewById(R.id.cpu_img);
				if (freq[i] == 0) {
					hz.setText(R.string.cpu_sleep);
					img.setBackgroundResource(R.drawable.cpu_sleep);
				} else {
					hz.setText(freq[i] / 1000 + "MHZ");
					img.setBackgroundResource(R.drawable.cpu_live);
				}
			}
		}
	}
}
