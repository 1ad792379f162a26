/*
 * Base for download managers: it decides from the Wi-Fi-only preference and the active network
 * whether downloading is allowed, and leaves queueing, pausing and resuming to subclasses. The
 * constructor registers the manager with the app's connectivity receiver, so later network
 * broadcasts update isNetworkAvailable. When the network comes back while a ContainerActivity is
 * the last activity, the receiver calls resumeDownloads. Concurrency limits for each thread type
 * are kept in a static map that is filled on the first construction.
 */
package me.narr8.utils.episodeManager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;

import java.util.HashMap;

import me.narr8.android.Narr8App;
import me.narr8.android.fragment.ContainerActivity;
import me.narr8.extended.classes.ExActivity;
import me.narr8.models.NarrMedia;
import me.narr8.utils.Constants;
import me.narr8.utils.Log;
import me.narr8.utils.PreferenceManager;

public abstract class DownloadManager {
	public static String PREF_WIFI_ONLY = "wifiOnly";
	private boolean USE_WIFI_ONLY = false;
	private static final String MAX_DOWNLOAD_THREADS_KEY = "max_download_threads";
	protected static final String TAG = "NARR8_DM";

	/**
	 * Volatile so that a value written by the receiver's onReceive is visible to other threads
	 * that read it.
	 */
	protected volatile boolean isNetworkAvailable = false;
	/**
	 * Maps a thread class to how many threads of that class may run at once. The map is static and
	 * filled only while it is empty, so every later manager shares the first set of limits.
	 */
	protected static final HashMap<Class, Integer> maxThreadsMap = new HashMap<Class, Integer>();
	protected static DownloadThread staticDThread = new DownloadThread(null, null, null);
	private ConnectivityManager connectivityManager;
	private PreferenceManager pmSettings;


	public DownloadManager(Context context) {
		connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Until this call the receiver's manager is null, and onReceive ignores every broadcast.
		Narr8App.ccRecieiver.setDownloadManager(this);
		pmSettings = new PreferenceManager(context, PreferenceManager.APP_SETTINGS);
		USE_WIFI_ONLY = pmSettings.getBoolean(PREF_WIFI_ONLY);

		// Sets the starting state here because the receiver acts only when the state changes.
		isNetworkAvailable = checkNetworkAvailable();
		initMaxThreadsMap();
	}

	private void initMaxThreadsMap() {
		if (maxThreadsMap.isEmpty()) {
			int value = 3;
			try {
				// A missing or unparsable setting keeps the default of 3. For example, "5" allows
				// five download threads, while "abc" leaves three.
				value = Integer.parseInt(ExActivity.getAppSettingValue(MAX_DOWNLOAD_THREADS_KEY, "3"));
			} catch (Exception e) {}
			maxThreadsMap.put(DownloadThread.class, value);
			maxThreadsMap.put(UnpackThread.class, 1);
			maxThreadsMap.put(CheckMD5Thread.class, 1);
			maxThreadsMap.put(GettingVideoFramesThread.class, 1);
		}
	}

	protected boolean checkNetworkAvailable() {
		// The settings screen's switch takes effect at once, not only at the next start.
		USE_WIFI_ONLY = pmSettings.getBoolean(PREF_WIFI_ONLY);
		NetworkInfo netInfo = connectivityManager.getActiveNetworkInfo();
		// Downloading is allowed only on a connected network, and never on mobile data when
		// Wi-Fi-only is on. For example, Wi-Fi-only on a connected mobile network gives false, and
		// on connected Wi-Fi it gives true.
		return (netInfo != null && netInfo.getState() == NetworkInfo.State.CONNECTED) && !(USE_WIFI_ONLY && netInfo.getType() == ConnectivityManager.TYPE_MOBILE);
	}

	public abstract boolean addToQueue(NarrMedia narrMedia);

	public abstract void dowloadMicroUpdates(NarrMedia om);

	public abstract void resumeIfNessessary(NarrMedia resumedNarration);

	public abstract boolean isDownloading(NarrMedia media);

	public abstract void removeFromMicroQueue(NarrMedia media);

	public abstract void pauseAll();

	public abstract void resumeAll();

	protected abstract void resumeDownloads();

	public static class ConnectionChangeReceiver extends BroadcastReceiver {
		private DownloadManager dm = null;

		public void setDownloadManager(DownloadManager edm) {
			dm = edm;
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			if (dm != null) {
				// The MAC address is captured only once, and only when it is non-empty.
				if (Constants.MAC == null) {
					WifiManager wifiMgr = (WifiManager) ExActivity.lastActivity.getSystemService(Context.WIFI_SERVICE);
					String MAC = wifiMgr.getConnectionInfo().getMacAddress();
					if (MAC != null && !MAC.equals(""))
						Constants.MAC = MAC;
				}
				boolean state = dm.checkNetworkAvailable();
				// Acts only on a change of state, so repeated broadcasts with the same result
				// neither log nor resume. Resuming happens only on the change from unavailable to
				// available.
				if (dm.isNetworkAvailable != state) {
					dm.isNetworkAvailable = state;
					Log.w("NARR8", "NEW NETWORK STATE: " + dm.isNetworkAvailable);
					if (state && ExActivity.lastActivity instanceof ContainerActivity) {
						//lets check if we have to download something
						dm.resumeDownloads();
					}
				}
			}
		}
	}
}
