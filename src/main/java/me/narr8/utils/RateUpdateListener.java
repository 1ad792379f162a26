/*
 * Keeps the rating widgets for one NarrMedia item and refreshes them from the item each time
 * onRateUpdate is called. Nothing here watches the item, so callers must call onRateUpdate after
 * its rating data changes. The rating bar is display-only.
 */
package me.narr8.utils;

import android.view.MotionEvent;
import android.view.View;
import android.widget.RatingBar;
import android.widget.TextView;

import me.narr8.android.dev.R;
import me.narr8.extended.classes.ExActivity;
import me.narr8.models.NarrMedia;

public class RateUpdateListener{

    private final RatingBar rb;
    private final View btnRate, btnRateContainer;
    private final TextView rateCount, rateValue;
    private NarrMedia item;

    public RateUpdateListener(NarrMedia item, View btnRate, View btnRateContainer, TextView rateCount, TextView rateValue, RatingBar rb){

        this.btnRate = btnRate;
        this.btnRateContainer = btnRateContainer;
        this.rateCount = rateCount;
        this.rateValue = rateValue;
        this.rb = rb;
        this.item = item;

        // Consuming every touch stops the user from changing the stars directly.
        this.rb.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });

    }

    public void onRateUpdate(){
        // The rate button is active only for an authorized user who has not rated yet (user rating
        // 0); otherwise it is dimmed to half opacity. The container follows the same rule, written
        // as its negation.
        btnRate.setEnabled(ExActivity.AUTHORIZED && item.getUserRating() == 0);
        btnRate.setAlpha(ExActivity.AUTHORIZED && item.getUserRating() == 0 ? 1f : 0.5f);
        // The container and the two text views are optional; btnRate and rb must be non-null.
        if(btnRateContainer != null) {
            btnRateContainer.setEnabled(!ExActivity.AUTHORIZED || item.getUserRating() != 0 ? false : true);
            btnRateContainer.setAlpha(!ExActivity.AUTHORIZED || item.getUserRating() != 0 ? 0.5f : 1f);
        }

        if(rateCount != null) {
            rateCount.setText(rateCount.getContext().getString(R.string.DIALOG_RATE_VOTES) + " " + item.getRated());
        }

        if(rateValue != null) {
            rateValue.setText(item.getRating() + "");
        }

        // A null rating shows an empty bar.
        rb.setRating(item.getRating() == null ? 0f : item.getRating());
    }
}
