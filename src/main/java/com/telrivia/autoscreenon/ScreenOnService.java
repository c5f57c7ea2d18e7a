/*
 * Runs a long-lived service that, while the screen is off, listens to one chosen sensor and
 * briefly turns the screen on when a matching proximity or motion reading arrives. A screen-off
 * broadcast starts the sensor, the optional partial wake locks and a stop alarm, and stopSensor
 * undoes all of them. stopSensor runs on screen on, on a STOPSENSORNOW start command, on low
 * battery and on pause. Settings are loaded from ScreenApp.prefs at creation and later changed in
 * place by the app's own broadcasts. Only the pause flag and the last screen-off time are written
 * back, so a recreated service can resume. Wake-up requests are posted to screenHandler, which
 * holds the screen on for mDelayTime seconds and can then ask for the lock screen again.
 */
package com.telrivia.autoscreenon;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;
import android.text.format.Time;
import android.util.Log;

import java.text.DecimalFormat;
import java.util.Calendar;

public class ScreenOnService extends Service {
	/**
	 * One id is shared by the started and the paused notification and by startForeground, so each
	 * notification replaces the other.
	 */
	private static final int sNotificationID = 0;
	static final String TAG = "OMD";

	static final String STOPLEVEL = "com.telrivia.auto.screen.stop.level";

	static final String SHOWNOTIFICATION = "com.telrivia.auto.screen.show.notification";
	static final String SCREENOFFWAKELOCK = "com.telrivia.auto.screen.screen.off.wakelock";
	static final String SCREENOFFWAKELOCKONE = "com.telrivia.auto.screen.screen.off.wakelock.one";

	static final String PAUSE = "com.telrivia.auto.screen.pause";
	/**
	 * START and STOP arrive as start commands from the notification and ServiceActivity, not as
	 * broadcasts.
	 */
	static final String START = "com.telrivia.auto.screen.start";
	static final String STOP = "com.telrivia.auto.screen.stop";
	static final String STOPSENSORNOW = "com.telrivia.auto.screen.stop.sensor";

	static final String SENSORTYPE = "com.telrivia.auto.screen.sensor.type";
	static final String DELAYTIME = "com.telrivia.auto.screen.delay.time";
	static final String CONTINUOSTIME = "com.telrivia.auto.screen.continous.time";

	static final String DOUBLETOUCH = "com.telrivia.auto.screen.double.touch";
	/**
	 * Milliseconds in a day, used as the repeat interval of the stop alarm.
	 */
	static final int ONE_DAY = 86400000;

	// Values for handler
	static final int WAKEUP = 0;
	/**
	 * The what codes screenHandler understands: turn the screen on, repeat the short wake-lock
	 * pulse, and ask for the lock screen.
	 */
	static final int screenoffwakelock = 2;
	static final int force_sleep = 3;
	private float mValueX = 0;
	private float mValueY = 0;
	private float mValueZ = 0;
	/**
	 * Set on screen off; sensor events are dropped until 2000 ms after mTime, and then it is
	 * cleared.
	 */
	private boolean mLock = false;
	/**
	 * Set once a WAKEUP is posted, so further sensor events are dropped until the handler clears
	 * it.
	 */
	private boolean mSendLock = false;
	private boolean mSensorOn = false;
	private boolean mShowNotification = false;
	private boolean mScreenOffWakelockEnable = false;
	private boolean mScreenOffWakelockOneEnable = false;
	private boolean mPause = false;

	private PowerManager.WakeLock mScreenOffWakeLock = null;
	private PowerManager.WakeLock mScreenOnWakeLock = null;

