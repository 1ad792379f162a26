/*
 * LinearLayout that grows to at least the height of its grandparent, so it fills that area even
 * when its content is short.
 */
package me.narr8.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.LinearLayout;

public class LeftSideLayout extends LinearLayout {

	public LeftSideLayout(Context context) {
		super(context);
    }

    public LeftSideLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
    }

    public LeftSideLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
    }
    
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Takes the grandparent's height from its latest measure pass. The cast fails unless the
        // grandparent is a ViewGroup, and the minimum must be set before super measures.
        ViewGroup vg = (ViewGroup) getParent().getParent();
        setMinimumHeight(vg.getMeasuredHeight());
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
