/*
 * Checks that FancyPager, with a wrapper narrower than the pager, passes a tap inside the centred
 * wrapper to its wrapper click listener with the tapped page view. A tap outside the wrapper
 * reaches no listener. The pager sits in a real activity at 400 by 200 px and shows page 1 of
 * three tagged pages.
 */
package me.narr8.extended.views.viewpager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.app.Application;
import android.os.SystemClock;
import android.support.v4.view.PagerAdapter;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class FancyPagerTest {

    /**
     * Holds the tag of the page the listener received. It is reset to null before the second tap,
     * so a missing callback shows as null.
     */
    private Object tapped;

    /** Three banner pages, each tagged with its banner. */
    private static class Banners extends PagerAdapter {
        @Override public int getCount() { return 3; }
        /**
         * instantiateItem returns the page view itself, so a view matches its key only when they
         * are the same object.
         */
        @Override public boolean isViewFromObject(View view, Object object) { return view == object; }
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            TextView page = new TextView(container.getContext());
            page.setText("banner " + position);
            // The tag gives the listener a way to tell which page it received.
            page.setTag("banner " + position);
            container.addView(page);
            return page;
        }
        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }
    }

    private static void tap(View v, float x) {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 50, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, 50, 0));
    }

    @Test
    public void aTapOnAPageCallsTheWrapperListenerWithThatPage() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FancyPager pager = new FancyPager(activity);
        pager.setUseRortateTransformation(true);
        // The pager is 400 px wide. With the 200 px wrapper set below and centred, the wrapper
        // spans x 100 to 300.
        activity.setContentView(pager, new ViewGroup.LayoutParams(400, 200));
        pager.setAdapter(new Banners());
        pager.setWrapperWidth(200);
        // Page 1 is the current page, so a tap at x 200, the centre of the wrapper, must report
        // "banner 1".
        pager.setSelection(1);
        pager.setOnWrapperClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View page) {
                tapped = page.getTag();
            }
        });
        // Runs the work queued on the main looper, including layout of the new content and adapter
        // pages, before any touch event is sent.
        ShadowLooper.idleMainLooper();

        tap(pager, 200);
        assertEquals("banner 1", tapped);

        // Outside the centred wrapper of the page nothing is tapped.
        tapped = null;
        // x 30 lies left of the wrapper's 100 px edge.
        tap(pager, 30);
        assertNull(tapped);
    }
}
