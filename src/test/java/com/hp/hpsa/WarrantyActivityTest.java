/*
 * Robolectric tests of WarrantyActivity against a StubServer that each test starts before it runs
 * and stops after. open resets the static serial number and the stored warranty and then launches
 * the screen. tapCheck taps Check and waits for the waiting dialog to close, so every assertion
 * reads the screen after the lookup has ended. Expected dates go through HPWarranty's own
 * conversion, so the tests hold in any system date format.
 */
package com.hp.hpsa;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.hp.hpsa.SystemInfo.HPSystemInfo;
import com.hp.hpsa.Warranty.HPWarranty;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.CountDownLatch;

import stubs.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The warranty screen's Check against the stub's warranty records (stubs/data/warranty.json). */
@RunWith(RobolectricTestRunner.class)
public class WarrantyActivityTest {
	private StubServer stub;
	/**
	 * Used only for ConvertToSystemDate and getLastUpdateDate, to build the expected texts.
	 */
	private final HPWarranty warranty = new HPWarranty();

	@Before
	public void pointAtStub() throws Exception {
		stub = TestDevice.pointAtStub();
	}

	@After
	public void stopStub() {
		stub.stop();
	}

	/** Opens the warranty screen on a device with this serial and no stored warranty. */
	private WarrantyActivity open(String serial) throws Exception {
		HPSystemInfo.SerialNumber = serial;
		// Clearing the stored warranty makes the screen query again instead of showing an earlier
		// check's result.
		RuntimeEnvironment.getApplication().getSharedPreferences("HPSAWarranty", 0).edit().clear().commit();
		return (WarrantyActivity) TestDevice.launch(new Intent(RuntimeEnvironment.getApplication(), WarrantyActivity.class));
	}

	private WarrantyActivity check(String serial) throws Exception {
		return tapCheck(open(serial));
	}

	private WarrantyActivity tapCheck(final WarrantyActivity screen) throws Exception {
		screen.findViewById(R.id.check_warranty).performClick();
		// Fails the test if the dialog is still showing after waitFor's ten seconds.
		assertTrue(TestDevice.waitFor(() -> !screen.waitingDialog.isShowing()));
		return screen;
	}

	private String text(WarrantyActivity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	@Test
	public void checkShowsTheDevicesWarranty() throws Exception {
		WarrantyActivity screen = check("5CD3401AB1");
		assertEquals(warranty.ConvertToSystemDate("2024-03-01"), text(screen, R.id.warrantyStartDate));
		assertEquals(warranty.ConvertToSystemDate("2027-02-28"), text(screen, R.id.warrantyEndDate));
		assertEquals(View.VISIBLE, screen.findViewById(R.id.W_Carepack_Date).getVisibility());
		assertTrue(text(screen, R.id.warrantyCarepackDate).startsWith(warranty.ConvertToSystemDate("2029-02-28")));
		assertEquals(warranty.ConvertToSystemDate(warranty.getLastUpdateDate()), text(screen, R.id.TextView_LastUpdateDate));

		// A second serial opens a fresh screen. Its end date has passed, so it gets the expired
		// suffix, the red colour and no care pack row.
		screen = check("5CD3402CD2");
		assertEquals(warranty.ConvertToSystemDate("2013-09-01"), text(screen, R.id.warrantyStartDate));
		assertEquals(warranty.ConvertToSystemDate("2014-08-31") + " (Expired)", text(screen, R.id.warrantyEndDate));
		assertEquals(screen.getResources().getColor(R.color.hpred), ((TextView) screen.findViewById(R.id.warrantyEndDate)).getCurrentTextColor());
		assertEquals(View.GONE, screen.findViewById(R.id.W_Carepack_Date).getVisibility());
	}

	@Test
	public void checkWaitsForTheProductLookupWithoutBlockingTheScreen() throws Exception {
		WarrantyActivity screen = open("5CD3401AB1");
		CountDownLatch lookup = new CountDownLatch(1);
		// Before the tap, the lookup thread is replaced by one that blocks on the latch, so the
		// product lookup stays unfinished until countDown.
		screen.pidThread = new Thread(() -> { try { lookup.await(); } catch (InterruptedException e) { } });
		screen.pidThread.start();
		long tapped = System.currentTimeMillis();
		screen.findViewById(R.id.check_warranty).performClick();
		// The click returns within five seconds while that thread is still blocked, so the screen
		// does not wait for it on the main thread.
		assertTrue(System.currentTimeMillis() - tapped < 5000);
		TestDevice.idle(500);
		// While the lookup is blocked the fields still read Unknown; once the latch opens, the
		// check goes on and fills them.
		assertEquals("Unknown", text(screen, R.id.warrantyStartDate));
		lookup.countDown();
		assertTrue(TestDevice.waitFor(() -> !screen.waitingDialog.isShowing()));
		assertEquals(warranty.ConvertToSystemDate("2024-03-01"), text(screen, R.id.warrantyStartDate));
	}

	@Test
	public void noRecordOrNoServiceLeavesTheWarrantyUnknown() throws Exception {
		WarrantyActivity screen = check("5CD3403EF3");
		assertEquals("Unknown", text(screen, R.id.warrantyStartDate));
		assertEquals("Unknown", text(screen, R.id.warrantyEndDate));
		assertEquals(screen.getString(R.string.string_warranty_error_message), ShadowToast.getTextOfLatestToast());

		// With the server stopped and the stored result cleared again, a second tap on the same
		// screen has neither source. It then gives the no-response message instead of the error
		// message.
		stub.stop();
		RuntimeEnvironment.getApplication().getSharedPreferences("HPSAWarranty", 0).edit().clear().commit();
		tapCheck(screen);
		assertEquals(screen.getString(R.string.string_warranty_no_response), ShadowToast.getTextOfLatestToast());
		assertEquals("Unknown", text(screen, R.id.warrantyEndDate));
	}
}
