/*
 * Tests the support screen's option lists with the stub as the contact centre. setUp reproduces
 * what the dashboard leaves behind, a known serial, a US location, the product looked up and the
 * warranty checked, because the options and their texts depend on these. The static helpers open,
 * titles and received are also used by other tests: open waits until the recommended list has
 * rows, titles reads the row labels in order, and received fetches the stub's record of what it
 * was sent. tap clicks the matching row and returns the intent that click started.
 */
package com.hp.hpsa;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.hp.hpsa.Common.LocationInfo;
import com.hp.hpsa.Common.ProductInformationUtil;
import com.hp.hpsa.SystemInfo.HPSystemInfo;
import com.hp.hpsa.Warranty.HPWarranty;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStreamReader;
import java.net.URL;

import stubs.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Support and services: the options fetched from the contact centre, listed and run. */
@RunWith(RobolectricTestRunner.class)
public class ContactOptionsActivityTest {
	private StubServer stub;

	@Before
	public void setUp() throws Exception {
		stub = TestDevice.pointAtStub();
		HPSystemInfo.SerialNumber = "5CD3401AB1";
		HPSystemInfo.Manufacturer = "HP";
		HPSystemInfo.SetCurrentLocation(new LocationInfo("United States", "US"));
		// As the dashboard leaves it: the product identified and the warranty checked.
		ProductInformationUtil.ProductInformation = null;
		ProductInformationUtil.GetProductInformation();
		HPWarranty warranty = new HPWarranty();
		// The entitlement reply's date is stored as the warranty's last update, as the dashboard
		// chain leaves it.
		warranty.setLastUpdateDate(warranty.CallEntitlementServer());
	}

	@After
	public void tearDown() {
		stub.stop();
	}

	@Test
	public void listsTheLocationsFetchedOptionsAndRunsThem() throws Exception {
		Activity support = open();
		// Labels come in the order of the rows in each list.
		assertEquals("[Call HP, Call me, Phone]", titles(support, R.id.lstRecommend));
		assertEquals("[Product support page, Support forum]", titles(support, R.id.lstOthers));

		Intent phone = tap(support, "Phone");
		Activity call = TestDevice.launch(phone);
		assertEquals(ContactOptionsCallActivity.class, call.getClass());
		// The call text carries the product name and the serial from setUp.
		assertEquals("Call a support technician at:\n1-800-555-0150 (toll free)\nEvery day, 24 hours\n"
				+ "When you call, please have your product name and serial number ready:\nHP Slate 7 2800\n5CD3401AB1\n",
				TestDevice.text(call.findViewById(android.R.id.content)));
		// The forum link is built from the product number found for the serial and from the
		// location's country and language.
		assertEquals("https://support-center.example/helpandsupport/forum?PNumber=F3S45AA&Country=US&Lang=en",
				tap(support, "Support forum").getDataString());
		assertEquals(CallHPActivity.class.getName(), tap(support, "Call HP").getComponent().getClassName());

		HPSystemInfo.SetCurrentLocation(new LocationInfo("Germany", "DE"));
		support = open();
		// Germany gives its own options, yet the stub still shows one query, so the second list
		// came without a new fetch.
		assertEquals("[Call me(German), Phone]", titles(support, R.id.lstRecommend));
		assertEquals(1, received(stub).getAsJsonArray("queries").size());
	}

	static Activity open() throws Exception {
		Activity support = TestDevice.launch(new Intent(RuntimeEnvironment.getApplication(), ContactOptionsActivity.class));
		// Rows are added only once the options load, so a non-empty list marks the screen ready.
		assertTrue(TestDevice.waitFor(() -> ((ViewGroup) support.findViewById(R.id.lstRecommend)).getChildCount() > 0));
		return support;
	}

	static String titles(Activity screen, int list) {
		ViewGroup rows = (ViewGroup) screen.findViewById(list);
		StringBuilder titles = new StringBuilder();
		// Labels are joined with ", ", so three rows A, B and C give "[A, B, C]" and an empty list
		// gives "[]".
		for (int i = 0; i < rows.getChildCount(); i++)
			titles.append(i == 0 ? "" : ", ").append(((TextView) rows.getChildAt(i).findViewById(R.id.btnContactOption)).getText());
		return "[" + titles + "]";
	}

	/** Taps the row of that title and answers the intent it started. */
	private static Intent tap(Activity screen, String title) {
		for (int list : new int[] { R.id.lstRecommend, R.id.lstOthers }) {
			ViewGroup rows = (ViewGroup) screen.findViewById(list);
			for (int i = 0; i < rows.getChildCount(); i++) {
				View row = rows.getChildAt(i);
				// Every row with the title is clicked; if none matches, nothing is clicked and the
				// result is whatever the screen started last, or null.
				if (((TextView) row.findViewById(R.id.btnContactOption)).getText().toString().equals(title))
					row.findViewById(R.id.btnContactOptionItem).performClick();
			}
		}
		return shadowOf(screen).getNextStartedActivity();
	}

	/** What the contact-centre stub received: its queries and error reports. */
	static JsonObject received(StubServer stub) throws Exception {
		// A GET on the options path; the reply is parsed as one JSON object with keys such as
		// queries and errorReports.
		try (InputStreamReader in = new InputStreamReader(new URL(stub.url("/ccls/GetContactOptions")).openStream(), "UTF-8")) {
			return JsonParser.parseReader(in).getAsJsonObject();
		}
	}
}
