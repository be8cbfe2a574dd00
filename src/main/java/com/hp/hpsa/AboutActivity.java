package com.hp.hpsa;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.hp.hpsa.Common.Utils;
import com.hp.hpsa.Contact.ContactUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class AboutActivity extends BaseActivity {

	/**
	 * Static, so the license expanded state is shared by every instance of this screen and
	 * survives rotation or recreation; the read and write locks below both come from this one
	 * lock.
	 */
	private static ReadWriteLock licenseLock = new ReentrantReadWriteLock();
	private static Lock licenseCollapseReadLock = licenseLock.readLock();
	private static Lock licenseCollapseWriteLock = licenseLock.writeLock();
	/**
	 * False when the class loads, so the license starts collapsed until show_license sets it.
	 */
	private static boolean licenseTextShown = false;

	private static ReadWriteLock eulaLock = new ReentrantReadWriteLock();
	private static Lock eulaCollapseReadLock = eulaLock.readLock();
	private static Lock eulaCollapseWriteLock = eulaLock.writeLock();
	private static boolean eulaTextShown = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_about);
		TextView licenseText = (TextView) findViewById(R.id.textlicense);
		// The license text is loaded even while it is hidden, so show_license only has to change
		// visibility.
		licenseText.setText(readTextFileContent(R.raw.apache_license));

		TextView showlicense = (TextView) findViewById(R.id.show_open_source);
		TextView hidelicense = (TextView) findViewById(R.id.hide_open_source);
		// Restores the saved toggle state: when collapsed only the "show" control is visible, and
		// when expanded only the "hide" control is.
		if (!IsLicenseTextShown()) {
			showlicense.setVisibility(View.VISIBLE);
			hidelicense.setVisibility(View.GONE);
			licenseText.setVisibility(View.GONE);
		} else {
			showlicense.setVisibility(View.GONE);
			hidelicense.setVisibility(View.VISIBLE);
		}

		TextView appVersionTextView = (TextView) findViewById(R.id.txtVersionNumber);

		PackageInfo pInfo = null;

		try {
			// Flags 0 asks for no extra package data; only versionName and versionCode are read
			// below.
			pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			Log.e("HPSA",
					"get package information failed in about page:  "
							+ e.getMessage());
		}

		if (pInfo != null) {
			// Gives text such as "2.1 (37)" for versionName 2.1 and versionCode 37; if the lookup
			// failed, the view keeps its layout text.
			String versionNumber = String.format("%s (%s)", pInfo.versionName,
					pInfo.versionCode);
			appVersionTextView.setText(versionNumber);
		}

	}

	@Override
	protected void onResume() {
		TextView eulaText = (TextView) findViewById(R.id.textEULA);
		String currentMappedLocaleString = Utils.GetMappedLocale(Locale
				.getDefault().toString());
		
		// Derives the raw resource name from the mapped locale, e.g. a mapped "en-US" becomes
		// "eula_en_us", because Android resource names allow only lowercase letters, digits and
		// underscores.
		String fileResourceName = "eula_"
				+ currentMappedLocaleString.replace("-", "_").toLowerCase();
		int fileResourceId = getResources().getIdentifier(fileResourceName,
				"raw", getPackageName());
		// getIdentifier returns 0 when no EULA exists for the locale
		if (fileResourceId > 0) {
			eulaText.setText(readTextFileContent(fileResourceId));
		}

		TextView showEula = (TextView) findViewById(R.id.show_eula);
		TextView hideEula = (TextView) findViewById(R.id.hide_eula);
		// Same restore logic as the license toggle, run on every resume.
		if (!IsEulaTextShown()) {
			showEula.setVisibility(View.VISIBLE);
			hideEula.setVisibility(View.GONE);
			eulaText.setVisibility(View.GONE);
		} else {
			showEula.setVisibility(View.GONE);
			hideEula.setVisibility(View.VISIBLE);
		}

		StringBuilder contactSequenceString = new StringBuilder();
		StringBuilder contactLastUpdateString = new StringBuilder();
		// Both builders are output parameters filled by this call; if either stays empty, the
		// version line below is left untouched.
		ContactUtils.getSequenceAndLastUpdate(this,
				contactSequenceString, contactLastUpdateString);

		TextView contactVersionTextView = (TextView) findViewById(R.id.txtContactOptionsVersion);

		if (contactVersionTextView != null && contactSequenceString != null
				&& contactSequenceString.length() > 0
				&& contactLastUpdateString != null
				&& contactLastUpdateString.length() > 0) {
			String lastUpdate = "";
			SimpleDateFormat f = new SimpleDateFormat(
					"yyyyMMdd", Locale.US);
			Date dateObj = null;
			try {
				// The stored value is parsed as an eight-digit year, month and day string; on a
				// parse failure lastUpdate stays empty, so only the sequence and a trailing space
				// are shown.
				dateObj = f.parse(contactLastUpdateString.toString());
			} catch (ParseException e) {
				Log.e("HPSA", e.getMessage());
			}

			// Reformats the parsed date in the device's locale-aware date format.
			DateFormat df = android.text.format.DateFormat
					.getDateFormat(getApplicationContext());
			if (dateObj != null)
				lastUpdate = df.format(dateObj);

			contactVersionTextView.setText(String.format("%s %s",
					contactSequenceString.toString(), lastUpdate));
		}

		TextView copyRightTextView = (TextView) findViewById(R.id.txtCopyRight);
		if (copyRightTextView != null) {
			Calendar calendar = Calendar.getInstance();
			int thisYear = calendar.get(Calendar.YEAR);

			copyRightTextView.setText(String.format(
					getResources().getString(R.string.hp_copyright), thisYear));
		}

		// super.onResume is called last, after all the views are filled.
		super.onResume();
	}

	/**
	 * Click handler that expands the license, swaps the controls and stores the state so the next
	 * onCreate restores it expanded.
	 */
	public void show_license(View view) {
		TextView licenseText = (TextView) findViewById(R.id.textlicense);
		licenseText.setVisibility(View.VISIBLE);

		TextView showLicense = (TextView) findViewById(R.id.show_open_source);
		showLicense.setVisibility(View.GONE);

		TextView hidelicense = (TextView) findViewById(R.id.hide_open_source);
		hidelicense.setVisibility(View.VISIBLE);

		SetLicenseTextShownStatus(true);
	}

	public void hide_license(View view) {
		TextView licenseText = (TextView) findViewById(R.id.textlicense);
		licenseText.setVisibility(View.GONE);

		TextView showLicense = (TextView) findViewById(R.id.show_open_source);
		showLicense.setVisibility(View.VISIBLE);

		TextView hidelicense = (TextView) findViewById(R.id.hide_open_source);
		hidelicense.setVisibility(View.GONE);

		SetLicenseTextShownStatus(false);
	}

	/**
	 * EULA counterpart of show_license; the EULA text itself is set in onResume.
	 */
	public void show_eula(View view) {
		TextView eulaTextView = (TextView) findViewById(R.id.textEULA);
		eulaTextView.setVisibility(View.VISIBLE);

		TextView showEula = (TextView) findViewById(R.id.show_eula);
		showEula.setVisibility(View.GONE);

		TextView hideEula = (TextView) findViewById(R.id.hide_eula);
		hideEula.setVisibility(View.VISIBLE);

		SetEulaTextShownStatus(true);
	}

	public void hide_eula(View view) {
		TextView textEula = (TextView) findViewById(R.id.textEULA);
		textEula.setVisibility(View.GONE);

		TextView showEula = (TextView) findViewById(R.id.show_eula);
		showEula.setVisibility(View.VISIBLE);

		TextView hideEula = (TextView) findViewById(R.id.hide_eula);
		hideEula.setVisibility(View.GONE);

		SetEulaTextShownStatus(false);
	}

	/**
	 * Reads the raw resource one byte at a time into memory and decodes it with the platform
	 * default charset through ByteArrayOutputStream.toString(); on an IOException the bytes read
	 * so far are returned, so the text can be partial or empty.
	 */
	private String readTextFileContent(int fileResourceId) {

		InputStream inputStream = getResources().openRawResource(
				fileResourceId);

		ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();

		try {
			int i = inputStream.read();
			while (i != -1) {
				byteArrayOutputStream.write(i);
				i = inputStream.read();
			}
			inputStream.close();
		} catch (IOException e) {
			Log.e("HPSA", "read file error: "
					+ e.getMessage());
		}
		return byteArrayOutputStream.toString();
	}

	/**
	 * Copies the flag while holding the read lock; readers don't block each other, and only a
	 * writer excludes them.
	 */
	private boolean IsLicenseTextShown() {
		licenseCollapseReadLock.lock();
		boolean isLicenseTextShown = licenseTextShown;
		licenseCollapseReadLock.unlock();
		return isLicenseTextShown;
	}

	/**
	 * The write lock keeps readers out while the flag changes.
	 */
	private void SetLicenseTextShownStatus(boolean licenseTextShownStatus) {
		licenseCollapseWriteLock.lock();
		licenseTextShown = licenseTextShownStatus;
		licenseCollapseWriteLock.unlock();
	}

	private boolean IsEulaTextShown() {
		eulaCollapseReadLock.lock();
		boolean isEulaTextShown = eulaTextShown;
		eulaCollapseReadLock.unlock();
		return isEulaTextShown;
	}

	private void SetEulaTextShownStatus(boolean eulaTextShownStatus) {
		eulaCollapseWriteLock.lock();
		eulaTextShown = eulaTextShownStatus;
		eulaCollapseWriteLock.unlock();
	}
}
