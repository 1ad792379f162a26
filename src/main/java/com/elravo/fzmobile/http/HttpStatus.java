/*
 * Sorts reply codes into two classes, e.g. 204 gives OK while 302 and 404 give ERROR.
 */
package com.elravo.fzmobile.http;

/**
 * The class of an HTTP reply: OK for 2xx codes, ERROR for anything else.
 */
public enum HttpStatus {
	OK,
	ERROR;

	public static HttpStatus fromCode(int statusCode) {
		return statusCode >= 200 && statusCode < 300 ? OK : ERROR;
	}
}
