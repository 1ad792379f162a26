/*
 * A base ViewPager adapter for the pages of a serial or a package, where page 0 describes the
 * serial or package and each later page describes one episode. Subclasses create the page views
 * and map positions to items. The static helpers here fill those views: they set button
 * visibility, labels and tags from purchase state, payment options and episode state. Episodes are
 * tied to their page through addObserver, which puts the view in mapViewForEpisode so the shared
 * episodeObserver can redraw that page when state, progress or errors arrive. Detached pages go
 * into a small soft-reference cache for reuse, and currentViews tracks the views in use. Several
 * statics read ExActivity.lastActivity when the class is initialised, so it must be non-null by
 * then.
 */
package me.narr8.adapters;

import android.graphics.Color;
import android.graphics.Typeface;
import android.support.v4.view.PagerAdapter;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.format.DateFormat;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StrikethroughSpan;
import android.text.style.StyleSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.TextView.BufferType;
import android.widget.Toast;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import me.narr8.android.TargetManager;
import me.narr8.android.catalog.CatalogData;
import me.narr8.android.dev.R;
import me.narr8.extended.classes.ExActivity;
import me.narr8.models.Engine;
import me.narr8.models.Episode;
import me.narr8.models.Episode.EpisodeStateObserver;
import me.narr8.models.EpisodePreview;
import me.narr8.models.NarrMedia;
import me.narr8.models.NarrMedia.Status;
import me.narr8.models.Package;
import me.narr8.models.Serial;
import me.narr8.utils.ActionsWrapper;
import me.narr8.utils.Constants;
import me.narr8.utils.Constants.AppType;
import me.narr8.utils.Constants.DeviceType;
import me.narr8.utils.EpisodeButtonHelper;
import me.narr8.utils.EpisodeButtonHelper.DefaultEpisodeButtonParamsGetter;
import me.narr8.utils.EpisodeButtonHelper.EpisodeStates;
import me.narr8.utils.IGetObjectController;
import me.narr8.utils.Log;
import me.narr8.utils.RateUpdateListener;
import me.narr8.utils.episodeManager.ExThread.PausedException;

public abstract class GalleryAdapter extends PagerAdapter {
	
	/**
	 * These words for the download phases are resolved once, when the class is initialised, so a
	 * later change of resources does not reach them.
	 */
	protected static final String EPISODE_STATE_DOWNLOAD = ExActivity.lastActivity.getResources().getString(R.string.EPISODE_STATE_DOWNLOAD);
	protected static final String EPISODE_STATE_UNPACK = ExActivity.lastActivity.getResources().getString(R.string.EPISODE_STATE_UNPACK);
	protected static final String EPISODE_STATE_CHECK = ExActivity.lastActivity.getResources().getString(R.string.EPISODE_STATE_CHECK);
	protected static final String EPISODE_STATE_PREPARE = ExActivity.lastActivity.getResources().getString(R.string.EPISODE_STATE_PREPARE);

    
	/**
	 * Links each observed episode to the page view that shows it; addObserver fills it, and
	 * removeObserver and clearObservers empty it.
	 */
	protected HashMap<NarrMedia, View> mapViewForEpisode = new HashMap<NarrMedia, View>();
    protected Serial serial;
    protected Package pack;

    public View.OnClickListener onClick;

    protected OnItemSelectedListener onItemSelectedListener = null;
    protected boolean isRealPaymentsEnabled = false;

    /**
     * Capacity of pageCache; once the list holds this many entries, addToCache only refills slots
     * whose view was collected.
     */
    private int MAX_SIZE = 3;
    /**
     * Soft references let the garbage collector reclaim idle pages under memory pressure, so any
     * entry may return null and the readers must skip it.
     */
    protected ArrayList<SoftReference<View>> pageCache = new ArrayList<SoftReference<View>>(MAX_SIZE);

    /**
     * Static, so every adapter shares one getter. It changes only the COMING_SOON and DOWNLOADING
     * texts and falls back to the default getter in all other states.
     */
    protected static EpisodeButtonHelper.IGetEpisodeButtonParams ebParamsGetter = new DefaultEpisodeButtonParamsGetter() {

        @Override
		public String getEpisodeButtonText(Episode episode, EpisodeStates state) {
			String title;
			switch (state) {
			// Puts the coming-soon word in front of the default text for this state.
			case COMING_SOON:
				title = getString(R.string.COMMON_CS) + " " + super.getEpisodeButtonText(episode, state);
				break;
			case DOWNLOADING:
				Episode.State epState = episode.getState();
				String action;
				// DOWNLOADING covers several phases, so the finer Episode.State picks the word;
				// any other phase counts as downloading.
				switch(epState) {
					case Unpacking:
						action = EPISODE_STATE_UNPACK;
						break;
					case CheckingMD5:
						action = EPISODE_STATE_CHECK;
						break;
					case GetingVideoFrames:
						action = EPISODE_STATE_PREPARE;
						break;
					default:
						action = EPISODE_STATE_DOWNLOAD;
				}
				// The percent sign is added to the argument, not the pattern, so it is not read as
				// a format specifier; for example, progress 42 while unpacking gives the unpack
				// word followed by "42%".
				title = String.format("%s %s", action,  episode.getProgressForUI() + "%");
				break;
			default:
				title = super.getEpisodeButtonText(episode, state);
				break;
			}
			return title;
		}
    };
	
