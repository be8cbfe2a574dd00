/*
 * Base for the inner screens. onCreate turns on the action bar's Up arrow, and
 * onOptionsItemSelected sends Up to the parent screen and the Settings and About items to their
 * activities; any other item goes to Activity.
 */
package com.hp.hpsa;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.view.MenuItem;

/**
 * Base of the app's inner screens: an action bar with Up, and the Settings and About items of
 * R.menu.main handled as DashboardFragment.onOptionsItemSelected handles them.
 */
public class BaseActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// getActionBar gives null for a theme without an action bar, so the Up arrow is set only
		// when one exists.
		if (getActionBar() != null)
			getActionBar().setDisplayHomeAsUpEnabled(true);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			NavUtils.navigateUpFromSameTask(this);
			return true;
		case R.id.action_settings:
			startActivity(new Intent(this, SettingsActivity.class));
			return true;
		case R.id.about:
			startActivity(new Intent(this, AboutActivity.class));
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}
}
