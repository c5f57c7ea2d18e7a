/*
 * Exercises the app from the outside through Robolectric. It covers the tabs a launch opens, the
 * history screen's list, record box and clear button, ordering and deleting in the log store, the
 * home-screen widget's icon and tap, and the pause shortcut. Each test drives the app through
 * intents, broadcasts or clicks, then checks what was started, stored or shown. It relies on
 * DeviceTestBase to deliver service starts.
 */
package com.telrivia.autoscreenon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.TabActivity;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowTabHost;

public class AppTest extends DeviceTestBase {

	@Test
	public void launcherOpensTabsForSettingsAndHistory() {
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		// The manifest must name ScreenApp as the application class; the tests below reach its
		// static prefs and log directly.
		assertTrue(app instanceof ScreenApp);
		TabActivity main = (TabActivity) Robolectric.buildActivity(MainActivity.class, launch).setup().get();
		ShadowTabHost tabs = shadowOf(main.getTabHost());
		int[] labels = { R.string.tab_setting, R.string.tab_history };
		Class<?>[] screens = { SettingActivity.class, LogActivity.class };
		// Selecting each tab in turn lets the shadow report that tab's spec: index 0 must be the
		// settings tab and index 1 the history tab.
		for (int i = 0; i < 2; i++) {
			main.getTabHost().setCurrentTab(i);
			TabHost.TabSpec tab = tabs.getCurrentTabSpec();
			assertEquals(app.getString(labels[i]), shadowOf(tab).getIndicatorLabel());
			assertEquals(screens[i].getName(), shadowOf(tab).getContentAsIntent().getComponent().getClassName());
		}
	}

	@Test
	public void historyListsRowsStopsRecordingAndClears() {
		// Starting the service once, with runServices acting for the system, writes the log rows
		// that the history screen then lists.
		app.startService(new Intent(app, ScreenOnService.class).setAction(ScreenOnService.START));
		runServices();
		LogActivity history = Robolectric.buildActivity(LogActivity.class).setup().get();
		ListView list = history.findViewById(R.id.listView_log);
		// One start must leave two rows, the second of which is the start entry.
		assertEquals(2, list.getAdapter().getCount());
		android.view.View row = list.getAdapter().getView(1, null, list);
		assertEquals("Start Auto Screen On", ((TextView) row.findViewById(R.id.textView2)).getText());
		// The time column must read as a four-digit year, month and day separated by dots, then
		// four spaces, then hours, minutes and seconds.
		assertTrue(((TextView) row.findViewById(R.id.textView1)).getText().toString()
				.matches("\\d{4}\\.\\d\\d\\.\\d\\d    \\d\\d:\\d\\d:\\d\\d"));

		// Clicking the record box turns the "auto_log" preference off, so the STOP below must add
		// no row and the count stays at two.
		history.findViewById(R.id.checkBox_record).performClick();
		assertFalse(ScreenApp.prefs.getBoolean("auto_log", true));
		app.startService(new Intent(app, ScreenOnService.class).setAction(ScreenOnService.STOP));
		runServices();
		assertEquals(2, log().size());

		// After the clear button, the list on screen must have no rows.
		history.findViewById(R.id.button_clear).performClick();
		assertEquals(0, ((ListView) history.findViewById(R.id.listView_log)).getAdapter().getCount());
	}

