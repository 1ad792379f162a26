/*
 * Shows one serial or package as a swipeable gallery of pages (the container itself, then its
 * episodes) and turns taps on those pages into subscribe, share, buy, play, delete and navigation
 * actions. setCurrentItem must run before onStart: it stores the item and start page and builds
 * the adapter with this fragment's click and selection listeners, and onStart then binds that
 * adapter to the pager found in onViewCreated. Each page change updates the adapter's observers,
 * logs statistics, refreshes a fading page-number label and may drive a one-time swipe tutorial
 * popup. gallerySelectedIndex and skipGallerySelectedIndexTo are shared between the click handler
 * and the selection listener so that jumps made in code log no popup event. Static helpers reach
 * the live instance through GlobalMode.FRAGMENT_SERIAL, and onStop detaches episode observers and
 * closes the tutorial.
 */
package me.narr8.android.fragments_v2;

import static me.narr8.extended.classes.ExActivity.FIRST_START;
import static me.narr8.extended.classes.ExActivity.lastActivity;
import static me.narr8.statistic.StatReferers.REFERER_ID;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.webkit.WebChromeClient;
import android.widget.AdapterView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.google.android.gms.plus.PlusShare;

import java.util.ArrayList;

import me.narr8.adapters.GalleryAdapter;
import me.narr8.android.TargetManager;
import me.narr8.android.catalog.CatalogUtils;
import me.narr8.android.dev.R;
import me.narr8.android.fragment.GlobalMode;
import me.narr8.dialogs.DialogMedia;
import me.narr8.dialogs.DialogWeb;
import me.narr8.extended.classes.ExActivity;
import me.narr8.extended.views.AutoResizeExTextView;
import me.narr8.extended.views.viewpager.PageContainer;
import me.narr8.http.AsyncHttpRequest;
import me.narr8.models.Episode;
import me.narr8.models.NarrMedia;
import me.narr8.models.Serial;
import me.narr8.social.vk.VkApp;
import me.narr8.statistic.GoogleStatUtils;
import me.narr8.statistic.Narr8Stat;
import me.narr8.statistic.StatActions;
import me.narr8.statistic.StatActionsVirality;
import me.narr8.statistic.StatReferers;
import me.narr8.utils.Constants;
import me.narr8.utils.Constants.AppType;
import me.narr8.utils.FacebookController;
import me.narr8.utils.IGetObjectController;
import me.narr8.utils.LoadingListener;
import me.narr8.utils.Log;
import me.narr8.utils.Narr8Utils;
import me.narr8.utils.PopupHelper;
import me.narr8.utils.SyncDelayedTask;
import me.narr8.utils.Utils;

import org.json.JSONObject;

/**
 * Fragment registered under GlobalMode.FRAGMENT_SERIAL; its content comes from setCurrentItem, not
 * from arguments or saved state.
 */
public class SerialFragment extends    ExFragment {	

	/**
	 * Pager looked up in initializeStartState; null until the view exists.
	 */
	protected PageContainer         gallery_serial; 	
    /**
     * Chosen by IGetObjectController for the current item; stays null until setCurrentItem runs,
     * and onStart leaves the screen if it is still null.
     */
    protected GalleryAdapter       serialAdapter;   
 	private DialogWeb              dialogWeb;       
    /**
     * Container whose pages are shown; it is also handed to the pager and supplies the episode
     * list that notifyPageChanged counts.
     */
    private NarrMedia                      item;
    /**
     * Page to select in onStart; a caller's -1 is stored as 0, and the episode click path
     * overwrites it with the current page before delegating.
     */
    private int                        position;
    /**
     * Created lazily, only on phones, by the selection callbacks; onStop closes its popup.
     */
    private SwipeTutorial          swipeTutorial;    
    
    @Override    
	public int     getLayoutId()
    {    	
    	return R.layout.dialog_serial;    	
    }
	
	@Override
	public GlobalMode getMode() {
		return GlobalMode.FRAGMENT_SERIAL;
	}	
	
	@Override
	public int getMenuId() {
		return 0;
	}	
	
	@Override
	public String getTitleString(Context context) {
		
	    // In the kids app types the title names the kind of page now shown, while every other app
	    // type always uses the item's name.
	    if (Constants.isCurrentAppType(AppType.KIDS_RIPOL, 
				AppType.KIDS_DISNEY, 
				AppType.KIDS_RIPOL_LISTEN)) {
			
		String result;
		
				// The current page's class picks the title: Package gives a string resource,
				// Serial gives one of two fixed literals depending on whether the app is
				// KIDS_DISNEY, and any other non-null page gives the EPISODE string.
				if (gallery_serial!=null && gallery_serial.getAdapter().getItem(gallery_serial.getCurrentItemPosition()) != null) {
					if (gallery_serial.getAdapter().getItem(gallery_serial.getCurrentItemPosition()) instanceof me.narr8.models.Package) {
						result = getString(R.string.PACKAGE);
					} else if  (gallery_serial.getAdapter().getItem(gallery_serial.getCurrentItemPosition()) instanceof Serial) {
					
				if (AppType.KIDS_DISNEY.isCurrentAppType()) {
					result = "Сериал";
				} else {
					result = "Сборник";	
				}	
					} else {
						result = lastActivity.getString(R.string.EPISODE);	
					}
				} else if (item!=null) {
					result = item.getName();
				} else {
					result = context.getString(R.string.COMMON_BACK);
				}

				return result;
				
		} else {

			String result;
			
				if (item!=null) {
					result = item.getName();
				} else {
					result = context.getString(R.string.COMMON_BACK);
				}
			
	    	return result;
	    }	
	}
	
	
    @Override
	public void onViewCreated(View v, Bundle savedStateInstance) 
	{         
		super.onViewCreated(v, savedStateInstance);

		// Must run before onStart, because onStart and notifyPageChanged use the pager and fade
		// task this assigns.
		initializeStartState();

		// Only the back image in the title bar is routed to this fragment's onClick.
		initializeListeners(v, 
							new int[]{
									  R.id.img_back_title},
									  this);
	}


