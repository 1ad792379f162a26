/*
 * Builds the rows of a sectioned catalog grid or list from separate collections of serials,
 * episodes, user books and packages. On each rebuild, initializeSections merges the collections
 * chosen by the type filter into one working list, removes items failing the search, state,
 * category and custom filters, sorts it by item priority and then by the current sort mode, and
 * buckets it into named sections. Position methods flatten extra header views, section titles and
 * items, in that order, into one index space. Sort mode, type filter and state filter are read
 * from and written to app preferences under keys suffixed with the adapter tag. Setters that
 * change data or criteria rebuild and then notify, and the lock flag suspends both.
 */
package me.narr8.adapters;

import android.content.Context;
import android.content.res.Resources;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RatingBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.Set;

import me.narr8.android.TargetManager;
import me.narr8.android.catalog.CatalogUtils;
import me.narr8.android.dev.R;
import me.narr8.extended.classes.ExActivity;
import me.narr8.extended.views.TwoWayView;
import me.narr8.extended.views.stickygridheaders.StickyGridHeadersBaseAdapter;
import me.narr8.models.Category;
import me.narr8.models.Episode;
import me.narr8.models.ICategorized;
import me.narr8.models.NarrMedia;
import me.narr8.models.Serial;
import me.narr8.utils.Constants;
import me.narr8.utils.DotsCounter;
import me.narr8.utils.EpisodeButtonHelper;
import me.narr8.utils.Log;
import me.narr8.utils.Utils;
import me.narr8.utils.images.ImageLoader;

/**
 * Edit mode, the view cache and the delete click handler come from the parent adapter; the
 * sticky-grid contract is met by treating each section as one sticky header.
 */
public class CatalogAdapter extends EditableSerialsAdapter implements StickyGridHeadersBaseAdapter {

	/**
	 * Applied last among the removal filters in initializeSections; an item for which isProper
	 * returns false is dropped from the list.
	 */
	public interface ICatalogFilter {
		boolean isProper(NarrMedia narrMedia);
		String getYear();
	}
	
	/**
	 * Returns the order in which sections appear; sortSections keeps only the returned keys that
	 * exist. While a sorter is set, section keys are not prefixed with the item type.
	 */
	public interface ISectionsSorter {
		String[] sortSections(Set<String> sections);
	}
	
	/**
	 * When set, its URL replaces the square-or-regular cover choice made in inflateBookRow.
	 */
	public interface IGetCoverUrl {
		String getUrl(NarrMedia item);
	}
	
	/**
	 * Predicate held by a FilterState constant; true keeps the item.
	 */
	public interface INarrFilter {
		boolean isProper(NarrMedia narrMedia);
	}
	
	/**
	 * Maps an item to its section title; while a custom section sorter is set, a null result keeps
	 * the item out of every section.
	 */
	public interface ISectionSplitter {
		String getSection(NarrMedia item);
	}
	
	/**
	 * Each constant pairs a tab view id, a label string id and a section splitter; its comparator
	 * is chosen in getComparator. The last four share nullSplitter, so items are grouped only by
	 * item type. ORDER_DESC has no tab resource, so getById finds it only by its literal id.
	 */
	public static enum Sort {
		TYPE(R.id.btn_sort_type, R.string.SORT_BY_TYPE, typeSplitter), 
		NAME(R.id.btn_sort_name, R.string.SORT_BY_NAME, nameSplitter),
		DATE(R.id.btn_sort_date, R.string.SORT_BY_DATE, dateSplitter),
		RATING(R.id.btn_sort_rating, R.string.SORT_BY_RATING, ratingSplitter),
		VOTES(R.id.btn_sort_votes, R.string.SORT_BY_VOTE_COUNT, votesSplitter),
		
		RECOMENDED(R.id.btn_sort_recomended, R.string.SORT_BY_RECOMEND, nullSplitter),
		DATE_PUB(R.id.btn_sort_ms_date, R.string.SORT_BY_PUBLISH_DATE, nullSplitter),
		ORDER(R.id.btn_sort_ms_order, R.string.SORT_BY_ORDER, nullSplitter),
		ORDER_DESC(111, R.string.SORT_BY_ORDER, nullSplitter),
		;
		
		/**
		 * The adapter tag is appended to this prefix, so each tagged catalog keeps its own choice,
		 * e.g. "filter" plus "cat" gives the key "filtercat".
		 */
		private static final String PREF_MODE = "filter";
		private int tabId;
		private int labelId;
		private ISectionSplitter splitter;
		
		/**
		 * Plain String.compareTo, so the order is ascending and case-sensitive, with upper case
		 * before lower case.
		 */
		public static final Comparator<NarrMedia> nameComparator = new Comparator<NarrMedia>() {
			@Override
			public int compare(NarrMedia lhs, NarrMedia rhs) {
				return lhs.getName().compareTo(rhs.getName());
			}
		};
		
		/**
		 * Compares a rank digit prepended to the name: 1 for serials, 2 for episodes of a real
		 * serial and 3 for episodes of a fake serial, so "1Zed" sorts before "2Abc". Items of any
		 * other type get no digit and compare by their bare name against the prefixed strings.
		 */
		public static final Comparator<NarrMedia> typeComparator = new Comparator<NarrMedia>() {
			private String getOrder(NarrMedia item) {
				String prefix = "";
				if (item instanceof Serial)
					prefix = "1";
				else if (item instanceof Episode) {
					if ( ((Episode) item).getSerial().isFake())
						prefix = "3";
					else
						prefix = "2";
				}
				return prefix + item.getName();			 
			}
			@Override
			public int compare(NarrMedia lhs, NarrMedia rhs) {
				return getOrder(lhs).compareTo(getOrder(rhs));
			}
		};
		
		/**
		 * Published items come first, newest first. Coming-soon items go last: when only rhs is
		 * coming soon, -1 keeps lhs ahead. Among themselves, coming-soon items are ordered soonest
		 * first by getActualDate.
		 */
		public static final Comparator<NarrMedia> dateComparator = new Comparator<NarrMedia>() {
			@Override
			public int compare(NarrMedia lhs, NarrMedia rhs) {
				if (rhs.getStatus() == NarrMedia.Status.ComingSoon && lhs.getStatus() == NarrMedia.Status.ComingSoon)
					return getActualDate(lhs).compareTo(getActualDate(rhs));
				if (rhs.getStatus() == NarrMedia.Status.ComingSoon)
					return -1;
				if (lhs.getStatus() == NarrMedia.Status.ComingSoon)
					return 1;
				return getActualDate(rhs).compareTo(getActualDate(lhs)); 
			}};
		
			/**
			 * Highest rating first, and unrated items (null) last; two unrated items compare
			 * equal.
			 */
			public static final Comparator<NarrMedia> ratingComparator = new Comparator<NarrMedia>() {
			@Override
			public int compare(NarrMedia lhs, NarrMedia rhs) {
				if (rhs.getRating() == null && lhs.getRating() == null)
					return 0;
				if (rhs.getRating() == null)
					return -1;
				if (lhs.getRating() == null)
					return 1;
				return rhs.getRating().compareTo(lhs.getRating());
			}
		};
		
		/**
		 * Most votes first; getRated is compared as an object, so it must not be null.
		 */
		public static final Comparator<NarrMedia> votesComparator = new Comparator<NarrMedia>() {
			@Override
			public int compare(NarrMedia lhs, NarrMedia rhs) {
				return rhs.getRated().compareTo(lhs.getRated());
			}
		};
		
		public static final Comparator<NarrMedia> pubComparator = new Comparator<NarrMedia>() {
			@Override
			public int compare(NarrMedia lhs, NarrMedia rhs) {
				// A coming-soon episode sorts after its partner, any other coming-soon item before
				// it. Two coming-soon items of the same kind compare equal.
				if (lhs.getStatus() == NarrMedia.Status.ComingSoon && rhs.getStatus() == NarrMedia.Status.ComingSoon
						&& (lhs instanceof Episode) == (rhs instanceof Episode))
					return 0;
				// When only rhs is coming soon, a coming-soon episode is placed first (1 puts lhs
				// after it), while any other coming-soon item is placed last.
				if (rhs.getStatus() == NarrMedia.Status.ComingSoon) {
					if (rhs instanceof Episode)
						return 1;
					return -1;
				}
				if (lhs.getStatus() == NarrMedia.Status.ComingSoon) {
					if (lhs instanceof Episode)
						return -1;
					return 1;
				}
				// Among serials, those without unread episodes come first, since Boolean false
				// sorts before true; within the same unread state, the most recently published one
				// comes first.
				if (lhs instanceof Serial && rhs instanceof Serial) {
					Serial s1 = (Serial) lhs;
					Serial s2 = (Serial) rhs;
					if (s1.hasUnreadEpisodes() == s2.hasUnreadEpisodes())
						return s2.getLastPublishedEpisodeDate().compareTo(s1.getLastPublishedEpisodeDate());
					return s1.hasUnreadEpisodes().compareTo(s2.hasUnreadEpisodes());
				}
				// Episodes run from the highest episode number down; a mixed pair of types falls
				// back to the newest update date first.
				if (lhs instanceof Episode && rhs instanceof Episode) {
					return ((Episode) rhs).getEpisodeNumber().compareTo(((Episode) lhs).getEpisodeNumber());
				}
				return rhs.getDateUpdated().compareTo(lhs.getDateUpdated());
			}
		};
		
