/*
 * Abstract font source: it gives a typeface for a context and applies a font to a TextView.
 */
package me.narr8.utils;

import android.content.Context;
import android.graphics.Typeface;
import android.widget.TextView;

public abstract class FontController {

    public abstract Typeface getTypeFace(Context context);

    public abstract void initFont(TextView textView);
    
}