	@Test
	public void logRowsSortByTimeThenByWriting() {
		// Works on the store directly, with its own open() and close() around every call.
		MyDataBaseAdapter store = new MyDataBaseAdapter(app);
		store.open();
		// The rows are inserted out of time order, so the expected result shows both the time sort
		// and the tie on equal times.
		store.insertData("2026.01.02    00:00:00", "later");
		store.insertData("2026.01.01    00:00:00", "first");
		store.insertData("2026.01.01    00:00:00", "second");
		android.database.Cursor c = store.fetchAllData();
		String[] rows = new String[3];
		for (int i = 0; c.moveToNext(); i++) {
			rows[i] = c.getString(c.getColumnIndex("data"));
		}
		assertEquals(Arrays.asList("first", "second", "later"), Arrays.asList(rows));
		c.moveToFirst();
		// Column 0 is _id from fetchAllData's projection; deleting the first row succeeds once,
		// and a repeat finds nothing.
		assertTrue(store.deleteData(c.getInt(0)));
		assertFalse(store.deleteData(c.getInt(0)));
		// clearData reports true while rows remain and false once the table is empty.
		assertTrue(store.clearData());
		assertFalse(store.clearData());
		store.close();
	}

	@Test
	public void widgetShowsTheStateAndTapToggles() {
		AppWidgetManager manager = AppWidgetManager.getInstance(app);
		// With pause off and the main switch at its default, a new widget shows icon_64, and a tap
		// on its image asks the service to STOP.
		ScreenApp.prefs.edit().putBoolean("pause", false).commit();
		int widget = shadowOf(manager).createWidget(WidgetProvider.class, R.layout.widget);
		assertEquals(R.drawable.icon_64, widgetIcon(widget));
		shadowOf(manager).getViewFor(widget).findViewById(R.id.widget_imageView).performClick();
		assertEquals(ScreenOnService.STOP, nextStarted().getAction());

		// The pause broadcast carries the state in its "pause" extra; pausing turns the icon gray
		// and makes the next tap send START instead.
		app.sendBroadcast(new Intent("com.telrivia.auto.screen.pause").putExtra("pause", true));
		idle();
		assertEquals(R.drawable.icon_gray_64, widgetIcon(widget));
		shadowOf(manager).getViewFor(widget).findViewById(R.id.widget_imageView).performClick();
		assertEquals(ScreenOnService.START, nextStarted().getAction());

		// With the main switch off, the widget shows the none icon even though the broadcast says
		// it is not paused.
		ScreenApp.prefs.edit().putBoolean("auto_acreen_on", false).commit();
		app.sendBroadcast(new Intent("com.telrivia.auto.screen.pause").putExtra("pause", false));
		idle();
		assertEquals(R.drawable.icon_none_64, widgetIcon(widget));
	}

	@Test
	public void pauseShortcutTogglesTheService() {
		// Asking for a shortcut must finish at once with RESULT_OK and a result that names it with
		// the pause string and opens ServiceActivity.
		Activity shortcut = Robolectric.buildActivity(ShortCutActivity.class,
				new Intent(Intent.ACTION_CREATE_SHORTCUT)).setup().get();
		assertEquals(Activity.RESULT_OK, shadowOf(shortcut).getResultCode());
		Intent result = shadowOf(shortcut).getResultIntent();
		assertEquals(app.getString(R.string.pause), result.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
		Intent open = result.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
		assertEquals(ServiceActivity.class.getName(), open.getComponent().getClassName());

		// No running service is reported here, so opening the shortcut sends START.
		Robolectric.buildActivity(ServiceActivity.class, open).setup();
		assertEquals(ScreenOnService.START, nextStarted().getAction());

		// Once ActivityManager lists ScreenOnService as running, the same shortcut sends STOP.
		ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
		running.service = new ComponentName(app, ScreenOnService.class);
		shadowOf(app.getSystemService(ActivityManager.class)).setServices(Collections.singletonList(running));
		Robolectric.buildActivity(ServiceActivity.class, open).setup();
		assertEquals(ScreenOnService.STOP, nextStarted().getAction());

		// With the main switch off, the shortcut turns the switch back on and starts the service
		// with no action.
		ScreenApp.prefs.edit().putBoolean("auto_acreen_on", false).commit();
		Robolectric.buildActivity(ServiceActivity.class, open).setup();
		assertNull(nextStarted().getAction());
		assertTrue(ScreenApp.prefs.getBoolean("auto_acreen_on", false));
	}
}