    /**
     * One observer instance is registered on every tracked episode, so each callback first looks
     * up the episode's page in mapViewForEpisode and skips pages that are not tracked.
     */
    protected EpisodeStateObserver episodeObserver = new EpisodeStateObserver() {

        private View getWrapper(Episode ep) {
            return mapViewForEpisode.get(ep);
        }
        
        // True only in the kids app types, for a non-preview episode of a non-fake serial that
        // MySerialsTabletAdapter reports as the serial's next unread episode; only then does the
        // serial page mirror this episode's progress.
        private boolean isLastUnreadEpisodeForSerialView(Episode ep) {
        	boolean ret = false;
        	if (Constants.isCurrentAppType(AppType.KIDS_DISNEY, AppType.KIDS_RIPOL, AppType.KIDS_RIPOL_LISTEN)) {
        		if (!ep.isEpisodePreview()) {        		
               		Serial serial = ep.getSerial();
               		ret = !serial.isFake() ? MySerialsTabletAdapter.getNextUnreadEpisode(serial) == ep : false;
        		}
        	}
        	return ret;
        }
        
        // The condition parses as "header layout id OR (tag is 0 AND item 0 is this serial)", so a
        // header view matches whatever its serial is. A tag that is not an Integer throws on the
        // cast, and the catch just skips that view.
        private View getSerialView(Serial serial) {
        	View view = null;
    		for (View checkView : currentViews) {
    			try {
					if (checkView.getId() == R.layout.catalog_header_view || checkView.getTag() != null && ((Integer)checkView.getTag()) == 0 && getItem(0) == serial) {
						view = checkView;
						break;
					}
    			} catch(Exception exc) {}
			}
    		return view;
        }

        @Override
        public void onStateComplete(Episode episode, Episode.State prev) {
        }

        @Override
		public void onStateChanged(Episode episode, Episode.State prev) {
            // The callback may arrive for an EpisodePreview, but its page is keyed and drawn by
            // the full episode, so getOriginalEpisode is used when redrawing.
            View wrapper = getWrapper(episode);
            if (wrapper != null) {
                inflateEpisodePoppup(wrapper, getOriginalEpisode(episode));
            }
            if (isLastUnreadEpisodeForSerialView(episode)) {
           		Serial serial = episode.getSerial();
           		View serialWrapperView = getSerialView(serial);
                if (serialWrapperView != null)
                    inflateSerialPoppup(serialWrapperView, serial);                	
            }
        }

        // Progress ticks only rewrite button text through updateProgress instead of rebuilding the
        // whole page.
        @Override
		public void onProgressChanged(Episode episode, int percent) {
            View wrapper = getWrapper(episode);
            if (wrapper != null) {
                updateProgress(wrapper, episode);
            }
            if (isLastUnreadEpisodeForSerialView(episode)) {
           		Serial serial = episode.getSerial();
           		View serialWrapperView = getSerialView(serial);
                if (serialWrapperView != null) {
                	updateProgress(serialWrapperView, episode);
                	TextView btnBuy = (TextView) serialWrapperView.findViewById(R.id.btn_buyForReal);
            		// Puts "Episode №N" in front of the episode's current button text.
            		btnBuy.setText(String.format("%s №%d %s", getString(R.string.EPISODE), episode.getEpisodeNumber(),
            				ebParamsGetter.getEpisodeButtonText(episode, EpisodeButtonHelper.getEpisodeState(episode))));                	
                }                	
            }
        }

        @Override
        public void onError(Episode episode, Episode.State curError, Exception exc) {
            
        	// A pause comes through as a PausedException and is not treated as an error, so no
        	// toast is shown and nothing is redrawn.
        	if (exc instanceof PausedException) {
        		return;
        	}
        	// A substitute exception keeps the getMessage calls below from failing on null; its
        	// message is null and is only shown in non-PUBLISH builds.
        	if (exc == null) {
        		exc = new Exception();
        	}
    		Episode _episode = episode;
    		switch (curError) {
    		case Downloading:
    			Toast.makeText(ExActivity.lastActivity, 
    					Html.fromHtml(!ExActivity.PUBLISH ? String.format("<b>%s</b> Download error: %s", 
    							_episode.getFormatedTitle(), exc.getMessage()): String.format("<b>%s</b> Download error", _episode.getFormatedTitle())), 
    					Toast.LENGTH_LONG).show();
    			break;
    		case Unpacking:
    			Toast.makeText(ExActivity.lastActivity, 
    					Html.fromHtml(!ExActivity.PUBLISH ? String.format("<b>%s</b> Unpacking error: %s", 
        						_episode.getFormatedTitle(), exc.getMessage()) : String.format("<b>%s</b> Unpacking error", _episode.getFormatedTitle())), 
        					Toast.LENGTH_LONG).show();
				break;
			case CheckingMD5:
				Toast.makeText(ExActivity.lastActivity, 
						Html.fromHtml(!ExActivity.PUBLISH ? String.format("<b>%s</b> Checking MD5 error: %s", 
            						_episode.getFormatedTitle(), exc.getMessage()) : 
            							String.format("<b>%s</b> Checking MD5 error", _episode.getFormatedTitle())), Toast.LENGTH_LONG).show();
				break;
			// Errors in any other phase return here, so they show no toast and do not redraw the
			// page.
			default:
				return;
				
    		}
            View wrapper = getWrapper(episode);
            if (wrapper != null) {
                inflateEpisodePoppup(wrapper, getOriginalEpisode(episode));
            }
            if (isLastUnreadEpisodeForSerialView(episode)) {
           		Serial serial = episode.getSerial();
           		View serialWrapperView = getSerialView(serial);
                if (serialWrapperView != null) {
                    updateProgress(serialWrapperView, episode);
                }
            }
        }
        
		// A preview maps back to the episode it belongs to; any other episode is returned as is.
		private Episode getOriginalEpisode(Episode episode) {
	    	return episode.isEpisodePreview()? ((EpisodePreview)episode).getEpisode() : episode;
		}
    };
    
