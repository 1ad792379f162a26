/*
 * Sends the SDK's form-encoded POSTs through HttpURLConnection and keeps cookies in its own
 * CookieManager. Before each request it builds a Cookie header from the cookies stored for the
 * URI. After the handler has read the reply, it stores that reply's Set-Cookie headers. One lazily
 * created instance is shared, so every caller uses the same cookie jar until resetCookies.
 */
package com.elravo.fzmobile.http;

import java.io.IOException;
import java.io.OutputStream;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.HttpCookie;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;
import java.util.Map;

/**
 * The SDK's HTTP client: form-encoded POST requests that share one cookie jar, so the session the
 * server opens on init is kept for later requests until the cookies are reset.
 */
public class HttpClient {

	/**
	 * Used for both the connect timeout and the read timeout, in milliseconds (20 s each).
	 */
	private static final int TIMEOUT = 20000;

	private static HttpClient instance;

	/**
	 * A null store makes CookieManager use its in-memory default, so cookies last only while the
	 * process lives.
	 */
	private final CookieManager cookies = new CookieManager(null, CookiePolicy.ACCEPT_ALL);

	private HttpClient() {}

	public static synchronized HttpClient getInstance() {
		if (instance == null) {
			instance = new HttpClient();
		}
		return instance;
	}

	/**
	 * Posts the parameters to url and lets the handler read the reply. Network failures throw.
	 */
	public HttpResponse2 execute(String url, List<NameValuePair> params, HttpResponseHandler handler) throws IOException {
		URI uri = URI.create(url);
		// Encoded before connecting so that the exact byte length is known for fixed-length
		// streaming.
		byte[] form = encode(params).getBytes("UTF-8");
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		try {
			connection.setConnectTimeout(TIMEOUT);
			connection.setReadTimeout(TIMEOUT);
			connection.setRequestMethod("POST");
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
			// Only name=value pairs are sent, joined with "; " (e.g. a=1; b=2); cookie attributes
			// are left out.
			List<HttpCookie> sent = cookies.getCookieStore().get(uri);
			if (!sent.isEmpty()) {
				StringBuilder header = new StringBuilder();
				for (HttpCookie cookie : sent) {
					if (header.length() > 0) {
						header.append("; ");
					}
					header.append(cookie.getName()).append('=').append(cookie.getValue());
				}
				connection.setRequestProperty("Cookie", header.toString());
			}
			// Sends a Content-Length equal to the form's size instead of buffering or chunking the
			// body.
			connection.setFixedLengthStreamingMode(form.length);
			OutputStream out = connection.getOutputStream();
			try {
				out.write(form);
			} finally {
				out.close();
			}
			// The handler reads the reply before any cookies are taken from the headers; if it
			// throws, no cookies are stored and the connection is still closed.
			HttpResponse2 response = handler.handleResponse(connection);
			Map<String, List<String>> headers = connection.getHeaderFields();
			cookies.put(uri, headers);
			return response;
		} finally {
			// Runs on success and on every exception.
			connection.disconnect();
		}
	}

	/** Forgets the session cookies, so the next request starts a new session. */
	public void resetCookies() {
		cookies.getCookieStore().removeAll();
	}

	private static String encode(List<NameValuePair> params) throws IOException {
		StringBuilder form = new StringBuilder();
		for (NameValuePair param : params) {
			if (form.length() > 0) {
				form.append('&');
			}
			form.append(URLEncoder.encode(param.getName(), "UTF-8"));
			form.append('=');
			// URLEncoder turns a space into +, and a null value is sent as empty, e.g. "name=".
			form.append(URLEncoder.encode(param.getValue() != null ? param.getValue() : "", "UTF-8"));
		}
		return form.toString();
	}
}
