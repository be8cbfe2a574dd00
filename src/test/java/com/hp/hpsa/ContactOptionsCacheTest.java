/*
 * Follows ContactUtils' option cache over simulated days, reading the stub's log through
 * ContactOptionsActivityTest.received and the stored sequence through getSequenceAndLastUpdate.
 * The test moves the shadow system clock forward a day and changes the default locale, so tearDown
 * sets the locale back to US for later tests. Sequence 1000 marks the bundled options and 2001 the
 * copy fetched from the stub.
 */
package com.hp.hpsa;

import android.content.Context;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.hp.hpsa.Common.LocationInfo;
import com.hp.hpsa.Contact.ContactService;
import com.hp.hpsa.Contact.ContactUtils;
import com.hp.hpsa.SystemInfo.HPSystemInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.Locale;

import stubs.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The contact options' cache: fetched from the contact centre once a day, kept when a reply is not a valid copy. */
@RunWith(RobolectricTestRunner.class)
public class ContactOptionsCacheTest {
	private final Context app = RuntimeEnvironment.getApplication();
	private StubServer stub;

	@Before
	public void setUp() throws Exception {
		stub = TestDevice.pointAtStub();
		HPSystemInfo.SetCurrentLocation(new LocationInfo("United States", "US"));
	}

	@After
	public void tearDown() {
		Locale.setDefault(Locale.US);
		stub.stop();
	}

	@Test
	public void fetchedOnceADayAndKeptWhenTheReplyIsInvalid() throws Exception {
		// Before any fetch the sequence is the bundled options' one.
		assertEquals("1000", sequence());
		ContactUtils.GetContactOptions(app, false);
		// The second call on the same day is served from the cache, hence a single query.
		ContactUtils.GetContactOptions(app, false);
		JsonArray queries = ContactOptionsActivityTest.received(stub).getAsJsonArray("queries");
		assertEquals(1, queries.size());
		// The first query sends an empty LastUpdate array, having nothing held yet.
		assertEquals("[]", queries.get(0).getAsJsonObject().get("LastUpdate").toString());
		assertEquals("2001", sequence());

		// The next day the app sends the LastUpdate it holds; the centre has nothing newer.
		ShadowSystemClock.advanceBy(Duration.ofDays(1));
		// A day later the cache no longer counts as loaded today, so the next call queries again.
		assertFalse(ContactUtils.cacheFileLoadedToday(app));
		assertEquals("1-800-555-0150 (toll free)", phone(ContactUtils.GetContactOptions(app, false)));
		queries = ContactOptionsActivityTest.received(stub).getAsJsonArray("queries");
		JsonObject sent = queries.get(1).getAsJsonObject().getAsJsonArray("LastUpdate").get(0).getAsJsonObject();
		// The key joins LastUpdate with the locale's language tag, and the value is the date held
		// from the first reply.
		assertEquals("LastUpdate_en-US=20250601", sent.get("Key").getAsString() + "=" + sent.get("Value").getAsString());
		assertTrue(ContactUtils.cacheFileLoadedToday(app));
		// Nothing newer came back, so the fetched copy and its sequence are kept.
		assertEquals("2001", sequence());

		// A language the centre has no texts for: the reply is reported and not taken, and the
		// options bundled for that language are used.
		Locale.setDefault(Locale.JAPAN);
		assertEquals("1-800-555-0100 (フリーダイヤル) / 1-800-555-0101 (TTY)", phone(ContactUtils.GetContactOptions(app, false)));
		JsonObject received = ContactOptionsActivityTest.received(stub);
		// The report names the sequence the app held when the reply was rejected.
		assertEquals("[{\"sequence\":\"2001\",\"errorCode\":\"210\"}]", received.getAsJsonArray("errorReports").toString());
		assertFalse(ContactUtils.cacheFileLoadedToday(app));
		// Falling back to the bundled options resets the sequence to 1000 and marks the cache as
		// not loaded today.
		assertEquals("1000", sequence());
	}

	private String sequence() {
		StringBuilder sequence = new StringBuilder();
		// getSequenceAndLastUpdate fills the builders it is given; only the sequence is kept here.
		ContactUtils.getSequenceAndLastUpdate(app, sequence, new StringBuilder());
		return sequence.toString();
	}

	private static String phone(java.util.List<ContactService> options) {
		for (ContactService option : options)
			if (option.Type.equals(ContactService.PHONE))
				return option.Phones;
		// null when no option has type PHONE.
		return null;
	}
}
