/*
 * Fetches a URL with a blocking GET for the update check. Every failure is logged under one tag
 * and turned into null, and the connection is disconnected on every path.
 */
package com.elravo.market.versionsdk;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Plain HTTP access for the update check.
 */
class Network {
	private static final String TAG = "GIMarketVersion";
	/**
	 * Used for both connecting and reading, 15 s each.
	 */
	private static final int TIMEOUT = 15000;

	private Network() {}

	/**
	 * Runs a GET request on the calling thread.
	 * @param url address to fetch
	 * @return the body of a 200 reply as UTF-8 text, or null on any other reply or on a network error
	 */
	static String executeGet(String url) {
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setConnectTimeout(TIMEOUT);
			connection.setReadTimeout(TIMEOUT);
			// Only 200 counts, so a 204 or any redirect code that was not followed also returns
			// null.
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				Log.e(TAG, "Server reply " + connection.getResponseCode() + " for " + url);
				return null;
			}
			InputStream in = connection.getInputStream();
			try {
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				byte[] buffer = new byte[4096];
				int read;
				while ((read = in.read(buffer)) != -1) {
					out.write(buffer, 0, read);
				}
				// Decoded as UTF-8 whatever charset the reply declares.
				return out.toString("UTF-8");
			} finally {
				in.close();
			}
		} catch (IOException e) {
			Log.e(TAG, "Network error on " + url, e);
			return null;
		} finally {
			// Runs on every exit, including the early null returns.
			if (connection != null) {
				connection.disconnect();
			}
		}
	}
}
