/*
 * Runs the app from its launcher intent after applying the -D options, then follows each tapped
 * view to the screen it opens and prints that screen's class and visible text. The options are
 * applied before launch because each one stands for state an earlier run or the device would
 * already hold. When the stub is used, the metrics services that were started are run by hand
 * afterwards, and the number of beacons the stub received is printed.
 */
package com.hp.hpsa;

import android.app.Activity;
import android.content.Intent;
import android.provider.Settings;

import com.hp.hpsa.Common.LocationInfo;
import com.hp.hpsa.Common.Utils;
import com.hp.hpsa.SystemInfo.HPSystemInfo;
import com.hp.metrics.tito.BeaconSendIntentService;
import com.hp.metrics.tito.TitoDroid;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;


import stubs.ChatApp;
import stubs.RegistrationApp;
import stubs.StubServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app's start under Robolectric: Android (Robolectric) creates HPSAApp from the manifest, the
 * launcher intent starts StartupActivity, each activity it starts is followed, and the visible text
 * of the screen it reaches is printed. Options (-D): locale=fr-rFR sets the system's language,
 * consent=true stores the consent given on an earlier run, serial= and manufacturer= set the
 * device, stub=true starts stubs/ and points the app at it through TestMode's setting,
 * customer=First,Last,email,CC installs the registration app holding that customer, chatapp=true
 * installs the chat app, location=US stores the location picked on an earlier run, tap=id1,id2,...
 * taps those views (or menu items) in turn, following the screens they open.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

	@Test
	public void start() throws Exception {
		if (System.getProperty("locale") != null) {
			// The system language switched before the start: Android hands the app its new configuration.
			RuntimeEnvironment.setQualifiers(System.getProperty("locale"));
			RuntimeEnvironment.getApplication().onConfigurationChanged(RuntimeEnvironment.getApplication().getResources().getConfiguration());
		}
		// Writes the same two flags that allowing on the consent screen stores, so the launch
		// skips that screen.
		if (Boolean.getBoolean("consent"))
			Utils.GetDefaultSharedPreferences().edit().putBoolean("internet_connect_warning_checked", true)
					.putBoolean("internet_connect_warning_allowed", true).commit();
		// The stub is started only on request. The null value also makes the metrics step at the
		// end skip.
		StubServer stub = Boolean.getBoolean("stub") ? TestDevice.pointAtStub() : null;
		if (stub != null)
			stub.metrics.pointApp(RuntimeEnvironment.getApplication());
		if (Boolean.getBoolean("consent"))
			TitoDroid.getInstance(RuntimeEnvironment.getApplication()).setMetricsEnableState(true);
		// Unset options keep the values already held in `HPSystemInfo`.
		HPSystemInfo.SerialNumber = System.getProperty("serial", HPSystemInfo.SerialNumber);
		HPSystemInfo.Manufacturer = System.getProperty("manufacturer", HPSystemInfo.Manufacturer);
		// Matches the option against each known location code. An unknown or missing code matches
		// nothing, and no location is stored.
		for (LocationInfo location : Utils.GetLocationInfoList())
			if (location.getLocationCode().equals(System.getProperty("location")))
				HPSystemInfo.SetCurrentLocation(location);
		if (System.getProperty("customer") != null) {
			// The customer option must have four comma-separated fields. Fewer than four throws at
			// the indexing, and a comma inside a field shifts the fields.
			String[] customer = System.getProperty("customer").split(",");
			// Sets the device's Android ID before the registration app is installed.
			Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "3f9a61c0d2b84e17");
			RegistrationApp.install(customer[0], customer[1], customer[2], customer[3]);
		}
		if (Boolean.getBoolean("chatapp"))
			ChatApp.install();
		Activity screen = TestDevice.launch(RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName()));
		// An unset option gives one empty name, which is skipped, so no taps are made.
		for (String name : System.getProperty("tap", "").split(",")) {
			if (name.isEmpty())
				continue;
			// An unknown name resolves to 0, which finds no view, so it is tried as a menu item
			// instead.
			int id = screen.getResources().getIdentifier(name, "id", screen.getPackageName());
			// A disabled view ends all remaining taps, and the current screen is printed as it is.
			if (screen.findViewById(id) != null && !screen.findViewById(id).isEnabled()) {
				System.out.println("(" + name + " is disabled)");
				break;
			} else if (screen.findViewById(id) != null)
				screen.findViewById(id).performClick();
			else
				shadowOf(screen).clickMenuItem(id);
			TestDevice.idle(2000);
			// Only an explicit intent with a component is followed. Anything else, such as a
			// chooser or a URL, leaves the current screen in place.
			Intent next = shadowOf(screen).getNextStartedActivity();
			if (next != null && next.getComponent() != null)
				screen = TestDevice.launch(next);
		}
		TestDevice.idle(3000);
		System.out.println("== " + screen.getClass().getSimpleName());
		System.out.print(TestDevice.text(screen.getWindow().getDecorView()));
		if (stub != null) {
			// Android runs the metrics sender's service; Robolectric only records that it was started.
			for (Intent send; (send = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null;)
				Robolectric.buildService(BeaconSendIntentService.class, send).create().startCommand(0, 1);
			TestDevice.idle(2000);
			// Counts the beacons the stub received after the started services ran and 2 s of
			// queued work passed.
			System.out.println("== metrics beacons at the stub: " + stub.metrics.beacons().size());
			stub.stop();
		}
	}
}