		/**
		 * Order of precedence: coming-soon items last, then free unread episodes first, then
		 * serials by descending getSort value. Episodes go by ascending number when signed out and
		 * by newest publish date when signed in, and any other pair uses pubComparator.
		 */
		public static final Comparator<NarrMedia> recommendedComparator = new Comparator<NarrMedia>() {
			
			// Unchecked cast; freeUnread calls it only after the instanceof test has passed,
			// thanks to short-circuit &&.
			private Episode ep(NarrMedia item) {
				return ((Episode) item);
			}
			
			private boolean freeUnread(NarrMedia item) {
				return item instanceof Episode && ep(item).isFree() && !ep(item).isRead();
			}
			
			@Override
			public int compare(NarrMedia lhs, NarrMedia rhs) {
				if (lhs.getStatus() == NarrMedia.Status.ComingSoon && rhs.getStatus() == NarrMedia.Status.ComingSoon)
					return 0;
				if (rhs.getStatus() == NarrMedia.Status.ComingSoon)
					return -1;
				if (lhs.getStatus() == NarrMedia.Status.ComingSoon)
					return 1;
				if (freeUnread(lhs) && !freeUnread(rhs))
					return -1;
				if (freeUnread(rhs) && !freeUnread(lhs))
					return 1;
				if (lhs instanceof Serial && rhs instanceof Serial) {
					return rhs.getSort().compareTo(lhs.getSort());
				}
				if (lhs instanceof Episode && rhs instanceof Episode) {
					if (!ExActivity.AUTHORIZED)
						return ep(lhs).getEpisodeNumber().compareTo(ep(rhs).getEpisodeNumber());
					return ep(rhs).getDatePublish().compareTo(ep(lhs).getDatePublish());
				} 
				return pubComparator.compare(lhs, rhs);
			}
		};
		
		/**
		 * Episodes go by ascending episode number; every other pair, including an episode against
		 * a serial, goes by ascending name.
		 */
		public static final Comparator<NarrMedia> orderComparator = new Comparator<NarrMedia>() {
			@Override
			public int compare(NarrMedia lhs, NarrMedia rhs) {
				if (lhs instanceof Episode && rhs instanceof Episode) 
					return ((Episode) lhs).getEpisodeNumber().compareTo(((Episode) rhs).getEpisodeNumber());
				return lhs.getName().compareTo(rhs.getName());
			}
		};
		
		/**
		 * Exact reverse of orderComparator: descending episode number, otherwise descending name.
		 */
		public static final Comparator<NarrMedia> orderDescComparator = new Comparator<NarrMedia>() {
			@Override
			public int compare(NarrMedia lhs, NarrMedia rhs) {
				if (lhs instanceof Episode && rhs instanceof Episode) 
					return ((Episode) rhs).getEpisodeNumber().compareTo(((Episode) lhs).getEpisodeNumber());
				return rhs.getName().compareTo(lhs.getName());
			}
		};
		
		
		private Sort(int tabId, int labelId, ISectionSplitter splitter) {
			this.tabId = tabId;
			this.labelId = labelId;
			this.splitter = splitter;
		}
		
		/**
		 * Only DATE, RATING and NAME have their own field string; every other mode falls back to
		 * "name".
		 */
		public String getSortString() {
			switch(this) {
			case DATE:
				return "year";
			case RATING:
				return "imdb_rating";
			case NAME:
				return "name";
			}
			return "name";
		}
		
		/**
		 * -1 for DATE and RATING, whose comparators put larger values first, and 1 for every other
		 * mode.
		 */
		public int getSortOrder() {
			switch(this) {
			case DATE:
				return -1;
			case RATING:
				return -1;
			case NAME:
				return 1;
			}
			return 1;
		}
		
		public int getTabId() {
			return tabId;
		}
		
		/**
		 * Linear scan over the constants; returns null when no constant has the id, and the
		 * getStoredMode callers replace that null with a default.
		 */
		public static Sort getById(int tabId) {
			for (Sort value : values()) {
				if (value.tabId == tabId) {
					return value;
				}
			}
			return null;
		}

		/**
		 * Joins the shared heading and this mode's label, e.g. "<SORT_BY_WHAT>: <SORT_BY_NAME>".
		 */
		public String getLabel(Context context) {
			Resources res = context.getResources();
			String title = res.getString(R.string.SORT_BY_WHAT);
			String label = res.getString(labelId);
			return String.format("%s: %s", title, label);
		}
		
		public int getLabelId() {
			return labelId;
		}
		
		/**
		 * Every constant has a case here, so the trailing null is reached by none of them.
		 */
		public Comparator<NarrMedia> getComparator() {
			switch(this) {
			case DATE:
				return dateComparator;
			case RATING:
				return ratingComparator;
			case NAME:
				return nameComparator;
			case TYPE:
				return typeComparator;
			case VOTES:
				return votesComparator;
			case DATE_PUB:
				return pubComparator;
			case ORDER:
				return orderComparator;
			case ORDER_DESC:
				return orderDescComparator;
			case RECOMENDED:
				return recommendedComparator;
			}
			return null;
		}
		
		/**
		 * Delegates to the splitter given to the constructor.
		 */
		public String getSection(NarrMedia item) {
			return splitter.getSection(item);				
		}
		
		/**
		 * Defaults to DATE when nothing usable is stored for this tag.
		 */
		public static Sort getStoredMode(String tag) {
			return getStoredMode(tag, DATE);
		}
		
		/**
		 * The stored id wins over def; def is used only when the stored integer matches no
		 * constant.
		 */
		public static Sort getStoredMode(String tag, Sort def) {
			Sort mode = getById(ExActivity.appDataPreference.getInteger(PREF_MODE + tag));
			if (mode == null)
				mode = def;
			return mode;
		}
		
		/**
		 * Saves the tab id, so a later getStoredMode call with the same tag restores this mode.
		 */
		public void storeMode(String tag) {
			ExActivity.appDataPreference.setValue(PREF_MODE + tag, tabId);
		}
	}
	
	/**
	 * ALL holds no filter, so isProper returns true for every item.
	 */
	public static enum FilterState {
		ALL(R.id.btn_filter_ms_all, null),
		NEW(R.id.btn_filter_ms_new, isNewFilter),
		DOWNLOADED(R.id.btn_filter_ms_downloaded, isDownloadedFilter);
		
		/**
		 * Distinct prefix, so the state filter and the sort mode stored for the same tag do not
		 * overwrite each other.
		 */
		private static final String PREF_MODE = "stateFilter";
		private int tabId;
		private INarrFilter filter;
		
		private FilterState(int tabId, INarrFilter filter) {
			this.tabId = tabId;
			this.filter = filter;
		}
		
		public static FilterState getById(int tabId) {
			for (FilterState value : values()) {
				if (value.tabId == tabId) {
					return value;
				}
			}
			return null;
		}
		
		public int getTabId() {
			return tabId;
		}

		public boolean isProper(NarrMedia item) {
			return filter == null ? true : filter.isProper(item);
		}
		
		public static FilterState getStoredMode(String tag) {
			return getStoredMode(tag, ALL);
		}
		
		/**
		 * Same lookup as Sort.getStoredMode, but under the "stateFilter" prefix; an unknown id
		 * gives def.
		 */
		public static FilterState getStoredMode(String tag, FilterState def) {
			FilterState mode = getById(ExActivity.appDataPreference.getInteger(PREF_MODE + tag));
			if (mode == null)
				mode = def;
			return mode;
		}
		
		public void storeMode(String tag) {
			ExActivity.appDataPreference.setValue(PREF_MODE + tag, tabId);
		}
		
		/**
		 * Every constant has a case, so the trailing return repeats the ALL value only as a
		 * fallback.
		 */
		public int getCatalogFilterStringId() {
			switch (this) {
			case ALL:
				return R.string.CATALOG_FILTER_ALL;
			case NEW:
				return R.string.SHOW_NEW_ONLY;
			case DOWNLOADED:
				return R.string.SHOW_DOWNLOADED_ONLY;
			}
			return R.string.CATALOG_FILTER_ALL;
		}
	}
	
	/**
	 * Selects which of the adapter's collections initializeSections merges; ALL takes all four of
	 * them.
	 */
	public static enum FilterType {
		ALL(R.id.btn_filter_all),
		SERIALS(R.id.btn_filter_serials),
		EPISODES(R.id.btn_filter_episodes),
		BOOKS(R.id.btn_filter_books),
		PACKAGES(R.id.btn_filter_packages)
		;
		
		private static final String PREF_MODE = "typeFilter";
		private int tabId;
		
		private FilterType(int tabId) {
			this.tabId = tabId;
		}
		
		public static FilterType getById(int tabId) {
			for (FilterType value : values()) {
				if (value.tabId == tabId) {
					return value;
				}
			}
			return null;
		}
		
		public int getTabId() {
			return tabId;
		}
		
		public static FilterType getStoredMode(String tag) {
			return getStoredMode(tag, ALL);
		}
		
		/**
		 * Reads the id stored under "typeFilter" plus the tag; an unknown id gives def.
		 */
		public static FilterType getStoredMode(String tag, FilterType def) {
			FilterType mode = getById(ExActivity.appDataPreference.getInteger(PREF_MODE + tag));
			if (mode == null)
				mode = def;
			return mode;
		}
		
		public void storeMode(String tag) {
			ExActivity.appDataPreference.setValue(PREF_MODE+tag, tabId);
		}
		
