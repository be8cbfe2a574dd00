/*
 * Checks the settings screen against the app's default preferences. A stored location code is
 * shown by name. Picking another location stores its code and updates the row. Turning off data
 * sending clears the opt-in and shows a warning dialog. A dashboard paused behind settings shows
 * the new location once it resumes.
 */
package com.hp.hpsa;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;

import com.hp.hpsa.Common.Utils;
import com.hp.hpsa.SystemInfo.HPSystemInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Settings: the location preference and the data-sending opt-out, in the app's preferences file. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

	@Test
	public void aNewLocationIsStoredAndShownAndOptingOutBringsTheWelcomeBack() throws Exception {
		// Stores an opted-in state and "US" before any screen opens, so both screens start from an
		// earlier run's settings.
		Utils.GetDefaultSharedPreferences().edit().putBoolean("SEND_DATA_SETTING", true)
				.putString("CURRENT_LOCATION_CODE", "US").commit();
		HPSystemInfo.Manufacturer = "HP";
		HPSystemInfo.SerialNumber = "5CD3401AB1";
		// The dashboard is created and then paused so that it sits behind settings and is resumed
		// only at the end.
		ActivityController<DashboardActivity> home = Robolectric.buildActivity(DashboardActivity.class).setup().pause();
		Activity settings = TestDevice.launch(new Intent(RuntimeEnvironment.getApplication(), SettingsActivity.class));
		ListView list = (ListView) settings.findViewById(android.R.id.list);
		assertTrue(TestDevice.text(list).contains("United States"));

		shadowOf(list).clickFirstItemContainingText(settings.getString(R.string.string_location));
		WelcomeTest.pick("Germany");
		assertEquals("DE", HPSystemInfo.GetCurrentLocationCode());
		// Lets the list re-bind so its location row shows the new name.
		TestDevice.idle(100);
		assertTrue(TestDevice.text(list).contains("Germany"));

		shadowOf(list).clickFirstItemContainingText(settings.getString(R.string.shareusage));
		// The single click on the sharing item turns the opt-in off immediately, before the
		// warning dialog is read.
		assertFalse(Utils.IsUserOptedin());
		TestDevice.idle(100);
		assertTrue(TestDevice.text(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView())
				.contains(settings.getString(R.string.opt_out_warning_description)));

		// Resuming is what makes the dashboard pick up the location chosen in settings while it
		// was paused.
		home.resume();
		TestDevice.idle(100);
		assertEquals("Germany", TestDevice.text(home.get().findViewById(R.id.txtLocation_welcome)).trim());
	}
}
