/*
 * A lazily opened, cached handle to one SharedPreferences file in private mode. Every getter
 * supplies a fallback value, and every setter opens an editor and commits one value at a time.
 */
package me.narr8.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Typed access to one named SharedPreferences file. Missing keys read as "", 0 or false unless a
 * default is given. Subclasses may choose the file by overriding getSharedPreferences.
 */
public class PreferenceManager {
	/** The app's settings file, shared with Utils.getSettingByKey. */
	public static final String APP_SETTINGS = "appSettings";

	protected Context context;
	protected String preferences;
	/**
	 * Opened on first use and then reused for every call.
	 */
	protected SharedPreferences instancePref;

	public PreferenceManager(Context context, String _preferences) {
		this.context = context;
		this.preferences = _preferences;
	}

	/**
	 * Synchronized so that concurrent first calls open and store a single instance.
	 */
	protected synchronized SharedPreferences getSharedPreferences() {
		if (instancePref == null) {
			instancePref = context.getSharedPreferences(preferences, Context.MODE_PRIVATE);
		}
		return instancePref;
	}

	public String getString(String key) {
		// A missing key reads as "", never null. Reading a key stored with another type throws
		// ClassCastException, as it does with SharedPreferences.
		return getSharedPreferences().getString(key, "");
	}

	public int getInteger(String key) {
		return getSharedPreferences().getInt(key, 0);
	}

	public long getLong(String key) {
		return getSharedPreferences().getLong(key, 0);
	}

	public boolean getBoolean(String key) {
		return getBoolean(key, false);
	}

	public boolean getBoolean(String key, boolean def) {
		return getSharedPreferences().getBoolean(key, def);
	}

	public void setValue(String key, String value) {
		// commit() writes to disk synchronously on the calling thread; the success value it
		// returns is discarded.
		getSharedPreferences().edit().putString(key, value).commit();
	}

	public void setValue(String key, int value) {
		getSharedPreferences().edit().putInt(key, value).commit();
	}

	public void setValue(String key, long value) {
		getSharedPreferences().edit().putLong(key, value).commit();
	}

	public void setValue(String key, boolean value) {
		getSharedPreferences().edit().putBoolean(key, value).commit();
	}

	public void remove(String key) {
		getSharedPreferences().edit().remove(key).commit();
	}

	/**
	 * The only way to tell a missing key from a stored "", 0 or false.
	 */
	public boolean containsKey(String key) {
		return getSharedPreferences().contains(key);
	}
}
