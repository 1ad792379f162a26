/*
 * Builds the shelf screen for one serial as a single vertical list row that stacks a header and a
 * grid of episode covers. initializeSections fills the sections map from the banners and from the
 * episodes sorted by episode number, and drops any section that ends up empty. getView passes each
 * section, with its cached view, to inflateView and keeps each new unattached view in
 * sectionViews. The cover grid is split into horizontal rows whose size comes from
 * calculateCoverColumns, which needs coverWidth from the constructor and reads the layout of
 * ExActivity.lastActivity.
 */
package me.narr8.adapters;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;

import me.narr8.adapters.banners.BannersAdapter;
import me.narr8.android.dev.R;
import me.narr8.extended.classes.ExActivity;
import me.narr8.models.Banner;
import me.narr8.models.Episode;
import me.narr8.models.PartnersApp;
import me.narr8.models.Serial;
import me.narr8.utils.Constants;

// Adapter to display serial episodes preview
public class SerialShelfAdapter extends ShelfAdapter {
	/**
	 * Width in pixels of one cover slot, including its margin; calculateCoverColumns divides by
	 * it.
	 */
	private int coverWidth = 0;
	/**
	 * Covers per grid row; while it is zero, inflateContainer builds no rows.
	 */
	private int coverColumns = 0;
	/**
	 * Equal gap in pixels that is left over for each column, used as each cover's left and bottom
	 * margin.
	 */
	private int coverPadding = 0;

	public SerialShelfAdapter(Activity context, Collection<Serial> serialList, Collection<Episode> episodes,
			Collection<Banner> banners, Collection<PartnersApp> partners) {
		super(context, null, serialList, episodes, banners, partners);

		// get cover_row_view width
		if (Constants.DeviceType.TABLET.isCurrentDeviceType()) {
			// Simple calc for tablet, add margins manually
			coverWidth = getDimen(R.dimen.cover_width_medium) + getDimen(R.dimen.padding_medium);
		} else {
			// measure view
			View nullView = View.inflate(context, R.layout.cover_row_view, null);
			// measure(0, 0) passes UNSPECIFIED measure specs, so the detached wrapper reports its
			// natural width without a parent.
			nullView.findViewById(R.id.rl_cover_wrapper).measure(0, 0);
			coverWidth = nullView.findViewById(R.id.rl_cover_wrapper).getMeasuredWidth();
		}
	}

	@Override
	protected int getTemplateId(Sections secId) {
		int templateId = 0;
		switch (secId) {
			case Featured:
				templateId = R.layout.catalog_header_view;
				break;
			default:
				templateId = R.layout.shelf_row_view_serial;
		}
		return templateId;
	}

	@Override
	protected View inflateRow(View view, Sections secId, int templateId) {
		ArrayList<Object> secObj = sections.get(secId);
		View rowView = view;
		// Inflate the row according to the template id
		if (templateId == R.layout.catalog_header_view) {
			// With no episodes there is no serial for the header, so the header view is hidden
			// instead.
			if (episodes.size() > 0) {
				CatalogAdapter.inflateSerialheader(rowView, episodes.get(0).getSerial(), onClick);
			} else {
				rowView.setVisibility(View.GONE);
			}
		} else if (templateId == R.layout.shelf_row_view_serial) {
			// The row container takes no focus or clicks, so only the individual covers react to
			// taps.
			rowView.setFocusable(false);
			rowView.setOnClickListener(null);
			inflateContainer(ExActivity.lastActivity, rowView, secObj);
		}
		return rowView;
	}

    @Override
	public View getView(int position, View rowView, ViewGroup parent) {
		// Init rowView object if null
		if (rowView == null) {
			rowView = new LinearLayout(parent.getContext());
			rowView.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
			((LinearLayout) rowView).setOrientation(LinearLayout.VERTICAL);
		}

        // clear created views cache if sections's count is changed
        if (sections.size() != sectionViews.size()) {
        	sectionViews.clear();
        }

        for (Sections sec : sections.keySet()) {
    	    // Inflate the view and add it
        	View inflatedView = inflateView(sectionViews.get(sec), sec, getTemplateId(sec));
    	    // A cached view that is already attached has a parent and is not added again, because
    	    // addView refuses a view that already has a parent.
    	    if (inflatedView != null && inflatedView.getParent() == null) {
    	    	((LinearLayout) rowView).addView(inflatedView);
    	    	sectionViews.put(sec, inflatedView);
    	    }
		}
		return rowView;
	}

	@Override
	public void setBannerList(Collection<Banner> bannerList) {
		banners.clear();
		// Only the first banner in iteration order is kept.
		if (bannerList.size() > 0) {
			banners.add((Banner) bannerList.toArray()[0]);
		}
	}

	@Override
	public void notifyDataSetChanged() {
		super.notifyDataSetChanged();
	}

