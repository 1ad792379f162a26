/*
 * A sticky-header grid whose height is never capped by its parent, so it grows to fit every row
 * and leaves scrolling to the view that holds it.
 */
package me.narr8.extended.views.stickygridheaders;

import android.content.Context;
import android.util.AttributeSet;

/**
 * A StickyGridHeadersGridView that does not scroll itself: it measures to the full height of all
 * its rows, for use inside a view that scrolls (a serial page's episode grid).
 */
public class ScrollDisabledStickyGridHeadersGridView extends StickyGridHeadersGridView {

	public ScrollDisabledStickyGridHeadersGridView(Context context) {
		super(context);
	}

	public ScrollDisabledStickyGridHeadersGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The parent's height spec is ignored and replaced with a huge AT_MOST, so the grid
		// measures every row. Integer.MAX_VALUE >> 2 keeps the size inside the 30 bits a
		// MeasureSpec holds for size, because the top two bits carry the mode.
		super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST));
	}
}
