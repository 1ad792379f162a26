/*
 * Runs the tablet layout of the catalog screen. It fills a horizontal category strip, a shelf
 * adapter, a My Serials list wrapped in a GroupAdapter, and three drop-down popups: catalog sort,
 * catalog filter and My Serials sort. The two filter labels are spannable strings whose clickable
 * spans open and close those popups. Each popup's x offset is worked out only after its label has
 * been laid out. Picking an item in a popup updates the matching adapter, rebuilds the label and
 * moves the selected state to the chosen button. initializeStartState must build the adapters
 * before the popups, and the popups before the labels.
 */
package me.narr8.android.catalog;

import android.graphics.drawable.BitmapDrawable;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import me.narr8.adapters.CatalogAdapter;
import me.narr8.adapters.CategoriesAdapter;
import me.narr8.adapters.FullAppTabletShelfAdapter;
import me.narr8.adapters.GroupAdapter;
import me.narr8.adapters.MySerialsTabletAdapter;
import me.narr8.android.Catalog;
import me.narr8.android.R;
import me.narr8.android.fragment.GlobalMode;
import me.narr8.extended.classes.ExActivity;
import me.narr8.extended.views.TwoWayView;
import me.narr8.models.Category;
import me.narr8.utils.Constants;
import me.narr8.utils.DebugUtils;
import me.narr8.utils.Log;
import me.narr8.utils.Narr8Utils;
import me.narr8.utils.PopupHelper;
import me.narr8.utils.Utils;

/**
 * Extends UserSeriesController with tablet-only views, popups and click handling; the
 * catalogAdapter, myBooksAdapter and grid and list views it uses are inherited.
 */
public class FullAppTabletController extends UserSeriesController {
	protected TwoWayView categoryList;
	private CategoriesAdapter categoriesAdapter;
	private PopupWindow catalogFilterPopup;
	private PopupWindow catalogSortPopup;
	private PopupWindow mySerialsSortPopup;
	/**
	 * Created lazily by getColorSpan and then reused by every label span that colours text.
	 */
	protected ForegroundColorSpan colorSpan;
	private GroupAdapter mySerialsGroupAdapter;
	private MySerialsTabletAdapter mySerialsTabletAdapter;

	/**
	 * A click on a category tile switches to catalog mode first if needed. A null tag is the entry
	 * that clears the category filter, and a Category tag makes that category the only selected
	 * one. Any other tag only switches the mode.
	 */
	private View.OnClickListener onCategoriesClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (getMode() != CatalogUtils.Catalog) {
				GlobalMode.setMode(GlobalMode.CATALOG_CATALOG);
			}