		/**
		 * Title for each type filter; PACKAGES uses the same string both here and in
		 * getCatalogFilterStringId.
		 */
		public int getTitleId() {
			switch (this) {
			case ALL:
				return R.string.CATALOG;
			case BOOKS:
				return R.string.SHOW_USERS_STORIES;
			case SERIALS:
				return R.string.SHOW_SERIES;
			case EPISODES:
				return R.string.SHOW_EPISODES;
			case PACKAGES:
				return R.string.PACKAGES;
			}
			return R.string.CATALOG;
		}

		public int getCatalogFilterStringId() {
			switch (this) {
			case ALL:
				return R.string.CATALOG_FILTER_ALL;
			case BOOKS:
				return R.string.CATALOG_FILTER_USER_CONTENT;
			case SERIALS:
				return R.string.CATALOG_FILTER_SERIALS;
			case EPISODES:
				return R.string.CATALOG_FILTER_EPISODES;
			case PACKAGES:
				return R.string.PACKAGES;
			}
			return R.string.CATALOG_FILTER_ALL;
		}
	}

	/**
	 * Called at the end of each row bind with the bound row and its item, after the view cache's
	 * own hook.
	 */
	public interface OnGetCoverView {
		void onGetCoverView(View cover, Object item);
	}
	
	/**
	 * Unlike the tagged constructors, this one neither restores stored modes nor builds sections;
	 * the tag stays "def".
	 */
	public CatalogAdapter() {
		super();
	}
	
	/**
	 * Static, so one instance is shared by every adapter and by the episode observer.
	 */
	private static CatalogEpButtonGetter epButtonGetter = new CatalogEpButtonGetter();
	
	/**
	 * Tablets get capitalized button text. For any of the three buy states, the text becomes the
	 * in-app price string when real payments are on and billing info exists, otherwise e.g. "30
	 * NARRs" from getPrice. While downloading, it shows progress, e.g. "42 %".
	 */
	public static class CatalogEpButtonGetter extends EpisodeButtonHelper.DefaultEpisodeButtonParamsGetter {
		@Override
		public String getEpisodeButtonText(Episode episode, EpisodeButtonHelper.EpisodeStates state) {
			String text = super.getEpisodeButtonText(episode, state);
			if (Constants.DeviceType.TABLET.isCurrentDeviceType())
				text = Utils.capitalize(text);
			switch (state) {
			case BUY:
			case BUY_REAL:
			case BUY_NARRS:
				if (TargetManager.isRealPaymentsEnabled() && episode.getIabInfo() != null) {
					text = episode.getIabInfo().getPriceString();
				} else
					text = String.format("%d NARRs", episode.getPrice());
				break;
			case DOWNLOADING:
				text = episode.getProgressForUI() + " %";
				break;
			}
			return text;
		}
	}
	
	/**
	 * Static cache: measured once with measure(0, 0), an unspecified size, from the first button
	 * bound by any adapter, then used as the minimum height for every later button.
	 */
	private static int BUTTON_HEIGHT = 0;
		
	/**
	 * A LinkedHashMap, so sections keep the order in which their first item arrived from the
	 * sorted list, unless sortSections replaces the map.
	 */
	protected LinkedHashMap<String, ArrayList<NarrMedia>> sections = new LinkedHashMap<String, ArrayList<NarrMedia>>();
	
	private ArrayList<Serial> serials = new ArrayList<Serial>();
	private ArrayList<me.narr8.models.Package> packages = new ArrayList<me.narr8.models.Package>();
	private ArrayList<Episode> books = new ArrayList<Episode>();
	/**
	 * Filled from the serials by getEpisodesFromSerials when auto-fill is on and at least one
	 * serial is present, otherwise by setEpisodes or setData.
	 */
	private ArrayList<Episode> episodes = new ArrayList<Episode>();
	/**
	 * Working list, cleared and rebuilt on every initializeSections call.
	 */
	protected ArrayList<NarrMedia> list = new ArrayList<NarrMedia>();
	/**
	 * When true, the final sort is skipped and items keep the order in which the collections were
	 * concatenated and filtered.
	 */
	public boolean flUnsorted = false;
	protected ICatalogFilter customFilter = null;
	private ISectionSplitter customSplitter = null;
	private ISectionsSorter customSectionSorter = null;
	/**
	 * Kept lowercased; sortByFilter matches it as a substring of each item's search index.
	 */
	protected String searchFilter = null;
	/**
	 * Used both as the suffix for preference keys and to choose cover sizes in inflateBookRow
	 * (e.g. "cat", "epPop", "featuredKidscat").
	 */
	protected String tag = "def";
	/**
	 * When false, section titles take no positions in getCount and getItem, but items are still
	 * grouped.
	 */
	private boolean showSections = true;
	/**
	 * When false, getNumHeaders reports 0, so the sticky grid shows no headers.
	 */
	private boolean showStickyGridSections = true;
	private boolean showMarks = false;
	/**
	 * Grid column count, used only to decide which rows of a section get the top and bottom
	 * shadows.
	 */
	protected int columns = 1;
	public int template_id = R.layout.catalog_row_view;
	private Category filterCategory = null;
	/**
	 * While true, initializeSections and notifyDataSetUpdated return at once; skipped work is not
	 * queued.
	 */
	protected boolean lock = false;
	private boolean autoFillEpisodesFromSerials = true;
	
	/**
	 * Constant section, so with the default type prefix each item type forms exactly one section.
	 */
	private static final ISectionSplitter typeSplitter = new ISectionSplitter() {
		@Override
		public String getSection(NarrMedia item) {
			return "ANY";
 		}};
		
	/**
	 * Static, so all adapters share the cached thresholds. Each threshold counts back from the
	 * time of the last refresh: one day, one week and thirty days.
	 */
	private static final ISectionSplitter dateSplitter = new ISectionSplitter() {
		private Long initedDate = 0L;
		private Long TODAY, WEEK, MONTH;
		private final Long MS_IN_HOUR = 1000L*60L*60L;
		
		private void initDateRanges() {
			// Thresholds are recomputed at most once an hour; initedDate starts at 0, so the first
			// call always computes them.
			if (System.currentTimeMillis() - initedDate < MS_IN_HOUR)
				return;
			initedDate = System.currentTimeMillis();
			TODAY = initedDate - MS_IN_HOUR*24;
			WEEK = initedDate - MS_IN_HOUR*24*7;
			MONTH = initedDate - MS_IN_HOUR*24*30;
		}
		
		@Override
		public String getSection(NarrMedia item) {
			if (item.getStatus() == NarrMedia.Status.ComingSoon) {				
				return getString(R.string.COMMON_CS);
			}
			initDateRanges();
			// The date is multiplied by 1000, so it is read as seconds; an item published three
			// days ago is below TODAY but at or above WEEK and lands in the week section.
			Long date = getActualDate(item)*1000;
			if (date >= TODAY) {
				return getString(R.string.SORT_DATE_TODAY);
			} else if (date >= WEEK) {
				return getString(R.string.SORT_DATE_WEEK);
			} else if (date >= MONTH) {
				return getString(R.string.SORT_DATE_MONTH);
			}
			return getString(R.string.SORT_OTHER);
		}};
		
	/**
	 * Null or below 2.9 goes to "other", 4.8 and up to five stars, 3.8 and up to four stars, and
	 * the rest (2.9 up to 3.8) to three stars; e.g. 4.0 gives four stars.
	 */
	private static final ISectionSplitter ratingSplitter = new ISectionSplitter() {
		@Override
		public String getSection(NarrMedia item) {
			if (item.getRating() == null || item.getRating() < 2.9f)
				return getString(R.string.SORT_OTHER);
			if (item.getRating() >= 4.8f)
				return getString(R.string.SORT_RATING_5STARS);
			if (item.getRating() >= 3.8f)
				return getString(R.string.SORT_RATING_4STARS);
			return getString(R.string.SORT_RATING_3STARS);
		}
	};
	
	/**
	 * The first bucket is strictly above 1000, the others inclusive, so exactly 1000 votes falls
	 * in the 500 bucket and 99 in the lowest.
	 */
	private static final ISectionSplitter votesSplitter = new ISectionSplitter() {
		@Override
		public String getSection(NarrMedia item) {
			if (item.getRated() > 1000)
				return getString(R.string.SORT_COUNT_MORE_1000);
			if (item.getRated() >= 500)
				return getString(R.string.SORT_COUNT_MORE_500);
			if (item.getRated() >= 100)
				return getString(R.string.SORT_COUNT_MORE_100);
			return getString(R.string.SORT_COUNT_MORE_0);
		}
	};
	
	/**
	 * The section is the upper-cased first character, e.g. "zoo" goes to "Z"; names must be
	 * non-empty for substring(0, 1).
	 */
	private static final ISectionSplitter nameSplitter = new ISectionSplitter() {
		@Override
		public String getSection(NarrMedia item) {
			return item.getName().substring(0, 1).toUpperCase();
		}
	};
	
	/**
	 * Always the same literal string, so every item shares one section per item type.
	 */
	private static final ISectionSplitter nullSplitter = new ISectionSplitter() {
		private static final String NULL = "null";
		@Override
		public String getSection(NarrMedia item) {
			return NULL;
		}
	};

	
	protected Sort sortType;
	private FilterType filterType;
	private FilterState filterState;
	private DotsCounter.ICountUpdater onCountUpdated;
	
	/**
	 * Cover decode size; the KIDS_RIPOL and KIDS_DISNEY branches of inflateBookRow reassign it,
	 * and the new value stays for later rows.
	 */
	protected ImageLoader.ImageOptions size;
	
