/*
 * Calls TitoNet.requestURL directly against a StubServer that is stopped and restarted on the same
 * port. The first half shows a failed try waiting the interval before it retries. The second half
 * lowers _max404ToTermination to 2 and shows that only consecutive 404s count toward terminating
 * metrics.
 */
package com.hp.metrics.tito;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.net.URI;
import java.util.concurrent.CompletableFuture;

import stubs.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** TitoNet.requestURL's rules: retries interval seconds apart, and 404s in a row terminate metrics. */
@RunWith(RobolectricTestRunner.class)
@Config(application = MetricsTest.FreshApp.class)
public class MetricsTitoNetTest {

	@After
	public void tearDown() {
		MetricsTest.dropSingletons();
	}

	@Test
	public void retriesAndTerminatesAfter404s() throws Exception {
		TitoDroid td = TitoDroid.getInstance();
		StubServer stub = StubServer.start(0);
		String beacon = stub.url("/tito/app?hppid=1");
		stub.stop();
		// Nothing listens at that URL any more, so the send fails.
		assertFalse(td.tn.requestURL(beacon, true));

		// The server comes back during the interval (2 s) after the first failed try.
		long start = System.currentTimeMillis();
		// The send runs off the test thread because it blocks through the retry interval while the
		// server restarts.
		CompletableFuture<Boolean> sent = CompletableFuture.supplyAsync(() -> td.tn.requestURL(beacon, false));
		Thread.sleep(500);
		stub = StubServer.start(URI.create(beacon).getPort());
		try {
			assertTrue(sent.get());
			assertTrue(System.currentTimeMillis() - start >= 2000);
			assertEquals("1", stub.metrics.beacons().get(0).get("hppid"));

			td.ts._max404ToTermination = 2;
			String missing = stub.url("/tito/missing");
			start = System.currentTimeMillis();
			assertFalse(td.tn.requestURL(missing, false));
			// A 404 fails at once, with no retry wait.
			assertTrue(System.currentTimeMillis() - start < 2000);
			// A success between 404s resets the run, so the next 404 still leaves metrics running.
			assertTrue(td.tn.requestURL(beacon, false));
			assertFalse(td.tn.requestURL(missing, false));
			assertEquals("running", td.ts.getStringSharedPreference("hp.metrics.state"));
			assertFalse(td.tn.requestURL(missing, false));
			assertEquals("terminated", td.ts.getStringSharedPreference("hp.metrics.state"));
			assertFalse(td.tn.sendImpressionsAsBeacons(true));
		} finally {
			stub.stop();
		}
	}
}
