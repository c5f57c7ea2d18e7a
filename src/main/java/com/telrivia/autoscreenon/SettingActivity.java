/*
 * Runs the app's settings screen: it keeps every setting in its own fields and writes them to
 * ScreenApp.prefs under its own key strings, instead of letting the preference widgets persist
 * themselves. onCreate loads the stored values, wires listeners in setupView and builds the two
 * time pickers. onResume reloads the values and pushes them into the widgets, and onPause saves
 * them again. Most change listeners update a field, broadcast the new value under an action string
 * and save. The sleeping-time and charging-only modes decide, through checkServiceState, whether
 * AlarmReceiver gets the start intent or the stop intent, and daily alarms from setTime send those
 * same intents at the window's edges.
 */
package com.telrivia.autoscreenon;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.app.TimePickerDialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceChangeListener;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceActivity;
import android.util.Log;
import android.widget.TimePicker;
import android.widget.Toast;

import java.util.Calendar;

/**
 * Uses the framework PreferenceActivity with the settings XML, but treats the widgets only as
 * views over the fields below.
 */
public class SettingActivity extends PreferenceActivity {
    /**
     * Log tag, used when setTime logs the next alarm time.
     */
    static final String TAG = "OMD";
    // Preference keys.
    private static final String KEY_DELAY_TIME = "delay_time";
    /**
     * These keys must match the preference keys in the settings XML, because findPreference looks
     * them up there. They differ from the literal keys that loadPref and savePref use in
     * ScreenApp.prefs.
     */
    private static final String KEY_STOP_LEVEL = "stop_level";
    private static final String KEY_CONTINUS_TIME = "continus_time";
    private static final String KEY_CHOOSE_SENSOR = "choose_sensor";
    private static final String KEY_AUTO_SCREEN_ON = "auto_screen_on";
    private static final String KEY_AUTO_START = "auto_start";
    private static final String KEY_SHOW_NOTIFICATION = "show_notification";
    private static final String KEY_SCREEN_OFF_WAKELOCK = "screen_off_wakelock";
    private static final String KEY_SCREEN_OFF_WAKELOCK_ONE = "screen_off_wakelock_one";
    private static final String KEY_DOUBLE_TOUCH = "double_touch";
    private static final String KEY_HOW_TO_USE = "how_to_use";
    private static final String KEY_ABOUT = "about";
    private static final String KEY_GET_COVER_LOCK = "get_cover_lock";
    private static final String KEY_AUTO_PAUSE_AT_SLEEP = "auto_pause_at_sleep";
    private static final String KEY_SET_SLEEPING_TIME = "set_sleeping_time";
    private static final String KEY_CHARGING = "charging";
    
    /**
     * Used only to check whether the device has the sensor type the user picks.
     */
    private SensorManager mSensorManager;
    
    private ListPreference mDelayTimePreference;
    private ListPreference mStopLevelPreference;
    private ListPreference mContinousTimePreference;
    private ListPreference mSensorTypePreference;
    private CheckBoxPreference mAutoScreenOnPreference;
    private CheckBoxPreference mAutoStartPreference;
    private CheckBoxPreference mShowNotificationPreference;
    private CheckBoxPreference mScreenOffWakeLockPreference;
    private CheckBoxPreference mScreenOffWakeLockOnePreference;
    private CheckBoxPreference mDoubleTouchPreference;
    private CheckBoxPreference mAutoPauseAtSleepPreference;
    private CheckBoxPreference mChargingPreference;
    private Preference mHowToPreference;
    private Preference mAboutPreference;
    private Preference mGetCoverLockPreference;
    private Preference mSetSleepingTimePreference;
    