	/**
	 * The order matters: the tag must be set before modes are restored, and episodes derived
	 * before sections are built. A non-null sort, filter or state is only the fallback; a value
	 * already stored for the tag wins, e.g. a stored NAME overrides a passed DATE. A null one
	 * falls back to DATE, ALL and ALL.
	 */
	public CatalogAdapter(String tag, Collection<Serial> serials, Collection<Episode> books,
			ISectionSplitter splitter, ISectionsSorter sectionsSorter, Sort sort, FilterType filter, FilterState filterState,
			DotsCounter.ICountUpdater onCounterUpdater) {
		this.tag = tag;
		// Field initializers run before this body, so episodeObserver is already assigned when it
		// is handed to the view cache.
		viewChache.episodeObserver = this.episodeObserver;
		sortType = sort == null ? Sort.getStoredMode(tag) : Sort.getStoredMode(tag, sort);
		filterType = filter == null ? FilterType.getStoredMode(tag) : FilterType.getStoredMode(tag, filter);
		this.filterState = filterState == null ? FilterState.getStoredMode(tag) : FilterState.getStoredMode(tag, filterState);
		this.customSplitter = splitter;
		this.customSectionSorter = sectionsSorter;
		this.onCountUpdated = onCounterUpdater;
		if (serials != null)
			this.serials.addAll(serials);
		if (books != null)
			this.books.addAll(books);
		getEpisodesFromSerials();
		initializeSections();
		size = new ImageLoader.ImageOptions(getDimen(R.dimen.cover_width_medium), getDimen(R.dimen.cover_width_medium), true);
	}
	
	public CatalogAdapter(String tag, Collection<Serial> serials, Collection<Episode> books) {
		this(tag, serials, books, null, null, null, null, null, null);
	}
	
	public CatalogAdapter(String tag, Collection<Serial> serials, Collection<Episode> books, Sort defSort) {
		this(tag, serials, books, null, null, defSort, null, null, null);
	}
	
	public CatalogAdapter(String tag, Collection<Serial> serials, FilterType filter) {
		this(tag, serials, null, null, null, null, filter, null, null);
	}
	
	public CatalogAdapter(String tag, Collection<Serial> serials, FilterType filterType, Sort sort, DotsCounter.ICountUpdater onCountUpdated) {
		this(tag, serials, null, null, null, sort, filterType, null, onCountUpdated);
	}
	
	public CatalogAdapter(String tag, Collection<Serial> serials, Collection<Episode> books,
			ISectionSplitter splitter, ISectionsSorter sectionsSorter, Sort sort) {
		this(tag, serials, books, splitter, sectionsSorter, sort, null, null, null);
	}

	public String getTag() {
		return tag;
	}
	
	/**
	 * getItem yields a header View, a section title String or a media item, and each is bound
	 * differently; a header is returned as-is, ignoring inView.
	 */
	@Override
	public View getView(int position, View inView, ViewGroup inParent) {
		Object item = getItem(position);
		if (item instanceof View) {
			return headers.get(position);
		} else {		
			if (item instanceof String) {
				inView = inflateSectionRow(inView, (String) item);
			} else if (item instanceof NarrMedia){
				inView = inflateBookRow(inView, (NarrMedia) item);
				// Only in a TwoWayView does the last position get medium right padding; other
				// positions keep the recycled view's current right padding.
				if (!(inParent instanceof TwoWayView))
					return inView;
				inView.setPadding(inView.getPaddingLeft(), inView.getPaddingTop(), 
							position == (getCount() - 1) ? getDimen(R.dimen.padding_medium) : inView.getPaddingRight(), 
							inView.getPaddingBottom());
						
			}
		}
		return inView;
	}
	
	private OnGetCoverView onGetCoverView;
	
	public void setOnGetCoverView(OnGetCoverView onGetCoverView) {
		this.onGetCoverView = onGetCoverView;
	}
	
	/**
	 * A recycled view is reused only when its tag already equals this title; item rows are tagged
	 * with NarrMedia, so they never match and are inflated again.
	 */
	protected View inflateSectionRow(View inView, String section) {
		if (inView == null || inView.getTag() == null || !inView.getTag().equals(section)) {
			inView = inflate(inView, R.layout.section_row_view);
			inView.setTag(section);
		}
		setText(inView, R.id.lbl_section, section);
		return inView;
	}

