/*
 * Builds and drives two catalog tab views: a pull-to-refresh list backed by shelfAdapter and a
 * sticky-header grid backed by catalogAdapter, both refilled from CatalogData on every full data
 * update. Clicks route sort buttons to the grid adapter, toggle a search field whose text becomes
 * the grid's search filter, and control a bottom audio-player bar. The player bar has three states
 * (shown, collapsed to its button row, gone), set by animating and then fixing the bottom margins
 * of two player views. The restoreCatalogMode flag lets a shelf section's "show all" click preset
 * the grid's filter and sort without onModeChanged replacing them with the stored mode.
 */
package me.narr8.android.catalog;

import android.content.Context;
import android.graphics.drawable.StateListDrawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.handmark.pulltorefresh.library.PullToRefreshAdapterViewBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.ArrayList;

import me.narr8.adapters.CatalogAdapter;
import me.narr8.adapters.ShelfAdapter;
import me.narr8.android.Catalog;
import me.narr8.android.dev.R;
import me.narr8.android.fragment.GlobalMode;
import me.narr8.android.fragments_v2.SerialFragment;
import me.narr8.engines.utils.AudioEpisodePlayer;
import me.narr8.extended.classes.ExActivity;
import me.narr8.extended.views.stickygridheaders.StickyGridHeadersGridView;
import me.narr8.models.Episode;
import me.narr8.models.NarrMedia;
import me.narr8.models.Serial;
import me.narr8.utils.Constants;
import me.narr8.utils.IGetObjectController;
import me.narr8.utils.Log;

public abstract class ShelfController extends ICatalogInterfaceController {
	
	/**
	 * Starts true and is put back to true after each onModeChanged, so only the single mode change
	 * right after an OnShelfShowAllClick skips restoring the stored filter and sort.
	 */
	private boolean restoreCatalogMode = true;
	
	protected PullToRefreshAdapterViewBase viewFeatured;
	protected StickyGridHeadersGridView gridViewCatalog;
	
	protected CatalogAdapter catalogAdapter;
	protected ShelfAdapter shelfAdapter;
	
	public ShelfController(Catalog catalog) {
		super(catalog);
	}

	@Override
	public void initializeStartState() {
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams (LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);		
		
		// The list is created only once and then reused on later calls, so it keeps whatever
		// shelfAdapter held at that moment; the grid below is rebuilt on every call.
		if(viewFeatured==null) {			
			viewFeatured = new PullToRefreshListView(ExActivity.lastActivity);
			((PullToRefreshListView)viewFeatured).getRefreshableView().setDividerHeight(0);
			((PullToRefreshListView)viewFeatured).setLayoutParams(lp);
			((PullToRefreshListView)viewFeatured).getRefreshableView().setOverScrollMode(View.OVER_SCROLL_NEVER);
			((PullToRefreshListView)viewFeatured).getRefreshableView().setVerticalScrollBarEnabled(false);
			((PullToRefreshListView)viewFeatured).getRefreshableView().setSelector( new StateListDrawable());
			((PullToRefreshListView)viewFeatured).getRefreshableView().setAdapter(shelfAdapter);
		}		
		// Runs on every call, so the reused list is restyled each time as well.
		IGetObjectController.getInstance().initPullToRefreshViewStyle(viewFeatured);
		
		gridViewCatalog = new StickyGridHeadersGridView(ExActivity.lastActivity);
		gridViewCatalog.setSelector( new StateListDrawable());
		gridViewCatalog.setLandscapeMode(isInLandscape());
		gridViewCatalog.setOverScrollMode(View.OVER_SCROLL_NEVER);
		gridViewCatalog.setLayoutParams(lp);
		
		// The key "cat" is the same one onModeChanged uses to read back the stored filter and
		// sort, and the adapter starts with serials and fan books sorted by rating.
		catalogAdapter = new CatalogAdapter("cat", CatalogData.serialsMap.values(), CatalogData.getBooksSection("fanBooks"), CatalogAdapter.Sort.RATING);
		catalogAdapter.setShowSections(false);
		catalogAdapter.onViewAction = CatalogListeners.getInstance(this).onCatalogAdapterViewClick;
		catalogAdapter.onWrapperAction = CatalogListeners.getInstance(this).onCatalogAdapterBgClick;
		// The adapter takes the grid's column count so its row layout matches the grid.
		catalogAdapter.setColumns(gridViewCatalog.getNumColumns());
		
		// Pulling the list down reloads the catalog data through loadData.
		viewFeatured.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener() {
			@Override
			public void onRefresh() {
				loadData();				
			}
		});
		
