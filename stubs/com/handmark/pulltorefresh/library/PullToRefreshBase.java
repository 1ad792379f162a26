/*
 * Stand-in for com.handmark.pulltorefresh.library.PullToRefreshBase of the Android-PullToRefresh
 * library, which no registry serves as a jar in the form the app calls. Own code with the members
 * the app uses: a vertical layout with a header above the refreshable view; pulling the view down
 * past its top opens the header, and letting go past the header's height calls
 * OnRefreshListener.onRefresh() and keeps the header open with the refreshing label and progress
 * until onRefreshComplete().
 */
package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

public abstract class PullToRefreshBase<T extends View> extends LinearLayout {

	public interface OnRefreshListener {
		public void onRefresh();
	}

	private static final float FRICTION = 2f;
	private static final int HEADER_HEIGHT_DP = 56;

	private final T refreshableView;
	private final LinearLayout header;
	private final FrameLayout progressHolder;
	private final TextView label;
	private final int headerHeight;
	private final int touchSlop;

	private String pullLabel = "Pull to refresh...";
	private String releaseLabel = "Release to refresh...";
	private String refreshingLabel = "Loading...";
	private OnRefreshListener onRefreshListener;
	private boolean refreshing = false;
	private boolean pulling = false;
	private float downY;

	public PullToRefreshBase(Context context) {
		this(context, null);
	}

	public PullToRefreshBase(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		headerHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, HEADER_HEIGHT_DP,
				getResources().getDisplayMetrics());

		header = new LinearLayout(context);
		header.setOrientation(HORIZONTAL);
		header.setGravity(Gravity.CENTER);
		progressHolder = new FrameLayout(context);
		progressHolder.addView(new ProgressBar(context, null, android.R.attr.progressBarStyleSmall));
		header.addView(progressHolder, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		label = new TextView(context);
		label.setPadding(headerHeight / 4, 0, 0, 0);
		header.addView(label, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		addView(header, new LayoutParams(LayoutParams.MATCH_PARENT, 0));

		refreshableView = createRefreshableView(context, attrs);
		addView(refreshableView, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f));
		showHeader(0);
	}

	protected abstract T createRefreshableView(Context context, AttributeSet attrs);

	/** True when the refreshable view shows its very top, so a pull down may start. */
	protected abstract boolean isReadyForPull();

	public final T getRefreshableView() {
		return refreshableView;
	}

	public void setOnRefreshListener(OnRefreshListener listener) {
		onRefreshListener = listener;
	}

	/** Shows the refreshing state (as a pull would) without calling the listener. */
	public void setRefreshing() {
		refreshing = true;
		pulling = false;
		showHeader(headerHeight);
	}

	public void onRefreshComplete() {
		refreshing = false;
		pulling = false;
		showHeader(0);
	}

	public void setRefreshingLabel(String refreshingLabel) {
		this.refreshingLabel = refreshingLabel;
		if (refreshing) {
			label.setText(refreshingLabel);
		}
	}

	public void setRefreshingLabelColor(int color) {
		label.setTextColor(color);
	}

	/** Replaces the header's progress indicator with the layout layoutId. */
	public void setCustomProgress(Context context, int layoutId) {
		progressHolder.removeAllViews();
		View.inflate(context, layoutId, progressHolder);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (refreshing) {
			return false;
		}
		switch (ev.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				downY = ev.getY();
				pulling = false;
				break;
			case MotionEvent.ACTION_MOVE:
				if (!pulling && ev.getY() - downY > touchSlop && isReadyForPull()) {
					pulling = true;
				}
				break;
			default:
				break;
		}
		return pulling;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (refreshing) {
			return false;
		}
		switch (ev.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				downY = ev.getY();
				return isReadyForPull();
			case MotionEvent.ACTION_MOVE:
				if (!pulling && ev.getY() - downY > touchSlop && isReadyForPull()) {
					pulling = true;
				}
				if (pulling) {
					showHeader((int) Math.max(0, (ev.getY() - downY) / FRICTION));
				}
				return true;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				boolean release = pulling && ev.getActionMasked() == MotionEvent.ACTION_UP
						&& (ev.getY() - downY) / FRICTION >= headerHeight;
				pulling = false;
				if (release) {
					setRefreshing();
					if (onRefreshListener != null) {
						onRefreshListener.onRefresh();
					}
				} else {
					showHeader(0);
				}
				return true;
			default:
				return true;
		}
	}

	/** Opens the header to this height, with the label for the state it stands for. */
	private void showHeader(int height) {
		progressHolder.setVisibility(refreshing ? View.VISIBLE : View.GONE);
		label.setText(refreshing ? refreshingLabel : height >= headerHeight ? releaseLabel : pullLabel);
		header.setVisibility(height > 0 ? View.VISIBLE : View.GONE);
		header.getLayoutParams().height = height;
		header.requestLayout();
	}
}
