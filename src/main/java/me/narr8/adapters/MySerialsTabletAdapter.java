/*
 * Fills tablet list rows for the user's serials. Each row shows a cover, a category line with
 * episode counts, a rating, a subscribe button and a next-episode block that the user can expand
 * or collapse. The adapter keeps its serials sorted by name or by the date of each serial's next
 * episode. Expanded rows are remembered as serial ids in a list that one IGetExpandedState object
 * reads and writes for the button getter, the click listener and the rows. getView binds a row
 * through the static inflateSerialView, which calls setExpandedState to size the images and set up
 * the episode button; a click toggles the id and calls setExpandedState again.
 */
package me.narr8.adapters;

import android.graphics.LightingColorFilter;
import android.text.format.DateFormat;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;

import me.narr8.android.TargetManager;
import me.narr8.android.catalog.CatalogUtils;
import me.narr8.android.dev.R;
import me.narr8.android.fragment.GlobalMode;
import me.narr8.models.Episode;
import me.narr8.models.NarrMedia;
import me.narr8.models.Serial;
import me.narr8.utils.Constants;
import me.narr8.utils.DotsCounter;
import me.narr8.utils.EpisodeButtonHelper;
import me.narr8.utils.Log;
import me.narr8.utils.Utils;
import me.narr8.utils.images.ImageLoader;

public class MySerialsTabletAdapter extends EditableSerialsAdapter {
	/**
	 * Row image height in pixels, shared by all instances and read by the static row methods; it
	 * stays 0 until an adapter is constructed.
	 */
	private static int IMAGE_HEIGHT = 0;
	/**
	 * Measured once from the first bound row's next-episode button, then used as the minimum
	 * height of the three row buttons in every later row.
	 */
	private static int BUTTON_HEIGHT = 0;

	/**
	 * Abstracts where expanded ids are stored, so static row code and listeners can share the
	 * adapter's set of expanded ids without holding the adapter.
	 */
	public static abstract class IGetExpandedState {
		public abstract boolean isExpanded(String id);

		public abstract void addExpanded(String id);

		public abstract void removeExpanded(String id);

		public abstract void clearExpanded();

		public boolean isExpanded(Serial item) {
			return isExpanded(item.getId());
		}

	}

	/**
	 * Builds next-episode button text that depends on the row's expanded state: when collapsed,
	 * the next-episode block with its number label is hidden, so the button text carries the
	 * episode number instead.
	 */
	public static class SerialsEpButtonGetter extends EpisodeButtonHelper.DefaultEpisodeButtonParamsGetter {
		private IGetExpandedState isExpanded;

		public SerialsEpButtonGetter(IGetExpandedState isExpanded) {
			this.isExpanded = isExpanded;
		}

		@Override
		public String getEpisodeButtonText(final Episode ep, final EpisodeButtonHelper.EpisodeStates state) {
			String result = Utils.capitalize(super.getEpisodeButtonText(ep, state));
			// Expansion is looked up through the episode's serial, so the text follows that
			// serial's row state.
			boolean isExpanded = this.isExpanded.isExpanded(ep.getSerial());

			// Suffix of a space, the EPISODE string, a space and the number, so episode 5 ends in
			// " 5".
			String epPattern = " " + BitmapClearableAdapter.getString(R.string.EPISODE) + " " + ep.getEpisodeNumber();

			switch (state) {
				case DOWNLOAD:
				case READ:
					if (!isExpanded) {
						result += epPattern;
					}
					break;
				case BUY_REAL:
				case BUY_NARRS:
				case BUY:
					// With real payments on and in-app billing info present, all three buy states
					// show the BUY_REAL text.
					if (TargetManager.isRealPaymentsEnabled() && ep.getIabInfo() != null) {
						result = Utils.capitalize(super.getEpisodeButtonText(ep,
								EpisodeButtonHelper.EpisodeStates.BUY_REAL));
					}
					if (!isExpanded) {
						result += epPattern;
					}
					break;
				case DOWNLOADING:
					// Progress is appended whether or not the row is expanded, so 42 gives the
					// state text followed by " 42%".
					result += " " + ep.getProgressForUI() + "%";
					break;
				default:
					break;
			}
			return result;
		}
	}

