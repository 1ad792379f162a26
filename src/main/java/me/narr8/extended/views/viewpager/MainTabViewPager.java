/*
 * A plain ViewPager with nothing added; both constructors pass through, so all paging behaviour is
 * ViewPager's own.
 */
package me.narr8.extended.views.viewpager;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

/**
 * The pager that holds the catalog's main tabs, one page per tab.
 */
public class MainTabViewPager extends ViewPager {

	public MainTabViewPager(Context context) {
		super(context);
	}

	public MainTabViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
