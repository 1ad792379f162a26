/*
 * Stand-in for the Facebook SDK 3 class of the same name: keeps the app version it is told.
 */
package com.facebook;

public final class Settings {
    private static volatile String appVersion;

    private Settings() {
    }

    public static void setAppVersion(String version) {
        appVersion = version;
    }

    public static String getAppVersion() {
        return appVersion;
    }
}
