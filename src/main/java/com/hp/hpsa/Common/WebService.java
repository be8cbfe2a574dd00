/*
 * Sends one POST per call to the service URL with the method name appended, with a UTF-8 body and
 * the given content type, then reads the whole reply as UTF-8 text. The map overload turns its
 * parameters into JSON with Gson first. Any exception or non-2xx status gives null, and finally
 * always closes the connection.
 */
package com.hp.hpsa.Common;

import android.util.Log;

import com.google.gson.Gson;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

/**
 * Posts a request body to a web service and returns the reply's body; null on any failure.
 */
public class WebService {
	private final String url;
	private final int connectTimeout;
	private final int readTimeout;

	/** The timeouts are in seconds. */
	public WebService(String url, int connectTimeout, int readTimeout) {
		this.url = url;
		// Kept in milliseconds as HttpURLConnection expects, so 15 becomes 15000.
		this.connectTimeout = connectTimeout * 1000;
		this.readTimeout = readTimeout * 1000;
	}

	/** Posts the parameters as a JSON object. */
	public String webInvoke(String method, Map<String, Object> params) {
		return webInvoke(method, new Gson().toJson(params), HPSAConstants.CONTENT_TYPE_JSON);
	}

	/** Posts the body to the service URL followed by the method name. */
	public String webInvoke(String method, String body, String contentType) {
		HttpURLConnection connection = null;
		try {
			// The method is appended as it is, so the base URL needs its own trailing separator.
			connection = (HttpURLConnection) new URL(url + method).openConnection();
			connection.setConnectTimeout(connectTimeout);
			connection.setReadTimeout(readTimeout);
			connection.setRequestMethod("POST");
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", contentType + "; charset=utf-8");
			OutputStream out = connection.getOutputStream();
			out.write(body.getBytes("UTF-8"));
			out.close();
			// Integer division keeps only the status class: 204 gives 2 and goes on, while 301 or
			// 500 return null.
			if (connection.getResponseCode() / 100 != 2)
				return null;
			InputStream in = connection.getInputStream();
			ByteArrayOutputStream reply = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			for (int n; (n = in.read(buffer)) > 0;)
				reply.write(buffer, 0, n);
			in.close();
			return reply.toString("UTF-8");
		} catch (Exception e) {
			Log.e("HPSA", "WebService " + url + ": " + e);
			return null;
		} finally {
			if (connection != null)
				connection.disconnect();
		}
	}
}
