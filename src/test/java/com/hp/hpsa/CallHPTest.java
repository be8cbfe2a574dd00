/*
 * Robolectric tests of CallHPActivity and CallHPResultActivity, run against the local stub server
 * that holds the created cases and working hours. The static helpers build the form's intent the
 * way a support row does, type into fields, find the "dialog" fragment and press Back. Each test
 * starts from setUp's clean state: US location, a fixed serial, and no cached product information
 * or customer.
 */
package com.hp.hpsa;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.Intent;
import android.view.KeyEvent;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.hp.hpsa.Common.LocationInfo;
import com.hp.hpsa.Common.ProductInformationUtil;
import com.hp.hpsa.Common.Utils;
import com.hp.hpsa.Contact.ContactService;
import com.hp.hpsa.Customers.CustomerUtils;
import com.hp.hpsa.SystemInfo.HPSystemInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.Map;

import stubs.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Call HP: the form (CallHPActivity), its checks and terms dialog, and the case (CallHPResultActivity). */
@RunWith(RobolectricTestRunner.class)
public class CallHPTest {
	private StubServer stub;

	@Before
	public void setUp() throws Exception {
		stub = inUsWithNoCustomerYet();
	}

	/** Points the app at the stub, with location US and no customer details cached from an earlier test. */
	static StubServer inUsWithNoCustomerYet() throws Exception {
		StubServer stub = TestDevice.pointAtStub();
		HPSystemInfo.SetCurrentLocation(new LocationInfo("United States", "US"));
		HPSystemInfo.SerialNumber = "5CD3401AB1";
		ProductInformationUtil.ProductInformation = null;
		// customer is a private static cache in CustomerUtils, so it is cleared by reflection.
		Field customer = CustomerUtils.class.getDeclaredField("customer");
		customer.setAccessible(true);
		customer.set(null, null);
		return stub;
	}

	@After
	public void tearDown() {
		stub.stop();
	}

	/** The form a Call HP (3) or Call me (6) row of the support screen opens, as ContactService opens it. */
	static Intent option(String type) {
		// ContactService.Run starts the form from a bare activity, and the tests take the started
		// intent from that activity's shadow. The last working-hours group is an HHMM range, as
		// the outside-hours test builds it.
		ContactService service = new ContactService();
		service.Type = type;
		service.DisplayName = "Tablet support";
		service.Time = "Every day, 24 hours";
		service.WorkingHoursGroup = "1-12,1-7,0000-2359";
		service.Zone = "16";
		service.Internet = true;
		service.Command = "tel title=\"Tablet support\"";
		Activity support = Robolectric.buildActivity(Activity.class).setup().get();
		service.Run(support);
		return shadowOf(support).getNextStartedActivity();
	}

	/** Types the text at the cursor, a key at a time. */
	static void type(Activity activity, int id, String text) {
		EditText field = (EditText) activity.findViewById(id);
		// Inserting at the cursor appends after any text already there, which the ".com" step
		// relies on. Each one-character insert passes through the field's text watchers.
		for (char c : text.toCharArray())
			field.getText().insert(field.getSelectionStart(), String.valueOf(c));
	}

	static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	static DialogFragment dialog(Activity activity) throws InterruptedException {
		// Gives pending work 100 ms so a dialog fragment just shown is attached; null means there
		// is no dialog with the tag.
		TestDevice.idle(100);
		return (DialogFragment) activity.getFragmentManager().findFragmentByTag("dialog");
	}

	/** Back, as the screen gets it when no dialog is over it. */
	static void back(Activity screen) {
		// onKeyUp is called directly, so a shown dialog does not take the key.
		screen.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
	}

