/*
 * Answers a launcher's create-shortcut request with a shortcut labelled with the pause string that
 * opens ServiceActivity, and returns a cancelled result for any other action.
 */
package com.telrivia.autoscreenon;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;

public class ShortCutActivity extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (getIntent().getAction().
				equals(Intent.ACTION_CREATE_SHORTCUT)) {
			Intent shortCutIntent = new Intent();
			shortCutIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, 
					getString(R.string.pause));
			Parcelable iconResource  = Intent.ShortcutIconResource.
					fromContext(this, R.drawable.ic_screen);
			shortCutIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, 
					iconResource);

			// The shortcut targets ServiceActivity by explicit class, so each tap toggles the
			// service as that activity decides.
			Intent intent = new Intent(Intent.ACTION_MAIN);
			intent.setClass(getApplicationContext(), ServiceActivity.class);
			shortCutIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, intent);
			setResult(RESULT_OK, shortCutIntent);
			
		} else {
			setResult(RESULT_CANCELED);
		}
		finish();
	}
}
