/*
 * Loads and saves the user's contact details in the default shared preferences, falling back to
 * the hp.oobe content provider when nothing is stored yet. GetCustomer reads preferences once and
 * caches the result in a static field. If the four name, email and country keys are all absent and
 * hp.oobe is installed, it reads the provider's first row, decrypts each value and writes the
 * values back to preferences. SetContext must run before any OOBE path, since those use the static
 * context.
 */
package com.hp.hpsa.Customers;

import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import com.hp.hpsa.Common.CryptographyUtil;
import com.hp.hpsa.Common.Utils;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class CustomerUtils {

	/**
	 * Provider URI and the four columns projected from the registration data of the hp.oobe
	 * package.
	 */
	private class OobeContentProviderConsts {
		public static final String URI_PROVIDER = "content://hp.oobe/registration";
		public static final String COLUMN_FIRST_NAME = "first_name";
		public static final String COLUMN_LAST_NAME = "last_name";
		public static final String COLUMN_EMAIL = "email";
		public static final String COLUMN_COUNTRY_CODE = "country_code";
	}

	/**
	 * Cache filled by GetCustomer; it is null before the first call and again after a failed OOBE
	 * read, so the next call retries.
	 */
	private static Customer customer = null;
	private static Context context = null;
	private static ReadWriteLock lock = new ReentrantReadWriteLock();

	/**
	 * Only this read half of the lock is taken in this class.
	 */
	private static Lock readLock = lock.readLock();

	public static boolean IsOOBEProgramInstalled() {
		readLock.lock();
		String packageName = "hp.oobe";
		PackageManager packageManager = context.getPackageManager();
		boolean isInstalled = false;
		try {
			// Throws NameNotFoundException when hp.oobe is absent, which leaves isInstalled false.
			packageManager.getPackageInfo(packageName, 0);
			isInstalled = true;
		} catch (PackageManager.NameNotFoundException e) {
			isInstalled = false;
		}
		readLock.unlock();
		return isInstalled;
	}

	/**
	 * Query info from HP OOBE ContentProvider
	 * 
	 * @return the customer stored in HP OOBE, or null if the query failed
	 */
	private static Customer GetCustomerFromOOBE() {
		Customer customer = new Customer();
		Cursor cursor = null;
		CryptographyUtil cryptographyUtil = new CryptographyUtil(context);
		try {
			ContentResolver contentResolver = context.getContentResolver();

			String[] projection = new String[] { OobeContentProviderConsts.COLUMN_FIRST_NAME, OobeContentProviderConsts.COLUMN_LAST_NAME, OobeContentProviderConsts.COLUMN_EMAIL, OobeContentProviderConsts.COLUMN_COUNTRY_CODE };
			Uri uri = Uri.parse(OobeContentProviderConsts.URI_PROVIDER);

			cursor = contentResolver.query(uri, projection, null, null, null);

			// With no rows every field stays null and an empty, non-null Customer is returned; a
			// null cursor throws here, and the catch returns null.
			if (cursor.moveToFirst()) {
				customer.FirstName = cursor.getString(cursor.getColumnIndex(OobeContentProviderConsts.COLUMN_FIRST_NAME));
				customer.LastName = cursor.getString(cursor.getColumnIndex(OobeContentProviderConsts.COLUMN_LAST_NAME));
				customer.Email = cursor.getString(cursor.getColumnIndex(OobeContentProviderConsts.COLUMN_EMAIL));
				customer.CountryCode = cursor.getString(cursor.getColumnIndex(OobeContentProviderConsts.COLUMN_COUNTRY_CODE));
			}

			// Each non-null value is decrypted; a decryption exception also makes the method
			// return null.
			if (customer.FirstName != null) {
				customer.FirstName = cryptographyUtil.decrypt(customer.FirstName);
			}

			if (customer.LastName != null) {
				customer.LastName = cryptographyUtil.decrypt(customer.LastName);
			}

			if (customer.Email != null) {
				customer.Email = cryptographyUtil.decrypt(customer.Email);
			}

			if (customer.CountryCode != null) {
				customer.CountryCode = cryptographyUtil.decrypt(customer.CountryCode);
			}

		} catch (Exception e) {
			Log.e("HPSA", "GetCustomerFromOOBE : " + e);
			return null;

		} finally {
			// Runs on success and failure alike, so the cursor is closed before either return.
			if (cursor != null) {
				cursor.close();
				cursor = null;
			}
		}

		return customer;
	}

	/**
	 * True when any one of the four keys is set, e.g. only an email saved gives true; the phone
	 * key is not checked. This is the negation of GetCustomer's fallback condition.
	 */
	public static boolean IsCustomerDataCached() {
		readLock.lock();
		SharedPreferences customerPreferences = Utils.GetDefaultSharedPreferences();
		String customerFirstName = customerPreferences.getString("PREFS_CUSTOMER_FIRSTNAME", null);
		String customerLastName = customerPreferences.getString("PREFS_CUSTOMER_LASTNAME", null);
		String customerEmail = customerPreferences.getString("PREFS_CUSTOMER_EMAIL", null);
		String customerCountryCode = customerPreferences.getString("CURRENT_LOCATION_CODE", null);

		boolean isCustomerInCache = (customerFirstName != null) || (customerLastName != null) || (customerEmail != null) || (customerCountryCode != null) ? true : false;
		readLock.unlock();
		return isCustomerInCache;
	}

	public static Customer GetCustomer() {
		if (customer == null) {
			customer = new Customer();
			SharedPreferences customerPreferences = Utils.GetDefaultSharedPreferences();
			String customerFirstName = customerPreferences.getString("PREFS_CUSTOMER_FIRSTNAME", null);
			String customerLastName = customerPreferences.getString("PREFS_CUSTOMER_LASTNAME", null);
			String customerEmail = customerPreferences.getString("PREFS_CUSTOMER_EMAIL", null);
			String customerCountryCode = customerPreferences.getString("CURRENT_LOCATION_CODE", null);
			String customerPhone = customerPreferences.getString("PREFS_CUSTOMER_PHONE", null);
			// If customer info is empty, try to get it from HP OOBE.
			if (customerFirstName == null && customerLastName == null && customerEmail == null && customerCountryCode == null) {
				// If hp.oobe is not installed, the empty Customer built above is cached with every
				// field null.
				if (IsOOBEProgramInstalled()) {
					customer = GetCustomerFromOOBE();
					// Stores the country under CURRENT_LOCATION_CODE so later reads find it; a
					// null result is skipped and leaves the cache null.
					SaveCustomerInfoFromOOBE(customer);
				}
			} else {
				customer.FirstName = customerFirstName;
				customer.LastName = customerLastName;
				customer.Email = customerEmail;
				customer.CountryCode = customerCountryCode;
				customer.Phone = customerPhone;
			}

		}
		return customer;
	}

	/**
	 * Writes names, email and phone but not CountryCode, and does not replace the static cache.
	 */
	public static void SaveCustomer(Customer customer) {
		if (customer != null) {
			SharedPreferences customerPreferences = Utils.GetDefaultSharedPreferences();
			SharedPreferences.Editor customerEditor = customerPreferences.edit();
			customerEditor.putString("PREFS_CUSTOMER_FIRSTNAME", customer.FirstName);
			customerEditor.putString("PREFS_CUSTOMER_LASTNAME", customer.LastName);
			customerEditor.putString("PREFS_CUSTOMER_EMAIL", customer.Email);
			customerEditor.putString("PREFS_CUSTOMER_PHONE", customer.Phone);

			customerEditor.commit();
		}
	}

	/**
	 * Unlike SaveCustomer, also stores CountryCode under CURRENT_LOCATION_CODE, the key read back
	 * by GetCustomer.
	 */
	public static void SaveCustomerInfoFromOOBE(Customer customer) {
		if (customer != null) {
			SharedPreferences customerPreferences = Utils.GetDefaultSharedPreferences();
			SharedPreferences.Editor customerEditor = customerPreferences.edit();
			customerEditor.putString("PREFS_CUSTOMER_FIRSTNAME", customer.FirstName);
			customerEditor.putString("PREFS_CUSTOMER_LASTNAME", customer.LastName);
			customerEditor.putString("PREFS_CUSTOMER_EMAIL", customer.Email);
			customerEditor.putString("CURRENT_LOCATION_CODE", customer.CountryCode);
			customerEditor.putString("PREFS_CUSTOMER_PHONE", customer.Phone);
			customerEditor.commit();
		}
	}

	public static void SetContext(Context contextFromAction) {
		context = contextFromAction;
	}

}