	@Override
	public void onClick(View v) 
	{
		int id = v.getId();
		if (id == R.id.img_back_title) {
			// The back image hands control to the activity's back handling; every other id goes to
			// the ExFragment handler.
			lastActivity.onBackPressed();
	    } else super.onClick(v);
	}
	
        
    @Override	
    public void onStart() 
    { 
    	super.onStart();
	
    	// setCurrentItem was never called, so instead of an empty gallery the global mode switches
    	// to the featured catalog.
    	if (serialAdapter==null) {
	   		Log.w("NARR8_FRAGMENT","error: serial adapter == null");
	   		GlobalMode.setMode(GlobalMode.CATALOG_FEATURED);
    	} else {

    			// The adapter, container and page listener are set before setSelection, so the
    			// selection already reaches this fragment's page listener.
    			gallery_serial.setAdapter(serialAdapter);
    			gallery_serial.setItemsContainer(item);
    			gallery_serial.setPageSelectedExtraListener(onSerialGalleryPageSelected);
    			gallery_serial.setSelection(position);
    				// Page 0 is pushed through onPageSelected by hand, so the first page gets the
    				// same title, statistics and label handling as any other start page.
    				if (position==0) {
    					gallery_serial.onPageSelected(0);
    				}
    	}
    }  
    

            		
    @Override
	public void onPause() 
    {    	    	
    	super.onPause();   
    }
        
        
    @Override
    public void onStop() {    	
    	super.onStop();    	

    	// Removes the adapter's observer for every episode of whichever serial or package the
    	// adapter holds.
    	if (serialAdapter!=null) {
    		if (serialAdapter.getSerial()!=null)
    		for (Episode ep: serialAdapter.getSerial().getEpisodes())
    			serialAdapter.removeObserver(ep);
    		
    		if (serialAdapter.getPackage()!=null)
        	for (Episode ep: serialAdapter.getPackage().getEpisodes())
        		serialAdapter.removeObserver(ep);
    	}
    	
    	// Closes the tutorial popup so it does not stay on screen after the fragment stops.
    	if (swipeTutorial!=null) {
    		swipeTutorial.dismiss();
    	}
    } 
	
	
	/**
	 * Must be called before onStart; for example item_position -1 yields page 0 and 3 yields page
	 * 3. A new adapter is fetched on every call, and both listeners are attached to it.
	 */
	public void   setCurrentItem(NarrMedia foundItem, int item_position) {
			item = foundItem;
			position = item_position == -1 ? 0 : item_position;			
			serialAdapter = IGetObjectController.getInstance().getGalleryAdapter(foundItem);
			serialAdapter.setOnClickListener(onEpisodeViewRawClick);
			serialAdapter.setOnItemSelectedListener(onSerialGalleryItemSelected);
	}
	    
    
	private   void  	initializeStartState() 
	{  				

		gallery_serial = (PageContainer)findViewById(R.id.gv_serial_pager);

		// Fade cycle for the page-number label: the task fires after a 1000 ms delay and posts to
		// the UI thread a 500 ms fade from 1.0 to 0.001 alpha. The start callback tags the label
		// and the end callback hides it only if that tag is still set, so when notifyPageChanged
		// clears the tag first, the new number stays visible.
		fadeNumberTask = new SyncDelayedTask(new Runnable() {
			
			Runnable  task = new Runnable() {
				
				public void run() {
					
					try {
						Animation anim = new AlphaAnimation(1.0f,0.001f);	    				
		    				anim.setAnimationListener(listener);
		    				anim.setDuration(500);
		    			// Any exception, for instance when the label is absent and findViewById
		    			// returns null, is caught and that fade is skipped.
		    			findViewById(R.id.lbl_pageNumber).startAnimation(anim);
		    			
					} catch (Exception e) {}
					
				}
			};
			
			Animation.AnimationListener listener = 
					new Animation.AnimationListener() {

				@Override
				public void onAnimationEnd(Animation animation) {
				
					findViewById(R.id.lbl_pageNumber).clearAnimation();
						if (findViewById(R.id.lbl_pageNumber).getTag()!=null)
						findViewById(R.id.lbl_pageNumber).setVisibility(View.GONE);
				}

				@Override
				public void onAnimationRepeat(Animation animation) {}

				@Override
				public void onAnimationStart(Animation animation) {
					findViewById(R.id.lbl_pageNumber).setTag(true);
				}
				
			};
			
			public void run() {
				// The animation is always started through the last activity's UI thread rather
				// than from the thread running the delayed task.
				lastActivity.runOnUiThread(task);
			}
		}, 1000);
		
		
		// Only an auto-resizing label gets bounds, with its text size kept between the medium and
		// giant dimensions.
		if (findViewById(R.id.lbl_pageNumber)!=null)
			if (findViewById(R.id.lbl_pageNumber) instanceof AutoResizeExTextView) {
			
				AutoResizeExTextView lbl = (AutoResizeExTextView)findViewById(R.id.lbl_pageNumber);
        			lbl.setMaxTextSize(getResources().getDimensionPixelSize(R.dimen.textSize_giant));
        			lbl.setMinTextSize(getResources().getDimensionPixelSize(R.dimen.textSize_medium));	        			
        		}
	}		
	
