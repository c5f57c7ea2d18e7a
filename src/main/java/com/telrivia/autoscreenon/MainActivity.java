/*
 * Builds the launcher screen as a two-tab host: the "setting" tab hosts SettingActivity and the
 * "history" tab hosts LogActivity. Each tab is a whole activity started from an explicit Intent,
 * and its label comes from a string resource.
 */
package com.telrivia.autoscreenon;

import android.app.TabActivity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TabHost;

public class MainActivity extends TabActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		TabHost tabHost = getTabHost();
		tabHost.addTab(tabHost.newTabSpec("setting")
				.setIndicator(getString(R.string.tab_setting))
				.setContent(new Intent(this, SettingActivity.class)));
		tabHost.addTab(tabHost.newTabSpec("history")
				.setIndicator(getString(R.string.tab_history))
				.setContent(new Intent(this, LogActivity.class)));
	}
}
