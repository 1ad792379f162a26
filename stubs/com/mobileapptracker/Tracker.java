/*
 * Stand-in for MobileAppTracker's install-referrer Tracker (not served here): records the
 * referrer of the install broadcasts it receives and sends nothing.
 */
package com.mobileapptracker;

import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Tracker {
    private static final List<String> referrers = Collections.synchronizedList(new ArrayList<String>());

    public void onReceive(Context context, Intent intent) {
        referrers.add(intent.getStringExtra("referrer"));
    }

    public static List<String> getReceivedReferrers() {
        synchronized (referrers) {
            return new ArrayList<String>(referrers);
        }
    }
}
