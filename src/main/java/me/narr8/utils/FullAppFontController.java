/*
 * Font controller that leaves a TextView as it is and returns null for any typeface request.
 */
package me.narr8.utils;

import android.content.Context;
import android.graphics.Typeface;
import android.widget.TextView;

public class FullAppFontController extends FontController {

	@Override
	public void initFont(TextView textView) {
	}

	@Override
	public Typeface getTypeFace(Context context) {
		return null;
	}

}
