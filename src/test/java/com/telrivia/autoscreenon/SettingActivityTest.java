/*
 * Opens the settings screen and drives each preference through its listeners. It then checks the
 * saved preferences, the alarms, the PowerReceiver component state, the notification, the widget
 * and the service commands that follow. Every test starts at 50 percent battery, unplugged, with a
 * fresh SettingActivity, whose creation itself requests the service; runServices delivers that
 * start when a test needs a live service. setSleepingTime fills the two time-picker dialogs in
 * turn. hour() builds clock hours relative to now, so the window checks hold at any time of day.
 */
package com.telrivia.autoscreenon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.os.BatteryManager;
import android.os.PowerManager;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.widget.TimePicker;

import java.util.Calendar;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;

public class SettingActivityTest extends DeviceTestBase {
	private SettingActivity settings;

	@Before
	public void openSettings() {
		battery(50, 0);
		settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
	}

	/**
	 * Reports whether the PowerReceiver component is enabled, which charging-only mode changes.
	 */
	private int powerReceiverState() {
		return app.getPackageManager().getComponentEnabledSetting(
				new ComponentName(app, PowerReceiver.class));
	}

	/**
	 * Adding 24 before the modulo keeps negative offsets in 0 to 23: at 00:xx, hour(-1) is (0 + 24
	 * - 1) % 24 = 23.
	 */
	private int hour(int fromNow) {
		return (Calendar.getInstance().get(Calendar.HOUR_OF_DAY) + 24 + fromNow) % 24;
	}

	private void setSleepingTime(int startHour, int stopHour) {
		// The click opens a picker for the start hour and, once that is confirmed, another for the
		// stop hour; both are set to minute 30.
		click(settings, "set_sleeping_time");
		for (int hour : new int[] { startHour, stopHour }) {
			TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
			// The clock picker's AM/PM state can go astray under Robolectric; 24-hour display avoids it.
			((TimePicker) picker.findViewById(com.android.internal.R.id.timePicker)).setIs24HourView(true);
			picker.updateTime(hour, 30);
			picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			idle();
		}
	}

	@Test
	public void opensWithSavedValuesAndStartsTheServiceThroughAlarmReceiver() {
		assertEquals("23:00 ~ 07:00", settings.findPreference("set_sleeping_time").getSummary().toString());
		assertEquals("5", ((ListPreference) settings.findPreference("delay_time")).getValue());
		assertTrue(((CheckBoxPreference) settings.findPreference("auto_screen_on")).isChecked());
		// Opening the screen sends, as its second broadcast, an explicit START to AlarmReceiver,
		// which in turn starts the service with START.
		Intent toReceiver = shadowOf(app).getBroadcastIntents().get(1);
		assertEquals(AlarmReceiver.START, toReceiver.getAction());
		assertEquals(AlarmReceiver.class.getName(), toReceiver.getComponent().getClassName());
		assertEquals(ScreenOnService.START, nextStarted().getAction());

		// The delay is saved as an int but shown by the list preference as a string.
		ScreenApp.prefs.edit().putInt("delay_time", 30).commit();
		settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
		assertEquals("30", ((ListPreference) settings.findPreference("delay_time")).getValue());
	}

	@Test
	public void mainSwitchStopsEverythingAndStartsAgain() {
		int widget = shadowOf(AppWidgetManager.getInstance(app)).createWidget(WidgetProvider.class, R.layout.widget);
		// Turning charging-only on enables the PowerReceiver component.
		change(settings, "charging", true);
		runServices();
		assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, powerReceiverState());

