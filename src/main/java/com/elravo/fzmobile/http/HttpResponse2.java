/*
 * Holds a finished reply in three final fields; the status class is derived from the code when the
 * object is built.
 */
package com.elravo.fzmobile.http;

/**
 * A finished HTTP exchange: the reply's status class, its code and its body ("" when empty).
 */
public class HttpResponse2 {

	public final HttpStatus status;
	public final int statusCode;
	public final String body;

	public HttpResponse2(int statusCode, String body) {
		this.status = HttpStatus.fromCode(statusCode);
		this.statusCode = statusCode;
		// Callers can read body without checking for null.
		this.body = body != null ? body : "";
	}
}