	/**
	 * Binds one catalog row: the button, cover size, titles, rating, marks and shadows all depend
	 * on the item type, app type, device type and tag. The episode observer calls it again to
	 * rebind a row in place.
	 */
	private View inflateBookRow(View inView, NarrMedia item) {
		String title1, title2 = null, title3;
		String epTitle;
		int epBgId;
		int imgNewVisibility;
		inView = inflate(inView, template_id);
		
		int coverBgId = R.drawable.catalog_frame_bg;
		inView.setOnClickListener(onWrapperClick);
		inView.setTag(item);
		
		// 0 equals View.VISIBLE; phones hide the action button unless edit mode is on.
		int btnVisibility = 0;
		if (Constants.DeviceType.PHONE.isCurrentDeviceType() && !flEditMode)
			btnVisibility = View.INVISIBLE;
		
		boolean flBtnEnable = true;
		TextView lbl_episode_number = (TextView) inView.findViewById(R.id.lbl_episode_number);
		Button btn = (Button) inView.findViewById(R.id.btn_getEpisode);
		
		if (btn != null) {
			if (BUTTON_HEIGHT == 0) {
				btn.measure(0, 0);
				BUTTON_HEIGHT = btn.getMeasuredHeight();
			}
			btn.setMinimumHeight(BUTTON_HEIGHT);
			// The measured width comes from the measure(0, 0) call on the first bind, or from the
			// button's last layout pass.
			btn.setMinimumWidth(btn.getMeasuredWidth());
			btn.setOnClickListener(onViewClick);
			btn.setTag(item);
		}
		// In this branch size is a local int in pixels that hides the ImageOptions field, so the
		// cover decode options are left unchanged here.
		if (Constants.isCurrentAppType(Constants.AppType.KIDS_RIPOL_LISTEN)) {
			if (Constants.DeviceType.TABLET.isCurrentDeviceType()) {
				View border= inView.findViewById(R.id.img_border);
				View wrapper = inView.findViewById(R.id.rl_wrapper);
				int size = inView.getResources().getDimensionPixelOffset(R.dimen.cover_height_medium_ripol);
				// On tablets, the featured row scales only the cover by 1.3 (e.g. 100 px gives
				// 130); other tags set the border and wrapper to a square of the base size.
				if (tag.equals("featuredKidscat")) {
					size = (int)(size * 1.3);
					View cover = inView.findViewById(R.id.img_cover);
					if (cover != null) {
						ViewGroup.LayoutParams layoutParams2 = cover.getLayoutParams();
						cover.getLayoutParams().width = size;
						layoutParams2.height = size;
					}
				}else{
					if (border != null) {
						ViewGroup.LayoutParams layoutParams2 = border.getLayoutParams();
						border.getLayoutParams().width = size;
						layoutParams2.height = size;
					}
					if (wrapper != null) {
						ViewGroup.LayoutParams layoutParams2 = wrapper.getLayoutParams();
						wrapper.getLayoutParams().width = size;
						layoutParams2.height = size;
					}
				}
			}else{
				View border= inView.findViewById(R.id.img_border);
				View wrapper = inView.findViewById(R.id.img_cover);
				int size = inView.getResources().getDimensionPixelOffset(R.dimen.cover_height_medium);
				// On phones, the featured row scales by 1.8 and resizes only the cover, leaving
				// the border alone; other tags resize both border and cover.
				if (tag.equals("featuredKidscat")) {
					size = (int)(size * 1.8);
				} 
				if (border != null && !tag.equals("featuredKidscat")) {
					ViewGroup.LayoutParams layoutParams1 = border.getLayoutParams();
					border.getLayoutParams().width = size;
					layoutParams1.height = size;
				}
				if (wrapper != null) {
					ViewGroup.LayoutParams layoutParams2 = wrapper.getLayoutParams();
					wrapper.getLayoutParams().width = size;
					layoutParams2.height = size;
				}
			}
			
			
		}
		// Starts from fixed 274 × 274 covers; matching tags use a base width from resources and a
		// 3:4 frame, e.g. width 150 gives height 150 × 4 / 3 = 200 with integer division. The
		// featured tag uses 1.5× the width on tablets and 1.8× on phones.
		if (Constants.isCurrentAppType(Constants.AppType.KIDS_RIPOL, Constants.AppType.KIDS_DISNEY)) {
			final int FIXED_COVER_HEIGHT = 274;
			final int FIXED_COVER_WIDTH = 274;
		    int w = FIXED_COVER_WIDTH;
		    int h = FIXED_COVER_HEIGHT;
		    if (Constants.DeviceType.TABLET.isCurrentDeviceType()) {			
    			if (tag.equals("cat") || tag.equals("epPop")) {
    				View border = inView.findViewById(R.id.img_cover);
    				View wrapper = inView.findViewById(R.id.rl_wrapper);
    				
    				w = inView.getResources().getDimensionPixelOffset(R.dimen.cover_height_medium);
    				h = w * 4 / 3;
    				if (wrapper != null) {
    				    wrapper.getLayoutParams().height = h;
    				    wrapper.getLayoutParams().width = w;
    				}
    				
    				if (border != null) {
    				    border.getLayoutParams().height = h;
            		    border.getLayoutParams().width = w;
    				}
    				size = new ImageLoader.ImageOptions(w,h);
    			}
    			
    			if (tag.equals("featuredKidscat")) {
 				   w = (int) (1.5 * inView.getResources().getDimensionPixelOffset(R.dimen.cover_height_medium));
 				   h = w * 4 / 3;
	   				View wrapper = inView.findViewById(R.id.img_cover);
	   				if (wrapper != null) {
	   				    wrapper.getLayoutParams().height = h;
	   				    wrapper.getLayoutParams().width = w;
	   				}
	   				size = new ImageLoader.ImageOptions(w,h);
   			   	}
		    	
		    }else {
		    	
		    	if (tag.equals("featuredKidscat")) {
					   w = (int) (1.8 * inView.getResources().getDimensionPixelOffset(R.dimen.cover_height_medium));
					   h = w * 4 / 3;
		   				View wrapper = inView.findViewById(R.id.img_cover);
		   				if (wrapper != null) {
		   					wrapper.getLayoutParams().height = h;
		   					wrapper.getLayoutParams().width = w;
		   				}
		   				size = new ImageLoader.ImageOptions(w,h);
			   	}
		    	if (tag.equals("cat") || tag.equals("epPop") || tag.equals("serial") || tag.equals("mySerials") ) {
    				View border = inView.findViewById(R.id.img_border);
    				View wrapper = inView.findViewById(R.id.img_cover);
    				
    				w = inView.getResources().getDimensionPixelOffset(R.dimen.cover_height_medium);
    				h = w * 4 / 3;
    				if (wrapper != null) {
    				    wrapper.getLayoutParams().height = h;
    				    wrapper.getLayoutParams().width = w;
    				}
    				
    				if (border != null) {
    				    border.getLayoutParams().height = h;
            		    border.getLayoutParams().width = w;
    				}
    				
    			}
		    }
		    // Always replaces the field with the final w × h, so a tag that matches no branch asks
		    // for 274 × 274 covers.
		    size = new ImageLoader.ImageOptions(w,h);
		}
		
		// Packages and serials show their episode count and an "open" button styled as READ, with
		// a new mark when any episode is unread; KIDS_DISNEY appends the unread count.
		if (item instanceof me.narr8.models.Package) {
			me.narr8.models.Package pack = (me.narr8.models.Package)item;
			title3 = String.format(getString(R.string.CATALOG_EPISODES_COUNT), pack.getEpisodes().size());
			epTitle = getString(R.string.COMMON_OPEN);
			epBgId = epButtonGetter.getEpisodeButtonBg(null ,EpisodeButtonHelper.EpisodeStates.READ);
			imgNewVisibility = pack.hasUnreadEpisodes() ? View.VISIBLE : View.GONE;
			if (lbl_episode_number != null)
				lbl_episode_number.setVisibility(View.INVISIBLE);
			if (Constants.AppType.KIDS_DISNEY.isCurrentAppType()) {
				int unreadCount = 0;
				for (Episode episode: pack.getEpisodes()) {
					if (!episode.isRead())
						unreadCount++;
				}
				if (unreadCount > 0) {
					title3 = title3.concat(" ").concat( String.format(getString(R.string.SERIAL_UNREAD_COUNT), unreadCount) );
				}
			}
			title1 = pack.getName();
			setVisibility(inView, R.id.lbl_rating, View.INVISIBLE);
			setVisibility(inView, R.id.lbl_votes, View.INVISIBLE);
			setVisibility(inView, R.id.rb_episode, View.INVISIBLE);

			// The percent sign is appended after formatting, because a lone % in the pattern would
			// be read as a format specifier; the badge shows only when the discount is positive.
			String discount =  String.format("СКИДКА %s", pack.getDiscount());
			discount+="%";
			setText(inView, R.id.img_free_pack, discount);
			setVisibility(inView, R.id.img_free_pack_container, pack.getDiscount() > 0 ? View.VISIBLE : View.GONE);
			setVisibility(inView, R.id.img_free, View.GONE);
		} else if (item instanceof Serial) {
			Serial serial = (Serial)item;
			title3 = String.format(getString(R.string.CATALOG_EPISODES_COUNT), serial.getEpisodes().size());
			epTitle = getString(R.string.COMMON_OPEN);
			epBgId = epButtonGetter.getEpisodeButtonBg(null ,EpisodeButtonHelper.EpisodeStates.READ);
			imgNewVisibility = serial.hasUnreadEpisodes() ? View.VISIBLE : View.GONE;
			if (lbl_episode_number != null)
				lbl_episode_number.setVisibility(View.INVISIBLE);
			if (Constants.AppType.KIDS_DISNEY.isCurrentAppType()) {
				int unreadCount = 0;
				for (Episode episode: serial.getEpisodes()) {
					if (!episode.isRead())
						unreadCount++;
				}
				if (unreadCount > 0) {
					title3 = title3.concat(" ").concat( String.format(getString(R.string.SERIAL_UNREAD_COUNT), unreadCount) );
				}
			}
			title1 = serial.getName();
			setVisibility(inView, R.id.img_free_pack_container, View.GONE);
			setVisibility(inView, R.id.img_free, View.GONE);
			
		} else {
			// Any item that is neither a package nor a serial is cast to Episode, so the list must
			// hold only these three types.
			coverBgId = R.drawable.catalog_episode_frame_bg;
			Episode episode = (Episode)item;
			EpisodeButtonHelper.EpisodeStates state = EpisodeButtonHelper.getEpisodeState(episode);
			
			epTitle= epButtonGetter.getEpisodeButtonText(episode, state);
			epBgId = epButtonGetter.getEpisodeButtonBg(episode, state);
			flBtnEnable = epButtonGetter.isEpisodeButtonEnabled(episode, state);
			// The new mark shows only for unread, published episodes.
			imgNewVisibility = episode.isRead() || episode.getStatus() != NarrMedia.Status.Published ? View.INVISIBLE : View.VISIBLE;
			title1 = episode.getName();
			// An episode of a real serial shows the serial name and its episode number, which the
			// KIDS_RIPOL apps hide; an episode of a fake serial shows its author instead.
			if (!episode.getSerial().isFake()) {
				title2 = episode.getSerial().getName();
				if (Constants.isCurrentAppType(Constants.AppType.KIDS_RIPOL, Constants.AppType.KIDS_RIPOL_LISTEN)) {
					setVisibility(inView, R.id.lbl_episode_number, View.INVISIBLE);
					title3 = null;
				} else {
					setVisibility(inView, R.id.lbl_episode_number, View.VISIBLE);
					setText(inView, R.id.lbl_episode_number, String.valueOf(episode.getEpisodeNumber()));
					title3 = String.format("%s ".concat(CoverAdapter.FORMAT_EP_NUMBER), getString(R.string.EPISODE), episode.getEpisodeNumber());
				}
			} else {
				title3 = episode.getAuthorName();
			}
			setVisibility(inView, R.id.img_free_pack_container, View.GONE);
			setVisibility(inView, R.id.img_free, episode.isFree() ? View.VISIBLE : View.GONE);
		}

		// A null rating shows as 0 stars, and the touch listener keeps the bar from changing.
		RatingBar rb = (RatingBar) inView.findViewById(R.id.rb_episode);
		if (rb != null) {
			rb.setRating(item.getRating() == null ? 0f : item.getRating());
			rb.setOnTouchListener(onRatingTouch);
		}
		
		setText(inView, R.id.lbl_title, title1);
		// A null title3 hides the number line instead of leaving it blank.
		if (inView.findViewById(R.id.lbl_number) != null) {
			setText(inView, R.id.lbl_number, title3);
			inView.findViewById(R.id.lbl_number).setVisibility(title3 == null ? View.GONE : View.VISIBLE);
		}
		// The "epPop" tag never shows the serial name line.
		if (tag.equals("epPop"))
			title2 = null;
		if (inView.findViewById(R.id.lbl_episode) != null) {
			setText(inView, R.id.lbl_episode, title2);
			inView.findViewById(R.id.lbl_episode).setVisibility(title2 == null ? View.GONE : View.VISIBLE);
		}
		if (inView.findViewById(R.id.ll_rating) != null) {
			// The comma is replaced, so locales that use a decimal comma still show e.g. "4.5";
			// the vote count is followed by the word from getFormattedVotes.
			setText(inView, R.id.lbl_rating, String.format("%.1f", item.getRating()).replace(",", "."));
			setText(inView, R.id.lbl_votes, item.getRated().toString() +" "+ getFormattedVotes(item.getRated()));
		} else if (inView.findViewById(R.id.lbl_votes) != null) {
			// Layouts without a rating block show the count in parentheses, e.g. "(25)" followed
			// by the vote word.
			setText(inView, R.id.lbl_votes, String.format("(%d)", item.getRated()) +" "+ getFormattedVotes(item.getRated()));
		}
		
		if (btn != null) {
			btn.setVisibility(btnVisibility);
			btn.setBackgroundResource(epBgId);
			btn.setText(epTitle);
			btn.setEnabled(flBtnEnable);
		}
		
		// The kids apps mirror the main button's visibility and enabled state onto the unsubscribe
		// button; its click handler is set only in postInflateCoverView.
		if (Constants.isCurrentAppType(Constants.AppType.KIDS_RIPOL, Constants.AppType.KIDS_DISNEY, Constants.AppType.KIDS_RIPOL_LISTEN)) {
			Button btn1 = (Button) inView.findViewById(R.id.btn_unsubscribe);
			if (btn1 != null) {
				btn1.setTag(item);
				btn1.setVisibility(btnVisibility);
				btn1.setEnabled(flBtnEnable);
			}
		}
		
		// On phones outside the kids apps, the arrow and the button take turns: the arrow shows
		// whenever the button does not. The layout must contain the arrow, since its lookup has no
		// null check.
		if (Constants.DeviceType.PHONE.isCurrentDeviceType() && !Constants.isCurrentAppType(Constants.AppType.KIDS_DISNEY, Constants.AppType.KIDS_RIPOL, Constants.AppType.KIDS_RIPOL_LISTEN) )
			inView.findViewById(R.id.arrow_to_episode).setVisibility(btnVisibility == View.VISIBLE ? View.INVISIBLE : View.VISIBLE);
		// A custom cover getter takes precedence; otherwise the square cover is preferred, falling
		// back to the regular cover URL.
		if (customCoverGetter == null) {
			if (item.getCoverSquareURL() == null) {
				displayImage(inView.findViewById(R.id.img_cover), item.getCoverURL(), R.drawable.cover_dummy, 0, size );
			} else {
				displayImage(inView.findViewById(R.id.img_cover), item.getCoverSquareURL(), R.drawable.cover_dummy, 0, size );
			}
		}
		else 
			displayImage(inView.findViewById(R.id.img_cover), customCoverGetter.getUrl(item), R.drawable.cover_dummy, 0, size);
		// Episodes get the episode frame and other items the catalog frame, drawn on the border in
		// the kids apps and on the cover wrapper on phones.
		if (Constants.isCurrentAppType(Constants.AppType.KIDS_RIPOL, Constants.AppType.KIDS_RIPOL_LISTEN, Constants.AppType.KIDS_DISNEY) && inView.findViewById(R.id.img_border) != null)
			inView.findViewById(R.id.img_border).setBackgroundResource(coverBgId);
		else if (Constants.DeviceType.PHONE.isCurrentDeviceType() && inView.findViewById(R.id.rl_cover_wrapper) != null)
			inView.findViewById(R.id.rl_cover_wrapper).setBackgroundResource(coverBgId);

		// Without showMarks, the new mark keeps whatever visibility the inflated layout gives it.
		if (showMarks) {
			setVisibility(inView, R.id.img_new, imgNewVisibility);
		}
		viewChache.onGetView.onGetCoverView(inView, item);
		if (onGetCoverView != null) {
			onGetCoverView.onGetCoverView(inView, item);
		}
		if (inView.findViewById(R.id.img_serial_top) != null)
			inView.findViewById(R.id.img_serial_top).setVisibility(item instanceof Serial ? View.VISIBLE : View.GONE);
		// The section is recomputed with the current splitter and sort, so it matches the stored
		// key only if neither has changed since the last rebuild.
		String section = getSection(item);
		if (section == null) {
			Log.w(CatalogAdapter.class.getSimpleName(), "section == null");
		} else if (sections.get(section) == null) {
			Log.w(CatalogAdapter.class.getSimpleName(), "sections.get(section) == null");
		} else {
			if (inView.findViewById(R.id.img_shadow_top) != null) {
				int position = sections.get(section).indexOf(item);
				int sectionSize = sections.get(section).size();
				// Index where the section's last grid row starts: with 3 columns, 7 items give 7 −
				// 1 = 6 and 6 items give 6 − 3 = 3. An item not found gets index -1, which shows
				// the top shadow and hides the bottom one. A layout with the top shadow must also
				// have the bottom one, which has no null check.
				int lastRow = sectionSize % columns == 0 ? sectionSize - columns : sectionSize - sectionSize % columns;
				lastRow = Math.max(0, lastRow);
				inView.findViewById(R.id.img_shadow_top).setVisibility(position < columns ? View.VISIBLE : View.GONE);
				inView.findViewById(R.id.img_shadow_bottom).setVisibility(position >= lastRow ? View.VISIBLE : View.GONE);
				View imgSep = inView.findViewById(R.id.img_sep);
				if (imgSep != null)
					imgSep.setVisibility(position >= lastRow ? View.INVISIBLE : View.VISIBLE);
			}
		}
		return inView;
	}
	
