/*
 * Drives a running ScreenOnService through screen, battery, sensor and alarm events. It checks
 * when the service wakes the screen, when it stops listening and what it logs. Each test begins
 * from a started service at 80 percent battery with an accelerometer present. A wake-up shows as
 * the "ScreenOnWakeLock" tag on the newest wake lock, and how long that lock is held reflects the
 * delay setting.
 */
package com.telrivia.autoscreenon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.hardware.Sensor;
import android.os.PowerManager;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowPowerManager;

public class ScreenOnServiceTest extends DeviceTestBase {
	/**
	 * Added before the start command, as the only sensor the device has at first.
	 */
	private Sensor accelerometer;

	@Before
	public void startService() {
		battery(80, 0);
		accelerometer = addSensor(Sensor.TYPE_ACCELEROMETER);
		command(ScreenOnService.START);
	}

	private void command(String action) {
		app.startService(new Intent(app, ScreenOnService.class).setAction(action));
		runServices();
	}

	/**
	 * True when the newest wake lock is the wake-up lock and is still held; the lock list is then
	 * cleared so the next call sees only newer locks.
	 */
	private boolean wokeUp() {
		PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
		boolean woke = lock != null && "ScreenOnWakeLock".equals(shadowOf(lock).getTag()) && lock.isHeld();
		ShadowPowerManager.clearWakeLocks();
		return woke;
	}

	@Test
	public void liftWakesTheScreenWhileItIsOff() {
		screen(false);
		// Turning the screen off starts the sensor and schedules a STOPSENSER alarm one hour
		// (3,600,000 ms) later, checked to within five seconds.
		assertTrue(listening(accelerometer));
		ScheduledAlarm stop = alarms().get(0);
		assertEquals(AlarmReceiver.STOPSENSER, action(stop));
		assertEquals(System.currentTimeMillis() + 3600000, stop.triggerAtTime, 5000);

		// Waiting 3 s first puts the lift past the period right after screen-off in which lifts
		// are ignored.
		wait(3);
		sensorEvent(accelerometer, 0f, 4.5f, 10.5f);
		PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
		assertEquals("ScreenOnWakeLock", shadowOf(lock).getTag());
		// The lock is still held at 4 s and gone by 6 s, matching the default 5 s timeout that the
		// log line reports.
		wait(4);
		assertTrue(lock.isHeld());
		wait(2);
		assertFalse(lock.isHeld());

		screen(true);
		// Screen on stops the sensor, and the log must hold each step of the cycle.
		assertFalse(listening(accelerometer));
		assertTrue(log().containsAll(Arrays.asList("Start using sensor",
				"Wake up, timeout = 5, last using time = 3", "Screen On", "Stop using sensor")));
	}

	@Test
	public void onlyALiftAfterTheScreenWentOffWakes() {
		screen(false);
		sensorEvent(accelerometer, 0f, 4.5f, 10.5f);
		assertFalse(wokeUp()); // within 2 s of the screen going off
		wait(3);
		// None of these six readings may wake the screen; each differs from the waking readings on
		// at least one axis.
		sensorEvent(accelerometer, 0f, 0f, 9.8f);
		sensorEvent(accelerometer, 0f, 3.5f, 10.5f);
		sensorEvent(accelerometer, 3f, 4.5f, 10.5f);
		sensorEvent(accelerometer, 0f, 5.5f, 10.5f);
		sensorEvent(accelerometer, 0f, -3f, 11.5f);
		sensorEvent(accelerometer, 0f, 4.5f, 9.9f);
		assertFalse(wokeUp());
		sensorEvent(accelerometer, 0f, 3f, 11.5f);
		assertTrue(wokeUp());
		// Only the power manager is told the screen is on, with no broadcast, so the sensor
		// handling itself must see that and not wake.
		shadowOf(app.getSystemService(PowerManager.class)).setIsScreenOn(true);
		sensorEvent(accelerometer, 0f, 4.5f, 10.5f);
		assertFalse(wokeUp());
	}

