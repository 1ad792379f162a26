/*
 * Stand-in for the DevToDev analytics SDK (not served here): records initialisation, sessions
 * and custom events in memory and sends nothing.
 */
package com.devtodev.core;

import android.content.Context;

import com.devtodev.core.data.consts.EndSessionEvent;
import com.devtodev.core.data.consts.StartSessionEvent;
import com.devtodev.core.data.metrics.aggregated.events.CustomEventParams;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class DevToDev {
    private static volatile String appId;
    private static volatile boolean sessionOpen;
    private static final List<String> events = Collections.synchronizedList(new ArrayList<String>());

    private DevToDev() {
    }

    /**
     * The context and secret key are ignored and nothing is checked, so any keys, even null, are
     * accepted. The real SDK uses them to set itself up.
     */
    public static void init(Context context, String appKey, String secretKey) {
        appId = appKey;
    }

    public static void startSession(StartSessionEvent event) {
        sessionOpen = true;
        events.add("session_start:" + event);
    }

    public static void endSession(EndSessionEvent event) {
        sessionOpen = false;
        events.add("session_end:" + event);
    }

    public static void customEvent(String eventName, CustomEventParams params) {
        events.add(eventName + (params == null ? "" : params.getParams().toString()));
    }

    public static String getAppId() {
        return appId;
    }

    public static boolean isSessionOpen() {
        return sessionOpen;
    }

    /** What was recorded so far, oldest first. */
    public static List<String> getRecordedEvents() {
        synchronized (events) {
            return new ArrayList<String>(events);
        }
    }
}
