/*
 * Drives the phone layout of the catalog screen: it sets up the shelf, the "my serials" list and
 * three slide-out menus, then moves each available tab's content view into a swipeable pager.
 * initializeStartState must run before initializeListeners, because postInitialize reads both
 * adapters to build the filter labels. Menu buttons change the filter or sort on catalogAdapter or
 * mySerialsPhoneAdapter, then refresh the selected tab highlight and the coloured label, then
 * close the menu. Swiping between pages and tapping the main menu both end in a mode change, which
 * closes any open menu and restores the stored filter.
 */
package me.narr8.android.catalog;

import android.content.pm.ActivityInfo;
import android.support.v4.view.ViewPager;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import me.narr8.adapters.CatalogAdapter;
import me.narr8.adapters.CatalogAdapter.FilterState;
import me.narr8.adapters.CatalogAdapter.FilterType;
import me.narr8.adapters.CatalogAdapter.Sort;
import me.narr8.adapters.FullAppPhoneShelfAdapter;
import me.narr8.adapters.MainTabPagerAdapter;
import me.narr8.android.Catalog;
import me.narr8.android.R;
import me.narr8.android.fragment.GlobalMode;
import me.narr8.android.fragments_v2.DialogSerialListFragment;
import me.narr8.android.fragments_v2.SerialFragment;
import me.narr8.extended.classes.ExActivity;
import me.narr8.extended.views.viewpager.MainTabViewPager;
import me.narr8.models.NarrMedia;
import me.narr8.models.Serial;
import me.narr8.statistic.Narr8Stat;
import me.narr8.statistic.StatActions;
import me.narr8.statistic.StatReferers;
import me.narr8.utils.Constants;
import me.narr8.utils.DebugUtils;
import me.narr8.utils.DotsCounter;
import me.narr8.utils.IGetObjectController;
import me.narr8.utils.Log;
import me.narr8.utils.MenuToggler;
import me.narr8.utils.Narr8Utils;

public class FullAppPhoneController extends UserSeriesController {
	/**
	 * Created in postInitialize and kept so onModeChanged can sync the pager's selected page with
	 * the current mode.
	 */
	private MainTabPagerAdapter		mainTabPagerAdapter;
	/**
	 * Phone-only list for subscribed serials; its tag "mySerials" is also the key for its stored
	 * filter state in onSetMode and onResume.
	 */
	private CatalogAdapter			mySerialsPhoneAdapter;

	/**
	 * Built at the end of initializeStartState and null until then, which is why closeAllMenus
	 * checks each toggler for null.
	 */
	private MenuToggler				mTogglerCatalog;
	private MenuToggler				mTogglerMySerials;
	private MenuToggler				mTogglerFanfic;

	public FullAppPhoneController(Catalog activity) {
		super(activity);
		// Refreshes the my-serials counters and list after episodes are marked read; it is passed
		// to the serial list dialog and to markEpisodesAsRead, and relies on mySerialsPhoneAdapter
		// already existing.
		onMarkSeriesAsRead = new Runnable() {
			@Override
			public void run() {
				mySerialsPhoneAdapter.updateCounters();
				mySerialsPhoneAdapter.notifyDataSetUpdated();
			}
		};
	}