    /**
     * Working copies of the settings. loadPref overwrites them in onCreate and onResume before
     * anything shows them, and savePref writes all of them together.
     */
    private int mDelayTime = 5;
    private int mStopLevel = 40;
    private int mContinusTime = 3600000;
    private int mSensorType = Sensor.TYPE_ACCELEROMETER;
    private boolean mEnabled = true;
    private boolean mAutoStart = true;
    private boolean mShowNotification = true;
    private boolean mScreenOffWakeLock = false;
    private boolean mScreenOffWakelockOneEnable = false;
    
    private boolean mDoubleTouch = true;
    
    private boolean mAutoPauseAtSleep = false;

    /**
     * Holds the first pick of a sleeping-time session until the second pick commits both ends.
     */
    private int mTempStartSleepTimeHour = 0;
    private int mTempStartSleepTimeMinute = 0;
    /**
     * Default sleeping window is 23:00 to 07:00, so the window may cross midnight, and checkInTime
     * and setTime handle that.
     */
    private int mStartSleepTimeHour = 23;
    private int mStartSleepTimeMinute = 0;
    private int mStopSleepTimeHour = 7;
    private int mStopSleepTimeMinute = 0;
    
    // For start/stop time picker.
    static final int START_TIME_DIALOG_ID = 0;
    static final int STOP_TIME_DIALOG_ID = 1;
    /**
     * True while the next onTimeSet call is the start-time pick; false while it is the stop-time
     * pick.
     */
    private boolean mStartTime = true;
    private TimePickerDialog mStartTimePickerDialog;
    private TimePickerDialog mStopTimePickerDialog;
    
    /**
     * Charging-only mode: while it is on, checkServiceState pauses whenever no power source is
     * plugged in.
     */
    private boolean mCharging = false;
    
    // Running a service.
	Intent mServiceIntent;
	
	// For start/stop time alarm.
	private Intent mStartIntent;
	/**
	 * Explicit intents to AlarmReceiver. checkServiceState broadcasts them directly, and setTime
	 * wraps them in repeating alarms.
	 */
	private Intent mStopIntent;
	/**
	 * Repeat interval of 86,400,000 ms, which fits in an int.
	 */
	static final int ONE_DAY = 1000 * 60 * 60 * 24;
	
    // Load preference values from SharedPrefernece.
    private void loadPref() {
        // The defaults apply when a key has never been saved, for example on the first run.
        mDelayTime = ScreenApp.prefs.getInt("delay_time", 5);
        mStopLevel = ScreenApp.prefs.getInt("stop_level", 40);
        mContinusTime = ScreenApp.prefs.getInt("continus_time", 3600000);
        mEnabled = ScreenApp.prefs.getBoolean("auto_acreen_on", true);
        mAutoStart = ScreenApp.prefs.getBoolean("auto_start", true);
        mShowNotification = ScreenApp.prefs.getBoolean("notification", true);
        mScreenOffWakeLock = ScreenApp.prefs.getBoolean("screen_off_wakelock", false);
        mSensorType = ScreenApp.prefs.getInt("sensor_type", Sensor.TYPE_ACCELEROMETER);
        mDoubleTouch = ScreenApp.prefs.getBoolean("double_touch", false);
        mScreenOffWakelockOneEnable = ScreenApp.prefs.getBoolean("screen_off_wakelock_one", false);
        mAutoPauseAtSleep = ScreenApp.prefs.getBoolean("auto_pause_at_sleep", false);
        mStartSleepTimeHour = ScreenApp.prefs.getInt("start_time_hour", 23);
        mStartSleepTimeMinute = ScreenApp.prefs.getInt("start_time_minute", 0);
        mStopSleepTimeHour = ScreenApp.prefs.getInt("stop_time_hour", 7);
        mStopSleepTimeMinute = ScreenApp.prefs.getInt("stop_time_minute", 0);
        mCharging = ScreenApp.prefs.getBoolean("charging", false);
    }
    
