/*
 * Shared base for the serial shelf controllers: it builds one pull-to-refresh list as the only
 * tab, Featured, and fills it with the adapter each subclass supplies. Pulling the list calls
 * loadData, which starts the catalog, banner, pack and settings requests together; the catalog
 * response then starts the user serials and read marks requests. Each response reports its named
 * piece to loadingController, whose runnable calls onLoadComplete, and onFullDataUpdate then swaps
 * in a fresh adapter. initializeStartState must run before the list is used, since
 * listViewFeatured is null until then.
 */
package me.narr8.android.catalog;

import android.graphics.drawable.StateListDrawable;
import android.view.View;
import android.widget.LinearLayout;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import me.narr8.adapters.BitmapClearableAdapter;
import me.narr8.android.Catalog;
import me.narr8.android.fragment.GlobalMode;
import me.narr8.extended.classes.ExActivity;
import me.narr8.http.AsyncHttpRequest;
import me.narr8.models.Episode;
import me.narr8.models.NarrMedia;
import me.narr8.models.Serial;
import me.narr8.utils.Log;

import org.json.JSONObject;

public abstract class SerialShelfController extends ICatalogInterfaceController {

    /**
     * Created in initializeStartState and reused across data updates; getTabView hands it to
     * createTab.
     */
    protected PullToRefreshListView listViewFeatured;
    protected BitmapClearableAdapter shelfAdapter;
    /**
     * Tracks the named load pieces: marks uses AuthorizedOnlyRule and the other three use
     * SimpleRule. Its runnable first updates the UI through onLoadComplete, then ends the refresh
     * state of both the list and the controller.
     */
    private CatalogUtils.PiceLoadingController loadingController = new CatalogUtils.PiceLoadingController(new Runnable() {

        @Override
        public void run() {
            onLoadComplete();
            listViewFeatured.onRefreshComplete();
            loadingController.onRefreshComplete();
        }
    }, new CatalogUtils.SimpleRule("contentList"), new CatalogUtils.SimpleRule("userData"), new CatalogUtils.SimpleRule("featured"), new CatalogUtils.AuthorizedOnlyRule("marks")

    );

    public SerialShelfController(Catalog catalog) {
        super(catalog);
       
    }

    abstract public BitmapClearableAdapter getAdapter();

    @Override
    public void initializeStartState() {
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        listViewFeatured = new PullToRefreshListView(ExActivity.lastActivity);
        listViewFeatured.getRefreshableView().setDividerHeight(0);
        listViewFeatured.setLayoutParams(lp);
        listViewFeatured.getRefreshableView().setOverScrollMode(View.OVER_SCROLL_NEVER);
        listViewFeatured.getRefreshableView().setVerticalScrollBarEnabled(false);
        // An empty StateListDrawable draws nothing, so rows show no pressed highlight.
        listViewFeatured.getRefreshableView().setSelector(new StateListDrawable());

        shelfAdapter = getAdapter();
        listViewFeatured.getRefreshableView().setAdapter(shelfAdapter);
        listViewFeatured.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener() {

            @Override
            public void onRefresh() {
                loadData();
            }
        });
    }

    @Override
    public void onConfigurationChanged() {

    }

    /**
     * Turns a media item into a serial and a start index. For an Episode, the index is its
     * position in the serial plus 1 unless the serial is fake, so the third episode gives 3, or 2
     * in a fake serial. For a Serial, it is the Integer tag, or 0 when the tag is null. Any other
     * type opens nothing.
     */
    @Override
    public void showNarrPopup(NarrMedia media, Object tag) {

        Serial serial;
        int index = 0;
        if (media instanceof Episode) {
            Episode episode = (Episode) media;
            serial = episode.getSerial();
            int indexOff = serial.isFake() ? 0 : 1;
            index = serial.getEpisodes().indexOf(episode) + indexOff;
        } else if (media instanceof Serial) {
            serial = (Serial) media;
            index = (tag != null) ? (Integer) tag : 0;
        } else {
            return;
        }
        showSerialDialog(serial, index);
    }

    /**
     * Rebuilds the episode data and swaps in a new adapter on each full update, so the list shows
     * CatalogData as it stands after setUpEpisodes.
     */
    @Override
    public void onFullDataUpdate() {
        CatalogData.setUpEpisodes();
        CatalogUtils.checkMicroUpdates();
        shelfAdapter = getAdapter();
        listViewFeatured.getRefreshableView().setAdapter(shelfAdapter);
        shelfAdapter.notifyDataSetChanged();

    }

    @Override
    public void onMySubscriptionsDataUpdate() {
    }

    @Override
    public void loadData() {
        // The no-argument form, used by pull-to-refresh, passes true for silentMode.
        loadData(true);
    }

    /**
     * Only Featured is offered, so initializeTabs builds one tab and hides the other taps.
     */
    @Override
    public boolean isTabAvialable(CatalogUtils val) {
        return val == CatalogUtils.Featured;
    }

    @Override
    public View getTabView(CatalogUtils val) {

        return val == CatalogUtils.Featured ? listViewFeatured : null;
    }

    protected void showSerialDialog(Serial serial, int index) {
        try {
            // Failures opening the serial fragment are logged, not thrown.
            GlobalMode.setMode(GlobalMode.FRAGMENT_SERIAL, serial, index, false);
        } catch (Exception e) {
            Log.e("NARR8", "Error: " + e.getMessage(), e);
        }
    }

    @Override
    public void loadData(final boolean silentMode) {
        // Calls made while loadingController reports refreshing are ignored; setRefreshing below
        // marks a load as in progress.
        if (!loadingController.isRefreshing())
            CatalogNet.loadDataInRunnable(new Runnable() {

                @Override
                public void run() {
                    // The controller is reset before the pieces of this load start reporting.
                    loadingController.resetController();
                    listViewFeatured.setRefreshing();
                    loadingController.setRefreshing();
                    CatalogNet.loadCatalog(silentMode, new AsyncHttpRequest.TaggedHttpJSONResponse() {
                        // user data and marks are loaded once the catalog arrives
                        private Runnable postLoad = new Runnable() {

                            @Override
                            public void run() {
                                CatalogNet.loadMySerials(silentMode, new AsyncHttpRequest.TaggedHttpJSONResponse() {

                                    @Override
                                    public void onResponse(boolean succesfull, JSONObject response) {
                                        loadingController.finishPice("userData");
                                    }
                                });

                                CatalogNet.loadReadMarks(new AsyncHttpRequest.TaggedHttpJSONResponse() {

                                    @Override
                                    public void onResponse(boolean succesfull, JSONObject response) {
                                        loadingController.finishPice("marks");
                                    }
                                });
                            }
                        };

                        @Override
                        public void onResponse(boolean succesfull, JSONObject response) {
                           
                            // Each piece is finished whatever the success flag says; postLoad is
                            // posted to the UI thread of lastActivity.
                            loadingController.finishPice("contentList");
                            ExActivity.lastActivity.runOnUiThread(postLoad);
                        }
                    });
                    CatalogNet.loadBanners(silentMode, new AsyncHttpRequest.TaggedHttpJSONResponse() {

                        @Override
                        public void onResponse(boolean succesfull, JSONObject response) {
                            
                            loadingController.finishPice("featured");
                        }
                    });
                    CatalogNet.loadPacks(new AsyncHttpRequest.TaggedHttpJSONResponse() {

                        @Override
                        public void onResponse(boolean succesfull, JSONObject response) {
                            loadingController.finishPice("packages");
                        }
                    });
                    // Settings load with no callback, so they take no part in loadingController's
                    // pieces.
                    CatalogNet.loadSettings(null);

                }
            });
    }
}
