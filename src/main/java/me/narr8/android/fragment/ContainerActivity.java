/*
 * Hosts the main screen: a side menu, social share buttons and a container that screen modes fill,
 * and routes clicks, back presses, rotation and activity results to the shared global mode and the
 * current virtual activity. onCreate publishes the instance as lastActivity, inflates the layout,
 * builds the menu toggler, starts billing and attaches listeners. onStart then picks the mode to
 * show, in order: an intent extra, a saved mode id, or the stored catalog mode.
 * onSaveInstanceState writes the current mode id under the key that onStart and
 * onRestoreInstanceState read back. onCreate, onStart, onResume, onConfigurationChanged and
 * onRestoreInstanceState return early while interruptRunning is set.
 */
package me.narr8.android.fragment;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.plus.PlusShare;

import me.narr8.android.Catalog;
import me.narr8.android.EpisodePlayer;
import me.narr8.android.TargetManager;
import me.narr8.android.dev.R;
import me.narr8.extended.classes.ExActivity;
import me.narr8.extended.views.RelativeLayoutForKeyboard;
import me.narr8.gpuls.GPlusController;
import me.narr8.social.vk.VkApp;
import me.narr8.utils.Constants;
import me.narr8.utils.FacebookController;
import me.narr8.utils.IGetObjectController;
import me.narr8.utils.LoadingListener;
import me.narr8.utils.Log;
import me.narr8.utils.MenuToggler;
import me.narr8.utils.Utils;
import me.narr8.utils.freegold.FreeGoldController;
import me.narr8.utils.images.ImageLoader;

public class ContainerActivity extends ExActivity implements View.OnClickListener{
	
	/**
	 * Bundle key for the current mode's integer id, written in onSaveInstanceState and read in
	 * onStart and onRestoreInstanceState.
	 */
	private static final String EXTRA_FRAGMENT_NAME = "fragmentName";
	/**
	 * Latest state bundle seen, kept so onStart can decide which mode to restore.
	 */
	private Bundle savedStateInstance;
	/**
	 * Boxed so null means the orientation has not been measured yet, which measureMainMenu treats
	 * as a change; closeAllMenus, onClick and the keyboard listener unbox it, so they rely on
	 * measureMainMenu having run.
	 */
	public Boolean landscape;
	public MenuToggler mTogglerMain;
	private ViewGroup fragmentContainer;



	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.w("NARR8_GM", "ContainerActivity onCreate " + interruptRunning);

		// Returning here skips setting lastActivity and inflating the layout; the later callbacks
		// check the same flag.
		if (interruptRunning) {
			return;
		}
		