	@Test
	public void proximityWakesOnATouchOrTwoWithinThreeSeconds() {
		Sensor proximity = addSensor(Sensor.TYPE_PROXIMITY);
		// The sensor switch arrives as a broadcast with the type in its "type" extra.
		app.sendBroadcast(new Intent(ScreenOnService.SENSORTYPE).putExtra("type", Sensor.TYPE_PROXIMITY));
		screen(false);
		wait(3);
		// A reading of 0 does not wake the screen; the next reading of 5 does.
		sensorEvent(proximity, 0f);
		assertFalse(wokeUp());
		sensorEvent(proximity, 5f);
		assertTrue(wokeUp());

		// With double touch on, a single touch no longer wakes. A touch 4 s later is also refused,
		// but one 2 s after that wakes, so a pair only counts within the test's three-second
		// window.
		app.sendBroadcast(new Intent(ScreenOnService.DOUBLETOUCH).putExtra("enable", true));
		idle();
		sensorEvent(proximity, 5f);
		assertFalse(wokeUp());
		wait(4);
		sensorEvent(proximity, 5f);
		assertFalse(wokeUp());
		wait(2);
		sensorEvent(proximity, 5f);
		assertTrue(wokeUp());
		assertTrue(log().containsAll(Arrays.asList("First Touch", "Second Touch")));
	}

	@Test
	public void batteryBelowTheStopLevelStopsTheSensor() {
		screen(false);
		battery(40, 0);
		// At the default stop level of 40, 40 percent keeps the sensor running and 39 percent
		// stops it.
		assertTrue(listening(accelerometer));
		battery(39, 0);
		assertFalse(listening(accelerometer));
		assertTrue(log().contains("Battery level is below 40"));
	}

	@Test
	public void unpluggedFromAWirelessChargerInChargingModePauses() {
		ScreenApp.prefs.edit().putBoolean("charging", true).commit();
		// 4 is BatteryManager.BATTERY_PLUGGED_WIRELESS; with that source saved, the 99 percent
		// unplug below keeps the service running and only 98 percent pauses it.
		ScreenApp.getInstance().saveChargeBy(4);
		battery(100, 4);
		screen(false);
		// The screen cycles off and on while the battery is full, and pause stays off.
		screen(true);
		assertFalse(ScreenApp.prefs.getBoolean("pause", true));
		battery(99, 0);
		assertFalse(ScreenApp.prefs.getBoolean("pause", true));
		battery(98, 0);
		assertTrue(ScreenApp.prefs.getBoolean("pause", false));
	}

	@Test
	public void stopActionPausesAndStartResumes() {
		int widget = shadowOf(AppWidgetManager.getInstance(app)).createWidget(WidgetProvider.class, R.layout.widget);
		// STOP pauses the service: the notification and widget turn gray, and a later screen-off
		// no longer starts the sensor.
		command(ScreenOnService.STOP);
		assertEquals(R.drawable.small_icon_gray, notification().icon);
		assertEquals(R.drawable.icon_gray_64, widgetIcon(widget));
		screen(false);
		assertFalse(listening(accelerometer));

		// START resumes listening at once because the screen is still off.
		command(ScreenOnService.START);
		assertTrue(listening(accelerometer));
		assertEquals(R.drawable.small_icon, notification().icon);
	}

	@Test
	public void stopSensorAlarmStopsTheSensor() {
		screen(false);
		// The first scheduled alarm is the STOPSENSER one set at screen-off; firing it queues a
		// service start that runServices delivers.
		shadowOf(app.getSystemService(AlarmManager.class)).fireAlarm(alarms().get(0));
		runServices();
		assertFalse(listening(accelerometer));
		assertTrue(log().contains("Continous time is up"));
	}

	@Test
	public void screenOffWakeLockIsHeldWhileTheSensorListens() {
		// With this option on, a "ScreenOffWakeLock" is held for as long as the screen is off and
		// released when it comes on.
		app.sendBroadcast(new Intent(ScreenOnService.SCREENOFFWAKELOCK).putExtra("enable", true));
		screen(false);
		PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
		assertEquals("ScreenOffWakeLock", shadowOf(lock).getTag());
		assertTrue(lock.isHeld());
		screen(true);
		assertFalse(lock.isHeld());
	}
}
