/*
 * Turns a connection's reply into an HttpResponse2. It reads the status code first, then the whole
 * body from the error stream for codes of 400 and up, or from the input stream otherwise.
 */
package com.elravo.fzmobile.http;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;

/**
 * Reads a connection's reply into an HttpResponse2; the body of an error reply is read too.
 */
public class HttpResponseHandler {

	public HttpResponse2 handleResponse(HttpURLConnection connection) throws IOException {
		int statusCode = connection.getResponseCode();
		// getInputStream throws for error codes, so those bodies come from getErrorStream, which
		// can be null; a null stream gives an empty body.
		InputStream in = statusCode >= 400 ? connection.getErrorStream() : connection.getInputStream();
		return new HttpResponse2(statusCode, in != null ? readBody(in) : "");
	}

	private static String readBody(InputStream in) throws IOException {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int read;
			while ((read = in.read(buffer)) != -1) {
				out.write(buffer, 0, read);
			}
			// The body is decoded as UTF-8 whatever charset the reply declares.
			return out.toString("UTF-8");
		} finally {
			in.close();
		}
	}
}
