/*
 * Dispatches batched metrics beacons and performs single beacon requests. sendImpressionsAsBeacons
 * checks the in-progress flag, the batch interval, the terminated state and connectivity. It then
 * takes up to twenty entries from TitoStore's shared batch on an AsyncTask, saves what is left and
 * starts BeaconSendIntentService. requestURL does one GET with retries and keeps the count of 404s
 * in a row, which can set the TERMINATED state that later sends check.
 */
package com.hp.metrics.tito;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

/**
 * Sends the metrics beacons: turns the batched beacons (key URL and count) into send orders for
 * BeaconSendIntentService and requests each beacon URL with an HTTP GET.
 */
public class TitoNet {
	private static TitoNet singleton = null;

	/** at most this many orders go in one service intent (the result receiver holds 20) */
	private static final int MAX_ORDERS_PER_SEND = 20;
	/**
	 * This is both the connect and the read timeout of each GET, and it also sizes the dispatch
	 * deadline.
	 */
	private static final int TIMEOUT_MSECS = 10000;

	private Context myContext = null;
	private TitoStore ts = null;
	private TitoLogger tl = null;

	/** set when orders are handed to the service, cleared by TitoDroid's result receiver */
	boolean _processingImpressionBeacons = false;
	/** past this time a dispatch whose result never came back no longer blocks the next one */
	private long _processingDeadline = 0;

	private TitoNet() {
	}

	/**
	 * Returns the process singleton, bound to the given context, store and logger.
	 */
	public static TitoNet getInstance(Context context, TitoStore ts, TitoLogger tl) {
		if (singleton == null) {
			singleton = new TitoNet();
		}
		// The application context is kept so the static instance holds no activity.
		singleton.myContext = context.getApplicationContext();
		singleton.ts = ts;
		singleton.tl = tl;
		return singleton;
	}

	/** A short URL-safe form of the number (base 36), e.g. the %tinyTimestamp% of a beacon. */
	public static String convertNumber(long number) {
		// For example, 35 gives "z" and 36 gives "10".
		return Long.toString(number, 36);
	}

	/**
	 * The impression template with the app and device values filled in; the item slots and the
	 * %impressionCount% slot are left for the caller and the send.
	 */
	public String prepBaseImpresssionURL() {
		return ts.makeCommonAppParameterSubstitutions(ts.getStringSharedPreference("hp.metrics.impressionsURL"));
	}

	/**
	 * Hands the batched beacons (up to 20) to BeaconSendIntentService, removing them from the
	 * batch. Without sendImmediateFlag the batch keeps growing until beaconBatchIntervalInSeconds
	 * has passed since the last good send. Returns true when a send was started.
	 */
	public boolean sendImpressionsAsBeacons(boolean sendImmediateFlag) {
		try {
			long now = System.currentTimeMillis();
			if (_processingImpressionBeacons && now < _processingDeadline) {
				tl.logDEBUG("sendImpressionsAsBeacons: a send is still in progress.");
				return false;
			}
			// For example, with a 60-second interval and a last send 30 s ago, the call is refused
			// unless sendImmediateFlag is set.
			if (!sendImmediateFlag && now - ts._latestDateTimeImpressionsSent < ts._beaconBatchIntervalInSeconds * 1000L) {
				return false;
			}
			if (TitoStatics.TERMINATED.equals(ts.getStringSharedPreference(TitoStatics.TypeMetricsState))) {
				tl.logDEBUG("sendImpressionsAsBeacons: metrics are terminated.");
				return false;
			}
			if (!checkNetworkConnectivityStatus()) {
				return false;
			}
			_processingImpressionBeacons = true;
			// The flag is set before the task runs so that a second call is refused meanwhile. The
			// 20-second deadline covers taking the batch; onPostExecute replaces it once the order
			// count is known.
			_processingDeadline = now + 2 * TIMEOUT_MSECS;
			// Runs on the same serial executor as InsertBeaconsIntoBatchTask, so a beacon queued
			// just before this call is in the batch when it is read.
			new AsyncTask<Void, Void, ArrayList<BeaconSendOrder>>() {
				@Override
				protected ArrayList<BeaconSendOrder> doInBackground(Void... none) {
					try {
						return takeOrdersFromBatch();
					} catch (Exception e) {
						tl.logEXCEPTION("sendImpressionsAsBeacons could not take the batch. ", e);
						return new ArrayList<BeaconSendOrder>();
					}
				}

				// onPostExecute sizes the deadline to the orders. For example, 5 orders with retry
				// 3 and interval 5 give 5 × 3 × (5000 + 20000) = 375000 ms; Math.max matches the
				// try count in requestURL.
				@Override
				protected void onPostExecute(ArrayList<BeaconSendOrder> orders) {
					// An empty batch starts no service, so the flag is cleared here at once.
					if (orders.isEmpty()) {
						_processingImpressionBeacons = false;
						return;
					}
					// Each failed request may take every try, interval and timeout.
					_processingDeadline = System.currentTimeMillis() + orders.size() * Math.max(1, ts._retry) * (ts._interval * 1000L + 2 * TIMEOUT_MSECS);
					Intent intent = new Intent(myContext, BeaconSendIntentService.class);
					intent.putParcelableArrayListExtra("com.hp.metrics.tito.BEACONSENDORDERLIST", orders);
					myContext.startService(intent);
					tl.logDEBUG("sendImpressionsAsBeacons: started the send of " + orders.size() + " beacons.");
				}
			}.execute();
			return true;
		} catch (Exception e) {
			_processingImpressionBeacons = false;
			tl.logEXCEPTION("sendImpressionsAsBeacons failed. ", e);
			return false;
		}
	}

