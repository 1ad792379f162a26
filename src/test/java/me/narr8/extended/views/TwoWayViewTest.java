/*
 * Drives TwoWayView with real touch events against twenty 100 px items in a 300 by 80 view. It
 * checks which items are shown after layout, how far a slow drag scrolls the row, that a tap
 * reports the item under the finger through the click listener, and that scrolling stops at both
 * ends of the row. The scroll state carries over from one step to the next, so each assertion
 * depends on the drags made before it.
 */
package me.narr8.extended.views;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Context;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class TwoWayViewTest {

    /**
     * Set by the item click listener, and -1 until the first click.
     */
    private int clicked = -1;

    /** 20 items of 100 px each. */
    private static class Items extends BaseAdapter {
        @Override public int getCount() { return 20; }
        @Override public Object getItem(int position) { return position; }
        @Override public long getItemId(int position) { return position; }
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            TextView v = convertView != null ? (TextView) convertView : new TextView(parent.getContext());
            // Each item is 100 px wide and as tall as the list, so three items fill the 300 px
            // width.
            v.setLayoutParams(new ViewGroup.LayoutParams(100, ViewGroup.LayoutParams.MATCH_PARENT));
            v.setText("item " + position);
            return v;
        }
    }

    /**
     * The list is always measured and laid out at exactly 300 by 80 px.
     */
    private static void layout(View v) {
        v.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(80, View.MeasureSpec.EXACTLY));
        v.layout(0, 0, 300, 80);
    }

    /** A slow horizontal drag from fromX to toX (no fling). */
    private static void drag(View v, float fromX, float toX) {
        // All events share the down time t. The twenty moves are 500 ms apart, so the drag lasts
        // 10 s. Each move advances (toX - fromX) / 20, for example -12.5 px for a drag from 280 to
        // 30.
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, 40, 0));
        for (int i = 1; i <= 20; i++)
            v.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 500, MotionEvent.ACTION_MOVE, fromX + (toX - fromX) * i / 20, 40, 0));
        // The up event comes 30 s after the down at the target point, so the finger is still at
        // release.
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 30000, MotionEvent.ACTION_UP, toX, 40, 0));
    }

    private static void tap(View v, float x) {
        long t = SystemClock.uptimeMillis();
        // A press at x and a release 50 ms later at the same point, at y 40, the middle of the 80
        // px height.
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 40, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, 40, 0));
    }

    @Test
    public void itemsLayOutSideBySideScrollAndReportClicks() {
        Context context = RuntimeEnvironment.getApplication();
        TwoWayView list = new TwoWayView(context);
        list.setAdapter(new Items());
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                clicked = position;
            }
        });
        layout(list);
        assertEquals(0, list.getFirstVisiblePosition());
        // At offset 0 the 300 px width shows items 0, 1 and 2, so item 2 starts at x 200.
        assertEquals(2, list.getLastVisiblePosition());
        assertEquals(200, list.getChildAt(2).getLeft());

        drag(list, 280, 30);    // 250 px to the left
        assertEquals(2, list.getFirstVisiblePosition());
        // After a 250 px scroll, item 2 spans 200 to 300 in content, which puts it at -50 to 50 on
        // screen. It is the first child and its left edge is -50.
        assertEquals(-50, list.getChildAt(0).getLeft());
        tap(list, 120);          // 120 + 250 = 370: item 3
        assertEquals(3, clicked);

        // Seven drags of 290 px give 2030 px. The content is 20 × 100 = 2000 px, so the furthest
        // scroll is 1700 px, and only 1450 px remain after the first 250. The extra drag distance
        // checks that the scroll is clamped at the end.
        drag(list, 290, 0);
        drag(list, 290, 0);
        drag(list, 290, 0);
        drag(list, 290, 0);
        drag(list, 290, 0);
        drag(list, 290, 0);
        drag(list, 290, 0);
        // The row stops at its end: the last item ends at the right edge.
        assertEquals(19, list.getLastVisiblePosition());
        assertEquals(300, list.getChildAt(list.getChildCount() - 1).getRight());

        // Nine drags of 290 px to the right give 2610 px, more than the 1700 px scroll there is to
        // undo, so the row ends clamped at its start.
        drag(list, 0, 290);
        for (int i = 0; i < 8; i++)
            drag(list, 0, 290);
        assertEquals(0, list.getFirstVisiblePosition());
        assertEquals(0, list.getChildAt(0).getLeft());
    }
}
