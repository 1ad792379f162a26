/*
 * Shows the episodes of one serial or package in a ListView backed by a CatalogAdapter, with a
 * header view for the item added to the adapter and a slide-out menu of filter, sort, edit and
 * mark-all-as-read options driven by a MenuToggler. setData has to run before the view is created,
 * because initializeStartState reads the item and the listener fields while it builds the adapter
 * and the header. Menu clicks change the adapter's filter or sort, re-mark the selected tab,
 * rewrite the highlighted filter label and toggle the menu. Other code can refresh the header and
 * list of the fragment registered under GlobalMode.FRAGMENT_SERIAL_LIST through the static
 * notifyDataSetChanged. On stop, the observers that the header registered on its GalleryAdapter
 * are cleared.
 */
package me.narr8.android.fragments_v2;

import android.content.Context;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import me.narr8.adapters.CatalogAdapter;
import me.narr8.adapters.CatalogAdapter.FilterState;
import me.narr8.adapters.CatalogAdapter.Sort;
import me.narr8.adapters.GalleryAdapter;
import me.narr8.adapters.MySerialsTabletAdapter;
import me.narr8.android.TargetManager;
import me.narr8.android.catalog.CatalogUtils;
import me.narr8.android.catalog.CatalogUtils.OnAbstractItemActionListener;
import me.narr8.android.catalog.CatalogUtils.OnWAbstractItemActionListener;
import me.narr8.android.dev.R;
import me.narr8.android.fragment.GlobalMode;
import me.narr8.extended.classes.ExActivity;
import me.narr8.extended.views.AutoResizeTextView;
import me.narr8.models.Episode;
import me.narr8.models.NarrMedia;
import me.narr8.models.Package;
import me.narr8.models.Serial;
import me.narr8.statistic.GoogleStatUtils;
import me.narr8.utils.Constants;
import me.narr8.utils.IGetObjectController;
import me.narr8.utils.MenuToggler;
import me.narr8.utils.Narr8Utils;
import me.narr8.utils.Utils;

public class DialogSerialListFragment extends ExFragment {
	
	/**
	 * Created in initializeStartState; handleBackEvent and onClick use it without a null check, so
	 * they rely on the view having been created.
	 */
	private MenuToggler mTogglerSerial;
	private CatalogAdapter serialAdapter;
	private ListView listViewSerial;
	/**
	 * Set only by setData. When it is not a Package, initializeStartState casts it to Serial, so
	 * it must be one of the two before the view is created.
	 */
	private NarrMedia item;
	private View.OnClickListener onDeleteClick;
	private CatalogUtils.OnAbstractItemActionListener onSerialHeaderClick;
	/**
	 * Optional hook, run after mark-all-as-read has finished and the list has been refreshed.
	 */
	private Runnable onMarkSeriesAsRead;
	/**
	 * Null until initializeStartState builds it; the static notifyDataSetChanged uses that null to
	 * skip a fragment whose view does not exist yet.
	 */
	private View serialHeader;
	private OnAbstractItemActionListener onCatalogAdapterBgClick;
	private OnWAbstractItemActionListener onCatalogAdapterViewClick;

	@Override
	public int getLayoutId() {
		return R.layout.dialog_serial_list;
	}

	@Override
	public GlobalMode getMode() {
		return GlobalMode.FRAGMENT_SERIAL_LIST;
	}

	@Override
	public int getMenuId() {
		return 0;
	}

	@Override
	public String getTitleString(Context context) {
		return context.getString(R.string.COMMON_BACK);
	}


    /**
     * Registers this fragment as the click listener for the back, hidden-overlay, menu, sort and
     * filter views, so all of those clicks reach onClick below.
     */
    @Override
    public void onViewCreated(View v, Bundle savedStateInstance) {
        super.onViewCreated(v, savedStateInstance);
        initializeStartState();
        initializeListeners(v, new int[]{
                R.id.img_back_title,
                R.id.btn_series_options,
                R.id.btn_edit_my_series,
                R.id.img_hidden,
                R.id.btn_markAllAsRead_my_series,
                R.id.btn_series_options,
                R.id.btn_sort_ms_date,
                R.id.btn_sort_ms_order,
                R.id.btn_filter_ms_all,
                R.id.btn_filter_ms_new,
                R.id.btn_filter_ms_downloaded,
                R.id.btn_sort_name,
        }, this);

    }
	