    /**
     * The media must be an Episode or the cast fails; registering the same media again replaces
     * the view stored for it.
     */
    public void addObserver(View view, NarrMedia media) {
    	((Episode)media).addObserver(episodeObserver);
    	mapViewForEpisode.put(media, view);
    }
    
    public void removeObserver(NarrMedia media) {
    	((Episode)media).removeObserver(episodeObserver);
		mapViewForEpisode.remove(media);
    }
    
    /**
     * Detaches the shared observer from each tracked episode and leaves the map empty.
     */
    public void clearObservers() {
    	// iterate over a copy, removeObserver modifies the map
    	for (NarrMedia t: new ArrayList<NarrMedia>(mapViewForEpisode.keySet()) ) {
    		removeObserver(t);
    	}    	
    }

    /**
     * Scans from the end and removes each entry it visits, so cleared references are dropped along
     * the way. For example, with [A, cleared, B], the first call returns B; the next call drops
     * the cleared entry and returns A. The view returned is added to currentViews.
     */
    protected View fetchFromCache() {
        for (int n = pageCache.size() - 1; n >= 0; n--) {
            SoftReference<View> ref = pageCache.remove(n);
            View v = ref.get();
            if (v != null) {
            	currentViews.add(v);
                return v;
            }
        }
        return null;
    }

    /**
     * When the cache is full, the view goes into the last slot whose view has been collected. If
     * all three slots are still live, the view is not cached and stays in currentViews. Otherwise
     * the view is appended and leaves currentViews.
     */
    protected void addToCache(View pageView) {
        if (pageCache.size() >= MAX_SIZE) {
            for (int n = pageCache.size() - 1; n >= 0; n--) {
                SoftReference<View> ref = pageCache.get(n);
                if (ref.get() == null) {
                    currentViews.remove(pageView);
                    pageCache.set(n, new SoftReference<View>(pageView));
                    break;
                }
            }
        } else {
            currentViews.remove(pageView);
            pageCache.add(new SoftReference<View>(pageView));
        }
    }

	public Serial getSerial() {
		return serial;
	}

	public Package getPackage() {
		return pack;
	}

	/** A package's page: page 0 shows the package, the later pages its episodes. */
	public GalleryAdapter setPackage(Package pack) {
		this.pack = pack;
		return this;
	}

	/** The package page: its description and the real-money buy button, tagged with the package. */
	protected static View initPackageWrapper(View wrapper, Package pack) {
		setText(wrapper, R.id.lbl_description, pack.getDescription());
		setVisibility(wrapper, R.id.ll_serialButtons, View.GONE);
		setVisibility(wrapper, R.id.btn_getEpisode_container, View.GONE);
		setVisibility(wrapper, R.id.btn_previewEpisode_container, View.GONE);
		setVisibility(wrapper, R.id.btn_buyForNarrs_container, View.GONE);
		setVisibility(wrapper, R.id.btn_comingSoon, View.GONE);
		setVisibility(wrapper, R.id.ll_buyButtons, View.VISIBLE);
		boolean purchased = IGetObjectController.getInstance().getUser().isPackagePurchased(pack);
		setVisibility(wrapper, R.id.btn_buyForReal_container, purchased ? View.GONE : View.VISIBLE);
		setText(wrapper, R.id.btn_buyForReal, getBuyPackButtonText(pack), BufferType.SPANNABLE);
		wrapper.findViewById(R.id.btn_buyForReal).setTag(pack);
		return wrapper;
	}
    
    /**
     * A serial takes priority over a package. It gets one page per episode plus a header page
     * unless it is fake; for example, 5 episodes give 6 pages, or 5 if fake. A package always gets
     * the extra page, and with neither set the count is 0.
     */
    @Override
    public int getCount() {
        int ret = 0;
        if (serial != null) {
        	ret = serial.getEpisodes().size();
        	if (!serial.isFake()) ret++;
        } else if (pack != null) {
        	ret = pack.getEpisodes().size() + 1;
        }
        return ret;
    }
    
    /**
     * The observer calls this again with the full episode whenever the episode's state changes or
     * it fails, so it must be safe to repeat on a view that is already filled.
     */
    public abstract View inflateEpisodePoppup(View view, Episode episode);

    public abstract View inflatePackagePoppup(View view, Package serial);

    public abstract View inflateSerialPoppup(View view, Serial serial);

    @Override
    public abstract Object instantiateItem(ViewGroup container, int position);

    @Override
    public abstract void destroyItem(ViewGroup container, int position, Object object);

    public abstract Object getItem(int position);

    public abstract void setOnClickListener(View.OnClickListener onClick);

    @Override
	public void setPrimaryItem(ViewGroup container, int position, Object object) {
    	
	}

    public void setOnItemSelectedListener(OnItemSelectedListener l) {
        onItemSelectedListener = l;
    }

