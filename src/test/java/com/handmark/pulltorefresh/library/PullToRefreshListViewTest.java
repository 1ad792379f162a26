/*
 * Checks that PullToRefreshListView calls its listener only after a long enough drag down from the
 * top, shows its refreshing label while refreshing, and hides it again after onRefreshComplete.
 * Gestures are built as touch events on a 480x800 layout, and the view is laid out again after
 * each step so that visibility and heights reflect the new state before shows inspects the tree.
 */
package com.handmark.pulltorefresh.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PullToRefreshListViewTest {

    /**
     * An instance field so the anonymous listener can count onRefresh calls.
     */
    private int refreshes = 0;

    /**
     * Sends a down, ten moves in equal steps and an up 120 ms later, all at x 100; from 100 to 130
     * each move advances 3 px.
     */
    private static void drag(View v, float fromY, float toY) {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, fromY, 0));
        for (int i = 1; i <= 10; i++)
            v.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, 100, fromY + (toY - fromY) * i / 10, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 120, MotionEvent.ACTION_UP, 100, toY, 0));
    }

    /**
     * Exact 480x800 specs give every shown view a real height, which shows relies on.
     */
    private static void layout(View v) {
        v.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        v.layout(0, 0, 480, 800);
    }

    /** True when a shown TextView in the view's tree reads text. */
    private static boolean shows(View v, String text) {
        // A hidden or zero-height view counts as not shown, and so does everything under it, such
        // as a collapsed header holding the label.
        if (v.getVisibility() != View.VISIBLE || v.getHeight() == 0)
            return false;
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString()))
            return true;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                if (shows(((ViewGroup) v).getChildAt(i), text))
                    return true;
        return false;
    }

    @Test
    public void pullingPastTheTopRefreshesUntilComplete() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        PullToRefreshListView view = new PullToRefreshListView(activity);
        view.getRefreshableView().setAdapter(new ArrayAdapter<String>(activity, android.R.layout.simple_list_item_1,
                new String[] { "one", "two", "three" }));
        view.setRefreshingLabel("Refreshing the catalog");
        view.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refreshes++;
            }
        });
        layout(view);

        // A 30 px pull must not refresh.
        drag(view, 100, 130);   // too short a pull: nothing happens
        layout(view);
        assertEquals(0, refreshes);
        assertFalse(shows(view, "Refreshing the catalog"));

        // A 500 px pull must pass the refresh threshold.
        drag(view, 100, 600);
        layout(view);
        assertEquals(1, refreshes);
        assertTrue(shows(view, "Refreshing the catalog"));

        view.onRefreshComplete();
        layout(view);
        assertFalse(shows(view, "Refreshing the catalog"));
        // The first row reading again means the list is back in view once the refreshing label is
        // gone.
        assertTrue(shows(view, "one"));
    }
}
