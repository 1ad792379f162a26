/*
 * Handles the install-referrer broadcast. It first passes the intent to the tracking library's
 * receiver, then reads the "referrer" extra and acts on two forms of it. A value starting with
 * "link_" stores its remainder in the appSettings preferences, and the exact value "asus_store"
 * creates a hidden marker file. Each stage has its own try block, so a failure in tracking does
 * not stop referrer handling, and no exception leaves onReceive.
 */
package me.narr8.utils.boot;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;

import com.mobileapptracker.Tracker;

import java.io.File;

import me.narr8.utils.Log;
import me.narr8.utils.images.FileCache;

public class InstallReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            Tracker tracker = new Tracker();
            tracker.onReceive(context, intent);
        } catch (Exception e) {
        }

        try {
            // Used when there are no extras or no "referrer" key, so the checks below get a string
            // instead of a missing value.
            String referer = "NULL";
            Bundle extras = intent.getExtras();
            if (extras != null) {
                if (extras.containsKey("referrer")) {
                    referer = extras.getString("referrer");
                }
            }
            Log.w("REFERRER", "Referer is: "+ referer);
            // Both checks run, but a value starting with "link_" never equals "asus_store", so at
            // most one of them acts.
            checkReferrerIsLink(referer, context);
            checkReferrerIsAsus(referer);

        } catch (Exception e) {
        }
    }

    public static File getAsusMarkFile() {
        // The file goes on external storage when FileCache reports it mounted, otherwise in the
        // data directory.
        return FileCache.isSDMounted() ? new File(Environment.getExternalStorageDirectory(), ".asus_info") : new File(Environment.getDataDirectory(), ".asus_info");
    }

    private void checkReferrerIsLink(String referer, Context context) {
        if (referer.startsWith("link_")) {
            // Drops the five characters of "link_", so "link_abc" stores "abc".
            String link = referer.substring(5);
            Log.w("REFERRER", "Referer is LINK : "+ link);
            SharedPreferences sp = context.getSharedPreferences("appSettings", Context.MODE_PRIVATE);
            sp.edit().putString("appSettings", link).commit();
        }
    }

    private void checkReferrerIsAsus(String referer) {
        if (referer.equals("asus_store")) {
            try {
                File asus = getAsusMarkFile();
                // Created only once; a failure is logged rather than thrown.
                if (!asus.exists()) {
                    asus.createNewFile();
                    Log.w("REFERRER", "Creating file "+ asus.getAbsolutePath() +"; exist = " + asus.exists());
                }
            } catch (Exception e) {
                Log.e("InstallReceiver", e.getMessage());
            }
        }
    }
}
