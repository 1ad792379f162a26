package me.narr8.android;

import android.app.Application;
import android.content.Context;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.net.wifi.WifiManager;

import com.appsflyer.AppsFlyerLib;
import com.facebook.Settings;

import me.narr8.android.dev.R;
import me.narr8.database.DBHelper;
import me.narr8.statistic.Dev2Dev;
import me.narr8.utils.Constants;
import me.narr8.utils.Log;
import me.narr8.utils.ODIN;
import me.narr8.utils.boot.InstallReceiver;
import me.narr8.utils.episodeManager.DownloadManager;

/**
 * At process start, fills global Constants from device identifiers, string resources, screen size
 * and package info. It then starts tracking, push and connectivity services. The connectivity
 * receiver stays registered for the life of the process and is unregistered in onTerminate.
 */
public class Narr8App extends Application {
	private static final String TAG = "NARR8";
	public static DownloadManager.ConnectionChangeReceiver ccRecieiver;

	@Override
	public void onCreate() {
		super.onCreate();

		Constants.ODIN = ODIN.getODIN1(this);
		Constants.UDID = ODIN.getUDID(this);
		Constants.ADID = ODIN.getADID(this);
		
		Constants.TARGET = Constants.Target.getByString(getString(R.string.TARGET));
		Constants.PAYMENT_TYPE = Constants.PaymentType.getByString(getString(R.string.PAYMENT_TYPE));
		Constants.APP_TYPE = Constants.AppType.getByString(getString(R.string.APP_TYPE));
		Constants.INSTALL_TYPE = Constants.InstallType.getByString(getString(R.string.INSTALL_TYPE));
		Constants.FB_MAIN = getString(R.string.PID_FB_MAIN);
		Constants.FB_STAT = getString(R.string.PID_FB_STAT);
		Constants.SCHEME = getString(R.string.NARR8_SCHEME);
		Constants.HOCKEY_ID = getString(R.string.HOCKEY_ID);

		try {
		    // Only the normal size counts as a phone: small, large and extra-large screens all
		    // become TABLET, and on an error D_TYPE keeps its previous value.
		    int size = getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
		    
		    if (size == Configuration.SCREENLAYOUT_SIZE_NORMAL) {
		        Constants.D_TYPE = Constants.DeviceType.PHONE;
		    } else {
		        Constants.D_TYPE = Constants.DeviceType.TABLET;
            }
		} catch(Exception e) {
		    Log.e(TAG, e.getMessage());
		}

		Constants.BUNDLE = this.getPackageName();
		Constants.BUNDLE_FOR_SERVER = Constants.BUNDLE;

		// The marker file replaces the server bundle name. Since the phone suffix is added
		// afterwards, a phone with the marker reports the marker name plus ".phone".
		if (InstallReceiver.getAsusMarkFile().exists())
			Constants.BUNDLE_FOR_SERVER = "me.narr8.android.asus";
		
		if (Constants.D_TYPE == Constants.DeviceType.PHONE)
		    Constants.BUNDLE_FOR_SERVER += ".phone";

		TargetManager.startAppLevelServices(this);

		AppsFlyerLib.setAppsFlyerKey(getString(R.string.APPSFLYER_DEV_KEY));
		AppsFlyerLib.sendTracking(getApplicationContext());

		Log.e(TAG, "TOKEN = " + TargetManager.getPushID(this));

		// Kept in a static field so onTerminate can unregister the same instance.
		ccRecieiver = new DownloadManager.ConnectionChangeReceiver();

		registerReceiver(ccRecieiver, new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE"));

		try {
			Constants.VERSION = this.getPackageManager().getPackageInfo(this.getPackageName(), 0).versionName;
			// EpisodePlayerSingle compares its stored setting against this value to decide whether
			// to unpack the bundled episode again; on an error both version values stay as they
			// were.
			Constants.VERSION_CODE = this.getPackageManager().getPackageInfo(this.getPackageName(), 0).versionCode;
		} catch (Exception e) {
		    Log.e(TAG, "Error: ", e);
		}

		Settings.setAppVersion(Constants.VERSION);
		
		WifiManager wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
		String MAC = wifiManager.getConnectionInfo().getMacAddress();
		
		// Only a non-empty MAC replaces the current value.
		if (MAC != null && !MAC.equals("")) {
			Constants.MAC = MAC;
		}
		
		Dev2Dev.init(this, null);
		Dev2Dev.onStart();
	}

	@Override
	public void onTerminate(){
	    // Both calls share one try, so a failure releasing the database helper skips unregistering
	    // the receiver.
	    try {
	        DBHelper.releaseHelper();
	        unregisterReceiver(ccRecieiver);
	    } catch (Exception e) {
	        Log.e(TAG, "Error: ", e);
	    }
	}
}
