/*
 * Reads tester switches and service overrides from a properties file in the app's external files
 * folder. The file is loaded once, on the first query after SetContext, into a static cache that
 * every getter reads through getSettings. A missing context, folder or file gives an empty set:
 * the switches read false, the URL getters give "" and the other getters give null.
 */
package com.hp.hpsa.Common;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Properties;

/**
 * Test mode for testers. It is off unless a tester puts the file testmode.properties in the app's
 * external files folder (Android/data/com.hp.hpsa/files/) with testmode=true; the same file gives
 * the service URLs and the other switches. The file is read on first use after SetContext.
 */
public class TestMode {
	public static final String SETTING_FILE = "testmode.properties";

	private static Context context;
	private static Properties settings;

	public static void SetContext(Context context) {
		TestMode.context = context;
		// Dropping the cache makes the next query read the file again for the new context.
		settings = null;
	}

	private static synchronized Properties getSettings() {
		if (settings == null) {
			settings = new Properties();
			File dir = context == null ? null : context.getExternalFilesDir(null);
			File file = dir == null ? null : new File(dir, SETTING_FILE);
			if (file != null && file.isFile()) {
				try (InputStream in = new FileInputStream(file)) {
					settings.load(in);
				} catch (Exception e) {
					// A failed read is only logged and the set stays cached, so the file is not
					// read again until the next SetContext.
					Log.e("HPSA", "TestMode: " + e.getMessage());
				}
			}
		}
		return settings;
	}

	private static boolean getSwitch(String key) {
		// parseBoolean ignores case, so "TRUE" counts; any other value, or no value, reads false.
		return Boolean.parseBoolean(getSettings().getProperty(key, "false"));
	}

	private static String getUrl(String key) {
		return getSettings().getProperty(key, "");
	}

	public static boolean IsTestMode() {
		return getSwitch("testmode");
	}

	public static boolean IsAlwaysWork() {
		return getSwitch("alwayswork");
	}

	public static boolean IsAutoTest() {
		return getSwitch("autotest");
	}

	public static boolean IsWarrantyChecked() {
		return getSwitch("warrantychecked");
	}

	public static String GetPIDUrl() {
		return getUrl("pid.url");
	}

	public static String GetCCLSUrl() {
		return getUrl("ccls.url");
	}

	public static String GetCCLSGetWorkingHoursUrl() {
		return getUrl("ccls.workinghours.url");
	}

	public static String GetSFDCProxyUrl() {
		return getUrl("sfdcproxy.url");
	}

	/** The warranty service's URL, or null to keep the service's own. */
	public static String GetWarrantyUrl() {
		return getSettings().getProperty("warranty.url");
	}

	public static String GetCompanyID() {
		return getSettings().getProperty("companyid");
	}

	public static String GetEntryID() {
		return getSettings().getProperty("entryid");
	}
}