    /**
     * Fills an episode page: it sets up the get, buy, preview, coming-soon and serial-pack buttons
     * from purchase and payment state, then the description. The order matters, because later
     * steps read llBuyVisisbility and state as the earlier steps left them.
     */
    protected void initEpisodeWrapper(View wrapper, Episode episode) {

    	// "Free" here means already purchased or priced at zero, so a bought paid episode shows
    	// the get button and no buy row.
    	boolean isFree = true;
    	if (!IGetObjectController.getInstance().getUser().isEpisodePurchased(episode)) {
    		if (episode.getPrice() != 0) {
    			isFree = false;
    		}
    	}
    	
        TextView btnGetEpisode = (TextView) wrapper.findViewById(R.id.btn_getEpisode);
        int llBuyVisisbility = View.GONE; 
        int previewBtnVisibility = View.GONE; 
        EpisodeStates state = EpisodeButtonHelper.getEpisodeState(episode);
        // While the episode downloads, only the progress text is drawn and llBuyVisisbility stays
        // GONE, so the buy row is hidden.
        if (episode.inProgress()) {
        	Log.v("NARR8", "GALLERY!>>>> episode in progress");
        	updateProgress(wrapper, episode);
        } else {
        	if (state != EpisodeStates.COMING_SOON) {
                if (!isFree) {

                    // The narrs and real-money options are checked independently, and either one
                    // is enough to show the buy row; real money also needs IAB info on the
                    // episode.
                    if (TargetManager.isNarrsPaymentsEnabled(episode.getPrice())) {
                        llBuyVisisbility = View.VISIBLE;
                        initBtnByForNarrs(wrapper, episode);
                    }

                    if (TargetManager.isRealPaymentsEnabled() && episode.getIabInfo() != null) {
                        llBuyVisisbility = View.VISIBLE;
                        TextView btnBuyForReal = (TextView) wrapper.findViewById(R.id.btn_buyForReal);
                        btnBuyForReal.setText(ebParamsGetter.getEpisodeButtonText(episode, EpisodeStates.BUY_REAL));
                    }
                }
            }
        }
        
        // The preview button shows its own progress while the preview downloads; otherwise it
        // shows its state text followed by the preview word, and on tablets also a background for
        // that state.
        if (isShowPreview(episode)) {
        	Episode _episode = episode.getEpisodePreview();
        	previewBtnVisibility = View.VISIBLE;
        	TextView btnPreviewEpisode = (TextView) wrapper.findViewById(R.id.btn_previewEpisode);
        	if (_episode.inProgress()) {
        		updateProgress(wrapper, _episode);        	
        	} else {
        		EpisodeStates state1 = EpisodeButtonHelper.getEpisodeState(_episode);
        		if (DeviceType.TABLET.isCurrentDeviceType()) {
        			btnPreviewEpisode.setBackgroundResource(ebParamsGetter.getEpisodeButtonBg(_episode, state1));	
        		}
        		String title = String.format("%s %s", ebParamsGetter.getEpisodeButtonText(_episode, state1), getString(R.string.COMMON_PREVIEW));
        		btnPreviewEpisode.setText(title);
			}            
        }

        // The get button shows only for a free episode that is not coming soon.
        if (state != EpisodeButtonHelper.EpisodeStates.COMING_SOON) {
            if (isFree) {
                setVisibility(wrapper, R.id.btn_getEpisode_container, View.VISIBLE);
            } else {
                setVisibility(wrapper, R.id.btn_getEpisode_container, View.GONE);
            }
        } else {
        	setVisibility(wrapper, R.id.btn_getEpisode_container, View.GONE);
        }
        btnGetEpisode.setText(ebParamsGetter.getEpisodeButtonText(episode, state));
        btnGetEpisode.setTag(episode);
        setVisibility(wrapper, R.id.btn_previewEpisode_container, previewBtnVisibility);
        
        initComingSoon(wrapper, episode);
        // Layouts with a buy-buttons row toggle the whole row; other layouts toggle only the
        // real-money container, which stays hidden while real payments are off.
        if (wrapper.findViewById(R.id.ll_buyButtons) != null) {
            wrapper.findViewById(R.id.ll_buyButtons).setVisibility(llBuyVisisbility);
        } else {
            setVisibility(wrapper, R.id.btn_buyForReal_container, TargetManager.isRealPaymentsEnabled() ? llBuyVisisbility : View.GONE);
        }

        // On tablets with a visible pack button, the pack offer moves to the top container when
        // the episode is buyable for narrs with the buy row showing, or in READ state. In every
        // other case the buy row flag is forced to GONE, which hides the narrs container a few
        // lines below.
        boolean btns = initSerialPackButton(wrapper, episode, null);
        
        if (btns  && DeviceType.TABLET.isCurrentDeviceType()) {
        	if ((TargetManager.isNarrsPaymentsEnabled(episode.getPrice()) &&
        				state == EpisodeButtonHelper.EpisodeStates.BUY && llBuyVisisbility == View.VISIBLE) ||
        				state == EpisodeButtonHelper.EpisodeStates.READ) {
        			setVisibility(wrapper, R.id.btn_buySerialPack_container, View.GONE);
        			setVisibility(wrapper, R.id.btn_buySerialPack_container_top, View.VISIBLE);
        	} else llBuyVisisbility = View.GONE; 
        }
        
        setVisibility(wrapper, R.id.btn_buyForNarrs_container, TargetManager.isNarrsPaymentsEnabled(episode.getPrice()) ? llBuyVisisbility : View.GONE);
		
        wrapper.findViewById(R.id.ll_serialButtons).setVisibility(View.GONE);
        View episodeBtns = wrapper.findViewById(R.id.ll_episodeButtons);
        if (episodeBtns != null) {
        	episodeBtns.setVisibility(View.VISIBLE);
        }
        
        String desc = episode.getDescription();

		// The debug prefix treats the content's update time as seconds and multiplies it by the
		// long 1000L, so the product is computed in long; for example, 2,000,000 seconds becomes
		// 2,000,000,000 ms without int overflow. Encrypted content also gets the engine subversion
		// line.
		if (ExActivity.GOD_MODE && episode.getContent() != null) {
			if (episode.isEncrypted()) {
				Engine engine = Engine.getActualEngine(episode);
				if (episode.getContent() != null)
					desc = String.format("%s\n%s\n%s\n\n%s", DateFormat.format("yyyy-MM-dd kk:mm:ss", 
							new Date(episode.getContent().getDateUpdated() * 1000L)), 
							episode.getContent().getURL(), engine != null ? "Engine svers = " + engine.getSubversion() : "", desc);
			} else {
				desc = String.format("%s\n%s\n\n%s", DateFormat.format("yyyy-MM-dd kk:mm:ss", 
						new Date(episode.getContent().getDateUpdated() * 1000L)), episode.getContent().getURL(), desc);
			}            
		}

		((TextView) wrapper.findViewById(R.id.lbl_description)).setText(desc);
		if (wrapper.findViewById(R.id.lbl_descTitle) != null)
			((TextView) wrapper.findViewById(R.id.lbl_descTitle)).setText(R.string.EPISODE_ABOUT);		
    }
    
