package com.hp.hpsa.ExtLibSrc;

import android.content.Context;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import java.io.BufferedInputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Snapshot of WiFi state. hpsaStatus climbs the HPSA_STATUS_* values in order and stops at the
 * first check that fails.
 */
public class HpsaWifi {

	/**
	 * WiFi is not present
	 */
	public final static int HPSA_STATUS_NOT_PRESENT = 0;
	/**
	 * WiFi is present but not enabled
	 */
	public final static int HPSA_STATUS_NOT_ENABLED = 1;
	/**
	 * WiFi is enabled but not connected
	 */
	public final static int HPSA_STATUS_NOT_CONNECTED = 2;
	/**
	 * WiFi is connected but not associated
	 */
	public final static int HPSA_STATUS_NOT_ASSOCIATED = 3;
	/**
	 * WiFi is associated but there's no IP address
	 */
	public final static int HPSA_STATUS_NOT_ADDRESSABLE = 4;
	/**
	 * WiFi has an IP address and it's checking the web
	 */
	public final static int HPSA_STATUS_WEB_CHECKING = 5;
	/**
	 * WiFi has an IP address but the web check failed
	 */
	public final static int HPSA_STATUS_WEB_INACCESSIBLE = 6;
	/**
	 * WiFi has an IP address but the web redirected the web check
	 */
	public final static int HPSA_STATUS_WEB_REDIRECTED = 7;
	/**
	 * WiFi has an IP address and the web check was successful
	 */
	public final static int HPSA_STATUS_WEB_SUCCESS = 8;

	/**
	 * The WiFi adapter is present
	 */
	private boolean present;

	/**
	 * The WiFi adapter is active
	 */
	private boolean active;

	/**
	 * State of the WiFi radio
	 */
	private int state;

	/**
	 * The MAC address of the WiFi adapter
	 */
	private String macAddress;

	/**
	 * Generic discrete state of the WiFi connection, one of HPSA_STATUS_*
	 */
	private int hpsaStatus;

	/**
	 * These values are only populated when associated with an access point
	 * because ... that's where they come from
	 */

	/**
	 * MAC address of the access point
	 */
	private String bssid;

	/**
	 * Signal strength
	 */
	private int rssi;

	/**
	 * Last known link speed
	 */
	private int linkSpeed;

	/**
	 * The IP address of the WiFi adapter
	 */
	private int ipAddress;

	/**
	 * SSID of the access point
	 */
	private String ssid;

	/**
	 * Status of the radio
	 */
	private SupplicantState supplicantState;

	/**
	 * Reads the current WiFi information
	 */
	public HpsaWifi(Context context) {

		updateInformation(context);
	}