	/** Opens the screen, cancels its spinner at once and returns the dialog left once its request ends. */
	static DialogFragment cancelledAtOnce(Class<? extends Activity> type, Intent intent) throws Exception {
		Activity screen = Robolectric.buildActivity(type, intent).create().get();
		// The screen is only created, so the latest dialog is its spinner. Cancelling it ends the
		// screen, and a second of idle time lets the request finish before the leftover dialog is
		// looked up.
		ShadowDialog.getLatestDialog().cancel();
		TestDevice.idle(1000);
		assertTrue(screen.isFinishing());
		return dialog(screen);
	}

	static void fill(Activity form, String phone) {
		type(form, R.id.tbxFirstName, "Ann Marie");
		type(form, R.id.tbxLastName, "Lee");
		type(form, R.id.tbxEmail, "ann.lee@example.com");
		type(form, R.id.etDivisionPhoneNumber, phone);
		type(form, R.id.tbxDescription, "Screen stays dark");
	}

	@Test
	public void callHpCreatesACaseAndShowsItsNumberWithTheCentresPhoneFeeAndHours() throws Exception {
		Activity form = TestDevice.launch(option(ContactService.CALL_HP));
		assertTrue(form.findViewById(R.id.CallHPEditLayout).isShown());
		assertEquals("Out of warranty: USD 49 per incident", text(form, R.id.textView_callHP_fee));
		fill(form, "5551234567");
		form.findViewById(R.id.rbDisclaimer).performClick();
		form.findViewById(R.id.btnStartChat).performClick();

		// The form only starts the result screen; launching that screen is what makes the stub
		// hold the case.
		Activity result = TestDevice.launch(shadowOf(form).getNextStartedActivity());
		assertTrue(TestDevice.waitFor(() -> result.findViewById(R.id.CallMeResultLayout).isShown()));
		Map<String, String> held = stub.cases.cases().get(0);
		// The number shown is the stub's case number passed through Utils.formatCasenumber.
		assertEquals(Utils.formatCasenumber(held.get("CaseNumber")), text(result, R.id.tvCallMeCaseNumber));
		assertEquals("Toll free 1-800-555-0147 (US)", text(result, R.id.tvCallHPCallNumber));
		assertEquals("Out of warranty: USD 49 per incident", text(result, R.id.textView_callme_fee));
		assertEquals("Every day, 24 hours", text(result, R.id.tvCallMeSupportHours));
		assertEquals("5CD3401AB1", text(result, R.id.tvSerialNumberValue));
		assertEquals("0", held.get("callBack"));
		assertEquals("Ann Marie", held.get("firstName"));
		assertEquals("Lee", held.get("lastName"));
		assertEquals("ann.lee@example.com", held.get("email"));
		// The typed digits arrive with the US country code and grouping added.
		assertEquals("+1(555)123-4567", held.get("phone"));
		assertEquals("Screen stays dark", held.get("description"));
		assertEquals("Tablet support", held.get("incomingChannel"));
		back(result);
		// Back on the result screen brings an alert whose text includes the record-case-number
		// hint with the number shown.
		assertTrue(TestDevice.text(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView())
				.contains(result.getString(R.string.string_record_case_number_hint, text(result, R.id.tvCallMeCaseNumber))));
	}

	@Test
	public void withTheServicesDownBackAndUpLeaveWithoutACaseAndACancelledSpinnerLeavesNoDialog() throws Exception {
		Activity form = TestDevice.launch(option(ContactService.CALL_HP));
		fill(form, "5551234567");
		form.findViewById(R.id.rbDisclaimer).performClick();
		form.findViewById(R.id.btnStartChat).performClick();
		Intent request = shadowOf(form).getNextStartedActivity();
		// The stub stops after the form has built its request but before the result screen sends
		// it, so the case request fails and an error dialog appears.
		stub.stop();
		Activity result = TestDevice.launch(request);
		assertTrue(TestDevice.waitFor(() -> dialog(result) != null));
		back(result);
		shadowOf(result).clickMenuItem(android.R.id.home);
		// Up after Back goes to the contact options screen without a case being made.
		assertEquals(ContactOptionsActivity.class.getName(), shadowOf(result).getNextStartedActivity().getComponent().getClassName());

		// With the stub still down, cancelling either screen's spinner at once leaves no dialog
		// behind.
		assertNull(cancelledAtOnce(CallHPActivity.class, option(ContactService.CALL_HP)));
		assertNull(cancelledAtOnce(CallHPResultActivity.class, request));
	}