		savedStateInstance = savedInstanceState;
        // Published before inititializeStartState, which builds the menu toggler from
        // lastActivity, and before the static setVIPButton reads it.
        lastActivity = this;
        IGetObjectController.getInstance().getGlobalMode().onCreate();
		setContentView(R.layout.main);
        // Must follow setContentView, because every view below is looked up by id.
        inititializeStartState();
        initializeListeners();
        if (TargetManager.isGPlusEnabled())
        	GPlusController.onCreate(findViewById(R.id.right_side));
        FreeGoldController.getInstance().onCreate(this);
	}

	protected void inititializeStartState() {
		// App state is initialized only when billingHelper is null, so a recreated activity reuses
		// the existing helper.
		if (billingHelper == null)
			initializeApp();
		fragmentContainer = (ViewGroup) findViewById(R.id.fragment_container);
		View wrapper = findViewById(R.id.right_side);
		View dummy = findViewById(R.id.img_hidden);
		View lmenu = findViewById(R.id.il_menu_main);
		mTogglerMain = new MenuToggler(lastActivity, wrapper, lmenu, dummy, 1);
		// Called while landscape is still null, so the first call always sizes the menu and sets
		// its open state.
		measureMainMenu();
		billingHelper.startBillingAndLoadProductList();
		setVIPButton();
		if (!Constants.DeviceType.PHONE.isCurrentDeviceType() && findViewById(R.id.il_menu_main) instanceof RelativeLayoutForKeyboard) {
			RelativeLayoutForKeyboard relativeLayoutForKeyboard = ((RelativeLayoutForKeyboard)findViewById(R.id.il_menu_main));
			relativeLayoutForKeyboard.setMatchParent(true);
			relativeLayoutForKeyboard.setListener(new RelativeLayoutForKeyboard.Listener() {

                @Override
                public void onSoftKeyboardShown(boolean magic) {
                	// When the listener reports true in landscape, the spacer and the more-stories
                	// button get zero height; otherwise both return to wrap_content and the params
                	// are reapplied.
                	if (magic && landscape) {
                		findViewById(R.id.ll_dummy).getLayoutParams().height = 0;
            			findViewById(R.id.btn_more_stories).getLayoutParams().height = 0;
                	} else {
                		android.widget.RelativeLayout.LayoutParams lp = (android.widget.RelativeLayout.LayoutParams) findViewById(R.id.ll_dummy).getLayoutParams();
            			lp.height = RelativeLayout.LayoutParams.WRAP_CONTENT;
            			findViewById(R.id.ll_dummy).setLayoutParams(lp);
                		android.widget.RelativeLayout.LayoutParams lp1 = (android.widget.RelativeLayout.LayoutParams) findViewById(R.id.btn_more_stories).getLayoutParams();
                		lp1.height = RelativeLayout.LayoutParams.WRAP_CONTENT;
            			findViewById(R.id.btn_more_stories).setLayoutParams(lp1);
                	}
                }
                
            });
		}
	}
	
	/**
	 * Hides the Google+ share icon, and its separator if the layout has one, when the target
	 * disables Google+.
	 */
	public void setGPShare() {
		if (!TargetManager.isGPlusEnabled()) {
			findViewById(R.id.img_ab_share_gplus).setVisibility(View.GONE);
			if (findViewById(R.id.share_sep_gplus) != null)
				findViewById(R.id.share_sep_gplus).setVisibility(View.GONE);
		}
	}
	    
	/**
	 * Static and reads lastActivity, so it works only after an instance has set it; VIP comes from
	 * the stored preference or the user object, and any exception is swallowed so the views keep
	 * their previous state.
	 */
	public static void setVIPButton() {
		try {
			boolean vip = appDataPreference.getBoolean("vip") || IGetObjectController.getInstance().getUser().isVIP();
			lastActivity.findViewById(R.id.il_menu_main).findViewById(R.id.is_vip).setVisibility(vip ? View.VISIBLE : View.INVISIBLE);
			// The get-VIP button shows only for non-VIP users and only when Constants.ALLOW_VIP is
			// set.
			lastActivity.findViewById(R.id.btn_getVIP).setVisibility(!vip && Constants.ALLOW_VIP ? View.VISIBLE : View.GONE);
			Utils.fixBackgroundRepeat(lastActivity.findViewById(R.id.btn_getVIP));
		} catch (Exception e) {}
	}
	
	/**
	 * Returns true if it closed an open menu, letting onBackPressed consume the press; in
	 * landscape the menu is kept open, so nothing is closed and false is returned.
	 */
	public boolean closeAllMenus() {
		boolean res = false;
		if (!landscape) {
			MenuToggler[] menus = new MenuToggler[]{mTogglerMain};
			for (MenuToggler menu: menus)
				if (menu != null && menu.isMenuOpened()) {
					menu.toggleMenu();
					res = true;
				}
		}
		return res;
	}
	
	public ViewGroup getContainer() {
		return fragmentContainer;
	}
	
	protected void initializeListeners() {
		// Ids missing from the current layout are skipped by setListeners.
		int[] ids = new int[]{R.id.img_ab_share_fb, R.id.img_ab_share_tw, R.id.img_ab_share_vk, R.id.img_hidden, R.id.img_ab_share_gplus, 
				R.id.btn_featured, R.id.btn_fanfic, R.id.ll_authorized_l, R.id.btn_myseries, R.id.btn_workshop, R.id.menu_btn_support, 
				R.id.menu_btn_social, R.id.menu_btn_settings, R.id.btn_talk, R.id.btn_friends, R.id.btn_login_l, R.id.btn_getVIP, R.id.btn_more_stories};
		setListeners(ids);
	}

	
	@Override
	public void onBackPressed() {
		// Back handling order: close an open menu first; otherwise let the current virtual
		// activity handle it, and show the close dialog only if it declines. With no virtual
		// activity the press does nothing.
		if (!closeAllMenus()) {
			if (lastVirtualActivity != null && !lastVirtualActivity.handleBackEvent()) {
				IGetObjectController.getInstance().getActionsWrapper().showCloseDialog();
			}
		}
	}

	/**
	 * Acts only when the catalog filter field exists, using its window token to hide the keyboard.
	 */
	protected void hideSofInput() {
		if (findViewById(R.id.txt_catalog_filter) != null) {
			InputMethodManager imm = (InputMethodManager) lastActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(findViewById(R.id.txt_catalog_filter).getWindowToken(), 0);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
        case R.id.img_hidden:
        case R.id.img_lmenu:
        	// In portrait the keyboard is hidden before the menu toggles.
        	if (!landscape)
        		hideSofInput();
			mTogglerMain.toggleMenu();
			break;
        case R.id.img_back:
        	onBackPressed();
        	break;
        case R.id.btn_featured:
        case R.id.btn_fanfic:
        case R.id.btn_friends:
        case R.id.btn_workshop:
        case R.id.btn_myseries:
		case R.id.btn_talk:
		case R.id.ll_authorized_l:
		case R.id.btn_login_l:
		case R.id.menu_btn_support:
		case R.id.menu_btn_social:
		case R.id.menu_btn_settings:
			// The item is marked selected before dispatch; if the click handler returns false the
			// earlier state is restored, so an unselected item whose handler declines ends
			// unselected.
			boolean selected = v.isSelected();
			v.setSelected(true);
			if (!IGetObjectController.getInstance().getOnClickUtils().onClick(v.getId()))
				v.setSelected(selected);
			break;
		case R.id.img_ab_share_fb:
	        FacebookController.getInstance().shareFb(Utils.completeUrlWithLangValue(Constants.HOST), new LoadingListener(lastActivity));
	        break;
	    case R.id.img_ab_share_tw:
	        shareTweet(Utils.getShareLink(), new LoadingListener(lastActivity));
	        break;
	    case R.id.img_ab_share_vk:
	    	VkApp.shareVk(Utils.getShareLink(), new LoadingListener(lastActivity));
	        break;
	    case R.id.img_ab_share_gplus:
			Intent shareIntent = new PlusShare.Builder(this).setType("text/plain").setContentUrl(Uri.parse(Utils.getShareLink())).getIntent();
			// Request code 0; the result comes back through onActivityResult.
			startActivityForResult(shareIntent, 0);
			break;
		case R.id.btn_getVIP:
			GlobalMode.getCatalog().actions.showVipSubscription();
			break ;
		case R.id.btn_more_stories: {
			// An empty link leaves the button without effect.
			if (MARKET_LINK_FULL_APP.length() != 0) {
			    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(MARKET_LINK_FULL_APP));
			    startActivity(browserIntent);
			}
			break;
		}	
		}
	}

	protected void setListeners(int[] ids) {
		setListeners(ids, null);
	}
	
	/**
	 * A null parent searches the whole activity; ids that resolve to no view are skipped.
	 */
	protected void setListeners(int[] ids, View parent) {
		for (int id: ids) {
			View v;
			if (parent == null)
				v = findViewById(id);
			else
				v = parent.findViewById(id);
			if (v != null)
				v.setOnClickListener(this);
		}
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if (interruptRunning) {
			return;
		}
		// Re-measures the menu on rotation, then syncs the virtual activity's menu icon with
		// isMenuHide before forwarding the new configuration.
		measureMainMenu();
		if (lastVirtualActivity != null && lastVirtualActivity.findViewById(R.id.img_lmenu) != null) {
			lastVirtualActivity.findViewById(R.id.img_lmenu).setVisibility(lastVirtualActivity.isMenuHide() ? View.GONE : View.VISIBLE);
			lastVirtualActivity.onConfigurationChanged(newConfig);
		}
		languageManager.updateConfiguration();
	}
	
	public void measureMainMenu() {
		// The local shadows the field; work is done only when the orientation differs from the
		// stored one, so repeated calls in the same orientation do nothing.
		boolean landscape = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
		if (this.landscape == null || landscape != this.landscape) {
			mTogglerMain.updateMenuWidth(this, landscape);
			// The menu is set open in landscape and closed in portrait, and the hidden overlay
			// image is hidden in both.
			mTogglerMain.setMenuOpened(landscape, landscape);
			findViewById(R.id.img_hidden).setVisibility(View.GONE);
			this.landscape = landscape;
		}
		
	}
	
	@Override
	public void finish() {
		if (billingHelper != null) {
			billingHelper.stopBillingService();
		}
		if (findViewById(R.id.img_user) != null)
			((ImageView) findViewById(R.id.img_user)).setImageBitmap(null);
		if (IGetObjectController.getInstance() != null)
			IGetObjectController.getInstance().getGlobalMode().onDestroy();
		// finish releases billing and the avatar bitmap and notifies the global mode, then finishes.
		super.finish();
	}
	
	@Override
	public void onStart() {
		Log.w("NARR8_FRAGMENT", "onStart containerActivity");
		super.onStart();
		if (interruptRunning) {
			return;
		}
		
		setGPShare();
		
		if (getIntent().hasExtra(Catalog.EXTRA_SAVED_MODE)) {
			// Falls back to the featured catalog id if the extra holds no int. The modes are
			// cleared, the stored catalog mode is set only if it differs from the saved one, and
			// if the saved mode was a serial screen while the player still holds an episode, that
			// episode's popup is reopened.
			GlobalMode mode = GlobalMode.getModeById(getIntent().getIntExtra(Catalog.EXTRA_SAVED_MODE, GlobalMode.CATALOG_FEATURED.getId()));
			GlobalMode.clear();
			GlobalMode catalogMode = GlobalMode.getModebyCatalogMode(IGetObjectController.getInstance().getCatalogUtils().getStoredMode());
			if (mode != catalogMode)
				GlobalMode.setMode(catalogMode);
			if ((mode == GlobalMode.FRAGMENT_SERIAL || mode == GlobalMode.FRAGMENT_SERIAL_LIST) && EpisodePlayer.episode != null)
				GlobalMode.getCatalog().interfaceController.showNarrPopup(EpisodePlayer.episode.getSerial(), EpisodePlayer.episode.getEpisodeNumber());
			// Removing the extra sends any later onStart to the other branches.
			getIntent().removeExtra(Catalog.EXTRA_SAVED_MODE);
		} else if (savedStateInstance != null && savedStateInstance.containsKey(EXTRA_FRAGMENT_NAME)) {
			GlobalMode mode = GlobalMode.getModeById(savedStateInstance.getInt(EXTRA_FRAGMENT_NAME));
			// An unknown id keeps the current mode or falls back to the featured catalog; a known
			// mode without a fragment keeps the current mode or uses the known one; a known mode
			// with a fragment changes nothing.
			if (mode == null)
				GlobalMode.setMode(GlobalMode.getCurrentMode() != null ? GlobalMode.getCurrentMode() : GlobalMode.CATALOG_FEATURED);
			else if (mode.getExFragment() == null)
				GlobalMode.setMode(GlobalMode.getCurrentMode() != null ? GlobalMode.getCurrentMode() : mode);
			} else {
				// No extra and no saved id: start from the stored catalog mode, or the featured
				// catalog if none is stored.
				GlobalMode.clear();
				GlobalMode.setMode(IGetObjectController.getInstance().getCatalogUtils().getStoredMode() != null ? GlobalMode.getModebyCatalogMode(IGetObjectController.getInstance().getCatalogUtils().getStoredMode()) : GlobalMode.CATALOG_FEATURED);
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		if (interruptRunning) {
			return;
		}
		FreeGoldController.getInstance().onResume();
	}
	
	@Override
	public void onPause() {
		super.onPause();
		FreeGoldController.getInstance().onPause();
	}

	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
	    super.onRestoreInstanceState(savedInstanceState);
	    if (interruptRunning) {
			return;
		}
	    Log.w("NARR8_FRAGMENT", "restore:" + GlobalMode.getModeById(savedInstanceState.getInt(EXTRA_FRAGMENT_NAME)).getId());
	    // Android calls this after onStart, so the bundle stored here is read by the next onStart.
	    savedStateInstance = savedInstanceState;
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		// The id is saved only when a mode exists; otherwise onStart later takes the
		// stored-catalog branch.
		if (GlobalMode.getCurrentMode() != null) {
			Log.w("NARR8_FRAGMENT", "save:" + GlobalMode.getCurrentMode().getId());
			outState.putInt(EXTRA_FRAGMENT_NAME, GlobalMode.getCurrentMode().getId());
		}
	    // Kept locally as well, so a later onStart in this same instance restores this mode.
	    savedStateInstance = outState;
	    super.onSaveInstanceState(outState);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The current virtual activity gets the result first; super handles it only when there is
		// none or it declines.
		if (lastVirtualActivity == null || !lastVirtualActivity.handleOnActivityResult(requestCode, resultCode, data))
            super.onActivityResult(requestCode, resultCode, data);
	}
	 
	/**
	 * Refreshes the menu header from AUTHORIZED and the user; an exception in this first block is
	 * logged so the app-type rules below still run.
	 */
	public void updateUserInterface() {
		try {
			if (AUTHORIZED) {
				findViewById(R.id.ll_unathorized).setVisibility(View.GONE);
				findViewById(R.id.ll_authorized_l).setVisibility(View.VISIBLE);
				((TextView) findViewById(R.id.lbl_userName)).setText(IGetObjectController.getInstance().getUser().getName());
				View v = findViewById(R.id.lbl_balance);
				if (v != null && v instanceof TextView)
					((TextView)v).setText(String.valueOf(IGetObjectController.getInstance().getUser().getBalance()));
			} else {
				findViewById(R.id.ll_unathorized).setVisibility(View.VISIBLE);
				findViewById(R.id.ll_authorized_l).setVisibility(View.GONE);
			}
			findViewById(R.id.ab_vk).setVisibility(TargetManager.isVKenabled() ? View.VISIBLE: View.GONE);
			findViewById(R.id.img_ab_share_tw).setVisibility(TargetManager.isTweetsEnabled() ? View.VISIBLE: View.GONE);
		} catch (Exception e) {
			Log.e("NARR8", e.getMessage());
		}
		// Kids variants hide the balance; SERIAL hides three menu items, shows the more-stories
		// buttons and relabels the featured item as the catalog with a tablet or phone icon; FULL
		// hides the balance unless payments are enabled.
		switch (Constants.APP_TYPE) {
            case KIDS_RIPOL:
            case KIDS_RIPOL_LISTEN:
            case KIDS_DISNEY:
                if (findViewById(R.id.ll_balance_r) != null)
                    findViewById(R.id.ll_balance_r).setVisibility(View.GONE);
                break;
            case SERIAL:
                findViewById(R.id.btn_myseries).setVisibility(View.GONE);
                findViewById(R.id.btn_workshop).setVisibility(View.GONE);
                findViewById(R.id.btn_fanfic).setVisibility(View.GONE);
                if (findViewById(R.id.btn_more_stories) != null)
                	findViewById(R.id.btn_more_stories).setVisibility(View.VISIBLE);
                if (findViewById(R.id.btn_more_stories_featured) != null)
                	findViewById(R.id.btn_more_stories_featured).setVisibility(View.VISIBLE);
                ((TextView)findViewById(R.id.btn_featured_content)).setCompoundDrawablesWithIntrinsicBounds(Constants.DeviceType.TABLET.isCurrentDeviceType() ? R.drawable.custom_icon_tab_blue_catalog : R.drawable.custom_icon_catalog, 0, 0, 0);
                ((TextView)findViewById(R.id.btn_featured_content)).setText(R.string.CATALOG);
                break;
            case FULL:
                if (!TargetManager.isNarrsPaymentsEnabled() && findViewById(R.id.ll_balance_r) != null)
                    findViewById(R.id.ll_balance_r).setVisibility(View.GONE);
                break;
            default: break;
		}
		// On non-tablet layouts with the right-side panel, the unauthorized block is always hidden
		// and the authorized block, with avatar and balance, shows only when AUTHORIZED.
		if (!Constants.DeviceType.TABLET.isCurrentDeviceType() && findViewById(R.id.ll_unathorized_r) != null) {
			try {
				if (AUTHORIZED) {
					
				}
				findViewById(R.id.ll_unathorized_r).setVisibility(View.GONE);
				findViewById(R.id.ll_authorized_r).setVisibility(AUTHORIZED ? View.VISIBLE : View.GONE);
				if (AUTHORIZED) {
					ImageLoader.displayImage(IGetObjectController.getInstance().getUser().getImage_small(), (ImageView) findViewById(R.id.img_profile_r));
					TextView v =  (TextView) findViewById(R.id.lbl_balance_r);
					v.setText(String.valueOf(IGetObjectController.getInstance().getUser().getBalance()));
				}
			} catch (Exception e) {
				Log.e("NARR8", e.getMessage(), e);
			}
		}
	}
}