	/**
	 * Update the wifi information
	 */
	public void updateInformation(Context context) {

		// These will contain something if there is an adapter and we are
		// associated with an AP
		present = false;
		active = false;
		ssid = null;
		macAddress = null;
		bssid = null;

		// These will be set once associated with an AP but if anything fails or
		// we're not associated then reset them here
		state = 0;
		rssi = 0;
		linkSpeed = 0;
		ipAddress = 0;
		supplicantState = null;
		// Starting from the lowest status means any early exit below leaves a status consistent
		// with the fields just cleared.
		hpsaStatus = HPSA_STATUS_NOT_PRESENT;

		WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		// A null service means no adapter, leaving status NOT_PRESENT and state 0.
		if (wifiManager != null) {

			// OK there is an adapter
			present = true;
			hpsaStatus = HPSA_STATUS_NOT_ENABLED;
			state = wifiManager.getWifiState();
			if (state == WifiManager.WIFI_STATE_ENABLED) {

				// Enabled, but not connected yet
				hpsaStatus = HPSA_STATUS_NOT_CONNECTED;
				WifiInfo wifiInfo = wifiManager.getConnectionInfo();
				if (wifiInfo != null) {

					// Connection info is available
					active = true;
					hpsaStatus = HPSA_STATUS_NOT_ASSOCIATED;
					macAddress = wifiInfo.getMacAddress();
					supplicantState = wifiInfo.getSupplicantState();

					// Only a completed supplicant state counts as associated. Any other state
					// keeps IP, SSID, BSSID, RSSI and link speed at their reset values.
					if (supplicantState == SupplicantState.COMPLETED) {

						// Assemble the other stuff once we actually make it to
						// the associated state
						hpsaStatus = HPSA_STATUS_NOT_ADDRESSABLE;
						// An IP of 0 means no address is assigned, so the ladder ends at
						// NOT_ADDRESSABLE.
						ipAddress = wifiInfo.getIpAddress();
						linkSpeed = wifiInfo.getLinkSpeed();
						rssi = wifiInfo.getRssi();
						bssid = wifiInfo.getBSSID();
						ssid = wifiInfo.getSSID();

						// If it's associated also need an ip address
						if (ipAddress != 0) {

							// This method returns while the status is still WEB_CHECKING, and the
							// thread below replaces it later, so callers must poll getHpsaStatus.
							// Each update that has an IP starts another thread.
							hpsaStatus = HPSA_STATUS_WEB_CHECKING;
							(new Thread(new Runnable() {
								public void run() {
									try {
										// Plain HTTP with default redirect following. After the
										// response, getURL reports the final location.
										URL url = new URL("http://www.hp.com/");
										HttpURLConnection httpURLConnection = (HttpURLConnection) url.openConnection();
										// Opening the stream sends the request. A network failure
										// or HTTP error status throws and ends as
										// WEB_INACCESSIBLE.
										BufferedInputStream in = new BufferedInputStream(httpURLConnection.getInputStream());
										// A different final host means the request was redirected
										// to another site.
										if (url.getHost().equals(httpURLConnection.getURL().getHost()) == false) {
											hpsaStatus = HPSA_STATUS_WEB_REDIRECTED;
										} else {
											hpsaStatus = HPSA_STATUS_WEB_SUCCESS;
										}
										in.close();
										httpURLConnection.disconnect();

									} catch (Exception e) {
										// Call failed
										e.printStackTrace();
										hpsaStatus = HPSA_STATUS_WEB_INACCESSIBLE;
									}
								}
							})).start();
						}
					}
				}
			}
		}
	}

	public boolean getActive() {

		return active;
	}

	public String getBssid() {

		return bssid;
	}

	/**
	 * This will format the IP address since it's represented as an int
	 * 
	 * @return a String representing the IP address in dot separated form
	 */
	public String getIpAddress() {

		// The int holds the first octet in its low byte, so 0x0101A8C0 gives 192.168.1.1. With no
		// address it gives 0.0.0.0.
		return String.format("%d.%d.%d.%d", (ipAddress >> 0) & 0xff, (ipAddress >> 8) & 0xff, (ipAddress >> 16) & 0xff, (ipAddress >> 24) & 0xff);
	}

	public int getLinkSpeed() {

		return linkSpeed;
	}

	public String getMacAddress() {

		return macAddress;
	}

	public boolean getPresent() {

		return present;
	}

	public int getRssi() {

		return rssi;
	}

	public String getSsid() {

		return ssid;
	}

	public int getState() {

		return state;
	}

	public SupplicantState getSupplicantState() {

		return supplicantState;
	}

	/**
	 * Disable the WiFi adapter
	 * 
	 * @param context
	 *            - Context
	 */
	public void disable(Context context) {

		WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		if (wifiManager != null) {

			// The result of setWifiEnabled is ignored, and the fields here are not refreshed until
			// updateInformation runs again.
			wifiManager.setWifiEnabled(false);
		}

	}

	/**
	 * Enable the WiFi adapter
	 * 
	 * @param context
	 */
	public void enable(Context context) {

		WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		if (wifiManager != null) {

			wifiManager.setWifiEnabled(true);
		}
	}

	public int getHpsaStatus() {
		return hpsaStatus;
	}
}