			if (v.getTag() == null) {
				categoriesAdapter.clearSelected();
				categoriesAdapter.notifyDataSetChanged();
				catalogAdapter.setFilterCategory(null);
			} else if (v.getTag() instanceof Category) {
				Category category = (Category) v.getTag();
				categoriesAdapter.clearSelected();
				categoriesAdapter.addSelected(category);
				categoriesAdapter.notifyDataSetChanged();
				catalogAdapter.setFilterCategory(category);
			}
		}
	};

	/**
	 * Horizontal offsets passed to showAsDropDown. They stay 0 until the label's global layout
	 * listener fills them in.
	 */
	protected int catalogFilterX = 0;
	protected int catalogSortX = 0;

	private int mySerialsSortX = 0;

	/**
	 * Toggles the catalog filter popup. updateDrawState keeps the link styling from the superclass
	 * but drops the underline.
	 */
	protected ClickableSpan onShowCatalogFilterClick = new ClickableSpan() {

		@Override
		public void updateDrawState(TextPaint ds) {
			super.updateDrawState(ds);
			ds.setUnderlineText(false);
		}

		@Override
		public void onClick(View widget) {
			if (catalogFilterPopup.isShowing()) {
				catalogFilterPopup.dismiss();
			} else {
				// The widget is the whole label TextView, so catalogFilterX shifts the popup from
				// the label's left edge to under the clicked word.
				catalogFilterPopup.showAsDropDown(widget, catalogFilterX, getResources().getDimensionPixelSize(R.dimen.catalog_popup_top_padding));
			}
		}
	};

	/**
	 * Same toggle behaviour as the filter span, but for the catalog sort popup and its own offset.
	 */
	protected ClickableSpan onShowCatalogSortClick = new ClickableSpan() {

		@Override
		public void updateDrawState(TextPaint ds) {
			super.updateDrawState(ds);
			ds.setUnderlineText(false);
		}

		@Override
		public void onClick(View widget) {
			if (catalogSortPopup.isShowing()) {
				catalogSortPopup.dismiss();
			} else {
				catalogSortPopup.showAsDropDown(widget, catalogSortX, getResources().getDimensionPixelSize(R.dimen.catalog_popup_top_padding));
			}
		};
	};

	/**
	 * Toggles the My Serials sort popup, anchored on the My Serials label.
	 */
	private ClickableSpan onShowMySerialsSortClick = new ClickableSpan() {

		@Override
		public void updateDrawState(TextPaint ds) {
			super.updateDrawState(ds);
			ds.setUnderlineText(false);
		}

		@Override
		public void onClick(View widget) {
			Log.w("NARR8", "!!!!!!! onShowMySerialsSortClick");
			if (mySerialsSortPopup.isShowing()) {
				mySerialsSortPopup.dismiss();
			} else {
				mySerialsSortPopup.showAsDropDown(widget, mySerialsSortX, getResources().getDimensionPixelSize(R.dimen.catalog_popup_top_padding));
			}
		};
	};

	/**
	 * Handles a button in the catalog sort popup. Views whose tag is not a Sort are ignored. The
	 * label is rebuilt before the popup is dismissed so that the new sort name and its offsets are
	 * recomputed.
	 */
	private View.OnClickListener onCatalogSortMode = new View.OnClickListener() {
		public void onClick(View v) {
			if (v.getTag() == null || !(v.getTag() instanceof CatalogAdapter.Sort)) {
				return;
			}

			CatalogAdapter.Sort sort = (CatalogAdapter.Sort) v.getTag();
			catalogAdapter.setSortMode(sort);
			setCatalogFilterLable();
			setSelectedItem(catalogSortPopup, sort);
			dismissPopup(catalogSortPopup);
		}
	};

	/**
	 * Handles a button in the catalog filter popup: it applies the FilterType, closes the popup,
	 * moves the selected state and then rebuilds the label.
	 */
	private View.OnClickListener onCatalogFilterMode = new View.OnClickListener() {
		public void onClick(View v) {
			if (v.getTag() == null || !(v.getTag() instanceof CatalogAdapter.FilterType)) {
				return;
			}

			CatalogAdapter.FilterType filter = (CatalogAdapter.FilterType) v.getTag();
			catalogAdapter.setFilterByType(filter);
			dismissPopup(catalogFilterPopup);
			setSelectedItem(catalogFilterPopup, filter);
			setCatalogFilterLable();
		}
	};

	/**
	 * Like onCatalogSortMode, but it sorts the My Serials adapter and rebuilds only the My Serials
	 * label.
	 */
	private View.OnClickListener onMySerialsSortMode = new View.OnClickListener() {
		public void onClick(View v) {
			if (v.getTag() == null || !(v.getTag() instanceof CatalogAdapter.Sort)) {
				return;
			}

			CatalogAdapter.Sort sort = (CatalogAdapter.Sort) v.getTag();
			mySerialsTabletAdapter.setSortMode(sort);
			setMySerialsSortLable();
			setSelectedItem(mySerialsSortPopup, sort);
			dismissPopup(mySerialsSortPopup);
		}
	};

	/**
	 * Half the minimum width of the popup background drawable, added to every popup x offset. It
	 * is evaluated after the superclass constructor returns, as all field initializers are.
	 */
	protected int menuPopupRightMargin = getResources().getDrawable(R.drawable.popup_menu_bg).getMinimumWidth() / 2;

	/**
	 * Natural widths of the popup content, measured in the initialize*Popup methods; they stay 0
	 * until those methods run.
	 */
	protected int catalogSortPopupWidth = 0;

	protected int catalogFilterPopupWidth = 0;

	private int mySerialsSortPopupWidth = 0;

	/**
	 * Replaces the inherited onMarkSeriesAsRead callback so that marking all as read refreshes the
	 * My Serials counters and list, and clears the catalog's mode.
	 */
	public FullAppTabletController(Catalog catalog) {
		super(catalog);
		onMarkSeriesAsRead = new Runnable() {

			@Override
			public void run() {
				mySerialsTabletAdapter.updateCounters();
				mySerialsTabletAdapter.notifyDataSetChanged();
			}
		};
		
		
		catalog.mode = null;
	}
	
	/**
	 * Builds the tablet adapters and popups around the superclass initialisation.
	 */
	@Override
	public void initializeStartState() {
		categoryList = (TwoWayView) findViewById(R.id.hlist_categories);
		// The category strip is optional in the layout. Its height is one item size plus
		// padding_space on each side.
		if (categoryList != null) {
			categoriesAdapter = new CategoriesAdapter(CatalogData.categories, getCategoryItemSize());
			categoriesAdapter.onClick = onCategoriesClick;
			categoryList.getLayoutParams().height = (int) (categoriesAdapter.getSize() + 2 * getResources().getDimension(R.dimen.padding_space));
			categoryList.setAdapter(categoriesAdapter);
		}

		// The shelf adapter gets its click handlers, the category adapter and the listeners before
		// super.initializeStartState runs.
		shelfAdapter = new FullAppTabletShelfAdapter(
				ExActivity.lastActivity,
				CatalogData.serialsMap.values(),
				CatalogData.getBooksSection("fanBooks"),
				CatalogData.bannerList, CatalogData.appsList);
		shelfAdapter.onClick = CatalogListeners.getInstance(this).onEpisodeClick;
		shelfAdapter.onBannersClick = CatalogListeners.getInstance(this).onEpisodeClickFromBanner;
		((FullAppTabletShelfAdapter) shelfAdapter).categoriesAdapter = categoriesAdapter;
		((FullAppTabletShelfAdapter) shelfAdapter).catalogListeners = CatalogListeners.getInstance(this);
		
		shelfAdapter.onShowAllClick = new ShelfController.OnShelfShowAllClick() {
			@Override
			public void onClick(View v) {
				super.onClick(v);
								
				// sort and filter are read after super.onClick(v). When both are set, the catalog
				// label and both popups' selected buttons are brought in line with them.
				if (sort != null && filter != null) {
					setCatalogFilterLable();
					setSelectedItem(catalogSortPopup, sort);
					setSelectedItem(catalogFilterPopup, filter);
				}
			}
		}; 
		
		super.initializeStartState();
		
		// Built after the superclass initialisation because it uses onMySerialsCountUpdate,
		// onDeleteClick and mySerialsEmpty. The list shows it through a GroupAdapter created with
		// 10.
		mySerialsTabletAdapter = new MySerialsTabletAdapter(CatalogData.getMySerialsFromCatalogData(), onMySerialsCountUpdate);
		mySerialsTabletAdapter.onDeleteClick = onDeleteClick;
		mySerialsTabletAdapter.setOnClick(CatalogListeners.getInstance(this).onEpisodeClick);
		mySerialsTabletAdapter.setEmptyView(mySerialsEmpty);
		mySerialsGroupAdapter = new GroupAdapter(mySerialsTabletAdapter, 10);

		gridViewCatalog.setLandscapeMode(false);
		gridViewCatalog.setHorizontalFadingEdgeEnabled(true);
		// The adapters take their column count from their grids so that their item layout matches
		// the grid.
		catalogAdapter.setColumns(gridViewCatalog.getNumColumns());
		catalogAdapter.setShowMarks(true);
		gridViewMyBooks.setLandscapeMode(false);
		myBooksAdapter.setColumns(gridViewMyBooks.getNumColumns());
		myBooksAdapter.notifyDataSetChanged();
		listViewMySerials.setAdapter(mySerialsGroupAdapter);

		// The popups must exist before the labels are built. Each popup init reads its adapter's
		// current mode, and the labels' layout listeners read the popup widths.
		initializeCatalogSortPopup();
		initializeCatalogFilterPopup();

		initializeMySerialsSortPopup();

		setCatalogFilterLable();
		setMySerialsSortLable();
	}

	@Override
	public void initializeListeners() {
		super.initializeListeners();
		// Registers these view ids for click handling by this controller; onClick below handles
		// some of them.
		setListeners(new int[] { R.id.il_menu_catalog,
				R.id.btn_catalog_options, R.id.btn_markAllAsRead_my_series,
				R.id.btn_edit_my_series, R.id.btn_edit_fanfic,
				R.id.btn_series_options, R.id.main_wrapper });
	}

	@Override
	public LinearLayout createTab(CatalogUtils forMode, ViewGroup.LayoutParams lp, Integer idsActions, View child, View emptyChild) {

		// Adds nothing to the superclass tab.
		LinearLayout tab = super.createTab(forMode, lp, idsActions, child, emptyChild);
		
		return tab;
	}

	@Override
	public void onModeChanged(CatalogUtils mode) {
		super.onModeChanged(mode);

		InterfaceUtils.onModeChangedTablet(this, mode);

		if (catalogAdapter != null && categoriesAdapter != null) {
			if (mode == CatalogUtils.Featured && categoriesAdapter.getSelected().size() > 0) {
				categoriesAdapter.clearSelected();
				categoriesAdapter.notifyDataSetChanged();
			} else if (mode == CatalogUtils.Catalog && catalogAdapter.getFilterCategory() != null) {
				categoriesAdapter.addSelected(catalogAdapter.getFilterCategory());
			}
		}
	}

	@Override
	public void onSetMode(CatalogUtils mode) {
		InterfaceUtils.onSetModeTablet(this, mode);
	}
	
	
	/**
	 * Builds the catalog sort popup with four options. Each button's tag is its Sort value, which
	 * both onCatalogSortMode and setSelectedItem depend on. The button matching the adapter's
	 * current sort starts out selected.
	 */
	private void initializeCatalogSortPopup() {
		LayoutInflater li = ExActivity.lastActivity.getLayoutInflater();
		View view = li.inflate(R.layout.menu_catalog, null);

		((TextView) view.findViewById(R.id.lbl_menu_title)).setText(R.string.SORT_BY_WHAT);

		LinearLayout ll = (LinearLayout) view.findViewById(R.id.ll_inputs);

		CatalogAdapter.Sort[] values = new CatalogAdapter.Sort[] { CatalogAdapter.Sort.NAME, CatalogAdapter.Sort.DATE, CatalogAdapter.Sort.RATING, CatalogAdapter.Sort.VOTES };
		CatalogAdapter.Sort type = catalogAdapter.getSortMode();

		for (CatalogAdapter.Sort value : values) {
			View item = li.inflate(R.layout.menu_catalog_item, null);
			Button btn = (Button) item.findViewById(R.id.btn_catalog_menu_item);
			btn.setText(Utils.capitalize(getString(value.getLabelId())));
			btn.setOnClickListener(onCatalogSortMode);
			btn.setTag(value);
			btn.setSelected(type == value);
			ll.addView(item);
		}

		// Measuring with UNSPECIFIED specs gives the content's natural width, which the label
		// layout listener subtracts to right-align the popup.
		view.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
		catalogSortPopupWidth = view.getMeasuredWidth();
		catalogSortPopup = PopupHelper.create(view);
		// Gives the popup an empty BitmapDrawable background and keeps it non-focusable, so that
		// touches outside it are delivered.
		catalogSortPopup.setBackgroundDrawable(getNullBitmap());
		catalogSortPopup.setFocusable(false);
		catalogSortPopup.setOutsideTouchable(true);
	}

	/**
	 * Same as the catalog sort popup, but it offers only NAME and DATE and uses the My Serials
	 * adapter and handler.
	 */
	private void initializeMySerialsSortPopup() {
		LayoutInflater li = ExActivity.lastActivity.getLayoutInflater();
		View view = li.inflate(R.layout.menu_catalog, null);

		((TextView) view.findViewById(R.id.lbl_menu_title)).setText(R.string.SORT_BY_WHAT);

		LinearLayout ll = (LinearLayout) view.findViewById(R.id.ll_inputs);

		CatalogAdapter.Sort[] values = new CatalogAdapter.Sort[] { CatalogAdapter.Sort.NAME, CatalogAdapter.Sort.DATE };
		CatalogAdapter.Sort type = mySerialsTabletAdapter.getSortMode();

		for (CatalogAdapter.Sort value : values) {
			View item = li.inflate(R.layout.menu_catalog_item, null);
			Button btn = (Button) item.findViewById(R.id.btn_catalog_menu_item);
			btn.setText(Utils.capitalize(getString(value.getLabelId())));
			btn.setOnClickListener(onMySerialsSortMode);
			btn.setTag(value);
			btn.setSelected(type == value);
			ll.addView(item);
		}

		view.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
		mySerialsSortPopupWidth = view.getMeasuredWidth();
		mySerialsSortPopup = PopupHelper.create(view);
		mySerialsSortPopup.setBackgroundDrawable(getNullBitmap());
		mySerialsSortPopup.setFocusable(false);
		mySerialsSortPopup.setOutsideTouchable(true);
	}

	/**
	 * Builds the filter popup from every FilterType except PACKAGES, tagging each button with its
	 * value.
	 */
	private void initializeCatalogFilterPopup() {
		LayoutInflater li = ExActivity.lastActivity.getLayoutInflater();
		View view = li.inflate(R.layout.menu_catalog, null);

		((TextView) view.findViewById(R.id.lbl_menu_title)).setText(R.string.FILTER_BY);

		LinearLayout ll = (LinearLayout) view.findViewById(R.id.ll_inputs);

		CatalogAdapter.FilterType type = catalogAdapter.getFilterByType();

		for (CatalogAdapter.FilterType value : CatalogAdapter.FilterType.values()) {
			if (value == CatalogAdapter.FilterType.PACKAGES) {
				continue;
			}
			
			View item = li.inflate(R.layout.menu_catalog_item, null);
			Button btn = (Button) item.findViewById(R.id.btn_catalog_menu_item);
			btn.setText(Utils.capitalize(getString(value.getCatalogFilterStringId())));
			btn.setOnClickListener(onCatalogFilterMode);
			btn.setTag(value);

			btn.setSelected(type == value);

			ll.addView(item);
		}

		view.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
		catalogFilterPopupWidth = view.getMeasuredWidth();
		catalogFilterPopup = PopupHelper.create(view);
		catalogFilterPopup.setBackgroundDrawable(getNullBitmap());
		catalogFilterPopup.setFocusable(false);
		catalogFilterPopup.setOutsideTouchable(true);
	}

	/**
	 * Does nothing when the popup is null or already hidden.
	 */
	private void dismissPopup(PopupWindow popup) {
		if (popup != null && popup.isShowing()) {
			popup.dismiss();
		}
	}

	/**
	 * Fills the catalog format string with the lowercased filter and sort names, each followed by
	 * a down-triangle string. indexOf finds the first occurrence of each name, and a clickable
	 * span plus the shared colour span are set over that range.
	 */
	protected void setCatalogFilterLable() {
		String filterFormat = getString(R.string.CATALOG_FILTER_FORMAT);
		String filter = getString(catalogAdapter.getFilterByType().getCatalogFilterStringId()).toLowerCase() + getString(R.string.SPECIAL_TRIANGLE_DOWN);
		String sort = getString(catalogAdapter.getSortMode().getLabelId()).toLowerCase() + getString(R.string.SPECIAL_TRIANGLE_DOWN);
		String filterString = String.format(filterFormat, filter, sort);

		SpannableStringBuilder ssb = new SpannableStringBuilder(filterString);
		int startF = filterString.indexOf(filter);
		int endF = startF + filter.length();
		ssb.setSpan(onShowCatalogFilterClick, startF, endF, 0);
		ssb.setSpan(getColorSpan(), startF, endF, 0);

		int startS = filterString.indexOf(sort);
		int endS = startS + sort.length();
		ssb.setSpan(onShowCatalogSortClick, startS, endS, 0);
		ssb.setSpan(getColorSpan(), startS, endS, 0);

		final TextView lbl = (TextView) findViewById(R.id.lbl_catalog_filter);

		lbl.setMovementMethod(LinkMovementMethod.getInstance());
		lbl.setText(ssb);
		// Popup offsets are computed once the label has been laid out
		lbl.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			public void onGlobalLayout() {
				if (lbl.getLayout() != null) {
					Utils.removeOnGlobalLayoutListener(lbl, this);
					catalogFilterX = -catalogFilterPopupWidth + menuPopupRightMargin
							+ (int) lbl.getLayout().getPrimaryHorizontal(endF - 1) + ((int) (lbl.getLayout().getPrimaryHorizontal(endF)-lbl.getLayout()
							.getPrimaryHorizontal(endF - 1))) / 2;
					catalogSortX = -catalogSortPopupWidth + menuPopupRightMargin
							+ (int) lbl.getLayout().getPrimaryHorizontal(endS - 1) + ((int) (lbl.getLayout().getPrimaryHorizontal(endS)-lbl.getLayout()
							.getPrimaryHorizontal(endS - 1))) / 2;
				}
			}
		});
	}

	

	/**
	 * Works like setCatalogFilterLable with a single sort span, and writes mySerialsSortX from the
	 * same right-aligned formula.
	 */
	protected void setMySerialsSortLable() {
		String filterFormat = getString(R.string.MY_SERIALS_FILTER_FORMAT);
		String sort = getString(mySerialsTabletAdapter.getSortMode().getLabelId()).toLowerCase() + getString(R.string.SPECIAL_TRIANGLE_DOWN);
		String filterString = String.format(filterFormat, sort) + "  ";

		SpannableStringBuilder ssb = new SpannableStringBuilder(filterString);

		int startS = filterString.indexOf(sort);
		int endS = startS + sort.length();
		ssb.setSpan(onShowMySerialsSortClick, startS, endS, 0);
		ssb.setSpan(getColorSpan(), startS, endS, 0);

		final TextView lbl = (TextView) findViewById(R.id.lbl_myseries_filter);
		lbl.setText(ssb);
		lbl.setMovementMethod(LinkMovementMethod.getInstance());
		lbl.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			public void onGlobalLayout() {
				if (lbl.getLayout() != null) {
					Utils.removeOnGlobalLayoutListener(lbl, this);
					mySerialsSortX = -mySerialsSortPopupWidth
							+ menuPopupRightMargin
							+ (int) lbl.getLayout()
									.getPrimaryHorizontal(endS - 1) + ((int) (lbl.getLayout().getPrimaryHorizontal(endS)-lbl.getLayout()
											.getPrimaryHorizontal(endS - 1))) / 2;
				}
			}
		});
	}

	/**
	 * Walks the popup's ll_inputs rows and selects only the button whose tag is the same object as
	 * selectedTag; enum constants make that identity test exact. Buttons with a null tag are left
	 * as they are, and a null or empty window is skipped.
	 */
	private void setSelectedItem(PopupWindow window, Object selectedTag) {
		if (window != null && window.getContentView() != null && window.getContentView().findViewById(R.id.ll_inputs) != null) {
			LinearLayout ll = (LinearLayout) window.getContentView().findViewById(R.id.ll_inputs);
			for (int i = 0; i < ll.getChildCount(); i++) {
				Button btn = (Button) ll.getChildAt(i).findViewById(R.id.btn_catalog_menu_item);
				Object tag = btn.getTag();
				if (tag != null) {
					btn.setSelected(tag == selectedTag);
				}
			}
		}

	}

	/**
	 * Splits the screen width across the category count plus one. For example, width 1280,
	 * padding_small 10, padding_space 5 and 3 categories give items 4 and (1280-20-40)/4 = 305.
	 * With no categories it returns 1.
	 */
	private int getCategoryItemSize() {
		int items = CatalogData.categories.size() + 1;
		return (items != 1) ? (int) (Constants.SCREEN_WIDTH - 2 * getResources().getDimension(R.dimen.padding_small) - items * 2
				* getResources().getDimension(R.dimen.padding_space))
				/ items : 1;
	}

	/**
	 * A new empty BitmapDrawable, used as a non-null popup background.
	 */
	private BitmapDrawable getNullBitmap() {
		return new BitmapDrawable();
	}

	@Override
	public void onFullDataUpdate() {
		if (categoryList != null) {
			int size = getCategoryItemSize();
			categoriesAdapter.setSize(getCategoryItemSize());
			categoriesAdapter.setItems(CatalogData.categories);
			categoryList.getLayoutParams().height = (int) (size + 2 * getResources().getDimension(R.dimen.padding_space));
		}
		super.onFullDataUpdate();
	}

	@Override
	public void onMySubscriptionsDataUpdate() {
		mySerialsTabletAdapter.setItems(CatalogData.getMySerialsFromCatalogData());
		mySerialsTabletAdapter.notifyDataSetChanged();
	}

	@Override
	protected void setCatalogFilterVisibile(boolean value) {
		if (findViewById(R.id.btn_catalog_options) != null) {
			findViewById(R.id.btn_catalog_options).setVisibility(value ? View.GONE : View.VISIBLE);
		}
		super.setCatalogFilterVisibile(value);
	}

	@Override
	public void onClick(View v) {
		Log.d("touch", DebugUtils.getResourceName(v));
		switch (v.getId()) {
		case R.id.btn_edit_my_series:
			// The edit buttons toggle their own selected state, and that state drives the
			// adapter's edit mode and the button text.
			v.setSelected(v.isSelected() ? false : true);
			mySerialsTabletAdapter.setEditMode(v.isSelected());
			setEditButtonText(v);
			break;
		case R.id.btn_edit_fanfic:
			v.setSelected(v.isSelected() ? false : true);
			myBooksAdapter.setEditMode(v.isSelected());
			setEditButtonText(v);
			break;
		case R.id.il_menu_catalog:
			// A tap on the catalog menu area closes only the sort popup.
			dismissPopup(catalogSortPopup);
			break;
		case R.id.btn_catalog_filter:
			setCatalogFilterVisibile(v.isSelected() ? false : true);
			break;
		case R.id.btn_markAllAsRead_my_series:
			// onMarkSeriesAsRead, set in the constructor, refreshes the My Serials counters once
			// all series are marked.
			Narr8Utils.markEpisodesAsRead(CatalogData.serialsMap.values(), onMarkSeriesAsRead);
			break;

		default:
			super.onClick(v);
			break;
		}
	}

	/**
	 * Returns one shared ForegroundColorSpan in the titleAzure colour, created on first use.
	 */
	protected ForegroundColorSpan getColorSpan() {
		if (colorSpan == null) {
			colorSpan = new ForegroundColorSpan(
					getResources().getColor(R.color.titleAzure));
		}
		return colorSpan;
	}
}
