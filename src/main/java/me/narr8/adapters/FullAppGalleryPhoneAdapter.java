/*
 * Builds the pages of a phone gallery pager for a serial or, when the serial is null, for a
 * package. Position 0 is the serial or package itself and later positions are its episodes; a fake
 * serial has no header page. instantiateItem reuses a cached view or inflates a new one, adjusts
 * its buttons for authorization and platform target, runs the setup that fits the item's type,
 * adds it to the container and notifies the selection listener. destroyItem puts buttons back to
 * their default state, clears slider state and returns the view to the cache. Click and touch
 * listeners are attached only when a view is first inflated.
 */
package me.narr8.adapters;

import android.os.Parcelable;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import me.narr8.android.R;
import me.narr8.android.TargetManager;
import me.narr8.extended.classes.ExActivity;
import me.narr8.extended.views.episodeslider.AbstractSlider;
import me.narr8.extended.views.episodeslider.phonepage.PhoneSlider;
import me.narr8.extended.views.viewpager.PageContainer;
import me.narr8.models.Episode;
import me.narr8.models.NarrMedia;
import me.narr8.models.Serial;
import me.narr8.utils.Constants;
import me.narr8.utils.EpisodeButtonHelper;
import me.narr8.utils.Log;
import me.narr8.utils.Utils;
import me.narr8.utils.images.ImageLoader;

public class FullAppGalleryPhoneAdapter extends GalleryAdapter
{
	/**
	 * Layout used for every page. inflate also writes it as the view id, which is how it tells
	 * whether an existing view already matches the template.
	 */
	private int template_id = R.layout.episode_view;

	/**
	 * The real-payments flag is read once here, so later changes to the target setting do not
	 * reach this adapter.
	 */
	public FullAppGalleryPhoneAdapter(Serial serial)
	{
		this.serial = serial;
		isRealPaymentsEnabled = TargetManager.isRealPaymentsEnabled();
	}
	
	@Override
	public Object getItem(int position)
	{
		// With no serial, the inherited pack supplies the pages, for example position 3 gives the
		// package's episode at index 2. For a fake serial no offset is applied, so position 3
		// gives episode 3.
		if (serial == null)
			return position == 0 ? pack : pack.getEpisodes().get(position - 1);
		return position == 0 && !serial.isFake() ? serial : serial.getEpisodes().get(position - (serial.isFake() ? 0 : 1));
	}

	@Override
	public boolean isViewFromObject(View view, Object object)
	{
		// Each page's key object is the view itself, because instantiateItem returns the view.
		return view.equals(object);
	}
	
	@Override
	public void restoreState(Parcelable state, ClassLoader loader) { }

	@Override
	public Parcelable saveState()
	{
		return null;
	}
		