	private PowerManager pm;
	/**
	 * Wall-clock milliseconds of the last screen off or START, persisted as "screen_on_off_time"
	 * and measured against by the 2-second guard and the continuous-time limit.
	 */
	private long mTime = 0;
	private int mSensorType = Sensor.TYPE_ACCELEROMETER; //default
	/**
	 * Seconds the screen stays on after a wake-up; the handler multiplies it by 1000.
	 */
	private int mDelayTime = 5; // default
	/**
	 * Battery percentage below which an active sensor is stopped.
	 */
	private int mStopLevel = 40; // default
	/**
	 * Milliseconds the sensor stays active after screen off; 0 sets no stop alarm and no pulse
	 * limit.
	 */
	private int mContinusTime = 3600000; // default
	private NotificationManager mNotificationManager;
	private SensorManager mSensorManager;
	private KeyguardManager mKeyguardManager;
	/**
	 * Baseline for single-touch mode; it is not assigned anywhere in this class, so any nonzero
	 * distance counts as a change.
	 */
	private float mProximity = 0; //values of TYPE_PROXIMITY
	private Intent mStopIntent;
	private ScreenApp mScreenApp;
	private SQLLog mLog;
	private boolean mDoubleTouch = true; // first touch detect sensor, second touch screen on
	/**
	 * Time of the first touch in double-touch mode, which opens a 3000 ms window for the second.
	 */
	private long mStartTouchTime = 0;

	BroadcastReceiver mBroadcastReceiver;
	SensorEventListener mSensorEventListener;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		mScreenApp = ScreenApp.getInstance();
		mLog = mScreenApp.getLog();
		// Loaded before anything else, because the recreation branch at the end of onCreate relies
		// on the persisted mTime and mContinusTime.
		loadPref();

