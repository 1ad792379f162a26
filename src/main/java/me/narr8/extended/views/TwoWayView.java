/*
 * Implements a horizontal adapter view whose whole scroll state is firstPosition and firstLeft:
 * the leftmost child's adapter position and its left edge. Drags and Scroller flings only move
 * firstLeft through scrollItems. layoutChildren then rebuilds the row from that state, reusing
 * shown children, getting others through obtainView with scrap views per view type, and clamping
 * both ends. Children are kept in adapter order, so child index i shows position firstPosition +
 * i.
 */
package me.narr8.extended.views;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.Scroller;

import java.util.ArrayList;

/**
 * A horizontal list: lays out its adapter's items side by side from left to right, builds only
 * the ones that show (recycling the others as convert views), scrolls them with drags and flings,
 * and reports taps on items that have no click listener of their own to the OnItemClickListener.
 */
public class TwoWayView extends AdapterView<ListAdapter> {

	private ListAdapter adapter;
	/**
	 * Any adapter change only marks the data stale and asks for layout; the scroll state is
	 * clamped during that layout.
	 */
	private final DataSetObserver observer = new DataSetObserver() {
		@Override
		public void onChanged() {
			dataChanged = true;
			requestLayout();
		}

		@Override
		public void onInvalidated() {
			onChanged();
		}
	};
	private boolean dataChanged = true;

	/** Adapter position of the first child, and the left edge of that child. */
	private int firstPosition = 0;
	private int firstLeft = 0;
	/**
	 * Recycled views keyed by adapter view type and offered back to getView as convertView.
	 */
	private SparseArray<ArrayList<View>> scrap = new SparseArray<ArrayList<View>>();

	private final Scroller scroller;
	private final int touchSlop;
	private final int minFlingVelocity;
	private final int maxFlingVelocity;
	private VelocityTracker velocityTracker;
	private float downX;
	private float lastX;
	private boolean dragging = false;
	/**
	 * The Scroller x already applied, so each frame scrolls by the difference.
	 */
	private int lastFlingX;

	public TwoWayView(Context context) {
		this(context, null);
	}

	public TwoWayView(Context context, AttributeSet attrs) {
		super(context, attrs);
		ViewConfiguration configuration = ViewConfiguration.get(context);
		touchSlop = configuration.getScaledTouchSlop();
		minFlingVelocity = configuration.getScaledMinimumFlingVelocity();
		maxFlingVelocity = configuration.getScaledMaximumFlingVelocity();
		scroller = new Scroller(context);
		setWillNotDraw(false);
	}

	@Override
	public ListAdapter getAdapter() {
		return adapter;
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		if (this.adapter != null) {
			this.adapter.unregisterDataSetObserver(observer);
		}
		this.adapter = adapter;
		if (adapter != null) {
			adapter.registerDataSetObserver(observer);
		}
		// Scrap is replaced rather than kept, so the new adapter is never handed a view from the
		// old one, and scrolling restarts at position 0.
		scrap = new SparseArray<ArrayList<View>>();
		removeAllViewsInLayout();
		firstPosition = 0;
		firstLeft = getPaddingLeft();
		dataChanged = true;
		requestLayout();
	}

	@Override
	public View getSelectedView() {
		return null;
	}

	/** Scrolls so the item at this position starts at the left edge. */
	@Override
	public void setSelection(int position) {
		// A running fling is stopped so it cannot carry the row away from the requested item.
		scroller.forceFinished(true);
		firstPosition = Math.max(0, position);
		firstLeft = getPaddingLeft();
		dataChanged = true;
		requestLayout();
	}

	@Override
	public int getFirstVisiblePosition() {
		return firstPosition;
	}

	@Override
	public int getLastVisiblePosition() {
		return firstPosition + getChildCount() - 1;
	}

