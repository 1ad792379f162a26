/*
 * Supplies the library app's answers to the IGetObjectController hooks: the database helper class,
 * serial and settings fragments, pull-to-refresh styling and an episodes grid. The user, mode,
 * catalog, click and action helpers are created once per instance, and the getters hand out those
 * same objects, so callers share their state. clearUserData swaps in a fresh UserModel and
 * notifies listeners, while setUser replaces it without notifying.
 */
package me.narr8.utils;

import android.graphics.Color;

import com.handmark.pulltorefresh.library.PullToRefreshAdapterViewBase;

import me.narr8.adapters.CatalogAdapter;
import me.narr8.android.catalog.CatalogData;
import me.narr8.android.catalog.CatalogUtils;
import me.narr8.android.dev.R;
import me.narr8.android.fragment.GlobalMode;
import me.narr8.android.fragment.OnClickUtils;
import me.narr8.android.fragments_v2.ExFragment;
import me.narr8.android.fragments_v2.SerialFragment;
import me.narr8.android.fragments_v2.SettingsFragment;
import me.narr8.database.DBHelper;
import me.narr8.models.NarrMedia;
import me.narr8.models.Serial;
import me.narr8.models.UserModel;

public abstract class LibraryAppGetObjectController extends IGetObjectController {
    private UserModel user = new UserModel();
    private GlobalMode globalMode = new GlobalMode();
    private CatalogUtils catalogUtils = new CatalogUtils();
    private OnClickUtils onClickUtils = new OnClickUtils();
    private ActionsWrapper actionsWrapper = new ActionsWrapper();

    @Override
    public void clearUserData() {
        user = new UserModel();
        UserModel.notifyListeners(user);
    }

    @Override
    public Class getDBHelperClass() {
        return DBHelper.class;
    }

    @Override
    public void saveAllToDB() {
        CatalogData.saveAllToDB();
    }

    @Override
    public SerialFragment getSerialFragment() {
        return new SerialFragment();
    }

    @Override
    public ExFragment getSettingsFragment() {
        return new SettingsFragment();
    }

    @Override
    public ExFragment getCatalogFiltersFragment() {
        // Returns null, so callers must treat the catalog filters fragment as absent.
        return null;
    }

    @Override
    public ActionsWrapper getActionsWrapper() {
        return actionsWrapper;
    }

    @Override
    public CatalogAdapter getItemsBottomContainer(NarrMedia item) {
        // Any item that is not a Serial is cast to Package, so other NarrMedia kinds throw
        // ClassCastException here.
        CatalogAdapter episodesAdapter = new CatalogAdapter("epPop", null, CatalogAdapter.FilterType.EPISODES);
        if (item instanceof Serial) {
            episodesAdapter.setEpisodes(((Serial) item).getEpisodes());
        } else {
            episodesAdapter.setEpisodes(((me.narr8.models.Package) item).getEpisodes());
            // Only package episodes are flagged unsorted; serial episodes keep the adapter's
            // default.
            episodesAdapter.flUnsorted = true;
        }

        // Two-column grid in descending order with marks shown and both plain and sticky section
        // headers turned off.
        episodesAdapter.setColumns(2);
        episodesAdapter.setSortMode(CatalogAdapter.Sort.ORDER_DESC);
        episodesAdapter.setShowMarks(true);
        episodesAdapter.setShowSections(false);
        episodesAdapter.setShowStickyGridSections(false);
        return episodesAdapter;
    }

    @Override
    public OnClickUtils getOnClickUtils() {
        return onClickUtils;
    }

    @Override
    public CatalogUtils getCatalogUtils() {
        return catalogUtils;
    }

    @Override
    public GlobalMode getGlobalMode() {
        return globalMode;
    }

    @Override
    public UserModel getUser() {
        return user;
    }

    @Override
    public void setUser(UserModel user) {
        this.user = user;
    }

    @Override
    public void initPullToRefreshViewStyle(PullToRefreshAdapterViewBase lv) {
        // Replaces the default progress view with the white layout and colours the refreshing
        // label to match.
        lv.setCustomProgress(lv.getContext(), R.layout.custom_pb_white);
        lv.setRefreshingLabelColor(Color.WHITE);
    }
}