	/**
	 * Varargs helpers that build the key and value arrays passed to Narr8Stat.addEvent; each
	 * returns the varargs array it was given.
	 */
	public static Object[] toObjArr(Object...objects) {
		return objects;
	}
	
	public static String[] toStrArr(String...strings) {
		return strings;
	}
	
	/**
	 * Hook for subclasses: SwipeTutorial.run shows the popup only while this returns true.
	 */
	protected boolean swipeTutorialAvailable() {
		return true;
	}

	/**
	 * Built by an overridable method during field initialization, so a subclass override runs
	 * before that subclass's own fields are assigned.
	 */
	public CatalogUtils.OnWAbstractItemActionListener      onBookAction =
 									  	getBookAction();
	/**
	 * Dispatches first on the type of the clicked item (Serial or Episode) and then on the view
	 * id; a null view or item, or any other type, is ignored.
	 */
	protected   CatalogUtils.OnWAbstractItemActionListener  getBookAction() 
		{
			CatalogUtils.OnWAbstractItemActionListener bookAction =
				new CatalogUtils.OnWAbstractItemActionListener() {						
						@Override
					public void onItemAction(Object view, Object item) {
						
						if (view!=null && item!=null) {
							
							final View   v    = (View)view;												
					
							if (item instanceof Serial) {
							
								 final Serial        serial = (Serial)item;
	  														
							  int id = v.getId();
							  // Subscribe toggle: onPreAction disables the button and the response
							  // re-enables it whatever the result. Only on success do the selected
							  // state and label follow serial.isSubscribed(), the current page is
							  // refreshed and the catalog's subscription list is told to update.
							  if (id == R.id.btn_subscribe) {									
									Narr8Utils.toggleSerialSubscribe(serial, null, new AsyncHttpRequest.HttpJSONResponseWithPreAction(){
									@Override
									public void onResponse(boolean succesfull, JSONObject json) {
										v.setEnabled(true);
										
										if (succesfull) {
																																				
											v.setSelected(serial.isSubscribed());
											// The label is either the button's btn_subscribe_text
											// child or, when there is none, the button itself cast
											// to a TextView.
											View subscribe = v.findViewById(R.id.btn_subscribe_text);
											if (subscribe==null)
											subscribe = v;
											((TextView)subscribe).setText(serial.isSubscribed() ? R.string.COMMON_UNSUBSCRIBE : R.string.COMMON_SUBSCRIBE);
											if (gallery_serial!=null && gallery_serial.getAdapter()!=null && gallery_serial.getCurrentView()!=null)
											gallery_serial.getAdapter().updateSubscribtion(gallery_serial.getCurrentView());
											
											GlobalMode.getCatalog().interfaceController.onMySubscriptionsDataUpdate();	
										}
									}
									@Override
									public void onPreAction() {
										v.setEnabled(false);
									}});									
						} else if (id == R.id.btn_ep_like_fb) {											
								FacebookController.getInstance()
									.shareFb(Utils.getShareLink(serial), new LoadingListener(lastActivity));	
						} else if (id == R.id.btn_ep_like_vk) {
								VkApp.shareVk(Utils.getShareLink(serial), new LoadingListener(lastActivity));
						} else if (id == R.id.btn_ep_like_tw) {			
								ExActivity.shareTweet(Utils.getShareLink(serial), new LoadingListener(lastActivity));
						} else if (id == R.id.btn_ep_like_gplus) {
								Intent shareIntent = new PlusShare.Builder(lastActivity)
													    .setType("text/plain")
													    .setContentUrl(Uri.parse(Utils.getShareLink(serial)))
													    .getIntent();

								lastActivity.startActivityForResult(shareIntent, 0);																			
							} else if (id == R.id.btn_buyForNarrs && serial.getIabInfo()!=null) {
								IGetObjectController.getInstance().getActionsWrapper().showSubscribeDialog(serial);
							}
							} else
							if (item instanceof Episode) {
								Episode ep = (Episode)item;
								int id = v.getId();
								// Three ids share the buy dialog with the final flag false, while
								// btn_buyForReal passes whether real payments are enabled.
								if (id == R.id.btn_getEpisode || id == R.id.btn_dialog_get_episode || id == R.id.btn_buyForNarrs) {									
									IGetObjectController.getInstance().getActionsWrapper().showBuyDialog(	lastActivity.getString(R.string.COMMON_SURE), ep, v, false);
								} else if (id == R.id.btn_buyForReal) {									
									IGetObjectController.getInstance().getActionsWrapper().showBuyDialog(lastActivity.getString(R.string.COMMON_SURE), ep, v, TargetManager.isRealPaymentsEnabled());
									
								} else if (id == R.id.btn_watch_online) {
									GlobalMode.getCatalog().playEpisodeOnline(ep, v);
								} else if (id == R.id.btn_previewEpisode) {
									// Plays or fetches the episode's preview media rather than the
									// episode itself.
									GlobalMode.getCatalog().getOrPlayItem(ep.getEpisodePreview(), v, false);
								} else if (id == R.id.btn_ep_like_fb) {											
									FacebookController.getInstance()
										.shareFb(Utils.getShareLink(ep), new LoadingListener(lastActivity));
											// Each episode share is followed by a virality event
											// that carries the episode id.
											Narr8Stat.addEvent(StatActionsVirality.EPISODE_LIKE_FB, 
															   "episode_id", ep.getId(), FIRST_START);	
								} else if (id == R.id.btn_ep_like_vk) {											
									VkApp.shareVk(Utils.getShareLink(ep), new LoadingListener(lastActivity));
											Narr8Stat.addEvent(StatActionsVirality.EPISODE_LIKE_VK, 
															   "episode_id", ep.getId(), FIRST_START);									
								} else if (id == R.id.btn_ep_like_tw) {											
									ExActivity.shareTweet(Utils.getShareLink(ep), new LoadingListener(lastActivity));
											Narr8Stat.addEvent(StatActionsVirality.EPISODE_LIKE_TW, 
															   "episode_id", ep.getId(), FIRST_START);									
								} else if (id == R.id.btn_ep_like_gplus) {			
									Intent shareIntent = new PlusShare.Builder(lastActivity)
									    .setType("text/plain")
									    .setContentUrl(Uri.parse(Utils.getShareLink(ep)))
									    .getIntent();

									lastActivity.startActivityForResult(shareIntent, 0);
											Narr8Stat.addEvent(StatActionsVirality.EPISODE_LIKE_GP, 
															   "episode_id", ep.getId(), FIRST_START);									
								}
							}
						}					
					}
				};
				return bookAction;
	}		
		
 
	/**
	 * Refreshes the page-number label, but only when the pager and label exist, the item is a
	 * Package or a non-fake Serial, and the current page is a Package, Episode or Serial. The tag,
	 * animation and alpha are reset first so that a fade already running cannot hide the new text,
	 * and then the fade timer is restarted.
	 */
	private void     		 notifyPageChanged() 
	{																		
		if (gallery_serial!=null)
			if (findViewById(R.id.lbl_pageNumber)!=null)
				if (  	   (    (item instanceof Serial) || (item instanceof me.narr8.models.Package)) 					
						&& ( (item instanceof Serial) ? !((Serial)item).isFake() : true) )
			if (gallery_serial.getAdapter().getItem(gallery_serial.getCurrentItemPosition())!=null) 
				if (
							(gallery_serial.getAdapter().getItem(gallery_serial.getCurrentItemPosition()) instanceof me.narr8.models.Package) ||
							(gallery_serial.getAdapter().getItem(gallery_serial.getCurrentItemPosition()) instanceof Episode) ||
							(gallery_serial.getAdapter().getItem(gallery_serial.getCurrentItemPosition()) instanceof Serial)
				)
			{
					NarrMedia narrMedia = (NarrMedia)(gallery_serial.getAdapter().getItem(gallery_serial.getCurrentItemPosition()));
					TextView lbl = (TextView)findViewById(R.id.lbl_pageNumber);
							 lbl.setTag(null);
							 lbl.clearAnimation();
							 lbl.animate().cancel();											 
							 lbl.setAlpha(1);
																	
					if (narrMedia instanceof Episode) {												
														// The count comes from the container's episode list;
														// outside the Package case the guard above means the
														// item is a Serial.
														int size = 0;
														if (item instanceof me.narr8.models.Package) {
															size = ((me.narr8.models.Package)item).getEpisodes().size();	
														} else 
															size = ((Serial)item).getEpisodes().size();
										
					// Episode pages read "index / total": the third of five episodes has indexOf
					// 2, which shows as "3 / 5". An episode missing from the list would give
					// indexOf -1 and show "0 / 5".
					lbl.setText(String.format("%d / %d", (item instanceof me.narr8.models.Package ? 
												 ((me.narr8.models.Package)item).getEpisodes().indexOf(narrMedia)+1 :
												 ((Serial)item).getEpisodes().indexOf(narrMedia)+1)									
												  ,size
												  )
									  );
											  } else {
										  lbl.setText(this.getTitleString(getActivity()));
									  }
												  
												  lbl.setVisibility(View.VISIBLE);											
												  fadeNumberTask.runTask();	
			}			
	}

	
	
