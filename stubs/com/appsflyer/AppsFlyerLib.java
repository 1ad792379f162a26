/*
 * Stand-in for the AppsFlyer SDK (not served here): records the key, currency and events it is
 * told and sends nothing.
 */
package com.appsflyer;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class AppsFlyerLib {
    private static volatile String appsFlyerKey;
    private static volatile String currencyCode;
    private static final List<String[]> events = Collections.synchronizedList(new ArrayList<String[]>());

    private AppsFlyerLib() {
    }

    public static void setAppsFlyerKey(String key) {
        appsFlyerKey = key;
    }

    public static void setCurrencyCode(String code) {
        currencyCode = code;
    }

    /** Records an install/launch event. */
    public static void sendTracking(Context context) {
        // The context is ignored here. The real SDK uses it to read app and device data for the
        // launch event.
        events.add(new String[] { null, null, currencyCode });
    }

    public static void sendTrackingWithEvent(Context context, String eventName, String eventValue) {
        events.add(new String[] { eventName, eventValue, currencyCode });
    }

    /** Events recorded so far as {name, value, currency}; a launch has a null name. */
    public static List<String[]> getTrackedEvents() {
        synchronized (events) {
            return new ArrayList<String[]>(events);
        }
    }
}