	/**
	 * The phone shelf adapter and its click handlers are assigned before the base initialization
	 * runs, and only after it are the portrait lock, the my-serials adapter and the menus set up.
	 */
	@Override
	public void initializeStartState() {
		// Custom ShelfAdapter
		shelfAdapter = new FullAppPhoneShelfAdapter(ExActivity.lastActivity,
				CatalogData.serialsMap.values(),
				CatalogData.getBooksSection("fanBooks"),
				CatalogData.bannerList, CatalogData.appsList);
		shelfAdapter.onClick = CatalogListeners.getInstance(this).onEpisodeClick;
		shelfAdapter.onBannersClick = CatalogListeners.getInstance(this).onEpisodeClickFromBanner;
		shelfAdapter.onShowAllClick = new ShelfController.OnShelfShowAllClick();

		super.initializeStartState();
		ExActivity.lastActivity
				.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		// Serials are sorted by publication date at first; each count change goes to
		// onMySerialsCountUpdate, which shows the tab badge.
		mySerialsPhoneAdapter = new CatalogAdapter("mySerials",
				CatalogData.getMySerialsFromCatalogData(),
				CatalogAdapter.FilterType.SERIALS, CatalogAdapter.Sort.DATE_PUB, onMySerialsCountUpdate);
		mySerialsPhoneAdapter.setShowSections(false);
		mySerialsPhoneAdapter.setShowMarks(true);
		mySerialsPhoneAdapter.onViewAction = CatalogListeners.getInstance(this).onCatalogAdapterViewClick;
		mySerialsPhoneAdapter.onWrapperAction = CatalogListeners.getInstance(this).onCatalogAdapterBgClick;
		mySerialsPhoneAdapter.onDeleteClick = onDeleteClick;
		mySerialsPhoneAdapter.setEmptyView(mySerialsEmpty);
		listViewMySerials.setAdapter(mySerialsPhoneAdapter);

		// The books grid is forced to one column, and the adapter is told the same count so its
		// item layout matches the grid.
		gridViewMyBooks.setNumColumns(1);
		myBooksAdapter.setColumns(gridViewMyBooks.getNumColumns());

		// MENUS
		initCatalogFilterTabs();
		initCatalogSortTabs();
		initMySerialsFilterTabs();
		initMySerialsSortTabs();

		View wrapper = findViewById(R.id.main_wrapper);
		View dummy = findViewById(R.id.img_hidden_right);
		// Each menu spans the screen width minus its left margin
		findViewById(R.id.il_menu_catalog).getLayoutParams().width = Constants.SCREEN_WIDTH
				- ((RelativeLayout.LayoutParams) findViewById(R.id.il_menu_catalog)
						.getLayoutParams()).leftMargin;
		// Worked example: with a 720 px screen and an 80 px left margin, the menu is 640 px wide.
		findViewById(R.id.il_menu_ms).getLayoutParams().width = Constants.SCREEN_WIDTH
				- ((RelativeLayout.LayoutParams) findViewById(R.id.il_menu_ms)
						.getLayoutParams()).leftMargin;
		findViewById(R.id.il_menu_fanfic).getLayoutParams().width = Constants.SCREEN_WIDTH
				- ((RelativeLayout.LayoutParams) findViewById(R.id.il_menu_fanfic)
						.getLayoutParams()).leftMargin;
		// All three togglers share the main wrapper and the hidden right image, whose click closes
		// every menu in onClick.
		mTogglerCatalog = new MenuToggler(ExActivity.lastActivity, wrapper,
				findViewById(R.id.il_menu_catalog), dummy, -1);
		mTogglerMySerials = new MenuToggler(ExActivity.lastActivity, wrapper,
				findViewById(R.id.il_menu_ms), dummy, -1);
		mTogglerFanfic = new MenuToggler(ExActivity.lastActivity, wrapper,
				findViewById(R.id.il_menu_fanfic), dummy, -1);
	}

	@Override
	public void initializeListeners() {
		// Link button listeners
		setListeners(new int[] { R.id.ll_authorized_r, R.id.btn_login_r,
				R.id.img_hidden_right, R.id.btn_catalog_filter,
				R.id.btn_fanfic_options,

				R.id.il_menu_catalog, R.id.btn_filter_all,
				R.id.btn_filter_books, R.id.btn_filter_episodes,
				R.id.btn_filter_serials,

				R.id.btn_edit_fanfic, R.id.btn_edit_my_series,

				R.id.btn_sort_ms_date, R.id.btn_sort_ms_order,
				R.id.btn_filter_ms_all, R.id.btn_filter_ms_new,
				R.id.btn_filter_ms_downloaded,
				R.id.btn_markAllAsRead_my_series });
		// The base listeners are linked first, and then postInitialize builds the pager and
		// labels.
		super.initializeListeners();
		postInitialize();
	}

