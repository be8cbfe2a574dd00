/*
 * Robolectric test of the About screen against the local stub server. setUp points the app at the
 * stub, sets the serial number and location, and resets AboutActivity's static shown flags. The
 * single test checks the version texts, opens and closes the licence and opens the EULA. It then
 * lets the contact options screen fetch newer options and reopens About to see their version and
 * the still-open EULA in German.
 */
package com.hp.hpsa;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.hp.hpsa.Common.LocationInfo;
import com.hp.hpsa.SystemInfo.HPSystemInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.Calendar;
import java.util.Locale;

import stubs.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** About: the app's and the contact options' versions, the copyright, the licence and the EULA shown and hidden. */
@RunWith(RobolectricTestRunner.class)
public class AboutActivityTest {
	private StubServer stub;

	@Before
	public void setUp() throws Exception {
		stub = TestDevice.pointAtStub();
		HPSystemInfo.SerialNumber = "5CD3401AB1";
		HPSystemInfo.SetCurrentLocation(new LocationInfo("United States", "US"));
		// These flags are static, so they outlive each activity and would otherwise carry an open
		// text over from an earlier test.
		ReflectionHelpers.setStaticField(AboutActivity.class, "licenseTextShown", false);
		ReflectionHelpers.setStaticField(AboutActivity.class, "eulaTextShown", false);
	}

	@After
	public void tearDown() {
		// The test switches the default locale to German; restoring it keeps later tests in US
		// English.
		Locale.setDefault(Locale.US);
		stub.stop();
	}

	@Test
	public void showsTheVersionsAndTheTextsBehindTheirLinks() throws Exception {
		Activity about = open();
		assertEquals("1.0 (1)", text(about, R.id.txtVersionNumber));
		// The year comes from the clock, so this check does not go stale.
		assertEquals("\u00a9 " + Calendar.getInstance().get(Calendar.YEAR) + " HP Development Company, L.P.", text(about, R.id.txtCopyRight));
		// The bundled contact options until Support has fetched the contact centre's.
		assertEquals("1000 1/1/24", text(about, R.id.txtContactOptionsVersion));

		assertEquals(View.GONE, about.findViewById(R.id.textlicense).getVisibility());
		about.findViewById(R.id.show_open_source).performClick();
		assertTrue(shown(about, R.id.textlicense).contains("Apache License\n                           Version 2.0"));
		about.findViewById(R.id.hide_open_source).performClick();
		assertEquals(View.GONE, about.findViewById(R.id.textlicense).getVisibility());
		assertEquals(View.VISIBLE, about.findViewById(R.id.show_open_source).getVisibility());

		about.findViewById(R.id.show_eula).performClick();
		assertTrue(shown(about, R.id.textEULA).startsWith("END-USER LICENSE AGREEMENT"));

		Activity support = TestDevice.launch(new Intent(RuntimeEnvironment.getApplication(), ContactOptionsActivity.class));
		// The test takes rows in the recommend list as the sign that the stub's contact options
		// arrived; the next About launch then shows their version.
		assertTrue(TestDevice.waitFor(() -> ((ViewGroup) support.findViewById(R.id.lstRecommend)).getChildCount() > 0));
		about = open();
		assertEquals("2001 6/1/25", text(about, R.id.txtContactOptionsVersion));

		// The EULA stays open on the next visit, in the system's language.
		Locale.setDefault(Locale.GERMANY);
		// eulaTextShown is still true, so a new launch shows the EULA open, now in the German
		// text.
		about = open();
		assertTrue(shown(about, R.id.textEULA).startsWith("ENDBENUTZER-LIZENZVERTRAG"));
		about.findViewById(R.id.hide_eula).performClick();
		assertEquals(View.GONE, about.findViewById(R.id.textEULA).getVisibility());
		assertEquals(View.VISIBLE, about.findViewById(R.id.show_eula).getVisibility());
	}

	private static Activity open() throws Exception {
		return TestDevice.launch(new Intent(RuntimeEnvironment.getApplication(), AboutActivity.class));
	}

	/** The text of a view that is shown. */
	private static String shown(Activity screen, int id) {
		assertEquals(View.VISIBLE, screen.findViewById(id).getVisibility());
		return text(screen, id);
	}

	private static String text(Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}
}
