/*
 * Stand-in for Tapjoy's TapjoyConnect (the offer-wall ad service is not rebuilt here). Connect
 * succeeds; the instance exists from then on. The offer wall opens and closes at once, with
 * nothing earned; the points balance is 0 unless a test sets it (setTapPoints). What it is told
 * (user id, the currencies whose wall was shown, pause and resume) is recorded and nothing is sent.
 */
package com.tapjoy;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;

public class TapjoyConnect {
    public static final int VIEW_TYPE_OFFER_WALL = 0;

    private static TapjoyConnect instance;
    private static int tapPoints;

    private final String appId;
    private volatile String userId;
    private volatile boolean resumed;
    private volatile boolean displayAdAutoRefresh;
    private TapjoyVideoNotifier videoNotifier;
    private TapjoyViewNotifier viewNotifier;
    private final List<String> shownOfferWalls = Collections.synchronizedList(new ArrayList<String>());

    private TapjoyConnect(String appId) {
        this.appId = appId;
    }

    public static void requestTapjoyConnect(Context context, String appId, String secretKey,
            Hashtable<String, Object> flags, TapjoyConnectNotifier notifier) {
        synchronized (TapjoyConnect.class) {
            instance = new TapjoyConnect(appId);
        }
        if (notifier != null)
            notifier.connectSuccess();
    }

    /** The connected instance, or null before requestTapjoyConnect. */
    public static synchronized TapjoyConnect getTapjoyConnectInstance() {
        return instance;
    }

    /** Only a test calls this: the points balance getTapPoints reports. */
    public static synchronized void setTapPoints(int points) {
        tapPoints = points;
    }

    public void setVideoNotifier(TapjoyVideoNotifier notifier) {
        videoNotifier = notifier;
    }

    public void setTapjoyViewNotifier(TapjoyViewNotifier notifier) {
        viewNotifier = notifier;
    }

    public void getTapPoints(TapjoyNotifier notifier) {
        int points;
        synchronized (TapjoyConnect.class) {
            points = tapPoints;
        }
        notifier.getUpdatePoints("points", points);
    }

    public void enableDisplayAdAutoRefresh(boolean enable) {
        displayAdAutoRefresh = enable;
    }

    public void appResume() {
        resumed = true;
    }

    public void appPause() {
        resumed = false;
    }

    public void setUserID(String userId) {
        this.userId = userId;
    }

    public String getUserID() {
        return userId;
    }

    public void showOffersWithCurrencyID(String currencyId, boolean enableCurrencySelector) {
        shownOfferWalls.add(currencyId);
        TapjoyViewNotifier notifier = viewNotifier;
        if (notifier != null) {
            notifier.viewWillOpen(VIEW_TYPE_OFFER_WALL);
            notifier.viewDidOpen(VIEW_TYPE_OFFER_WALL);
            notifier.viewWillClose(VIEW_TYPE_OFFER_WALL);
            notifier.viewDidClose(VIEW_TYPE_OFFER_WALL);
        }
    }

    /** The currency ids whose offer wall was shown, oldest first. */
    public List<String> getShownOfferWalls() {
        synchronized (shownOfferWalls) {
            return new ArrayList<String>(shownOfferWalls);
        }
    }
}