	/**
	 * Position -1 opens the serial list dialog for the parent, unless that dialog is already the
	 * current mode. Any other case, including -1 while the list is showing, opens the serial
	 * fragment at that position. Failures such as a fragment of an unexpected type are logged and
	 * swallowed, so the screen stays as it was.
	 */
	@Override
	protected void showNarrMediaDialog(NarrMedia parent, int position) {
		if (parent == null) {
			return;
		}
		try {
			if (GlobalMode.getCurrentMode() != GlobalMode.FRAGMENT_SERIAL_LIST
					&& position == -1) {
				((DialogSerialListFragment)GlobalMode.FRAGMENT_SERIAL_LIST.getExFragment()).setData(parent, 
						CatalogListeners.getInstance(this).onCatalogAdapterBgClick,
						CatalogListeners.getInstance(this).onCatalogAdapterViewClick,
						onSerialHeaderClick, onDeleteClick,
						onMarkSeriesAsRead);
				GlobalMode.setMode(GlobalMode.FRAGMENT_SERIAL_LIST, false);
			} else {
				((SerialFragment) GlobalMode.FRAGMENT_SERIAL.getExFragment()).setCurrentItem(parent,
						position);
				GlobalMode.setMode(GlobalMode.FRAGMENT_SERIAL, false);
			}
		} catch (Exception e) {
			Log.e("NARR8", "Error: " + e.getMessage(), e);
		}
	}

	/* ##################################### LABELS ##################################### */

	private void setCatalogFilterLable() {
		// Builds a label such as "serials by date" from the format, with both parts drawn in red.
		// With a format "Show %s by %s", filter "serials" and sort "date", the text is "Show
		// serials by date" and the spans cover 5–12 and 16–20. indexOf finds the first match, so a
		// word that also occurs earlier in the format would be coloured there instead.
		String filterFormat = getString(R.string.CATALOG_FILTER_FORMAT);
		String filter = getString(
				catalogAdapter.getFilterByType().getCatalogFilterStringId())
				.toLowerCase();
		String sort = getString(catalogAdapter.getSortMode().getLabelId())
				.toLowerCase();
		String filterString = String.format(filterFormat, filter, sort);
		SpannableStringBuilder ssb = new SpannableStringBuilder(filterString);

		int startF = filterString.indexOf(filter);
		int endF = startF + filter.length();
		ssb.setSpan(
				new ForegroundColorSpan(getResources().getColor(
						R.color.titleRed)), startF, endF, 0);

		int startS = filterString.indexOf(sort);
		int endS = startS + sort.length();
		ssb.setSpan(
				new ForegroundColorSpan(getResources().getColor(
						R.color.titleRed)), startS, endS, 0);

		TextView lbl = (TextView) findViewById(R.id.lbl_catalog_filter_container)
				.findViewById(R.id.lbl_filter);
		lbl.setText(ssb);
	}

	/**
	 * Same as the catalog label, but it reads the my-serials state filter and sort, and writes
	 * into the my-serials header container.
	 */
	private void setMyseriesFilterLable() {
		String filterFormat = getString(R.string.CATALOG_FILTER_FORMAT);
		String filter = getString(
				mySerialsPhoneAdapter.getFilterByState()
						.getCatalogFilterStringId()).toLowerCase();
		String sort = getString(mySerialsPhoneAdapter.getSortMode().getLabelId())
				.toLowerCase();
		String filterString = String.format(filterFormat, filter, sort);
		SpannableStringBuilder ssb = new SpannableStringBuilder(filterString);

		int startF = filterString.indexOf(filter);
		int endF = startF + filter.length();
		ssb.setSpan(
				new ForegroundColorSpan(getResources().getColor(
						R.color.titleRed)), startF, endF, 0);

		int startS = filterString.indexOf(sort);
		int endS = startS + sort.length();
		ssb.setSpan(
				new ForegroundColorSpan(getResources().getColor(
						R.color.titleRed)), startS, endS, 0);

		TextView lbl = (TextView) findViewById(R.id.lbl_myseries_filter_container)
				.findViewById(R.id.lbl_filter);
		lbl.setText(ssb);
	}

