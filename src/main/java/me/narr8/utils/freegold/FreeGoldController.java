/*
 * Forwards activity lifecycle calls and offer-wall requests to one lazily created
 * TapjoyController. It does nothing while ENABLED is false and swallows any exception the
 * forwarding throws. Both this object and the TapjoyController are held in static fields, so all
 * callers share them.
 */
package me.narr8.utils.freegold;

import android.app.Activity;

public class FreeGoldController {

    /**
     * Public and mutable; while it is false, every method below returns early.
     */
    public static boolean ENABLED = true;

    private static TapjoyController tapjoyController;

    private static FreeGoldController freeGoldController;

    public interface OfferCompleteListener {
        void onComplete();
    }

    public void onCreate(Activity activity) {
        if (!ENABLED) return;
        try {
            getTapjoyController().onCreate(activity);
        } catch (Exception e) {
            //ignore
        }
    }

    public void onResume() {
        if (!ENABLED) return;
        try {
            getTapjoyController().onResume();
        } catch (Exception e) {
            //ignore
        }
    }

    public void onPause() {
        if (!ENABLED) return;
        try {
            getTapjoyController().onPause();
        } catch (Exception e) {
            //ignore
        }
    }

    public void showOffers(OfferCompleteListener offerCompleteListener) {
        if (!ENABLED) return;
        try {
            getTapjoyController().showOffers(offerCompleteListener);
        } catch (Exception e) {
            //ignore
        }
    }

    private static TapjoyController getTapjoyController() {
        // When ENABLED is false no controller is built and null is returned. A null here throws
        // inside the callers' try blocks and is ignored.
        if (tapjoyController == null) if (ENABLED) tapjoyController = new TapjoyController();
        return tapjoyController;
    }

    public static FreeGoldController getInstance() {
        if (freeGoldController == null) freeGoldController = new FreeGoldController();
        return freeGoldController;
    }

}
