/*
 * Shares behaviour for vertically scrolling pages that hold a PageContainer. The container's
 * single episodes view moves between pages: it is detached from its current parent and added to
 * this page's list_episodes holder. initializeStartState must run first; before it, both methods
 * find no container and do no more than scroll to the top.
 */
package me.narr8.extended.views.episodeslider;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;

import me.narr8.android.dev.R;
import me.narr8.extended.views.viewpager.PageContainer;

/**
 * One page of a serial's gallery: the page content slides up (scrolls vertically) to show what
 * lies below the cover, and on tablets the serial's episode grid, which the PageContainer builds
 * once and moves into the page that is shown (into the ViewGroup with id list_episodes). As a
 * ScrollView it holds one direct child.
 */
public abstract class AbstractSlider extends ScrollView {

	protected PageContainer pageContainer;

	public AbstractSlider(Context context) {
		super(context);
	}

	public AbstractSlider(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void initializeStartState(PageContainer pageContainer) {
		this.pageContainer = pageContainer;
		clearState();
	}

	/**
	 * Back to the start: slid down to the top, and without the episode grid, which another page
	 * may take.
	 */
	public void clearState() {
		scrollTo(0, 0);
		View episodes = pageContainer == null ? null : pageContainer.episodes;
		// The grid is removed only when it sits inside this page, so clearing one page never takes
		// it from another.
		if (episodes != null && episodes.getParent() instanceof ViewGroup && isAncestorOf(episodes)) {
			((ViewGroup) episodes.getParent()).removeView(episodes);
		}
	}

	/**
	 * Moves the container's episode grid into this page, below the page content.
	 */
	public void addEpisodesView() {
		View episodes = pageContainer == null ? null : pageContainer.episodes;
		View holder = findViewById(R.id.list_episodes);
		// Nothing to move when there is no grid, this page has no ViewGroup holder, or the grid is
		// already in it.
		if (episodes == null || !(holder instanceof ViewGroup) || episodes.getParent() == holder) {
			return;
		}
		// A view can have only one parent, so it is detached from wherever it is first.
		if (episodes.getParent() instanceof ViewGroup) {
			((ViewGroup) episodes.getParent()).removeView(episodes);
		}
		((ViewGroup) holder).addView(episodes);
	}

	private boolean isAncestorOf(View view) {
		for (Object parent = view.getParent(); parent instanceof View; parent = ((View) parent).getParent()) {
			if (parent == this) {
				return true;
			}
		}
		return false;
	}
}
