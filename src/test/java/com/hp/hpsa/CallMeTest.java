/*
 * Drives the call-back form and its result screen under Robolectric against a stub server set up
 * by CallHPTest.inUsWithNoCustomerYet, then checks both what the screens show and the case records
 * the stub stored. The helper request ticks the disclaimer, presses Next and launches whatever
 * activity the form started. waitTime formats a stored case's wait with the same string resource
 * the result screen uses. Each test gets a fresh stub in setUp and loses it in tearDown, and the
 * second test stops it early so that the case request fails.
 */
package com.hp.hpsa;

import android.app.Activity;
import android.widget.Button;
import android.widget.TextView;

import com.hp.hpsa.Common.Utils;
import com.hp.hpsa.Contact.ContactService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

import stubs.StubServer;

import static com.hp.hpsa.CallHPTest.back;
import static com.hp.hpsa.CallHPTest.cancelledAtOnce;
import static com.hp.hpsa.CallHPTest.dialog;
import static com.hp.hpsa.CallHPTest.fill;
import static com.hp.hpsa.CallHPTest.option;
import static com.hp.hpsa.CallHPTest.text;
import static com.hp.hpsa.CallHPTest.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Call me: the form (CallMeActivity) and the call-back request with its wait time (CallMeResultActivity). */
@RunWith(RobolectricTestRunner.class)
public class CallMeTest {
	/**
	 * Replaced for every test; the tests read the cases it recorded through stub.cases, in the
	 * order the requests were made.
	 */
	private StubServer stub;

	@Before
	public void setUp() throws Exception {
		stub = CallHPTest.inUsWithNoCustomerYet();
	}

	@After
	public void tearDown() {
		// Runs after every test, including the one that has already stopped the stub midway.
		stub.stop();
	}

	/** Ticks the disclaimer, taps Next and opens the result screen it starts. */
	private Activity request(Activity form) throws Exception {
		form.findViewById(R.id.rbDisclaimer).performClick();
		form.findViewById(R.id.btnStartChat).performClick();
		// The form's Next starts the result screen by intent, so the next started activity is read
		// from the form's shadow and launched; callers then wait for its layout.
		return TestDevice.launch(shadowOf(form).getNextStartedActivity());
	}

	private String waitTime(Activity result, Map<String, String> held) {
		// The stored wait is a string, so it is parsed to an int before filling the resource; a
		// stored "12" gives that string with 12 in it.
		return result.getString(R.string.string_callme_result_waittime, Integer.parseInt(held.get("Estimated_Wait_Time")));
	}

	@Test
	public void callMeRequestsACallBackAndShowsItsCaseNumberAndAWaitThatGrowsWithTheQueue() throws Exception {
		Activity form = TestDevice.launch(option(ContactService.CALL_ME));
		// The fee line follows from the US location chosen in setUp.
		assertEquals("Call-back out of warranty: USD 39", text(form, R.id.textView_callme_fee));
		fill(form, "555123456");
		Button next = (Button) form.findViewById(R.id.btnStartChat);
		form.findViewById(R.id.rbDisclaimer).performClick();
		// fill entered only nine digits, so the ticked disclaimer alone leaves Next disabled; the
		// tenth digit typed next enables it, and Next needs both.
		assertFalse(next.isEnabled());
		type(form, R.id.etDivisionPhoneNumber, "7");
		assertTrue(next.isEnabled());
		next.performClick();

		Activity result = TestDevice.launch(shadowOf(form).getNextStartedActivity());
		assertTrue(TestDevice.waitFor(() -> result.findViewById(R.id.CallMeResultLayout).isShown()));
		// Index 0 is this first request's case; the second request's case is read later at index
		// 1.
		Map<String, String> first = stub.cases.cases().get(0);
		assertEquals(Utils.formatCasenumber(first.get("CaseNumber")), text(result, R.id.tvCallMeCaseNumber));
		assertEquals(waitTime(result, first), text(result, R.id.tvtCallMeWaitTime));
		assertEquals("1", first.get("callBack"));
		assertEquals("Ann Marie", first.get("firstName"));
		// The ten typed digits are stored as a country-coded, formatted number.
		assertEquals("+1(555)123-4567", first.get("phone"));

		Activity again = TestDevice.launch(option(ContactService.CALL_ME));
		// The reopened form already holds the number saved by the first request, so only a
		// description is added this time.
		assertEquals("+1(555)123-4567", text(again, R.id.etDivisionPhoneNumber));
		type(again, R.id.tbxDescription, "Still dark");
		Activity second = request(again);
		assertTrue(TestDevice.waitFor(() -> second.findViewById(R.id.CallMeResultLayout).isShown()));
		Map<String, String> held = stub.cases.cases().get(1);
		assertEquals(waitTime(second, held), text(second, R.id.tvtCallMeWaitTime));
		// The second request's estimate must exceed the first's, the queue now holding one more
		// call-back.
		assertTrue(Integer.parseInt(held.get("Estimated_Wait_Time")) > Integer.parseInt(first.get("Estimated_Wait_Time")));
		assertEquals("+1(555)123-4567", held.get("phone"));
		assertEquals("Still dark", held.get("description"));
	}

	@Test
	public void withTheCaseProxyDownTheResultScreenShowsTheErrorAndBackAndUpLeaveWithoutACase() throws Exception {
		Activity form = TestDevice.launch(option(ContactService.CALL_ME));
		fill(form, "5551234567");
		// Stopped before Next, so the case request reaches no server.
		stub.stop();
		Activity result = request(form);
		// The error dialog appears only after the failed request, so it is polled for rather than
		// read at once.
		assertTrue(TestDevice.waitFor(() -> dialog(result) != null));
		assertEquals(result.getString(R.string.chat_session_connection_not_established),
				((TextView) dialog(result).getDialog().findViewById(R.id.txtLine1)).getText().toString());
		// The result layout stays hidden when no case was made.
		assertFalse(result.findViewById(R.id.CallMeResultLayout).isShown());
		back(result);
		// After back, Up is still handled and starts the contact options screen, read as the next
		// started activity.
		shadowOf(result).clickMenuItem(android.R.id.home);
		assertEquals(ContactOptionsActivity.class.getName(), shadowOf(result).getNextStartedActivity().getComponent().getClassName());

		// cancelledAtOnce must give null for both screens, whether started from the options intent
		// or from the result screen's own intent.
		assertNull(cancelledAtOnce(CallMeActivity.class, option(ContactService.CALL_ME)));
		assertNull(cancelledAtOnce(CallMeResultActivity.class, result.getIntent()));
	}
}
