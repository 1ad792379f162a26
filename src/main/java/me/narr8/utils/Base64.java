/*
 * Thin wrappers over android.util.Base64: encode uses NO_WRAP, so the result has no line breaks,
 * and decode uses the DEFAULT flags.
 */
package me.narr8.utils;

/**
 * Base64 of keys kept in preferences: encoded without line breaks.
 */
public class Base64 {

	public static String encode(byte[] data) {
		return android.util.Base64.encodeToString(data, android.util.Base64.NO_WRAP);
	}

	public static byte[] decode(String data) {
		return android.util.Base64.decode(data, android.util.Base64.DEFAULT);
	}
}