	/* Serial Gallery Callbacks */ 
	private AdapterView.OnItemSelectedListener onSerialGalleryItemSelected = 
			new AdapterView.OnItemSelectedListener() {				
				@Override
				public void onItemSelected(AdapterView<?> gvItem, View v,
						int q, long rowID) {
					
					Log.d("NARR8","onItemSelected=" + q);
					Object o	= serialAdapter.getItem(q);
					gallery_serial.onItemSelected(q);
								
								// Drops observers two pages away on each side; with the current
								// page at 5, pages 3 and 7 are released and 4 to 6 stay observed.
								// removeObserver ignores positions out of range.
								if (gallery_serial.getCurrentItemPosition()>=0) {																			
									removeObserver(gallery_serial.getCurrentItemPosition()-2);
									removeObserver(gallery_serial.getCurrentItemPosition()+2);					
								}									
								
								
								// Every page that is not a Serial or Package is observed through
								// the selected view; the kids app branch does nothing extra.
								if (  !(o instanceof Serial)      && !(o instanceof me.narr8.models.Package)) {
								serialAdapter.addObserver(v, (NarrMedia)o);
								} else if (Constants.isCurrentAppType(AppType.KIDS_DISNEY,
            													      AppType.KIDS_RIPOL,
																	  AppType.KIDS_RIPOL_LISTEN)) {
								}																	  
							  
								
								// An episode's preview is observed as well, and a serial page's
								// subscribe button is set to match the subscription state.
								if (o instanceof Episode) {										
									NarrMedia narrMedia_preview = ((Episode)o).getEpisodePreview();
										if (narrMedia_preview!=null) {											
										serialAdapter.addObserver(v, narrMedia_preview);											
									} 										
								} else
									if (o instanceof Serial) {
										
								if (v!=null && v.findViewById(R.id.btn_subscribe)!=null)
											v.findViewById(R.id.btn_subscribe).setSelected(((Serial)o).isSubscribed());
							}
					
				 // On phones the tutorial is created once, and only when this selection is the
				 // pager's current page.
				 if (Constants.DeviceType.PHONE.isCurrentDeviceType() &&
						 (swipeTutorial==null)
					  && (q == gallery_serial.getCurrentItemPosition()) ) {
						swipeTutorial = new SwipeTutorial();
							if (!swipeTutorial.isCompleted()) {
								swipeTutorial.run(v);		
							}
					}
												
					// Popup statistics: skipGallerySelectedIndexTo is -1 in normal use, or a
					// target page set before a jump made in code. While a target is set,
					// selections of other pages log nothing, and reaching the target only clears
					// it back to -1. With no target and an earlier selection known, an event is
					// logged.
					int prevIndex		    = gallerySelectedIndex;				
					gallerySelectedIndex    = q;		
					if (skipGallerySelectedIndexTo==-1 || (q==skipGallerySelectedIndexTo) ) {							
							if (skipGallerySelectedIndexTo==-1 && prevIndex!=-1) {																	
								// The newly selected page is the subject of the event and the
								// previous page is its referer; for example, going from serial
								// page 0 to episode page 1 logs POPUP_EPISODE with episode_id, and
								// the referer is POPUP_SERIAL with serial_id.
								Object   eliminate_item = gallery_serial.getItemAtPosition(q);
								Object   eliminate_item_others = gallery_serial.getItemAtPosition(prevIndex);
								
								Integer stat_action;
								String stat_param1;
								String stat_param2;
								
								String stat_referer_obj_param;
								String stat_referer_param;
								Integer stat_referer;
								
								if (eliminate_item instanceof me.narr8.models.Serial) {
									stat_action = StatActions.POPUP_SERIAL;
									stat_param1 = ((Serial)eliminate_item).getId();
									stat_referer_obj_param  = "serial_id";
								} else
								if (eliminate_item instanceof me.narr8.models.Package) {
									stat_action = StatActions.POPUP_PACKAGE;
									stat_param1 = ((me.narr8.models.Package)eliminate_item).getId();
									stat_referer_obj_param  = "package_id";
								} else
								if (eliminate_item instanceof me.narr8.models.Episode) {
									stat_action = StatActions.POPUP_EPISODE;
									stat_param1 = ((Episode)eliminate_item).getId();
									stat_referer_obj_param  = "episode_id";
								} else {								
									// A page of an unknown type ends the callback with no event;
									// the same happens just below for an unknown referer type.
									return;
								}										
								
								if (eliminate_item_others instanceof me.narr8.models.Serial) {
									stat_referer = StatReferers.POPUP_SERIAL;
									stat_param2 = ((Serial)eliminate_item_others).getId();
									stat_referer_param  = "serial_id";
								} else	if (eliminate_item_others instanceof me.narr8.models.Episode) {
									stat_referer = StatReferers.POPUP_EPISODE;
									stat_param2 = ((Episode)eliminate_item_others).getId();
									stat_referer_param  = "from_episode_id";
								} else	if (eliminate_item_others instanceof me.narr8.models.Package) {
									stat_referer = StatReferers.POPUP_PACKAGE;
									stat_param2 = ((me.narr8.models.Package)eliminate_item_others).getId();
									stat_referer_param  = "package_id";
								} else	 {
									return;
								}										
								
								
								// The key and value arrays are parallel: the referer id pairs with
								// REFERER_ID, the subject id with its key and the referer's id
								// with its key.
								Narr8Stat.addEvent(
												   stat_action,								
												   toStrArr(REFERER_ID, stat_referer_obj_param, stat_referer_param), 
												   toObjArr(stat_referer, stat_param1, stat_param2), 
												   FIRST_START
												);																				
										
							} else
							skipGallerySelectedIndexTo = -1;
					}		
				}
				
				// Bounds-checked against the adapter count, and acts only on episodes, releasing
				// both the episode and its preview.
				private void   removeObserver(int position) {
						if (position>=0 && position < serialAdapter.getCount()) {
							Object oo = serialAdapter.getItem(position);
								if  (oo instanceof Episode) {
								Episode med = (Episode)oo;
								serialAdapter.removeObserver(med);
								if (((Episode)oo).getEpisodePreview()!=null)
								serialAdapter.removeObserver((((Episode)oo).getEpisodePreview()));
							}
						}
				}
				
				@Override
				public void onNothingSelected(AdapterView<?> arg0) {}	
				
	};
		