		mKeyguardManager = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
		pm = (PowerManager) getApplicationContext().getSystemService(
				POWER_SERVICE);
		mSensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
		mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		// Created once and shared by the hold-while-off mode and the 100 ms pulse mode.
		mScreenOffWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
				"ScreenOffWakeLock");
		// cancelTime can only match the alarm set by setStopSensorTime because both build their
		// PendingIntent from this same intent with request code 0.
		mStopIntent = new Intent(this, AlarmReceiver.class);
		mStopIntent.setAction("com.telrivia.autoscreenon.alarmrecevier.stop.sensor");

		mSensorEventListener = new SensorEventListener() {
			@Override
			public void onSensorChanged(SensorEvent event) {

				if (mSendLock) {
					return;
				}

				if (mLock) {
					// Example: with the screen off at t, an event at t+1500 ms is dropped and one
					// at t+2500 ms clears the lock and is processed.
					if ((getTime() - mTime) < 2000) {

						return;
					} else {
						mLock = false;
					}
				}

				if (event.sensor.getType() == Sensor.TYPE_PROXIMITY) {
					float distance = event.values[0];

					Log.i(TAG, "proximity = " + distance);

					// A nonzero reading outside the window starts one, and a nonzero reading
					// inside it wakes the screen. Example: nonzero at 0 ms logs the first touch,
					// nonzero at 1200 ms wakes. A nonzero reading at 3500 ms would instead start a
					// new window. Zero readings are ignored.
					if (mDoubleTouch) {
						if ((getTime() - mStartTouchTime) < 3000) {
							if (distance != 0) {
								screenHandler.sendEmptyMessage(WAKEUP);
								mSendLock = true;
								mLog.writeLog("Second Touch");
							}
						} else {
							if (distance != 0) {
								mStartTouchTime = getTime();
								mLog.writeLog("First Touch");
							}
						}

					} else {
						if (distance != mProximity) {
							screenHandler.sendEmptyMessage(WAKEUP);
							mSendLock = true;
						}
					}
				} else if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {

					mValueX = event.values[0];
					mValueY = event.values[1];
					mValueZ = event.values[2];

					// The latest values are still stored, but a wake-up is only considered while
					// the screen is off.
					if (pm.isScreenOn()) {
						return;
					}

					// Needs X between -2 and 2, Y between -2 and 5, Z above 10, and then either Y
					// above 4 or Z above 11. Example: X=0.5, Y=4.5, Z=10.2 passes through Y;
					// X=0.5, Y=1, Z=10.5 fails, since neither Y>4 nor Z>11.
					if (mValueY < 5 && mValueX < 2 && mValueX > -2
							&& mValueY > -2 && mValueZ > 10
							&& (mValueY > 4 || mValueZ > 11)) {
						screenHandler.sendEmptyMessage(WAKEUP);

						mSendLock = true;

						// Formats the three axes to at most two decimals for the log line only.
						DecimalFormat df = (DecimalFormat) DecimalFormat
								.getInstance();
						df.setMaximumFractionDigits(2);
						mLog.writeLog("X = " + df.format(mValueX) + ", Y = "
								+ df.format(mValueY) + ", Z = "
								+ df.format(mValueZ));

					}

				}

			}

			@Override
			public void onAccuracyChanged(Sensor sensor, int accuracy) {
			}
		};

		mBroadcastReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				String action = intent.getAction();

				if (action.equals(Intent.ACTION_BATTERY_CHANGED)) {
					int level = intent.getIntExtra(
							BatteryManager.EXTRA_LEVEL, 0);
					// Checked only while the sensor is registered; with mStopLevel 40, a level of
					// 39 stops it and 40 does not.
					if ((level < mStopLevel) && mSensorOn) {
						mLog.writeLog("Battery level is below " + mStopLevel);
						stopSensor();
					}

					// The "charging" preference is read on every broadcast, so a change applies
					// without restarting the service.
					boolean chargingStopScreenOn = ScreenApp.prefs.getBoolean("charging",
							false);
					
					if (chargingStopScreenOn && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
						int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, 
								-1);
						boolean isCharging = (status == BatteryManager.BATTERY_STATUS_CHARGING || 
								status == BatteryManager.BATTERY_STATUS_FULL);
						
						if(!isCharging)
						{
							// Pauses the service entirely when the battery is neither charging nor
							// full, the source reported by getChargeBy is wireless, and the level
							// is at most 98.
							if(mScreenApp.getChargeBy() == BatteryManager.BATTERY_PLUGGED_WIRELESS && level <= 98)
							{
								stopAutoScreenOn();
							}
						}
							
					}

				} else if (action.equals(DELAYTIME)) {
					// The settings broadcasts only update memory; the values come back from
					// ScreenApp.prefs on the next onCreate.
					mDelayTime = intent.getIntExtra("Time", 5);

				} else if (action.equals(STOPLEVEL)) {
					mStopLevel = intent.getIntExtra("Level", 40);
				} else if (action.equals(CONTINUOSTIME)) {
					mContinusTime = intent.getIntExtra("Time", 3600000);
				} else if (action.equals(Intent.ACTION_SCREEN_OFF)) {
					// mLock and mTime are set before startSensor so that the 2-second guard and
					// the pulse limit count from this screen off. savePref persists mTime so a
					// recreated service can resume with the remaining time.
					if (!mPause) {
						mLock = true;
						mTime = getTime();
						savePref();
						startSensor(mContinusTime);
										
					}
				} else if (action.equals(Intent.ACTION_SCREEN_ON)) {
					if (!mPause) {

						mLog.writeLog("Screen On");
						stopSensor();

						boolean chargingStopScreenOn = ScreenApp.prefs.getBoolean("charging",
								false);
						if (chargingStopScreenOn && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
							
							IntentFilter filter = new IntentFilter(
									Intent.ACTION_BATTERY_CHANGED);
							// Registering a null receiver for the battery action returns the last
							// sticky battery intent without listening for new ones.
							Intent batteryStatus = context
									.registerReceiver(null, filter);
							int status = batteryStatus.getIntExtra(
									BatteryManager.EXTRA_STATUS, 
									-1);
							boolean isCharging = (status == BatteryManager.BATTERY_STATUS_CHARGING || 
									status == BatteryManager.BATTERY_STATUS_FULL);
							
							if (!isCharging) {
								// Unlike the battery broadcast branch, this check has no level
								// limit.
								if(mScreenApp.getChargeBy() == BatteryManager.BATTERY_PLUGGED_WIRELESS)
								{
									stopAutoScreenOn();
								}					
							}
						}
					}

				} else if (action.equals(SHOWNOTIFICATION)) {
					// A missing extra means enable; disabling cancels whichever notification is
					// showing.
					mShowNotification = intent.getBooleanExtra("enable", true);
					if (mShowNotification) {
						showNotification();
					} else {
						mNotificationManager.cancel(sNotificationID);
					}
				} else if (action.equals(SCREENOFFWAKELOCK)) {
					mScreenOffWakelockEnable = intent.getBooleanExtra("enable",
							false);
				} else if(action.equals(SCREENOFFWAKELOCKONE))
				{
					mScreenOffWakelockOneEnable = intent.getBooleanExtra("enable", 
						false);	
				}else if (action.equals(SENSORTYPE)) {
					mSensorType = intent.getIntExtra("type",
							Sensor.TYPE_ACCELEROMETER);
				} else if (action.equals(DOUBLETOUCH)) {
					mDoubleTouch = intent.getBooleanExtra("enable", false);
				}

			}
		};
		IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_OFF);
		filter.addAction(Intent.ACTION_SCREEN_ON);
		filter.addAction(Intent.ACTION_BATTERY_CHANGED);
		filter.addAction(DELAYTIME);
		filter.addAction(STOPLEVEL);
		filter.addAction(CONTINUOSTIME);
		filter.addAction(SHOWNOTIFICATION);
		filter.addAction(SCREENOFFWAKELOCK);
		filter.addAction(SENSORTYPE);
		filter.addAction(DOUBLETOUCH);
		filter.addAction(SCREENOFFWAKELOCKONE);
		registerReceiver(mBroadcastReceiver, filter);

		showNotification();

		// A screen that is already off at creation means the service was restarted while off, so
		// it resumes with the remaining time. Example: with a limit of 3600000 ms and a screen off
		// 600000 ms ago, the sensor runs for another 3000000 ms. Within 1000 ms of the limit or
		// past it, nothing starts, except that a limit of 0 starts the sensor with no alarm.
		if (pm.isScreenOn()) {
			mLog.writeLog("Create service");
		}else{
			mLock = true;
			mLog.writeLog("Service Recreated");
			if (getTime() - mTime < mContinusTime - 1000) {
				long newTime = mContinusTime - getTime() + mTime;
				startSensor(newTime);
			} else if (mContinusTime == 0) {
				startSensor(mContinusTime);
			}
			
		}

	}

	/**
	 * Tapping sends STOP, which pauses the service; this is the only notification that also makes
	 * the service foreground.
	 */
	private void showStartedNotification() {
		Notification n = new Notification(R.drawable.small_icon,
				getString(R.string.notification_started), 0);

		Intent service = new Intent(getApplicationContext(),
				ScreenOnService.class);
		service.setAction(STOP);
		PendingIntent pintent = PendingIntent.getService(
				getApplicationContext(), 0, service,
				PendingIntent.FLAG_UPDATE_CURRENT);

		n.setLatestEventInfo(this, getString(R.string.notification_started),
				getString(R.string.notification_touch_pause), pintent);
		n.flags |= Notification.FLAG_ONGOING_EVENT;

		startForeground(sNotificationID, n);

		// Posts the same notification under the id already given to startForeground.
		mNotificationManager.notify(sNotificationID, n);
	}

	private void showNotification() {
		if (mShowNotification) {
			if (mPause) {
				showPausedNotification();
			} else {
				showStartedNotification();
			}
		}
	}

	/**
	 * Tapping sends START, which resumes the service.
	 */
	private void showPausedNotification() {
		Notification n = new Notification(R.drawable.small_icon_gray,
				getString(R.string.notification_pause), 0);

		Intent service = new Intent(getApplicationContext(),
				ScreenOnService.class);
		service.setAction(START);
		PendingIntent pintent = PendingIntent.getService(
				getApplicationContext(), 0, service,
				PendingIntent.FLAG_UPDATE_CURRENT);

		n.setLatestEventInfo(this, getString(R.string.notification_pause),
				getString(R.string.notification_touch_start), pintent);
		n.flags |= Notification.FLAG_ONGOING_EVENT;

		mNotificationManager.notify(sNotificationID, n);
	}

	private void loadPref() {
		mDelayTime = ScreenApp.prefs.getInt("delay_time", 5);
		mStopLevel = ScreenApp.prefs.getInt("stop_level", 40);
		mContinusTime = ScreenApp.prefs.getInt("continus_time", 3600000);
		mSensorType = ScreenApp.prefs.getInt("sensor_type", Sensor.TYPE_ACCELEROMETER);
		mShowNotification = ScreenApp.prefs.getBoolean("notification", true);
		mScreenOffWakelockEnable = ScreenApp.prefs.getBoolean("screen_off_wakelock",
				false);
		mScreenOffWakelockOneEnable = ScreenApp.prefs.getBoolean("screen_off_wakelock_one",
				false);
		mTime = ScreenApp.prefs.getLong("screen_on_off_time", 0);
		// The pause flag is restored as well, so a restarted service stays paused.
		mPause = ScreenApp.prefs.getBoolean("pause", false);
		mDoubleTouch = ScreenApp.prefs.getBoolean("double_touch", false);

	}

	/**
	 * Only mTime and mPause are persisted here; settings changed by broadcast are not.
	 */
	private void savePref() {
		SharedPreferences.Editor editor = ScreenApp.prefs.edit();
		editor.putLong("screen_on_off_time", mTime);
		editor.putBoolean("pause", mPause);
		editor.commit();

	}

	private void setSensor() {
		// mSensorOn prevents registering the listener twice and tells removeSensor whether there
		// is anything to unregister.
		if (!mPause && !mSensorOn) {
			mSensorOn = true;
			mLog.writeLog("Start using sensor");
			// sampling period in microseconds
			mSensorManager.registerListener(mSensorEventListener,
					mSensorManager.getDefaultSensor(mSensorType),
					50000);
		}
	}

	private void removeSensor() {
		if (mSensorOn) {
			mSensorOn = false;
			mLog.writeLog("Stop using sensor");
			mSensorManager.unregisterListener(mSensorEventListener);
		}

	}

	private void startSensor(long stopTime) {
		// A paused service takes no wake lock and sets no stop alarm, as setSensor registers no
		// sensor.
		if (mPause) {
			return;
		}
		setSensor();
		// Holds the partial lock for the whole screen-off period only when that mode is enabled;
		// the pulse mode below starts a self-repeating chain instead.
		screenOffWakeLockAcquire();
		
		if(mScreenOffWakelockOneEnable)
		{
			screenOffWakeLockOne();
			mLog.writeLog("Start WakeLock");
		}
		// A stopTime of 0 sets no alarm, so the sensor then runs until the screen comes on or the
		// service pauses.
		stopSensorMessage(stopTime);

	}

	private void stopSensor() {
		// Cancels the alarm, unregisters the sensor, drops any pending pulse message and releases
		// the held lock; each step does nothing if its part was never started.
		cancelTime();
		removeSensor();
		removeWakeLockOne();
		screenOffWakeLockRelease();
	}

	private void stopSensorMessage(long continueTime) {
		if (continueTime != 0) {
			setStopSensorTime((int) continueTime);
		}

	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// The system restarts a sticky service with a null intent, and startService without an
		// action gives a null action; both only keep the service alive.
		if (intent == null || intent.getAction() == null) {
			return START_STICKY;
		}

		String action = intent.getAction();
		if (action.equals(STOP)) {
			stopAutoScreenOn();
		} else if (action.equals(START)) {
			SharedPreferences.Editor editor = ScreenApp.prefs.edit();
			// Uses the same "auto_acreen_on" key that ServiceActivity reads.
			editor.putBoolean("auto_acreen_on", true);
			editor.commit();
			
			mLog.writeLog("Start Auto Screen On");
			mPause = false;
			// Resets mTime so the continuous-time limit counts from this start.
			mTime = getTime();

			// only activate if screen is off
			if (!pm.isScreenOn()) {
				startSensor(mContinusTime);

			}

			showNotification();

			savePref();
			WidgetProvider.updateNow(getApplicationContext(), mPause);

		} else if (action.equals(STOPSENSORNOW)) {
			mLog.writeLog("Continous time is up");
			stopSensor();

		}

		return START_STICKY;
	}

	private void stopAutoScreenOn() {
		mLog.writeLog("Stop Auto Screen On");
		// Once paused, screen-off broadcasts are ignored and startSensor returns at once, until a
		// START command.
		mPause = true;
		stopSensor();
		showNotification();

		savePref();
		WidgetProvider.updateNow(getApplicationContext(), mPause);

	}

	@Override
	public void onDestroy() {
		// Cleared before savePref, so the next creation loads the service as not paused.
		mPause = false;

		unregisterReceiver(mBroadcastReceiver);

		mNotificationManager.cancel(sNotificationID);

		stopSensor();

		mLog.writeLog("Destroy service");

		savePref();
		super.onDestroy();
	}

	/**
	 * Wall-clock time, so a change of the system clock also shifts every interval measured against
	 * mTime.
	 */
	private long getTime() {
		Time t = new Time();
		t.setToNow();
		return t.toMillis(false);

	}
	
	private void nextWakeLock()
	{
		Message m = new Message();
		m.what = screenoffwakelock;
		screenHandler.sendMessageDelayed(m, 5000);
	}

	private void removeWakeLockOne()
	{
		if(mScreenOffWakelockOneEnable)
		{
			screenHandler.removeMessages(screenoffwakelock);
			mLog.writeLog("Remove WakeLock");
		}
	}
	
	/**
	 * Each pulse holds the partial lock for 100 ms and schedules the next one 5000 ms later. The
	 * chain ends once more than mContinusTime has passed since mTime, unless that limit is 0, or
	 * when removeWakeLockOne removes the pending message. Example: a limit of 3600000 ends the
	 * pulses after about an hour.
	 */
	private void screenOffWakeLockOne() {
		if(mScreenOffWakelockOneEnable)
		{
			mScreenOffWakeLock.acquire(100);
			if(mContinusTime != 0 /*never stop*/ && 
					getTime() - mTime > mContinusTime)
			{
				stopSensor();
			}else{
				nextWakeLock();
			}
		}
	}
	
	private void screenOffWakeLockAcquire() {
		if (mScreenOffWakelockEnable) {
			mScreenOffWakeLock.acquire();
			mLog.writeLog("Acquire WakeLock");
		}

	}

	private void screenOffWakeLockRelease() {
		// The isHeld check means release is only called on a lock that is actually held.
		if (mScreenOffWakelockEnable && mScreenOffWakeLock != null
				&& mScreenOffWakeLock.isHeld()) {
			mScreenOffWakeLock.release();
			mLog.writeLog("Release WakeLock");
		}
	}

	private void screenOnWakeLockAcquire(int screenOnTime) {
		// A new screen-on lock is made for each wake-up and released by its own timeout. Example:
		// mDelayTime 5 holds it for 5000 ms, and the lock-screen request follows at 5100 ms.
		mScreenOnWakeLock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK
				| PowerManager.ACQUIRE_CAUSES_WAKEUP, "ScreenOnWakeLock");

		mScreenOnWakeLock.acquire(screenOnTime);

		setForceSleep(screenOnTime + 100);
	}


	private Handler screenHandler = new Handler() {

		@SuppressLint("InlinedApi")
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			if (msg.what == WAKEUP) {
				mLog.writeLog("Wake up, " + "timeout = "
						+ mDelayTime + ", last using time = "
						+ (getTime() - mTime)/1000);
				// Lets the sensor listener post wake-ups again.
				mSendLock = false;

				screenOnWakeLockAcquire(mDelayTime * 1000);

			} else if(msg.what == screenoffwakelock)
			{
				screenOffWakeLockOne();
			}else if (msg.what == force_sleep) {

				if(mKeyguardManager.inKeyguardRestrictedInputMode())
				{
					// ask for the screen to be locked again
					Intent i = new Intent("com.telrivia.screenoff.lock.screen");
					sendBroadcast(i);
				}

			}
		}

	};

	private void setForceSleep(int delayTime) {
		// The lock-screen request is only scheduled on Jelly Bean and later, and not on release
		// 4.1.1.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN &&
				!Build.VERSION.RELEASE.startsWith("4.1.1")) {
			Message m = new Message();
			m.what = force_sleep;

			screenHandler.sendMessageDelayed(m, delayTime);
		}

	}

	private void setStopSensorTime(int stopTime) {
		// The alarm time is now plus stopTime milliseconds; for example, 3600000 puts it one hour
		// ahead. RTC_WAKEUP fires it even while the device sleeps, and it repeats daily until
		// cancelTime.
		Calendar c = Calendar.getInstance();
		c.add(Calendar.MILLISECOND, stopTime);

		mLog.writeLog("Set stop sensor time = "
				+ c.getTime().toLocaleString());

		PendingIntent pi = PendingIntent.getBroadcast(this, 0, mStopIntent, 0);
		AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
		am.setRepeating(AlarmManager.RTC_WAKEUP, c.getTimeInMillis(), ONE_DAY,
				pi);

	}

	private void cancelTime() {

		AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);

		PendingIntent pi = PendingIntent.getBroadcast(this, 0, mStopIntent, 0);

		am.cancel(pi);

	}

}