	/**
	 * In the kids apps, one of three word forms is chosen by the last digit: 1 gives the first, 2
	 * to 4 the second, any other digit the third; e.g. 23 gives the second and 25 the third. Other
	 * apps use the VOTES string.
	 */
	private static String getFormattedVotes(int votes) {
		String res = null;
		if (Constants.isCurrentAppType(Constants.AppType.KIDS_RIPOL, Constants.AppType.KIDS_RIPOL_LISTEN, Constants.AppType.KIDS_DISNEY)) {
			switch (votes % 10) {
			case 1:
				res = "голос";
				break;
			case 2:
			case 3:
			case 4:
				res = "голоса";
				break;
			default:
				res = "голосов";
			}
		} else {
			res = getString(R.string.VOTES);
		}
		return res;
	}
	
	/**
	 * Headers plus one title per section when titles are shown, plus all items; e.g. 1 header and
	 * sections of 3 and 4 items give 1 + 2 + 7 = 10.
	 */
	@Override
	public int getCount() {
		int count = headers.size() + (showSections ? sections.size() : 0);
		for (String tag: sections.keySet()) {
			count += sections.get(tag).size();
		}
		return count;
	}

	/**
	 * Walks past the headers, then past each section's title and items. With the layout above,
	 * position 4 becomes 3 after the header, then 2 after the first title, which is below 3, so it
	 * returns that section's third item; position 5 runs past the first section and returns the
	 * second section's title. Beyond the end it returns null.
	 */
	@Override
	public Object getItem(int position) {
		if (headers.size() > position) {
			return headers.get(position);
		}
		position -= headers.size();
		for (String section: sections.keySet()) {
			if (position == 0 && showSections) 
				return (Object) section;
			if (showSections)
				position--;
			ArrayList<NarrMedia> items = sections.get(section);
			if (position < items.size() )
				return (Object) items.get(position);
			position -= items.size();
		}
		return null;
	}
	
