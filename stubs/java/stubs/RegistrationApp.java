/*
 * A content provider whose insert encrypts each of the four customer columns with CryptographyUtil
 * (a null value stays null) and appends the row. Its query returns all rows in the requested
 * columns, ignoring selection and sort order, and its update and delete change nothing. install
 * registers the package and provider with Robolectric, creates the provider, and inserts one
 * customer through the content resolver.
 */
package stubs;

import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.pm.PackageInfo;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import com.hp.hpsa.Common.CryptographyUtil;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * Stand-in for the device's registration app (package hp.oobe): its content provider
 * content://hp.oobe/registration, whose rows are the customers it is given (first and last name,
 * email, country code), each value stored encrypted the way the registration app stores it, with
 * the app's CryptographyUtil.encrypt on the same device (a key from the device's ANDROID_ID, which
 * Robolectric's device has only once it is given one through Settings.Secure).
 * install(...) puts the package and the provider on the device, as the host provides them.
 */
public class RegistrationApp extends ContentProvider {
	public static final String PACKAGE = "hp.oobe";
	public static final Uri URI = Uri.parse("content://hp.oobe/registration");
	static final String[] COLUMNS = { "first_name", "last_name", "email", "country_code" };

	private final List<String[]> rows = new ArrayList<String[]>();

	/** Installs the registration app holding the given customer. */
	public static void install(String firstName, String lastName, String email, String countryCode) {
		Application app = RuntimeEnvironment.getApplication();
		ProviderInfo provider = new ProviderInfo();
		provider.authority = URI.getAuthority();
		provider.name = RegistrationApp.class.getName();
		provider.packageName = PACKAGE;
		PackageInfo pkg = new PackageInfo();
		pkg.packageName = PACKAGE;
		pkg.providers = new ProviderInfo[] { provider };
		shadowOf(app.getPackageManager()).installPackage(pkg);
		Robolectric.buildContentProvider(RegistrationApp.class).create(provider);

		ContentValues customer = new ContentValues();
		customer.put(COLUMNS[0], firstName);
		customer.put(COLUMNS[1], lastName);
		customer.put(COLUMNS[2], email);
		customer.put(COLUMNS[3], countryCode);
		app.getContentResolver().insert(URI, customer);
	}

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		CryptographyUtil cry = new CryptographyUtil(getContext());
		String[] row = new String[COLUMNS.length];
		for (int i = 0; i < COLUMNS.length; i++)
			row[i] = values.getAsString(COLUMNS[i]) == null ? null : cry.encrypt(values.getAsString(COLUMNS[i]));
		rows.add(row);
		return ContentUris.withAppendedId(uri, rows.size());
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		String[] columns = projection == null ? COLUMNS : projection;
		MatrixCursor cursor = new MatrixCursor(columns);
		for (String[] row : rows) {
			Object[] values = new Object[columns.length];
			for (int i = 0; i < columns.length; i++)
				values[i] = row[Arrays.asList(COLUMNS).indexOf(columns[i])];
			cursor.addRow(values);
		}
		return cursor;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}
}