	/**
	 * Fills the serial header for the current item; called again to refresh it.
	 */
	public void inflateHeader()
	{
		// Both branches fill the same header view through the item's GalleryAdapter; only serials
		// get the next-episode buttons.
		final GalleryAdapter adapter = IGetObjectController.getInstance().getGalleryAdapter(item);
		if (item instanceof Serial)
		{
			adapter.inflateSerialPoppup(serialHeader, (Serial)item);
			initNextEpisodeButtons(serialHeader);
		}
		else if (item instanceof Package)
		{
			adapter.inflatePackagePoppup(serialHeader, (Package)item);
			// The buy button acts only when its tag holds a Package, so a click on an untagged
			// button does nothing.
			serialHeader.findViewById(R.id.btn_buyForReal).setOnClickListener(new OnClickListener() {			
				@Override
				public void onClick(View v) {
					if (v.getTag() != null && v.getTag() instanceof Package)
						GlobalMode.getCatalog().buyPackageForReal((Package)v.getTag());
				}
			});
		}
	}

    public void initializeStartState()
	{
		listViewSerial = (ListView)findViewById(R.id.list_serial);
		listViewSerial.setDividerHeight(0);	
		listViewSerial.setSelector(new StateListDrawable());
		listViewSerial.setOverScrollMode(View.OVER_SCROLL_NEVER);
		
		// A package keeps its episodes in their given order (flUnsorted), while a serial's
		// episodes are sorted by episode order.
		if (item instanceof Package)
		{
			this.serialAdapter = new CatalogAdapter("item", null, ((Package)item).getEpisodes());
			this.serialAdapter.flUnsorted = true;
		}
		else
		{
			this.serialAdapter = new CatalogAdapter("item", null, ((Serial)item).getEpisodes());
			this.serialAdapter.setSortMode(CatalogAdapter.Sort.ORDER);
		}
		// Setup is bracketed by setLock(true) and setLock(false), and the single
		// notifyDataSetChanged comes after the unlock, once the header has been added.
		this.serialAdapter.setLock(true);
		this.serialAdapter.setFilterByType(CatalogAdapter.FilterType.BOOKS);
		this.serialAdapter.setShowSections(false);
		this.serialAdapter.setShowMarks(true);
		this.serialAdapter.setFilterByState(CatalogAdapter.FilterState.ALL);
        // The number label is set explicitly in both branches, because ListView recycles rows and
        // a hidden label would otherwise carry over to a non-episode row.
        if (Constants.AppType.KIDS_DISNEY.isCurrentAppType()){
            this.serialAdapter.setOnGetCoverView(new CatalogAdapter.OnGetCoverView() {
                @Override
                public void onGetCoverView(View v, Object object) {
                    if (object instanceof Episode){
                        v.findViewById(R.id.lbl_number).setVisibility(View.INVISIBLE);
                    }else{
                        v.findViewById(R.id.lbl_number).setVisibility(View.VISIBLE);
                    }
                }
            });
        }

		this.serialAdapter.onViewAction = onCatalogAdapterViewClick;
	    this.serialAdapter.onWrapperAction = onCatalogAdapterBgClick;
		this.serialAdapter.onDeleteClick = onDeleteClick;
		// The header is created with the header click listener, filled by inflateHeader, and only
		// then handed to the adapter.
		this.serialHeader = CatalogAdapter.inflateSerialheader(null, item, onSerialHeaderClick);
		this.inflateHeader();
		this.serialAdapter.addHeader(serialHeader);
		this.serialAdapter.setLock(false);
		this.serialAdapter.notifyDataSetChanged();

		View wrapper = findViewById(R.id.rl_wrapper);
		View dummy = findViewById(R.id.img_hidden);
		View menu = findViewById(R.id.il_menu_ms);
		// Only a subscribed Serial keeps the edit and mark-all-as-read buttons; onResume applies
		// the same rule again, so a change in subscription after creation still shows.
		if (!(item instanceof Package) && (item instanceof Serial) && ((Serial)item).isSubscribed()){
			// visible edit and mark as read buttons
		}else{
			// hide
			if (menu.findViewById(R.id.btn_edit_my_series) != null){
				menu.findViewById(R.id.btn_edit_my_series).setVisibility(View.GONE);
			}
			if (menu.findViewById(R.id.btn_markAllAsRead_my_series) != null){
				menu.findViewById(R.id.btn_markAllAsRead_my_series).setVisibility(View.GONE);
			}
		}
		// Sets the menu width so that width plus left margin equals the screen width, e.g. 1080
		// with a 120 margin gives 960.
		menu.getLayoutParams().width = Constants.SCREEN_WIDTH - ((RelativeLayout.LayoutParams)menu.getLayoutParams()).leftMargin;
		// The hidden img_hidden view is passed as the toggler's dummy; clicking it reaches
		// closeAllMenus through onClick.
		mTogglerSerial = new MenuToggler(wrapper.getContext(), wrapper, menu, dummy, -1);
		listViewSerial.setAdapter(serialAdapter);

        Utils.fixBackgroundRepeat(wrapper);
        if (Constants.AppType.KIDS_RIPOL.isCurrentAppType()){
            findViewById(R.id.img_border).setVisibility(View.GONE);
        }

        // The "onResumeByBack" extra marks a return by back navigation. The extra is then removed
        // and the scroll position kept; on any other entry the list is scrolled to the top.
        boolean isOnResume = getActivity().getIntent() != null && getActivity().getIntent().hasExtra("onResumeByBack");

        // Ripol apps sort by name and show the name tab in place of the order tab. This runs
        // before initMySerialsSortTabs, so the name tab is the one marked selected.
        if (Constants.isCurrentAppType(Constants.AppType.KIDS_RIPOL, Constants.AppType.KIDS_RIPOL_LISTEN)){
            menu.findViewById(R.id.btn_sort_name).setVisibility(View.VISIBLE);
            menu.findViewById(R.id.btn_sort_ms_order).setVisibility(View.GONE);
            serialAdapter.setSortMode(CatalogAdapter.Sort.NAME);
        }
        if (findViewById(R.id.lbl_title) != null && findViewById(R.id.lbl_title) instanceof AutoResizeTextView){
            AutoResizeTextView textView = (AutoResizeTextView)findViewById(R.id.lbl_title);
            textView.setMinTextSize(getResources().getDimensionPixelSize(R.dimen.textSize_large));
        }
        setText(serialHeader, R.id.btn_about, item instanceof Serial ? getString(R.string.SERIAL_ABOUT) : getString(R.string.PACKAGE));

        initMySerialsFilterTabs();
        initMySerialsSortTabs();
		setMyseriesFilterLable();

        if(isOnResume)
        {
            getActivity().getIntent().removeExtra("onResumeByBack");
        }
        else
        {
            // Posted so the selection is applied after the ListView has laid out its adapter; any
            // exception is swallowed.
            listViewSerial.post(new Runnable() {
                @Override
                public void run() {
                    try
                    {
                        listViewSerial.requestFocusFromTouch();
                        listViewSerial.setSelection(0);
                    }
                    catch (Exception e)
                    {
                    }
                }
            });
        }
	}

