/*
 * Links each menu button's view id to one shared instance, and turns a clicked id into a
 * `GlobalMode` switch. `getValues` builds a list of the fifteen constants on first use and caches
 * it. `VirtualActivity` walks that list to mark the tapped button as selected. `onClick` first
 * closes the portrait slide menu when the current activity is a `ContainerActivity`, then
 * dispatches on the id.
 */
package me.narr8.android.fragment;

import java.util.ArrayList;
import java.util.Collection;

import me.narr8.android.dev.R;
import me.narr8.extended.classes.ExActivity;
import me.narr8.utils.ActionsWrapper;

public class OnClickUtils {
	/**
	 * Each constant holds one menu view id, read back through `getMenuId`; the names need not
	 * match the ids, e.g. `Catalog` holds `btn_fanfic`, which `onClick` maps to `CATALOG_CATALOG`.
	 */
	public static final OnClickUtils Featured = new OnClickUtils(R.id.btn_featured);
	public static final OnClickUtils Catalog = new OnClickUtils(R.id.btn_fanfic);
	public static final OnClickUtils MySerials= new OnClickUtils(R.id.btn_myseries);
	public static final OnClickUtils Fanfic= new OnClickUtils(R.id.btn_workshop);
	public static final OnClickUtils Forum= new OnClickUtils(R.id.btn_talk);
	public static final OnClickUtils Friends= new OnClickUtils(R.id.btn_friends);
	public static final OnClickUtils Support= new OnClickUtils(R.id.menu_btn_support);
	public static final OnClickUtils Social= new OnClickUtils(R.id.menu_btn_social);
	public static final OnClickUtils Settings= new OnClickUtils(R.id.menu_btn_settings);
	public static final OnClickUtils Notif = new OnClickUtils(R.id.ll_authorized_l);
	public static final OnClickUtils Login = new OnClickUtils(R.id.btn_login_l);
	public static final OnClickUtils UserNotif  = new OnClickUtils(R.id.ll_userBlock_right);
	public static final OnClickUtils UserSettings = new OnClickUtils(R.id.menu_user_btn_settings);
	public static final OnClickUtils UserEdit = new OnClickUtils(R.id.btn_user_edit);
	public static final OnClickUtils UserBank= new OnClickUtils(R.id.btn_bank);
	
	
	/**
	 * Leaves `menuId` at 0; such an instance is still usable for `getValues`.
	 */
	public OnClickUtils(){
	}
	
	
	/**
	 * Filled lazily by `getValues` and kept per instance, so each instance builds its own list of
	 * the same shared constants.
	 */
	private Collection<OnClickUtils> values;
	public Collection<OnClickUtils> getValues(){
		if (values!=null){
			return values;
		}else{
			// Order is main menu items, then footer items, then user-block items; selection
			// depends only on id equality, not on position.
			values = new ArrayList<OnClickUtils>();
			values.add(Featured);
			values.add(Catalog);
			values.add(MySerials);
			values.add(Fanfic);
			values.add(Forum);
			values.add(Friends);
			values.add(Settings);
			values.add(Support);
			values.add(Social);
			
			values.add(Notif);
			values.add(Login);
			values.add(UserNotif);
			values.add(UserSettings);
			values.add(UserEdit);
			values.add(UserBank);
			
			return values;
		}
	}
	
	
	private int menuId;
    public OnClickUtils(int menuId) {
		this.menuId = menuId;
	}
    public int getMenuId(){
    	return menuId;
    }
    
    /**
     * Takes the clicked view id rather than the `View`, so callers can pass any id.
     */
    public boolean onClick(int v){
		// Starts true, so every id except login reports true, including ids with no branch below.
		boolean isPopToFirst = true;
		if (ExActivity.lastActivity instanceof ContainerActivity){
			ContainerActivity lastActivity = ((ContainerActivity)ExActivity.lastActivity);
			// In landscape the menu stays as it is; only the portrait toggle is closed.
			if (!lastActivity.landscape){
				if (lastActivity.mTogglerMain.isMenuOpened()){
					lastActivity.mTogglerMain.toggleMenu();
				}
			}
		}
		
		if (v == R.id.btn_login_l){
			// Login is the one case whose result comes from elsewhere, the login dialog helper,
			// instead of a mode switch.
			isPopToFirst = new ActionsWrapper().showLoginDialog(true);
		}else if (v == R.id.ll_authorized_l){
			GlobalMode.setMode(GlobalMode.USER_PROFILE_NOTIF);
		}else if (v == R.id.btn_featured){
			GlobalMode.setMode(GlobalMode.CATALOG_FEATURED);
		}else if (v == R.id.btn_fanfic){
			GlobalMode.setMode(GlobalMode.CATALOG_CATALOG);
		}else if (v == R.id.btn_workshop){
			GlobalMode.setMode(GlobalMode.CATALOG_WORKSHOP);
		}else if (v == R.id.btn_myseries){
			GlobalMode.setMode(GlobalMode.CATALOG_MYSERIALS);
		}else if (v == R.id.btn_talk){
			GlobalMode.setMode(GlobalMode.FRAGMENT_FORUM);
		}else if (v == R.id.btn_friends){
			GlobalMode.setMode(GlobalMode.FRAGMENT_FRIENDS);
		}else if (v == R.id.menu_btn_social){
			GlobalMode.setMode(GlobalMode.FRAGMENT_ABOUT_MENU);
		}else if (v == R.id.menu_btn_support){
			GlobalMode.setMode(GlobalMode.FRAGMENT_SUPPORT);
		}else if (v == R.id.menu_btn_settings){
			GlobalMode.setMode(GlobalMode.FRAGMENT_APP_SETTINGS);
		}
		
		// Ids such as `ll_userBlock_right` or `btn_user_edit` fall through with no mode change and
		// still return true.
		return isPopToFirst;
	}
}
