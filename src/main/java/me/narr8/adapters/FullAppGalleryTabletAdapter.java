/*
 * Builds the tablet gallery pages, one per media item, and recycles their views through a cache.
 * instantiateItem takes a cached view or inflates the episode layout with click handlers attached.
 * It then sets up the covers, the rating and social buttons, and the slider state. Next it fills
 * the page by the item's runtime type: episode, package or serial. Finally it adds the page to the
 * container and reports it to the selection listener. destroyItem restores default visibility,
 * alpha and enabled flags before caching the view, so each reuse starts from the same baseline
 * whatever item type it showed last.
 */
package me.narr8.adapters;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import me.narr8.android.R;
import me.narr8.android.TargetManager;
import me.narr8.extended.classes.ExActivity;
import me.narr8.extended.views.AutoResizeTextView;
import me.narr8.extended.views.ExImageView;
import me.narr8.extended.views.episodeslider.tabletpage.TabletSlider;
import me.narr8.extended.views.viewpager.PageContainer;
import me.narr8.models.Episode;
import me.narr8.models.NarrMedia;
import me.narr8.models.Serial;
import me.narr8.utils.Constants;
import me.narr8.utils.EpisodeButtonHelper;
import me.narr8.utils.Log;
import me.narr8.utils.Utils;
import me.narr8.utils.images.ImageLoader;

public class FullAppGalleryTabletAdapter extends GalleryAdapter {

	/**
	 * Consumes every touch by returning true, so the rating bar shows a value but never reaches
	 * its own touch handling and cannot be changed by the user.
	 */
	private static View.OnTouchListener onRatingTouch = new View.OnTouchListener() {

		@Override
		public boolean onTouch(View v, MotionEvent event) {
		
			return true;
		}
	};
	/**
	 * Every page uses this layout, and inflate also stores it as the view's id to recognise an
	 * already matching view.
	 */
	private int template_id = R.layout.episode_view;