    /**
     * Does nothing when the id is not found under the wrapper.
     */
    public static void setText(View wrapper, int id, String text){
        if (wrapper.findViewById(id) != null){
            ((TextView)wrapper.findViewById(id)).setText(text);
        }
    }

    private void initNextEpisodeButtons(View wrapper) {
        // Only the listed kids app types, and only headers that contain ll_buttons, get the
        // next-episode buttons; if there is no unread episode, the whole button row is hidden.
        if (wrapper.findViewById(R.id.ll_buttons) != null && Constants.isCurrentAppType(Constants.AppType.KIDS_DISNEY, Constants.AppType.KIDS_RIPOL, Constants.AppType.KIDS_RIPOL_LISTEN)){
            Episode nextEpisode;
            if (item instanceof Serial){
                nextEpisode = MySerialsTabletAdapter.getNextUnreadEpisode((Serial) item);
            }else{
                nextEpisode = MySerialsTabletAdapter.getNextUnreadEpisode((Package) item);
            }
            if (nextEpisode == null) {
                wrapper.findViewById(R.id.ll_buttons).setVisibility(View.GONE);
            }else {
                GalleryAdapter adapter = IGetObjectController.getInstance().getGalleryAdapter(item);
                // The adapter is stored in the ll_buttons tag so that onStop can find it and clear
                // the observer added here.
                adapter.currentViews.add(wrapper);
                wrapper.findViewById(R.id.ll_buttons).setTag(adapter);
                adapter.addObserver(null, nextEpisode);
                // One listener serves both buttons, dispatching by view id on the Episode held in
                // the button's tag.
                View.OnClickListener onButtonClick = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (v.getTag() != null && v.getTag() instanceof Episode) {
                            int clickedId = v.getId();
                            Episode ep = (Episode)v.getTag();
                            if(clickedId == R.id.btn_buyForReal){
                                // Passes whether real payments are enabled to the buy dialog.
                                IGetObjectController.getInstance().getActionsWrapper().showBuyDialog(ExActivity.lastActivity.getString(R.string.COMMON_SURE), ep, v, TargetManager.isRealPaymentsEnabled());
                            }else if (clickedId == R.id.btn_watch_online) {
                                GlobalMode.getCatalog().playEpisodeOnline(ep, v);
                            }
                        }
                    }
                };
                wrapper.findViewById(R.id.btn_buyForReal).setOnClickListener(onButtonClick);
                wrapper.findViewById(R.id.btn_watch_online).setOnClickListener(onButtonClick);
                wrapper.findViewById(R.id.btn_buyForReal).setTag(nextEpisode);
                wrapper.findViewById(R.id.btn_watch_online).setTag(nextEpisode);
            }
        }
    }

    private void setMyseriesFilterLable() {
		// The format is filled with the lowercased filter and sort names. Each name is then
		// located with indexOf and coloured titleRed, e.g. a filter "all" found at index 5 is
		// coloured over 5–8.
		String filterFormat = getString(R.string.CATALOG_FILTER_FORMAT);
		String filter = getString(serialAdapter.getFilterByState().getCatalogFilterStringId()).toLowerCase();
		String sort = getString(serialAdapter.getSortMode().getLabelId()).toLowerCase();
		String filterString = String.format(filterFormat, filter, sort);
		SpannableStringBuilder ssb = new SpannableStringBuilder(filterString);
    	int startF = filterString.indexOf(filter);
    	int endF = startF + filter.length();
    	ssb.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.titleRed)), startF, endF, 0);
    	int startS = filterString.indexOf(sort);
    	int endS = startS + sort.length();
    	ssb.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.titleRed)), startS, endS, 0);

    	TextView lbl = (TextView)findViewById(R.id.lbl_myserieslist_filter);
    	
    	// for phone
    	if (Constants.DeviceType.PHONE.isCurrentDeviceType())
    	{
    		lbl = (TextView)serialHeader.findViewById(R.id.lbl_myserieslist_filter_container).findViewById(R.id.lbl_filter);
    		serialHeader.findViewById(R.id.lbl_myserieslist_filter_container).setOnClickListener(this);
    	}    		
    		
    		
    	if (lbl != null)
    	{
    		lbl.setOnClickListener(this);
    		lbl.setText(ssb);
    	}
	}

	/**
	 * Marks the tab for the current sort mode as selected and every other tab as not; modes whose
	 * tab is not in the menu are skipped.
	 */
	private void initMySerialsSortTabs() {
		View parent = findViewById(R.id.il_menu_ms);
		for ( Sort mode : CatalogAdapter.Sort.values() )
		{
			View tab = parent.findViewById(mode.getTabId());
			if (tab != null)
			{
				tab.setSelected(mode == serialAdapter.getSortMode());
			}
		}
		
	}

	/**
	 * Does the same for the filter state tabs, so exactly the current state's tab shows as
	 * selected.
	 */
	private void initMySerialsFilterTabs() {
		View parent = findViewById(R.id.il_menu_ms);
		for ( FilterState mode : CatalogAdapter.FilterState.values() )
		{
			View tab = parent.findViewById(mode.getTabId());
			if (tab != null)
			{
				tab.setSelected(mode == serialAdapter.getFilterByState());
			}
		}
	}
	
	/**
	 * Other code can call this without holding the fragment; it refreshes the header first and
	 * then the list rows.
	 */
	public static void notifyDataSetChanged() 
	{
		DialogSerialListFragment dialogSerialListFragment = (DialogSerialListFragment)GlobalMode.FRAGMENT_SERIAL_LIST.getExFragment();
		// Before its view exists (a link opened it while the catalog loads) onViewCreated fills it.
		if (dialogSerialListFragment != null && dialogSerialListFragment.serialHeader != null)
		{
			dialogSerialListFragment.inflateHeader();
			if (dialogSerialListFragment.serialAdapter != null) {
				dialogSerialListFragment.serialAdapter.notifyDataSetChanged();
			}
		}		
	}
	
	/**
	 * Back first closes an open menu and consumes the event; only with the menu closed does it go
	 * to the superclass.
	 */
	@Override
	public boolean handleBackEvent() {
		boolean handled = false;
		if (mTogglerSerial.isMenuOpened()){
        	mTogglerSerial.toggleMenu();
        	handled = true;
		}else{
			handled = super.handleBackEvent();
		}
		return handled;
	}
	@Override
	public void onClick(View v) {
		int viewId = v.getId();
		if (viewId == R.id.img_back_title)
		{
			ExActivity.lastActivity.onBackPressed();
		}
		else if (viewId == R.id.btn_filter_ms_all || viewId == R.id.btn_filter_ms_downloaded || viewId == R.id.btn_filter_ms_new)
		{
			// The filter choice is persisted under "mySerials" only when the list was opened from
			// CATALOG_MYSERIALS; otherwise it applies to this list alone.
			serialAdapter.setFilterByState(FilterState.getById(v.getId()));
			if (GlobalMode.getPreviousMode() == GlobalMode.CATALOG_MYSERIALS)
			{
				FilterState.getById(v.getId()).storeMode("mySerials");
			}
			initMySerialsFilterTabs();
			setMyseriesFilterLable();
			mTogglerSerial.toggleMenu();
		}
		else if (viewId == R.id.btn_sort_ms_date || viewId == R.id.btn_sort_ms_order || viewId == R.id.btn_sort_name)
		{
			serialAdapter.setSortMode(Sort.getById(v.getId()));
			initMySerialsSortTabs();
			setMyseriesFilterLable();
			mTogglerSerial.toggleMenu();
		}
		else if (viewId == R.id.lbl_myserieslist_filter || viewId == R.id.lbl_myserieslist_filter_container || viewId == R.id.lbl_filter)
		{
			mTogglerSerial.toggleMenu();
		}
		else if (viewId == R.id.btn_edit_my_series)
		{
			// The edit button's selected state is the toggle, and the adapter's edit mode follows
			// it.
			v.setSelected(!v.isSelected());
			serialAdapter.setEditMode(v.isSelected());
            mTogglerSerial.toggleMenu();
        }
        else if (viewId == R.id.btn_markAllAsRead_my_series)
        {
            // Casts to Serial, which relies on the button being visible only for a subscribed
            // serial. The callback refreshes the rows before running the optional hook.
            Narr8Utils.markEpisodesAsRead((Serial)item, new Runnable() {
                @Override
                public void run() {
                    serialAdapter.notifyDataSetChanged();
                    if (onMarkSeriesAsRead != null)
                    {
                        onMarkSeriesAsRead.run();
                    }
                }
            });
        }
		else if (viewId == R.id.img_hidden)
		{
			closeAllMenus();
		}
		else
		{
			super.onClick(v);
		}
	}

	/**
	 * Closes each open menu and returns true if at least one was open.
	 */
	private boolean closeAllMenus()
	{
		boolean flHasOpenedMenus = false;

		MenuToggler[] menues = { mTogglerSerial };
		for ( MenuToggler menu : menues )
		{
			if ((menu != null) && (menu.isMenuOpened()))
			{
				menu.toggleMenu();

				flHasOpenedMenus = true;
			}
		}

		return flHasOpenedMenus;
	}


	/**
	 * Only stores the values; they take effect when the view is created, so this must be called
	 * before that.
	 */
	public void setData(NarrMedia item, OnAbstractItemActionListener onCatalogAdapterBgClick, OnWAbstractItemActionListener onCatalogAdapterViewClick, OnAbstractItemActionListener onSerialHeaderClick, OnClickListener onDeleteClick, Runnable onMarkSeriesAsRead) {
		this.item = item;
		this.onDeleteClick = onDeleteClick;
		this.onMarkSeriesAsRead = onMarkSeriesAsRead;
		this.onSerialHeaderClick = onSerialHeaderClick;
		this.onCatalogAdapterBgClick = onCatalogAdapterBgClick;
		this.onCatalogAdapterViewClick = onCatalogAdapterViewClick;
	}

	@Override
	public void onResume() {
		super.onResume();

		View menu = findViewById(R.id.il_menu_ms);
		// Reapplies the subscription rule on every resume, with the buttons set to VISIBLE or
		// GONE.
		int visibility = item instanceof Serial && ((Serial)item).isSubscribed() ? View.VISIBLE : View.GONE;
		if (menu.findViewById(R.id.btn_edit_my_series) != null){
			menu.findViewById(R.id.btn_edit_my_series).setVisibility(visibility);
		}
		if (menu.findViewById(R.id.btn_markAllAsRead_my_series) != null){
			menu.findViewById(R.id.btn_markAllAsRead_my_series).setVisibility(visibility);
		}
	}

    @Override
    public void onStart() {
        super.onStart();
        // The analytics event is sent only once an item has been set.
        if (item != null){
            GoogleStatUtils.addToGA_Event("SerialList");
        }
    }

    @Override
    public void onStop() {
        // The finally block makes sure super.onStop still runs if the header lookup throws, for
        // example when the header was never built.
        try{
            if (serialHeader.findViewById(R.id.ll_buttons) != null && serialHeader.findViewById(R.id.ll_buttons).getTag() != null){
                ((GalleryAdapter)serialHeader.findViewById(R.id.ll_buttons).getTag()).clearObservers();
            }
        }finally {
            super.onStop();
        }
    }
}
