/*
 * Three identifiers derived from one source, the ANDROID_ID that getADID reads. getODIN1 hashes it
 * with SHA-1 into hex, and getUDID turns its bytes into a name-based UUID. The same input always
 * gives the same output on a device.
 */
package me.narr8.utils;

import android.content.Context;
import android.provider.Settings;

import java.security.MessageDigest;
import java.util.UUID;

/**
 * Device identifiers sent to the server, all derived from the device's ANDROID_ID.
 */
public class ODIN {

	/** ODIN-1: the lowercase hex SHA-1 of the ANDROID_ID. */
	public static String getODIN1(Context context) {
		try {
			MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
			byte[] digest = sha1.digest(getADID(context).getBytes("UTF-8"));
			StringBuilder hex = new StringBuilder();
			// Each digest byte becomes two lowercase hex digits, so the 20-byte SHA-1 gives 40
			// characters. For example, the byte -1 masks to 255 and prints as "ff".
			for (byte b : digest)
				hex.append(String.format("%02x", b & 0xff));
			return hex.toString();
		} catch (Exception e) {
			Log.e("NARR8", "Error: ", e);
			return null;
		}
	}

	/** A UUID made from the ANDROID_ID, the same for every start on this device. */
	public static String getUDID(Context context) {
		// nameUUIDFromBytes builds a version-3 (MD5-based) UUID. getBytes here uses the platform's
		// default charset.
		return UUID.nameUUIDFromBytes(getADID(context).getBytes()).toString();
	}

	/** The ANDROID_ID; "" when the device gives none. */
	public static String getADID(Context context) {
		String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		// A null ANDROID_ID is turned into "", so callers never receive null.
		return id == null ? "" : id;
	}
}
