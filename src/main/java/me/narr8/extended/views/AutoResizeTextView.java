/*
 * Shrinks a TextView's font so its text fits the room inside the compound padding. Changes to the
 * text, the view size or the min/max bounds set needsResize. The next onLayout then
 * binary-searches sizes with fits and sets the winner before the superclass lays out. All sizes
 * are handled in pixels.
 */
package me.narr8.extended.views;

import android.content.Context;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

/**
 * A TextView that picks the largest text size between its minimum and maximum at which the text
 * fits its width (and height, for more than one line). The maximum starts as the size given in
 * the layout.
 */
public class AutoResizeTextView extends TextView {

	private static final float DEFAULT_MIN_TEXT_SIZE_SP = 8;

	private float minTextSize;
	private float maxTextSize;
	private boolean needsResize = true;

	public AutoResizeTextView(Context context) {
		this(context, null);
	}

	public AutoResizeTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// The size from the layout or theme becomes the ceiling; only setMaxTextSize changes it
		// later.
		maxTextSize = getTextSize();
		// The 8sp floor is converted to pixels and capped at the maximum, so a layout size under
		// 8sp never leaves min above max.
		minTextSize = Math.min(maxTextSize, TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP,
				DEFAULT_MIN_TEXT_SIZE_SP, getResources().getDisplayMetrics()));
	}

	/** In pixels. */
	public void setMinTextSize(float minTextSize) {
		this.minTextSize = minTextSize;
		requestResize();
	}

	/** In pixels. */
	public void setMaxTextSize(float maxTextSize) {
		this.maxTextSize = maxTextSize;
		requestResize();
	}

	private void requestResize() {
		needsResize = true;
		// requestLayout is what makes the resize run, since resizing happens only in onLayout.
		requestLayout();
		invalidate();
	}

	@Override
	protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
		super.onTextChanged(text, start, lengthBefore, lengthAfter);
		needsResize = true;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		if (w != oldw || h != oldh) {
			needsResize = true;
		}
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		if (changed || needsResize) {
			// Compound padding covers plain padding plus any compound drawables, so text room
			// excludes both.
			resizeText(right - left - getCompoundPaddingLeft() - getCompoundPaddingRight(),
					bottom - top - getCompoundPaddingTop() - getCompoundPaddingBottom());
		}
		super.onLayout(changed, left, top, right, bottom);
	}

	/**
	 * Sets the largest size from maxTextSize down to minTextSize at which the text fits the given
	 * room; text that does not fit even at minTextSize keeps that size.
	 */
	private void resizeText(int width, int height) {
		CharSequence text = getText();
		if (width <= 0 || height <= 0 || text == null || text.length() == 0) {
			// An unmeasured view or empty text returns before needsResize is cleared, so a later
			// layout retries.
			return;
		}
		needsResize = false;
		// If minTextSize was set above maxTextSize, the search starts at the maximum so low never
		// exceeds high.
		float low = Math.min(minTextSize, maxTextSize);
		float high = maxTextSize;
		float size = low;
		if (fits(text, high, width, height)) {
			size = high;
		} else {
			// Binary search down to half a pixel.
			while (high - low > 0.5f) {
				float mid = (low + high) / 2;
				if (fits(text, mid, width, height)) {
					low = mid;
				} else {
					high = mid;
				}
			}
			size = low;
		}
		// needsResize is already false, so the layout this size change triggers does not search
		// again unless the frame changed too.
		if (size != getTextSize()) {
			super.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
		}
	}

	private boolean fits(CharSequence text, float size, int width, int height) {
		// A copy of the paint, so trial sizes never alter the paint used to draw the view.
		TextPaint paint = new TextPaint(getPaint());
		paint.setTextSize(size);
		if (getMaxLines() == 1) {
			// With a single line only the advance width is compared; height is not checked.
			return paint.measureText(text, 0, text.length()) <= width;
		}
		// Multi-line text is wrapped at the width and fits only if the total height, the line
		// count and the first line's width are all within bounds.
		StaticLayout layout = new StaticLayout(text, paint, width, Layout.Alignment.ALIGN_NORMAL,
				getLineSpacingMultiplier(), getLineSpacingExtra(), getIncludeFontPadding());
		return layout.getHeight() <= height && layout.getLineCount() <= getMaxLines()
				&& layout.getLineWidth(0) <= width;
	}
}
