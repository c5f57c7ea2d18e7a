/*
 * Maps each of three alarm actions onto the matching ScreenOnService action and starts the service
 * with it, so the service itself does the work.
 */
package com.telrivia.autoscreenon;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Turns alarm broadcasts into ScreenOnService commands. The "com.telrivia.auto.screen.*" action strings
 * must match the ones the service checks, and any other incoming action is ignored.
 */
public class AlarmReceiver extends BroadcastReceiver {

	/**
	 * AutoStartReceiver puts START and STOP on the PendingIntents it gives AlarmManager, so
	 * renaming either leaves alarms already scheduled with the old string ignored here.
	 */
	static public final String START = "com.telrivia.autoscreenon.alarmreceiver.start";
	static public final String STOP = "com.telrivia.autoscreenon.alarmrecevier.stop";
	static public final String STOPSENSER = "com.telrivia.autoscreenon.alarmrecevier.stop.sensor";
	
	@Override
	public void onReceive(Context context, Intent intent) {
		
		String action = intent.getAction();
		if (action.equals(START)) {
			Intent serviceIntent = new Intent(context, ScreenOnService.class);
			serviceIntent.setAction("com.telrivia.auto.screen.start");
			// Starting an already running service only delivers the new intent to it, so each
			// alarm acts as a command rather than a fresh launch.
			context.startService(serviceIntent);
		} else if (action.equals(STOP)) {
			Intent serviceIntent = new Intent(context, ScreenOnService.class);
			serviceIntent.setAction("com.telrivia.auto.screen.stop");
			context.startService(serviceIntent);
		} else if (action.equals(STOPSENSER)) {
			Intent serviceIntent = new Intent(context, ScreenOnService.class);
			serviceIntent.setAction("com.telrivia.auto.screen.stop.sensor");
			context.startService(serviceIntent);
		} 
	}

}
