/*
 * Stand-in for the Facebook SDK 3 app events logger: records the events it is told (name, value,
 * parameters) in memory and sends nothing.
 */
package com.facebook;

import android.content.Context;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class AppEventsLogger {

    /** One logged event. */
    public static class Event {
        public final String name;
        public final Double valueToSum;
        public final Bundle parameters;

        Event(String name, Double valueToSum, Bundle parameters) {
            this.name = name;
            this.valueToSum = valueToSum;
            this.parameters = parameters == null ? new Bundle() : new Bundle(parameters);
        }
    }

    private static final List<Event> events = Collections.synchronizedList(new ArrayList<Event>());

    private AppEventsLogger() {
    }

    public static AppEventsLogger newLogger(Context context) {
        return new AppEventsLogger();
    }

    public void logEvent(String eventName) {
        events.add(new Event(eventName, null, null));
    }

    public void logEvent(String eventName, double valueToSum, Bundle parameters) {
        events.add(new Event(eventName, valueToSum, parameters));
    }

    /** The events logged so far in this process, oldest first. */
    public static List<Event> getLoggedEvents() {
        synchronized (events) {
            return new ArrayList<Event>(events);
        }
    }
}
