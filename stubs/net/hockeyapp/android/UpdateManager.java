/*
 * Stand-in for HockeyApp's UpdateManager (not served here): records whether it is registered and
 * with which app id; it checks for no updates.
 */
package net.hockeyapp.android;

import android.app.Activity;

public class UpdateManager {
    private static volatile String appIdentifier;

    private UpdateManager() {
    }

    public static void register(Activity activity, String appIdentifier) {
        UpdateManager.appIdentifier = appIdentifier;
    }

    public static void unregister() {
        appIdentifier = null;
    }

    /** The app id while registered, else null. */
    public static String getAppIdentifier() {
        return appIdentifier;
    }
}
