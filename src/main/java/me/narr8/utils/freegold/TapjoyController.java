/*
 * Wires the Tapjoy SDK into the app. For the full app type it connects in onCreate, and on success
 * it registers listeners so that a finished video or a closed offer wall asks Tapjoy for the point
 * balance. The balance reply arrives through TapjoyNotifier; it makes CatalogNet refresh user
 * data, hands over the listener saved by showOffers, and then clears that listener. There are two
 * offer walls: one uses currencyIdNarrs and needs a logged-in user, and the other uses
 * currencyIdEpisodes and puts the episode ID into the user ID.
 */
package me.narr8.utils.freegold;

import android.app.Activity;

import com.tapjoy.TapjoyConnect;
import com.tapjoy.TapjoyConnectNotifier;
import com.tapjoy.TapjoyNotifier;
import com.tapjoy.TapjoyVideoNotifier;
import com.tapjoy.TapjoyViewNotifier;

import java.util.Hashtable;

import me.narr8.android.catalog.CatalogNet;
import me.narr8.extended.classes.ExActivity;
import me.narr8.utils.Constants;
import me.narr8.utils.IGetObjectController;
import me.narr8.utils.Log;

public class TapjoyController implements TapjoyNotifier {

    public static final String TAG = "TAPJOY";

    private final String appId = "YOUR_TAPJOY_APP_ID";
    private final String secretKey = "YOUR_TAPJOY_SECRET_KEY";
    private final String currencyIdNarrs = "YOUR_TAPJOY_APP_ID";
    private final String currencyIdEpisodes = "YOUR_TAPJOY_EPISODES_CURRENCY_ID";

    /**
     * Set by showOffers(listener) and used once by getUpdatePoints. The episode overload leaves it
     * untouched, so a balance update after an episode wall passes whatever is stored, possibly
     * null.
     */
    public FreeGoldController.OfferCompleteListener offerCompleteListener;
    
    public TapjoyController() {}

    public void onCreate(Activity activity) {
        Hashtable<String, Object> connectFlags = new Hashtable<String, Object>();
        connectFlags.put("enable_logging", "true");
        // Other app types never connect, so the listeners in onConnectSuccess are never registered
        // for them.
        if (Constants.isCurrentAppType(Constants.AppType.FULL)) {
            TapjoyConnect.requestTapjoyConnect(activity.getApplicationContext(), appId, secretKey, connectFlags, new TapjoyConnectNotifier() {
                @Override
                public void connectSuccess() {
                    onConnectSuccess();
                }

                @Override
                public void connectFail() {
                    onConnectFail();
                }
            });
        }
    }

    /**
     * Called from the SDK's connect callback. Both listeners end in getTapPoints with this object
     * as the notifier, and that leads to getUpdatePoints.
     */
    public void onConnectSuccess() {
        //to get a video complete callback
        TapjoyConnect.getTapjoyConnectInstance().setVideoNotifier(new TapjoyVideoNotifier() {
            @Override
            public void videoStart() {
            }

            @Override
            public void videoError(int statusCode) {
                Log.i(TAG, "there was an error with the video: " + statusCode);
            }

            @Override
            public void videoComplete() {
                TapjoyConnect.getTapjoyConnectInstance().getTapPoints(TapjoyController.this);
            }
        });
        //use this to get callbacks when the offer wall closes
        TapjoyConnect.getTapjoyConnectInstance().setTapjoyViewNotifier(new TapjoyViewNotifier() {
            @Override
            public void viewWillClose(int viewType) {

            }

            @Override
            public void viewDidClose(int viewType) {
                TapjoyConnect.getTapjoyConnectInstance().getTapPoints(TapjoyController.this);
            }

            @Override
            public void viewWillOpen(int viewType) {

            }

            @Override
            public void viewDidOpen(int viewType) {

            }
        });
    }

    public void onConnectFail() {
        Log.e(TAG, "Tapjoy connect call failed.");
    }

    protected void onResume() {
        // Display-ad auto refresh follows the app state: it is on while resumed and off while
        // paused.
        TapjoyConnect.getTapjoyConnectInstance().enableDisplayAdAutoRefresh(true);
        TapjoyConnect.getTapjoyConnectInstance().appResume();
    }

    protected void onPause() {
        TapjoyConnect.getTapjoyConnectInstance().enableDisplayAdAutoRefresh(false);
        TapjoyConnect.getTapjoyConnectInstance().appPause();
    }

    public void showOffers(FreeGoldController.OfferCompleteListener offerCompleteListener) {
        // Unauthorized users get no offer wall, and their listener is not stored, so it is never
        // called.
        if (ExActivity.AUTHORIZED) {
            this.offerCompleteListener = offerCompleteListener;
            String userId = IGetObjectController.getInstance().getUser().getId();
            TapjoyConnect.getTapjoyConnectInstance().setUserID(userId);
            TapjoyConnect.getTapjoyConnectInstance().showOffersWithCurrencyID(currencyIdNarrs, false);
        }
    }

    public void showOffers(String episodeId) {
        if (episodeId != null) {
            // Logged-out users are identified by Constants.ODIN. The ID sent has the form
            // user:episode, for example "42:7" for user 42 and episode 7.
            String userId = ExActivity.AUTHORIZED ? IGetObjectController.getInstance().getUser().getId() : Constants.ODIN;
            TapjoyConnect.getTapjoyConnectInstance().setUserID(userId + ":" + episodeId);
            TapjoyConnect.getTapjoyConnectInstance().showOffersWithCurrencyID(currencyIdEpisodes, false);
        }
    }

    @Override
    public void getUpdatePoints(String currencyName, int pointTotal) {
        CatalogNet.updateUserData(true, offerCompleteListener);
        offerCompleteListener = null;
    }

    @Override
    public void getUpdatePointsFailed(String error) {

    }

}