		// Switching off is accepted, destroys the service, saves the switch under
		// "auto_acreen_on", disables PowerReceiver and shows the none icon on the widget.
		assertTrue(change(settings, "auto_screen_on", false));
		runServices();
		assertNull(service);
		assertFalse(ScreenApp.prefs.getBoolean("auto_acreen_on", true));
		assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, powerReceiverState());
		assertEquals(R.drawable.icon_none_64, widgetIcon(widget));

		// Charging-only is still on, so the battery is reported plugged in before the switch goes
		// back on; the switch then sends START.
		battery(50, BatteryManager.BATTERY_PLUGGED_AC);
		change(settings, "auto_screen_on", true);
		assertEquals(ScreenOnService.START, nextStarted().getAction());
		// Sleep pause schedules its two alarms, and turning the main switch off cancels both.
		change(settings, "auto_pause_at_sleep", true);
		assertEquals(2, alarms().size());
		change(settings, "auto_screen_on", false);
		assertTrue(alarms().isEmpty());
	}

	@Test
	public void optionListsAreSavedAndUsedByTheService() {
		Sensor accelerometer = addSensor(Sensor.TYPE_ACCELEROMETER);
		runServices();
		// Picking the value already saved is refused; new values are accepted and stored as ints.
		assertFalse(change(settings, "delay_time", "5"));
		assertTrue(change(settings, "delay_time", "10"));
		assertTrue(change(settings, "stop_level", "50"));
		// 1,800,000 ms is half an hour, so screen-off schedules the STOPSENSER alarm that far
		// ahead.
		assertTrue(change(settings, "continus_time", "1800000"));
		assertEquals(10, ScreenApp.prefs.getInt("delay_time", 0));
		assertEquals(50, ScreenApp.prefs.getInt("stop_level", 0));
		assertEquals(1800000, ScreenApp.prefs.getInt("continus_time", 0));

		screen(false);
		long inHalfAnHour = System.currentTimeMillis() + 1800000;
		assertEquals(inHalfAnHour, alarms().get(0).triggerAtTime, 5000);
		wait(3);
		// With the delay at 10 s, the wake lock is still held at 9 s and released by 11 s.
		sensorEvent(accelerometer, 0f, 4.5f, 10.5f);
		PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
		wait(9);
		assertTrue(lock.isHeld());
		wait(2);
		assertFalse(lock.isHeld());

		// With the stop level at 50, 45 percent stops the sensor.
		battery(45, 0);
		assertFalse(listening(accelerometer));
	}

	@Test
	public void sensorTheDeviceLacksIsRefused() {
		runServices();
		// 8 is Sensor.TYPE_PROXIMITY; with no such sensor the choice is refused, a toast says why,
		// and sensor_type keeps 1, the accelerometer.
		assertFalse(change(settings, "choose_sensor", "8"));
		assertEquals("This device has no Proximity sensor, so it cannot be chosen.",
				ShadowToast.getTextOfLatestToast());
		assertEquals(1, ScreenApp.prefs.getInt("sensor_type", 1));

		Sensor proximity = addSensor(Sensor.TYPE_PROXIMITY);
		// Once the sensor exists the choice is accepted, double touch becomes enabled, and the
		// next screen-off listens to proximity.
		assertTrue(change(settings, "choose_sensor", "8"));
		assertEquals(8, ScreenApp.prefs.getInt("sensor_type", 1));
		assertTrue(settings.findPreference("double_touch").isEnabled());
		screen(false);
		assertTrue(listening(proximity));

		addSensor(Sensor.TYPE_ACCELEROMETER);
		// Going back to the accelerometer disables double touch again.
		assertTrue(change(settings, "choose_sensor", "1"));
		assertFalse(settings.findPreference("double_touch").isEnabled());
	}

	@Test
	public void wakeLockOptionsExcludeEachOther() {
		change(settings, "screen_off_wakelock", true);
		assertTrue(ScreenApp.prefs.getBoolean("screen_off_wakelock", false));

		// Turning on the "one" variant clears the plain option in prefs and on screen, and
		// broadcasts SCREENOFFWAKELOCK with enable set to false.
		change(settings, "screen_off_wakelock_one", true);
		assertTrue(ScreenApp.prefs.getBoolean("screen_off_wakelock_one", false));
		assertFalse(ScreenApp.prefs.getBoolean("screen_off_wakelock", true));
		assertFalse(((CheckBoxPreference) settings.findPreference("screen_off_wakelock")).isChecked());
		Intent last = shadowOf(app).getBroadcastIntents().get(shadowOf(app).getBroadcastIntents().size() - 1);
		assertEquals(ScreenOnService.SCREENOFFWAKELOCK, last.getAction());
		assertFalse(last.getBooleanExtra("enable", true));

		((CheckBoxPreference) settings.findPreference("screen_off_wakelock_one")).setChecked(true);
		// The other box was ticked directly above because a bare setChecked skips the listener;
		// turning the plain option on must now clear it in prefs and on screen.
		change(settings, "screen_off_wakelock", true);
		assertFalse(ScreenApp.prefs.getBoolean("screen_off_wakelock_one", true));
		assertFalse(((CheckBoxPreference) settings.findPreference("screen_off_wakelock_one")).isChecked());
	}

	@Test
	public void notificationFollowsTheSwitchAndTheServiceState() throws Exception {
		runServices();
		// A running service shows the notification with the normal icon; switching notifications
		// off removes it, and switching them on posts it again with the started ticker.
		assertEquals(R.drawable.small_icon, notification().icon);
		change(settings, "show_notification", false);
		assertNull(notification());
		change(settings, "show_notification", true);
		assertEquals(app.getString(R.string.notification_started), notification().tickerText);

		// After STOP the notification turns gray with the pause ticker; sending its content intent
		// resumes the service once runServices delivers the start.
		app.startService(new Intent(app, ScreenOnService.class).setAction(ScreenOnService.STOP));
		runServices();
		assertEquals(R.drawable.small_icon_gray, notification().icon);
		assertEquals(app.getString(R.string.notification_pause), notification().tickerText);
		notification().contentIntent.send();
		runServices();
		assertEquals(R.drawable.small_icon, notification().icon);
	}

	@Test
	public void sleepPauseSchedulesCrossedAlarmsForThePickedWindow() {
		runServices();
		// Sleep pause schedules a STOP at 23:00 and a START at 07:00, each repeating once a day.
		change(settings, "auto_pause_at_sleep", true);
		assertEquals(2, alarms().size());
		for (ScheduledAlarm alarm : alarms()) {
			assertEquals(AlarmReceiver.STOP.equals(action(alarm)) ? 23 : 7, hourOf(alarm));
			assertEquals(AutoStartReceiver.ONE_DAY, alarm.interval);
		}

		// A window from an hour ago to two hours ahead contains now, for example 09:30 ~ 12:30 at
		// 10:45; the summary, the saved stop hour and both alarms must follow it.
		setSleepingTime(hour(-1), hour(2));
		assertEquals(String.format("%02d:30 ~ %02d:30", hour(-1), hour(2)),
				settings.findPreference("set_sleeping_time").getSummary().toString());
		assertEquals(hour(2), ScreenApp.prefs.getInt("stop_time_hour", 0));
		for (ScheduledAlarm alarm : alarms()) {
			assertEquals(AlarmReceiver.STOP.equals(action(alarm)) ? hour(-1) : hour(2), hourOf(alarm));
		}
		// Inside the window, the service ends up paused.
		runServices();
		assertTrue(ScreenApp.prefs.getBoolean("pause", false));

		// A window starting two hours ahead does not contain now, so the pause is lifted.
		setSleepingTime(hour(2), hour(4));
		runServices();
		assertFalse(ScreenApp.prefs.getBoolean("pause", true));
	}

	@Test
	public void chargingOnlyAndSleepPauseExcludeEachOther() {
		runServices();
		// Charging-only and sleep pause turn each other off: enabling charging unticks sleep
		// pause, cancels its alarms and enables PowerReceiver.
		change(settings, "auto_pause_at_sleep", true);
		assertTrue(change(settings, "charging", true));
		assertFalse(((CheckBoxPreference) settings.findPreference("auto_pause_at_sleep")).isChecked());
		assertTrue(alarms().isEmpty());
		assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, powerReceiverState());
		// Unplugged at 50 percent, charging-only mode leaves the service paused.
		runServices();
		assertTrue(ScreenApp.prefs.getBoolean("pause", false));

		// Turning sleep pause back on clears charging-only and disables PowerReceiver.
		change(settings, "auto_pause_at_sleep", true);
		assertFalse(ScreenApp.prefs.getBoolean("charging", true));
		assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, powerReceiverState());
	}

	@Test
	public void helpOpensDialogsAndTheMarket() {
		// The help entries open dialogs showing their message strings, and the cover-lock entry
		// opens a market search.
		click(settings, "how_to_use");
		assertEquals(app.getString(R.string.how_to_message),
				shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
		click(settings, "about");
		assertEquals(app.getString(R.string.about_message),
				shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
		click(settings, "get_cover_lock");
		Intent market = shadowOf(settings).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, market.getAction());
		assertTrue(market.getDataString().startsWith("market://search?q="));
		// From here on, Robolectric fails any startActivity that no activity can handle, so the
		// second click passes only if it copes with there being no market.
		shadowOf(app).checkActivities(true);
		click(settings, "get_cover_lock");
	}
}