	/**
	 * Counts only headers and section keys, not items, so it expects a sticky-header index offset
	 * by the number of header views.
	 */
	public Object getSection(int position) {
		int curPosition = headers.size();
		for (String section: sections.keySet()) {
			if (curPosition == position) {
				return (Object) section;
			}
			curPosition++;
		}
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	/**
	 * Returns the internal list itself; changes made through it appear only after the next
	 * rebuild.
	 */
	public ArrayList<Serial> getSerials() {
		return serials;
	}
	
	public ArrayList<Episode> getBooks() {
		return books;
	}
	
	/**
	 * onViewAction receives clicks on the row button together with that view; onWrapperAction
	 * receives clicks on the whole row.
	 */
	public CatalogUtils.OnWAbstractItemActionListener onViewAction;
	public CatalogUtils.OnAbstractItemActionListener onWrapperAction;
	
	/**
	 * Notifies without rebuilding; use it when only presentation (headers, columns) changed or the
	 * sections were rebuilt already.
	 */
	public void notifyDataSetUpdated() {
		if (!lock)
			super.notifyDataSetChanged();
	}
	
	/**
	 * Re-derives episodes and rebuilds sections before notifying, so any outside call to
	 * notifyDataSetChanged also picks up changed collections.
	 */
	@Override
	public void notifyDataSetChanged() {
		getEpisodesFromSerials();
		initializeSections();
		notifyDataSetUpdated();
	}
	
	/**
	 * None of these three setters rebuild; the splitter and sorter take effect on the next
	 * rebuild, the cover getter on the next bind.
	 */
	public void setCustomSplitter(ISectionSplitter customSplitter) {
		this.customSplitter = customSplitter;
	}
	
	public void setCustomSectionSorter(ISectionsSorter customSectionSorter) {
		this.customSectionSorter = customSectionSorter;
	}
	
	public void setCustomCoverGetter(IGetCoverUrl customCoverGetter) {
		this.customCoverGetter = customCoverGetter;
	}
	
	private IGetCoverUrl customCoverGetter;
	
	/**
	 * Episodes are not cleared here; with auto-fill on and at least one serial, the rebuild
	 * replaces them with the serials' episodes.
	 */
	public void setData(Collection<me.narr8.models.Package> packages, Collection<Serial> serials, Collection<Episode> books) {
		this.serials.clear();
		this.books.clear();
		this.packages.clear();
		if (packages != null)
			this.packages.addAll(packages);
		if (serials != null)
			this.serials.addAll(serials);
		if (books != null)
			this.books.addAll(books);
		notifyDataSetChanged();
	}
	
	public void setSerials(Collection<Serial> serials){
		this.serials.clear();
		if (serials != null)
			this.serials.addAll(serials);
		notifyDataSetChanged();
	}

	/**
	 * With auto-fill on and at least one serial, the rebuild that follows overwrites these
	 * episodes with those of the serials.
	 */
	public void setEpisodes(Collection<Episode> episodes){
		this.episodes.clear();
		if (episodes != null)
			this.episodes.addAll(episodes);
		notifyDataSetChanged();
	}
	
	public void setPackages(Collection<me.narr8.models.Package> packages) {
		this.packages.clear();
		if (packages != null)
			this.packages.addAll(packages);
		notifyDataSetChanged();
	}
	
	public void setBooks(Collection<Episode> books) {
		this.books.clear();
		if (books != null)
			this.books.addAll(books);
		notifyDataSetChanged();
	}
	
	/**
	 * Sorts mixed objects by runtime type: episodes of a fake serial become books, other episodes
	 * go to episodes, and anything that is not an episode, serial or package is ignored. The
	 * results are gathered in local lists first, and the fields are cleared and refilled only
	 * after the loop.
	 */
	public void setData(ArrayList<Object> items) {
		ArrayList<Episode> books = new ArrayList<Episode>();
		ArrayList<Episode> episodes = new ArrayList<Episode>();
		ArrayList<me.narr8.models.Package> packages = new ArrayList<me.narr8.models.Package>();
		ArrayList<Serial> serials = new ArrayList<Serial>();
		for (Object item: items) {
			if (item instanceof Episode) {
				Episode ep = (Episode) item;
				if (ep.getSerial().isFake())
					books.add(ep);
				else 
					episodes.add(ep);
				continue;
			}
			if (item instanceof Serial) {
				serials.add((Serial) item);
				continue;
			}
			if (item instanceof me.narr8.models.Package) {
				packages.add((me.narr8.models.Package) item);
				continue;
			}
		}
		
		this.serials.clear();
		this.books.clear();
		this.packages.clear();
		this.episodes.clear();
		
		this.episodes.addAll(episodes);
		this.books.addAll(books);
		this.packages.addAll(packages);
		this.serials.addAll(serials);
		
		notifyDataSetChanged();
	}
	
	/**
	 * A null mode or the current mode does nothing; otherwise the mode is optionally stored under
	 * the tag and the sections rebuilt.
	 */
	public void setSortMode(Sort mode, boolean storeMode) {
		if (sortType == mode || mode == null)
			return;
		sortType = mode;
		if (storeMode)
			sortType.storeMode(tag);
		initializeSections();
		notifyDataSetUpdated();
	}
	
	public void setSortMode(Sort mode) {
		setSortMode(mode, true);
	}
	
	/**
	 * Same rules as setSortMode, but for the type filter.
	 */
	public void setFilterByType(FilterType mode, boolean storeMode) {
		if (filterType == mode || mode == null)
			return;
		filterType = mode;
		if (storeMode)
			filterType.storeMode(tag);
		initializeSections();
		notifyDataSetUpdated();
	}

	public void setFilterByType(FilterType mode) {
		setFilterByType(mode, true);
	}
	
	/**
	 * Unlike the other mode setters, this one always stores the new state.
	 */
	public void setFilterByState(FilterState mode) {
		if (filterState == mode || mode == null)
			return;
		filterState = mode;
		filterState.storeMode(tag);
		initializeSections();
		notifyDataSetUpdated();
	}
	
	/**
	 * Rebuilds even when the same filter is passed again.
	 */
	public void setCustomFilter(ICatalogFilter customFilter) {
		this.customFilter = customFilter;
		initializeSections();
		notifyDataSetUpdated();
	}
	
	public ICatalogFilter getCustomFilter() {
		return customFilter;
	}
	
	/**
	 * Changes positions at once but does not notify, so the caller must notify.
	 */
	public void setShowSections(boolean showSections) {
		this.showSections = showSections;
	}
	
	public void setShowStickyGridSections(boolean showStickyGridSections) {
		this.showStickyGridSections = showStickyGridSections;
	}

	public void setShowMarks(boolean showMarks) {
		this.showMarks = showMarks;
	}
	
	/**
	 * After unlocking, call notifyDataSetChanged to catch up, because changes made while locked
	 * were skipped, not queued.
	 */
	public synchronized void setLock(boolean lock) {
		this.lock = lock;
	}
	
	public boolean isAutoFillEpisodesFromSerials() {
		return autoFillEpisodesFromSerials;
	}
	
	public void setAutoFillEpisodesFromSerials(
			boolean autoFillEpisodesFromSerials) {
		this.autoFillEpisodesFromSerials = autoFillEpisodesFromSerials;
	}

	public Category getFilterCategory() {
		return filterCategory;
	}
	
	public void setFilterCategory(Category filterCategory) {
		// Rebuilds when no category was set before (even if null is passed again) or when a
		// different object is passed.
		if (this.filterCategory == null || this.filterCategory != filterCategory) {
			this.filterCategory = filterCategory;
			initializeSections();
			notifyDataSetUpdated();
		}
	}
	
	public Sort getSortMode() {
		return sortType;
	}
	
	public FilterType getFilterByType() {
		return filterType;
	}
	
	public FilterState getFilterByState() {
		return filterState;
	}
	
	public void setSearchFilter(String filter) {
		// Compared by reference, so an equal string held in another object still triggers a
		// rebuild.
		if (searchFilter != filter) {
			searchFilter = filter == null ? null : filter.toLowerCase();
			initializeSections();
			notifyDataSetUpdated();
		}
	}
	
	/**
	 * Rebuild pipeline: merge, then search, state, category and custom filters, then sort, bucket
	 * and reorder. The removal loops run backwards so removing an element never skips the next
	 * one.
	 */
	protected void initializeSections() {
		if (!lock) {
			list.clear();
			sections.clear();
			switch (filterType) {
			// ALL concatenates episodes, serials, books and packages in that order; with
			// flUnsorted set, that order is what the user sees.
			case ALL:
				list.addAll(episodes);
				list.addAll(serials);
				list.addAll(books);
				list.addAll(packages);
				break;
			case BOOKS:
				list.addAll(books);
				break;
			case SERIALS:
				list.addAll(serials);
				break;
			case EPISODES:
				list.addAll(episodes);
				break;
			case PACKAGES:
				list.addAll(packages);
				break;
			}
			sortByFilter(list);
			if (filterState != FilterState.ALL && list.size() > 0) {
				for (int i = list.size() - 1; i >= 0; i--) {
					if (!filterState.isProper(list.get(i)))
						list.remove(i);
				}
			}
			if (filterCategory != null) {
				for (int i = list.size() - 1; i >= 0; i--) {
					// Items without categories (packages) are in none.
					if (!(list.get(i) instanceof ICategorized) || !((ICategorized) list.get(i)).includedInCategory(filterCategory))
						list.remove(i);
				}
			}
			if (customFilter != null) {
				for (int i = list.size() - 1; i >= 0; i--) {
					if (!customFilter.isProper(list.get(i)))
						list.remove(i);
				}
			}
			// Higher item priority first, ties broken by the current sort mode; see
			// narrTypeComparator.
			if (!flUnsorted)
				Collections.sort(list, narrTypeComparator);
			for (NarrMedia item: list) {
				
				String section = getSection(item);
				// Null sections can come only from a custom splitter while a custom sorter is set,
				// since otherwise getSection adds the type prefix.
				if (section != null)
					putItemIntoSection(section, item);
			}
			sortSections();
		}
	}
	
	/**
	 * Filters rather than sorts: keeps items whose search index contains the lowercased search
	 * text, and does nothing for null or empty text.
	 */
	protected void sortByFilter(ArrayList<NarrMedia> list) {
		if (searchFilter != null && searchFilter.length() > 0 && list.size() > 0) {
			for (int i = list.size()-1 ; i >= 0; i--) {
				boolean fl = list.get(i).getSearchIndex().contains(searchFilter);
				if (!fl)
					list.remove(i);
			}
		}
	}
	
	/**
	 * Rebuilds the map in the sorter's order; sections it leaves out are dropped with their items,
	 * and returned names with no items are skipped.
	 */
	protected void sortSections() {
		if (customSectionSorter != null) {
			String sections2[] = customSectionSorter.sortSections(sections.keySet());
			LinkedHashMap<String, ArrayList<NarrMedia>> newSections = new LinkedHashMap<String, ArrayList<NarrMedia>>();
			for(String section: sections2){
				if (sections.containsKey(section))
					newSections.put(section, sections.get(section));
			}
			sections = newSections;
		}
	}
	
	/**
	 * Without a custom sorter the key is prefixed with the item type, e.g. "<SHOW_SERIES> : A";
	 * packages have a null type, so their keys begin with "null : ".
	 */
	protected String getSection(NarrMedia item) {
		String section = null;
		if (customSplitter == null){
			section = sortType.getSection(item);
		}else{
			section = customSplitter.getSection(item);
		}
		if (customSectionSorter == null) {
			section = getItemType(item)+" : "+section;
		}
		return section;
	}
	
	public String getItemType(NarrMedia item) {
		String itemType = null;
		if (item instanceof Episode) {
			if (((Episode) item).getSerial().isFake()) 
				itemType = getString(R.string.SHOW_USERS_STORIES);
			else 
				itemType = getString(R.string.SHOW_EPISODES);
		}
		else if (item instanceof Serial)
			itemType = getString(R.string.SHOW_SERIES);
		return itemType;
	}
	
	/**
	 * Serials rank 2, episodes of real serials 1, and books and packages 0; narrTypeComparator
	 * puts the higher rank first.
	 */
	public static Integer getItemPriority(NarrMedia item) {
		if (item instanceof Episode) {
			if (((Episode) item).getSerial().isFake()) 
				return 0;
			else
				return 1;
		}
		if (item instanceof Serial) return 2;
		return 0;
	}
	
	/**
	 * Buckets are created on first use; LinkedHashMap keeps keys in the order first seen.
	 */
	protected void putItemIntoSection(String section, NarrMedia item) {
		if (!sections.containsKey(section)) {
			sections.put(section, new ArrayList<NarrMedia>());
		}
		sections.get(section).add(item);
	}
	
	/**
	 * Episodes pass when they can be removed, serials when they have downloaded episodes, and
	 * every other type always passes.
	 */
	private static final INarrFilter isDownloadedFilter = new INarrFilter() {
		@Override
		public boolean isProper(NarrMedia narrMedia) {
			if (narrMedia instanceof Episode)
				return ((Episode) narrMedia).canBeRemoved();
			if (narrMedia instanceof Serial)
				return ((Serial) narrMedia).hasDownloadedEpisodes();
			return true;
		}
	};
	
	/**
	 * sortType is read at compare time, so the next sort uses whatever mode is set then.
	 */
	protected Comparator<NarrMedia> narrTypeComparator = new Comparator<NarrMedia>() {
		@Override
		public int compare(NarrMedia lhs, NarrMedia rhs) {
			Integer lhsPrioriy = getItemPriority(lhs);
			Integer rhsPrioriy = getItemPriority(rhs);
			if(rhsPrioriy == lhsPrioriy)
				return sortType.getComparator().compare(lhs, rhs);
			else
				return rhsPrioriy.compareTo(lhsPrioriy);
		}
	};
	
	/**
	 * Episodes pass when unread and published, serials when they have unread episodes, and other
	 * types always pass.
	 */
	private static final INarrFilter isNewFilter = new INarrFilter() {
		@Override
		public boolean isProper(NarrMedia narrMedia) {
			if (narrMedia instanceof Episode) {
				return !((Episode) narrMedia).isRead() && ((Episode) narrMedia).getStatus() == NarrMedia.Status.Published;
			}
			if (narrMedia instanceof Serial) {
				return ((Serial) narrMedia).hasUnreadEpisodes();
			}
			return true;
		}
	};	
	
	/**
	 * Rebinds the row cached for an episode when its state changes; if no row maps to the episode
	 * any more, the observer unregisters itself.
	 */
	private Episode.EpisodeStateObserver episodeObserver = new Episode.EpisodeStateObserver() {
		@Override
		public void onStateComplete(Episode episode, Episode.State state) {
		}

		@Override
		public void onStateChanged(Episode episode, Episode.State state) {
			if (!viewChache.mapViewForEpisode.containsKey(episode))
				episode.removeObserver(episodeObserver);
			else
				inflateBookRow(viewChache.mapViewForEpisode.get(episode), episode);
		}

		@Override
		public void onProgressChanged(Episode episode, int progress) {
			if (!viewChache.mapViewForEpisode.containsKey(episode)) {
				episode.removeObserver(episodeObserver);
			} else {
				View row = viewChache.mapViewForEpisode.get(episode);
				EpisodeButtonHelper.EpisodeStates state = EpisodeButtonHelper.getEpisodeState(episode);
				if (row.findViewById(R.id.btn_getEpisode) != null)
					((TextView) row.findViewById(R.id.btn_getEpisode)).setText(epButtonGetter.getEpisodeButtonText(episode, state));
			}
		}

		@Override
		public void onError(Episode episode, Episode.State state, Exception e) {
		}
	};
	
	/**
	 * Replaces the episodes with all the serials' episodes only when auto-fill is on and at least
	 * one serial is present; with no serials, any episodes set earlier stay as they are.
	 */
	private void getEpisodesFromSerials() {
		if (autoFillEpisodesFromSerials) {
			if (serials.size() == 0)
				return;
			episodes.clear();
			for (Serial serial: serials) {
				episodes.addAll(serial.getEpisodes());
			}
		}
	}
	
	/**
	 * Publish date for episodes, last update for all other items; dateSplitter treats the value as
	 * seconds.
	 */
	private static Long getActualDate(NarrMedia item) {
		return item instanceof Episode ? ((Episode) item).getDatePublish() : item.getDateUpdated();
	}
	
	protected View.OnClickListener onWrapperClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// The tag is the item set in inflateBookRow; clicks on views tagged with anything else
			// are ignored.
			if (onWrapperAction != null && v.getTag() != null 
							&& v.getTag() instanceof NarrMedia) {
				onWrapperAction.onItemAction(v.getTag());
			}
		}
	};
	
	protected View.OnClickListener onViewClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (onViewAction != null && v.getTag() != null 
							&& v.getTag() instanceof NarrMedia) {
				onViewAction.onItemAction(v, v.getTag());
			}
		}
	};
	
	// Consumes all touches so rating bars stay read-only.
	private static View.OnTouchListener onRatingTouch = new View.OnTouchListener() {

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			return true;
		}
	};
	
	@Override
	public void postInflateCoverView(View v, Object obj) {
		int visibility = View.INVISIBLE;
		if (flEditMode) {
			String text;
			if (obj instanceof Episode) {
				Episode ep = (Episode) obj;
				boolean flDelete = ep.canBeRemoved();
				visibility = flDelete ? View.VISIBLE : View.INVISIBLE;
				text = getString(R.string.COMMON_DELETE);
			} else if (obj instanceof Serial) {
				Serial serial = (Serial) obj;
				visibility = serial.isSubscribed() ? View.VISIBLE : View.INVISIBLE;
				text = getString(R.string.COMMON_UNSUBSCRIBE);
			} else return;
			
			Button btn = (Button) v.findViewById(R.id.btn_getEpisode);
			if (btn != null) {
				btn.setVisibility(visibility);
				btn.setText(text);
				btn.setBackgroundResource(R.drawable.custom_button_catalog_red);
				btn.setOnClickListener(onDeleteClick);
			}
			
			if (Constants.isCurrentAppType(Constants.AppType.KIDS_RIPOL, Constants.AppType.KIDS_DISNEY, Constants.AppType.KIDS_RIPOL_LISTEN)) {
				Button btn1 = (Button) v.findViewById(R.id.btn_unsubscribe);
				if (btn1 != null) {
					btn1.setTag(obj);
					btn1.setVisibility(visibility);
					btn1.setOnClickListener(onDeleteClick);
				}
			}
			
			if (Constants.DeviceType.PHONE.isCurrentDeviceType() && !Constants.isCurrentAppType(Constants.AppType.KIDS_DISNEY, Constants.AppType.KIDS_RIPOL, Constants.AppType.KIDS_RIPOL_LISTEN) )
				v.findViewById(R.id.arrow_to_episode).setVisibility(visibility == View.VISIBLE ? View.INVISIBLE : View.VISIBLE);
		}
	}
	
	@Override
	public int getCountForHeader(int header) {
		int i = headers.size()-1;
		for (String key: sections.keySet()) {
			i++;
			if (i == header)
				return sections.get(key).size();
		}
		return 0;
	}

	@Override
	public int getNumHeaders() {
		if (!showStickyGridSections) 
			return 0;
		return sections.keySet().size();
	}

	@Override
	public View getHeaderView(int position, View inView, ViewGroup parent) {
		Object item = (Object)getSection(position);
		return inflateSectionRow(inView, (String) item);
	}
	
	/**
	 * Reports only the number of serials, not of filtered items.
	 */
	public void updateCounters() {
		if (onCountUpdated != null) {
			onCountUpdated.onCountUpdated(serials.size());
		}
	}
	
	/**
	 * Extra views shown before all sections; getView returns them as given, without binding.
	 */
	protected ArrayList<View> headers = new ArrayList<View>();
	
	/**
	 * Adding or removing headers shifts positions but leaves the sections alone, so only a
	 * notification follows.
	 */
	public void addHeader(View v) {
		headers.add(v);
		notifyDataSetUpdated();
	}
	
	/**
	 * A new column count only changes which rows get shadows, so it notifies without rebuilding.
	 */
	public void setColumns(int columns) {
		if (this.columns != columns) {
			this.columns = columns;
			notifyDataSetUpdated();
		}
	}
	
	public void removeHeader(View v) {
		if (headers.contains(v)) {
			headers.remove(v);
			notifyDataSetUpdated();
		}
	}
	
	public void removeHeader(int index) {
		// Accepts any index up to the last header.
		if (headers.size() - 1 >= index) {
			headers.remove(index);
			notifyDataSetUpdated();
		}
	}

	/**
	 * Static, so a serial or package header can be built without an adapter. Packages show their
	 * episode count and hide the age label; serials add "+" before their minimum age. A cover
	 * click hands the item in the cover's tag to the listener, and KIDS_RIPOL_LISTEN hides the
	 * bottom banner.
	 */
	public static View inflateSerialheader(View inView, NarrMedia serial, final CatalogUtils.OnAbstractItemActionListener listener) {
		String episodesCount = "";
		inView = inflate(inView, R.layout.catalog_header_view);
		RatingBar rb = (RatingBar) inView.findViewById(R.id.rb_episode);
		if (rb != null) {
			rb.setRating(serial.getRating() == null ? 0f : serial.getRating());
			rb.setOnTouchListener(onRatingTouch);
		}
		displayImage(inView.findViewById(R.id.img_cover), serial.getCoverURL("retina") );
		setText(inView, R.id.lbl_title, serial.getName());
		if (serial instanceof me.narr8.models.Package) {
			episodesCount = String.format(getString(R.string.CATALOG_EPISODES_COUNT), ((me.narr8.models.Package)serial).getEpisodes().size());
			setText(inView, R.id.lbl_number, episodesCount);
			setVisibility(inView, R.id.lbl_serialAge, View.INVISIBLE);
		} else {
			episodesCount = String.format(getString(R.string.CATALOG_EPISODES_COUNT), ((Serial)serial).getEpisodes().size());
			setText(inView, R.id.lbl_number, episodesCount);
			setText(inView, R.id.lbl_serialAge, "+".concat(((Serial)serial).getMinAge()));
		}
		
		inView.findViewById(R.id.img_cover).setTag(serial);
		if (listener != null)
			inView.findViewById(R.id.img_cover).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (listener != null)
						listener.onItemAction(v.getTag());
				}
			});
		if (Constants.AppType.KIDS_RIPOL_LISTEN.isCurrentAppType())
			setVisibility(inView, R.id.ll_banner_bottom, View.INVISIBLE);
		return inView;
	}
	
}
