/*
 * Checks that `HpsaWifi`'s status stops at the first failed step: no Wi-Fi service, then Wi-Fi
 * disabled, then not associated, then no address, and only then the web check. Each `HpsaWifi` is
 * built fresh after the shadowed `WifiManager` changes, so it reads the state at construction
 * time. The link speed is reported only once the supplicant state is COMPLETED.
 */
package com.hp.hpsa;

import android.content.Context;
import android.content.ContextWrapper;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.hp.hpsa.ExtLibSrc.HpsaWifi;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWifiInfo;

import java.net.InetAddress;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** HpsaWifi's status climbs from no adapter to the web check and stops at the first check that fails. */
@RunWith(RobolectricTestRunner.class)
public class HpsaWifiTest {
	private final Context device = RuntimeEnvironment.getApplication();

	@Test
	public void statusClimbsUntilTheFirstFailedCheck() throws Exception {
		// Wraps the application so that the Wi-Fi service lookup returns null, which is how a
		// device without an adapter looks to the code.
		Context noAdapter = new ContextWrapper(device) {
			@Override
			public Object getSystemService(String name) {
				return Context.WIFI_SERVICE.equals(name) ? null : super.getSystemService(name);
			}
		};
		assertEquals(HpsaWifi.HPSA_STATUS_NOT_PRESENT, new HpsaWifi(noAdapter).getHpsaStatus());

		WifiManager wifi = (WifiManager) device.getSystemService(Context.WIFI_SERVICE);
		wifi.setWifiEnabled(false);
		assertEquals(HpsaWifi.HPSA_STATUS_NOT_ENABLED, new HpsaWifi(device).getHpsaStatus());

		wifi.setWifiEnabled(true);
		WifiInfo connection = ShadowWifiInfo.newInstance();
		shadowOf(connection).setSupplicantState(SupplicantState.ASSOCIATING);
		shadowOf(connection).setLinkSpeed(72);
		shadowOf(wifi).setConnectionInfo(connection);
		HpsaWifi scanning = new HpsaWifi(device);
		// ASSOCIATING is not yet associated, so the 72 Mbps set on the connection is reported as
		// 0.
		assertEquals(HpsaWifi.HPSA_STATUS_NOT_ASSOCIATED, scanning.getHpsaStatus());
		assertEquals(0, scanning.getLinkSpeed());

		shadowOf(connection).setSupplicantState(SupplicantState.COMPLETED);
		HpsaWifi noAddress = new HpsaWifi(device);
		// COMPLETED passes the association check, but with no address set the status stops at not
		// addressable, and the speed of 72 now shows.
		assertEquals(HpsaWifi.HPSA_STATUS_NOT_ADDRESSABLE, noAddress.getHpsaStatus());
		assertEquals(72, noAddress.getLinkSpeed());

		// With an address the web check starts; its outcome depends on the outside host.
		shadowOf(connection).setInetAddress(InetAddress.getByName("192.168.1.20"));
		HpsaWifi addressed = new HpsaWifi(device);
		assertEquals("192.168.1.20", addressed.getIpAddress());
		// A `>=` comparison is used because the status constants rise in step order. The web check
		// can end in a later status depending on the outside host, and any of those still means
		// every earlier check passed.
		assertTrue(addressed.getHpsaStatus() >= HpsaWifi.HPSA_STATUS_WEB_CHECKING);
	}
}
