/*
 * Turns catalog sections into tablet row views. getTemplateId picks a layout for each section, and
 * fillSection fills the sections. When serials exist, fillSection also adds a divider section
 * holding one randomly picked serial, and inflateRow binds each layout. Divider rows are built by
 * MySerialsTabletAdapter's static helpers, with a click listener and expanded-state callbacks that
 * work over this adapter's expandedSerials list. Shelf rows hold a horizontal TwoWayView whose
 * CatalogAdapter is created once per view and given new data on every bind. Episode state and
 * progress callbacks go through the observer handed to the view cache, which re-applies a serial
 * row's expanded state.
 */
package me.narr8.adapters;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collection;

import me.narr8.adapters.shelf.ShelfItem;
import me.narr8.android.catalog.CatalogListeners;
import me.narr8.android.dev.R;
import me.narr8.extended.views.TwoWayView;
import me.narr8.extended.views.viewpager.FancyPager;
import me.narr8.http.AsyncHttpRequest;
import me.narr8.models.Banner;
import me.narr8.models.Episode;
import me.narr8.models.NarrMedia;
import me.narr8.models.PartnersApp;
import me.narr8.models.Serial;
import me.narr8.utils.Constants;
import me.narr8.utils.Narr8Utils;
import me.narr8.utils.Utils;

import org.json.JSONObject;

public abstract class ShelfTabletAdapter extends ShelfAdapter {

	
	public CatalogListeners catalogListeners;
	public CategoriesAdapter categoriesAdapter;
	private MySerialsTabletAdapter.OnSerialClickListener onSerialClick = null;
	/**
	 * Which serials are expanded is kept only as serial ids in expandedSerials. That list is read
	 * when these callbacks run, not when this object is built, so declaring it further down is
	 * fine.
	 */
	private MySerialsTabletAdapter.IGetExpandedState isExpanded = new MySerialsTabletAdapter.IGetExpandedState() {
		
		@Override
		public void removeExpanded(String serialId) {
			expandedSerials.remove(serialId);
			
		}
		
		@Override
		public boolean isExpanded(String serialId) {
			return expandedSerials.contains(serialId);
		}
		
		@Override
		public void clearExpanded() {
			expandedSerials.clear();
		}
		
		@Override
		public void addExpanded(String serialId) {
			expandedSerials.add(serialId);
		}
	};
	/**
	 * Field initializers run in textual order, so isExpanded must stay above this line. Otherwise
	 * the getter would be built with null.
	 */
	private MySerialsTabletAdapter.SerialsEpButtonGetter episodeButtonParamsGetter = new MySerialsTabletAdapter.SerialsEpButtonGetter(isExpanded);


