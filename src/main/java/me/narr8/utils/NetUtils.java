/*
 * Reports whether any network is active and connected, asking the ConnectivityManager for the
 * current network state.
 */
package me.narr8.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import me.narr8.extended.classes.ExActivity;

public class NetUtils {

	/** True when the device has a connected network. */
	public static boolean isNetworkAvailable() {
		// The context is ExActivity.lastActivity, so this must be called after that field has been
		// set.
		ConnectivityManager cm = (ConnectivityManager) ExActivity.lastActivity.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
		// No active network gives a null NetworkInfo, which counts as offline, as does a network
		// that is still connecting.
		return info != null && info.isConnected();
	}
}
