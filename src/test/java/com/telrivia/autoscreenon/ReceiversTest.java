/*
 * Sends system and alarm broadcasts and checks what the app's receivers do with them. It covers
 * the alarms scheduled at boot, the service commands that alarms produce, and starting or pausing
 * on power connect and disconnect in charging-only mode. Each check reads the next queued service
 * start, so starts must be consumed in the order they were sent.
 */
package com.telrivia.autoscreenon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.BatteryManager;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

public class ReceiversTest extends DeviceTestBase {

	private void send(String action) {
		app.sendBroadcast(new Intent(action));
		idle();
	}

	@Test
	public void bootSchedulesSleepAlarmsAndStartsTheService() {
		ScreenApp.prefs.edit().putBoolean("auto_pause_at_sleep", true).commit();
		send(Intent.ACTION_BOOT_COMPLETED);
		assertEquals(2, alarms().size());
		for (ScheduledAlarm alarm : alarms()) {
			// With the default sleep window, the STOP alarm falls at 23:00 and the START alarm at
			// 07:00.
			assertEquals(AlarmReceiver.STOP.equals(action(alarm)) ? 23 : 7, hourOf(alarm));
		}
		assertEquals(ScreenOnService.class.getName(), nextStarted().getComponent().getClassName());
	}

	@Test
	public void bootDoesNothingWithTheMainSwitchOff() {
		ScreenApp.prefs.edit().putBoolean("auto_pause_at_sleep", true)
				.putBoolean("auto_acreen_on", false).commit();
		send(Intent.ACTION_BOOT_COMPLETED);
		assertTrue(alarms().isEmpty());
		// With the main switch off, boot schedules no alarms and starts no service.
		assertNull(nextStarted());
	}

	@Test
	public void alarmsBecomeServiceCommandsAndOtherActionsAreIgnored() {
		send(AlarmReceiver.START);
		send(AlarmReceiver.STOP);
		send(AlarmReceiver.STOPSENSER);
		// Each alarm action maps to one service action, and the starts queue in the order the
		// broadcasts were sent.
		assertEquals(ScreenOnService.START, nextStarted().getAction());
		assertEquals(ScreenOnService.STOP, nextStarted().getAction());
		assertEquals(ScreenOnService.STOPSENSORNOW, nextStarted().getAction());

		app.sendBroadcast(new Intent(app, AlarmReceiver.class).setAction("other"));
		assertNull(nextStarted());
	}

	@Test
	public void pluggingInStartsAndUnpluggingPausesExceptOnAFullWirelessCharger() {
		send(Intent.ACTION_POWER_CONNECTED);
		assertNull(nextStarted()); // charging-only mode is off

		ScreenApp.prefs.edit().putBoolean("charging", true).commit();
		// The battery reports a wireless plug before power connects, and the receiver saves that
		// as the charge source.
		battery(50, BatteryManager.BATTERY_PLUGGED_WIRELESS);
		send(Intent.ACTION_POWER_CONNECTED);
		assertEquals(ScreenOnService.START, nextStarted().getAction());
		assertEquals(BatteryManager.BATTERY_PLUGGED_WIRELESS, ScreenApp.getInstance().getChargeBy());

		// Unplugged from wireless at 99 percent, no command is sent; at 98 percent the service is
		// told to STOP.
		battery(99, 0);
		send(Intent.ACTION_POWER_DISCONNECTED);
		assertNull(nextStarted());
		battery(98, 0);
		send(Intent.ACTION_POWER_DISCONNECTED);
		assertEquals(ScreenOnService.STOP, nextStarted().getAction());

		// On an AC charger the same 99 percent unplug stops the service at once; the start this
		// connect produced is discarded first.
		battery(99, BatteryManager.BATTERY_PLUGGED_AC);
		send(Intent.ACTION_POWER_CONNECTED);
		nextStarted();
		battery(99, 0);
		send(Intent.ACTION_POWER_DISCONNECTED);
		assertEquals(ScreenOnService.STOP, nextStarted().getAction());
	}
}
