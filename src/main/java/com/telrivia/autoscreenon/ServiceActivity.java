/*
 * Acts as an invisible toggle: it shows an empty, untitled layout, sends the service a command
 * based on the saved enabled flag, and finishes at once. While the flag is enabled, a running
 * service is sent STOP, which pauses it, and a stopped one is sent START. When the flag is off,
 * the service is started with no action and the flag is set back to true.
 */
package com.telrivia.autoscreenon;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Window;
import android.widget.LinearLayout;

public class ServiceActivity extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		LinearLayout l = new LinearLayout(this);
		l.setBackgroundDrawable(null);
		setContentView(l);
		// Called so that ScreenApp.prefs is set up before it is read below.
		ScreenApp.getInstance();
		boolean enabled = ScreenApp.prefs.getBoolean("auto_acreen_on", 
				true);
		Intent i = new Intent(this, ScreenOnService.class);
		if (enabled) {
			// if our service is running we will have to stop it.
			// we want to pause
			if (isMyServiceRunning()) {
				i.setAction(ScreenOnService.STOP);
			} else {
				// we want to start
				i.setAction(ScreenOnService.START);
			}
			// anyhow start the service.
			startService(i);

		} else {
			startService(i);
			SharedPreferences.Editor editor = ScreenApp.prefs.edit();
			editor.putBoolean("auto_acreen_on", true);
			editor.commit();
		}
		finish();
	}

	/**
	 * Matches running services by fully qualified class name, so this string must follow any
	 * rename or move of ScreenOnService.
	 */
	private boolean isMyServiceRunning() {
		ActivityManager manager = (ActivityManager) 
				getSystemService(Context.ACTIVITY_SERVICE);
		
		for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(
				Integer.MAX_VALUE)) {
			if ("com.telrivia.autoscreenon.ScreenOnService".
					equals(service.service.getClassName())) {
				return true;
			}
		}
		return false;
	}
}
