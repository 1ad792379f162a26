/*
 * Stand-in for com.handmark.pulltorefresh.library.PullToRefreshAdapterViewBase of the
 * Android-PullToRefresh library (see PullToRefreshBase): a pull-to-refresh wrapper around a list
 * or grid, ready for a pull when the list shows its first item at its top edge, or is empty.
 */
package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AbsListView;

public abstract class PullToRefreshAdapterViewBase<T extends AbsListView> extends PullToRefreshBase<T> {

	public PullToRefreshAdapterViewBase(Context context) {
		super(context);
	}

	public PullToRefreshAdapterViewBase(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected boolean isReadyForPull() {
		T list = getRefreshableView();
		if (list.getAdapter() == null || list.getAdapter().isEmpty() || list.getChildCount() == 0) {
			return true;
		}
		View first = list.getChildAt(0);
		return list.getFirstVisiblePosition() == 0 && first.getTop() >= list.getPaddingTop();
	}
}
