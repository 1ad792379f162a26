/*
 * A ViewFlipper that holds a ViewPager from its inflated layout and feeds its own touches into
 * that pager, shifted so each gesture starts at the view's centre. setAdapter stores the gallery
 * adapter, and the selection methods check positions against it before moving the pager and
 * resetting the AbstractSlider on the current page. Page changes from the pager are passed on to
 * an optional OnPageSelectedListener. On non-phone devices setItemsContainer builds a grid of a
 * media item's episodes, and clicking one of them moves the pager to the matching page. setAdapter
 * must run before any selection method, because those read the stored adapter.
 */
package me.narr8.extended.views.viewpager;

import android.content.Context;
import android.graphics.Point;
import android.graphics.drawable.StateListDrawable;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ViewFlipper;

import me.narr8.adapters.CatalogAdapter;
import me.narr8.adapters.GalleryAdapter;
import me.narr8.android.catalog.CatalogListeners;
import me.narr8.android.catalog.CatalogUtils;
import me.narr8.android.dev.R;
import me.narr8.android.fragment.GlobalMode;
import me.narr8.extended.classes.ExActivity;
import me.narr8.extended.views.episodeslider.AbstractSlider;
import me.narr8.extended.views.stickygridheaders.ScrollDisabledStickyGridHeadersGridView;
import me.narr8.extended.views.stickygridheaders.StickyGridHeadersGridView;
import me.narr8.models.Episode;
import me.narr8.models.NarrMedia;
import me.narr8.models.Serial;
import me.narr8.utils.Constants;
import me.narr8.utils.IGetObjectController;
import me.narr8.utils.Utils;

public class PageContainer extends ViewFlipper implements ViewPager.OnPageChangeListener, View.OnTouchListener, View.OnClickListener
{
	/**
	 * Grid built by setItemsContainer; it stays null until then, and always on phones, where that
	 * method returns early.
	 */
	public StickyGridHeadersGridView episodes;

	/**
	 * Pixel height of one catalog row, measured with no size limits in setItemsContainer; zero
	 * until that runs.
	 */
	public int episodeItemHeight;

	/**
	 * Pager looked up in onFinishInflate; it stays null in edit mode, and every method that uses
	 * it expects a real inflated layout.
	 */
	public ViewPager mPager;

	/**
	 * Half the view's width and height, refreshed in onSizeChanged; every forwarded touch is
	 * shifted towards this point.
	 */
	private Point		mCenter				= new Point();

	/**
	 * Position of the latest ACTION_DOWN; used for the shift and to decide whether the gesture
	 * began below the pager.
	 */
	private Point		mInitialTouch		= new Point();

	private Point		mCurrentTouch		= new Point();

	private GalleryAdapter adapter;

	private OnPageSelectedListener pageSelectedExtraListener;


	private boolean		pagerMode	= true;

	/**
	 * Gap in pixels between neighbouring pager pages.
	 */
	public static final int ELEMENT_MARGIN	= 20;
	
	
	public PageContainer(Context context)
	{
		super(context);
	}

