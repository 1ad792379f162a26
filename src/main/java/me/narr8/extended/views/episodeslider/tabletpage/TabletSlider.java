/*
 * A slider view that adds nothing of its own: both constructors pass straight to AbstractSlider,
 * so all of its behaviour comes from that base class.
 */
package me.narr8.extended.views.episodeslider.tabletpage;

import android.content.Context;
import android.util.AttributeSet;

import me.narr8.extended.views.episodeslider.AbstractSlider;

/**
 * The tablet page of a serial's gallery; below its content it shows the serial's episode grid.
 */
public class TabletSlider extends AbstractSlider {

	public TabletSlider(Context context) {
		super(context);
	}

	public TabletSlider(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