	/**
	 * On each page: report the current item to GA, forward the page to the pager and, on phones,
	 * step the tutorial. The first step shows it and a later one while it is open closes it and
	 * marks it done. Then refresh the page label.
	 */
	private PageContainer.OnPageSelectedListener onSerialGalleryPageSelected = 
			new PageContainer.OnPageSelectedListener() {
				@Override
				public void onPageSelected(int page)  
				{				
					GoogleStatUtils.addToGA_SerialPopupPageSelected(SerialFragment.this, (NarrMedia)gallery_serial.getAdapter().getItem(gallery_serial.getCurrentItemPosition()));
					
					gallery_serial.onItemSelected(page);
					if (Constants.DeviceType.PHONE.isCurrentDeviceType()) {
					if (swipeTutorial==null)
						swipeTutorial = new SwipeTutorial();
					try {
						// Any exception from the tutorial popup is swallowed, so page handling
						// goes on to notifyPageChanged.
						if (!swipeTutorial.isCompleted()) {
							swipeTutorial.run(gallery_serial);			
						}	
					} catch (Exception ex) {}
					}
					notifyPageChanged();
				}
											
				@Override
				public void onTitleUpdated(int page) 
				{
					// Copies the same title getTitleString gives into the content_type view, when
					// the layout has one.
					String title = getTitleString(lastActivity);					
					if (findViewById(R.id.content_type)!=null)
						((TextView)findViewById(R.id.content_type)).setText(title);	
				}
			};
	/* Serial Gallery Callbacks */ 
			
			
			
