/*
 * Exposes device facts read once from android.os.Build and Locale when the class loads. It also
 * reads and writes the chosen location in the app's default preferences through Utils.
 */
package com.hp.hpsa.SystemInfo;

import android.content.SharedPreferences;
import android.os.Build;

import com.hp.hpsa.Common.HPSAConstants;
import com.hp.hpsa.Common.LocationInfo;
import com.hp.hpsa.Common.ProductInformationUtil;
import com.hp.hpsa.Common.Utils;

import java.util.Locale;

/**
 * Device facts from android.os.Build, and the current location kept in the PREF_DEFAULT_FILE
 * preferences.
 */
public class HPSystemInfo {
	/**
	 * These fields are public and non-final, so tests overwrite them. They are never refreshed
	 * after class load, so a later locale change leaves Language as it was.
	 */
	public static String SerialNumber = Build.SERIAL;
	public static String Manufacturer = Build.MANUFACTURER == null ? "" : Build.MANUFACTURER;
	public static String Language = Locale.getDefault().getLanguage();
	public static String SysId = Build.BOARD;

	public static String getProductNumber() {
		return Build.PRODUCT == null ? "" : Build.PRODUCT;
	}

	/** The product name that product identification gave, or "" while there is none. */
	public static String getCurrentProductName() {
		if (ProductInformationUtil.ProductInformation != null
				&& ProductInformationUtil.ProductInformation.ProductName != null)
			return ProductInformationUtil.ProductInformation.ProductName;
		return "";
	}

	/** The stored location code in upper case, or "" when none is stored. */
	public static String GetCurrentLocationCode() {
		// Locale.US keeps the casing independent of the device language; a stored "us" reads as
		// "US".
		return Utils.GetDefaultSharedPreferences().getString("CURRENT_LOCATION_CODE", "").toUpperCase(Locale.US);
	}

	public static void SetCurrentLocation(LocationInfo location) {
		SharedPreferences.Editor editor = Utils.GetDefaultSharedPreferences().edit();
		editor.putString("CURRENT_LOCATION_CODE", location.getLocationCode());
		editor.putString(HPSAConstants.CURRENT_LOCATION_NAME, location.getLocationName());
		// commit writes synchronously, so a read right after this sees the new code and name.
		editor.commit();
	}
}
