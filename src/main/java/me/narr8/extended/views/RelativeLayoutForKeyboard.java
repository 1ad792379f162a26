/*
 * Infers the soft keyboard's visibility from this layout's own size changes and reports each
 * change of that state once to the listener. The reference is the tallest height seen at the
 * current width.
 */
package me.narr8.extended.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

/**
 * A RelativeLayout that tells its Listener when the soft keyboard shows or hides. In a window that
 * resizes for the keyboard, the layout loses a large part of its height while the keyboard is up
 * (more than a quarter of the tallest height seen at the same width) and gets it back when it
 * goes.
 */
public class RelativeLayoutForKeyboard extends RelativeLayout {

	public interface Listener {
		public void onSoftKeyboardShown(boolean shown);
	}

	private Listener listener;
	private int fullHeight = 0;
	private int fullHeightWidth = 0;
	private boolean keyboardShown = false;

	public RelativeLayoutForKeyboard(Context context) {
		super(context);
	}

	public RelativeLayoutForKeyboard(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setListener(Listener listener) {
		this.listener = listener;
	}

	/**
	 * With true the layout fills its parent in both directions, so it follows the window's height
	 * as the keyboard resizes it.
	 */
	public void setMatchParent(boolean matchParent) {
		// Does nothing until the view has layout params, such as after it is added to a parent.
		if (matchParent && getLayoutParams() != null) {
			getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
			getLayoutParams().height = ViewGroup.LayoutParams.MATCH_PARENT;
			requestLayout();
		}
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// A new width means a rotation: the tallest height is measured again.
		if (w != fullHeightWidth) {
			fullHeightWidth = w;
			fullHeight = h;
		}
		// The reference only grows at a given width, so a shrink caused by the keyboard never
		// lowers it.
		fullHeight = Math.max(fullHeight, h);
		// Integer three quarters of the reference: with 1600 the limit is 1200, so a height of
		// 1100 counts as shown and 1300 does not.
		boolean shown = h < fullHeight * 3 / 4;
		// Only transitions are reported, so further resizes while the keyboard stays up call
		// nothing.
		if (shown != keyboardShown) {
			keyboardShown = shown;
			if (listener != null) {
				listener.onSoftKeyboardShown(shown);
			}
		}
	}
}