	@Override
	public Object instantiateItem(ViewGroup container, int position)
	{
		Object item = getItem(position);

		// A cached view still carries the setup of its last item, so every step below sets its
		// values explicitly.
		View inView = fetchFromCache();

		if (inView == null)
		{
			inView = inflate(null, template_id, null);
			currentViews.add(inView);
		}
		
		inView.setTag(item);
		
		// Disabling the rate button is undone in destroyItem, so a cached view does not stay
		// disabled after login.
		if (!ExActivity.AUTHORIZED)
		{
			inView.findViewById(R.id.btn_rate).setAlpha(0.5f);
			inView.findViewById(R.id.btn_rate).setEnabled(false);
		}

		if (!TargetManager.isGPlusEnabled())
		{
			inView.findViewById(R.id.btn_ep_like_gplus).setVisibility(View.GONE);
			if(inView.findViewById(R.id.ep_like_gplus_sep) != null)
				inView.findViewById(R.id.ep_like_gplus_sep).setVisibility(View.GONE);
		}
		
		// Visibility is set in both directions here because a reused view may have been hidden
		// before.
		inView.findViewById(R.id.btn_ep_like_vk).setVisibility(TargetManager.isVKenabled() ? View.VISIBLE : View.GONE);
		View sep_vk = inView.findViewById(R.id.ep_like_vk_sep);
		if(sep_vk != null)
			sep_vk.setVisibility(TargetManager.isVKenabled() ? View.VISIBLE : View.GONE);
		
		if (inView instanceof PhoneSlider)
		{
			PhoneSlider v = (PhoneSlider)inView;
			// The container's parent must be a PageContainer; any other parent makes this cast
			// throw.
			v.initializeStartState((((PageContainer) container.getParent())));
			onTouch = v.globalTouchListener;
		}
		
		// Every item goes through the Narr8 popup setup, so each must be a NarrMedia.
		// Type-specific setup follows, and anything that is neither an Episode nor a Package is
		// cast to Serial.
		inView = inflateNarr8Popup(inView, (NarrMedia) item);
		
		if (item instanceof Episode)
			inView = inflateEpisodePoppup(inView, (Episode) item);
		else if (item instanceof me.narr8.models.Package)
			inView = inflatePackagePoppup(inView, (me.narr8.models.Package) item);
		else
			inView = inflateSerialPoppup(inView, (Serial) item);
		
		inView.setTag(Integer.valueOf(position));
		container.addView(inView, 0);

		// Fires on every page instantiation, with a null parent and id 0, not only when the user
		// selects a page.
		onItemSelectedListener.onItemSelected(null, inView, position, 0);
		
		return inView;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object)
	{
		// Undoes what popup setup may have hidden or changed, so the cached view starts from the
		// layout defaults.
		View inView = (View) object;
		
		setVisibility(inView, R.id.btn_previewEpisode_container, View.VISIBLE);
		setVisibility(inView, R.id.btn_getEpisode_container, View.VISIBLE);
		setVisibility(inView, R.id.btn_buyForNarrs_container, View.VISIBLE);
		setVisibility(inView, R.id.btn_buyForReal_container, View.VISIBLE);

		setVisibility(inView, R.id.btn_comingSoon, View.VISIBLE);
		setVisibility(inView, R.id.ll_buyButtons, View.VISIBLE);

		// Resource 0 clears the yellow or green background set by the episode or serial setup.
		inView.findViewById(R.id.btn_getEpisode).setBackgroundResource(0);

		inView.findViewById(R.id.btn_rate).setAlpha(1.0f);
		inView.findViewById(R.id.btn_rate).setEnabled(true);
		
		resetContainers(inView, 
				R.id.btn_getEpisode_container,
				R.id.btn_previewEpisode_container,
				R.id.btn_buyForNarrs_container,
				R.id.btn_buyForReal_container
			);
		
		((AbstractSlider) object).clearState();

		container.removeView(inView);
		// Cached views are picked up again by fetchFromCache in instantiateItem.
		addToCache(inView);
	}

	@Override
	public void setOnClickListener(View.OnClickListener listener)
	{
		// The listener is attached only inside inflate, so it must be set before the first pages
		// are created; views that already exist keep their old listener.
		onClick = listener;
	}
	
	/**
	 * The default returns false, so touches are not consumed and normal click handling still runs.
	 */
	public View.OnTouchListener onTouch = new View.OnTouchListener()
	{
		@Override
		public boolean onTouch(View v, MotionEvent event)
		{
			return false;
		}
	};
	
