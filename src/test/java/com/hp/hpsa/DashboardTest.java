/*
 * Tests the dashboard for a user who allows data sending, against the stub, including its
 * background chain of product identification followed by the warranty check. setUp sets the
 * serial, clears the static product and product image, and stores SEND_DATA_SETTING before the
 * stub starts. The tests that break the chain move the product service elsewhere with moveService.
 * opens clicks a button and returns the short class name of the activity it started, leading dot
 * included.
 */
package com.hp.hpsa;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.hp.hpsa.Common.ProductInformationUtil;
import com.hp.hpsa.Common.Utils;
import com.hp.hpsa.SystemInfo.HPSystemInfo;
import com.hp.hpsa.Warranty.HPWarranty;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import stubs.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The dashboard of an opted-in user on a device the stub knows, and its background chain. */
@RunWith(RobolectricTestRunner.class)
public class DashboardTest {
	private StubServer stub;

	@Before
	public void optedInDevice() throws Exception {
		HPSystemInfo.SerialNumber = "5CD3401AB1";
		ProductInformationUtil.ProductInformation = null;
		// ProductImage is a private static, so it is cleared by reflection.
		ReflectionHelpers.setStaticField(ProductInformationUtil.class, "ProductImage", null);
		Utils.GetDefaultSharedPreferences().edit().putBoolean("SEND_DATA_SETTING", true).commit();
		stub = TestDevice.pointAtStub();
	}

	@After
	public void stopStub() {
		stub.stop();
	}

	private Activity dashboard() throws Exception {
		return TestDevice.launch(new Intent(RuntimeEnvironment.getApplication(), DashboardActivity.class));
	}

	private static String opens(Activity dashboard, int button) {
		dashboard.findViewById(button).performClick();
		return shadowOf(dashboard).getNextStartedActivity().getComponent().getShortClassName();
	}

	@Test
	public void showsTheProductAndChecksTheWarranty() throws Exception {
		Activity dashboard = dashboard();
		assertEquals("HP Slate 7 2800", ((TextView) dashboard.findViewById(R.id.productName)).getText().toString());
		assertEquals("5CD3401AB1", ((TextView) dashboard.findViewById(R.id.TextView3b)).getText().toString());
		// Compares the product image's top-left pixel as an ARGB int.
		assertEquals(0xff0096d6, ((BitmapDrawable) ((ImageView) dashboard.findViewById(R.id.productImage)).getDrawable()).getBitmap().getPixel(0, 0));
		// The warranty start date stored once the chain's check has run.
		assertEquals("2024-03-01", new HPWarranty().getWarrantyStartDate());

		View tutorial = dashboard.findViewById(R.id.tutorial);
		// The tutorial shows on the first launch, and the start button hides it.
		assertEquals(View.VISIBLE, tutorial.getVisibility());
		dashboard.findViewById(R.id.btnStartHPSA).performClick();
		assertEquals(View.GONE, tutorial.getVisibility());

		assertEquals(".SpecificationsActivity", opens(dashboard, R.id.button_specifications));
		assertEquals(".ContactOptionsActivity", opens(dashboard, R.id.button_supportandservices));
		assertEquals(".WarrantyActivity", opens(dashboard, R.id.button_warranty));
		shadowOf(dashboard).clickMenuItem(R.id.action_settings);
		assertEquals(".SettingsActivity", shadowOf(dashboard).getNextStartedActivity().getComponent().getShortClassName());
		shadowOf(dashboard).clickMenuItem(R.id.about);
		assertEquals(".AboutActivity", shadowOf(dashboard).getNextStartedActivity().getComponent().getShortClassName());

		// Later launches: no tutorial, and the chain runs under the wait dialog.
		dashboard = dashboard();
		// Later launches show no tutorial; the progress dialog was made but is no longer showing
		// once the chain ends.
		assertEquals(View.GONE, dashboard.findViewById(R.id.tutorial).getVisibility());
		assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void noReplyFromProductIdentificationEndsTheChain() throws Exception {
		// Port 1 on localhost, where nothing is expected to listen, so product identification gets
		// no reply.
		TestDevice.moveService(stub, "/pds", "http://127.0.0.1:1/pds");
		Activity dashboard = dashboard();
		assertEquals("Unknown", ((TextView) dashboard.findViewById(R.id.productName)).getText().toString());
		assertFalse(DashboardFragment.IsBackgroundTaskRunning());
		// The warranty check never ran, leaving its date empty.
		assertEquals("", new HPWarranty().getLastUpdateDate());
	}

	@Test
	public void leavingTheDashboardStopsTheChainThatAnEarlierResumeStarted() throws Exception {
		// Backlog 5 lets the app's connection wait, unanswered, until accept takes it.
		try (ServerSocket slow = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"))) {
			TestDevice.moveService(stub, "/pds", "http://127.0.0.1:" + slow.getLocalPort() + "/pds");
			ActivityController<DashboardActivity> home = Robolectric.buildActivity(DashboardActivity.class).setup();
			// The product identification answers only once the user has come back and left.
			try (Socket held = slow.accept()) {
				// The whole pause, resume, pause, stop, destroy cycle runs while the request is
				// held open.
				home.pause().resume().pause().stop().destroy();
				// Content-Length is product.length() because the body is ASCII, one byte per char.
				String product = "[{\"SerialNumber\":\"5CD3401AB1\",\"ProductNumber\":\"F3S45AA\",\"ProductName\":\"HP Slate 7 2800\"}]";
				held.getOutputStream().write(("HTTP/1.1 200 OK\r\nContent-Type: application/json\r\nContent-Length: " + product.length()
						+ "\r\nConnection: close\r\n\r\n" + product).getBytes("UTF-8"));
			}
		}
		// The late reply must still end the chain rather than leave it running.
		assertTrue(TestDevice.waitFor(() -> !DashboardFragment.IsBackgroundTaskRunning()));
		TestDevice.idle(100);
		// Because the screen was left before the reply, the warranty was never checked and its
		// date stays empty.
		assertEquals("", new HPWarranty().getLastUpdateDate());
	}
}