	private ArrayList<String> expandedSerials = new ArrayList<String>();

	
	/**
	 * Built with a null argument. Its episodeObserver is set in the constructor.
	 */
	private EpisodesViewChache viewChache = new EpisodesViewChache(null);

	
	/**
	 * Handles the delete button of a serial row. It toggles the subscription of the Serial in the
	 * view's tag and keeps the button disabled while the request runs. It re-enables the button on
	 * any response and refreshes the shelf only on success.
	 */
	private View.OnClickListener onSubscribe = new View.OnClickListener() {
		
		private void deleteSerial(final View v,final Serial serial) {
			
			
			Narr8Utils.toggleSerialSubscribe(serial, null,new AsyncHttpRequest.HttpJSONResponseWithPreAction() {
				
				@Override
				public void onResponse(boolean succesfull, JSONObject response) {
					v.setEnabled(true);
					
					if(succesfull) notifyDataSetUpdated();
				}
				
				@Override
				public void onPreAction() {
					v.setEnabled(false);
					
					
				}
			});
			
			
		}
		
		@Override
		public void onClick(View v) {
			Object item = v.getTag();
			// Any tag that is not a Serial is ignored, and that includes null.
			if (item == null || !(item instanceof Serial)) return;

			deleteSerial(v, (Serial)item);
		}
	};
	/**
	 * Ids of serials already shown in divider rows, so repeated picks avoid them. It is created
	 * lazily and emptied on every data notification.
	 */
	private ArrayList<String> serialDividersIds;

	
	public ShelfTabletAdapter(Activity act,
			Collection<me.narr8.models.Package> packages,
			Collection<Serial> serials, Collection<Episode> episodes,
			Collection<Banner> banners, Collection<PartnersApp> partnerApps
			) 
	{
		super(act, packages, serials, episodes, banners,partnerApps );
		// Instance field initializers run right after super returns, so episodeObserver is already
		// set here.
		viewChache.episodeObserver = episodeObserver;
	}

	
	@Override
	protected View inflateRow(View v, final Sections section, int template_id) {

		if (template_id == R.layout.myserials_row_view) {

			ArrayList<Object> data;
			Serial serial = null;
			if (onSerialClick == null) {
				// Built lazily on the first serial row. catalogListeners is a public field, so it
				// must be set before such a row binds, or reading onEpisodeClick throws.
				onSerialClick = new MySerialsTabletAdapter.OnSerialClickListener(catalogListeners.onEpisodeClick, isExpanded, episodeButtonParamsGetter);
				onSerialClick.onDelelete = onSubscribe;
			}
			// CustomDivider draws a new serial on every bind. With no serials the index in
			// getDividerSection becomes -1, get throws, and the row is returned as null.
			if (section == Sections.CustomDivider) {
				try {
					data = getDividerSection();
					serial = (Serial) data.get(0);
				} catch (Exception ex) {
					v = null;
					return v;
				}
			} else {
				data = sections.get(section);
				serial = (Serial) data.get(0);
			}
			me.narr8.adapters.MySerialsTabletAdapter.initViews(v, onSerialClick);

			me.narr8.adapters.MySerialsTabletAdapter.inflateSerialView(v, serial, isExpanded, episodeButtonParamsGetter);
			// Non-kids app types register the row with the view cache, keyed to the episode stored
			// on the next-episode button, and hide the bottom border. The kids types instead hide
			// the collapse and next-episode controls and stretch the bottom block to full width.
			if (!Constants.AppType.KIDS_DISNEY.isCurrentAppType() && !Constants.AppType.KIDS_RIPOL.isCurrentAppType()) {
				View nextEpisodeButton = v.findViewById(R.id.btn_nextEpisode);
				Episode lastEp = (Episode) nextEpisodeButton.getTag();
				viewChache.onGetView.onGetCoverView(v, lastEp);
				if (v.findViewById(R.id.rl_bottom_border) != null) {
					v.findViewById(R.id.rl_bottom_border).setVisibility(View.GONE);
				}
			} else {
				v.findViewById(R.id.img_collapse).setVisibility(View.INVISIBLE);
				v.findViewById(R.id.rl_bottom).setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
				v.findViewById(R.id.rl_nextEpisode).setVisibility(View.GONE);
				v.findViewById(R.id.btn_nextEpisode).setVisibility(View.GONE);
			}

		} else if (template_id == R.layout.categories_row_view) {
			TwoWayView allBooks = (TwoWayView) v.findViewById(R.id.hlist_categories);

			allBooks.setAdapter(categoriesAdapter);
			// A null categoriesAdapter hides the row instead of failing.
			v.setVisibility(categoriesAdapter != null ? View.VISIBLE : View.GONE);

			if (categoriesAdapter != null) {
				// The list is as tall as the adapter's size plus padding above and below. For
				// example, 120 + 2 * 8 gives 136.
				allBooks.getLayoutParams().height = categoriesAdapter.getSize() + getDimen(R.dimen.padding_space) * 2;
			}
		} else if (template_id == R.layout.shelf_row_view) {
			v.findViewById(R.id.btn_showAll).setTag(section);
			v.findViewById(R.id.btn_showAll).setOnClickListener(onShowAllClick);

			ArrayList<Object> items = new ArrayList<Object>();
			// Only the listed sections copy their items. Any other section gets an empty shelf.
			switch (section){
			case ForUnauthorized:
			case NewestSeries:
			case NewestBooks:	
				for(Object o : sections.get(section))
				{
					items.add(o);
				}
				break;
				
			case Packages:
				for(Object o : sections.get(section))
				{
					items.add(o);
				}
				break;
				
				
			case Serials:	
				for(Object o : sections.get(section))
				{
					items.add(o);
				}
				break;
				
			default:				
				break;
			}



			setVisibility(v, R.id.img_shadow, View.GONE);
			String title = getString(section.getTitleStringId());
			title = Utils.capitalize(title);
			inflateShelfList(v, title, items);

		}
		else if (template_id == R.layout.banners_coverflow)
		{
			FancyPager fcf = (FancyPager) v.findViewById(R.id.fcf_banners);
			fcf.setUseRortateTransformation(!Constants.AppType.KIDS_DISNEY.isCurrentAppType() && !Constants.AppType.KIDS_RIPOL.isCurrentAppType());
			fcf.setAdapter(bannerAdapter);
			// The page margin is negative, so neighbouring banners are pulled inward. For example,
			// a margin width of 20 gives (int) 44.0, which becomes -44.
			fcf.setPageMargin((int)(bannerAdapter.getMarginWidth() * 2.2f) * -1);
			fcf.setWrapperWidth(bannerAdapter.getItemWidth());
			// With more than one banner the pager starts at the middle of the adapter. For
			// example, a count of 100 selects page 50.
			if (banners.size() > 1)
				fcf.setSelection(bannerAdapter.getCount() / 2);


			fcf.setOnWrapperClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Object obj =  null;
					try {
						obj = v.getTag();
					} catch (Exception ex) {
						return;
					}
					
					onBannersClick.onItemAction(obj);
					
				}
			});
		}
		else 
		{
			v = super.inflateRow(v, section, template_id);
		}

		return v;
	}
	
	@Override
	protected View inflateShelfRow(View v, ShelfItem item, int template_id) 
	{

		ArrayList<NarrMedia> itms = item.getItems();
		// A shelf item with no media produces no row, and null is returned.
		if (itms == null || itms.size() == 0) {
			return null;
		}

		v = inflate(v, template_id);
		v.setTag(item);
		
		setVisibility(v, R.id.btn_showAll, View.GONE);
		setVisibility(v, R.id.img_shadow, View.GONE);

		inflateShelfList(v, item.getTitle(), new ArrayList<Object>(item.getItems()));
		return v;
	}

	@Override
	protected void inflateShelfList(View v, String title, ArrayList<Object> items) {

		((TextView) v.findViewById(R.id.lbl_category)).setText(title);
		TwoWayView allBooks = (TwoWayView) v.findViewById(R.id.hlist_shelf);
		
		
		
		CatalogAdapter adapter = null;
		// A recycled view keeps its adapter, so listeners and settings are applied only once. Only
		// the data is replaced on each bind.
		if (allBooks.getAdapter() != null)
		{ 
			adapter = (CatalogAdapter) allBooks.getAdapter();
		}
		else
		{
			adapter = new CatalogAdapter("featured", null, CatalogAdapter.FilterType.ALL);
			
			 adapter.onViewAction = catalogListeners.onCatalogAdapterViewClick;
			 adapter.onWrapperAction = catalogListeners.onCatalogAdapterBgClick;
			 adapter.template_id = R.layout.shelf_item_view;
			 adapter.onClick = onClick;
			 adapter.flUnsorted = true;
			 adapter.setAutoFillEpisodesFromSerials(false);
			 // Every item maps to the same section, and sections are hidden. The shelf is
			 // therefore one flat, unsorted list.
			 adapter.setCustomSplitter(new CatalogAdapter.ISectionSplitter() {
					final static String s = "item";
					@Override
					public String getSection(NarrMedia item) {
						return s;
					}
				});
			 adapter.setShowSections(false);
			 // These kids app types read covers straight from each item's cover URL.
			 if (Constants.isCurrentAppType(Constants.AppType.KIDS_RIPOL, Constants.AppType.KIDS_DISNEY, Constants.AppType.KIDS_RIPOL_LISTEN))
			 {
				 adapter.setCustomCoverGetter(new me.narr8.adapters.CatalogAdapter.IGetCoverUrl() {
					
					@Override
					public String getUrl(NarrMedia item) {
						return item.getCoverURL();
					}						
				});
			 }
			allBooks.setAdapter(adapter);
		}
		adapter.setData(items);
		
	}

	@Override
	protected int getTemplateId(Sections section) {

		switch (section) {
		case ForUnauthorized:
		case NewestSeries:
		case NewestBooks:
		case Packages:				
		case Serials:
			return R.layout.shelf_row_view;
			
		case Featured:
			return R.layout.banners_coverflow;
			
			
		case SerialsDivider:
		case EpisodesDivider:
		case CustomDivider:
			return R.layout.myserials_row_view;
			
		case Categories:
			return R.layout.categories_row_view;
			
			// Any section not listed above falls back to a plain shelf row.
			default:
				return R.layout.shelf_row_view;				
		}
	}

	@Override
	protected boolean fillSection(Sections section) {
		boolean value = false;

		if (section == Sections.Categories) {
			// no collection, is categoriesAdapter
			sections.put(Sections.Categories, null);
			value = true;
		} else {
			value = super.fillSection(section);

			// A divider is added only after a section fills and while serials is non-empty. That
			// keeps getDividerSection from indexing an empty list.
			if (value && serials.size() != 0) {
				switch (section) {
				case Serials:
					addDividerSection(Sections.SerialsDivider);
					break;

				case ForUnauthorized:
				case NewestSeries:
					addDividerSection(Sections.EpisodesDivider);
					break;

				default:
					break;
				}
			}
		}

		return value;
	}

	/**
	 * Clearing the used ids lets the next dividers draw from all serials again.
	 */
	public void notifyDataSetUpdated()
	{
		if(serialDividersIds!=null)	
			serialDividersIds.clear();
		super.notifyDataSetUpdated();
	}
	
	public void notifyDataSetChanged()
	{
		if(serialDividersIds!=null)
			serialDividersIds.clear();
		super.notifyDataSetChanged();
	}
	
	
	protected ArrayList<Object> getDividerSection() {

		ArrayList<Object> data = new ArrayList<Object>();
	
		if(serialDividersIds==null)
		{
			serialDividersIds = new ArrayList<String>();
		}
		
		
		boolean invalidSerial = false;
		Serial serial;
		
		// pick a random serial not used yet, unless all of them were already used
		do
		{
			// The clamp keeps the index below the size. When serials is empty it makes the index
			// -1.
			int id = (int) (Math.random() * serials.size() );
			if(id>=serials.size()) id = serials.size()-1;
			serial = serials.get((int)id);
			// The loop ends when the pick is unused, or once every serial has been used. For
			// example, with serials a, b and c and used ids {a, b}, it repeats until it draws c;
			// with all three used, any draw ends it.
			invalidSerial = !serialDividersIds.contains(serial.getId())||
					serialDividersIds.size()>=serials.size()?true:false;
		}
		while(!invalidSerial);
	
		data.add(serial);
		serialDividersIds.add(serial.getId());
		return data;
	}

	protected void addDividerSection(Sections section) {
		sections.put(section, getDividerSection());
	}

	/**
	 * Only state and progress changes redraw. Completion and errors are ignored.
	 */
	private Episode.EpisodeStateObserver episodeObserver = new Episode.EpisodeStateObserver()
	{

		@Override
		public void onStateComplete(Episode ep, Episode.State state) {

		}

		@Override
		public void onStateChanged(Episode ep, Episode.State state) {

			redrawEpisodeSection(ep);

		}

		@Override
		public void onProgressChanged(Episode ep, int progress) {
			redrawEpisodeSection(ep);
		}

		@Override
		public void onError(Episode episode, Episode.State state, Exception error) {

		}

		// Looks up the row cached for the episode. It bails out unless that view's id equals the
		// serial row layout id and its tag is a Serial.
		private void redrawEpisodeSection(Episode ep) {
			View header = viewChache.getChachedView(ep);

			if (header == null) {
				return;
			}

			if (header.getId() != R.layout.myserials_row_view) {
				return;
			}

			Object headerTag = header.getTag();
			if (!(headerTag instanceof Serial)) {
				return;
			}

			Serial serial = (Serial) header.getTag();

			// Only episodes of that serial count. The row's expanded state is re-applied with the
			// current expansion, which redraws its episode controls.
			if (serial.getId().equals(ep.getSerialId())) {
				final boolean expand = isExpanded.isExpanded(serial.getId());

				MySerialsTabletAdapter.setExpandedState(header, expand, episodeButtonParamsGetter);
			}
		}
	};

	public void setBannerList(Collection<Banner> banners)
	{
		// The base stores the list first, and then the banner adapter, if already created,
		// receives this.banners.
		super.setBannerList(banners);
		if (bannerAdapter != null){
			bannerAdapter.setBanners(this.banners);
		}
	};

}
