/*
 * Checks the update server for a newer build of the running package. The installed versionCode is
 * read on the caller's thread, the request and JSON parsing run in an AsyncTask, and a newer
 * VersionObject goes to the callback on the main thread. The static lock lets only one check run
 * at a time. It is released when a check finds no newer version or fails early; otherwise it stays
 * set until dismiss.
 */
package com.elravo.market.versionsdk;

import android.content.Context;
import android.content.pm.PackageManager.NameNotFoundException;
import android.os.AsyncTask;
import android.util.Log;

import org.json.JSONException;

public class GIMarketVersion {
	private static final String TAG = "GIMarketVersion";
	/**
	 * The base comes from the narr8.updates system property, read once when the class loads, with
	 * a built-in default.
	 */
	private static String GET_VERSION_URI = System.getProperty("narr8.updates", "https://updates.example/") + "admin/site/checkVersion";

	/**
	 * Avoid instantiation 
	 */
	private GIMarketVersion() {}

	/**
	 * Shortcut for checkUpdate(context, new BaseVersionAvailableCallback());
	 * @param context Context to get app version and show dialogs. Preferred Activity context
	 */
	public static void checkUpdate(final Context context){
		checkUpdate(context, new BaseVersionAvailableCallback());
	}

	private static IVersionAvailableCallback mCallback = null;
	private static boolean lock = false;
	/**
	 * Checks if newer version exists on the market server
	 * Call callback.handleNewVersion if new versions exists
	 * @param context Context to get app version and show dialogs
	 * @param callback Interface to receive Version object in case of new version exists on server
	 */
	public static void checkUpdate(final Context context, final IVersionAvailableCallback callback){
		if (lock) {
			Log.d(TAG, "CheckUpdate already worked");
			return;
		} 
		lock = true;
		final String packageName = context.getPackageName();
		String packageVersion;
		try {
			// The version code travels as a String because the task's parameters are Strings, and
			// doInBackground parses it back.
			packageVersion = Integer.toString(context.getPackageManager().getPackageInfo(packageName, 0).versionCode);
		} catch (NameNotFoundException e) {
			Log.e(TAG, "Error on getting package version code");
			e.printStackTrace();
			lock = false;
			return;
		}

		IVersionAvailableCallback callback2 = callback;
		final Context ctx = context;
		new AsyncTask<String, Void, VersionObject>() {
			@Override
			protected VersionObject doInBackground(String... arg) {
				final String packageName = arg[0];
				int packageVersion;
				try {
					packageVersion = Integer.parseInt(arg[1]);
				} catch (NumberFormatException e) {
					Log.e(TAG, "Version is not a number");
					e.printStackTrace();
					return null;
				}
				// A null or empty answer, a server error object or unparsable JSON all end in
				// null. Only a versionCode strictly greater than the installed one is returned,
				// e.g. 42 against an installed 41.
				String serverAnsver = Network.executeGet(GET_VERSION_URI + "?app=" + packageName);

				if ((serverAnsver != null) && (serverAnsver.length() != 0)) {
					try {
						if (ErrorObject.hasError(serverAnsver)){
							ErrorObject errorObj = new ErrorObject(serverAnsver);
							Log.e(TAG, "Server error " + errorObj.toString());
						} else {
							VersionObject version = new VersionObject(serverAnsver);
							if (version.getVersionCode() > packageVersion) {
								return version;
							}
							Log.d(TAG, "Already the last version is installed");
						}
					} catch (JSONException e) {
						Log.e(TAG, "Json error on parsing server object");
						e.printStackTrace();
					}
				}
				return null;
			}

			@Override
			protected void onPostExecute(VersionObject version) {
				if (version == null) {
					lock = false;
				} else if (callback2 != null) {
					mCallback = callback2;
					mCallback.handleNewVersion(ctx, version);
				}
			}
		}.execute(packageName, packageVersion);
	}

	/**
	 * Dismiss dialogs created by the update check
	 * @param ctx Context to check and close created dialogs for this context
	 */
	public static void dismiss(Context ctx) {
		// Acts only after a newer version was handed to a callback. It then closes that callback's
		// views and frees the lock for another check.
		if (mCallback != null) {
			mCallback.dismissViews(ctx);
			mCallback = null;
			lock = false;
		}
	}
}
