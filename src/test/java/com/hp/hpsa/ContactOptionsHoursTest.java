/*
 * Checks ContactUtils.getInWorkingHours and ContactService.Run. Working-hour rules are month
 * range, weekday and time range, several joined by semicolons; holidays are month/day entries,
 * optionally followed by a year. Rules are built from the current time in the centre's zone, so
 * they hold whenever the test runs. Run is expected to show a dialog and start nothing when
 * outside hours or offline. Host records the negative-button callbacks, so a dialog's close can be
 * counted.
 */
package com.hp.hpsa;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.Context;
import android.net.ConnectivityManager;
import android.widget.TextView;

import com.hp.hpsa.Common.IDialogClickListener;
import com.hp.hpsa.Contact.ContactService;
import com.hp.hpsa.Contact.ContactUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The working-hours and holiday rules of the contact options, judged in the contact centre's zone. */
@RunWith(RobolectricTestRunner.class)
public class ContactOptionsHoursTest {

	@Test
	public void openWithinTheHoursOfTheCentresZoneAndNotOnItsHolidays() {
		ZonedDateTime newYork = ZonedDateTime.now(ZoneId.of("America/New_York")); // zone 16
		int india = ZonedDateTime.now(ZoneId.of("Asia/Calcutta")).getHour(); // zone 67
		// ISO weekday: 1 for Monday to 7 for Sunday.
		int day = newYork.getDayOfWeek().getValue();
		String today = "1-12," + day + ",0000-2359";
		// day % 7 + 1 is the following weekday, wrapping Sunday (7) to Monday (1), so the rule
		// never covers today.
		String otherDay = "1-12," + (day % 7 + 1) + ",0000-2359";
		assertTrue(ContactUtils.getInWorkingHours("16", today, ""));
		assertFalse(ContactUtils.getInWorkingHours("16", otherDay, ""));
		// One matching rule among the semicolon-separated ones is enough.
		assertTrue(ContactUtils.getInWorkingHours("16", otherDay + ";" + today, ""));
		// Next month, wrapping December (12) to 1, so the rule excludes today.
		assertFalse(ContactUtils.getInWorkingHours("16", (newYork.getMonthValue() % 12 + 1) + ",1-7,0000-2359", ""));
		// Covers only the current hour in India; hour 14 gives 1-12,1-7,1400-1459, which is true
		// for zone 67 and false for zone 16, whose hour differs.
		String indianHour = String.format("1-12,1-7,%02d00-%02d59", india, india);
		assertTrue(ContactUtils.getInWorkingHours("67", indianHour, ""));
		assertFalse(ContactUtils.getInWorkingHours("16", indianHour, ""));
		// An empty rule means always open.
		assertTrue(ContactUtils.getInWorkingHours("16", "", ""));

		String date = newYork.getMonthValue() + "/" + newYork.getDayOfMonth();
		// Today's date anywhere in the holiday list closes the option.
		assertFalse(ContactUtils.getInWorkingHours("16", today, "12/25;" + date));
		assertFalse(ContactUtils.getInWorkingHours("16", today, date + "," + newYork.getYear()));
		// A year on the entry limits it to that year, so the same date next year doesn't close
		// today.
		assertTrue(ContactUtils.getInWorkingHours("16", today, date + "," + (newYork.getYear() + 1)));
	}

	@Test
	public void anOptionOutsideItsHoursOrOfflineShowsADialogInstead() {
		Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
		ContactService phone = new ContactService();
		phone.Type = ContactService.PHONE;
		phone.Time = "Mon-Fri 8:00-20:00";
		// Hours only on the next weekday, so the current time always falls outside them.
		phone.WorkingHoursGroup = "1-12," + (ZonedDateTime.now(ZoneId.of("America/New_York")).getDayOfWeek().getValue() % 7 + 1) + ",0800-2000";
		phone.Zone = "16";
		phone.Run(screen);
		// Idles the main looper so the posted dialog is shown before it is read.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertEquals("Mon-Fri 8:00-20:00", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.txtWorkingHoursAlert)).getText().toString());
		assertNull(shadowOf(screen).getNextStartedActivity());

		ContactService forum = new ContactService();
		forum.Type = ContactService.OTHER;
		forum.Command = "https://support-center.example/forum";
		forum.Internet = true;
		// A null active network makes the device offline, and this option needs Internet.
		shadowOf((ConnectivityManager) screen.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		forum.Run(screen);
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertEquals(screen.getString(R.string.contact_option_connection),
				((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.txtSentence1)).getText().toString());
		assertNull(shadowOf(screen).getNextStartedActivity());
	}

	/** A screen that notes each dialog's close it is told of. */
	public static class Host extends Activity implements IDialogClickListener {
		/**
		 * Tags of the dialogs whose negative button was pressed, in order.
		 */
		final List<String> closed = new ArrayList<>();

		/**
		 * Positive clicks are ignored; only closes are counted.
		 */
		public void onPositiveButtonClick(String dialog) {
		}

		public void onNegativeButtonClick(String dialog) {
			closed.add(dialog);
		}
	}

	@Test
	public void closeTellsTheScreenOnce() {
		Host host = Robolectric.buildActivity(Host.class).setup().get();
		DialogFragment dialog = CommonDialogFragment.newInstance("PROBLEM_BEFORE_START_SESSION", R.string.sorry_error,
				R.string.chat_session_connection_not_established);
		dialog.show(host.getFragmentManager(), "dialog");
		shadowOf(android.os.Looper.getMainLooper()).idle();
		((AlertDialog) dialog.getDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		// Exactly one entry, holding the tag given to newInstance, shows that the negative button
		// reports its tag once.
		assertEquals(Arrays.asList("PROBLEM_BEFORE_START_SESSION"), host.closed);
	}
}
