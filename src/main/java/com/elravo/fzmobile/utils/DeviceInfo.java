/*
 * Gathers device facts as static lookups with no caching: build model, OS release, default locale,
 * system secure settings, the current fzudid and the first Google account. Lookups that can fail
 * or find nothing return null instead of throwing.
 */
package com.elravo.fzmobile.utils;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.os.Build;
import android.provider.Settings;

import com.elravo.fzmobile.exceptions.FzudidException;
import com.elravo.fzmobile.fzudid.FzudidManager;

import java.util.Locale;

/**
 * The device facts sent to the SDK server when a session starts.
 */
public final class DeviceInfo {

	/** The secure setting under which the system keeps the device's advertising id where it has one. */
	private static final String ADVERTISING_ID = "advertising_id";

	private DeviceInfo() {}

	public static String getDeviceModel() {
		// e.g. manufacturer "X" and model "Y" give "X Y".
		return Build.MANUFACTURER + " " + Build.MODEL;
	}

	/** e.g. "en" */
	public static String getLanguage() {
		// Read on each call, so a locale change shows up the next time it is read.
		return Locale.getDefault().getLanguage();
	}

	/** e.g. "en_US" */
	public static String getLocale() {
		return Locale.getDefault().toString();
	}

	public static String getOsVersion() {
		return Build.VERSION.RELEASE;
	}

	/** The system's advertising id, or null on a device that has none. */
	public static String getAdvertisingId(Context context) {
		String id = Settings.Secure.getString(context.getContentResolver(), ADVERTISING_ID);
		// An empty setting is also reported as null.
		return id != null && id.length() > 0 ? id : null;
	}

	public static String getAndroidId(Context context) {
		return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
	}

	/** The current fzudid, or null while none is loaded. */
	public static String getFzudid() {
		try {
			return FzudidManager.getFzudid();
		} catch (FzudidException e) {
			return null;
		}
	}

	/** The first Google account's address, or null when there is none or it may not be read. */
	public static String getEmail(Context context) {
		try {
			Account[] accounts = AccountManager.get(context).getAccountsByType("com.google");
			return accounts.length > 0 ? accounts[0].name : null;
		} catch (SecurityException e) {
			return null;
		}
	}
}