    // Save preference values into SharedPreference.
    private void savePref() {
        // All fields are written in one commit, which is synchronous, so even a single change
        // rewrites every value.
        SharedPreferences.Editor editor = ScreenApp.prefs.edit();
        editor.putInt("delay_time", mDelayTime);
        editor.putInt("stop_level", mStopLevel);
        editor.putInt("continus_time", mContinusTime);
        editor.putInt("sensor_type", mSensorType);
        editor.putBoolean("double_touch", mDoubleTouch);
        editor.putBoolean("auto_acreen_on", mEnabled);
        editor.putBoolean("auto_start", mAutoStart);
        editor.putBoolean("notification", mShowNotification);
        editor.putBoolean("screen_off_wakelock", mScreenOffWakeLock);
        editor.putBoolean("screen_off_wakelock_one", mScreenOffWakelockOneEnable);
        editor.putBoolean("auto_pause_at_sleep", mAutoPauseAtSleep);
        editor.putBoolean("charging", mCharging);
        editor.putInt("start_time_hour", mStartSleepTimeHour);
        editor.putInt("start_time_minute", mStartSleepTimeMinute);
        editor.putInt("stop_time_hour", mStopSleepTimeHour);
        editor.putInt("stop_time_minute", mStopSleepTimeMinute);
        editor.commit();
    }
    
    // Apply preference values to preference-like Views.
    private void setViewValue() {
    	
    	// Double touch can be toggled only while the proximity sensor is selected; the sensor
    	// listener applies the same rule when the choice changes.
    	if (mSensorType == Sensor.TYPE_PROXIMITY) {
    		mDoubleTouchPreference.setEnabled(true);
    	} else {
    		mDoubleTouchPreference.setEnabled(false);
    	}
    	
    	mDoubleTouchPreference.setChecked(mDoubleTouch);
        // ListPreference matches values as strings, so each number must equal an entry value
        // string from the XML for that item to show as selected.
        mDelayTimePreference.setValue(String.valueOf(mDelayTime));
        mStopLevelPreference.setValue(String.valueOf(mStopLevel));
        mContinousTimePreference.setValue(String.valueOf(mContinusTime));
        mSensorTypePreference.setValue(String.valueOf(mSensorType));
        mAutoScreenOnPreference.setChecked(mEnabled);
        mAutoStartPreference.setChecked(mAutoStart);
        mShowNotificationPreference.setChecked(mShowNotification);
        mScreenOffWakeLockPreference.setChecked(mScreenOffWakeLock);
        mScreenOffWakeLockOnePreference.setChecked(mScreenOffWakelockOneEnable);
        mAutoPauseAtSleepPreference.setChecked(mAutoPauseAtSleep);
        mChargingPreference.setChecked(mCharging);
        setSleepingTimeSummary();
    }
    
    private void setSleepingTimeSummary(){
    	// Builds "HH:MM ~ HH:MM" with pad; for example, 23,0 and 7,5 give "23:00 ~ 07:05".
    	mSetSleepingTimePreference.setSummary(
    			new StringBuilder().append(pad(mStartSleepTimeHour)).append(":")
    			.append(pad(mStartSleepTimeMinute)).append(" ~ ")
    			.append(pad(mStopSleepTimeHour)).append(":")
    			.append(pad(mStopSleepTimeMinute)));
    }
    