	@Override
	protected void initializeSections() {
		sections.clear();

        for (Sections secId:Sections.values()) {
        	ArrayList<Object> section = new ArrayList<Object>();
        	switch(secId) {
        	case Featured:
				section.addAll(banners);
        		break;
        	case NewestSeries:
    			fillLastNEpisodes(episodes, section);
	        	break;
        	default:
        		break;
        	}

        	// Empty sections are left out of the map, so getView renders nothing for them.
        	if (section.size() > 0) {
        		sections.put(secId, section);
        	}
        }
	}

	// Fill destination arrayList with all episodes sorted by episode number
	@Override
	protected void fillLastNEpisodes(ArrayList<Episode> source, ArrayList<Object> destination) {
		// The sort runs on a copy, so the order of the source list stays unchanged.
		ArrayList<Episode> listEpisodes = new ArrayList<Episode>();
		listEpisodes.addAll(source);
		Collections.sort(listEpisodes, new Comparator<Episode>() {
			@Override
			public int compare(Episode object1, Episode object2) {
				return object1.getEpisodeNumber().compareTo(object2.getEpisodeNumber());
			}
		});

		for (Episode episode : listEpisodes) {
			destination.add(episode);
		}
	}

    @Override
	protected BannersAdapter getBannerAdapter() {
		// No banners adapter here
		return null;
	}

	private void inflateContainer(Context ctx, View rowView, ArrayList<Object> seriesList) {
		calculateCoverColumns();

		LinearLayout ll = (LinearLayout) rowView.findViewById(R.id.ll_container);
		int idx = 0;
		// Example: 7 episodes and 3 columns give i = 0, 3, 6, which is three rows with one cover
		// in the last, and idx ends at 3.
		for (int i = 0; coverColumns > 0 && i < seriesList.size(); i += coverColumns) {
			LinearLayout ll_row = (LinearLayout) ll.getChildAt(idx);
			if (ll_row == null) {
				ll_row = new LinearLayout(ctx);
				LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				ll_row.setLayoutParams(lp);
				ll.addView(ll_row);
			}

			inflateRow(ll_row, seriesList, i);
			idx++;
		}

		// Trim ll if children length changed
		if (ll.getChildCount() - idx > 0) {
			// Removes rows left over from an earlier, longer list, so that only idx rows remain.
			ll.removeViewsInLayout(idx, ll.getChildCount() - idx);
		}
	}

	private void inflateRow(ViewGroup ll_row, ArrayList<Object> seriesList, int idx) {
		View cover = null;
		// Number of items still left from idx onward; slots at or beyond it get no new cover.
		int size = seriesList.size() - idx;
		// The row is emptied first, so getChildAt returns null and each cover is inflated again
		// and added.
		ll_row.removeAllViewsInLayout();

		for (int i = 0; i < coverColumns; i++) {
			cover = ll_row.getChildAt(i);
			boolean flAdd = (cover == null);
			if (size <= i) {
				if (cover != null) {
					cover.setVisibility(View.INVISIBLE);
				}
			} else {
    			final LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
    			lp.setMargins(coverPadding, 0, 0, coverPadding);
    			// Inflate the cover view and fill it with the item
				cover = inflate(cover, R.layout.shelf_item_view);
				CoverAdapter.inflateSerialShelfItemView(cover, seriesList.get(i + idx), null);
				cover.setLayoutParams(lp);
				cover.setVisibility(View.VISIBLE);
				cover.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						if (onClick != null) {
							// Reports the tag of the tapped cover view to the shared item
							// listener, if one is set.
							onClick.onItemAction(view.getTag());
						}
					}
				});

				if (flAdd) {
    				ll_row.addView(cover);
				}
			}
		}
	}

	// Calculate number of columns and horizontal padding
	private void calculateCoverColumns() {
		// Without the menu view, columns and padding keep their previous values, which start at
		// zero.
		if (ExActivity.lastActivity.findViewById(R.id.il_menu_main) != null) {
			FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams)
					ExActivity.lastActivity.findViewById(R.id.il_menu_main).getLayoutParams();

			int width;

			if (Constants.DeviceType.TABLET.isCurrentDeviceType()) {
				width = Constants.SCREEN_WIDTH;
			}
			else {
				// Example: height 1920, width 1080 and rightMargin 200 give 1920 - 880 = 1040
				// pixels.
				width = Constants.SCREEN_HEIGHT - (Constants.SCREEN_WIDTH - lp.rightMargin);
			}

			// Example: width 1000 and coverWidth 300 give 3 columns, and the padding is (1000 -
			// 900) / 4 = 25.
			coverColumns = width / coverWidth;
			coverPadding = (width - coverColumns * coverWidth) / (coverColumns + 1);
		}
	}
}
