/*
 * Keeps one process-wide current fzudid in a volatile static field and stores one value per host
 * in SettingsStore. load or setFzudid must run before getFzudid succeeds, and FzService calls load
 * on its session thread before init. setFzudid overwrites both the stored value and the current
 * one.
 */
package com.elravo.fzmobile.fzudid;

import android.content.Context;

import com.elravo.fzmobile.exceptions.FzudidException;
import com.elravo.fzmobile.utils.SettingsStore;

import java.net.URI;
import java.util.UUID;

/**
 * Keeps the device's fzudid, the id the SDK server knows this device by. Each server host has its
 * own: the id is loaded from the store (or generated once and stored) before a session starts,
 * and replaced by the one the server hands back on init.
 */
public final class FzudidManager {

	private static final String KEY_PREFIX = "fzudid_";

	/**
	 * Volatile so that a value written on the session thread is seen by readers on other threads;
	 * it stays null until load or setFzudid runs.
	 */
	private static volatile String fzudid;

	private FzudidManager() {}

	/**
	 * @throws FzudidException when no fzudid was loaded or set yet
	 */
	public static String getFzudid() throws FzudidException {
		// Read once into a local so that the null check and the return see the same value.
		String current = fzudid;
		if (current == null) {
			throw new FzudidException("fzudid is not loaded");
		}
		return current;
	}

	/**
	 * Makes the stored fzudid of this host the current one, generating and storing a new one
	 * when the host has none yet.
	 */
	public static String load(Context context, URI host) {
		String stored = SettingsStore.getString(context, key(host), null);
		if (stored == null || stored.length() == 0) {
			// A random UUID is stored at once, so later loads for the same host return the same
			// id.
			stored = UUID.randomUUID().toString();
			SettingsStore.putString(context, key(host), stored);
		}
		fzudid = stored;
		return stored;
	}

	/**
	 * Stores the fzudid for this host and makes it the current one.
	 * @throws FzudidException when the value is empty
	 */
	public static void setFzudid(Context context, String value, URI host) throws FzudidException {
		if (value == null || value.length() == 0) {
			throw new FzudidException("empty fzudid");
		}
		SettingsStore.putString(context, key(host), value);
		fzudid = value;
	}

	private static String key(URI host) {
		// The key is the prefix plus the URI's full text, so two hosts that differ only in scheme
		// or port keep separate ids.
		return KEY_PREFIX + host;
	}
}
