/*
 * Robolectric tests of the metrics flow, from the consent screen to the StubServer's metrics
 * endpoint. They run with FreshApp, so each test gets new TitoDroid, TitoNet, TitoStore and
 * LocalBroadcastManager singletons. Sends do not run on their own: alarm fires the scheduled send,
 * and sent runs each started BeaconSendIntentService by hand inside waitFor until the expected
 * beacons arrive. Beacons are told apart by hppid, 1 for the app stats and 2 for a screen count.
 */
package com.hp.metrics.tito;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.hp.hpsa.HPSAApp;
import com.hp.hpsa.InternetConnectWarningActivity;
import com.hp.hpsa.R;
import com.hp.hpsa.SettingsActivity;
import com.hp.hpsa.TestDevice;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;
import java.net.URI;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import stubs.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Usage metrics from the app's screens to the metrics stub: the consent screen's Allow sends the
 * app stats, each opening of a screen (HPSAApp's callbacks) is batched and counted, the alarm's
 * send delivers the batch, and a failed send keeps it for the next one.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = MetricsTest.FreshApp.class)
public class MetricsTest {

	/** The app, with the metrics singletons left by earlier tests (one class loader) dropped first. */
	public static class FreshApp extends HPSAApp {
		@Override
		public void onCreate() {
			// The singletons are dropped before super.onCreate, so the app's own setup creates
			// fresh ones instead of reusing instances that hold an earlier test's state.
			dropSingletons();
			super.onCreate();
		}
	}

	static void dropSingletons() {
		try {
			// These fields are private statics, so reflection clears them; a renamed field
			// surfaces as an AssertionError rather than as a silently reused instance.
			for (Field field : new Field[] { TitoDroid.class.getDeclaredField("singleton"), TitoNet.class.getDeclaredField("singleton"), LocalBroadcastManager.class.getDeclaredField("mInstance") }) {
				field.setAccessible(true);
				field.set(null, null);
			}
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
		// TitoStore's field is set directly, because the test sits in its package.
		TitoStore.singleton = null;
	}

	@After
	public void tearDown() {
		// Cleared after each test as well, so nothing a test built reaches the next test's
		// application.
		dropSingletons();
	}

	@Test
	public void screensBeaconsReachTheStub() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		StubServer stub = TestDevice.pointAtStub();
		// The port is kept so the server can be restarted at the same URL the app was given.
		int port = URI.create(stub.url("/")).getPort();
		try {
			stub.metrics.pointApp(app);
			consent(R.id.allowButton);
			ActivityController<SettingsActivity> settings = Robolectric.buildActivity(SettingsActivity.class).setup();
			// Opening the settings screen after Allow leads to the first send, the app stats
			// beacon.
			runSends(stub, 1);
			Map<String, String> stats = stub.metrics.beacons().get(0);
			assertEquals("1", stats.get("hppid"));
			// sig is recomputed from the beacon's own inst, starts and age fields.
			assertEquals(signature(stats.get("inst"), Integer.parseInt(stats.get("starts")), Integer.parseInt(stats.get("age"))), stats.get("sig"));

			settings.pause().stop().destroy();
			settings = Robolectric.buildActivity(SettingsActivity.class).setup();
			alarm();
			// After the second opening there are three beacons in all, and the last screen beacon
			// counts both openings of SettingsActivity.
			Map<String, String> screen = screenBeacon(stub, 3);
			assertEquals("com.hp.hpsa.SettingsActivity", screen.get("camp"));
			assertEquals("2", screen.get("cnt"));

			stub.stop();
			settings.pause().stop().destroy();
			Robolectric.buildActivity(SettingsActivity.class).setup();
			alarm();
			// With the server stopped, the send fails and the batch stays in the
			// TitoDroidBatchBeacons preferences with a count of 1 for the third opening.
			assertTrue(sent(() -> app.getSharedPreferences("TitoDroidBatchBeacons", Context.MODE_PRIVATE).getAll().containsValue(1)));
			stub = StubServer.start(port);
			alarm();
			// The restarted server's beacon list starts empty. One beacon with cnt 1 shows that
			// the kept batch was delivered once, neither lost nor counted twice.
			screen = screenBeacon(stub, 1);
			assertEquals("com.hp.hpsa.SettingsActivity", screen.get("camp"));
			assertEquals("1", screen.get("cnt"));
		} finally {
			stub.stop();
		}
	}

