/*
 * Exposes Gallery's fling from code with a horizontal velocity only, so the gallery can be moved
 * as if swiped.
 */
package me.narr8.extended.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Gallery;

/**
 * A Gallery that can be flung from code.
 */
@SuppressWarnings("deprecation")
public class ExGallery extends Gallery {

	public ExGallery(Context context) {
		super(context);
	}

	public ExGallery(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Flings the gallery as a horizontal swipe with this velocity (pixels per second) would.
	 */
	public void onFlingX(int velocityX) {
		// No motion events and no vertical velocity are passed; only velocityX drives the fling.
		onFling(null, null, velocityX, 0);
	}
}
