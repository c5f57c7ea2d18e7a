/*
 * Supplies the device side that Robolectric leaves to the test: battery and screen broadcasts,
 * fake sensors and their events, and delivery of the service starts the app requests. Helpers that
 * post work end by idling the main looper, so each one returns only after the app has handled what
 * it sent. runServices keeps one ServiceController in the service field across calls. resetApp
 * clears the app's static state after each test so the next test does not see it.
 */
package com.telrivia.autoscreenon;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.database.Cursor;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.BatteryManager;
import android.os.PowerManager;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.widget.ImageView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

/**
 * Plays the device's part for the tests: the battery, the screen, sensors, and creating the
 * service that the app asked to start.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class DeviceTestBase {
	/**
	 * The application Robolectric built for the current test; a new one is made for each test.
	 */
	protected final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Null while no service is running; runServices sets it on the first start and clears it when
	 * a stop destroys the service.
	 */
	protected ServiceController<ScreenOnService> service;
	/**
	 * Counts start commands across the test so each gets a larger id, as the system's start ids
	 * do; the first is 1.
	 */
	private int startId;

	@After
	public void resetApp() {
		// ScreenApp.prefs is static and would outlive this test's application.
		ScreenApp.prefs = null;
		// Ends the log held by the app singleton before the next test's application is made.
		ScreenApp.getInstance().getLog().onDestroy();
	}

	static void idle() {
		ShadowLooper.idleMainLooper();
	}

	/**
	 * Advances the main looper's clock by the given number of seconds and runs every message that
	 * falls due on the way; tests use it to pass timeouts.
	 */
	static void wait(int seconds) {
		shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
	}

	void battery(int level, int plugged) {
		// The broadcast is sticky, so a receiver registered later still gets this battery state.
		app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
				.putExtra(BatteryManager.EXTRA_LEVEL, level)
				.putExtra(BatteryManager.EXTRA_PLUGGED, plugged)
				.putExtra(BatteryManager.EXTRA_STATUS, plugged > 0 ? level == 100
						? BatteryManager.BATTERY_STATUS_FULL : BatteryManager.BATTERY_STATUS_CHARGING
						: BatteryManager.BATTERY_STATUS_DISCHARGING));
		idle();
	}

	void screen(boolean on) {
		// The power manager is updated before the broadcast, so code that asks isScreenOn while
		// handling it sees the new state.
		shadowOf(app.getSystemService(PowerManager.class)).setIsScreenOn(on);
		app.sendBroadcast(new Intent(on ? Intent.ACTION_SCREEN_ON : Intent.ACTION_SCREEN_OFF));
		idle();
	}

	/**
	 * Registers a new fake sensor of this type with the sensor manager, so the app's lookups of
	 * that type find it from now on.
	 */
	Sensor addSensor(int type) {
		Sensor sensor = ShadowSensor.newInstance(type);
		shadowOf(app.getSystemService(SensorManager.class)).addSensor(sensor);
		return sensor;
	}

	void sensorEvent(Sensor sensor, float... values) {
		shadowOf(app.getSystemService(SensorManager.class)).sendSensorEventToListeners(
				SensorEventBuilder.newBuilder(sensor, values).build());
		idle();
	}

	/**
	 * True if any registered listener is attached to this sensor, that is, the app is currently
	 * using it.
	 */
	boolean listening(Sensor sensor) {
		ShadowSensorManager sensors = shadowOf(app.getSystemService(SensorManager.class));
		for (android.hardware.SensorEventListener l : sensors.getListeners()) {
			if (sensors.hasListener(l, sensor)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Creates the service at the app's first start request and hands it each one; a stop request
	 * destroys it.
	 */
	void runServices() {
		idle();
		ShadowApplication device = shadowOf(app);
		// Each pass takes one queued start; idling after it lets the started service's own posts
		// and broadcasts run before the next start is taken.
		for (Intent i; (i = device.getNextStartedService()) != null; idle()) {
			// Only the first start creates the service; later starts reuse the live controller, as
			// the system reuses a running service.
			if (service == null) {
				service = Robolectric.buildService(ScreenOnService.class, i).create();
			}
			service.withIntent(i).startCommand(0, ++startId);
		}
		// Stops are checked once, after all starts, and destroy the service only if one exists; a
		// stop with none running is consumed and ignored.
		if (device.getNextStoppedService() != null && service != null) {
			service.destroy();
			service = null;
		}
	}

	/**
	 * Idles first so that starts posted by the last step are queued, then removes and returns the
	 * oldest one, or null if there is none.
	 */
	Intent nextStarted() {
		idle();
		return shadowOf(app).getNextStartedService();
	}

	static String action(ScheduledAlarm alarm) {
		// The action of the intent that the alarm's PendingIntent would fire.
		return shadowOf(alarm.operation).getSavedIntent().getAction();
	}

	/**
	 * The hour of the trigger time in the JVM's default time zone, from 0 to 23.
	 */
	static int hourOf(ScheduledAlarm alarm) {
		Calendar at = Calendar.getInstance();
		at.setTimeInMillis(alarm.triggerAtTime);
		return at.get(Calendar.HOUR_OF_DAY);
	}

	List<ScheduledAlarm> alarms() {
		return shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms();
	}

	int widgetIcon(int widget) {
		ImageView icon = shadowOf(AppWidgetManager.getInstance(app)).getViewFor(widget)
				.findViewById(R.id.widget_imageView);
		// The resource id the widget's image was built from, which tells which icon it shows.
		return shadowOf(icon.getDrawable()).getCreatedFromResId();
	}

	Notification notification() {
		// Reads the notification the app posts with id 0; null when none is showing.
		return shadowOf(app.getSystemService(NotificationManager.class)).getNotification(0);
	}

	/**
	 * Entry texts from the app's log in fetch order; the cursor is closed before the list is
	 * returned.
	 */
	List<String> log() {
		List<String> rows = new ArrayList<String>();
		Cursor c = ScreenApp.getInstance().getLog().getAllLog();
		while (c.moveToNext()) {
			rows.add(c.getString(c.getColumnIndex("data")));
		}
		c.close();
		return rows;
	}

	static boolean change(PreferenceActivity activity, String key, Object value) {
		Preference p = activity.findPreference(key);
		// Calls the preference's change listener directly, as a user edit would, and returns
		// whether the listener accepted the value.
		boolean accepted = p.getOnPreferenceChangeListener().onPreferenceChange(p, value);
		idle();
		return accepted;
	}

	static void click(PreferenceActivity activity, String key) {
		Preference p = activity.findPreference(key);
		// Calls the click listener directly rather than clicking the list row.
		p.getOnPreferenceClickListener().onPreferenceClick(p);
		idle();
	}
}