	public FullAppGalleryTabletAdapter(Serial serial) {
		this.serial = serial;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		NarrMedia item = getItem(position);
		// A null result means the cache has nothing to reuse; only freshly inflated views are
		// recorded in currentViews.
		View inView = fetchFromCache();
		if (inView == null) {
			inView = inflate(null, template_id, null);
			currentViews.add(inView);
		}
		inView.setTag(item);

		ImageView img_top = (ImageView) inView.findViewById(R.id.img_cover);
		ExImageView img_bottom = (ExImageView) inView.findViewById(R.id.img_cover_bottom);
		ImageView backgroundView = (ImageView) inView.findViewById(R.id.background_view);

		int height = ExActivity.lastActivity.getResources().getDimensionPixelOffset(R.dimen.episode_cover_height);
		int width = ExActivity.lastActivity.getResources().getDimensionPixelOffset(R.dimen.episode_cover_width);
		img_top.getLayoutParams().height = height;
		// The small bottom cover is a square one sixth of the cover height: for a height of 600 px
		// it is 100 by 100 px, while the full size is still passed on through the setGlobal calls.
		img_bottom.getLayoutParams().height = height / 6;
		img_bottom.getLayoutParams().width = height / 6;

		img_bottom.setGlobalHeight(height);
		img_bottom.setGlobalWidth(width);

		// The same retina cover is loaded twice: into the top cover with a dummy placeholder and
		// options tied to the bottom view, and into the page background.
		ImageLoader.displayImage(item.getCoverURL("retina"), img_top, R.drawable.cover_dummy, -1, ImageLoader.ImageOptions.getPairNormalBlurOptions(img_bottom));
		ImageLoader.displayImage(item.getCoverURL("retina"), backgroundView, new ImageLoader.ImageOptions(0, 0, true, false));

		RatingBar rb = (RatingBar) inView.findViewById(R.id.rb_episode);
		rb.setOnTouchListener(onRatingTouch);

		// destroyItem re-enables the rate button, so a recycled page does not keep a disabled
		// state from an earlier, unauthorised pass.
		if (!ExActivity.AUTHORIZED) {
			inView.findViewById(R.id.btn_rate).setEnabled(false);
		}

		if (!TargetManager.isGPlusEnabled()) {
			inView.findViewById(R.id.btn_ep_like_gplus).setVisibility(View.GONE);
		}

		inView.findViewById(R.id.btn_ep_like_vk).setVisibility((TargetManager.isVKenabled() ? View.VISIBLE : View.GONE));

		// The container's parent must be a PageContainer when the root is a TabletSlider; any
		// other parent makes the cast throw.
		if (inView instanceof TabletSlider) {
			TabletSlider slider = (TabletSlider) inView;
			PageContainer pageContainer = (PageContainer) container.getParent();
			slider.initializeStartState(pageContainer);
		}

		// From here on, code that reads the root's tag gets the Integer position, not the item set
		// above.
		inView.setTag(position);

		// Each inflate helper may return a different root, so the result is reassigned every time.
		inView = inflateNarr8Popup(inView, item);

		initAutoResizeButtons(inView);

		initializeBtnPrevNextEpisode(inView, position);

		// Anything that is neither an Episode nor a Package is cast to Serial, which throws for
		// any other NarrMedia type.
		if (item instanceof Episode) {
			inView = inflateEpisodePoppup(inView, (Episode) item);
		} else if (item instanceof me.narr8.models.Package) {
			inView = inflatePackagePoppup(inView, (me.narr8.models.Package) item);
		} else {
			inView = inflateSerialPoppup(inView, (Serial) item);
		}

		final TextView desc = (TextView) inView.findViewById(R.id.lbl_description);
		ViewTreeObserver observer = desc.getViewTreeObserver();
		// Runs after the first layout, when the height is known. It caps the description at the
		// number of whole lines that fit: a 200 px height with 30 px lines gives 6. It then
		// removes itself so it runs once per instantiation.
		observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

			@Override
			public void onGlobalLayout() {
				int maxLines = desc.getHeight() / desc.getLineHeight();
				desc.setMaxLines(maxLines);
				desc.getViewTreeObserver().removeGlobalOnLayoutListener(this);
			}
		});
		
		// A recycled view was removed from its parent in destroyItem, so it is added again here;
		// index 0 puts it first in child order.
		if (inView.getParent() == null) {
			container.addView(inView, 0);
		}
		// Fires for every page the pager instantiates, not just the visible one, and
		// onItemSelectedListener must be set beforehand.
		onItemSelectedListener.onItemSelected(null, inView, position, 0);
		return inView;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		// The object is the root view returned by instantiateItem, because isViewFromObject
		// compares it with the page view.
		View inView = (View) object;
		container.removeView(inView);

		inView.findViewById(R.id.btn_rate).setAlpha(1.f);
		inView.findViewById(R.id.btn_rate).setEnabled(true);

		// Not every layout has a rate container, so it is only reset when present.
		if (inView.findViewById(R.id.btn_rate_container) != null) {
			inView.findViewById(R.id.btn_rate_container).setAlpha(1.f);
			inView.findViewById(R.id.btn_rate_container).setEnabled(true);
		}

		// Most action containers return to VISIBLE, while the real-money and serial-pack
		// containers return to GONE, ready for the per-type fill on next use.
		setVisibility(inView, R.id.btn_delete, View.VISIBLE);
		setVisibility(inView, R.id.btn_comingSoon, View.VISIBLE);
		setVisibility(inView, R.id.btn_subscribe_container, View.VISIBLE);
		setVisibility(inView, R.id.btn_getEpisode_container, View.VISIBLE);
		setVisibility(inView, R.id.btn_previewEpisode_container, View.VISIBLE);
		setVisibility(inView, R.id.btn_buyForNarrs_container, View.VISIBLE);
		setVisibility(inView, R.id.btn_buyForReal_container, View.GONE);
		setVisibility(inView, R.id.img_cover_bottom, View.VISIBLE);
		setVisibility(inView, R.id.lbl_serialName, View.VISIBLE);
		setVisibility(inView, R.id.btn_buySerialPack_container, View.GONE);
		resetContainers(inView, R.id.btn_subscribe_container, R.id.btn_getEpisode_container, R.id.btn_previewEpisode_container, R.id.btn_buyForNarrs_container, R.id.btn_buyForReal_container, R.id.btn_buySerialPack_container);

		setVisibility(inView, R.id.btn_preview, View.VISIBLE);
		setVisibility(inView, R.id.ll_episodeButtons, View.VISIBLE);
		setVisibility(inView, R.id.img_cover_bottom, View.VISIBLE);

		onDestroyBtnPrevNextEpisode(inView);

		// Caching happens last, so fetchFromCache only ever hands out a view that is detached and
		// reset.
		addToCache(inView);

	}

	@Override
	public View inflateEpisodePoppup(View wrapper, Episode episode) {
		Log.d("NARR8", "GALLERY!>>>>  inflate episode" + episode.getFormatedTitle());

		initEpisodeWrapper(wrapper, episode);

		// A fake serial hides its serial buttons, name label and divider, since its page has no
		// serial entry.
		if (episode.getSerial().isFake()) {
			setVisibility(wrapper, R.id.ll_serialButtons, View.GONE);
		}

		setVisibility(wrapper, R.id.lbl_serialName, episode.getSerial().isFake() ? View.GONE : View.VISIBLE);
		if (wrapper.findViewById(R.id.view_div1) != null) {
			wrapper.findViewById(R.id.view_div1).setVisibility(episode.getSerial().isFake() ? View.GONE : View.VISIBLE);
		}

		((TextView) wrapper.findViewById(R.id.lbl_serialName)).setEnabled(true);
		((TextView) wrapper.findViewById(R.id.lbl_serialName)).
				setCompoundDrawablesWithIntrinsicBounds(ExActivity.lastActivity.getResources().getDrawable(R.drawable.custom_icon_navigation_back), null, null, null);

		if ((episode.getSerial() != null) && !episode.getSerial().isFake()) {
			// Preview stays enabled only when the episode has at least one screenshot; otherwise
			// it is disabled and drawn at half alpha.
			boolean flPreviewEnabled = (episode.getScreenshotList() != null && episode.getScreenshotList().size() != 0);

			wrapper.findViewById(R.id.btn_preview).setEnabled(flPreviewEnabled);
			wrapper.findViewById(R.id.btn_preview).setAlpha(flPreviewEnabled ? 1 : 0.5F);

			String episodesNumber = Utils.capitalize(getString(R.string.EPISODE) + " " + episode.getEpisodeNumber());
			// The episode's own serial: a package's page holds no serial.
			String categoryText = String.format("%s   |   %s", episode.getSerial().getName(), episodesNumber);
			setText(wrapper, R.id.lbl_serialName, categoryText);
			setText(wrapper, R.id.lbl_serialAge, "+".concat(episode.getSerial().getMinAge()));
		} else {
			// INVISIBLE rather than GONE keeps the space of these views so the page layout does
			// not shift.
			setVisibility(wrapper, R.id.btn_preview, View.INVISIBLE);
			setVisibility(wrapper, R.id.ll_episodeButtons, View.INVISIBLE);
			setVisibility(wrapper, R.id.img_cover_bottom, View.INVISIBLE);
		}

		// The delete button stays GONE unless the episode state says otherwise. READ shows it, and
		// download, downloading and coming soon keep its space. For BUY it is hidden but keeps its
		// space, unless real payments are on and the episode has IAB info, in which case it
		// collapses.
		int btnDeleteVisibility = View.GONE;
		EpisodeButtonHelper.EpisodeStates state = EpisodeButtonHelper.getEpisodeState(episode);

		switch (state) {
		case READ:
			btnDeleteVisibility = View.VISIBLE;
			break;
		case DOWNLOAD:
		case DOWNLOADING:
		case COMING_SOON:
			btnDeleteVisibility = View.INVISIBLE;
			break;
		case BUY:
			if (!TargetManager.isNarrsPaymentsEnabled(episode.getPrice())) {
				btnDeleteVisibility = View.INVISIBLE;
			} else if (TargetManager.isRealPaymentsEnabled() && episode.getIabInfo() != null) {
				btnDeleteVisibility = View.GONE;
			} else {
				btnDeleteVisibility = View.INVISIBLE;
			}
			break;
		default:
			break;
		}

		setVisibility(wrapper, R.id.btn_delete, btnDeleteVisibility);
		setVisibility(wrapper, R.id.btn_subscribe_container, View.GONE);

		correctButtonsVisibility(wrapper, R.id.btn_previewEpisode_container, R.id.btn_delete,
				R.id.btn_comingSoon, R.id.btn_buyForReal_container, R.id.btn_buySerialPack_container,
				R.id.btn_buyForNarrs_container, R.id.btn_getEpisode_container);

		// Both TSTORE targets strip the social buttons.
		if (Constants.Target.TSTORE.isCurrentTarget() || Constants.Target.TSTORE_DEV.isCurrentTarget()) {
			Utils.removeSocials(wrapper);
		}

		return wrapper;
	}

	protected void initAutoResizeButtons(final View inView) {
		// The title text is given a size range from the medium to the giant dimension.
		AutoResizeTextView textView = (AutoResizeTextView) inView.findViewById(R.id.lbl_title);
		textView.setMaxTextSize(inView.getResources().getDimensionPixelSize(R.dimen.textSize_giant));
		textView.setMinTextSize(inView.getResources().getDimensionPixelSize(R.dimen.textSize_medium));
	}

	@Override
	public View inflateSerialPoppup(View wrapper, Serial serial) {
		Log.d("NARR8", "GALLERY!>>>>  inflate serial" + serial.getName());

		initSerialWrapper(wrapper, serial);

		// Shows the episode count through a format string; the serial's episode list must not be
		// null.
		String episodesCount = String.format(getString(R.string.CATALOG_EPISODES_COUNT), serial.getEpisodes().size());
		setText(wrapper, R.id.lbl_serialName, episodesCount);
		setText(wrapper, R.id.lbl_serialAge, "+".concat(serial.getMinAge()));

		// Video is enabled only for a non-null, non-empty URL; otherwise it is disabled and drawn
		// at half alpha.
		boolean flVideoEnabled = (serial.getVideoUrl() != null && !serial.getVideoUrl().equals(""));

		wrapper.findViewById(R.id.btn_video).setEnabled(flVideoEnabled);
		wrapper.findViewById(R.id.btn_video).setAlpha(flVideoEnabled ? 1 : 0.5F);

		setVisibility(wrapper, R.id.img_cover_bottom, View.INVISIBLE);

		((TextView) wrapper.findViewById(R.id.lbl_serialName)).setEnabled(false);
		((TextView) wrapper.findViewById(R.id.lbl_serialName)).setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);

		if (Constants.Target.TSTORE.isCurrentTarget() || Constants.Target.TSTORE_DEV.isCurrentTarget()) {
			wrapper.findViewById(R.id.btn_video).setVisibility(View.GONE);
			Utils.removeSocials(wrapper);
		}

		setVisibility(wrapper, R.id.btn_delete, View.GONE);
		setVisibility(wrapper, R.id.btn_comingSoon, View.GONE);

		correctButtonsVisibility(wrapper, R.id.btn_previewEpisode_container, R.id.btn_delete,
				R.id.btn_comingSoon, R.id.btn_buyForReal_container, R.id.btn_buySerialPack_container,
				R.id.btn_buyForNarrs_container, R.id.btn_getEpisode_container);
		Log.w("NARR8", "SERIAL INFLATED!");
		return wrapper;

	}

	@Override
	public View inflatePackagePoppup(final View inView, final me.narr8.models.Package pack) {
		return initPackageWrapper(inView, pack);
	}

	private View inflate(View inView, int templateId, android.view.ViewGroup parent) {
		// Inflates only when no view is given or the view's id differs from the template, then
		// marks the new view with the template id.
		if ((inView == null) || (inView.getId() != templateId)) {
			inView = android.view.View.inflate(ExActivity.lastActivity, templateId, parent);
			inView.setId(templateId);
			Utils.fixBackgroundRepeat(inView.findViewById(R.id.ll_wrapper));
			Utils.fixBackgroundRepeat(inView.findViewById(R.id.rl_wrapper));
			int[] ids = {
					R.id.btn_getEpisode,
					R.id.btn_preview,
					R.id.btn_close,
					R.id.btn_video,
					R.id.btn_subscribe,
					R.id.btn_ep_like_fb,
					R.id.btn_ep_like_vk,
					R.id.btn_ep_like_tw,
					R.id.btn_previewEpisode,
					R.id.btn_buyForNarrs,
					R.id.btn_buyForReal,
					R.id.btn_delete,
					R.id.btn_ep_like_gplus,
					R.id.btn_prevEpisode,
					R.id.btn_nextEpisode,
					R.id.lbl_serialName,
					R.id.btn_buySerialPack,
					R.id.btn_buySerialPack_top,
					R.id.btn_watch_online
			};

			// Every listed control that exists in the layout gets the onClick held at this moment;
			// ids the layout lacks are skipped.
			for (int id : ids) {
				if (inView.findViewById(id) != null) {
					inView.findViewById(id).setOnClickListener(onClick);
				}
			}

		}
		return inView;
	}

	@Override
	public boolean isViewFromObject(View view, Object o) {
		return view.equals(o);
	}

	@Override
	public NarrMedia getItem(int position) {
		// With no serial the package leads: position 0 is the package and position n is its
		// episode n-1.
		if (serial == null)
			return position == 0 ? pack : pack.getEpisodes().get(position - 1);
		// A real serial takes position 0, so with 3 episodes position 2 gives episode index 1; for
		// a fake serial positions map straight to episodes, so position 2 gives index 2.
		return (position == 0 && !serial.isFake()) ?
				serial :
				serial.getEpisodes().get(position - (serial.isFake() ? 0 : 1));
	}

	@Override
	public void setOnClickListener(final android.view.View.OnClickListener listener) {
		// Only views inflated after this call get the new listener; views already inflated keep
		// the one they were given.
		onClick = listener;
	}

}