	public PageContainer(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	/**
	 * Runs after the children are inflated, so findViewById can find the pager here.
	 */
	public void onFinishInflate()
	{
		initializeStartState();
	}

	private void initializeStartState()
	{
		// The layout editor skips the lookup, which leaves mPager null.
		if (!isInEditMode())
		{
			mPager = (ViewPager) findViewById(R.id.pager);
			mPager.setPageMargin(ELEMENT_MARGIN);
			mPager.setOverScrollMode(OVER_SCROLL_NEVER);
			mPager.setOnPageChangeListener(this);
			// ll_wrapper2 is optional in the layout, so the background fix only runs when that
			// view exists.
			if (findViewById(R.id.ll_wrapper2) != null)
			{
				Utils.fixBackgroundRepeat(findViewById(R.id.ll_wrapper2));
			}
		}
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh)
	{
		mCenter.x = w / 2;
		mCenter.y = h / 2;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev)
	{
		// Only ACTION_DOWN sets the start point, so the offset stays the same for every later
		// event of the same gesture.
		switch (ev.getAction())
		{
			case MotionEvent.ACTION_DOWN:
				mInitialTouch.x = (int) ev.getX();
				mInitialTouch.y = (int) ev.getY();
				break;

			default:
				break;
		}
		mCurrentTouch.x = (int) ev.getX();
		mCurrentTouch.y = (int) ev.getY();
		// shift the gesture so it starts at the view center before forwarding it to the pager
		ev.offsetLocation(mCenter.x - mInitialTouch.x, mCenter.y - mInitialTouch.y);
		// Example: a 400x300 view has its centre at (200,150), and a down at (50,80) gives an
		// offset of (150,70), so a move to (90,80) reaches the pager as (240,150). Gestures that
		// begin below the pager's measured height bypass the pager. Otherwise the flipper's
		// handler runs only if the pager returns true, because && short-circuits.
		return (mInitialTouch.y > mPager.getMeasuredHeight() ? super.onTouchEvent(ev)
				: (mPager.dispatchTouchEvent(ev) && super.onTouchEvent(ev)));
	}

	/**
	 * The adapter is kept here as well, for the bounds check in setSelection and the scans by item
	 * type.
	 */
	public void setAdapter(GalleryAdapter adapter)
	{
		mPager.setAdapter(adapter);
		this.adapter = adapter;
	}

	public void setItemsContainer(final NarrMedia narrMedia)
	{
		// Phones get no episodes grid, so episodes and episodeItemHeight keep their earlier
		// values.
		final boolean isPhone = Constants.DeviceType.PHONE.isCurrentDeviceType();
		if (isPhone)
			return;
		
		CatalogAdapter episodesAdapter = IGetObjectController.getInstance().getItemsBottomContainer(narrMedia);
		episodesAdapter.onViewAction = (CatalogListeners.getInstance(GlobalMode.getCatalog().interfaceController).onCatalogAdapterViewClick);

		episodesAdapter.onWrapperAction = new CatalogUtils.OnAbstractItemActionListener()
		{
			@Override
			public void onItemAction(Object object)
			{
				// Maps the clicked episode to a pager page; for any other kind of object or media
				// it stays 0, the first page.
				int position = 0;
				if (narrMedia instanceof Serial && object instanceof Episode)
				{
					Episode episode = (Episode) object;
					Serial serial = episode.getSerial();
					// indexOf gives -1 for an episode that is not in the list, and setSelection
					// ignores that value unless the one-page shift below raises it to 0.
					position = serial.getEpisodes().indexOf(episode);
					// With this shift, the third episode (index 2) of a non-fake serial selects
					// page 3 rather than page 2.
					if (!serial.isFake() && !Constants.isCurrentAppType(Constants.AppType.KIDS_RIPOL_LISTEN) && !Constants.DeviceType.PHONE.isCurrentDeviceType())
						position += 1;
				}
				else if (narrMedia instanceof me.narr8.models.Package && object instanceof Episode)
				{
					final me.narr8.models.Package pack = (me.narr8.models.Package) narrMedia;
					Episode episode = (Episode) object;
					position = (pack.getEpisodes().indexOf(episode));
					// Packages get the same one-page shift under the same app and device checks,
					// with no fake check.
					if (!Constants.isCurrentAppType(Constants.AppType.KIDS_RIPOL_LISTEN) && !Constants.DeviceType.PHONE.isCurrentDeviceType())
						position += 1;

				}
				
				PageContainer.this.setSelection(position);
			}
		};

		// For the kids app types, each item's cover comes straight from getCoverURL.
		if(Constants.isCurrentAppType(Constants.AppType.KIDS_RIPOL, 
										Constants.AppType.KIDS_DISNEY,
										Constants.AppType.KIDS_RIPOL_LISTEN)){
			episodesAdapter.setCustomCoverGetter(new CatalogAdapter.IGetCoverUrl() {
				
				@Override
				public String getUrl(NarrMedia object) {
					return object.getCoverURL();
				}
			});
		}
		
		StickyGridHeadersGridView grid_episodes = new ScrollDisabledStickyGridHeadersGridView(ExActivity.lastActivity);
		ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		grid_episodes.setLayoutParams(layoutParams);

		grid_episodes.setOverScrollMode(OVER_SCROLL_NEVER);

		// An empty StateListDrawable as the selector means pressed or selected items draw no
		// highlight.
		StateListDrawable d = new StateListDrawable();
		grid_episodes.setSelector(d);

		episodes = grid_episodes;
		// This row is inflated only to be measured and is never added to the grid.
		View v = View.inflate(getContext(), R.layout.catalog_row_view, null);
		FrameLayout f = new FrameLayout(getContext());
		f.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		f.addView(v);
		
		// The cover heights are set before measuring so that episodeItemHeight includes them;
		// either view may be missing from the row layout.
		if(Constants.isCurrentAppType(Constants.AppType.KIDS_RIPOL, Constants.AppType.KIDS_RIPOL_LISTEN, Constants.AppType.KIDS_DISNEY)){
			View border = ((View) v.findViewById(R.id.img_border));
			View wrapper = ((View) v.findViewById(R.id.rl_wrapper));
			if(border != null)
				border.getLayoutParams().height = v.getResources().getDimensionPixelOffset(R.dimen.cover_height_medium_ripol);
			if(wrapper != null)
				wrapper.getLayoutParams().height = v.getResources().getDimensionPixelOffset(R.dimen.cover_height_medium_ripol);
		}
		
		// UNSPECIFIED in both directions lets the row take its natural size.
		v.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		episodeItemHeight = v.getMeasuredHeight();

		grid_episodes.setAdapter(episodesAdapter);
		episodesAdapter.notifyDataSetChanged();
	}

	/**
	 * Ignores n outside 0..count-1, so with 5 items only 0 to 4 are accepted. After moving, it
	 * clears the slider found on the pager's current page.
	 */
	public void setSelection(int n)
	{

		if (n < 0 || n > getAdapter().getCount() - 1)
			return;

		mPager.setCurrentItem(n);
		if (getCurrentView() != null && getCurrentView() instanceof AbstractSlider)
			((AbstractSlider) getCurrentView()).clearState();
	}

	public void setPageSelectedExtraListener(OnPageSelectedListener pageSelectedExtraListener)
	{
		this.pageSelectedExtraListener = pageSelectedExtraListener;
	}

	public int getCurrentItemPosition()
	{
		return mPager.getCurrentItem();
	}

	/**
	 * Selects the first adapter position that holds an Episode; does nothing if there is none.
	 */
	public void setFirstEpisodePosition()
	{

		for (int i = 0; i < adapter.getCount(); i++)
		{
			Object o = adapter.getItem(i);
			if (o instanceof Episode)
			{
				setSelection(i);
				break;
			}
		}
	}

	/**
	 * Returns the flipper's nth child view, not the pager's page; negative n gives null.
	 */
	public Object getItemAtPosition(int n)
	{
		return n < 0 ? null : getChildAt(n);
	}

	/**
	 * Selects the first position that holds a Serial or a Package; does nothing if there is none.
	 */
	public void setSerialPosition()
	{
		for (int i = 0; i < adapter.getCount(); i++)
		{
			Object o = adapter.getItem(i);
			if (o instanceof Serial || o instanceof me.narr8.models.Package)
			{
				setSelection(i);
				break;
			}
		}
	}

	public GalleryAdapter getAdapter()
	{
		return adapter;
	}

	@Override
	public void onPageScrollStateChanged(int state)
	{
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
	{
	}
 
	@Override
	public void onPageSelected(int position)
	{
		if (pageSelectedExtraListener != null)
			pageSelectedExtraListener.onPageSelected(position);
	}

	/**
	 * Acts only when position is the pager's current page: it resets the slider, rebuilds its
	 * episodes view and then reports a title update. Any exception is caught and dropped, so
	 * callers never see one.
	 */
	public void onItemSelected(int position)
	{
		try
		{
			if (position == getCurrentItemPosition())
			{
				if( getCurrentView() instanceof  AbstractSlider)
				{
					((AbstractSlider) getCurrentView()).clearState();
					((AbstractSlider) getCurrentView()).addEpisodesView();
				}

				if (pageSelectedExtraListener != null)
				{
					pageSelectedExtraListener.onTitleUpdated(position);
				}
			}
		}
		catch (Exception e)
		{
		}
	}

	public static interface OnPageSelectedListener
	{
		public void onPageSelected(int position);
		public void onTitleUpdated(int position);
	}

	/**
	 * Finds the page whose tag equals the boxed current index, so pages must be tagged with their
	 * Integer position; returns null in edit mode or when no view carries that tag.
	 */
	public View getCurrentView()
	{
		return isInEditMode() ? null : mPager.findViewWithTag(mPager.getCurrentItem());
	}

	public boolean isNext()
	{
		// Returns the opposite of pagerMode, which starts as true.
		return pagerMode ? false : true;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event)
	{
		// Touches from views this listener is attached to go to the flipper's own handler, without
		// the shift and without the pager.
		return super.onTouchEvent(event);
	}

	@Override
	public void onClick(View v)
	{

	}
}
