/*
 * Robolectric tests of the welcome screen that DashboardActivity shows before the user opts in,
 * and of the country list it offers. dashboard sets the static manufacturer and serial and marks
 * the internet-connect warning as answered, so the launch goes straight to the welcome screen.
 * pick drives the location dialog that a tap on the location text opens.
 */
package com.hp.hpsa;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.widget.TextView;

import com.hp.hpsa.Common.LocationInfo;
import com.hp.hpsa.Common.Utils;
import com.hp.hpsa.SystemInfo.HPSystemInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The welcome screen of an HP device whose user has not opted in, and the location list it offers. */
@RunWith(RobolectricTestRunner.class)
public class WelcomeTest {

	/** DashboardActivity as StartupActivity starts it once the consent is stored, test mode off. */
	static Activity dashboard(String manufacturer) throws Exception {
		HPSystemInfo.Manufacturer = manufacturer;
		HPSystemInfo.SerialNumber = "5CD3401AB1";
		// Both flags are stored as answered and allowed, so the warning screen is not shown first.
		Utils.GetDefaultSharedPreferences().edit().putBoolean("internet_connect_warning_checked", true)
				.putBoolean("internet_connect_warning_allowed", true).commit();
		return TestDevice.launch(new Intent(RuntimeEnvironment.getApplication(), DashboardActivity.class));
	}

	/** Clicks the row of the location picker that shows the name. */
	static void pick(String name) throws Exception {
		TestDevice.idle(100);
		// The picker is taken to be the newest AlertDialog; the idle before this gives it time to
		// show.
		AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
		// Clicks the first row whose text contains the name, so a name that is part of a longer
		// one matches whichever row comes first.
		shadowOf(picker.getListView()).clickFirstItemContainingText(name);
		TestDevice.idle(100);
		assertFalse(picker.isShowing());
	}

	@Test
	public void pickingALocationEnablesAgreeWhichTurnsDataSendingOn() throws Exception {
		Activity welcome = dashboard("HP");
		TextView location = (TextView) welcome.findViewById(R.id.txtLocation_welcome);
		assertEquals("5CD3401AB1", TestDevice.text(welcome.findViewById(R.id.txtSerialNumber_welcome)).trim());
		assertEquals(welcome.getString(R.string.locationsettingsaction), location.getText().toString());
		// Agree stays disabled until a location is picked.
		assertFalse(welcome.findViewById(R.id.welcomeAgreeButton).isEnabled());

		location.performClick();
		pick("Germany");
		assertEquals("Germany", location.getText().toString());
		assertEquals("DE", HPSystemInfo.GetCurrentLocationCode());
		assertTrue(welcome.findViewById(R.id.welcomeAgreeButton).isEnabled());
		Spanned privacy = (Spanned) ((TextView) welcome.findViewById(R.id.txtPrivacyLink)).getText();
		String url = privacy.getSpans(0, privacy.length(), URLSpan.class)[0].getURL();
		// The privacy link carries the picked code, DE, and the language en in its query.
		assertTrue(url, url.contains("?Country=DE&Lang=en&Context=hpprivacy"));

		welcome.findViewById(R.id.welcomeAgreeButton).performClick();
		assertTrue(Utils.IsUserOptedin());
		TestDevice.idle(100);
		// Agreeing stores the opt-in and brings up the dashboard fragment.
		assertTrue(welcome.getFragmentManager().findFragmentByTag("DASHBOARD_FRAGMENT_TAG").isVisible());
	}

	@Test
	public void theLocationListHoldsTheCountriesOfTheContactOptionsSortedByName() {
		// location_code_list also holds BR, which the bundled contact options don't list.
		ArrayList<String> codes = new ArrayList<String>();
		for (LocationInfo location : Utils.GetLocationInfoList())
			codes.add(location.getLocationCode());
		// The order follows the country names, not the codes: DE comes after FR, and GB comes
		// after IN.
		assertEquals("[CA, FR, DE, IN, GB, US]", codes.toString());
	}
}
