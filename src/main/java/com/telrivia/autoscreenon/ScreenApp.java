package com.telrivia.autoscreenon;

import android.app.Application;
import android.content.SharedPreferences;
import android.os.BatteryManager;

public class ScreenApp extends Application{
	static final String DELAY_TIME_Key = "delay_time";
	static final String SCREEN_ON_OFF_TIME_Key = "screen_on_off_time";
	static final String CONTINUS_TIME_Key = "continus_time";
	static final String STOP_LEVEL_Key = "stop_level";
	static final String NOTIFICATION_Key = "notification";
	static final String SENSOR_TYPE_KEY = "sensor_type";
	static final String SCREEN_OFF_WAKELOCK_KEY = "screen_off_wakelock";
	static final String SCREEN_OFF_WAKELOCK_ONE_KEY = "screen_off_wakelock_one";


	/**
	 * Stored keys must stay spelled exactly as they are, or values already saved under them are no
	 * longer found.
	 */
	static final String AUTO_SCREEN_ON_KEY = "auto_acreen_on";
	// record history or not
	static final String AUTOLOG_KEY = "auto_log";
	
	//auto start or not
	static final String AUTO_START_KEY = "auto_start";
	
	//pause?
	static final String PAUSE_KEY = "pause";
	
	// double touch pause?
	static final String DOUBLE_TOUCH_KEY = "double_touch";

	// auto pause at sleep ? 
	static final String AUTO_PAUSE_AT_SLEEP_KEY = "auto_pause_at_sleep";
	
	//charging ?
	static final String CHARGING_KEY = "charging";
	
	//charge by
	static final String CHARGING_BY_KEY = "charging_by";
	
	//set stop time
	static final String START_TIME_MINUTE_KEY = "start_time_minute" ;
	static final String START_TIMR_HOUR_KEY = "start_time_hour" ;
	static final String STOP_TIME_MINUTE_KEY = "stop_time_minute" ;
	static final String STOP_TIMR_HOUR_KEY = "stop_time_hour" ;
	
	static final String PREFS_NAME = "SCREEN_PREFS";
	private SQLLog mLog;
	
	public static SharedPreferences prefs = null;

	private static ScreenApp mInstance = null;

	/**
	 * The framework-created application registers itself here, and getInstance normally returns
	 * that instance.
	 */
	public ScreenApp() {
		mInstance = this;
	}

	public static ScreenApp getInstance() {
		if (mInstance == null) {
			synchronized (ScreenApp.class) {
				if (mInstance == null) {
					new ScreenApp();
				}
			}
		}
		return mInstance;
	}
	
	@Override
	public void onCreate() {
		// prefs must be loaded before the log, whose initial recording flag comes from it and
		// defaults to true.
		if (prefs == null) {
			prefs = mInstance.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		}
		mLog = new SQLLog(this,
				prefs.getBoolean(ScreenApp.AUTOLOG_KEY, true));
		super.onCreate();
	}
	
	public SQLLog getLog() {
		return mLog;
	}
	
	public int getChargeBy(){
		// The AC default means a disconnect with no recorded plug type is treated as AC, never
		// as wireless.
		return prefs.getInt(CHARGING_BY_KEY, BatteryManager.BATTERY_PLUGGED_AC);
	}
	public void saveChargeBy(int chargeBy){
		SharedPreferences.Editor editor = prefs.edit();
    	editor.putInt(CHARGING_BY_KEY, chargeBy);
    	editor.commit();
	}
	
	
}
