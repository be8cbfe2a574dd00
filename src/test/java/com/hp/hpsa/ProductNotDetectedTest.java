/*
 * Covers the product-not-detected screen shown for a non-HP maker. Agreeing is blocked until a
 * location is set. Picking one stores its code, and agreeing sends the report. The report's host
 * is unreachable in tests, so the send attempt is detected by waiting for its error line under the
 * "HPSA" log tag.
 */
package com.hp.hpsa;

import android.app.Activity;
import android.widget.TextView;

import com.hp.hpsa.Common.LocationInfo;
import com.hp.hpsa.SystemInfo.HPSystemInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The product-not-detected screen of a device of another maker, its report and its thanks screen. */
@RunWith(RobolectricTestRunner.class)
public class ProductNotDetectedTest {

	@Test
	public void agreeWithAPickedLocationSendsTheReportAndThanks() throws Exception {
		Activity screen = WelcomeTest.dashboard("Acme");
		TextView location = (TextView) screen.findViewById(R.id.txtLocation);
		assertEquals("5CD3401AB1", ((TextView) screen.findViewById(R.id.txtSerialNumber)).getText().toString());
		// With no location picked yet, the agree button is disabled.
		assertFalse(screen.findViewById(R.id.agreeButton).isEnabled());

		location.performClick();
		WelcomeTest.pick("France");
		assertEquals("France", location.getText().toString());
		// Picking "France" also stores its location code, "FR", not just the displayed name.
		assertEquals("FR", HPSystemInfo.GetCurrentLocationCode());
		assertTrue(screen.findViewById(R.id.agreeButton).isEnabled());

		screen.findViewById(R.id.agreeButton).performClick();
		// The report goes to the code's own outside host, which can't be reached here: its attempt is
		// what the code shows of it.
		assertTrue(TestDevice.waitFor(() -> ShadowLog.getLogsForTag("HPSA").stream().anyMatch(
				log -> log.msg.startsWith("error trying to send product not detected report") && log.msg.contains("reports.example"))));
		// Gives the screen 100 ms of queued work to switch to the thanks screen before its exit
		// button is pressed.
		TestDevice.idle(100);
		screen.findViewById(R.id.exitButton_gratitude).performClick();
		assertTrue(screen.isFinishing());
	}

	@Test
	public void aSerialNumberWithASpaceStillSendsTheReport() throws Exception {
		// The location is stored before the screen opens, so agreeing needs no pick.
		HPSystemInfo.SetCurrentLocation(new LocationInfo("France", "FR"));
		Activity screen = WelcomeTest.dashboard("Acme");
		// The serial number is changed after the screen is built, so the report is made from the
		// value read when agree is pressed, space included.
		HPSystemInfo.SerialNumber = "5CD 3401AB1";
		screen.findViewById(R.id.agreeButton).performClick();
		assertTrue(TestDevice.waitFor(() -> ShadowLog.getLogsForTag("HPSA").stream().anyMatch(
				log -> log.msg.startsWith("error trying to send product not detected report"))));
	}
}
