/*
 * Stand-in for HockeyApp's CrashManager (not served here): records the app id it is registered
 * with and sends no crash reports.
 */
package net.hockeyapp.android;

import android.content.Context;

public class CrashManager {
    private static volatile String appIdentifier;

    private CrashManager() {
    }

    public static void register(Context context, String appIdentifier) {
        CrashManager.appIdentifier = appIdentifier;
    }

    public static String getAppIdentifier() {
        return appIdentifier;
    }
}
