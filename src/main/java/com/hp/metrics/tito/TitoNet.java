package com.hp.metrics.tito;

import android.content.Context;

/**
 * Sends the metrics beacons. (Members only, until the metrics issue gives them their work.)
 */
public class TitoNet {
	boolean _processingImpressionBeacons = false;

	public static TitoNet getInstance(Context context, TitoStore ts, TitoLogger tl) {
		return new TitoNet();
	}

	public static String convertNumber(long number) {
		return Long.toString(number);
	}

	public String prepBaseImpresssionURL() {
		return "";
	}

	public boolean sendImpressionsAsBeacons(boolean sendImmediateFlag) {
		return false;
	}

	public boolean checkNetworkConnectivityStatus() {
		return false;
	}

	public String cleanPlaceholders(String url) {
		return url;
	}

	public boolean requestURL(String url, boolean onlyOneTryFlag) {
		return false;
	}

	public boolean checkBypassFile() {
		return false;
	}
}
