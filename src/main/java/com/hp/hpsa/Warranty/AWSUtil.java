/*
 * Uses the tester's base URL when test mode is on and warranty.url is set, otherwise the fixed
 * one, and posts the JSON with 15-second connect and read timeouts; null means failure.
 */
package com.hp.hpsa.Warranty;

import com.hp.hpsa.Common.HPSAConstants;
import com.hp.hpsa.Common.TestMode;
import com.hp.hpsa.Common.WebService;

/**
 * Posts a JSON request to the warranty (entitlement) service; the method name is the last part of
 * the service's path.
 */
public class AWSUtil {
	private static final String URL = "https://warranty.example/WarrantyService/";

	public static String WebPost(String json, String method) {
		String url = URL;
		if (TestMode.IsTestMode() && TestMode.GetWarrantyUrl() != null)
			url = TestMode.GetWarrantyUrl();
		return new WebService(url, 15, 15).webInvoke(method, json, HPSAConstants.CONTENT_TYPE_JSON);
	}
}