				private int skipGallerySelectedIndexTo	= -1; //assign -1 to avoid skip
				/**
				 * Last page seen by the selection listener, -1 before the first; it supplies the
				 * referer for the next popup event.
				 */
				private int gallerySelectedIndex		= -1;
				
				
				/**
				 * Page click handler: the page item at the current position is used, unless the
				 * view is tagged with a Package, which takes its place. Nothing happens when the
				 * position is negative or the item is null.
				 */
				protected View.OnClickListener	getRawClick() {
					return new View.OnClickListener() {
						@Override
						public void onClick(View v) {

							final int      position = gallery_serial.getCurrentItemPosition();							
							if  (position>=0) {
								
								Object obj = serialAdapter.getItem(position);									
								if (v.getTag()!=null)
								if (v.getTag() instanceof me.narr8.models.Package) {
									obj = v.getTag();
								}
							if (obj!=null) {
								
							if (obj instanceof me.narr8.models.Serial) {									
								final Serial  							serial  = (Serial)obj;
								int id = v.getId();

						 		// An Episode tag on these two buttons sends the action to that
						 		// episode instead of to the serial page.
						 		if (v.getTag()!=null && (v.getTag() instanceof Episode) && (id == R.id.btn_buyForReal || id == R.id.btn_watch_online)) {					
										onBookAction.onItemAction(v, v.getTag());	
							  } else if (id == R.id.btn_buyForReal || id == R.id.btn_getEpisode) {					
										// Starting to read sets the skip target to page 1 before
										// the jump, so no popup event is logged until page 1 is
										// selected, and SERIAL_START_READING is logged instead.
										skipGallerySelectedIndexTo = 1;
										gallery_serial.setFirstEpisodePosition();
										Narr8Stat.addEvent(StatActions.SERIAL_START_READING,
												toStrArr(REFERER_ID, "serial_id"), toObjArr(StatReferers.POPUP_SERIAL, serial.getId()),
												FIRST_START);
							} else if (id == R.id.btn_nextEpisode) {
									   // Next and previous move one page; keeping that in range is
									   // left to the pager.
									   gallery_serial.setSelection(gallery_serial.getCurrentItemPosition()+1); 
							} else if (id == R.id.btn_prevEpisode) {
										gallery_serial.setSelection(gallery_serial.getCurrentItemPosition()-1);  									
							} else if (id == R.id.btn_video)  {
										// The video opens in a web dialog with a Chrome client,
										// and the dialog is kept in dialogWeb.
										dialogWeb = new DialogWeb(lastActivity,serial.getVideoUrl());							
										dialogWeb.setWebClient(new WebChromeClient());
										dialogWeb.show();
										Narr8Stat.addEvent(StatActions.SERIAL_VIDEO,
														  toStrArr(REFERER_ID, "serial_id"), toObjArr(StatReferers.POPUP_SERIAL, serial.getId()),
														  FIRST_START);
							} else {											
										// Every other id on a serial page goes through the shared
										// book action.
										onBookAction.onItemAction(v, serial);	
							}
						} else if (obj instanceof me.narr8.models.Package) {
							final me.narr8.models.Package pack  = (me.narr8.models.Package)obj;
							int id = v.getId();
							if   (id == R.id.btn_nextEpisode) {
									    gallery_serial.setSelection(gallery_serial.getCurrentItemPosition()+1); 
							} else if (id == R.id.btn_prevEpisode) {
									    gallery_serial.setSelection(gallery_serial.getCurrentItemPosition()-1);  									
							} else if  (id == R.id.btn_buyForReal || id == R.id.btn_buySerialPack || id == R.id.btn_buySerialPack_top) {					
								GlobalMode.getCatalog().buyPackageForReal(pack);
							}
						} else if (obj instanceof Episode) {
								final Episode ep = (Episode)obj;
									int id = v.getId();

									// Tapping an episode's title, about or category jumps to the
									// serial page with skip target 0 and logs POPUP_SERIAL with
									// the episode as referer.
									if (id == R.id.lbl_title   || id == R.id.btn_about || id == R.id.lbl_category) {  		    				
												skipGallerySelectedIndexTo = 0;
												gallery_serial.setSerialPosition();
												Narr8Stat.addEvent(StatActions.POPUP_SERIAL,
														toStrArr(REFERER_ID, "serial_id", "episode_id"), 
														toObjArr(StatReferers.POPUP_EPISODE, ep.getSerial().getId(), ep.getId()),
														FIRST_START);							  
									} else if (id == R.id.lbl_serialName) {
																	Narr8Stat.addEvent(StatActions.POPUP_SERIAL,
																					   toStrArr(REFERER_ID, "serial_id", "episode_id"), 
																					   toObjArr(StatReferers.POPUP_EPISODE, ep.getSerial().getId(), ep.getId()),
																					   FIRST_START);							  		    		
													// In KIDS_RIPOL_LISTEN on a phone the serial opens
													// in a separate popup instead of jumping within this
													// gallery.
													if (Constants.isCurrentAppType(AppType.KIDS_RIPOL_LISTEN)
														&& Constants.DeviceType.PHONE.isCurrentDeviceType())
														GlobalMode.getCatalog().interfaceController.showNarrPopup(ep.getSerial(), 0);
													else {
																	skipGallerySelectedIndexTo = 0;
																	gallery_serial.setSerialPosition();
													}
									} else if (id == R.id.btn_preview) {								
														// The screenshot dialog is given
														// onConfigChangedRegister so it can add and remove
														// configuration-change runnables.
														new DialogMedia(lastActivity, onConfigChangedRegister, ep.getScreenshotList()).show();
														Narr8Stat.addEvent(StatActions.EPISODE_PREVIEW,
																		   toStrArr(REFERER_ID, "episode_id"),
																		   toObjArr(StatReferers.POPUP_EPISODE, ep.getId()), FIRST_START);														 
									} else if (id == R.id.btn_delete) {
													// Delete runs only for an episode that exists; the
													// button stays disabled until the response, after
													// which both the adapter and the live instance are
													// refreshed.
													if (ep.episodeExist())
															Narr8Utils.removeEpisode(ep, null, new AsyncHttpRequest.HttpJSONResponseWithPreAction() {
															@Override
															public void onResponse(boolean succesfull, JSONObject json) {
																v.setEnabled(true);															
																	 serialAdapter.notifyDataSetChanged();
																	 SerialFragment.notifyDataSetChanged();
													}
													
													@Override
													public void onPreAction() {
														v.setEnabled(false);
													}
											}, true);												
											
									} else if (id == R.id.btn_nextEpisode) {
												gallery_serial.setSelection(gallery_serial.getCurrentItemPosition()+1); 
									} else if (id == R.id.btn_prevEpisode) {
												gallery_serial.setSelection(gallery_serial.getCurrentItemPosition()-1);  									
									} else {								
												// Stores the current page before delegating, so a
												// later onStart restores it.
												SerialFragment.this.position = position;
												onBookAction.onItemAction(v, ep);		
							}
						}			
					}
				}
			}
		};	
    }	
			