	@Override
	public View inflateEpisodePoppup(View wrapper, Episode episode)
	{
		Log.d("NARR8", "GALLERY!>>>>  inflate episode" + episode.getFormatedTitle());
		View inflatedView;

		// The cover is drawn into the inner ll_wrapper when the layout has one, otherwise into the
		// whole page.
		if(wrapper.findViewById(R.id.ll_wrapper) == null)
			inflatedView = wrapper;
		else
			inflatedView = wrapper.findViewById(R.id.ll_wrapper);
		
		CoverAdapter.inflateCoverView(inflatedView, episode, null, Integer.valueOf(-1), "retina",
				ImageLoader.ImageOptions.getNoAnimationConfig());
		initEpisodeWrapper(wrapper, episode);
		
		if(wrapper.findViewById(R.id.rl_markNew) != null)
			wrapper.findViewById(R.id.rl_markNew).setVisibility(View.GONE);

		TextView btn_getEpizode = (TextView) wrapper.findViewById(R.id.btn_getEpisode);
		
		// Yellow marks an episode that is downloading, ready to read, or available and not coming
		// soon; every other state gets the green transparent background.
		if(episode.getState() == Episode.State.Downloading || episode.getState() == Episode.State.ReadyForRead 
			|| (episode.getState() == Episode.State.Available && EpisodeButtonHelper.getEpisodeState(episode) != EpisodeButtonHelper.EpisodeStates.COMING_SOON))
			btn_getEpizode.setBackgroundResource(R.drawable.custom_button_signup_yellow);
		else
			btn_getEpizode.setBackgroundResource(R.drawable.custom_button_green_transparent);
		
		wrapper.findViewById(R.id.arrow).setVisibility(View.VISIBLE);
		
		ViewGroup noresizibleWrapper = (ViewGroup) wrapper.findViewById(R.id.innoresizible_socials_wrapper);
		ViewGroup resizibleWrapper = (ViewGroup) wrapper.findViewById(R.id.inresizible_social_wrapper);

		// Only the first child is moved. When no preview is shown, the social block goes to the
		// resizable wrapper; when a preview is shown, it goes to the non-resizable one. The
		// child-count checks stop a reused view from moving it twice.
		if (noresizibleWrapper.getChildCount() > 0 && !isShowPreview(episode))
		{
			View socials = noresizibleWrapper.getChildAt(0);
			noresizibleWrapper.removeView(socials);
			resizibleWrapper.addView(socials);
		}
		if(isShowPreview(episode) && resizibleWrapper.getChildCount() > 0)
		{
			View socials = resizibleWrapper.getChildAt(0);
			resizibleWrapper.removeView(socials);
			noresizibleWrapper.addView(socials);
		}
		if(wrapper.findViewById(R.id.view_div1) != null)
			wrapper.findViewById(R.id.view_div1).setVisibility(episode.getSerial().isFake() ? View.GONE : View.VISIBLE);

		// A null screenshot list is treated the same as an empty one, so the preview button is
		// disabled.
		boolean flPreviewEnabled = (episode.getScreenshotList() != null && episode.getScreenshotList().size() != 0);

		// For a fake serial the preview button is hidden instead of disabled.
		if (!episode.getSerial().isFake())
			wrapper.findViewById(R.id.btn_preview).setEnabled(flPreviewEnabled);
		else
			wrapper.findViewById(R.id.btn_preview).setVisibility(View.GONE);

		// On TSTORE targets the social buttons are removed after they have been placed.
		if (Constants.Target.TSTORE.isCurrentTarget() || Constants.Target.TSTORE_DEV.isCurrentTarget())
			Utils.removeSocials(wrapper);

		// Consume touches so the rating bar stays display-only
		wrapper.findViewById(R.id.rb_episode).setOnTouchListener(new View.OnTouchListener()
		{
			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
				return true;
			}
		});
	
