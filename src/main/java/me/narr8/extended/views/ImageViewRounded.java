/*
 * Clips an ImageView's drawing to a rounded rectangle with a 6dp radius. The path is rebuilt from
 * the view's current size on every draw. setRounded switches the clip and redraws.
 */
package me.narr8.extended.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An ImageView whose picture is clipped to rounded corners, unless setRounded(false) turns the
 * rounding off (for example for banners that fill the whole row).
 */
public class ImageViewRounded extends ImageView {

	private static final float CORNER_RADIUS_DP = 6;

	private boolean rounded = true;
	private final Path clip = new Path();
	private final RectF bounds = new RectF();

	public ImageViewRounded(Context context) {
		super(context);
	}

	public ImageViewRounded(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setRounded(boolean rounded) {
		this.rounded = rounded;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (rounded) {
			// The radius is converted with display density; 6dp at density 2.0 gives 12 px.
			float radius = CORNER_RADIUS_DP * getResources().getDisplayMetrics().density;
			bounds.set(0, 0, getWidth(), getHeight());
			clip.reset();
			clip.addRoundRect(bounds, radius, radius, Path.Direction.CW);
			// Saving and restoring keeps the clip from applying to anything drawn on the canvas
			// after this view.
			canvas.save();
			canvas.clipPath(clip);
			super.onDraw(canvas);
			canvas.restore();
		} else {
			super.onDraw(canvas);
		}
	}
}