	@Test
	public void nextNeedsTheRequiredFieldsAndTheDisclaimerAndAWellFormedEmail() throws Exception {
		Activity form = TestDevice.launch(option(ContactService.CALL_HP));
		Button next = (Button) form.findViewById(R.id.btnStartChat);
		assertFalse(form.findViewById(R.id.etPhoneNumber).isShown());
		type(form, R.id.tbxFirstName, "Ann");
		type(form, R.id.tbxLastName, "Lee");
		type(form, R.id.tbxEmail, "ann.lee@example");
		type(form, R.id.etDivisionPhoneNumber, "555");
		// A blank description counts as empty, so Next stays disabled even with the disclaimer
		// ticked.
		type(form, R.id.tbxDescription, " ");
		form.findViewById(R.id.rbDisclaimer).performClick();
		assertFalse(next.isEnabled());
		type(form, R.id.tbxDescription, "Dark");
		assertTrue(next.isEnabled());
		// Tapping the disclaimer text toggles the check: off here, and back on below.
		form.findViewById(R.id.txtDisclaimer).performClick();
		assertFalse(next.isEnabled());
		form.findViewById(R.id.txtDisclaimer).performClick();

		// An address with no domain suffix passes the enabling checks but is rejected on Next with
		// the email error, and no screen is started.
		next.performClick();
		DialogFragment error = dialog(form);
		assertEquals(form.getString(R.string.error_email_address),
				((TextView) error.getDialog().findViewById(R.id.txtLine1)).getText().toString());
		assertNull(shadowOf(form).getNextStartedActivity());
		error.dismiss();

		type(form, R.id.tbxEmail, ".com");
		next.performClick();
		assertEquals(CallHPResultActivity.class.getName(), shadowOf(form).getNextStartedActivity().getComponent().getClassName());
		// The three-digit number leaves the cached customer's Phone empty.
		assertEquals("", CustomerUtils.GetCustomer().Phone);
	}

	@Test
	public void theTermsLinkOpensTheTermsAndContinueReturnsToTheForm() throws Exception {
		Activity form = TestDevice.launch(option(ContactService.CALL_HP));
		form.findViewById(R.id.btnViewItems).performClick();
		DialogFragment terms = dialog(form);
		assertTrue(terms instanceof TermsConditionsFragment);
		assertTrue(TestDevice.text(terms.getDialog().getWindow().getDecorView()).contains(form.getString(R.string.terms_message_1)));
		// Continue dismisses the terms, and the form stays open with its fields shown.
		terms.getDialog().findViewById(R.id.terms_continue).performClick();
		assertNull(dialog(form));
		assertFalse(form.isFinishing());
		assertTrue(form.findViewById(R.id.CallHPEditLayout).isShown());
	}

	@Test
	public void outsideTheCentresHoursTheOutsideHoursDialogShows() throws Exception {
		// Takes the hour two hours past the current New York hour, wrapping at midnight, so 23
		// gives 1. The centre's only working hour is then not the present one.
		int hour = (ZonedDateTime.now(ZoneId.of("America/New_York")).getHour() + 2) % 24;
		stub.workingHours.setHours("US", ContactService.CALL_HP, String.format("1-12,1-7,%02d00-%02d59", hour, hour));
		Activity form = TestDevice.launch(option(ContactService.CALL_HP));
		assertTrue(dialog(form) instanceof OutsideWorkingHoursFragment);
		assertFalse(form.findViewById(R.id.CallHPEditLayout).isShown());
	}
}
