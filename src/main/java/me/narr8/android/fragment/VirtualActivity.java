/*
 * Base for pages hosted inside a `ContainerActivity`. Its lifecycle overrides do not run the
 * Android activity lifecycle; they record the page in `lastVirtualActivity` and refresh the header
 * and user block. Clicks on the menu and back icons go to the container, and `finish` ends the
 * host activity. `show` and `hide` add, show or hide the featured catalog fragment through one
 * `FragmentManager` transaction, found by a tag made from its hashCode. Back handling and the
 * header both read `GlobalMode.getPreviousMode`. The two `selectCurrentTap` methods read
 * `getMenuId` by reflection and highlight the matching button in the main or right menu.
 */
package me.narr8.android.fragment;

import android.app.FragmentTransaction;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.lang.reflect.Method;

import me.narr8.android.dev.R;
import me.narr8.extended.classes.ExActivity;
import me.narr8.utils.Constants;
import me.narr8.utils.IGetObjectController;
import me.narr8.utils.Log;
import me.narr8.utils.images.ImageLoader;

public abstract class VirtualActivity extends ExActivity implements IFragment, View.OnClickListener {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Set before listeners are wired, so static lookups already see this page as current.
		lastVirtualActivity = this;
		initializeListeners();
	}
	
	@Override
	public boolean handleOnActivityResult(int requestCode, int resultCode,Intent data) {
		return false;
	}	

	/**
	 * `setListeners` skips ids missing from the layout, so a page without a back arrow still
	 * works.
	 */
	private void initializeListeners() {
		int []ids =
		{
				R.id.img_lmenu,
				R.id.img_back,
				R.id.btn_more_stories_featured
		};
		setListeners(ids);
	}
	protected void setListeners(int []ids){
		setListeners(ids,null);
	}
	/**
	 * A null parent searches the whole page; otherwise only that subtree is searched, which suits
	 * views inside an included layout.
	 */
	protected void setListeners(int []ids,View parent){
		for (int id : ids){
			View v;
			if (parent == null){
				v=findViewById(id);
			}else{
				v=parent.findViewById(id);
			}
			
			if (v!=null){
				v.setOnClickListener(this);
			}
		}
	}	
    
    @Override
	public void onClick(View v) {
		int viewId = v.getId();
		if (viewId == R.id.img_lmenu || viewId == R.id.img_back){
			((ContainerActivity)ExActivity.lastActivity).onClick(v);
		}else if (viewId == R.id.btn_more_stories_featured){
			// An empty link means nothing is launched; the intent starts from `lastActivity`, the
			// real Android activity.
			if (ExActivity.MARKET_LINK_FULL_APP.length()!=0){
				Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(MARKET_LINK_FULL_APP));
				lastActivity.startActivity(browserIntent);
			}
		}
	}	

	@Override
	public boolean isMenuHide() {
		// Hides the menu icon when a back target exists, or on a tablet in landscape. Example: a
		// phone in portrait with no previous mode gives false, so `updateHeader` shows
		// `img_lmenu`.
		return (GlobalMode.getPreviousMode()!=null) || (((ContainerActivity)ExActivity.lastActivity).landscape && Constants.DeviceType.TABLET.isCurrentDeviceType());
	}
    
	@Override
	public void show(ContainerActivity fContainer) {
		try {
			FragmentTransaction fTrans = fContainer.getFragmentManager().beginTransaction();
			
			// A found tag means the fragment was added earlier, so it is only shown; adding it
			// again would place a second copy in the container.
			if (fContainer.getFragmentManager().findFragmentByTag(String.valueOf(GlobalMode.CATALOG_FEATURED.getActivityFragment().hashCode()))!=null){
				fTrans.show(GlobalMode.CATALOG_FEATURED.getActivityFragment());
			}else{
				fTrans.add(fContainer.getContainer().getId(),
						GlobalMode.CATALOG_FEATURED.getActivityFragment(), 
						String.valueOf(GlobalMode.CATALOG_FEATURED.getActivityFragment().hashCode()));
			}
			
			fTrans.commit();
		} catch (Exception e) {
			Log.e("NARR8_FRAGMENT", e.getMessage());
		}
	}

	@Override
	public void hide(ContainerActivity fContainer) {
		FragmentTransaction fTrans = fContainer.getFragmentManager().beginTransaction();
		// Hidden, not removed, so `show` can find it again by tag.
		fTrans.hide(GlobalMode.CATALOG_FEATURED.getActivityFragment());
		fTrans.commitAllowingStateLoss();
	}

	protected void updateHeader() {
		TextView view = (TextView) findViewById(R.id.img_back_title);//absent when the layout has no back header
		if (view!=null){
			// The back arrow appears only when there is a previous mode.
			findViewById(R.id.img_back).setVisibility(GlobalMode.getPreviousMode()!=null ?  View.VISIBLE : View.GONE);

			String previousFragmentTitle = GlobalMode.getPreviousMode()!=null ? GlobalMode.getPreviousMode().getTitleString() : "";
			// For the listed kids app types, three spaces replace the previous mode's title.
			view.setText(Constants.isCurrentAppType(Constants.AppType.KIDS_DISNEY, Constants.AppType.KIDS_RIPOL,Constants.AppType.KIDS_RIPOL_LISTEN)
						 ?  "   " : previousFragmentTitle);
			
			view.setGravity(Gravity.CENTER);
		}
		
		if (findViewById(R.id.img_lmenu)!=null){
			findViewById(R.id.img_lmenu).setVisibility(isMenuHide() ? View.GONE : View.VISIBLE);
		}
	}
	
	@Override
	public void setMode(GlobalMode mode) {
		updateHeader();
	}

	@Override
	public boolean handleBackEvent() {
		boolean handled = false;
		GlobalMode previousMode = GlobalMode.getPreviousMode();
		// With no previous mode it returns false so the caller can handle back; otherwise it
		// switches to that mode.
		if (previousMode!=null){
			GlobalMode.setMode(previousMode,false);
			handled = true;
		}

		return handled;
	}
	
	
	protected void updateUserInterface() {
		if (ExActivity.lastActivity instanceof ContainerActivity){
			ContainerActivity lastActivity = ((ContainerActivity)ExActivity.lastActivity);
			// The user block exists only in layouts with the main menu; without it the name and
			// avatar are skipped, but the title and the container are still refreshed.
			if (lastActivity.findViewById(R.id.il_menu_main)!=null &&
				lastActivity.findViewById(R.id.il_menu_main).findViewById(R.id.ll_userBlock)!=null){
				
				((TextView)lastActivity.findViewById(R.id.lbl_userName)).setText(IGetObjectController.getInstance().getUser().getName());		

				ImageView img_user = (ImageView)lastActivity.findViewById(R.id.img_user);
				BitmapDrawable drawable = null;
				if (img_user.getDrawable() instanceof BitmapDrawable){
					drawable = (BitmapDrawable)img_user.getDrawable();
				}
				
				// A drawable whose bitmap is missing or recycled is cleared first, since drawing a
				// recycled bitmap throws.
				if (drawable!=null && (drawable.getBitmap()==null || 
									   drawable.getBitmap().isRecycled())){
					((ImageView)lastActivity.findViewById(R.id.img_user)).setImageResource(0);
				}
				
				// With no small image the current, possibly cleared, avatar stays.
				if (IGetObjectController.getInstance().getUser().getImage_small()!=null){
					ImageLoader.displayImage(IGetObjectController.getInstance().getUser().getImage_small(),
							(ImageView)lastActivity.findViewById(R.id.img_user));
				}
			}

			setPageTitle();
			lastActivity.updateUserInterface();
		}
	}
	
	public abstract String getTitleString(); 
	
	public void setPageTitle(){
		if (findViewById(R.id.il_top)!=null && findViewById(R.id.il_top).findViewById(R.id.lbl_title)!=null){
			((TextView)findViewById(R.id.il_top).findViewById(R.id.lbl_title)).setText(getTitleString());
		}
	}
	
	@Override
	public void finish() {
		// Ends the host container, not only this page.
		lastActivity.finish();
	}

	@Override
	public void onResume() {
		lastVirtualActivity = this;
		updateUserInterface();
		updateHeader();
	}
	@Override
	public void onConfigurationChanged(Configuration newConfig){}
	@Override
	public void onStart() {
		((ContainerActivity)ExActivity.lastActivity).closeAllMenus();
		lastVirtualActivity = this;
	}
	@Override
	public void onStop() {}
	@Override
	public void onDestroy() {}
	
	/**
	 * Accepts any object with a public `getMenuId` returning an int; the tapped notification entry
	 * (`ll_authorized_l`) also lights `ll_userBlock_right`.
	 */
	public boolean selectCurrentTapRight(Object en){
		try {
			if (en==null){
				return false;
			}
			
			Method method = en.getClass().getMethod("getMenuId");
			
			// If `il_menu_right` is absent, parent is null and the exception path returns false.
			View parent = (View)findViewById(R.id.il_menu_right);
			for (OnClickUtils menuItem : IGetObjectController.getInstance().getOnClickUtils().getValues()){
				View v = parent.findViewById(menuItem.getMenuId());
				if (v!=null){					
					if (menuItem.getMenuId() == R.id.ll_userBlock_right && ((Integer)method.invoke(en))==R.id.ll_authorized_l){
						v.setSelected(true);
					}else{
						v.setSelected(menuItem.getMenuId() == ((Integer)method.invoke(en)));		
					}
				}
			}
		} catch (Exception e) {
			Log.e("NARR8", e.getMessage());
			return false;
		}		

		// Reached only after marking succeeds; it then closes the right menu if open.
		if (GlobalMode.userProfile.mTogglerRight.isMenuOpened()){
			GlobalMode.userProfile.mTogglerRight.toggleMenu();
		}
		
		return true;
	}
		
	public boolean selectCurrentTap(Object en){	
		try {
			if (en==null){
				return false;
			}
			
			Method method = en.getClass().getMethod("getMenuId");
			
			View parent = (View)findViewById(R.id.il_menu_main);
			for (OnClickUtils menuItem : IGetObjectController.getInstance().getOnClickUtils().getValues()){
				View v = parent.findViewById(menuItem.getMenuId());			
					
				if (v!=null){					
					// Only the matching id ends selected and all others are cleared; e.g. passing
					// `Forum` selects `btn_talk`.
					v.setSelected(menuItem.getMenuId() == ((Integer)method.invoke(en)));
				}
			}
		} catch (Exception e) {
			Log.e("NARR8", e.getMessage());
			return false;
		}	
		
		return true;
	}
}