	/**
	 * Handles every clickable view in a row: it climbs from the clicked view to the row root to
	 * read the Serial tag, then dispatches on the clicked view's id.
	 */
	public static class OnSerialClickListener implements View.OnClickListener {
		private CatalogUtils.OnAbstractItemActionListener onClick;
		private IGetExpandedState isExpanded;
		private SerialsEpButtonGetter episodeButtonParamsGetter;
		/**
		 * Receives subscribe-button clicks; it stays null until setOnClick fills it with the
		 * adapter's delete handler.
		 */
		public View.OnClickListener onDelelete = null;

		public OnSerialClickListener(CatalogUtils.OnAbstractItemActionListener onClick, IGetExpandedState isExpanded,
				SerialsEpButtonGetter episodeButtonParamsGetter) {
			this.onClick = onClick;
			this.isExpanded = isExpanded;
			this.episodeButtonParamsGetter = episodeButtonParamsGetter;
		}

		@Override
		public void onClick(final View v) {
			// The root is matched by comparing view ids with the layout resource id, so the row
			// layout's root view must carry that id.
			View view = getParentView(v, R.layout.myserials_row_view);

			if (view != null) {
				Object t = view.getTag();
				if (t != null && t instanceof Serial) {
					final Serial serial = (Serial) t;
					int id = v.getId();
					// The collapse arrow and the bottom image both toggle expansion; the row is
					// redrawn in place rather than through a data-set change.
					if (id == R.id.img_collapse || id == R.id.img_bottom) {
						String serialId = serial.getId();

						if (isExpanded.isExpanded(serial))
							isExpanded.removeExpanded(serialId);
						else
							isExpanded.addExpanded(serialId);

						setExpandedState(view, isExpanded.isExpanded(serial), episodeButtonParamsGetter);
					} else if (id == R.id.img_top || id == R.id.btn_about) {
						onClick.onItemAction(serial);
					} else if (id == R.id.btn_nextEpisode || id == R.id.rl_nextEpisode) {
						// Both next-episode views hold the Episode in their tag, placed there by
						// inflateSerialView.
						Object tag = v.getTag();
						if (tag != null && tag instanceof Episode) {
							Episode ep = (Episode) tag;

							// The block opens the episode itself, while the button asks the
							// catalog to get or play it, passing whether real payments are
							// enabled.
							if (v.getId() == R.id.rl_nextEpisode) {
								onClick.onItemAction(ep);
							} else if (v.getId() == R.id.btn_nextEpisode) {
								GlobalMode.getCatalog().getOrPlayItem(ep,
										v, TargetManager.isRealPaymentsEnabled());
							}

						}
					} else if (id == R.id.btn_subscribe) {
						onDelelete.onClick(v);
					}
				}
			}
		}
	}

	private static final String tag = "mySerialsTablet";