	/**
	 * Text, tag and enabled state come from the shared getter, and the button is visible only in
	 * COMING_SOON. Layouts without the button are left unchanged.
	 */
	protected static void initComingSoon(View wrapper, Episode episode) {
		TextView btnComingSoon = (TextView) wrapper.findViewById(R.id.btn_comingSoon);
		EpisodeStates state = EpisodeButtonHelper.getEpisodeState(episode);
		int visible = state == EpisodeButtonHelper.EpisodeStates.COMING_SOON ? View.VISIBLE : View.GONE;
		if (btnComingSoon != null) {
			btnComingSoon.setText(ebParamsGetter.getEpisodeButtonText(episode, state));
			btnComingSoon.setTag(episode);
			btnComingSoon.setEnabled(ebParamsGetter.isEpisodeButtonEnabled(episode, state));
			setVisibility(wrapper, R.id.btn_comingSoon, visible);
		}
	}
	
	/**
	 * For a serial the button is always disabled and is visible only while the status is
	 * ComingSoon.
	 */
	protected static void initComingSoon(View wrapper, Serial serial) {
		TextView btnComingSoon = (TextView) wrapper.findViewById(R.id.btn_comingSoon);
		int visible = serial.getStatus() == Status.ComingSoon ? View.VISIBLE : View.GONE;
		if (btnComingSoon != null) {
			btnComingSoon.setText(serial.getStatus() == Status.Published ? R.string.SERIAL_GO_READ : R.string.COMMON_CS);
			btnComingSoon.setTag(serial);
			btnComingSoon.setEnabled(false);
			setVisibility(wrapper, R.id.btn_comingSoon, visible);
		}
	}
	