	/**
	 * Built during field initialization from the overridable getRawClick and later handed to the
	 * adapter by setCurrentItem.
	 */
	private       View.OnClickListener      onEpisodeViewRawClick    =
		   getRawClick();	
	
	
	/**
	 * Assigned in initializeStartState and restarted by every notifyPageChanged.
	 */
	private    SyncDelayedTask       fadeNumberTask;
			
	
			
   	/**
   	 * Works on the instance registered in GlobalMode, and is a no-op when that fragment, its view
   	 * or the il_loading view is missing; INVISIBLE keeps the loader's layout space.
   	 */
   	public  static      void           setProgressVisible(boolean visible) {

   		SerialFragment  serialFragment = (SerialFragment)GlobalMode.FRAGMENT_SERIAL.getExFragment();
   			if     (serialFragment!=null)
   				if (serialFragment.getView()!=null)
   					if (serialFragment.getView().findViewById(R.id.il_loading)!=null)
   						serialFragment.getView().findViewById(R.id.il_loading).setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
   	}
			
   	
   	/**
   	 * Invalidates the adapter and pulls the selection back inside the new count; for example, if
   	 * the count drops from 6 to 5 while page 5 is shown, page 4 is selected.
   	 */
   	public  static     void            notifyDataSetChanged() {
   		SerialFragment  serialFragment = (SerialFragment)GlobalMode.FRAGMENT_SERIAL.getExFragment();
   		if     (serialFragment!=null)
   			if (serialFragment.serialAdapter!=null)
   				if (serialFragment.gallery_serial!=null) {   					
   				serialFragment.serialAdapter.notifyDataSetInvalidated();
   				
   					if (serialFragment.gallery_serial.getCurrentItemPosition()>=serialFragment.serialAdapter.getCount())
   					serialFragment.gallery_serial.setSelection(serialFragment.serialAdapter.getCount()-1);
   			}
   	}
   	
