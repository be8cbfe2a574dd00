/*
 * Checks the specifications screen on a device whose host-set values fix every row: memory,
 * storage, screen size from the qualifiers, battery, and Wi-Fi. Each test starts with the product
 * cache and image cleared and the app pointed at a fresh stub, which the teardown stops. The
 * screen updates its power and Wi-Fi rows on later sticky broadcasts. A second fetch after a
 * cancelled wait clears the wait dialog. `rows` and `battery` are package-visible so the power
 * test can reuse them.
 */
package com.hp.hpsa;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Environment;
import android.widget.ImageView;
import android.widget.TextView;

import com.hp.hpsa.Common.ProductInformationUtil;
import com.hp.hpsa.SystemInfo.HPSystemInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.util.ReflectionHelpers;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import stubs.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The specifications screen on a device whose memory, storage, display, battery and Wi-Fi the host sets. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class SpecificationsActivityTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private StubServer stub;

	@Before
	public void setUp() throws Exception {
		HPSystemInfo.SerialNumber = "5CD3401AB1";
		HPSystemInfo.Manufacturer = "HP";
		// Clears the product details and image that `ProductInformationUtil` keeps between
		// screens, so each test's screen must fetch them from the stub again.
		ProductInformationUtil.ProductInformation = null;
		ReflectionHelpers.setStaticField(ProductInformationUtil.class, "ProductImage", null);
		stub = TestDevice.pointAtStub();
	}

	@After
	public void tearDown() {
		stub.stop();
	}

	@Test
	public void showsTheDeviceAndTheProduct() throws Exception {
		ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
		// 2,000,000,000 bytes are shown as "2.00 GB", so the screen divides by 10^9.
		memory.totalMem = 2000000000L;
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(memory);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Registers 4,000,000 blocks for external storage. With the shadow's 4096-byte blocks that
		// is 16,384,000,000 bytes, shown as "16.38 GB".
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 4000000, 1000000, 1000000);
		battery(app, 45, 100, BatteryManager.BATTERY_PLUGGED_USB, BatteryManager.BATTERY_STATUS_CHARGING);
		WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
		WifiInfo connection = ShadowWifiInfo.newInstance();
		shadowOf(connection).setSupplicantState(SupplicantState.COMPLETED);
		shadowOf(connection).setLinkSpeed(72);
		shadowOf(wifi).setConnectionInfo(connection);
		wifi.setWifiEnabled(true);
		// Sent as sticky so the screen's Wi-Fi receiver gets the current state as soon as it
		// registers.
		app.sendStickyBroadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION));

		Activity specs = TestDevice.launch(new Intent(app, SpecificationsActivity.class));
		// The qualifiers give 360 by 640 dp at xxhdpi, a factor of 3, so the resolution row is
		// 640×3 by 360×3, shown as "1920 X 1080".
		assertEquals("Specifications\nHP Slate 7 2800\nSerial number\n5CD3401AB1\nManufacturer\nHP\nAndroid version\n" + Build.VERSION.RELEASE
				+ "\nPerformance\nMemory\n2.00 GB\nInternal storage\n16.38 GB\nScreen resolution\n1920 X 1080\n"
				+ "Power\nBattery\nPresent\nPower source\nUSB\nCharge status\nCharging\nBattery level\n45%\n"
				+ "Wi-Fi\nWi-Fi adapter\nDetected\nWi-Fi status\nEnabled\nConnection\nConnected\nLink speed\n72 Mbps\n",
				TestDevice.text(specs.findViewById(android.R.id.content)));
		assertEquals(0xff0096d6, ((BitmapDrawable) ((ImageView) specs.findViewById(R.id.spec_product_image)).getDrawable()).getBitmap().getPixel(0, 0));
		// The wait dialog shown during the product fetch must be closed once the stub has
		// answered.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());

		// After launch, these sticky broadcasts reach the open screen's receivers, and `idle(0)`
		// runs their updates. With Wi-Fi disabled, the connection row reads not connected and the
		// speed row reads 0.
		battery(app, 80, 100, BatteryManager.BATTERY_PLUGGED_AC, BatteryManager.BATTERY_STATUS_FULL);
		wifi.setWifiEnabled(false);
		app.sendStickyBroadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION));
		TestDevice.idle(0);
		assertEquals("Present\nAC power\nNot charging\n80%\n", rows(specs, R.id.power_battery_detection_value, R.id.power_source_value,
				R.id.power_charge_status_value, R.id.power_battery_level_value));
		assertEquals("Detected\nDisabled\nNot connected\n0 Mbps\n", rows(specs, R.id.wifi_adapter_value, R.id.wifi_enable_status_value,
				R.id.wifi_connection_status_value, R.id.wifi_speed_value));
	}

	@Test
	public void reopenedAfterItsWaitWasCancelledTheScreenFetchesAgainAndStopsWaiting() throws Exception {
		Socket held;
		// Port 0 takes a free loopback port. The server socket accepts one connection and never
		// answers it, holding the product request open.
		try (ServerSocket slow = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"))) {
			TestDevice.moveService(stub, "/pds", "http://127.0.0.1:" + slow.getLocalPort() + "/pds");
			TestDevice.launch(new Intent(app, SpecificationsActivity.class));
			// The product identification doesn't answer until the user has given up and come back.
			held = slow.accept();
			// Cancelling is the user giving up on the wait. Reopening then starts a second fetch
			// while the first is still held.
			ShadowDialog.getLatestDialog().cancel();
			TestDevice.idle(100);
			TestDevice.launch(new Intent(app, SpecificationsActivity.class));
		}
		// Closing the held connection ends the first request. Closing the server socket earlier,
		// when the try block exits, ends any later connection to it. The newest wait dialog must
		// then close on its own.
		held.close();
		assertTrue(TestDevice.waitFor(() -> !ShadowDialog.getLatestDialog().isShowing()));
	}

	/** The texts of these views, a line each. */
	static String rows(Activity screen, int... ids) {
		StringBuilder rows = new StringBuilder();
		for (int id : ids)
			rows.append(((TextView) screen.findViewById(id)).getText()).append('\n');
		return rows.toString();
	}

	/** The device's battery broadcast, sticky as the system sends it. */
	static void battery(Context device, int level, int scale, int plugged, int status) {
		// `EXTRA_PRESENT` is always true here, unlike the power test's broadcast with only a
		// scale.
		device.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_PRESENT, true)
				.putExtra(BatteryManager.EXTRA_LEVEL, level).putExtra(BatteryManager.EXTRA_SCALE, scale)
				.putExtra(BatteryManager.EXTRA_PLUGGED, plugged).putExtra(BatteryManager.EXTRA_STATUS, status));
	}
}