	/**
	 * Phones show the label in upper case. When a signed-in user's balance is below the price, a
	 * second line with the free-narrs word is added. The first line is struck through and the span
	 * from the newline to the end is coloured white; for example, a 6-character label gives a
	 * strike over 0–6 and white from 6 to the end.
	 */
	private static void initBtnByForNarrs(View wrapper, Episode episode) {
    	if (DeviceType.PHONE.isCurrentDeviceType()) {	
        	TextView btnBuyNarrs = (TextView) wrapper.findViewById(R.id.btn_buyForNarrs);
        	String tmp = ebParamsGetter.getEpisodeButtonText(episode, EpisodeButtonHelper.EpisodeStates.BUY_NARRS).toUpperCase();
        	if (ExActivity.AUTHORIZED && IGetObjectController.getInstance().getUser().getBalance() < episode.getPrice()) {	        
        		btnBuyNarrs.setText(tmp + "\n" + getString(R.string.FREE_NARRS).toUpperCase(), BufferType.SPANNABLE);
        		Spannable cont = (Spannable)btnBuyNarrs.getText();
        		cont.setSpan(new StrikethroughSpan(), 0, tmp.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        		cont.setSpan(new ForegroundColorSpan(Color.WHITE), tmp.length(), btnBuyNarrs.getText().length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        	} else {
        		btnBuyNarrs.setText(tmp, BufferType.SPANNABLE);
        	}
    	} else {
        	TextView btnBuyNarrs = (TextView) wrapper.findViewById(R.id.btn_buyForNarrs);
        	String tmp = ebParamsGetter.getEpisodeButtonText(episode, EpisodeButtonHelper.EpisodeStates.BUY_NARRS);
        	if (ExActivity.AUTHORIZED && IGetObjectController.getInstance().getUser().getBalance() < episode.getPrice()) {
        		// Text scale is a lasting property of the view, so the branch for a sufficient
        		// balance sets it back to 1.
        		if (isShowPreview(episode))
        			btnBuyNarrs.setTextScaleX(0.9f);
        		btnBuyNarrs.setText(tmp + "\n" + getString(R.string.FREE_NARRS), BufferType.SPANNABLE);
        		Spannable cont = (Spannable)btnBuyNarrs.getText();
        		cont.setSpan(new StrikethroughSpan(), 0, tmp.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        		cont.setSpan(new ForegroundColorSpan(Color.WHITE), tmp.length(), btnBuyNarrs.getText().length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        	} else {
        		btnBuyNarrs.setTextScaleX(1f);
        		btnBuyNarrs.setText(tmp, BufferType.SPANNABLE);
        	}
    	}
	}

	/**
	 * A preview shows only if the episode has one and it is not free, or in GOD_MODE; for example,
	 * a purchased episode with a preview hides the preview unless GOD_MODE is on.
	 */
	protected static boolean isShowPreview(Episode episode) {        	
    	boolean isFree = true;
    	if (!IGetObjectController.getInstance().getUser().isEpisodePurchased(episode)) {
    		if (episode.getPrice() != 0) {
    			isFree = false;
    		}
    	}
		
    	boolean isShowPreview = !(episode.getEpisodePreview() == null
    			                    || (isFree && !ExActivity.GOD_MODE));
		return isShowPreview;
	}
	
    /**
     * Fills the serial header page. With real payments on, IAB info present but not active, and
     * subscriptions allowed, the get button is hidden. The buy row then shows, with the read or
     * coming-soon word on the real-money button and the monthly subscription price on the narrs
     * button.
     */
    protected static void initSerialWrapper(View wrapper, Serial serial) {
		TextView btnGetEpisode = (TextView) wrapper.findViewById(R.id.btn_getEpisode);
		int buttonTextId = (serial.getStatus() == Status.Published ? R.string.SERIAL_GO_READ : R.string.COMMON_CS);
		
		int subsBtnVisibility = View.VISIBLE;
		int llBuyVisisbility = View.GONE;
        if (TargetManager.isRealPaymentsEnabled() && serial.getIabInfo() != null && !serial.getIabInfo().isActive() && Constants.ALLOW_SUBS) {
        	subsBtnVisibility = View.GONE;        			
        	llBuyVisisbility = View.VISIBLE;
			setText(wrapper, R.id.btn_buyForReal, buttonTextId);			
			String price = String.format(getString(R.string.IAB_SUBSCR_FOR_MONTH), serial.getIabInfo().getPriceString()); 
			setText(wrapper, R.id.btn_buyForNarrs, price);
		}
		
		if (btnGetEpisode != null) {
			btnGetEpisode.setTag(serial);
			btnGetEpisode.setText(buttonTextId);
			btnGetEpisode.setEnabled(true);
		}
		setVisibility(wrapper, R.id.btn_getEpisode_container, subsBtnVisibility);
		
		if (wrapper.findViewById(R.id.ll_buyButtons) != null) {
			wrapper.findViewById(R.id.ll_buyButtons).setVisibility(llBuyVisisbility);
		} else {
			setVisibility(wrapper, R.id.btn_buyForReal_container, llBuyVisisbility);
			setVisibility(wrapper, R.id.btn_buyForNarrs_container, llBuyVisisbility);							
		}
		
		// The top pack container is hidden before initSerialPackButton runs, and that method only
		// ever shows the lower one for a serial.
		setVisibility(wrapper, R.id.btn_buySerialPack_container_top, View.GONE);
		initSerialPackButton(wrapper, serial);
		
		setVisibility(wrapper, R.id.btn_previewEpisode_container, View.GONE);
		setVisibility(wrapper, R.id.ll_serialButtons, View.VISIBLE);
		setVisibility(wrapper, R.id.ll_episodeButtons, View.GONE);

		String content = serial.getDescription();
		setText(wrapper, R.id.lbl_description, content);
		if (wrapper.findViewById(R.id.btn_subscribe) != null) {
			TextView lbl;
			// The subscribe id may point at a label or at a group whose first child is the label.
			if (wrapper.findViewById(R.id.btn_subscribe) instanceof TextView) {			
				lbl = (TextView) wrapper.findViewById(R.id.btn_subscribe);
			} else {
				lbl = (TextView) ((ViewGroup)wrapper.findViewById(R.id.btn_subscribe)).getChildAt(0); 
			}
			lbl.setText(serial.isSubscribed() ? R.string.COMMON_UNSUBSCRIBE : R.string.COMMON_SUBSCRIBE);
			lbl.setSelected(serial.isSubscribed());
		}
    }
	
	/**
	 * Both pack containers start hidden. A pack offer is considered only for non-VIP users when
	 * packs are allowed and the serial is not fake. The result is true whenever a package exists,
	 * even when it was purchased and its container stays hidden; the narrs container is then
	 * hidden too.
	 */
	protected static boolean initSerialPackButton(View wrapper, Serial serial) {
		boolean ret = false;
		setVisibility(wrapper, R.id.btn_buySerialPack_container, View.GONE);
		setVisibility(wrapper, R.id.btn_buySerialPack_container_top, View.GONE);
        if (!IGetObjectController.getInstance().getUser().isVIP() && Constants.ALLOW_PACKS && !serial.isFake()) {
        	Package pack = CatalogData.getSerialPackage(serial);
        	if (pack != null) {
        		boolean purchased = IGetObjectController.getInstance().getUser().isPackagePurchased(pack);
        		setVisibility(wrapper, R.id.btn_buySerialPack_container, purchased ? View.GONE : View.VISIBLE);
        		setVisibility(wrapper, R.id.btn_buyForNarrs_container, View.GONE);
        		CharSequence text = getBuyPackButtonText(pack);
        		setText(wrapper, R.id.btn_buySerialPack_top, text, BufferType.SPANNABLE);             		
        		setText(wrapper, R.id.btn_buySerialPack, text, BufferType.SPANNABLE);
        		if (wrapper.findViewById(R.id.btn_buySerialPack) != null)
        			wrapper.findViewById(R.id.btn_buySerialPack).setTag(pack);
        		ret = true;
        	}
        }
        return ret;		
	}
	    
    /**
     * Needs a paid, unpurchased episode of a real serial, a non-VIP user and packs allowed. If no
     * package is passed, it is looked up by the serial id. Unlike the serial version, this returns
     * true only when the pack button is actually visible, and it tags both the lower and the top
     * button with the package.
     */
    protected static boolean initSerialPackButton(View wrapper, Episode episode, Package pack) {
    	boolean ret = false;
		setVisibility(wrapper, R.id.btn_buySerialPack_container, View.GONE);
		setVisibility(wrapper, R.id.btn_buySerialPack_container_top, View.GONE);
		if (!episode.isFree() && !IGetObjectController.getInstance().getUser().isEpisodePurchased(episode) && !IGetObjectController.getInstance().getUser().isVIP() 
				&& Constants.ALLOW_PACKS && episode.getSerial() != null && !episode.getSerial().isFake()) {						
			if (pack == null) {
				pack = CatalogData.getSerialPackage(episode.getSerialId());
			}
			if (pack != null) {
				int visibility = IGetObjectController.getInstance().getUser().isPackagePurchased(pack) ? View.GONE : View.VISIBLE;
				setVisibility(wrapper, R.id.btn_buySerialPack_container, visibility);
				CharSequence text = getBuyPackButtonText(pack);
				setText(wrapper, R.id.btn_buySerialPack, text, BufferType.SPANNABLE);
				setText(wrapper, R.id.btn_buySerialPack_top, text, BufferType.SPANNABLE);
				if (wrapper.findViewById(R.id.btn_buySerialPack) != null)
        			wrapper.findViewById(R.id.btn_buySerialPack).setTag(pack);
				if (wrapper.findViewById(R.id.btn_buySerialPack_top) != null)
					wrapper.findViewById(R.id.btn_buySerialPack_top).setTag(pack);
				ret = visibility != View.GONE;
				
			}
		} 
		return ret;
    }
    
	/**
	 * The first line is the localised price. A positive discount adds a second line, for example a
	 * discount of 20 passes "20%" into the discount string. The spans cover only that second line,
	 * from just after the newline to the end, and make it coloured, bold and 1.2 times larger. On
	 * phones in the FULL and SERIAL app types it uses a different colour and upper case.
	 */
	protected static CharSequence getBuyPackButtonText(Package pack) {
		String text = String.format(getString(R.string.BUY_SERIAL_FOR_MONEY), pack.getIabInfo().getPriceString());
		CharSequence csq = text;
		if (pack.getDiscount() > 0) {
			text = text.concat("\n");
			int startSpan = text.length();
			text = text.concat(String.format(getString(R.string.COMMON_DISCOUNT_VALUE), String.valueOf(pack.getDiscount()).concat("%")));
			int endSpan = text.length();
			int color = ExActivity.lastActivity.getResources().getColor(R.color.titleYellowOnRed); 
			if (Constants.isCurrentAppType(AppType.FULL, AppType.SERIAL) && DeviceType.PHONE.isCurrentDeviceType()) {
				color = ExActivity.lastActivity.getResources().getColor(R.color.titleRedDark);
				text = text.toUpperCase();
			} 				

			SpannableStringBuilder sb = new SpannableStringBuilder(text);
			csq = sb;
			sb.setSpan(new ForegroundColorSpan(color), startSpan, endSpan, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			sb.setSpan(new StyleSpan(Typeface.BOLD), startSpan, endSpan, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			sb.setSpan(new RelativeSizeSpan(1.2f), startSpan, endSpan, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);												
		}
		return csq;
	}
    
    /**
     * Previews update the preview button, and all other episodes update the get button. The
     * button's current measured size is pinned as its minimum first, so the changing progress text
     * cannot shrink it.
     */
    protected void updateProgress(View wrapper, Episode episode) {
    	Log.d("NARR8", "GALLERY!>>>>  update progress");
        TextView btnGetEpisode = (TextView) wrapper.findViewById(!episode.isEpisodePreview() ? R.id.btn_getEpisode : R.id.btn_previewEpisode);
		btnGetEpisode.setMinimumHeight(btnGetEpisode.getMeasuredHeight());
		btnGetEpisode.setMinimumWidth(btnGetEpisode.getMeasuredWidth());
        EpisodeStates state = EpisodeButtonHelper.getEpisodeState(episode);
		btnGetEpisode.setText(ebParamsGetter.getEpisodeButtonText(episode, state));
    } 
    
    /**
     * Views currently handed out by the adapter: fetchFromCache adds to it, addToCache removes
     * from it, and getSerialView and notifyDataSetInvalidated read it.
     */
    public List<View> currentViews = new ArrayList<View>();
    
    /**
     * Works on a copy because the loop removes detached views from currentViews, and destroy and
     * instantiate can change it too. Each attached view must carry its Integer position as its
     * tag. It is destroyed and rebuilt at that position only while the position is still below
     * getCount; for example, tag 5 with a new count of 5 is destroyed and not rebuilt.
     */
    public void notifyDataSetInvalidated() {
    	List<View> collection = new ArrayList<View>(currentViews);
    	for (View view : collection) {
    		ViewGroup vg = (ViewGroup) view.getParent();
    		if (vg == null) {
    			currentViews.remove(view);
    			continue;
    		}
			destroyItem(vg, 0, view);
			if ((Integer) view.getTag() < getCount()) {
				instantiateItem(vg, (Integer) view.getTag());
			}
		}
    }
    
    
    protected static String getString(int resId) {
    	return ExActivity.lastActivity.getString(resId);
    }
    
    /**
     * Returns the dimension in whole pixels, using getDimensionPixelOffset.
     */
    public static int getDimen(int resId) {
    	return ExActivity.lastActivity.getResources().getDimensionPixelOffset(resId);
    }
    
    /**
     * Binds the rating widgets to one RateUpdateListener and draws the current rating at once. The
     * rate button then opens a dialog that reports back to the same listener, so the widgets
     * refresh after a vote.
     */
    public View inflateNarr8Popup(final View inView, final NarrMedia item) {

        final RateUpdateListener rateUpdater = new RateUpdateListener(item, 
        		inView.findViewById(R.id.btn_rate), inView.findViewById(R.id.btn_rate_container), 
        		(TextView) inView.findViewById(R.id.lbl_votes), (TextView) inView.findViewById(R.id.rate_value),
        		(RatingBar) inView.findViewById(R.id.rb_episode));   
        rateUpdater.onRateUpdate();
        
        inView.findViewById(R.id.btn_rate).setOnClickListener(new View.OnClickListener() {

            private ActionsWrapper actions = new ActionsWrapper();
            @Override
            public void onClick(View clickedView) {

                actions.showRateDialog(inView, item, rateUpdater);
            }

        });

        setText(inView, R.id.lbl_title, item.getName());
        return inView;
    } 
    
    /**
     * Page 0 hides "previous" and labels "next" as the first episode, page 1 labels "previous" as
     * the serial or package page, and the last page hides "next". With a count of 1, page 0 is
     * both first and last.
     */
    protected void initializeBtnPrevNextEpisode(View inView, int position) {
		if (position == getCount() - 1) {//if selected last item
			setVisibility(inView, R.id.btn_nextEpisode, View.INVISIBLE);				
		} 

		if (position == 1) {
			setText(inView, R.id.btn_prevEpisode_content, serial != null ? inView.getResources().getString(R.string.SERIAL_ABOUT) 
					: inView.getResources().getString(R.string.PACKAGE));
		}
				
		if (position == 0) {
			setVisibility(inView, R.id.btn_prevEpisode, View.INVISIBLE);
			setText(inView, R.id.btn_nextEpisode_content, inView.getResources().getString(R.string.EPISODE_FIRST));
		}	
    }
    
    /**
     * Restores the default arrow visibility and labels, because a cached view can come back at a
     * position that needs the defaults.
     */
    protected void onDestroyBtnPrevNextEpisode(View view) {
		setVisibility(view, R.id.btn_nextEpisode, View.VISIBLE);
		setVisibility(view, R.id.btn_prevEpisode, View.VISIBLE);
		setText(view, R.id.btn_prevEpisode_content, view.getResources().getString(R.string.EPISODE_PREV));
		setText(view, R.id.btn_nextEpisode_content, view.getResources().getString(R.string.EPISODE_NEXT));
    }
    
    /**
     * Does nothing on package pages, where serial is null.
     */
    public void updateSubscribtion(View inView) {
    	if (serial != null) {
			setText(inView, R.id.btn_subscribe, serial.isSubscribed() ? getString(R.string.COMMON_UNSUBSCRIBE) : getString(R.string.COMMON_SUBSCRIBE));
			setSelected(inView, R.id.btn_subscribe, serial.isSubscribed());
    	}
    }
    
    /**
     * Counts the buttons that take space (VISIBLE or INVISIBLE) and compares them with a target of
     * 2 slots on tablets or 1 on phones. Surplus INVISIBLE placeholders become GONE, and missing
     * slots are filled by turning GONE buttons INVISIBLE. For example, on a tablet with [VISIBLE,
     * GONE, GONE], the count is 1 − 2 = −1, so the first GONE button becomes INVISIBLE. Phones
     * with no buttons taking space are left as they are.
     */
    protected void correctButtonsVisibility(View inView, Integer... resources) {
    	int count = 0;
    	for (Integer btnRes : resources) {
			int visibility = getVisibility(inView, btnRes);
			if (visibility == View.VISIBLE || visibility == View.INVISIBLE) {
				count++;
			}
    	}
    	if (DeviceType.PHONE.isCurrentDeviceType() && count == 0) return;
    	count -= DeviceType.TABLET.isCurrentDeviceType() ? 2 : 1; //keep two slots on tablets, one on phones
    	for (Integer btnRes : resources) {
    		if (count > 0 && getVisibility(inView, btnRes) == View.INVISIBLE) {
    			setVisibility(inView, btnRes, View.GONE);	    			
    			--count;
    		} 
    		if (count < 0 && getVisibility(inView, btnRes) == View.GONE) {
    			setVisibility(inView, btnRes, View.INVISIBLE);
    			++count;
    		}
    	}
    }

	/**
	 * Progress bars are hidden, and every other child is shown and enabled. The loop stops at the
	 * first id not found, so any ids after it are not reset.
	 */
	protected void resetContainers(View view, Integer... ids) {
		for (Integer id : ids) {
			ViewGroup container = (ViewGroup) view.findViewById(id);
			if (container == null) break;
			for (int i = 0; i < container.getChildCount(); ++i) {
				if (container.getChildAt(i) instanceof ProgressBar) {
					container.getChildAt(i).setVisibility(View.INVISIBLE);
				} else {
					container.getChildAt(i).setVisibility(View.VISIBLE);
					container.getChildAt(i).setEnabled(true);
				}
			}
		}
	}
    
    /**
     * These helpers ignore a null parent or a missing id, so one call works on layouts that lack
     * some of the views.
     */
    protected static void setVisibility(View parentView, int btnResId, int visibility) {
    	if (parentView != null) {
    		View btn = parentView.findViewById(btnResId);
    		if (btn != null) {    		
    			btn.setVisibility(visibility);
    		}
    	}
    }

    /**
     * A missing parent or view is reported as GONE, which correctButtonsVisibility counts as
     * taking no space.
     */
    public static int getVisibility(View parentView, int btnResId) {
    	int visibility = View.GONE;
    	if (parentView != null) {
    		View btn = parentView.findViewById(btnResId);
    		if (btn != null) {
    			visibility = btn.getVisibility();
    		}
    	}
    	return visibility;
    }
    
    /**
     * Views that are not TextViews are left unchanged.
     */
    protected static void setText(View parentView, int btnResId, CharSequence text) {
    	if (parentView != null) {
    		View btn = parentView.findViewById(btnResId);
    		if (btn != null && btn instanceof TextView) {    		
    			((TextView)btn).setText(text);
    		}
    	}
    }
    
    protected static void setText(View parentView, int btnResId, CharSequence text, BufferType type) {
    	if (parentView != null) {
    		View btn = parentView.findViewById(btnResId);
    		if (btn != null && btn instanceof TextView) {    		
    			((TextView)btn).setText(text, type);
    		}
    	}
    }
    
    protected static void setText(View parentView, int btnResId, int resId) {
    	if (parentView != null) {
    		View btn = parentView.findViewById(btnResId);
    		if (btn != null && btn instanceof TextView) {    		
    			((TextView)btn).setText(resId);
    		}
    	}
    }
        
    protected static void setSelected(View parentView, int btnResId, boolean selected) {
    	if (parentView != null) {
    		View btn = parentView.findViewById(btnResId);
    		if (btn != null) {    		
    			btn.setSelected(selected);
    		}
    	}
    }
}
