/*
 * Reads the saved settings when a broadcast arrives and acts on them in order. If the auto
 * screen-on flag is off, it does nothing. If pause-at-sleep is on, it loads the sleep window and
 * schedules two daily repeating alarms aimed at AlarmReceiver, one to stop and one to start
 * ScreenOnService. If auto start is on, it starts the service at once.
 */
package com.telrivia.autoscreenon;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.util.Calendar;

public class AutoStartReceiver extends BroadcastReceiver{
	final static String TAG = "OMD";
	/**
	 * 86,400,000 ms, the repeat interval for both alarms.
	 */
	final static int ONE_DAY = 60 * 60 * 24 * 1000;

	/**
	 * Fallbacks of 23:00 to 07:00, the same defaults used when the settings are read.
	 */
	private int mStartSleepTimeHour = 23;
	private int mStartSleepTimeMinute = 0;
	private int mStopSleepTimeHour = 7;
	private int mStopSleepTimeMinute = 0;
	
	private Intent mStartIntent;
	private Intent mStopIntent;
	private Context mContext;
	
	@Override
	public void onReceive(Context context, Intent intent) {

		ScreenApp.getInstance();
		mContext = context;
		boolean bAutoStart = ScreenApp.prefs.getBoolean(
				ScreenApp.AUTO_SCREEN_ON_KEY, true);
		if (bAutoStart != true){
			return ;
		}
		if (ScreenApp.prefs.getBoolean(ScreenApp.AUTO_PAUSE_AT_SLEEP_KEY, false)) {

			// get the extend setting
			mStartSleepTimeHour  = ScreenApp.prefs.getInt(ScreenApp.START_TIMR_HOUR_KEY, 23);
			mStartSleepTimeMinute = ScreenApp.prefs.getInt(ScreenApp.START_TIME_MINUTE_KEY, 0);
			mStopSleepTimeHour = ScreenApp.prefs.getInt(ScreenApp.STOP_TIMR_HOUR_KEY, 7);
			mStopSleepTimeMinute = ScreenApp.prefs.getInt(ScreenApp.STOP_TIME_MINUTE_KEY, 0);	
			
			mStartIntent = new Intent(context, AlarmReceiver.class);
			mStartIntent.setAction(AlarmReceiver.START);
			mStopIntent = new Intent(context, AlarmReceiver.class);
			mStopIntent.setAction(AlarmReceiver.STOP);
			setStartAndStopTime();
		}
		if (ScreenApp.prefs.getBoolean(ScreenApp.AUTO_START_KEY, true)) {
			Intent i = new Intent(context, ScreenOnService.class);
			context.startService(i);
		}
	}

	private void setStartAndStopTime()
	{
		// The sleep start time fires STOP and the sleep end time fires START, so the service is
		// off during the sleep window.
		setTime(mStartSleepTimeHour, mStartSleepTimeMinute, mStopIntent);
		setTime(mStopSleepTimeHour, mStopSleepTimeMinute, mStartIntent);
	}
	private void setTime(int hour, int minute, Intent intent)
	{
		Calendar c = Calendar.getInstance();
		c.set(Calendar.HOUR_OF_DAY, hour);
		c.set(Calendar.MINUTE, minute);
		c.set(Calendar.SECOND, 0);

		// 如果已经过了   那么设置第二天的时间
		if (c.compareTo(Calendar.getInstance()) < 0) {
			c.add(Calendar.DATE, 1);
		}
		Log.i(TAG, "Set next time = " + c.getTime().toLocaleString());
		// The two intents differ only by action, which keeps their PendingIntents distinct despite
		// the shared request code 0; running this again replaces each alarm instead of adding
		// another.
		PendingIntent pi = PendingIntent.getBroadcast(mContext, 0, intent, 0);
		AlarmManager am = (AlarmManager) mContext
				.getSystemService(Context.ALARM_SERVICE);
		// RTC_WAKEUP fires at wall-clock time even while the device sleeps.
		am.setRepeating(AlarmManager.RTC_WAKEUP, c.getTimeInMillis(), ONE_DAY,
				pi);
	}

}
