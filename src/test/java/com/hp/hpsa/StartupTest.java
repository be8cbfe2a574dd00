/*
 * Covers `StartupActivity`'s routing and the consent screen it opens first. The screen reached
 * depends on two stored consent flags and on the maker in `HPSystemInfo`. An HP maker reaches the
 * dashboard's welcome view, and any other maker reaches product-not-detected. Allowing stores both
 * flags, refusing stores a refusal, and leaving after an earlier allow turns metrics off. A
 * separate test checks that an English system locale still runs the app in US English.
 */
package com.hp.hpsa;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.KeyEvent;

import com.hp.hpsa.Common.Utils;
import com.hp.hpsa.SystemInfo.HPSystemInfo;
import com.hp.metrics.tito.TitoDroid;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Collections;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The start: StartupActivity's routes and the consent screen. */
@RunWith(RobolectricTestRunner.class)
public class StartupTest {

	/**
	 * The intent the launcher sends for this package, so the routing under test is the one started
	 * from the manifest.
	 */
	private static Intent launcher() {
		Context app = RuntimeEnvironment.getApplication();
		return app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
	}

	@Test
	public void firstRunShowsTheConsentScreen() throws Exception {
		// With no consent flags stored, the launcher goes straight to the consent screen.
		assertTrue(TestDevice.launch(launcher()) instanceof InternetConnectWarningActivity);
	}

	/** The screen that a start with the consent stored reaches on a device of this maker. */
	private static Activity startWithConsent(String manufacturer) throws Exception {
		// Both the checked flag and the allowed flag are needed. Storing them before launch skips
		// the consent screen.
		Utils.GetDefaultSharedPreferences().edit().putBoolean("internet_connect_warning_checked", true)
				.putBoolean("internet_connect_warning_allowed", true).commit();
		HPSystemInfo.SerialNumber = "5CD3401AB1";
		HPSystemInfo.Manufacturer = manufacturer;
		Activity screen = TestDevice.launch(launcher());
		assertTrue(screen instanceof DashboardActivity);
		return screen;
	}

	@Test
	public void laterRunsShowTheWelcomeScreenOnAnHpDevice() throws Exception {
		// "Hewlett-Packard" counts as an HP maker: the dashboard shows the welcome view,
		// identified by its agree button.
		assertNotNull(startWithConsent("Hewlett-Packard").findViewById(R.id.welcomeAgreeButton));
	}

	@Test
	public void laterRunsShowProductNotDetectedOnAnotherDevice() throws Exception {
		assertNotNull(startWithConsent("Acme").findViewById(R.id.agreeButton));
	}

	@Test
	public void startDoesNothingWhenTheAppIsAlreadyOpen() {
		// Fakes a running task based on the dashboard with two activities, so startup sees the app
		// as already open.
		ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
		task.baseActivity = new ComponentName(RuntimeEnvironment.getApplication(), DashboardActivity.class);
		task.numActivities = 2;
		shadowOf((ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE))
				.setTasks(Collections.singletonList(task));
		// Built directly rather than through the launch helper, so the test can check that it
		// finished without starting anything.
		Activity startup = Robolectric.buildActivity(StartupActivity.class, launcher()).setup().get();
		assertTrue(startup.isFinishing());
		assertNull(shadowOf(startup).getNextStartedActivity());
	}

	@Test
	public void allowStoresTheConsentAndOpensTheDashboard() throws Exception {
		Activity consent = TestDevice.launch(launcher());
		// Ticking the checkbox before allowing is what makes the checked flag be stored along with
		// the allowed one.
		consent.findViewById(R.id.customer_hint_checkBox).performClick();
		consent.findViewById(R.id.allowButton).performClick();
		SharedPreferences preferences = Utils.GetDefaultSharedPreferences();
		assertTrue(preferences.getBoolean("internet_connect_warning_checked", false));
		assertTrue(preferences.getBoolean("internet_connect_warning_allowed", false));
		assertEquals(DashboardActivity.class.getName(), shadowOf(consent).getNextStartedActivity().getComponent().getClassName());
		assertTrue(consent.isFinishing());
	}

	@Test
	public void refuseStoresTheRefusalAndCloses() throws Exception {
		Activity consent = TestDevice.launch(launcher());
		consent.findViewById(R.id.refuseButton).performClick();
		// The lookup defaults to true, so a false result proves that a refusal was actually
		// stored, not just left missing.
		assertFalse(Utils.GetDefaultSharedPreferences().getBoolean("internet_connect_warning_allowed", true));
		assertNull(shadowOf(consent).getNextStartedActivity());
		assertTrue(consent.isFinishing());
	}

	@Test
	public void refuseOrBackAfterAnEarlierAllowTurnsMetricsOff() throws Exception {
		// The first pass refuses with the button and the second leaves with the back key. In both
		// cases the metrics enabled by the allow just before must end up off.
		for (boolean back : new boolean[] { false, true }) {
			Activity consent = TestDevice.launch(launcher());
			consent.findViewById(R.id.allowButton).performClick();
			assertTrue(TitoDroid.getInstance().isMetricsEnabled());
			// Consumes the dashboard start from the allow, so it does not linger on the shadow
			// between passes.
			shadowOf(consent).getNextStartedActivity();
			// Without the checkbox ticked, the next start shows the consent screen again.
			consent = TestDevice.launch(launcher());
			if (back)
				consent.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
			else
				consent.findViewById(R.id.refuseButton).performClick();
			assertFalse(TitoDroid.getInstance().isMetricsEnabled());
		}
	}

	@Test
	@Config(qualifiers = "en-rGB")
	public void anEnglishSystemLocaleRunsTheAppInUsEnglish() {
		// The system locale is kept as "en_GB", while both the default locale and the resources'
		// locale are set to US English.
		assertEquals("en_GB", HPSAApp.CurrentSystemLocaleString);
		assertEquals(Locale.US, Locale.getDefault());
		assertEquals(Locale.US, RuntimeEnvironment.getApplication().getResources().getConfiguration().locale);
	}
}
