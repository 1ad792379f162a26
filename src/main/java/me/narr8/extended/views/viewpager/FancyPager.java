/*
 * A ViewPager that adds two things. The first is tap detection: every touch event is fed to a
 * GestureDetector, and a single tap is mapped to the visible page whose centre is nearest the
 * touch, within half of wrapperWidth (or half the page width). The second is an optional rotation
 * effect: transformPages runs on every scroll step and tilts each page according to how far its
 * centre is from the pager's centre. useRotateTransformation, wrapperWidth and the click listener
 * can all be changed at any time and take effect on the next tap or scroll.
 */
package me.narr8.extended.views.viewpager;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

/**
 * A ViewPager for banner and media galleries. A tap on a page calls the wrapper-click listener
 * with that page's view; with setWrapperWidth, only the centred part of that width of each page
 * counts, so pages that overlap (negative page margin) are told apart. With the rotate
 * transformation on, pages turn about their vertical axis as they leave the centre.
 */
public class FancyPager extends ViewPager {

	/**
	 * The tilt, in degrees, of a page whose centre is a full page width or more from the centre.
	 */
	private static final float MAX_ROTATION = 30f;

	private boolean useRotateTransformation = false;
	/**
	 * Zero or less means the whole page width counts as the tappable wrapper.
	 */
	private int wrapperWidth = 0;
	private View.OnClickListener onWrapperClickListener;
	private final GestureDetector tapDetector;

	public FancyPager(Context context) {
		this(context, null);
	}

	public FancyPager(Context context, AttributeSet attrs) {
		super(context, attrs);
		tapDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onSingleTapUp(MotionEvent e) {
				// A tap with no page under it, or with no listener set, returns false.
				View page = findPageAt(e.getX());
				if (page != null && onWrapperClickListener != null) {
					onWrapperClickListener.onClick(page);
					return true;
				}
				return false;
			}
		});
	}

	/**
	 * Applies the new setting at once, so pages already on screen are tilted or straightened
	 * without waiting for a scroll.
	 */
	public void setUseRortateTransformation(boolean useRotateTransformation) {
		this.useRotateTransformation = useRotateTransformation;
		transformPages();
	}

	public void setWrapperWidth(int wrapperWidth) {
		this.wrapperWidth = wrapperWidth;
	}

	public void setSelection(int position) {
		// Jumps to the page without the smooth-scroll animation.
		setCurrentItem(position, false);
	}

	public void setOnWrapperClickListener(View.OnClickListener onWrapperClickListener) {
		this.onWrapperClickListener = onWrapperClickListener;
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// The detector sees every event before normal dispatch. Its return value is ignored, so a
		// tap that hits a page still reaches the children and the paging logic.
		tapDetector.onTouchEvent(ev);
		return super.dispatchTouchEvent(ev);
	}

	/**
	 * The page whose wrapper is under x (in this view's coordinates); where wrappers overlap, the
	 * one whose centre is nearest.
	 */
	private View findPageAt(float x) {
		// Child left and right positions are in content coordinates, so the scroll is added. For
		// example, a tap at x = 100 with scrollX 720 gives contentX 820.
		float contentX = x + getScrollX();
		View best = null;
		float bestDistance = Float.MAX_VALUE;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (child.getVisibility() != VISIBLE) {
				continue;
			}
			float center = (child.getLeft() + child.getRight()) / 2f;
			float half = wrapperWidth > 0 ? wrapperWidth / 2f : child.getWidth() / 2f;
			float distance = Math.abs(contentX - center);
			// A page only counts if the tap lies within its half-wrapper. Equal distances keep the
			// earlier child because the comparison is strict.
			if (distance <= half && distance < bestDistance) {
				best = child;
				bestDistance = distance;
			}
		}
		return best;
	}

	@Override
	protected void onPageScrolled(int position, float offset, int offsetPixels) {
		super.onPageScrolled(position, offset, offsetPixels);
		transformPages();
	}

	private void transformPages() {
		// The pager's centre in content coordinates, the same frame as child.getLeft() and
		// child.getRight().
		int center = getScrollX() + getWidth() / 2;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			// Zero-width children are pages not yet laid out; resetting them also keeps the
			// division below from dividing by zero. Turning the effect off resets every page to no
			// tilt.
			if (!useRotateTransformation || child.getWidth() == 0) {
				child.setRotationY(0);
				continue;
			}
			// -1 for a page one width to the left of the centre, 1 for one to the right.
			float place = ((child.getLeft() + child.getRight()) / 2f - center) / child.getWidth();
			// Clamping stops pages two or more widths away from turning further than MAX_ROTATION.
			place = Math.max(-1f, Math.min(1f, place));
			// For example, a page half a width to the right has place 0.5 and gets rotationY of
			// -15 degrees; one half a width to the left gets +15.
			child.setRotationY(-place * MAX_ROTATION);
		}
	}
}
