/*
 * Draws a row of page-indicator dots. createAdapterDots must run first to fill the container with
 * one inflated media_dot view per item. setSelectedDotPosition then marks exactly one child as
 * selected.
 */
package me.narr8.utils;

import android.view.View;
import android.widget.LinearLayout;

import me.narr8.android.dev.R;
import me.narr8.extended.classes.ExActivity;

public class DotsCounter {

    public interface ICountUpdater {
        public void onCountUpdated(Integer count);
    }

    /**
     * Clears the container first so repeated calls replace the dots rather than add to them.
     */
    public static void createAdapterDots(Integer countDots, LinearLayout dotsContainer) {
        dotsContainer.removeAllViews();
        for (int i = 0; i < countDots; i++) {
            View v = View.inflate(ExActivity.lastActivity,R.layout.media_dot,null);
            dotsContainer.addView(v);
        }
    }

    /**
     * A position outside the children's range leaves every dot unselected.
     */
    public static void setSelectedDotPosition(int position, LinearLayout dotsContainer) {
        for (int i = 0; i < dotsContainer.getChildCount(); i++) {
            dotsContainer.getChildAt(i).setSelected(position == i);
        }
    }
}
