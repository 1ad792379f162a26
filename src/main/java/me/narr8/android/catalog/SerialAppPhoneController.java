/*
 * Phone controller for the serial shelf: it locks the screen to portrait, wires the login and
 * profile buttons, and moves the Featured tab wrapper out of rl_content into a swipeable
 * MainTabViewPager. Its list adapter shows every episode of every serial in
 * CatalogData.serialsMap, headed by the first episode's serial. A swipe that settles on a new page
 * sets the catalog mode and updates the GlobalMode stack. In the other direction, onModeChanged
 * syncs the menu taps and the pager.
 */
package me.narr8.android.catalog;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.Collection;

import me.narr8.adapters.BitmapClearableAdapter;
import me.narr8.adapters.CatalogAdapter;
import me.narr8.adapters.MainTabPagerAdapter;
import me.narr8.android.Catalog;
import me.narr8.android.R;
import me.narr8.android.fragment.GlobalMode;
import me.narr8.extended.classes.ExActivity;
import me.narr8.extended.views.viewpager.MainTabViewPager;
import me.narr8.models.Episode;
import me.narr8.models.Serial;
import me.narr8.utils.IGetObjectController;

public final class SerialAppPhoneController extends SerialShelfController {
   

    /**
     * Created in postInitialize; onModeChanged uses it, so it must run after initializeListeners.
     */
    private MainTabPagerAdapter mainTabPagerAdapter;

    public SerialAppPhoneController(Catalog catalog) {
        super(catalog);
    }

    @Override
    public void initializeStartState() {

        // super builds the list and its adapter before the orientation lock is applied.
        super.initializeStartState();
        ExActivity.lastActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

    }

    /**
     * Joins the episode lists in the collection's iteration order; no serials gives an empty list.
     */
    private ArrayList<Episode> getEpisodesFromSerials(Collection<Serial> items) {
        ArrayList<Episode> episodes = new ArrayList<Episode>();
        for (Serial serial : items)
            episodes.addAll(serial.getEpisodes());
        return episodes;
    }

    @Override
    public void initializeListeners() {
        setListeners(new int[]{ R.id.ll_authorized_r, R.id.btn_login_r });

        postInitialize();
    }

    @Override
    public void onClick(View v) {
        final int i = v.getId();
        if (i == R.id.btn_login_r) {
            getActionsWrapper().showLoginDialog(true);
        } else if (i == R.id.ll_authorized_r) {
            getActionsWrapper().showUserProfile();
        }
    }

    /**
     * Expects the Featured wrapper built by createTab to be inside rl_content. The wrapper is
     * fetched before removeAllViews clears the container and is handed to the adapter, then the
     * pager takes the container's place.
     */
    private void postInitialize() {
        MainTabViewPager pager = new MainTabViewPager(ExActivity.lastActivity);
        pager.setOverScrollMode(View.OVER_SCROLL_NEVER);
        mainTabPagerAdapter = new MainTabPagerAdapter(pager, this);
        final LinearLayout rl_content = (LinearLayout) findViewById(R.id.rl_content);
        for (final CatalogUtils mode : IGetObjectController.getInstance().getCatalogUtils().getValues()) {
            if (mode != CatalogUtils.Featured)
                continue;

            mainTabPagerAdapter.addPage(mode, rl_content.findViewById(mode.getWrapperId()));
        }

        // A missing title view throws here, and the exception is ignored.
        try {
            findViewById(R.id.lbl_title).setVisibility(View.GONE);
        } catch (Exception e) {

        }
        rl_content.removeAllViews();
        rl_content.addView(pager, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));

        pager.setAdapter(mainTabPagerAdapter);
        pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            // Last page selected, read when scrolling goes idle, so the mode changes only after a
            // swipe settles.
            private int position = -1;

            @Override
            public void onPageSelected(int position) {
                this.position = position;

            }

            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {

            }

            @Override
            public void onPageScrollStateChanged(int state) {
                if (state == ViewPager.SCROLL_STATE_IDLE) {
                    CatalogUtils selected = mainTabPagerAdapter.getItem(position);
                    // Nothing happens when the page maps to no mode or to the current one.
                    if (selected != getMode() && selected != null) {
                        catalogActivity.setMode(selected);
                        GlobalMode.updateStack(GlobalMode.getModebyCatalogMode(selected), true);
                        // The soft keyboard is hidden on every new mode except Catalog.
                        if (getMode() != CatalogUtils.Catalog)
                            hideSofInput();

                    }
                } else {
                    // Any scroll state other than idle shows the left menu icon.
                    findViewById(R.id.img_lmenu).setVisibility(View.VISIBLE);
                }
            }
        });

    }

    protected void hideSofInput() {
        // Does nothing when the filter field is absent.
        if (findViewById(R.id.txt_catalog_filter) != null) {
            final InputMethodManager imm = (InputMethodManager) ExActivity.lastActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(findViewById(R.id.txt_catalog_filter).getWindowToken(), 0);
        }
    }

    /**
     * Builds a fresh adapter of book episodes in ORDER sort, with marks shown and no sections. For
     * example, serials of 3 and 2 episodes give 5 rows. The header is built from episode 0, so an
     * empty catalog gets none, and the header's filter controls are hidden.
     */
    @Override
    public BitmapClearableAdapter getAdapter() {
        ArrayList<Episode> allEpisodes = getEpisodesFromSerials(CatalogData.serialsMap.values());
        CatalogAdapter serialAdapter = new CatalogAdapter("serial", null, allEpisodes);
        serialAdapter.setFilterByType(CatalogAdapter.FilterType.BOOKS);
        serialAdapter.setShowSections(false);
        serialAdapter.setShowMarks(true);
        serialAdapter.setSortMode(CatalogAdapter.Sort.ORDER);
        serialAdapter.onViewAction = CatalogListeners.getInstance(this).onCatalogAdapterViewClick;
        serialAdapter.onWrapperAction = CatalogListeners.getInstance(this).onCatalogAdapterBgClick;
        if (allEpisodes.size() != 0) {
            final Episode firstEpisode = allEpisodes.get(0);
            View serialHeader = CatalogAdapter.inflateSerialheader(null, firstEpisode.getSerial(), CatalogListeners.getInstance(this).onCatalogAdapterBgClick);
            setVisibility(serialHeader, R.id.filter, View.GONE);
            setVisibility(serialHeader, R.id.lbl_myserieslist_filter_container, View.GONE);
            serialAdapter.addHeader(serialHeader);
        }
        return serialAdapter;
    }

    /**
     * Stores the mode, marks only its tap as selected and moves the pager to it; il_menu_main must
     * be present.
     */
    @Override
    public void onModeChanged(CatalogUtils mode) {
        super.onModeChanged(mode);
        View parent = findViewById(R.id.il_menu_main);
        for (CatalogUtils value : IGetObjectController.getInstance().getCatalogUtils().getValues()) {
            View tap = parent.findViewById(value.getTapId());
            if (tap != null) {
                tap.setSelected(mode == value);
            }
        }
        mainTabPagerAdapter.setSelected(mode);

    }

	@Override
	public void onSetMode(CatalogUtils featured) {

	}

}
