/*
 * Adds a font to the auto-resizing text view at construction, applied by the global controller's
 * font controller; this is skipped in the layout editor and when no controller instance exists
 * yet.
 */
package me.narr8.extended.views;

import android.content.Context;
import android.util.AttributeSet;

import me.narr8.utils.IGetObjectController;

/**
 * An AutoResizeTextView that also takes the app variant's font from its FontController.
 */
public class AutoResizeExTextView extends AutoResizeTextView {

	public AutoResizeExTextView(Context context) {
		this(context, null);
	}

	public AutoResizeExTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// The controller is set when the app starts; views inflated before that keep the system
		// font.
		if (!isInEditMode() && IGetObjectController.getInstance() != null) {
			IGetObjectController.getInstance().getFontController().initFont(this);
		}
	}
}