	/**
	 * Uses one tiny timestamp for the whole pass. For each entry it fills the count and timestamp
	 * slots, blanks the other slots and removes the entry, stopping at twenty so later entries
	 * wait for the next call.
	 */
	private ArrayList<BeaconSendOrder> takeOrdersFromBatch() {
		ArrayList<BeaconSendOrder> orders = new ArrayList<BeaconSendOrder>();
		String tinyTimestamp = convertNumber(System.currentTimeMillis());
		Map<String, Integer> batch = ts._batchedBeacons;
		// Every writer to the batch must lock this same map, or the iteration and removal could
		// hit a concurrent modification.
		synchronized (batch) {
			Iterator<Map.Entry<String, Integer>> it = batch.entrySet().iterator();
			while (it.hasNext() && orders.size() < MAX_ORDERS_PER_SEND) {
				Map.Entry<String, Integer> e = it.next();
				String keyUrl = e.getKey();
				int count = e.getValue().intValue();
				String fullUrl = keyUrl.replace("%impressionCount%", String.valueOf(count)).replace("%tinyTimestamp%", tinyTimestamp);
				orders.add(new BeaconSendOrder(keyUrl, count, cleanPlaceholders(fullUrl), false));
				it.remove();
			}
		}
		// The batch is saved after the lock is released, so the stored batch no longer holds the
		// taken beacons.
		ts.setBatchBeaconsToPreferences();
		return orders;
	}

	public boolean checkNetworkConnectivityStatus() {
		try {
			ConnectivityManager cm = (ConnectivityManager) myContext.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo info = cm.getActiveNetworkInfo();
			return info != null && info.isConnected();
		} catch (Exception e) {
			tl.logEXCEPTION("checkNetworkConnectivityStatus failed. ", e);
			return false;
		}
	}

	/**
	 * Blanks every %name% slot left in the URL. URL escapes such as %2F or %E4%B8%AD are kept.
	 */
	public String cleanPlaceholders(String url) {
		// A slot must start with a letter or underscore and have at least three characters. For
		// example, "a=%userId%&b=%2F" becomes "a=&b=%2F", and a two-character name such as %ab% is
		// kept.
		return url.replaceAll("%[A-Za-z_][A-Za-z0-9_.]{2,}%", "");
	}

	/**
	 * GETs the URL; a 2xx answer is success. Other answers and errors are tried again, up to
	 * retry tries interval seconds apart (one try with onlyOneTryFlag). A 404 is not tried again
	 * and counts towards max404ToTermination in a row, which terminates metrics.
	 */
	public boolean requestURL(String url, boolean onlyOneTryFlag) {
		// A retry value of 0 or less still makes one try.
		int tries = onlyOneTryFlag ? 1 : Math.max(1, ts._retry);
		for (int i = 0; i < tries; i++) {
			try {
				if (i > 0) {
					Thread.sleep(ts._interval * 1000L);
				}
				HttpURLConnection conn = (HttpURLConnection) new URL(url.replace(" ", "%20")).openConnection();
				conn.setConnectTimeout(TIMEOUT_MSECS);
				conn.setReadTimeout(TIMEOUT_MSECS);
				int code = conn.getResponseCode();
				// The body is read to its end and closed on success and failure alike;
				// getErrorStream can give null when there is no body, hence the check.
				InputStream in = code < 400 ? conn.getInputStream() : conn.getErrorStream();
				if (in != null) {
					while (in.read() != -1) {
					}
					in.close();
				}
				conn.disconnect();
				if (code >= 200 && code < 300) {
					// Success resets the counter, so only 404s in a row count.
					ts.setIntSharedPreference(TitoStatics.TypeMetric404SeqCounter, 0);
					return true;
				}
				tl.logERR("requestURL: answer " + code + " for " + url);
				if (code == 404) {
					// For example, with a limit of 3 the third 404 in a row sets TERMINATED, and
					// sendImpressionsAsBeacons then refuses to send.
					if (ts.incrementSharedPreference(TitoStatics.TypeMetric404SeqCounter, 1) >= ts._max404ToTermination) {
						ts.setStringSharedPreference(TitoStatics.TypeMetricsState, TitoStatics.TERMINATED);
					}
					return false;
				}
			} catch (InterruptedException e) {
				return false;
			} catch (Exception e) {
				// Timeouts and I/O errors are logged, and the loop goes on to the next try.
				tl.logERR("requestURL: try " + (i + 1) + " failed for " + url + ": " + e);
			}
		}
		return false;
	}

	/**
	 * Called when a hibernation period is over; true would keep metrics quiet. Nothing here puts
	 * metrics into hibernation, so the state simply goes back to running.
	 */
	public boolean checkBypassFile() {
		try {
			ts.setStringSharedPreference(TitoStatics.TypeMetricsState, TitoStatics.RUNNING);
		} catch (Exception e) {
			tl.logEXCEPTION("checkBypassFile failed. ", e);
		}
		return false;
	}
}