	/**
	 * Lets dialogs register and remove runnables in onConfigurationChangedListeners; it touches
	 * that list only when called.
	 */
	public CatalogUtils.IOnConfigChangedRegister      onConfigChangedRegister =
		new CatalogUtils.IOnConfigChangedRegister() {			
			@Override
			public void removeListener(Runnable listener) {
				onConfigurationChangedListeners.remove(listener);
			}
			
			@Override
			public void addListener(Runnable listener) {
				onConfigurationChangedListeners.add(listener);
			}
	};
	

	private ArrayList<Runnable> onConfigurationChangedListeners =
		   new ArrayList<Runnable>();
		   
	
		   /**
		    * Swipe hint popup whose completion is stored in settings under PREF_KEY. The first run
		    * shows it and a run while it is still showing closes it and marks it done, so it is
		    * never shown again.
		    */
		   private    class    SwipeTutorial {

			   	private final static String  PREF_KEY       		  = "swipe_tutorial_completed";
			   	
				private PopupWindow   popup;
			   	
				private View                 hand;
				private DisplayMetrics       dm  = new DisplayMetrics();
				
				private Runnable           worker = new Runnable() {
						
					// Sign of the hand's next 1 px step: 1 moves right and -1 moves left.
					private byte direction = 1;
				    @Override
					public void run() {
				    	try {
							if (popup!=null)								
							{				    								
								View hand = SwipeTutorial.this.hand;
								
								if ( hand != null ) {									
								
									float x = hand.getX();
										  
								// Moves the hand back and forth between 35 and 65 density-scaled
								// units, 1 px every 15 ms; at density 2 the turning points are 70
								// and 130 px. A density of 0 counts as 1, and the loop stops once
								// the popup or hand is null, because it is then not rescheduled.
								float factor = dm.density > 0 ? dm.density   : 1;
										  if (x>=65*factor)
											  direction = -1;									
										  else if (x<=35*factor)
										      direction = 1;										  
										  
										  x+= direction * (1);									
										  
										  hand.setX(x);									
										  lastActivity.runDelayedTask(SwipeTutorial.this.worker, 15);
								}
							}
				    	} catch (Exception ex){}
					}			
					
				};
				
				
				/**
				 * Read from settings when the tutorial is created.
				 */
				private boolean completed = check();
				
			   	public SwipeTutorial() {}
			   	
			   	private    boolean    check() {				
			   		return Utils.getSettingByKey(PREF_KEY, false);
			   	}
			   	
			   	private    void       markAsCompleted() {
			   			completed = true;
			   			Utils.setSettingByKey(PREF_KEY, true);
			   	}
			   			   	
			   	
			   	public boolean isCompleted() {
			   		// Rechecks settings, so completion stored by an earlier tutorial instance also
			   		// counts.
			   		return completed || check();
			   	}
			   	
			   	/**
			   	 * Setting popup to null also stops the hand animation on its next tick.
			   	 */
			   	public void dismiss() {
			   		try {
			   		if (popup!=null) {			   			
			   			popup.dismiss();
			   			popup = null;
			   		}
			   		} catch (Exception ex) {
			   			Log.e("NARR8_FRAGMENT",ex.getMessage());
			   		}
			   	}
			   		
			   	/**
			   	 * Does nothing once the tutorial is completed or when subclasses disable it.
			   	 */
			   	public void run(View parent) {
			   			if  (!isCompleted() && swipeTutorialAvailable()) {
			   				if (popup!=null) {
			   						dismiss();
			   						markAsCompleted();
			   				} else {															
			   							// The popup is shown centered, and the display metrics are
			   							// filled before the hand loop starts 50 ms later, since
			   							// the loop scales its bounds by them.
			   							popup   = PopupHelper.createSwipeTutorialPopup(lastActivity.getLayoutInflater());
			   							popup.showAtLocation(parent, Gravity.CENTER, 0, 0);
			   							View    body = popup.getContentView();
			   							if (body !=null) {
			   									       		  hand   = body.findViewById(R.id.help_hand);																		
			   			    			
			   		    			ExActivity.lastActivity.getWindowManager().getDefaultDisplay().getMetrics(dm);
			   							 lastActivity.runDelayedTask(worker, 50);							
			   					}
			   			}
			   		} 		
			   }	   
	}	
}