		gridViewCatalog.setAdapter(catalogAdapter);
		// If an earlier episode is found, its player is restored into il_player, resumed with
		// false (playAudioBook passes true), and the bar is shown.
		audioEpisodePlayer = AudioEpisodePlayer.showLastPlayedIfExists(findViewById(R.id.il_player));
		if(audioEpisodePlayer != null) {
			audioEpisodePlayer.resumePlayer(false);
			setAudioPlayerVisibility(View.VISIBLE);
		}
	}

	@Override
	public void initializeListeners() {
		// Button ids handed to setListeners; further ids are also handled in onClick.
		int[] ids = {
			R.id.btn_sort_date,
			R.id.btn_sort_name,
			R.id.btn_sort_rating,
			R.id.btn_sort_type,
			R.id.btn_sort_votes,
			R.id.btn_catalog_filter,
			R.id.btn_player_close,
			R.id.btn_player_collapse,
			R.id.btn_player_expand
		};

		setListeners(ids);
		EditText txt_filter = ((EditText) findViewById(R.id.txt_catalog_filter));		
		// The "contentList" tag marks that the watcher is already attached, so calling this method
		// again adds no second watcher; the focus listener below is set on each call and replaces
		// the previous one.
		if(txt_filter != null && txt_filter.getTag() == null) {
			txt_filter.setTag("contentList");
			txt_filter.addTextChangedListener(new TextWatcher(){

				public void afterTextChanged(Editable s) {
					// The whole current text is passed on every edit, so clearing the field sets
					// the filter to an empty string.
					catalogAdapter.setSearchFilter(s.toString());
				}
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
				public void onTextChanged(CharSequence s, int start, int before, int count) {}					
			});
			
		}
		if(txt_filter != null) txt_filter.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			
			@Override
			public void onFocusChange(View view, boolean hasFocus) {
				// Hides the keyboard as soon as the filter field loses focus.
				if(!hasFocus) hideSofInput(view);
			}
		});
	}

	@Override
	public View getTabView(CatalogUtils mode) {
		// Only Featured and Catalog have a view here; any other mode yields null.
		return 	(mode == CatalogUtils.Featured) ? 
					this.viewFeatured :
						(mode == CatalogUtils.Catalog) ? this.gridViewCatalog : null;
	}

	@Override
	public boolean isTabAvialable(CatalogUtils mode) {
		return (mode == CatalogUtils.Featured || mode == CatalogUtils.Catalog || mode == CatalogUtils.MySerials);
	}

	@Override
	public void onFullDataUpdate() {
		// Episodes are set up and micro updates checked before the fan books section is read, so
		// both adapters see the updated data.
		CatalogData.setUpEpisodes();
		CatalogUtils.checkMicroUpdates();
		ArrayList<Episode> fanBooks = CatalogData.getBooksSection("fanBooks");
		
		shelfAdapter.setPackages(CatalogData.packagesMap.values());
		shelfAdapter.setSerials(CatalogData.serialsMap.values());
		shelfAdapter.setBooks(fanBooks);
		shelfAdapter.setBannerList(CatalogData.bannerList);
		shelfAdapter.setAppList(CatalogData.appsList);
		String show_apps = ExActivity.getAppSettingValue("show_apps");
		// Apps are shown unless the setting is missing or exactly "false"; for example "true" or
		// "1" shows them, and null hides them.
		shelfAdapter.setShowApps(show_apps != null && !show_apps.equals("false"));
		shelfAdapter.notifyDataSetChanged();
		
		// Unlike the constructor call, this also passes packages to the grid adapter.
		catalogAdapter.setData(CatalogData.packagesMap.values(), CatalogData.serialsMap.values(), fanBooks);
	}

	@Override	
	public void onConfigurationChanged() {
	}
	
	@Override
	public void onModeChanged(CatalogUtils mode) {		
		// Entering Catalog mode always scrolls the grid back to the top.
		super.onModeChanged(mode);
		if(mode == CatalogUtils.Catalog) {
			scrollUpCatalogGridView();
		}
		
		// Example: after OnShelfShowAllClick sets BOOKS by DATE and clears the flag, this block is
		// skipped and the preset stays; on any later switch to Catalog the stored "cat" filter and
		// sort are restored.
		if(restoreCatalogMode && mode == CatalogUtils.Catalog){
			catalogAdapter.setFilterByType(CatalogAdapter.FilterType.getStoredMode("cat"));
            catalogAdapter.setSortMode(CatalogAdapter.Sort.getStoredMode("cat"));			
		}
		restoreCatalogMode = true;
	}
	
	@Override
	public void showNarrPopup(NarrMedia item, Object param) {
		// An episode is replaced by its serial, and the position becomes the episode's index in
		// that serial; a Serial or Package is passed on with param as the position, which must be
		// an Integer or null.
		Episode episode = null;
		Serial serial = null;
		if(item instanceof Episode) episode = (Episode)item;
		if(item instanceof Serial) serial = (Serial)item;
		if(episode != null){
			serial = episode.getSerial();
			// Outside workshop mode a fake serial is swapped for the catalog copy with the same
			// id, and the episode's own serial is kept if no copy exists.
			if(serial.isFake() && !GlobalMode.CATALOG_WORKSHOP.isCurrentMode()){
				serial = CatalogData.getSerialById(serial.getId());
				if(serial == null) serial = episode.getSerial();
			}
			item =serial;
			int index = serial.getEpisodes().indexOf(episode);	
			// Example: the third episode has index 2 and becomes position 3, but stays 2 for a
			// fake serial or for the kids app on a phone; an episode missing from the list gives
			// -1, which becomes 0 or stays -1.
			if(! (serial.isFake() || 
					(Constants.isCurrentAppType(Constants.AppType.KIDS_RIPOL_LISTEN) && 
							Constants.DeviceType.PHONE.isCurrentDeviceType()))){
				index++;
			}
			param = index;
		}
		
		// A null param becomes -1, and items that are neither Serial nor Package open nothing.
		int pos = (param != null) ? (Integer)param : -1;
		if(item instanceof Serial){
			showNarrMediaDialog(item, pos);
		} else if(item instanceof me.narr8.models.Package){
			showNarrMediaDialog(item, pos);
		}
		
	}
	
	/**
	 * A null parent does nothing, and any exception from getting the fragment or switching mode is
	 * logged and dropped.
	 */
	protected void showNarrMediaDialog(NarrMedia parent, int position){		
		if(parent != null) {
			try {
				((SerialFragment)GlobalMode.FRAGMENT_SERIAL.getExFragment()).setCurrentItem(parent, position);
				GlobalMode.setMode(GlobalMode.FRAGMENT_SERIAL, false);
			} catch(Exception e) {
				Log.e("NARR8", "Error: "+e.getMessage(), e);
			}
		}
	}
	
	protected void setCatalogFilterVisibile(boolean value) {
		View v = findViewById(R.id.btn_catalog_filter);
		
		// The button's selected state records whether the field is open, so asking for the current
		// state does nothing.
		if( v.isSelected() == value) return;
		EditText txt_filter = ((EditText) findViewById(R.id.txt_catalog_filter));		
		txt_filter.setVisibility(value ? View.VISIBLE : View.GONE);
		findViewById(R.id.btn_catalog_filter).setSelected(value);	
		
		InputMethodManager imm = (InputMethodManager)ExActivity.lastActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
		// The first showSoftInput runs before the field has focus; the delayed run 100 ms later
		// requests focus first and then asks for the keyboard again.
		if(value) {
			imm.showSoftInput(txt_filter, 0);
			txt_filter.postDelayed(new Runnable() {
				@Override
				public void run() {
					EditText txt_filter = ((EditText) findViewById(R.id.txt_catalog_filter));
					InputMethodManager imm = (InputMethodManager) ExActivity.lastActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
					txt_filter.requestFocus();
					imm.showSoftInput(txt_filter, 0);						
				}
			}, 100);
			return;
		}
		
		// Clearing the text also resets the grid's search filter through the watcher attached in
		// initializeListeners.
		txt_filter.setText("");
		imm.hideSoftInputFromWindow(txt_filter.getWindowToken(), 0);
		
	}
	
	protected void hideSofInput() {
		// Does nothing when the layout has no filter field.
		if(findViewById(R.id.txt_catalog_filter) == null) return;
		InputMethodManager imm = (InputMethodManager)ExActivity.lastActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(findViewById(R.id.txt_catalog_filter).getWindowToken(), 0);
	}	

	protected void hideSofInput(View view) {
		InputMethodManager imm = (InputMethodManager)ExActivity.lastActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
	}
	
	@Override
	public void playAudioBook(Episode episode){		
		try {
			View playerView = findViewById(R.id.il_player);
			if(audioEpisodePlayer == null){
				audioEpisodePlayer = new AudioEpisodePlayer(episode, playerView);
			} else {
				audioEpisodePlayer.setEpisode(episode);
			}
			audioEpisodePlayer.resumePlayer(true);
			setAudioPlayerVisibility(View.VISIBLE);
		} catch(Exception e){
			Log.e("NARR8", e.getMessage(), e);
		}	
	}
	
	/**
	 * Moves the view vertically from offsetFrom to offsetTo over 250 ms; the translation only
	 * moves the drawing, so the listeners set the real bottom margin when it ends.
	 */
	private void animate(View view, int offsetFrom, int offsetTo, final Animation.AnimationListener listener) {
		TranslateAnimation animate = new TranslateAnimation(0, 0, offsetFrom, offsetTo);
		animate.setDuration(250);
		animate.setAnimationListener(listener);
		view.startAnimation(animate);
	}
	
	private void fadeAnimate(View view, int visibility){
		// VISIBLE fades from alpha 0 to 1 and any other value fades from 1 to 0; fillAfter keeps
		// the final alpha after the animation ends.
		AlphaAnimation alphaAnim = new AlphaAnimation((visibility == View.VISIBLE)? 0:1, (visibility == View.VISIBLE)? 1:0);
	    alphaAnim.setDuration(250);
	    alphaAnim.setFillAfter(true);
	    view.startAnimation(alphaAnim);
	}
	
	protected void setAudioPlayerVisibility(int visibility){
		final View il_player = findViewById(R.id.il_player);
		final View il_player_menu = findViewById(R.id.il_player_menu);
		
		final View il_player_wrapper = il_player.findViewById(R.id.il_player_wrapper);		
		final View il_player_wrapper2 = il_player_menu.findViewById(R.id.il_player_wrapper2);	
		
		final View btn_close = il_player.findViewById(R.id.btn_player_close);
		final View btn_collapse = il_player.findViewById(R.id.btn_player_collapse);
		final View btn_expand = il_player.findViewById(R.id.btn_player_expand);
		
		switch(visibility){
			case View.INVISIBLE:{				
				// Slide the player down so that only the close button row stays on screen
				final int toMargin = il_player.getMeasuredHeight() - findViewById(R.id.btn_player_close).getMeasuredHeight();
				animate(il_player, ((RelativeLayout.LayoutParams)il_player.getLayoutParams()).bottomMargin, toMargin, new Animation.AnimationListener() {
				    @Override public void onAnimationStart(Animation animation) {}
				    @Override public void onAnimationRepeat(Animation animation) {}
				    @Override
				    public void onAnimationEnd(Animation animation) {
				    	il_player.clearAnimation();
				    	// The collapse button becomes INVISIBLE, so it keeps its space in the
				    	// layout, while expand and close are shown.
				    	btn_collapse.setVisibility(visibility);
				    	btn_close.setVisibility(View.VISIBLE);
				    	btn_expand.setVisibility(View.VISIBLE);
				        ((RelativeLayout.LayoutParams)il_player.getLayoutParams()).bottomMargin = -toMargin;
				        il_player.requestLayout();
				    }
				});
				
				animate(il_player_menu, ((RelativeLayout.LayoutParams)il_player.getLayoutParams()).bottomMargin, toMargin, new Animation.AnimationListener() {
				    @Override public void onAnimationStart(Animation animation) {}
				    @Override public void onAnimationRepeat(Animation animation) {}
				    @Override
				    public void onAnimationEnd(Animation animation) {
				    	il_player_menu.clearAnimation();
				        ((RelativeLayout.LayoutParams)il_player_menu.getLayoutParams()).bottomMargin = -toMargin;
				        il_player_menu.requestLayout();
				    }
				});
				fadeAnimate(il_player_wrapper, visibility);
				fadeAnimate(il_player_wrapper2, visibility);
				
				break;
			}
			case View.VISIBLE:
				// From GONE the bar appears at once with no animation, with close and collapse
				// shown and expand hidden.
				if(il_player.getVisibility() == View.GONE) {
					il_player.setVisibility(visibility);
					il_player_menu.setVisibility(visibility);
					
					btn_close.setVisibility(visibility);
					btn_collapse.setVisibility(visibility);
					btn_expand.setVisibility(View.GONE);
					return;
				}
					
					// From the collapsed state the margin is negative, for example -152, so
					// translating from 0 to -152 lifts the bar 152 px to its full position before
					// the margin is set back to 0.
					final int margin = ((RelativeLayout.LayoutParams)il_player.getLayoutParams()).bottomMargin;			
					
					animate(il_player, 0, margin, new Animation.AnimationListener() {
						@Override public void onAnimationStart(Animation animation) {
							btn_close.setVisibility(visibility);
							btn_collapse.setVisibility(visibility);
					    	btn_expand.setVisibility(View.GONE);
						}
						@Override public void onAnimationRepeat(Animation animation) {}
						@Override
						public void onAnimationEnd(Animation animation) {
							il_player.clearAnimation();
							((RelativeLayout.LayoutParams)il_player.getLayoutParams()).bottomMargin = 0;
							il_player.requestLayout();
						}
					});
					
					animate(il_player_menu, 0, margin, new Animation.AnimationListener() {
						@Override public void onAnimationStart(Animation animation) {}
						@Override public void onAnimationRepeat(Animation animation) {}
						@Override
						public void onAnimationEnd(Animation animation) {
							il_player_menu.clearAnimation();
							((RelativeLayout.LayoutParams)il_player_menu.getLayoutParams()).bottomMargin = 0;
							il_player_menu.requestLayout();
						}
					});
					
					fadeAnimate(il_player_wrapper, visibility);
					fadeAnimate(il_player_wrapper2, visibility);

				
				break;
			case View.GONE: {			
				((RelativeLayout.LayoutParams)il_player.getLayoutParams()).bottomMargin = 0;
				((RelativeLayout.LayoutParams)il_player_menu.getLayoutParams()).bottomMargin = 0;
				il_player_wrapper.clearAnimation();
				il_player_wrapper2.clearAnimation();
				il_player.setVisibility(visibility);
				il_player_menu.setVisibility(visibility);
				
				btn_close.setVisibility(visibility);
				btn_collapse.setVisibility(visibility);
		    	btn_expand.setVisibility(visibility);
			}
		}
	}
		
	@Override
	public void onClick(View v) {
		int id = v.getId();
		
		if(id == R.id.btn_login_r) {
			 getActionsWrapper().showLoginDialog(true);
			 return;
		} else if(id == R.id.ll_authorized_r) {
			 getActionsWrapper().showUserProfile();
			 return;
		} else if( id == R.id.btn_sort_date || id == R.id.btn_sort_name || id == R.id.btn_sort_rating || id == R.id.btn_sort_type || id == R.id.btn_sort_votes || id == R.id.btn_sort_recomended) {
			catalogAdapter.setSortMode(CatalogAdapter.Sort.getById(v.getId()));
			scrollUpCatalogGridView();
		} else if(id == R.id.btn_catalog_filter) {
			setCatalogFilterVisibile(!v.isSelected()); 						
		} else if (id == R.id.btn_player_close) {
			 // Any failure in reset is ignored, including a player that was never created, so the
			 // bar is still hidden.
			 try{
				 audioEpisodePlayer.reset();
			}catch(Exception ex){}			
			setAudioPlayerVisibility(View.GONE);
		} else if (id == R.id.btn_player_expand) {
			setAudioPlayerVisibility(View.VISIBLE);
		} else if (id == R.id.btn_player_collapse) {
			setAudioPlayerVisibility(View.INVISIBLE);
		}			
	}	

	protected void scrollUpCatalogGridView(){
		if(gridViewCatalog != null) {
			// Posting defers the scroll to the grid's message queue so it runs after the current
			// event and any layout already queued.
			gridViewCatalog.post(new Runnable() {				
				@Override
				public void run() {
					gridViewCatalog.setSelection(0);
					gridViewCatalog.deferNotifyDataSetChanged();
				}
			});
		}
	}
	
	/**
	 * Handles a click on a shelf section's "show all" view: the view's tag must be a
	 * ShelfAdapter.Sections value, which picks the grid's filter and sort before switching to
	 * Catalog mode.
	 */
	protected class OnShelfShowAllClick implements View.OnClickListener{

		CatalogAdapter.FilterType filter;
		CatalogAdapter.Sort sort;
		
		@Override
		public void onClick(View v) {
			if(v.getTag() != null && v.getTag() instanceof ShelfAdapter.Sections) {
				getSortAndFilter((ShelfAdapter.Sections)v.getTag());
				// The adapter is locked while filter, sort and category are changed, then
				// refreshed once after unlocking.
				catalogAdapter.setLock(true);
				catalogAdapter.setFilterByType(this.filter, false);
				catalogAdapter.setSortMode(this.sort, false);
				catalogAdapter.setFilterCategory(null);
				catalogAdapter.setLock(false);
				catalogAdapter.notifyDataSetChanged();
				
				// Cleared just before the mode switch so onModeChanged keeps this preset instead
				// of restoring the stored "cat" mode.
				restoreCatalogMode = false;
				GlobalMode.setMode(GlobalMode.CATALOG_CATALOG);
			}
		}
		
		public void getSortAndFilter(ShelfAdapter.Sections section){
			// Example: NewestBooks gives BOOKS by DATE; a section not listed leaves both fields at
			// their last values, which are null before the first match.
			switch(section){
				case ForUnauthorized:
				case NewestSeries:
					filter = CatalogAdapter.FilterType.EPISODES;
					sort = CatalogAdapter.Sort.DATE;
					break;
				case NewestBooks:
					filter = CatalogAdapter.FilterType.BOOKS;
					sort = CatalogAdapter.Sort.DATE;
					break;
				case Serials:
					filter = CatalogAdapter.FilterType.SERIALS;
					sort = CatalogAdapter.Sort.RATING;
					break;
				case Packages:
					filter = CatalogAdapter.FilterType.PACKAGES;
					sort = CatalogAdapter.Sort.RATING;
					break;
			}
		}
		
	}
	
}
