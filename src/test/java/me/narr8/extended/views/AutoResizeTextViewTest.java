/*
 * Checks that AutoResizeTextView, held to one line with a text size range of 40 down to 10, picks
 * its size during layout. A long title shrinks until it fits the content width, a short word stays
 * at the maximum, and text too long even at the minimum stops at 10.
 */
package me.narr8.extended.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
/** Text is measured with real fonts, as on a device. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(application = Application.class)
public class AutoResizeTextViewTest {

    /**
     * Measures the view at exactly the given size and then lays it out, which is the pass in which
     * the view sets its text size.
     */
    private static void layout(View v, int width, int height) {
        v.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        v.layout(0, 0, width, height);
    }

    @Test
    public void textShrinksBetweenMaxAndMinToFitItsWidth() {
        AutoResizeTextView view = new AutoResizeTextView(RuntimeEnvironment.getApplication());
        view.setSingleLine(true);
        view.setMaxTextSize(40);
        view.setMinTextSize(10);

        String title = "A serial title far too long for the label";
        view.setText(title);
        // Each layout in this test uses a width one pixel different from the last one (300, 301
        // and 302), so every pass gives the view a new size.
        layout(view, 300, 80);
        float size = view.getTextSize();
        assertTrue("shrunk below max: " + size, size < 40);
        assertTrue("not below min: " + size, size >= 10);
        // The content width is 300 minus the left and right compound padding, and the title drawn
        // at the chosen size must fit inside it.
        assertTrue(view.getPaint().measureText(title) <= 300 - view.getCompoundPaddingLeft() - view.getCompoundPaddingRight());

        view.setText("Hi");
        layout(view, 301, 80);
        // A two-letter word fits at the top of the range, so the size goes back up to exactly 40
        // after the shrink above.
        assertEquals(40f, view.getTextSize(), 0.01f);

        // Text that cannot fit even at the minimum stops there.
        view.setText(title + title + title + title + title + title);
        layout(view, 302, 80);
        assertEquals(10f, view.getTextSize(), 0.01f);
    }
}
