/*
 * Schedules the daily start and end of a timed mode and answers whether the current moment lies
 * inside that window. The four times (hour and minute of the start, hour and minute of the end)
 * are read from the "data" preferences by getInTime, and each public method reloads them first.
 * setInTimeMode and setOutTimeMode each set a wake-up alarm that broadcasts this package's INTIME
 * or OUTTIME action at the next occurrence of the stored time. getStatus compares the current time
 * with today's window and handles windows that pass midnight.
 */
package com.syvovio.powersaving;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.Calendar;

public class TimePicker {
	private final String TAG = "TimePicker";
	private int inTimeHour;
	private int inTimeMin;
	private int outTimeHour;
	private int outTimeMin;

	private SharedPreferences sharedata;

	/**
	 * 初始化函数，主要用来初始化ShardPrederence
	 * */
	
	public TimePicker(Context context) {
		sharedata = context.getSharedPreferences("data", Context.MODE_PRIVATE);
	}



	/**
	 * The startState value travels as the "startstate" extra, so the receiver of INTIME gets it
	 * back.
	 */
	public void setInTimeMode(Context context,int startState) {

		Calendar today = Calendar.getInstance();

		int todayHour = 0;
		int todayMinute = 0;

		Intent intentPower=new Intent();
		intentPower.setAction("com.syvovio.powersaving.INTIME").setPackage("com.syvovio.powersaving");
		intentPower.putExtra("startstate", startState);
		intentPower.putExtra("mode", "intime");


		// FLAG_UPDATE_CURRENT with request code 0 reuses the same PendingIntent for this action
		// and refreshes its extras. Setting the alarm again then replaces the earlier INTIME alarm
		// instead of adding a second one.
		PendingIntent inTimeSender = PendingIntent.getBroadcast(context, 0,
				intentPower, PendingIntent.FLAG_UPDATE_CURRENT);

		today.setTimeInMillis(System.currentTimeMillis());

		getInTime();

		todayHour = today.get(Calendar.HOUR_OF_DAY);
		todayMinute = today.get(Calendar.MINUTE);

		// A stored time at or before the current minute belongs to tomorrow. For example, at 22:30
		// a start of 07:00 rolls one day ahead, while 23:00 stays today. The day is added before
		// the hour and minute are set, so the result is tomorrow at 07:00:00.000.
		if (inTimeHour < todayHour
				|| (inTimeHour == todayHour && inTimeMin <= todayMinute)) {
			today.add(Calendar.DAY_OF_YEAR, 1);
		}
		today.set(Calendar.MINUTE, inTimeMin);
		today.set(Calendar.HOUR_OF_DAY, inTimeHour);
		today.set(Calendar.SECOND, 0);
		today.set(Calendar.MILLISECOND, 0);

		AlarmManager alarmManager = (AlarmManager) context
				.getSystemService(Context.ALARM_SERVICE);

		alarmManager.set(AlarmManager.RTC_WAKEUP,
				today.getTimeInMillis(), inTimeSender);

	}


	public void setOutTimeMode(Context context,int stopState) {

		Calendar today = Calendar.getInstance();

		int todayHour = 0;
		int todayMinute = 0;

		Intent intentPower=new Intent();
		intentPower.setAction("com.syvovio.powersaving.OUTTIME").setPackage("com.syvovio.powersaving");
		// The receiver gets the stop state under the key "stopsta".
		intentPower.putExtra("stopsta", stopState);
		intentPower.putExtra("mode", "outtime");

		PendingIntent outTimeSender = PendingIntent.getBroadcast(context, 0,
				intentPower, PendingIntent.FLAG_UPDATE_CURRENT);

		today.setTimeInMillis(System.currentTimeMillis());

		// getInTime loads all four stored values, so outTimeHour and outTimeMin are current here
		// too.
		getInTime();

		todayHour = today.get(Calendar.HOUR_OF_DAY);
		todayMinute = today.get(Calendar.MINUTE);

		if (outTimeHour < todayHour
				|| (outTimeHour == todayHour && outTimeMin <= todayMinute)) {
			today.add(Calendar.DAY_OF_YEAR, 1);
		}
		today.set(Calendar.MINUTE, outTimeMin);
		today.set(Calendar.HOUR_OF_DAY, outTimeHour);
		today.set(Calendar.SECOND, 0);
		today.set(Calendar.MILLISECOND, 0);

		AlarmManager alarmManager = (AlarmManager) context
				.getSystemService(Context.ALARM_SERVICE);

		alarmManager.set(AlarmManager.RTC_WAKEUP,
				today.getTimeInMillis(), outTimeSender);
	}



	// 得到设定的进入和退出时间
	public void getInTime() {
		inTimeMin = sharedata.getInt("inTimeMin", 0);
		inTimeHour = sharedata.getInt("inTimeHour", 0);
		outTimeMin = sharedata.getInt("outTimeMin", 0);
		outTimeHour = sharedata.getInt("outTimeHour", 0);
	}

	public Boolean getStatus(Context context) {
		
		getInTime();
		
		Calendar selectTime1 = Calendar.getInstance();

		selectTime1.setTimeInMillis(System.currentTimeMillis());
		selectTime1.set(Calendar.MINUTE, inTimeMin);
		selectTime1.set(Calendar.HOUR_OF_DAY, inTimeHour);
		selectTime1.set(Calendar.SECOND, 0);
		selectTime1.set(Calendar.MILLISECOND, 0);

		long timestart = selectTime1.getTimeInMillis();

		Calendar selectTime2 = Calendar.getInstance();

		selectTime2.setTimeInMillis(System.currentTimeMillis());
		selectTime2.set(Calendar.MINUTE, outTimeMin);
		selectTime2.set(Calendar.HOUR_OF_DAY, outTimeHour);
		selectTime2.set(Calendar.SECOND, 0);
		selectTime2.set(Calendar.MILLISECOND, 0);

		long timeEnd = selectTime2.getTimeInMillis();

		long currentTime = System.currentTimeMillis();

		// A start later than the end on the same day means the window passes midnight. With a
		// window of 22:00–06:00, a time of 03:00 moves the start to yesterday at 22:00 and falls
		// inside. At 23:00 the end moves to tomorrow at 06:00, and the time is inside. At 12:00
		// the end also moves to tomorrow, but 12:00 is before 22:00, so the result is false.
		if (timestart > timeEnd) {
			if (currentTime < timeEnd) {
				// 跨天时段且当前在结束时间之前：开始时间属于前一天
				selectTime1.add(Calendar.DAY_OF_YEAR, -1);
				timestart = selectTime1.getTimeInMillis();
			} else {
				// The current time is at or after today's end, so the window closes tomorrow.
				selectTime2.add(Calendar.DAY_OF_YEAR, 1);
				timeEnd = selectTime2.getTimeInMillis();
			}
		}

		// Both bounds are strict, so the exact start millisecond returns false. If the start
		// equals the end, the result is always false.
		if(timestart < currentTime && timeEnd > currentTime){
			
			return true;
		}else{
			return false;
		}
	

		
	}

}