	@Override
	public int getPositionForView(View view) {
		View child = view;
		ViewParent parent = child.getParent();
		// Walks up from a nested view to the direct child of this list; a view outside the list
		// gives INVALID_POSITION.
		while (parent != null && parent != this) {
			if (!(parent instanceof View)) {
				return INVALID_POSITION;
			}
			child = (View) parent;
			parent = child.getParent();
		}
		int index = parent == this ? indexOfChild(child) : -1;
		return index < 0 ? INVALID_POSITION : firstPosition + index;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int height = MeasureSpec.getSize(heightMeasureSpec);
		// When the height spec is not exact, the height is item 0's unconstrained height plus
		// padding, capped by an AT_MOST limit; the measured item goes to scrap for reuse. Width is
		// always the spec's size.
		if (MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.EXACTLY) {
			int itemHeight = 0;
			if (adapter != null && adapter.getCount() > 0) {
				View first = obtainView(0);
				first.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
						MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
				itemHeight = first.getMeasuredHeight();
				addToScrap(0, first);
			}
			int wanted = itemHeight + getPaddingTop() + getPaddingBottom();
			height = MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.AT_MOST ? Math.min(height, wanted) : wanted;
		}
		setMeasuredDimension(width, height);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		layoutChildren();
	}

	/**
	 * Lays the items out from firstPosition at firstLeft, keeps the row inside the view's edges
	 * (no empty room after the last item while earlier items are scrolled away), and recycles the
	 * items that no longer show.
	 */
	private void layoutChildren() {
		int count = adapter == null ? 0 : adapter.getCount();
		SparseArray<View> active = new SparseArray<View>();
		// Children are keyed by adapter position before detaching, so those still shown are
		// reattached without another getView call.
		for (int i = 0; i < getChildCount(); i++) {
			active.put(firstPosition + i, getChildAt(i));
		}
		detachAllViewsFromParent();
		// After a data change, positions may no longer match the views, so every old child goes to
		// scrap to be rebound by the adapter.
		if (dataChanged) {
			for (int i = 0; i < active.size(); i++) {
				recycle(active.keyAt(i), active.valueAt(i));
			}
			active.clear();
			dataChanged = false;
		}
		if (count == 0) {
			for (int i = 0; i < active.size(); i++) {
				recycle(active.keyAt(i), active.valueAt(i));
			}
			firstPosition = 0;
			firstLeft = getPaddingLeft();
			return;
		}

		int leftEdge = getPaddingLeft();
		int rightEdge = getWidth() - getPaddingRight();
		// Clamps the start after the data shrank; with 5 items, firstPosition 8 becomes 4, and the
		// filling below brings earlier items back.
		firstPosition = Math.min(firstPosition, count - 1);

		ArrayList<View> row = new ArrayList<View>();
		ArrayList<Boolean> reused = new ArrayList<Boolean>();
		// Room before the first item: bring in earlier items.
		fillBefore(row, reused, active, leftEdge);
		// Fill to the right; items that end before the left edge are dropped.
		int position = firstPosition + row.size();
		// firstLeft marks the left of any items fillBefore prepended, so adding their widths gives
		// where the next item starts.
		int right = firstLeft;
		for (View child : row) {
			right += child.getMeasuredWidth();
		}
		while (position < count && right < rightEdge) {
			boolean wasActive = active.get(position) != null;
			View child = take(position, active);
			int childRight = right + child.getMeasuredWidth();
			// An item wholly left of the edge is dropped only while nothing has been kept and it
			// is not the last item. Example: leftEdge 0, firstLeft -250, width 200 ends at -50, so
			// firstPosition advances and firstLeft becomes -50.
			if (childRight <= leftEdge && position < count - 1 && row.isEmpty()) {
				dispose(position, child, wasActive);
				firstPosition = position + 1;
				firstLeft = childRight;
			} else {
				row.add(child);
				reused.add(wasActive);
			}
			right = childRight;
			position++;
		}
		// Empty room after the last item: move the row right, bringing in earlier items.
		if (right < rightEdge && (firstPosition > 0 || firstLeft < leftEdge)) {
			// Example: a row ending at 900 with rightEdge 1000 shifts 100 px right and fillBefore
			// fills the gap at the left; at position 0 that gap is closed again, so a short list
			// keeps empty room on the right.
			int shift = rightEdge - right;
			firstLeft += shift;
			fillBefore(row, reused, active, leftEdge);
		}

		int top = getPaddingTop();
		int left = firstLeft;
		for (int i = 0; i < row.size(); i++) {
			View child = row.get(i);
			// Reused children were only detached, so they are attached back; new ones are added
			// during layout.
			if (reused.get(i)) {
				attachViewToParent(child, -1, child.getLayoutParams());
			} else {
				addViewInLayout(child, -1, child.getLayoutParams(), true);
			}
			child.layout(left, top, left + child.getMeasuredWidth(), top + child.getMeasuredHeight());
			left += child.getMeasuredWidth();
		}
		// Whatever is left in active is no longer shown and goes to scrap.
		for (int i = 0; i < active.size(); i++) {
			dispose(active.keyAt(i), active.valueAt(i), true);
		}
		invalidate();
	}

