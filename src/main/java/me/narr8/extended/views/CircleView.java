/*
 * Adds no behaviour to ImageView beyond its two constructors, so it differs from a plain ImageView
 * only in its type, which other code can test for.
 */
package me.narr8.extended.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An ImageView that shows its picture as a circle: ImageLoader recognises this class and crops
 * the bitmaps it loads into it (and its placeholders) to a circle.
 */
public class CircleView extends ImageView {

	public CircleView(Context context) {
		super(context);
	}

	public CircleView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