	/* ##################################### TABS ##################################### */

	private void postInitialize() {
		// Each page view is looked up inside rl_content and added to the adapter before rl_content
		// is emptied. The pager, added back at full size, then hosts those same views.
		MainTabViewPager pager = new MainTabViewPager(
				ExActivity.lastActivity);
		pager.setOverScrollMode(View.OVER_SCROLL_NEVER);
		mainTabPagerAdapter = new MainTabPagerAdapter(pager, this);
		LinearLayout rl_content = (LinearLayout) findViewById(R.id.rl_content);
		((ViewGroup) findViewById(R.id.il_top)).removeView(findViewById(
				R.id.il_top).findViewById(R.id.lbl_title));
		setVisibility(R.id.lbl_catalog_filter_container, View.VISIBLE);
		setVisibility(R.id.lbl_myseries_filter_container, View.VISIBLE);
		setOnClickListener(R.id.lbl_catalog_filter_container, this);
		setOnClickListener(R.id.lbl_myseries_filter_container, this);
		setCatalogFilterLable();
		setMyseriesFilterLable();
		
		// fill mainTabPagerAdapter with available Tabs
		for (CatalogUtils mode : IGetObjectController.getInstance().getCatalogUtils().getValues()) {
			if (isTabAvialable(mode)) {
				mainTabPagerAdapter.addPage(mode, rl_content.findViewById(mode.getWrapperId()));
			}
		}
		rl_content.removeAllViews();
		rl_content.addView(pager, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
		pager.setAdapter(mainTabPagerAdapter);
		pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			// Holds the last page from onPageSelected; -1 until the first selection.
			private int	position	= -1;

			@Override
			public void onPageScrollStateChanged(int state) {
				// The mode switch waits until scrolling settles, so pages passed mid-swipe never
				// change the mode. Re-selecting the current mode is ignored, and the keyboard is
				// hidden for every tab except Catalog.
				if (state == ViewPager.SCROLL_STATE_IDLE) {
					CatalogUtils selected = mainTabPagerAdapter.getItem(position);
					if (selected != getMode() && selected != null) {						
						catalogActivity.setMode(selected);
						GlobalMode.updateStack(GlobalMode.getModebyCatalogMode(selected), true);
						if (getMode() != CatalogUtils.Catalog) {
							hideSofInput();
						}
					}
				} else {
					// Any drag or settle state shows the left menu image.
					findViewById(R.id.img_lmenu).setVisibility(View.VISIBLE);
				}
			}

			@Override
			public void onPageScrolled(int positionFrom, float positionOffset,
					int positionOffsetPixels) {
			}

			@Override
			public void onPageSelected(int position) {
				this.position = position;
			}
		});
	}

	@Override
	public void onSetMode(CatalogUtils mode) {
		// Every mode switch closes open slide menus first, then restores the stored filter for the
		// tab being entered; the catalog's is restored by onModeChanged, unless a shelf's "show
		// all" has just set its own.
		closeAllMenus();
		if (mode == CatalogUtils.Catalog) {
			initCatalogFilterTabs();
		} else if (mode == CatalogUtils.MySerials) {
			mySerialsPhoneAdapter.setFilterByState(FilterState.getStoredMode(
					mySerialsPhoneAdapter.getTag(), FilterState.ALL));
			initMySerialsFilterTabs();
		}
	}

	@Override
	public void onModeChanged(CatalogUtils mode) {
		super.onModeChanged(mode);
		View parent = findViewById(R.id.il_menu_main);
		for (CatalogUtils value : IGetObjectController.getInstance().getCatalogUtils().getValues()) {
			// Only menu entries present in this layout are marked; the one matching the new mode
			// is selected and all others are cleared.
			View tap = parent.findViewById(value.getTapId());
			if (tap != null) {
				tap.setSelected(mode == value);
			}
		}
		mainTabPagerAdapter.setSelected(mode);
	}

	@Override
	public void onResume() {
		super.onResume();
		// The stored filter may have changed while the screen was paused. The adapter is reset and
		// the tabs redrawn only when it differs, which avoids a needless refilter on every resume.
		FilterState actualSerialFilterState = FilterState.getStoredMode(
				mySerialsPhoneAdapter.getTag(), FilterState.ALL);
		if (actualSerialFilterState != mySerialsPhoneAdapter.getFilterByState()) {
			mySerialsPhoneAdapter.setFilterByState(FilterState.getStoredMode(
					mySerialsPhoneAdapter.getTag(), FilterState.ALL));
			initMySerialsFilterTabs();
		}
	}

	/* ##################################### MENUS ##################################### */
	private void initCatalogFilterTabs() {
		View parent = findViewById(R.id.il_menu_catalog);
		// Filter types with no tab in this menu are skipped. The catalog title label also takes
		// the current filter's title text.
		for (FilterType mode : FilterType.values()) {
			View tab = parent.findViewById(mode.getTabId());
			if (tab != null) {
				tab.setSelected(mode == catalogAdapter.getFilterByType());
			}
		}

		TextView catalog = (TextView) findViewById(R.id.lbl_catalog);
		if (catalog != null) {
			catalog.setText(catalogAdapter.getFilterByType().getTitleId());
		}
	}

	private void initCatalogSortTabs() {
		View parent = findViewById(R.id.il_menu_catalog);
		for (Sort mode : Sort.values()) {
			View tab = parent.findViewById(mode.getTabId());
			if (tab != null) {
				tab.setSelected(mode == catalogAdapter.getSortMode());
			}
		}
	}

	private void initMySerialsFilterTabs() {
		View parent = findViewById(R.id.il_menu_ms);
		for (FilterState mode : FilterState.values()) {
			View tab = parent.findViewById(mode.getTabId());
			if (tab != null) {
				tab.setSelected(mode == mySerialsPhoneAdapter.getFilterByState());
			}
		}
	}

	private void initMySerialsSortTabs() {
		View parent = findViewById(R.id.il_menu_ms);
		for (CatalogAdapter.Sort mode : CatalogAdapter.Sort.values()) {
			View tab = parent.findViewById(mode.getTabId());
			if (tab != null) {
				tab.setSelected(mode == mySerialsPhoneAdapter.getSortMode());
			}
		}
	}

	/**
	 * Returns whether at least one menu was open, so onBackPressed can consume the back press on
	 * that basis.
	 */
	private boolean closeAllMenus() {
		boolean flHasOpenedMenus = false;
		for (MenuToggler menu : new MenuToggler[] { mTogglerCatalog,
				mTogglerMySerials, mTogglerFanfic }) {
			// Если меню открыто - сначала - закрываем
			if (menu != null && menu.isMenuOpened()) {
				menu.toggleMenu();
				flHasOpenedMenus = true;
			}
		}
		return flHasOpenedMenus;
	}

	@Override
	public void onMySubscriptionsDataUpdate() {
		// The list is reloaded from catalog data and the counters are recomputed, so the badge
		// follows subscription changes.
		mySerialsPhoneAdapter.setSerials(CatalogData.getMySerialsFromCatalogData());
		mySerialsPhoneAdapter.updateCounters();
	}

	@Override
	public boolean onBackPressed() {
		// True, so the catalog shows its close dialog, only when no menu was open to close.
		return !closeAllMenus();
	}

	/* ##################################### COUNTERS ##################################### */
	private DotsCounter.ICountUpdater	onMySerialsCountUpdate	= new DotsCounter.ICountUpdater() {
		@Override
		public void onCountUpdated(Integer count) {
			// A count of 0 hides the badge and any positive count shows it, e.g. 3 shows "3". It
			// is skipped when the counter view is absent or not a TextView.
			View v = findViewById(R.id.lbl_counter_mySerials);
			if (v instanceof TextView) {
				TextView counter = (TextView)v;
				counter.setText(count.toString());
				counter.setVisibility(count > 0 ? View.VISIBLE : View.GONE);					
			}		
		}
	};

	@Override
	public void onClick(View v) {
		Log.d("touch", DebugUtils.getResourceName(v));
		switch (v.getId()) {
		case R.id.btn_edit_my_series:
			// The edit button's selected state is flipped and that new state becomes the adapter's
			// edit mode, so a second tap leaves edit mode.
			mTogglerMySerials.toggleMenu();
			v.setSelected(!v.isSelected());
			mySerialsPhoneAdapter.setEditMode(v.isSelected());
			setEditButtonText(v);
			break;
		case R.id.btn_edit_fanfic:
			mTogglerFanfic.toggleMenu();
			v.setSelected(!v.isSelected());
			myBooksAdapter.setEditMode(v.isSelected());
			setEditButtonText(v);
			break;
		case R.id.btn_filter_all:
		case R.id.btn_filter_books:
		case R.id.btn_filter_episodes:
		case R.id.btn_filter_serials:
			// The filter type is found from the tapped button's id, then the tabs and label are
			// redrawn and the menu closes.
			catalogAdapter.setFilterByType(FilterType.getById(v.getId()));
			initCatalogFilterTabs();
			setCatalogFilterLable();
			mTogglerCatalog.toggleMenu();
			break;
		case R.id.btn_sort_date:
		case R.id.btn_sort_name:
		case R.id.btn_sort_rating:
		case R.id.btn_sort_type:
		case R.id.btn_sort_votes:
			// Sorting is applied by the base handler; this case only refreshes the tab highlight
			// and the label, and then closes the menu.
			super.onClick(v);
			initCatalogSortTabs();
			setCatalogFilterLable();
			mTogglerCatalog.toggleMenu();
			break;
		case R.id.lbl_catalog_filter_container:
			// The keyboard is hidden before the catalog menu slides in.
			hideSofInput();
			mTogglerCatalog.toggleMenu();
			break;
		case R.id.lbl_myseries_filter_container:
			mTogglerMySerials.toggleMenu();
			break;
		case R.id.btn_fanfic_options:
			mTogglerFanfic.toggleMenu();
			break;
		case R.id.btn_filter_ms_all:
		case R.id.btn_filter_ms_downloaded:
		case R.id.btn_filter_ms_new:
			mySerialsPhoneAdapter.setFilterByState(FilterState.getById(v.getId()));
			initMySerialsFilterTabs();
			setMyseriesFilterLable();
			mTogglerMySerials.toggleMenu();
			break;
		case R.id.btn_sort_ms_date:
		case R.id.btn_sort_ms_order:
			// Unlike the catalog sort buttons, these set the sort on the my-serials adapter
			// directly.
			mySerialsPhoneAdapter.setSortMode(Sort.getById(v.getId()));
			initMySerialsSortTabs();
			setMyseriesFilterLable();
			mTogglerMySerials.toggleMenu();
			break;
		case R.id.btn_markAllAsRead_my_series:
			closeAllMenus();
			// Every serial in the catalog map is marked read, and onMarkSeriesAsRead then
			// refreshes the my-serials counters and list.
			Narr8Utils.markEpisodesAsRead(CatalogData.serialsMap.values(), onMarkSeriesAsRead);
			break;
		case R.id.img_hidden_right:
			closeAllMenus();
			break;
		default:
			super.onClick(v);
			break;
		}
	}

	/**
	 * Opens the serial dialog at position 0 for a tapped serial header and records a popup
	 * statistic with the current referer and the serial id; any other item type is ignored.
	 */
	private CatalogUtils.OnAbstractItemActionListener	onSerialHeaderClick	= new CatalogUtils.OnAbstractItemActionListener() {
		@Override
		public void onItemAction(Object item) {
			if (item != null && item instanceof Serial) {
				getActionsWrapper().showSerialDialog((Serial) item, 0);
				Narr8Stat.addEvent(StatActions.POPUP_SERIAL.intValue(),
						ExActivity.toStrArr(StatReferers.REFERER_ID, "serial_id"),
						ExActivity.toObjArr(ExActivity.CURRENT_REFERER_ID, ((Serial) item).getId()),
						ExActivity.FIRST_START);
			}
		}
	};
}
