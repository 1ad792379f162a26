/*
 * Starts SDK sessions. Each start command reads the Settings extra and records the SDK host in
 * SettingsStore for FzView. It then loads that host's fzudid and runs SessionInitializer on a new
 * background thread. Binding returns a stub whose one call clears HttpClient's cookies. Every
 * start returns START_NOT_STICKY, so the system does not restart the service with a null intent
 * after killing it.
 */
package com.elravo.fzmobile.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.elravo.fzmobile.common.Settings;
import com.elravo.fzmobile.fzudid.FzudidManager;
import com.elravo.fzmobile.http.HttpClient;
import com.elravo.fzmobile.utils.SettingsStore;

import java.net.URI;

/**
 * The GI center SDK's background service. Each start with a "KEY_SETTINGS" extra opens a session
 * on the SDK server off the main thread; clients bind to it as FzServiceInterface.
 */
public class FzService extends Service {

	private static final String TAG = "FzService";
	public static final String KEY_SETTINGS = "KEY_SETTINGS";
	/** The SDK host of the last started session, which the panel pages are loaded from. */
	public static final String KEY_HOST = "host";

	private final FzServiceInterface.Stub binder = new FzServiceInterface.Stub() {
		@Override
		public void resetCookies() {
			HttpClient.getInstance().resetCookies();
		}
	};

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// The extra must hold a Settings object; a value of any other type fails the cast.
		Settings settings = intent != null ? (Settings) intent.getSerializableExtra(KEY_SETTINGS) : null;
		if (settings == null) {
			Log.e(TAG, "Started without settings");
			return START_NOT_STICKY;
		}
		final GameValuesProvider gameValues = settings.getGameValuesProvider();
		final URI host = gameValues.getHost();
		if (host == null) {
			Log.e(TAG, "Started without a host");
			return START_NOT_STICKY;
		}
		// Written on the calling thread before the session thread starts, so the panel can open
		// even if the session init later fails.
		SettingsStore.putString(this, KEY_HOST, host.toString());
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					// Loaded first, so the host's fzudid is current by the time the session is
					// initialized.
					FzudidManager.load(FzService.this, host);
					new SessionInitializer(FzService.this, gameValues).init(host);
					Log.d(TAG, "Session started on " + host);
				} catch (Exception e) {
					Log.e(TAG, "Session init failed on " + host, e);
				}
			}
		}, TAG).start();
		return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}
}
