/*
 * Shows each CPU core's current frequency and shows cores reading 0 as asleep. onCreate counts the
 * cores, reads the maximum frequency once and hides the unused rows of the eight cpu_N rows.
 * Between onResume and onPause, a daemon Timer polls sysfs every 30 seconds through CPUFreqSetting
 * and posts the array to a Handler that updates the rows on the UI thread. getNumCores must run
 * before getCpuStatus, which sizes its array from the stored count.
 */
package com.syvovio.powersaving.view;

import android.app.ActionBar;
import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.syvovio.powersaving.R;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Pattern;

/**************************
 * 显示各cpu核心当前频率的界面
 **************************/

public class CpuSetActivity extends Activity {

	private final static int TOTAL_CORE = 8;
	private TextView mCpuMaxHz;
	private View mCpuView;
	private ActionBar mActionBar;
	private int mCpuNumCores;
	private String mCpuMaxFreq;
	private CPUFreqSetting mCPUFreqSetting;
	private TimerTask mTask;
	private Timer mTimer;
	private static final boolean bIfShowLog = true;
	
	/**
	 * Created on the UI thread, so messages posted from the timer thread are handled there and may
	 * touch views.
	 */
	private Handler mHandler = new Handler() {
		
		@Override
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			int[] cpuFreq = msg.getData().getIntArray("cpuFreq");
			// Row ids are 1-based (cpu_1 shows core 0); the loop stops at the array length or
			// eight, whichever is smaller.
			for (int j = 1; j <= cpuFreq.length && j <= TOTAL_CORE; j++) {
				String cpuId = "cpu_" + j;
				View cpuView = findViewById(getResouceID("id", cpuId));
				//在某个视图上查找
				TextView mHz = (TextView) cpuView.findViewById(R.id.hz);
				TextView mimg = (TextView) cpuView.findViewById(R.id.cpu_img);
				if (cpuFreq[j - 1] == 0) {
					mHz.setText(R.string.cpu_sleep);
					mimg.setBackgroundResource(R.drawable.cpu_sleep);
				}else{
					// Frequencies are read in kHz, e.g. 1800000 shows as "1800MHz".
					mHz.setText(cpuFreq[j - 1] / 1000 + "MHz");
					mimg.setBackgroundResource(R.drawable.cpu_live);
				}
			}

		};
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mCPUFreqSetting = new CPUFreqSetting();
		// A daemon timer does not keep the process alive; it is cancelled in onDestroy.
		mTimer = new Timer(true);
		setContentView(R.layout.p_cpu_setting);
		mCpuMaxHz = (TextView) findViewById(R.id.cpu_max_hz);
		mActionBar = this.getActionBar();
		if (mActionBar != null) {
			mActionBar.setDisplayShowCustomEnabled(true);
			LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
			View v = inflater.inflate(R.layout.title, null);
			ActionBar.LayoutParams layout = new ActionBar.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.MATCH_PARENT);
			mActionBar.setCustomView(v, layout);
			TextView title = (TextView) v.findViewById(R.id.title_text);
			title.setText(R.string.cpu_lable);
		}
		LinearLayout mSetting_back = (LinearLayout) this.findViewById(R.id.set_back);
		mSetting_back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				finish();
			}
		});

		mCpuNumCores = mCPUFreqSetting.getNumCores();
		
		mCpuMaxFreq= mCPUFreqSetting.getMaxFreq();
		//针对6的特殊处理
		//最大应该是2002000
		if (Build.MODEL.equals("SyvovioX6")) {
			mCpuMaxFreq="2002000";
		}
		// getMaxFreq returns "0" when its read fails, so the label then shows 0MHz rather than
		// failing to parse.
		mCpuMaxHz.setText(getString(R.string.cpu_max_hz) + Integer.valueOf(mCpuMaxFreq) / 1000 + "MHz");
		//hide the views of cores that don't exist
		for (int i = mCpuNumCores+1; i <= TOTAL_CORE; i++) {
			// For example, with 4 cores the rows cpu_5..cpu_8 are set GONE.
			String cpuId = "cpu_" + i;
			mCpuView = findViewById(getResouceID("id", cpuId));
			mCpuView.setVisibility(View.GONE);
	
		}
		for (int i = 1; i <= mCpuNumCores && i <= TOTAL_CORE; i++) {
			String cpuId = "cpu_" + i;
			mCpuView = findViewById(getResouceID("id", cpuId));
			TextView mCore = (TextView) mCpuView.findViewById(R.id.core);
			TextView mHz = (TextView) mCpuView.findViewById(R.id.hz);
			// Each row shows the maximum frequency until the first poll replaces it.
			mHz.setText(Integer.valueOf(mCpuMaxFreq) / 1000 + "MHz");
			mCore.setText(getString(R.string.p_core_format) + i);
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// A fresh task is built on each resume because a cancelled TimerTask cannot be scheduled
		// again.
		mTask = new TimerTask() {
			
			@Override
			public void run() {
				int[] cpuFreq = mCPUFreqSetting.getCpuStatus();
				Message message = new Message();
				Bundle bundle = new Bundle();
				bundle.putIntArray("cpuFreq", cpuFreq);
				message.setData(bundle);
				mHandler.sendMessage(message);
			}
		};
		// The first poll runs at once, then every 30 000 ms.
		mTimer.schedule(mTask, 0, 30*1000);
	}
	
	private int getResouceID(String type, String id) {
		// Resolves a view id by name in this package's resources; getIdentifier returns 0 when no
		// such name exists.
		return getResources().getIdentifier(id, type, "com.syvovio.powersaving");
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Cancels only this task; the Timer itself stays alive for the next onResume.
		if (mTask != null) {
			mTask.cancel();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		mTimer.cancel();
	}

	public static class CPUFreqSetting {
		final private String TAG = "CPUFreqSetting";
		private int mCpuNumCores;
		private final String cpuFreqPath = "/sys/devices/system/cpu/cpu0/cpufreq";
		private final String cpuPath = "/sys/devices/system/cpu";
		private int[] cpuFreq;

		/**
		 * Counts only directories named cpu0 to cpu9, so at most 10 cores are counted; if the
		 * listing fails, the count falls back to 1.
		 */
		public int getNumCores() {
			try {
				File dir = new File(cpuPath);
				/*
				 * 只匹配cpu0到cpu9这样的核心目录
				 */
				class CpuFilter implements FileFilter {
					@Override
					public boolean accept(File pathname) {
						return Pattern.matches("cpu[0-9]", pathname.getName());
					}
				}
				File[] files = dir.listFiles(new CpuFilter());
				mCpuNumCores = files.length;
			} catch (Exception e) {
				if (bIfShowLog) {
					e.printStackTrace();
				}
				mCpuNumCores = 1;
			}
			return mCpuNumCores;

		}

		/**
		 * For each core, reads its online flag and, when it is 1, its current frequency. Any
		 * failure records 0 for that core, for example a missing file, or no output making the
		 * number parse throw.
		 */
		public int[] getCpuStatus() {
			cpuFreq = new int[mCpuNumCores];
			for (int i = 0; i < mCpuNumCores; i++) {
				try {
					Process process = Runtime.getRuntime().exec("cat /sys/devices/system/cpu/cpu" + i + "/online");
					DataInputStream is = new DataInputStream(process.getInputStream());
					String line = is.readLine();
					process.destroy();
					if (Integer.valueOf(line) == 1) {
						process = Runtime.getRuntime().exec(
								"cat /sys/devices/system/cpu/cpu" + i + "/cpufreq/scaling_cur_freq");
						is = new DataInputStream(process.getInputStream());
						line = is.readLine();
						process.destroy();
						if (!line.equals(null)) {
							cpuFreq[i] = Integer.valueOf(line);
						} else {
							cpuFreq[i] = 0;
						}
					} else {
						cpuFreq[i] = 0;
					}

				} catch (Exception e) {
					cpuFreq[i] = 0;
					if (bIfShowLog) {
						e.printStackTrace();
					}
				}

			}
			return cpuFreq;
		}

		/**
		 * Reads core 0's hardware maximum frequency by running cat on its sysfs file.
		 */
		public String getMaxFreq() {
			String line = "";
			try {
				//读取到的是cpuinfo_max_freq
				Process process = Runtime.getRuntime().exec("cat /sys/devices/system/cpu/cpu0/cpufreq/cpuinfo_max_freq");
				DataInputStream is = new DataInputStream(process.getInputStream());
				line = is.readLine();
				process.destroy();
			} catch (IOException e) {
				e.printStackTrace();
			}
			// Gives 0 when the read fails or yields no line.
			return line == null || line.isEmpty() ? "0" : line;
		}

	}
}
