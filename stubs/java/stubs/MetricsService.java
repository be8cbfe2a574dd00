/*
 * Records the decoded query parameters of each request to /tito/app or /tito/impression in arrival
 * order, with 404 for other paths; beacons() copies them out under the same lock, and pointApp
 * writes the settings file's two beacon URLs into the app's preferences with this server as their
 * host.
 */
package stubs;

import android.content.Context;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.File;
import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the metrics server (GET /tito/app for the app stats beacon, GET /tito/impression for
 * the impression beacons, as the app's assets/hpmetrics.ini names them). Records the query
 * parameters of every beacon and answers 200; any other path is 404, as an unknown page would be.
 */
public class MetricsService implements HttpHandler {
	public static final String SETTINGS = "src/main/assets/hpmetrics.ini";

	private final StubServer stub;
	private final List<Map<String, String>> beacons = new ArrayList<>();

	MetricsService(StubServer stub) {
		this.stub = stub;
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		if (!path.equals("/tito/app") && !path.equals("/tito/impression")) {
			StubServer.reply(exchange, 404, "text/plain", new byte[0]);
			return;
		}
		Map<String, String> params = new LinkedHashMap<>();
		String query = exchange.getRequestURI().getRawQuery();
		for (String pair : query == null ? new String[0] : query.split("&")) {
			int eq = pair.indexOf('=');
			params.put(decode(eq < 0 ? pair : pair.substring(0, eq)), eq < 0 ? "" : decode(pair.substring(eq + 1)));
		}
		synchronized (beacons) {
			beacons.add(params);
		}
		StubServer.reply(exchange, 200, "text/plain", new byte[0]);
	}

	private static String decode(String s) {
		try {
			return URLDecoder.decode(s, StandardCharsets.UTF_8);
		} catch (IllegalArgumentException e) {
			return s;
		}
	}

	/** The query parameters of every beacon received so far, in order (hppid 1 is app stats). */
	public List<Map<String, String>> beacons() {
		synchronized (beacons) {
			return new ArrayList<>(beacons);
		}
	}

	/**
	 * Points the app's metrics at this server: writes the app's own URL templates (from
	 * hpmetrics.ini) with this server as host into the preferences TitoStore sends from,
	 * hp.metrics.appStatURL and hp.metrics.impressionsURL in TitoDroidStatePrefs.
	 */
	public void pointApp(Context app) throws IOException {
		android.content.SharedPreferences.Editor prefs = app.getSharedPreferences("TitoDroidStatePrefs", Context.MODE_PRIVATE).edit();
		for (String line : Files.readAllLines(new File(SETTINGS).toPath(), StandardCharsets.UTF_8)) {
			String[] keyAndPref = line.startsWith("appMetricURL=") ? new String[] { "appMetricURL=", "hp.metrics.appStatURL" }
					: line.startsWith("impressionURL=") ? new String[] { "impressionURL=", "hp.metrics.impressionsURL" } : null;
			if (keyAndPref != null)
				prefs.putString(keyAndPref[1], line.substring(keyAndPref[0].length()).trim().replaceFirst("^https?://[^/]+", stub.url("")));
		}
		prefs.commit();
	}
}