	@Test
	public void refusedMetricsSendNothing() throws Exception {
		StubServer stub = TestDevice.pointAtStub();
		try {
			stub.metrics.pointApp(RuntimeEnvironment.getApplication());
			consent(R.id.refuseButton);
			Robolectric.buildActivity(SettingsActivity.class).setup();
			alarm();
			TestDevice.idle(500);
			// Refusing must leave no send service started and no beacon at the server, even after
			// the alarm and half a second of running.
			assertEquals(null, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
			assertEquals(0, stub.metrics.beacons().size());
		} finally {
			stub.stop();
		}
	}

	/** A resume loading the saved batch into the empty one keeps the map that inserts and sends lock. */
	@Test
	public void resumeKeepsTheLockedBatch() {
		TitoStore ts = TitoDroid.getInstance().ts;
		Map<String, Integer> batch = ts._batchedBeacons;
		ts.ClearBatchBeaconsToPreferences();
		ts.getBatchBeaconsFromPreferences();
		// assertSame compares identity, so a reload that fills a new map fails even when the
		// contents are equal.
		assertSame(batch, ts._batchedBeacons);
	}

	/** The app stats' sig: six characters of the instance GUID XORed with the key the start count and age make. */
	private static String signature(String instance, int starts, int age) {
		// The product is computed before it is appended. For example, starts 1 and age 0 give "1",
		// then 2*42*1 = 84, then "0", so the key is 1840 followed by the fixed suffix.
		String key = starts + "" + (starts + 1) * 42 * (age + 1) + age + "HPq";
		StringBuilder sig = new StringBuilder();
		for (int i = 0; i < 6; i++)
			sig.append((char) (instance.charAt(10 - starts % 10 + i) ^ key.charAt((i + starts % 10) % key.length())));
		return sig.toString();
	}

	private static void consent(int button) {
		InternetConnectWarningActivity consent = Robolectric.buildActivity(InternetConnectWarningActivity.class).setup().get();
		consent.findViewById(R.id.customer_hint_checkBox).performClick();
		consent.findViewById(button).performClick();
	}

	/** The repeating send alarm going off. */
	private static void alarm() throws Exception {
		AlarmManager alarms = (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
		// Sends the PendingIntent of the next scheduled alarm; with no alarm scheduled,
		// peekNextScheduledAlarm gives null and this throws.
		shadowOf(alarms).peekNextScheduledAlarm().operation.send();
	}

	/** Runs the started sends until the condition holds and the send's result has come back. */
	private static boolean sent(Callable<Boolean> condition) throws Exception {
		return TestDevice.waitFor(() -> {
			Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
			if (intent != null)
				Robolectric.buildService(BeaconSendIntentService.class, intent).create().startCommand(0, 1);
			// Also waiting for _processingImpressionBeacons to be false makes sure the send's
			// result has been handled, not only that the server holds the beacon.
			return condition.call() && !TitoDroid.getInstance().tn._processingImpressionBeacons;
		});
	}

	private static List<Map<String, String>> runSends(StubServer stub, int beacons) throws Exception {
		assertTrue(sent(() -> stub.metrics.beacons().size() >= beacons));
		return stub.metrics.beacons();
	}

	/** The last item beacon (hppid 2) among the stub's first beacons, once they have arrived. */
	private static Map<String, String> screenBeacon(StubServer stub, int beacons) throws Exception {
		Map<String, String> screen = null;
		for (Map<String, String> beacon : runSends(stub, beacons))
			if ("2".equals(beacon.get("hppid")))
				screen = beacon;
		return screen;
	}
}