    private void setupView() {
        // Each cast must match the widget type declared in the XML, or a ClassCastException is
        // thrown here.
        mDelayTimePreference = (ListPreference)findPreference(KEY_DELAY_TIME);
        mStopLevelPreference = (ListPreference)findPreference(KEY_STOP_LEVEL);
        mContinousTimePreference = (ListPreference)findPreference(KEY_CONTINUS_TIME);
        mSensorTypePreference = (ListPreference)findPreference(KEY_CHOOSE_SENSOR);
        mChargingPreference = (CheckBoxPreference)findPreference(KEY_CHARGING);
        mAutoScreenOnPreference = (CheckBoxPreference)findPreference(KEY_AUTO_SCREEN_ON);
        mAutoStartPreference = (CheckBoxPreference)findPreference(KEY_AUTO_START);
        mShowNotificationPreference = (CheckBoxPreference)findPreference(KEY_SHOW_NOTIFICATION);
        mScreenOffWakeLockPreference = (CheckBoxPreference)findPreference(KEY_SCREEN_OFF_WAKELOCK);
        mScreenOffWakeLockOnePreference = (CheckBoxPreference)findPreference(KEY_SCREEN_OFF_WAKELOCK_ONE);
        mDoubleTouchPreference = (CheckBoxPreference)findPreference(KEY_DOUBLE_TOUCH);
        mAutoPauseAtSleepPreference = (CheckBoxPreference)findPreference(KEY_AUTO_PAUSE_AT_SLEEP);
        mSetSleepingTimePreference = findPreference(KEY_SET_SLEEPING_TIME);
        mAboutPreference = findPreference(KEY_ABOUT);
        mHowToPreference = findPreference(KEY_HOW_TO_USE);
        mGetCoverLockPreference = findPreference(KEY_GET_COVER_LOCK);
        
        // Don't use default persistent preference value, those values are saved
        // in SettingActivity.
        mDelayTimePreference.setPersistent(false);
        mStopLevelPreference.setPersistent(false);
        mContinousTimePreference.setPersistent(false);
        mSensorTypePreference.setPersistent(false);
        mAutoScreenOnPreference.setPersistent(false);
        mAutoStartPreference.setPersistent(false);
        mShowNotificationPreference.setPersistent(false);
        mScreenOffWakeLockPreference.setPersistent(false);
        mScreenOffWakeLockOnePreference.setPersistent(false);
        mDoubleTouchPreference.setPersistent(false);
        mAutoPauseAtSleepPreference.setPersistent(false);
        mSetSleepingTimePreference.setPersistent(false);
        mChargingPreference.setPersistent(false);
        
        // Charging-only mode and auto-pause at sleep exclude each other, so turning charging on
        // clears auto-pause and cancels its alarms. setChecked changes only the box and does not
        // call the other box's change listener.
        mChargingPreference.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
        	@Override
        	public boolean onPreferenceChange(Preference preference, Object newValue) {
        		mCharging = (Boolean)newValue;
        		if (mCharging) {
	        		mAutoPauseAtSleep = false;
	        		cancelTime();
					mAutoPauseAtSleepPreference.setChecked(false);
				}
        		// PowerReceiver is enabled only while charging-only mode is on, and disabled
        		// otherwise.
        		setPowerReceiver(mCharging);
        		savePref();
        		// Applies the new mode at once, instead of waiting for the next plug or alarm
        		// event.
        		checkServiceState();
        		return true;
        	}
        });
        
        mAutoPauseAtSleepPreference.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                
                // Turning auto-pause off cancels both daily alarms. Turning it on arms them and
                // clears charging-only mode, the mirror of the charging listener.
                mAutoPauseAtSleep = (Boolean)newValue;
                if (!mAutoPauseAtSleep) {
					cancelTime();
				} else {
					setStartAndStopTime();
					mCharging = false;
					mChargingPreference.setChecked(false);
					setPowerReceiver(mCharging);
				}
                
                checkServiceState();
                savePref();
                return true;
            }
        });
        
        mSetSleepingTimePreference.setOnPreferenceClickListener(new OnPreferenceClickListener() {
        	@Override
        	public boolean onPreferenceClick(Preference preference) {
        		// Resets the flag on every click, so a session that was cancelled between the two
        		// dialogs still starts again with the start-time picker.
        		mStartTime = true;
        		mStartTimePickerDialog.updateTime(mStartSleepTimeHour, mStartSleepTimeMinute);
        		mStartTimePickerDialog.show();
        		return true;
        	}
        });
        
        mScreenOffWakeLockOnePreference.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
        	@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				// The two screen-off wakelock options exclude each other. Turning this one on
				// clears the other option and broadcasts that change as well.
				mScreenOffWakelockOneEnable = (Boolean)newValue;
				sendBroadcast(new Intent("com.telrivia.auto.screen.screen.off.wakelock.one").putExtra("enable", mScreenOffWakelockOneEnable));
				
				if (mScreenOffWakeLock) {
					mScreenOffWakeLock = false;
					sendBroadcast(new Intent("com.telrivia.auto.screen.screen.off.wakelock").putExtra("enable", mScreenOffWakeLock));
					mScreenOffWakeLockPreference.setChecked(mScreenOffWakeLock);
				}
				
				savePref();
				return true;
			}
		});
        
        mDoubleTouchPreference.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				mDoubleTouch = (Boolean)newValue;
				
				sendBroadcast(new Intent("com.telrivia.auto.screen.double.touch").putExtra("enable", mDoubleTouch));
				savePref();
				return true;
			}
		});
        
        mSensorTypePreference.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                boolean changed = false;
                
                // Entry values must be numeric sensor-type constants, or Integer.valueOf throws
                // NumberFormatException.
                int type = Integer.valueOf(newValue.toString());
                CharSequence[] types = mSensorTypePreference.getEntries();
                
                // getDefaultSensor returns null when the device lacks that sensor. A toast names
                // the chosen entry, and returning false keeps the list on its old choice.
                if (mSensorManager.getDefaultSensor(type) == null) {
                	Toast toast = Toast.makeText(getApplicationContext(),
                			new StringBuilder(getString(R.string.no_sensor)) .append(types[mSensorTypePreference.findIndexOfValue(newValue.toString())])
                			.append(getString(R.string.no_sensor_2)).toString(), Toast.LENGTH_LONG);
                	
                	toast.show();
                } else {
                	// Picking the current sensor again also returns false, with no broadcast and
                	// no save.
                	if (mSensorType != type) {
                        mSensorType = type;
                        sendBroadcast(new Intent("com.telrivia.auto.screen.sensor.type").putExtra("type", mSensorType));
                        savePref();
                        changed = true;

                        if (mSensorType == Sensor.TYPE_PROXIMITY) {
                        	mDoubleTouchPreference.setEnabled(true);
                        } else {
                        	mDoubleTouchPreference.setEnabled(false);
                        }
                    } 
				}
                
                return changed;
            }
        });
        
        mScreenOffWakeLockPreference.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                mScreenOffWakeLock = (Boolean)newValue;
                // Mirror of the wakelock-one listener: enabling or disabling this option also
                // clears and broadcasts the other option if it was on.
                sendBroadcast(new Intent("com.telrivia.auto.screen.screen.off.wakelock").putExtra("enable", mScreenOffWakeLock));
                
                if (mScreenOffWakelockOneEnable) {
                	mScreenOffWakelockOneEnable = false;
                	mScreenOffWakeLockOnePreference.setChecked(mScreenOffWakelockOneEnable);
                	sendBroadcast(new Intent("com.telrivia.auto.screen.screen.off.wakelock.one").putExtra("enable", mScreenOffWakelockOneEnable));
                }
                
                savePref();
                return true;
            }
        });
        
        mAutoStartPreference.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                mAutoStart = (Boolean)newValue;
                savePref();
                return true;
            }
        });
        
        mShowNotificationPreference.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                boolean changed = false;
                boolean enable = (Boolean)newValue;
                
                // Returning false for an unchanged value skips the broadcast and the save.
                if (mShowNotification != enable) {
                    mShowNotification = enable;
                    sendBroadcast(new Intent("com.telrivia.auto.screen.show.notification").putExtra("enable", mShowNotification));
                    savePref();
                    changed = true;
                } 
                
                return changed;
            }
        });
        
        mGetCoverLockPreference.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
		        // Opens a store search on the device, if an app can handle the market scheme.
		        Uri uri = Uri.parse("market://search?q=pub:Sample Publisher"); 

		        // If no app handles the market scheme, startActivity throws
		        // ActivityNotFoundException, which is swallowed; the click still counts as
		        // handled.
		        Intent it = new Intent(Intent.ACTION_VIEW,uri); 

		        try {
		        	startActivity(it);
		        } catch (ActivityNotFoundException e) {
		        }
		        return true;
			}
        });
        
        mHowToPreference.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				// A new dialog is built on every click; nothing keeps it afterwards.
				AlertDialog howToDialog = createHowToDialog();
				howToDialog.show();
				return true;
			}
        });
        
        mAboutPreference.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				AlertDialog aboutAlertDialog = createAboutDialog();
				aboutAlertDialog.show();
				return true;
			}
        });
        
        mAutoScreenOnPreference.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
            public boolean onPreferenceChange(Preference preference, Object newValue) {

                // Master switch. The field is saved before the branch, so both paths leave prefs
                // matching the box.
                mEnabled = (Boolean)newValue;
                savePref();
                // Enabling restores what disabling tore down: the alarms (only if auto-pause is
                // on), the PowerReceiver state, and the start or stop decision.
                if (mEnabled) {
                	if (mAutoPauseAtSleep) {
                		setStartAndStopTime();
					}
                	setPowerReceiver(mCharging);
                	checkServiceState();
                	WidgetProvider.updateNow(getApplicationContext(), false);
				} else {
					if(mAutoPauseAtSleep)
						cancelTime();
					// Disabling stops the service directly, rather than sending the stop intent
					// that checkServiceState would use.
					stopService(mServiceIntent);
					setPowerReceiver(false);
					WidgetProvider.updateNow(getApplicationContext(), true);
				}
                return true;
            }
        });
        
        mDelayTimePreference.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                int time = Integer.valueOf(newValue.toString());
                boolean changed = false;
                if (time != mDelayTime) {
                    mDelayTime = time;
                    // The delay uses extra "Time", and so does the continuous time below; only
                    // their actions tell them apart.
                    sendBroadcast(new Intent("com.telrivia.auto.screen.delay.time").putExtra("Time", mDelayTime));
                    savePref();
                    changed = true;
                }
                return changed;
            }
        });
        
        mStopLevelPreference.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                int level = Integer.valueOf(newValue.toString());
                boolean changed = false;
                if (level != mStopLevel) {
                    mStopLevel = level;
                    // Like the delay, an unchanged level returns false and sends nothing.
                    sendBroadcast(new Intent("com.telrivia.auto.screen.stop.level").putExtra("Level", mStopLevel));
                    savePref();
                    changed = true;
                }
                return changed;
            }
        });
        
        mContinousTimePreference.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                int time = Integer.valueOf(newValue.toString());
                boolean changed = false;
                if (time != mContinusTime) {
                    mContinusTime = time;
                    sendBroadcast(new Intent("com.telrivia.auto.screen.continous.time").putExtra("Time", mContinusTime));
                    savePref();
                    changed = true;
                }
                return changed;
            }
        });
    }
    
    private AlertDialog createHowToDialog() {
    	// Not cancelable, so only OK closes it. The empty handler is enough, because AlertDialog
    	// buttons dismiss the dialog by themselves.
    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(getString(R.string.how_to_message))
        .setCancelable(false)
        .setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
        	public void onClick(DialogInterface dialog, int id) {
        		
        	}
        });
    	
    	return builder.create();
    }
    
    private AlertDialog createAboutDialog() {
    	// Built the same way as the how-to dialog, with the about text.
    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(getString(R.string.about_message))
        .setCancelable(false)
        .setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
           public void onClick(DialogInterface dialog, int id) {
               
           }
        });
    	
    	return builder.create();
    }
    
    // Called when the activity is first created. 
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setupView, because findPreference finds nothing until the XML is
        // inflated.
        addPreferencesFromResource(R.xml.settings);
        
        ScreenApp.getInstance();
        
        // For choose sensor usage.
        mSensorManager = (SensorManager)getSystemService(SENSOR_SERVICE);
        
        // Start/Stop alarm intent.
		mStartIntent = new Intent(this, AlarmReceiver.class);
		// The two actions differ, so PendingIntents built with the same request code 0 still stay
		// distinct alarms.
		mStartIntent.setAction("com.telrivia.autoscreenon.alarmreceiver.start");
		
		mStopIntent = new Intent(this, AlarmReceiver.class);
		mStopIntent.setAction("com.telrivia.autoscreenon.alarmrecevier.stop");
        
        // Set resource into local variables.
        loadPref();
        
        // Setup view and listener.
        setupView();
        
        // Built after loadPref, so the pickers start at the stored times. The false argument gives
        // a 12-hour display.
        mStartTimePickerDialog = new TimePickerDialog(this, mTimeSetListener, mStartSleepTimeHour, mStartSleepTimeMinute, false);
        mStopTimePickerDialog = new TimePickerDialog(this, mTimeSetListener, mStopSleepTimeHour, mStopSleepTimeMinute, false);
        
        // Created before checkServiceState, which may pass it to stopService.
        mServiceIntent = new Intent(this, ScreenOnService.class);
        checkServiceState();
    }
    
    // First pick the start time, then the stop time; both are applied after the second pick.
    private TimePickerDialog.OnTimeSetListener mTimeSetListener =
	new TimePickerDialog.OnTimeSetListener() {
		public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
			// The first call only records the start time and opens the stop picker. The second
			// call commits both ends, re-arms the alarms, updates the summary, applies the state
			// and saves.
			if (mStartTime) {
				mTempStartSleepTimeHour = hourOfDay;
				mTempStartSleepTimeMinute = minute;
				mStartTime = false;
				mStopTimePickerDialog.updateTime(mStopSleepTimeHour, mStopSleepTimeMinute);
				mStopTimePickerDialog.show();
			} else {
				mStartSleepTimeHour = mTempStartSleepTimeHour;
				mStartSleepTimeMinute = mTempStartSleepTimeMinute;
				mStopSleepTimeHour = hourOfDay;
				mStopSleepTimeMinute = minute;
				
				// Re-arming replaces the earlier alarms, because setTime builds PendingIntents
				// equal to the old ones.
				setStartAndStopTime();
				
				setSleepingTimeSummary();
				checkServiceState();
				savePref();
			}
		}
	};
    
    @Override
    protected void onResume() {
        // The widgets are not persistent, so each return to the screen reloads the stored values
        // and pushes them back in.
        loadPref();
        setViewValue();
                       
        super.onResume();
    }
    @Override
    protected void onPause() {
        // Saves every field whenever the screen leaves the foreground.
        savePref();
        
        super.onPause();
    }
    
    /**
     * Pads to two digits: 5 gives "05", 12 gives "12".
     */
    private static String pad(int c) {
        if (c >= 10)
           return String.valueOf(c);
        else
           return "0" + String.valueOf(c);
    }
    
    private void setStartAndStopTime(){
    	// The start of sleep schedules the stop intent, and the end of sleep schedules the start
    	// intent, so the service pauses during the window.
    	setTime(mStartSleepTimeHour, mStartSleepTimeMinute, mStopIntent);
    	setTime(mStopSleepTimeHour, mStopSleepTimeMinute, mStartIntent);
    }
    
    /**
     * Finds the next moment at hourOfDay:minute. For example, at 22:00 a time of 07:00 today is
     * already past, so it moves to 07:00 tomorrow. That time is the first trigger of an alarm that
     * then repeats every ONE_DAY and can wake the device.
     */
    private void setTime(int hourOfDay, int minute, Intent intent){
    	Calendar c = Calendar.getInstance();
		c.set(Calendar.HOUR_OF_DAY, hourOfDay);
		c.set(Calendar.MINUTE, minute);
		c.set(Calendar.SECOND, 0);
		
		Calendar now = Calendar.getInstance();
		if(c.compareTo(now) < 0)
			c.add(Calendar.DATE, 1);
		
		Log.i(TAG, "Set next time = " + c.getTime().toLocaleString());
		
		// With flags 0, an equal intent gives back the same PendingIntent, so setRepeating
		// replaces any alarm already set for it.
		PendingIntent pi = PendingIntent.getBroadcast(this, 0, intent, 0);
		AlarmManager am = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
		am.setRepeating(AlarmManager.RTC_WAKEUP, c.getTimeInMillis(), ONE_DAY, pi);
    }
    
    /**
     * Builds PendingIntents equal to the ones setTime used, which is what AlarmManager.cancel
     * needs to match and remove both alarms.
     */
    private void cancelTime(){
		AlarmManager am = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
    	PendingIntent pi = PendingIntent.getBroadcast(this, 0, mStartIntent, 0);
    	PendingIntent pi2 = PendingIntent.getBroadcast(this, 0, mStopIntent, 0);
    	am.cancel(pi);
    	am.cancel(pi2);
    }
    
    // True when the next start of the sleeping time comes after its next end, i.e. now is inside it.
    private boolean checkInTime() {
        // Example with a 23:00 to 07:00 window: at 02:00 the next start is 23:00 today and the
        // next stop is 07:00 today, so start > stop and this returns true. At 12:00 the next stop
        // is 07:00 tomorrow, so it returns false.
        Calendar now = Calendar.getInstance();
        
        Calendar c = Calendar.getInstance();
		c.set(Calendar.HOUR_OF_DAY, mStartSleepTimeHour);
		c.set(Calendar.MINUTE, mStartSleepTimeMinute);
		c.set(Calendar.SECOND, 0);
		if(c.compareTo(now) < 0)
			c.add(Calendar.DATE, 1);
		
		Calendar d = Calendar.getInstance();
		d.set(Calendar.HOUR_OF_DAY, mStopSleepTimeHour);
		d.set(Calendar.MINUTE, mStopSleepTimeMinute);
		d.set(Calendar.SECOND, 0);
		if(d.compareTo(now) < 0)
			d.add(Calendar.DATE, 1);
		
        return c.compareTo(d) > 0;
    }
    
    private void checkServiceState(){
    	boolean pause = false;
    	// The sleep window pauses only while auto-pause is on, and charging-only mode pauses only
    	// while unplugged; either one alone is enough to pause.
    	if (mAutoPauseAtSleep && checkInTime()) {
			pause = true;
		}
    	if (mCharging && !isChargePlug()) {
			pause = true;
		}
    		
    	// Sends the same intents the alarms use, so AlarmReceiver handles the current state the
    	// same way as the daily switch.
    	if (mEnabled) {
    		if (pause) {
				sendBroadcast(mStopIntent);
			} else {
				sendBroadcast(mStartIntent);
			}
		} else {
			stopService(mServiceIntent);
		}
    }
    
    private boolean isChargePlug(){
    	IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
		// A null receiver returns the sticky battery-changed intent, so the plug state is read
		// without listening for updates.
		Intent batteryStatus = registerReceiver(null, ifilter);
    	// EXTRA_PLUGGED is 0 on battery and a positive code for a power source. The -1 default,
    	// used when the extra is missing, also counts as unplugged.
    	int chargePlug = batteryStatus.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
		return chargePlug > 0;
    }
    
    private void setPowerReceiver(boolean enable) {
        // Switches the manifest-declared PowerReceiver on or off; DONT_KILL_APP keeps the app's
        // process running through the change.
        ComponentName component = new ComponentName(getApplicationContext(), PowerReceiver.class);
        if (enable) {
        	getPackageManager().setComponentEnabledSetting(component,
                    PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                    PackageManager.DONT_KILL_APP);
		} else {
			getPackageManager().setComponentEnabledSetting(component,
                    PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                    PackageManager.DONT_KILL_APP);
		}
    }
}
