/*
 * Runs logcat, filtered to this process's id, on a background thread and appends each line it
 * prints to a log file in the app's files directory. A single shared instance owns at most one
 * such thread at a time. stop also destroys the logcat process, so a thread blocked waiting for
 * output can end.
 */
package com.syvovio.powersaving;

import android.content.Context;
import android.os.Process;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * Copies this process's log lines from logcat into files/log/powersaving.log.
 */
public class LogcatHelper {
	private static final String TAG = "LogcatHelper";
	private static LogcatHelper instance = null;
	private final File mLogFile;
	private LogDumper mLogDumper = null;

	private LogcatHelper(Context context) {
		File dir = new File(context.getFilesDir(), "log");
		dir.mkdirs();
		mLogFile = new File(dir, "powersaving.log");
	}

	public static synchronized LogcatHelper getInstance(Context context) {
		if (instance == null) {
			// The first caller's context fixes the file's location; later contexts are ignored.
			instance = new LogcatHelper(context);
		}
		return instance;
	}

	public void start() {
		// A second start while a thread runs does nothing.
		if (mLogDumper == null) {
			mLogDumper = new LogDumper(String.valueOf(Process.myPid()));
			mLogDumper.start();
		}
	}

	public void stop() {
		if (mLogDumper != null) {
			mLogDumper.stopLogs();
			mLogDumper = null;
		}
	}

	private class LogDumper extends Thread {
		private final String mPid;
		/**
		 * Volatile so the loop sees the flag that stop sets from another thread.
		 */
		private volatile boolean mRunning = true;
		private java.lang.Process mLogcatProc;

		LogDumper(String pid) {
			mPid = pid;
		}

		void stopLogs() {
			mRunning = false;
			if (mLogcatProc != null) {
				mLogcatProc.destroy();
			}
		}

		@Override
		public void run() {
			// Opened in append mode, so lines from earlier runs are kept.
			try (FileOutputStream out = new FileOutputStream(mLogFile, true)) {
				mLogcatProc = Runtime.getRuntime().exec(new String[] {"logcat", "-v", "time", "--pid", mPid});
				BufferedReader reader = new BufferedReader(new InputStreamReader(mLogcatProc.getInputStream()));
				String line;
				while (mRunning && (line = reader.readLine()) != null) {
					out.write((line + "\n").getBytes());
				}
			} catch (IOException e) {
				Log.e(TAG, "logcat: " + e);
			}
		}
	}
}
