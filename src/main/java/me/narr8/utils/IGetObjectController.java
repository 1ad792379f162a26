/*
 * Abstract factory for app-wide objects: catalog controllers, adapters, fragments, fonts and the
 * database helper class. It also holds the current user and is reached through one static
 * instance. EpisodeButtonHelper and FacebookController call getInstance().getUser() directly, so
 * setInstance must run before them; until then getInstance returns null.
 */
package me.narr8.utils;

import com.handmark.pulltorefresh.library.PullToRefreshAdapterViewBase;

import me.narr8.adapters.CatalogAdapter;
import me.narr8.adapters.GalleryAdapter;
import me.narr8.android.Catalog;
import me.narr8.android.catalog.CatalogUtils;
import me.narr8.android.catalog.ICatalogInterfaceController;
import me.narr8.android.fragment.GlobalMode;
import me.narr8.android.fragment.OnClickUtils;
import me.narr8.android.fragments_v2.ExFragment;
import me.narr8.database.DBHelper;
import me.narr8.models.NarrMedia;
import me.narr8.models.UserModel;

public abstract class IGetObjectController {

    private static IGetObjectController instance;

    public abstract ICatalogInterfaceController getInterfaceController(boolean tablet, Catalog catalog);

    public abstract ActionsWrapper getActionsWrapper();

    public abstract GalleryAdapter getGalleryAdapter(NarrMedia serial);

    public abstract FontController getFontController();

    public abstract Class getSplashClass();

    /**
     * No check is made here. Each call replaces the instance, and the last one wins for every
     * caller of getInstance.
     */
    public static void setInstance(IGetObjectController getObjectController){
        instance = getObjectController;
    }

    public static IGetObjectController getInstance() {
        return instance;
    }

    public abstract void saveAllToDB();
    
    public abstract OnClickUtils getOnClickUtils();
    
    public abstract CatalogUtils getCatalogUtils();
    
    public abstract GlobalMode getGlobalMode();
    
    public abstract ExFragment getCatalogFiltersFragment();
    
    public abstract ExFragment getSerialFragment();
    
    public abstract ExFragment getSettingsFragment();
    
    public abstract Class<DBHelper> getDBHelperClass();

    public abstract void initPullToRefreshViewStyle(PullToRefreshAdapterViewBase adapterView);
    
    public abstract CatalogAdapter getItemsBottomContainer(NarrMedia item);

    public abstract void clearUserData();

	public abstract UserModel getUser();

	public abstract void setUser(UserModel user);
	
}
