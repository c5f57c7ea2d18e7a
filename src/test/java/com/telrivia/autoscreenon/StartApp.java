/*
 * Runs the app rather than checking it: it launches MainActivity as the launcher would, then
 * builds each tab's activity from that tab's intent. It creates the service the screen asked to
 * start and prints every visible, non-empty text in the screen's view tree. Nothing is asserted;
 * the printed output is the result.
 */
package com.telrivia.autoscreenon;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.TabActivity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TabHost;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/**
 * Starts the app as a launcher would, under Robolectric, and prints what its screens show.
 * Run it with: mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
	@Test
	public void start() {
		// Robolectric's clock starts at a fixed time; moving it to the host's clock makes any
		// times shown on the screens current.
		SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage("com.telrivia.autoscreenon");
		TabActivity main = (TabActivity) Robolectric.buildActivity(MainActivity.class, launch).setup().get();
		TabHost tabHost = main.getTabHost();
		for (String tag : new String[] { "setting", "history" }) {
			// Each tab's content intent names its activity class, which activityClass loads by
			// name.
			TabHost.TabSpec spec = shadowOf(tabHost).getSpecByTag(tag);
			System.out.println("== Tab: " + shadowOf(spec).getIndicatorLabel());
			Intent content = shadowOf(spec).getContentAsIntent();
			Activity screen = Robolectric.buildActivity(activityClass(content), content).setup().get();
			ShadowLooper.idleMainLooper();
			// The device's part: it creates the service that the screen asked to start.
			Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
			// Only screens that ask for the service get one; a start id of 1 is enough because
			// each screen builds its own service.
			if (started != null) {
				Robolectric.buildService(ScreenOnService.class, started).create().startCommand(0, 1);
			}
			print(screen.getWindow().getDecorView());
		}
	}

	@SuppressWarnings("unchecked")
	private static Class<? extends Activity> activityClass(Intent intent) {
		try {
			// The cast is unchecked, so a class named in a tab intent is taken to be an activity.
			return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	private static void print(View view) {
		// A view that is not visible is skipped together with all its children.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		// Empty text views are left out, and each printed line is indented by two spaces.
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println("  " + ((TextView) view).getText());
		}
		// Children are visited depth first, in layout order.
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				print(group.getChildAt(i));
			}
		}
	}
}