	/** Brings in the items before the first one while there is room before it. */
	private void fillBefore(ArrayList<View> row, ArrayList<Boolean> reused, SparseArray<View> active, int leftEdge) {
		// Each earlier item is placed just left of the current first, moving firstLeft left by its
		// width.
		while (firstLeft > leftEdge && firstPosition > 0) {
			firstPosition--;
			boolean wasActive = active.get(firstPosition) != null;
			View child = take(firstPosition, active);
			firstLeft -= child.getMeasuredWidth();
			row.add(0, child);
			reused.add(0, wasActive);
		}
		// With item 0 first, any gap before it is closed by moving the row back to the left
		// padding.
		if (firstPosition == 0 && firstLeft > leftEdge) {
			firstLeft = leftEdge;
		}
	}

	private View take(int position, SparseArray<View> active) {
		// A child already showing this position is taken out of active so it is not scrapped at
		// the end; otherwise the adapter supplies one. Either way it is measured against the
		// current height.
		View child = active.get(position);
		if (child != null) {
			active.remove(position);
		} else {
			child = obtainView(position);
		}
		measureItem(child);
		return child;
	}

	private void dispose(int position, View child, boolean detached) {
		if (detached) {
			removeDetachedView(child, false);
		}
		addToScrap(position, child);
	}

	private void recycle(int position, View child) {
		removeDetachedView(child, false);
		addToScrap(position, child);
	}

	private View obtainView(int position) {
		int type = adapter.getItemViewType(position);
		ArrayList<View> views = scrap.get(type);
		View convertView = views != null && !views.isEmpty() ? views.remove(views.size() - 1) : null;
		View child = adapter.getView(position, convertView, this);
		if (child.getLayoutParams() == null) {
			child.setLayoutParams(generateDefaultLayoutParams());
		}
		return child;
	}

	private void addToScrap(int position, View child) {
		// Positions beyond the current count are not scrapped, since their type cannot be asked of
		// the adapter; negative types, such as the ignore type, are not kept.
		if (adapter == null || position >= adapter.getCount()) {
			return;
		}
		int type = adapter.getItemViewType(position);
		if (type < 0) {
			return;
		}
		ArrayList<View> views = scrap.get(type);
		if (views == null) {
			views = new ArrayList<View>();
			scrap.put(type, views);
		}
		views.add(child);
	}