	private static View.OnTouchListener onRbTouch = new View.OnTouchListener() {

		// не даем ставить оценку
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			return true;
		}
	};

	/**
	 * Serials in display order; they are re-sorted after each replacement and each change of sort
	 * mode.
	 */
	private ArrayList<Serial> items = new ArrayList<Serial>();

	private DotsCounter.ICountUpdater onCountUpdated;

	/**
	 * Ids of expanded serials. The click listener only adds an id that is absent, which keeps the
	 * entries unique so that one remove fully collapses a row.
	 */
	private ArrayList<String> expandedSerials = new ArrayList<String>();

	/**
	 * The sort mode is restored from storage under this adapter's tag, with NAME as the default.
	 */
	protected CatalogAdapter.Sort sort = CatalogAdapter.Sort.getStoredMode(tag, CatalogAdapter.Sort.NAME);
	private OnSerialClickListener onViewClick;

	private Comparator<Serial> serialNameComparator = new Comparator<Serial>() {

		@Override
		public int compare(Serial lhs, Serial rhs) {
			return lhs.getName().compareToIgnoreCase(rhs.getName());
		}
	};

	/**
	 * Orders serials by their next episodes using the DATE sort comparator; a serial with no
	 * episodes passes null into it.
	 */
	private Comparator<Serial> serialDateComparator = new Comparator<Serial>() {

		@Override
		public int compare(Serial lhs, Serial rhs) {
			Episode nextEp_lhs = getNextUnreadEpisode(lhs);
			Episode nextEp_rhs = getNextUnreadEpisode(rhs);

			return CatalogAdapter.Sort.DATE.getComparator().compare(nextEp_lhs, nextEp_rhs);
		}
	};

	/**
	 * Backs IGetExpandedState with expandedSerials; the same object goes to the button getter and
	 * the click listener, so all of them see one set of ids.
	 */
	private IGetExpandedState isExpanded = new IGetExpandedState() {

		@Override
		public boolean isExpanded(String id) {
			return expandedSerials.contains(id);
		}

		@Override
		public void addExpanded(String id) {
			expandedSerials.add(id);
		}

		@Override
		public void removeExpanded(String id) {
			expandedSerials.remove(id);
		}

		@Override
		public void clearExpanded() {
			expandedSerials.clear();
		}

	};

	private SerialsEpButtonGetter episodeButtonParamsGetter = new SerialsEpButtonGetter(isExpanded);

	public MySerialsTabletAdapter(Collection<Serial> items, DotsCounter.ICountUpdater onCountUpdated) {
		expandedSerials.clear();
		this.items.addAll(items);
		this.onCountUpdated = onCountUpdated;
		// A 1280-pixel-wide screen gives 320. The field is static, so the most recently
		// constructed adapter sets it for every row.
		IMAGE_HEIGHT = Constants.SCREEN_WIDTH / 4;
		sortItems();
		updateCounters();
		// Only state and progress changes redraw a row; completion and errors are ignored.
		viewChache.episodeObserver = new Episode.EpisodeStateObserver() {

			@Override
			public void onStateComplete(Episode e, Episode.State oldState) {
			}

			@Override
			public void onStateChanged(Episode e, Episode.State oldState) {
				redrawEpisodeSection(e);
			}

			@Override
			public void onProgressChanged(Episode e, int oldProgress) {
				redrawEpisodeSection(e);
			}

			@Override
			public void onError(Episode e, Episode.State oldState, Exception ex) {
			}

			private void redrawEpisodeSection(Episode e) {
				Log.w("NARR8", "redrawEpisodeSection");
				View inView = viewChache.getChachedView(e);

				// The cached view is redrawn only if it is a row root whose Serial tag matches the
				// episode's serial, so a view now showing another serial is left alone.
				if (inView != null && inView.getId() == R.layout.myserials_row_view) {
					Object item = inView.getTag();

					if (item instanceof Serial) {
						Serial ps = (Serial) inView.getTag();

						if (ps.getId().equals(e.getSerialId())) {
							boolean isExpanded = MySerialsTabletAdapter.this.isExpanded.isExpanded(ps);
							// Re-applying the expanded state refreshes the button's text,
							// background and enabled state from the episode's new state without
							// rebinding the whole row.
							setExpandedState(inView, isExpanded, episodeButtonParamsGetter);
						}
					}
				}
			}
		};
	}

	@Override
	public View getView(int position, View inConvertView, ViewGroup inParent) {
		Object inObj = getItem(position);
		View outValue = null;

		if (inObj instanceof View) {
			outValue = (View) inObj;
		} else {
			if (inObj instanceof Serial) {
				Serial ps = (Serial) inObj;
				// Listeners are attached only when no view was passed in for reuse, and
				// onViewClick is read at that moment, so setOnClick must run before the first rows
				// are built.
				boolean needInitOnClickListeners = inConvertView == null;
				inConvertView = inflate(inConvertView, R.layout.myserials_row_view);

				inflateSerialView(inConvertView, ps, isExpanded, episodeButtonParamsGetter);

				// inflateSerialView has just stored the next episode in the button tag; it is
				// handed on to the view cache here.
				Episode last = (Episode) inConvertView.findViewById(R.id.btn_nextEpisode).getTag();
				viewChache.onGetView.onGetCoverView(inConvertView, last);
				if (needInitOnClickListeners) {
					initViews(inConvertView, onViewClick);
				}
			}

			outValue = inConvertView;
		}

		return outValue;
	}

	/**
	 * Binds a serial to a row view. The tags it sets (the serial on the row and the subscribe
	 * button, the next episode on the button and the block) are what the click listener and
	 * setExpandedState read later. It is static and takes the expanded-state store and the button
	 * getter as parameters.
	 */
	public static void inflateSerialView(View inView, Serial ps, IGetExpandedState isExpanded,
			SerialsEpButtonGetter episodeButtonParamsGetter) {
		ImageView img_top = (ImageView) inView.findViewById(R.id.img_top);
		ImageView img_bottom = (ImageView) inView.findViewById(R.id.img_bottom);
		ImageView img_episode = (ImageView) inView.findViewById(R.id.img_nextEpisode);

		TextView lbl_serialName = (TextView) inView.findViewById(R.id.lbl_title);
		TextView lbl_category = (TextView) inView.findViewById(R.id.lbl_category);
		TextView lbl_episodeName = (TextView) inView.findViewById(R.id.lbl_nextEpisodeTitle);
		TextView lbl_episodeNumber = (TextView) inView.findViewById(R.id.lbl_nextEpisodeNumber);

		TextView lbl_votes = (TextView) inView.findViewById(R.id.lbl_votes);

		TextView btn_subscribe = (TextView) inView.findViewById(R.id.btn_subscribe);
		Button btn_nextEpisode = (Button) inView.findViewById(R.id.btn_nextEpisode);

		RatingBar rb_rating = (RatingBar) inView.findViewById(R.id.rb_episode);

		displayImage(img_top, ps.getCoverSocialURL(), -1, -1,
				ImageLoader.ImageOptions.getPairNormalBlurOptions(img_bottom));

		// BUTTON_HEIGHT is static, so the first measurement is reused by all later rows and
		// adapters.
		if (BUTTON_HEIGHT == 0) {
			inView.findViewById(R.id.btn_nextEpisode).measure(0, 0); // measure
																		// button
																		// height once
			BUTTON_HEIGHT = inView.findViewById(R.id.btn_nextEpisode).getMeasuredHeight();
		}
		inView.findViewById(R.id.btn_nextEpisode).setMinimumHeight(BUTTON_HEIGHT);
		inView.findViewById(R.id.btn_about).setMinimumHeight(BUTTON_HEIGHT);
		inView.findViewById(R.id.btn_subscribe).setMinimumHeight(BUTTON_HEIGHT);

		lbl_serialName.setText(ps.getName());

		Episode nextEpisode = getNextUnreadEpisode(ps);
		// The tag must be set before setExpandedState runs just below, because that method reads
		// it to build the button.
		btn_nextEpisode.setTag(nextEpisode);

		{
			boolean isExpanded_ = isExpanded.isExpanded(ps);
			MySerialsTabletAdapter.setExpandedState(inView, isExpanded_, episodeButtonParamsGetter);

			// This visibility applies to the next-episode block and matches what setExpandedState
			// has just set.
			int episodeVisibility = isExpanded_ ? View.VISIBLE : View.GONE;

			String episodesCountAll = String.format(getString(R.string.CATALOG_EPISODES_COUNT),
					ps.getEpisodes().size());
			episodesCountAll = Utils.capitalize(episodesCountAll);

			// The resource uses %i, which Java's String.format rejects, so it is swapped for %d
			// before formatting.
			String episodesCountUnread = String.format(getString(R.string.SERIAL_UNREAD_COUNT).replace("%i", "%d"),
					getUnreadedEpisodesCount(ps));

			String category = getCategoryText(ps, episodesCountAll, episodesCountUnread);
			lbl_category.setText(category);

			if (nextEpisode != null) {
				displayImage(img_episode, nextEpisode.getCoverURL());

				lbl_episodeName.setText(nextEpisode.getName());
				lbl_episodeNumber.setText(Utils.capitalize(getString(R.string.EPISODE_NEXT)) + " "
						+ nextEpisode.getEpisodeNumber());

				inView.findViewById(R.id.rl_nextEpisode).setVisibility(episodeVisibility);

				// For a coming-soon episode the button is replaced by its publish date. The date
				// is stored in seconds, so it is multiplied by 1000 to get milliseconds for
				// DateFormat.
				if (nextEpisode.getStatus() == NarrMedia.Status.ComingSoon) {
					btn_nextEpisode.setVisibility(View.GONE);
					inView.findViewById(R.id.rl_comingSoon).setVisibility(View.VISIBLE);

					String csDate = DateFormat.format(
							getString(R.string.DAILYBONUS_DATE_FORMAT), nextEpisode.getDatePublish() * 1000L).toString();
					((TextView) inView.findViewById(R.id.lbl_cs)).setText(csDate);
				} else {
					btn_nextEpisode.setVisibility(View.VISIBLE);
					inView.findViewById(R.id.rl_comingSoon).setVisibility(View.GONE);
				}
			} else {
				inView.findViewById(R.id.rl_nextEpisode).setVisibility(View.GONE);
				btn_nextEpisode.setVisibility(View.GONE);
			}
		}

		btn_subscribe.setTag(ps);

		if (ps.isSubscribed()) {
			btn_subscribe.setText(getString(R.string.COMMON_UNSUBSCRIBE));
			btn_subscribe.setCompoundDrawablesWithIntrinsicBounds(R.drawable.custom_icon_serial_unsubscribe, 0, 0, 0);
		} else {
			btn_subscribe.setText(getString(R.string.COMMON_SUBSCRIBE));
			btn_subscribe.setCompoundDrawablesWithIntrinsicBounds(R.drawable.custom_icon_serial_subscribe, 0, 0, 0);
		}

		// A null rating shows as an empty bar.
		rb_rating.setRating(ps.getRating() == null ? 0f : ps.getRating());

		// The replace turns a locale decimal comma into a dot, so "4,50 (12)" becomes "4.50 (12)".
		lbl_votes.setText(String.format("%.02f (%d)", ps.getRating(), ps.getRated()).replace(",", "."));

		inView.findViewById(R.id.rl_nextEpisode).setTag(nextEpisode);

		inView.setTag(ps);
	}

	/**
	 * Kids app types get only the counts, "A U". Other apps prefix the category string, "C   |   A
	 * U", unless their category string is null, in which case they also get only the counts.
	 */
	private static String getCategoryText(Serial ps, String episodesCountAll, String episodesCountUnread) {
		String category = null;

		if (Constants.isCurrentAppType(Constants.AppType.KIDS_DISNEY, Constants.AppType.KIDS_RIPOL,
				Constants.AppType.KIDS_RIPOL_LISTEN) == false) {
			category = ps.getCategoriesString();
		}

		if (category != null) {
			category = String.format("%s   |   %s %s", ps.getCategoriesString(), episodesCountAll, episodesCountUnread);
		} else {
			category = String.format("%s %s", episodesCountAll, episodesCountUnread);
		}

		return category;
	}

	/**
	 * Applies the expanded or collapsed layout to a bound row: it sets the visibility of the info
	 * and episode blocks, the image heights, the arrow rotations and the next-episode button's
	 * state, background, text and width. It reads the episode from the button tag, so
	 * inflateSerialView must already have bound the view.
	 */
	public static void setExpandedState(View inView, boolean isExpanded, SerialsEpButtonGetter episodeButtonParamsGetter) {
		int episodeVisibility = isExpanded ? View.VISIBLE : View.GONE;

		ImageView img_top = (ImageView) inView.findViewById(R.id.img_top);
		ImageView img_bottom = (ImageView) inView.findViewById(R.id.img_bottom);
		ImageView img_collapse = (ImageView) inView.findViewById(R.id.img_collapse);
		RelativeLayout rl_bottom = (RelativeLayout) inView.findViewById(R.id.rl_bottom);

		int ids[] = { R.id.rl_serial_info, R.id.rl_nextEpisode, };

		for (int id : ids)
			inView.findViewById(id).setVisibility((episodeVisibility));

		if (episodeVisibility == View.VISIBLE) {
			img_top.getLayoutParams().height = IMAGE_HEIGHT;
			rl_bottom.getLayoutParams().height = IMAGE_HEIGHT;

			img_bottom.setRotationX(180);
			img_collapse.setRotation(0);
		} else {
			// An rl_bottom tagged "nobottom" keeps the full cover height even when collapsed; with
			// IMAGE_HEIGHT 320 the bottom area gets 7360/49 = 150.
			if (rl_bottom.getTag() != null && rl_bottom.getTag().equals("nobottom")) {
				img_top.getLayoutParams().height = IMAGE_HEIGHT;
				rl_bottom.getLayoutParams().height = IMAGE_HEIGHT * 23 / 49;
			} else {
				// Integer division, so with IMAGE_HEIGHT 320 the top is 189 and the bottom 130,
				// together 319.
				img_top.getLayoutParams().height = IMAGE_HEIGHT * 29 / 49;
				rl_bottom.getLayoutParams().height = IMAGE_HEIGHT * 20 / 49;
			}

			img_bottom.setRotationX(0);
			img_collapse.setRotation(180);
		}

		Button btn_nextEpisode = (Button) inView.findViewById(R.id.btn_nextEpisode);
		Episode next = (Episode) btn_nextEpisode.getTag();

		if (next == null) {
			// INVISIBLE keeps the button's space in the layout, unlike the GONE used in
			// inflateSerialView.
			btn_nextEpisode.setVisibility(View.INVISIBLE);
		} else {
			EpisodeButtonHelper.EpisodeStates episodeState = EpisodeButtonHelper.getEpisodeState(next);

			btn_nextEpisode.setEnabled(episodeButtonParamsGetter.isEpisodeButtonEnabled(next, episodeState));

			if (Constants.isCurrentAppType(Constants.AppType.KIDS_RIPOL, Constants.AppType.KIDS_RIPOL_LISTEN,
					Constants.AppType.KIDS_DISNEY) == false)
				btn_nextEpisode.setBackgroundResource(episodeButtonParamsGetter.getEpisodeButtonBg(next, episodeState));
			btn_nextEpisode.setText(episodeButtonParamsGetter.getEpisodeButtonText(next, episodeState));
			// Expanded rows use the large cover width and collapsed rows the extra-large one.
			btn_nextEpisode.getLayoutParams().width = isExpanded ? getDimen(R.dimen.cover_width_large) : getDimen(R.dimen.cover_width_xlarge);
		}
	}

	// тут устанавливаем интерактивные элементы
	public static void initViews(View inView, View.OnClickListener onViewClick) {
		int ids[] = { R.id.img_collapse, R.id.img_bottom, R.id.img_top, R.id.rl_nextEpisode, R.id.btn_nextEpisode,
				R.id.btn_about, R.id.btn_subscribe, };
		for (int id : ids)
			inView.findViewById(id).setOnClickListener(onViewClick);

		ImageView img_bottom = (ImageView) inView.findViewById(R.id.img_bottom);
		ImageView img_episode = (ImageView) inView.findViewById(R.id.img_nextEpisode);
		ImageView img_border = (ImageView) inView.findViewById(R.id.img_border);

		// LightingColorFilter multiplies each channel by the first color and adds the second,
		// which here adds nothing.
		img_bottom.setColorFilter(new LightingColorFilter(0xFFBBBBBB, 0x00000000));

		if (Constants.isCurrentAppType(Constants.AppType.KIDS_RIPOL, Constants.AppType.KIDS_RIPOL_LISTEN,
				Constants.AppType.KIDS_DISNEY) == false) {
			img_episode.getLayoutParams().height = IMAGE_HEIGHT;
			// Width follows height in a 287:160 ratio, so a height of 320 gives 574.
			img_episode.getLayoutParams().width = img_episode.getLayoutParams().height * 287 / 160;
			img_border.setBackgroundResource(BitmapClearableAdapter.getIdentifier("my_serials_row_view_gradient",
					"drawable"));
		}

		inView.findViewById(R.id.rb_episode).setOnTouchListener(onRbTouch);
	}

	/**
	 * Sort modes other than DATE and NAME leave the current order as it is.
	 */
	protected void sortItems() {
		switch (sort) {
			case DATE:
				Collections.sort(items, serialDateComparator);
				break;
			case NAME:
				Collections.sort(items, serialNameComparator);
				break;
		}
	}

	/**
	 * When getFirstUnreadEpisode gives null, the last episode is used instead, so a serial still
	 * shows an episode; the result is null only when the episode list is null or empty.
	 */
	public static Episode getNextUnreadEpisode(Serial ps) {
		Episode nextEpisode = ps.getFirstUnreadEpisode();
		if (nextEpisode == null && ps.getEpisodes() != null && ps.getEpisodes().size() > 0)
			nextEpisode = ps.getEpisodes().get(ps.getEpisodes().size() - 1);

		return nextEpisode;
	}

	/**
	 * Same fallback for a package, whose episode entries are cast to Episode.
	 */
	public static Episode getNextUnreadEpisode(me.narr8.models.Package pack) {
		Episode nextEpisode = pack.getFirstUnreadEpisode();
		if (nextEpisode == null && pack.getEpisodes() != null && pack.getEpisodes().size() > 0)
			nextEpisode = (Episode) pack.getEpisodes().get(pack.getEpisodes().size() - 1);

		return nextEpisode;
	}

	/**
	 * Counts episodes not yet read, for the unread part of the category line.
	 */
	private static int getUnreadedEpisodesCount(Serial ps) {
		int unreadedCount = 0;

		for (Episode e : ps.getEpisodes()) {
			if (!e.isRead()) {
				unreadedCount++;
			}
		}

		return unreadedCount;
	}

	public static String getTag() {
		return tag;
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int inPosition) {
		return items.get(inPosition);
	}

	@Override
	public long getItemId(int inPosition) {
		return 0;
	}

	/**
	 * Expanded ids are not cleared here, so serials that are still present keep their expanded
	 * state.
	 */
	public void setItems(Collection<Serial> inArray) {
		items.clear();
		items.addAll(inArray);
		sortItems();
		updateCounters();
	}

	public CatalogAdapter.Sort getSortMode() {
		return sort;
	}

	/**
	 * Only a real change stores the mode under this adapter's tag, re-sorts and refreshes; setting
	 * the current mode again does nothing.
	 */
	public void setSortMode(CatalogAdapter.Sort sort) {
		if (this.sort != sort) {
			this.sort = sort;
			this.sort.storeMode(tag);
			sortItems();
			notifyDataSetChanged();
		}
	}

	/**
	 * Builds a new listener on each call, but getView attaches listeners only to newly created
	 * views, so existing rows keep the listener they were given.
	 */
	public void setOnClick(CatalogUtils.OnAbstractItemActionListener onClick) {
		this.onClick = onClick;
		onViewClick = new OnSerialClickListener(onClick, isExpanded, episodeButtonParamsGetter);
		onViewClick.onDelelete = onDeleteClick;
	}

	public void updateCounters() {
		if (onCountUpdated != null)
			onCountUpdated.onCountUpdated(items.size());
	}

	/**
	 * Starts at v itself and walks up the parents until a view's id equals parentLayoutId; it
	 * returns null when a null or non-View parent is reached first.
	 */
	private static View getParentView(final View v, final int parentLayoutId) {
		View outValue = v;

		while (outValue != null && outValue.getId() != parentLayoutId) {
			if (outValue.getParent() != null && outValue.getParent() instanceof View) {
				outValue = (View) outValue.getParent();
			} else {
				outValue = null;
				break;
			}
		}

		return outValue;
	}
}
