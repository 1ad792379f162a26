/*
 * Wraps one private SharedPreferences file with typed get and put helpers. Every put commits
 * synchronously, so the value is written when the call returns.
 */
package com.elravo.fzmobile.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The SDK's own persisted values (support id, fzudid, panel flags), kept apart from the game's
 * preferences.
 */
public final class SettingsStore {

	private static final String PREFERENCES_NAME = "fzmobile_settings";

	private SettingsStore() {}

	private static SharedPreferences getPreferences(Context context) {
		// Using the application context means that any Context, whether a view's or the service's,
		// reaches the same file.
		return context.getApplicationContext().getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
	}

	public static String getString(Context context, String key, String defaultValue) {
		return getPreferences(context).getString(key, defaultValue);
	}

	public static void putString(Context context, String key, String value) {
		// commit blocks on disk I/O, so a caller on the main thread waits for the write.
		getPreferences(context).edit().putString(key, value).commit();
	}

	public static boolean getBoolean(Context context, String key, boolean defaultValue) {
		return getPreferences(context).getBoolean(key, defaultValue);
	}

	public static void putBoolean(Context context, String key, boolean value) {
		getPreferences(context).edit().putBoolean(key, value).commit();
	}
}
