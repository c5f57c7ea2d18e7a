/*
 * Starts or stops ScreenOnService when power is connected or disconnected, but only while the
 * charging setting is on. On connect it also records the plug type through ScreenApp; on
 * disconnect it reads that value back, so a wireless charger reporting a disconnect at a nearly
 * full battery does not stop the service.
 */
package com.telrivia.autoscreenon;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

public class PowerReceiver extends BroadcastReceiver {
	

	@Override
	public void onReceive(Context context, Intent intent) {
		
		String action = intent.getAction();

		ScreenApp app = ScreenApp.getInstance();
		
		// One intent serves both branches; each branch sets its own action before starting the
		// service.
		Intent ServiceIntent = new Intent(context,ScreenOnService.class);
		if (action.equals("android.intent.action.ACTION_POWER_CONNECTED"))
		{
			// With the setting off, connect events are ignored entirely and no plug type is saved.
			if (ScreenApp.prefs.getBoolean(ScreenApp.CHARGING_KEY, false))
			{		
				ServiceIntent.setAction("com.telrivia.auto.screen.start");
				context.startService(ServiceIntent);			
				// The plug type comes from the sticky battery broadcast. registerReceiver with a
				// null receiver returns it without registering anything. Wireless charging exists
				// only from API 17.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
		            IntentFilter filter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
		            Intent batteryStatus = context.registerReceiver(null, filter);
		    	    // A missing extra yields -1, which is stored as is and never equals the
		    	    // wireless value.
		    	    int chargeBy = batteryStatus.getIntExtra(android.os.BatteryManager.EXTRA_PLUGGED, -1);
		    	    app.saveChargeBy(chargeBy);
				}
			}
		}
		else if (action.equals("android.intent.action.ACTION_POWER_DISCONNECTED"))
		{
			if (ScreenApp.prefs.getBoolean(ScreenApp.CHARGING_KEY, false))
			{		
				// Stopping is the default; below API 17 the service is always stopped.
				boolean bStop = true;
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
		            IntentFilter filter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
		            Intent batteryStatus = context.registerReceiver(null, filter);
		    	    // A missing level reads as 0, so the stop goes ahead. Example: on wireless,
		    	    // level 99 keeps the service running and level 98 stops it.
		    	    int level = batteryStatus.getIntExtra(android.os.BatteryManager.EXTRA_LEVEL, 0);
		    	    //wireless charging may cause powerdisconnected , so in wireless, only full then disconnected we can stop
		    	    if (app.getChargeBy() == android.os.BatteryManager.BATTERY_PLUGGED_WIRELESS && level > 98) {
		    	    	bStop = false;
		    	    }
				}
				if (bStop)
				{
					ServiceIntent.setAction("com.telrivia.auto.screen.stop");
					context.startService(ServiceIntent);				
				}
			}
		}
	}

}