		return wrapper;
	}
	
	@Override
	public View inflateSerialPoppup(View wrapper, Serial serial)
	{
		Log.d("NARR8", "GALLERY!>>>>  inflate serial" + serial.getName());
		View inflatedView;
		// Same choice of cover target as in the episode setup.
		if(wrapper.findViewById(R.id.ll_wrapper) == null)
			inflatedView = wrapper;
		else
			inflatedView = wrapper.findViewById(R.id.ll_wrapper);

		CoverAdapter.inflateCoverView(inflatedView, serial, null, "retina");

		initSerialWrapper(wrapper, serial);
		
		TextView btn_getEpizode = (TextView) wrapper.findViewById(R.id.btn_getEpisode);
		
		// Layouts without btn_getEpisode get only the cover and the serial wrapper; the button,
		// video, social and coming-soon setup below is skipped.
		if (btn_getEpizode != null)
		{
			btn_getEpizode.setGravity(Gravity.CENTER);
			btn_getEpizode.setBackgroundResource(R.drawable.custom_button_signup_yellow);
			
			// An empty URL counts as missing, so the video button is disabled and dimmed to half
			// opacity.
			boolean flVideoEnabled = (serial.getVideoUrl() != null && !serial.getVideoUrl().equals(""));
			
			wrapper.findViewById(R.id.btn_video).setEnabled(flVideoEnabled);
			wrapper.findViewById(R.id.btn_video).setAlpha(flVideoEnabled ? 1.0f : 0.5f);
			
			// INVISIBLE keeps the arrow's space in the layout, unlike GONE.
			wrapper.findViewById(R.id.arrow).setVisibility(View.INVISIBLE);
			
			ViewGroup resizibleWrapper = (ViewGroup) wrapper.findViewById(R.id.inresizible_social_wrapper);
			
			// For a serial the social block always ends up in the non-resizable wrapper.
			if (resizibleWrapper.getChildCount() > 0)
			{
				ViewGroup noresizibleWrapper = (ViewGroup) wrapper.findViewById(R.id.innoresizible_socials_wrapper);
				View socials = resizibleWrapper.getChildAt(0);
				resizibleWrapper.removeView(socials);
				noresizibleWrapper.addView(socials);
			}
			
			// TSTORE targets also lose the video button.
			if (Constants.Target.TSTORE.isCurrentTarget() || Constants.Target.TSTORE_DEV.isCurrentTarget())
			{
				wrapper.findViewById(R.id.btn_video).setVisibility(View.GONE);
				Utils.removeSocials(wrapper);
			}
			
			// Consume touches so the rating bar stays display-only
			wrapper.findViewById(R.id.rb_episode).setOnTouchListener(new View.OnTouchListener()
			{
				@Override
				public boolean onTouch(View v, MotionEvent event)
				{
					return true;
				}
			});			
			// Runs after the buttons are configured, so the coming-soon setup is applied last.
			initComingSoon(wrapper, serial);
			Log.w("NARR8", "SERIAL INFLATED!");
		}
		
		return wrapper;
	}
	
	@Override
	public View inflatePackagePoppup(View inView, me.narr8.models.Package pack)
	{
		return initPackageWrapper(inView, pack);
	}
	
	/**
	 * instantiateItem always passes null, so a new view is always inflated there; the id check
	 * matters only for callers that pass an existing view.
	 */
	private View inflate(View inView, int templateId, ViewGroup parent)
	{
		if (inView == null || inView.getId() != templateId)
		{
			// Depends on ExActivity.lastActivity being set.
			inView = ExActivity.lastActivity.getLayoutInflater().inflate(templateId, null);
			inView.setId(templateId);
			Utils.fixBackgroundRepeat(inView.findViewById(R.id.ll_wrapper));
			
			int[] ids = new int[] 
				{ 
					R.id.btn_getEpisode,
					R.id.btn_preview,
					R.id.btn_close, 
					R.id.btn_video,
					R.id.lbl_title,
					R.id.btn_subscribe,
					R.id.btn_ep_like_fb,
					R.id.btn_ep_like_vk,
					R.id.btn_ep_like_tw,
					R.id.btn_ep_like_gplus,
					R.id.btn_previewEpisode,
					R.id.btn_buyForNarrs,
					R.id.btn_buyForReal,
					R.id.btn_buySerialPack,
					R.id.btn_buySerialPack_top,
					R.id.btn_watch_online,
				};
		
			// IDs missing from the layout are skipped; each button found gets the current onClick
			// and onTouch.
			for (int id : ids)
			{
				if (inView.findViewById(id) != null)
				{
					inView.findViewById(id).setOnClickListener(onClick);
					inView.findViewById(id).setOnTouchListener(onTouch);
				}
			}
		}
		
		return inView;
	}

}