	private void measureItem(View child) {
		ViewGroup.LayoutParams lp = child.getLayoutParams();
		int height = Math.max(0, getHeight() - getPaddingTop() - getPaddingBottom());
		// A fixed height is exact, MATCH_PARENT gets the inner height exactly and WRAP_CONTENT
		// gets it as a limit; a width that is not fixed is unconstrained, so each item takes its
		// natural width.
		int heightSpec = lp.height >= 0 ? MeasureSpec.makeMeasureSpec(lp.height, MeasureSpec.EXACTLY)
				: lp.height == ViewGroup.LayoutParams.MATCH_PARENT ? MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY)
				: MeasureSpec.makeMeasureSpec(height, MeasureSpec.AT_MOST);
		int widthSpec = lp.width >= 0 ? MeasureSpec.makeMeasureSpec(lp.width, MeasureSpec.EXACTLY)
				: MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
		child.measure(widthSpec, heightSpec);
	}

	@Override
	protected ViewGroup.LayoutParams generateDefaultLayoutParams() {
		return new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
	}

	/** Moves the items left by dx pixels (right for a negative dx), as far as the ends allow. */
	private void scrollItems(int dx) {
		// A positive dx, from a finger moving left, moves content left; layoutChildren clamps the
		// result at the ends.
		firstLeft -= dx;
		layoutChildren();
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// Children keep the gesture until a horizontal move passes the touch slop; a down during a
		// fling stops the fling and takes the gesture at once.
		switch (ev.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				downX = lastX = ev.getX();
				dragging = !scroller.isFinished();
				scroller.forceFinished(true);
				if (velocityTracker != null) {
					velocityTracker.clear();
				}
				return dragging;
			case MotionEvent.ACTION_MOVE:
				trackVelocity(ev);
				if (Math.abs(ev.getX() - downX) > touchSlop) {
					dragging = true;
					// lastX restarts here so the slop distance does not turn into a jump on the
					// first scroll step.
					lastX = ev.getX();
					requestDisallowParentIntercept();
				}
				return dragging;
			default:
				return dragging;
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		trackVelocity(ev);
		switch (ev.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				downX = lastX = ev.getX();
				scroller.forceFinished(true);
				return true;
			case MotionEvent.ACTION_MOVE:
				if (!dragging && Math.abs(ev.getX() - downX) > touchSlop) {
					dragging = true;
					requestDisallowParentIntercept();
				}
				if (dragging) {
					// Whole pixels only; the fraction left over counts in the next move.
					int dx = (int) (lastX - ev.getX());
					scrollItems(dx);
					// Example: lastX 100.0 and x 97.6 give dx 2 and lastX 98.0, leaving 0.4 for
					// the next move.
					lastX -= dx;
				}
				return true;
			case MotionEvent.ACTION_UP:
				if (dragging) {
					velocityTracker.computeCurrentVelocity(1000, maxFlingVelocity);
					int velocity = (int) velocityTracker.getXVelocity();
					if (Math.abs(velocity) > minFlingVelocity) {
						lastFlingX = 0;
						// The fling runs in the Scroller's own coordinates from 0 with
						// near-unbounded limits; computeScroll stops it at the ends. Negating the
						// velocity makes a rightward fling move content right.
						scroller.fling(0, 0, -velocity, 0, Integer.MIN_VALUE / 2, Integer.MAX_VALUE / 2, 0, 0);
						invalidate();
					}
				} else {
					// A gesture that never passed the slop counts as a tap.
					performTap(ev.getX(), ev.getY());
				}
				endTouch();
				return true;
			case MotionEvent.ACTION_CANCEL:
				endTouch();
				return true;
			default:
				return true;
		}
	}

	/**
	 * Hit-tests the children in list coordinates; a tap outside every child does nothing.
	 */
	private void performTap(float x, float y) {
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (x >= child.getLeft() && x < child.getRight() && y >= child.getTop() && y < child.getBottom()) {
				int position = firstPosition + i;
				playSoundEffect(android.view.SoundEffectConstants.CLICK);
				performItemClick(child, position, adapter.getItemId(position));
				return;
			}
		}
	}

	@Override
	public void computeScroll() {
		if (scroller.computeScrollOffset()) {
			int x = scroller.getCurrX();
			// Each frame applies only the change in the Scroller's x since the previous frame.
			int dx = x - lastFlingX;
			lastFlingX = x;
			int before = firstLeft;
			int beforePosition = firstPosition;
			scrollItems(dx);
			// If moving changed neither firstLeft nor firstPosition, layoutChildren clamped the
			// row at an end, so the fling stops; otherwise another frame is requested.
			if (dx != 0 && before == firstLeft && beforePosition == firstPosition) {
				scroller.forceFinished(true);
			} else {
				postInvalidateOnAnimation();
			}
		}
	}

	private void trackVelocity(MotionEvent ev) {
		if (velocityTracker == null) {
			velocityTracker = VelocityTracker.obtain();
		}
		velocityTracker.addMovement(ev);
	}

	private void endTouch() {
		dragging = false;
		if (velocityTracker != null) {
			// The tracker is recycled after each gesture and obtained again by trackVelocity on
			// the next event.
			velocityTracker.recycle();
			velocityTracker = null;
		}
	}

	private void requestDisallowParentIntercept() {
		if (getParent() != null) {
			getParent().requestDisallowInterceptTouchEvent(true);
		}
	}
}
