/*
 * Holds a list of banners and turns them into pages for a ViewPager. Pager positions are mapped
 * back onto the list with a modulo, so three or more banners repeat over a very large page count.
 * Each page is inflated from the subclass's template and sized from the screen width, and the
 * subclass fills it in through initBannerWrapper. The static inflateBanners attaches an adapter to
 * a pager inside a given view, starts on the middle page, and keeps a row of dots in step with the
 * selected banner.
 */
package me.narr8.adapters.banners;

import android.os.Build;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.HashMap;

import me.narr8.adapters.ShelfTabletAdapter;
import me.narr8.android.catalog.CatalogUtils;
import me.narr8.android.dev.R;
import me.narr8.models.Banner;
import me.narr8.utils.Constants;
import me.narr8.utils.DotsCounter;

public abstract class BannersAdapter extends PagerAdapter {
	protected ArrayList<Banner> banners = new ArrayList<Banner>();
	/**
	 * Forwards the clicked view's tag, which instantiateItem sets to that page's Banner, to the
	 * registered listener. Clicks are ignored until setOnBannersClick has supplied a listener.
	 */
	protected View.OnClickListener onBannerViewClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (onBannersClick == null || v == null)
				return;
			onBannersClick.onItemAction(v.getTag());
		}
	};

	public int getItemWidth() {
		// A page is three fifths of the screen width; getMarginWidth gives one fifth, so one page
		// plus two margins fills the width exactly.
		return Constants.SCREEN_WIDTH * 3 / 5;
	}

	public int getMarginWidth() {
		return Constants.SCREEN_WIDTH / 5;
	}

	public int getItemHeigth() {
		// Keeps a 764:265 width-to-height ratio in integer maths; for example, a width of 600
		// gives 600*265/764 = 208.
		return getItemWidth() * 265 / 764;
	}

	private CatalogUtils.OnAbstractItemActionListener onBannersClick;

	public abstract int getTemplateId();

	public void setOnBannersClick(CatalogUtils.OnAbstractItemActionListener onBannersClick) {
		this.onBannersClick = onBannersClick;
	}

	public ArrayList<Banner> getBanners() {
		return this.banners;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		final Banner item = getItem(position);
		// fetchFromCache removes the entry it returns, so a cached view is handed out at most
		// once.
		View inView = fetchFromCache(item);
		if (inView == null) {
			inView = ShelfTabletAdapter.inflate(null, this.getTemplateId());
			inView.setTag(item);
			// The view id is the raw pager position, not the index into the banner list.
			inView.setId(position);
			inView.setLayoutParams(new RelativeLayout.LayoutParams(getItemWidth(), getItemHeigth()));
			this.initBannerWrapper(inView, item);
            if (inView.getParent() == null)
			    container.addView(inView,0);
		} else {
			container.addView(inView,0);
		}
		return inView;
	}

	public abstract void initBannerWrapper(View inView, Banner item);

	@Override
	public void destroyItem(ViewGroup container, int position, Object view) {
		container.removeView((View) view);
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view.equals(object);
	}

	@Override
	public void restoreState(Parcelable state, ClassLoader loader) {
	}

	@Override
	public Parcelable saveState() {
		return null;
	}

	// With three or more banners a large page count lets the pager scroll as if endless
	@Override
	public int getCount() {
		return this.banners.size() < 3 ? this.banners.size() : 30000;
	}

	public Banner getItem(int position) {
		if (this.banners.size() == 0)
			return null;
		// Wraps large pager positions onto the list; with 4 banners, position 15000 gives 15000 %
		// 4 = 0. An empty list returns null.
		int i = position >= banners.size() ? position % banners.size() : position;
		Banner res = this.banners.get(i);
		return res;
	}

	public void setBanners(ArrayList<Banner> banners) {
		// Copies into the adapter's own list, so later changes to the caller's list have no effect
		// until setBanners is called again; the notify makes the pager re-read getCount.
		this.banners.clear();
		this.banners.addAll(banners);
		this.notifyDataSetChanged();
	}

	/**
	 * Soft references let the garbage collector drop cached page views under memory pressure.
	 * Lookups rely on Banner's equals and hashCode.
	 */
	protected HashMap<Banner, SoftReference<View>> pageCache = new HashMap<Banner, SoftReference<View>>();

	protected View fetchFromCache(Banner item) {
		SoftReference<View> reference = pageCache.remove(item);
		return reference == null ? null : reference.get();
	}

	protected void addToCache(Banner banner, View view) {
		if (banner == null)
			return;
		pageCache.put(banner, new SoftReference<View>(view));
	}

	public static void inflateBanners(final Adapter adapter, final BannersAdapter bannerAdapter, final View inView, DotsCounter.ICountUpdater onBannerCountUpdate) {
		ViewPager coverFlow = (ViewPager) inView.findViewById(R.id.banners);
        // Below KitKat the pager is drawn with a software layer.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            coverFlow.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }
		coverFlow.setAdapter(bannerAdapter);
		if (bannerAdapter.getCount()>1) {
			// Starts in the middle so the user can scroll both ways: with 3 or more banners that
			// is page 15000, and with exactly 2 banners it is page 1.
			coverFlow.setCurrentItem(bannerAdapter.getCount() / 2);
		}
		if (inView.findViewById(R.id.gradient) != null) {
			inView.findViewById(R.id.gradient).setVisibility(bannerAdapter.getCount()>0?View.VISIBLE :View.INVISIBLE);
		}
		if (inView.findViewById(R.id.img_sep) != null) {
			inView.findViewById(R.id.img_sep).setVisibility(bannerAdapter.getCount()>0?View.VISIBLE :View.INVISIBLE);
		}
		if (bannerAdapter.getBanners() != null && bannerAdapter.getBanners().size()>0) {
			// The dot counter gets the banner count, or 0 when there is only one banner, so no
			// dots show for a single page.
			onBannerCountUpdate.onCountUpdated(bannerAdapter.getBanners().size()>1?bannerAdapter.getBanners().size()  : 0);
			// Matches the first selected dot to the middle page; with 3 banners 15000 % 3 = 0, and
			// with 2 banners (count 2) 1 % 2 = 1.
			int pos = bannerAdapter.getCount() / 2 % bannerAdapter.getBanners().size();

			DotsCounter.setSelectedDotPosition(pos,(LinearLayout)inView.findViewById(R.id.banner_counter));

			coverFlow.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
				@Override
				public void onPageScrolled(int i, float v, int i1) {

				}

				@Override
				public void onPageSelected(int page) {
					// Maps the absolute pager page back to a banner index, the same way getItem
					// does, so the dot and the page stay in step.
					int position = page % bannerAdapter.getBanners().size();
					DotsCounter.setSelectedDotPosition(position,(LinearLayout)inView.findViewById(R.id.banner_counter));
				}

				@Override
				public void onPageScrollStateChanged(int i) {

				}
			});

			View sep = inView.findViewById(R.id.img_sep);
			if (sep != null ) {	
				// The separator's final visibility depends on the other adapter's count, which
				// overrides the value set from this adapter earlier.
				sep.setVisibility(adapter.getCount() <= 1 ? View.INVISIBLE : View.VISIBLE);
			}
		}
	}
}
