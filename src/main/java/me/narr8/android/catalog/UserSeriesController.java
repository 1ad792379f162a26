/*
 * Adds two user tabs to the shelf: a list of subscribed series and a grid of the user's own fan
 * books, grouped into sections by a splitter and sorter. initializeStartState builds the views and
 * adapter and then hands over to the superclass; the tab methods route the MySerials and Fanfic
 * tabs to these views and pass every other tab up. loadData starts a batch of requests, and each
 * callback reports one named piece to loadingController, whose Runnable ends the refresh. Delete
 * clicks either remove an episode or toggle a series subscription, then reload the affected data.
 */
package me.narr8.android.catalog;

import android.graphics.drawable.StateListDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Set;

import me.narr8.adapters.CatalogAdapter;
import me.narr8.android.Catalog;
import me.narr8.android.dev.R;
import me.narr8.extended.classes.ExActivity;
import me.narr8.extended.views.stickygridheaders.StickyGridHeadersGridView;
import me.narr8.http.AsyncHttpRequest;
import me.narr8.models.Episode;
import me.narr8.models.NarrMedia;
import me.narr8.models.Serial;
import me.narr8.utils.DotsCounter;
import me.narr8.utils.Narr8Utils;

import org.json.JSONObject;

public abstract class UserSeriesController extends ShelfController {


	protected Runnable onMarkSeriesAsRead;

    protected StickyGridHeadersGridView gridViewMyBooks;

    protected ListView listViewMySerials;

    protected CatalogAdapter myBooksAdapter;

	/**
	 * Shows the count on the lbl_counter_mySerials label and hides the label when the count is
	 * zero or negative; if no view has that id, or it is not a TextView, nothing happens.
	 */
	protected DotsCounter.ICountUpdater onMySerialsCountUpdate = new DotsCounter.ICountUpdater() {

		@Override
		public void onCountUpdated(final Integer count) {
            final View v = findViewById(R.id.lbl_counter_mySerials);
            if(v instanceof TextView){
                final TextView counter = (TextView)v;
                counter.setText(count.toString());
                counter.setVisibility(count.intValue() > 0 ? View.VISIBLE : View.GONE);
            }
        }

    };

    /**
     * Shared delete handler given to the fan-books adapter. It acts on the clicked view's tag: an
     * Episode is removed, a Serial is unsubscribed, and any other tag, including null, is ignored.
     */
    protected View.OnClickListener onDeleteClick = new View.OnClickListener() {

        // The view is disabled in the pre-action so it cannot be tapped twice while the request
        // runs. It is re-enabled on response, and the fan books are reloaded whether or not the
        // request succeeded.
        private void deleteEpisode(final View v, final Episode episode) {
            Narr8Utils.removeEpisode(episode, null, new AsyncHttpRequest.HttpJSONResponseWithPreAction() {

                @Override
                public void onResponse(final boolean succesfull, final JSONObject response) {
                    v.setEnabled(true);
                    onMyUserBooksDataUpdate();
                }

                @Override
                public void onPreAction() {
                    v.setEnabled(false);
                }

            }, true);
        }

        private void deleteSerial(final View v, final Serial serial) {
            // Deleting a series is done by toggling its subscription. The button is re-enabled on
            // any response, but the full data refresh runs only on success.
            Narr8Utils.toggleSerialSubscribe(serial, null, new AsyncHttpRequest.HttpJSONResponseWithPreAction() {

                @Override
                public void onResponse(final boolean succesfull, final JSONObject response) {
                    v.setEnabled(true);
                    if(succesfull) {
                        onFullDataUpdate();
                    }
                }

                @Override
                public void onPreAction() {
                    v.setEnabled(false);
                }

            });
        }

        @Override
        public void onClick(final View v) {
            final Object item = v.getTag();
            if(item != null && (item instanceof Episode || item instanceof Serial)) {
                if(item instanceof Episode) {
                    deleteEpisode(v, (Episode)item);
                } else {
                    deleteSerial(v, (Serial)item);
                }
            }
        }

    };

    protected View mySerialsEmpty;

    protected View myBooksEmpty;

    public UserSeriesController(final Catalog catalog){
        super(catalog);
    }

    /**
     * Puts each episode in a section chosen by its serial's id: "books" maps to UC_IN_PROGRESS,
     * "fanBooks" to CATALOG_UC_IN_PROGRESS and "friend_books" to UC_FRIENDS_CONTENT. Items that
     * are not episodes, and any other id, get a null section.
     */
    private CatalogAdapter.ISectionSplitter myFanficSplitter = new CatalogAdapter.ISectionSplitter() {

        @Override
        public String getSection(final NarrMedia item) {
            String s = null;
            if(item instanceof Episode) {
                final Episode ep = (Episode)item;
                final String type = ep.getSerial().getId();
                if(type.equals("books")){
                    s = getString(R.string.UC_IN_PROGRESS);
                } else if(type.equals("fanBooks")){
                    s = getString(R.string.CATALOG_UC_IN_PROGRESS);
                } else if(type.equals("friend_books")){
                    s = getString(R.string.UC_FRIENDS_CONTENT);
                }
            }

            return s;
        }

    };

    /**
     * Ignores the given set and always returns the same three titles in a fixed order (in
     * progress, friends, catalog in progress). These titles must match the strings the splitter
     * returns.
     */
    private CatalogAdapter.ISectionsSorter myFanficSectionSorter = new CatalogAdapter.ISectionsSorter() {

        @Override
        public String[] sortSections(final Set<String> sections) {
            return new String[] {
                getString(R.string.UC_IN_PROGRESS),
                getString(R.string.UC_FRIENDS_CONTENT),
                getString(R.string.CATALOG_UC_IN_PROGRESS)
            };
        }

    };

    @Override
    public void initializeStartState() {

        // A single LayoutParams object filling the parent is shared by both the list and the grid.
        final LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        // Both views are built on ExActivity.lastActivity, so that activity must already exist
        // when this method runs.
        listViewMySerials = new ListView(ExActivity.lastActivity);
        listViewMySerials.setDividerHeight(0);
        // An empty StateListDrawable as the selector removes any visible press or selection
        // highlight.
        listViewMySerials.setSelector(new StateListDrawable());
        listViewMySerials.setOverScrollMode(View.OVER_SCROLL_NEVER);
        listViewMySerials.setLayoutParams(lp);

        gridViewMyBooks = new StickyGridHeadersGridView(ExActivity.lastActivity);
        gridViewMyBooks.setSelector(new StateListDrawable());
        gridViewMyBooks.setOverScrollMode(View.OVER_SCROLL_NEVER);
        gridViewMyBooks.setLayoutParams(lp);


        // Inflated with no parent; getTabDummy hands these out as the empty placeholders for the
        // two tabs.
        mySerialsEmpty = View.inflate(ExActivity.lastActivity, R.layout.my_serials_empty, null);
        myBooksEmpty = View.inflate(ExActivity.lastActivity, R.layout.my_books_empty, null);

        // The adapter starts with the current fan books, sorted by name. Sections are switched off
        // just below, so the splitter and sorter only matter if sections are turned on later.
        myBooksAdapter = new CatalogAdapter("fan",null, CatalogData.getMyFanBooks(),myFanficSplitter,myFanficSectionSorter,CatalogAdapter.Sort.NAME);
        myBooksAdapter.onWrapperAction = CatalogListeners.getInstance(this).onCatalogAdapterBgClick;
        myBooksAdapter.onViewAction = CatalogListeners.getInstance(this).onCatalogAdapterViewClick;
        myBooksAdapter.onDeleteClick = onDeleteClick;
        myBooksAdapter.setEmptyView(myBooksEmpty);
        myBooksAdapter.setShowSections(false);
        gridViewMyBooks.setAdapter(myBooksAdapter);

        // Called last so that the views and the adapter fields are already set when the shelf's
        // own start-up runs.
        super.initializeStartState();
    }

    @Override
    public View getTabView(final CatalogUtils mode) {
        // For example, MySerials returns the list and Fanfic returns the grid; any other tab is
        // resolved by the superclass.
        return mode == CatalogUtils.MySerials ? listViewMySerials : mode == CatalogUtils.Fanfic ? gridViewMyBooks : super.getTabView(mode);
    }

    @Override
    public boolean isTabAvialable(final CatalogUtils mode) {
        return (mode == CatalogUtils.MySerials || mode == CatalogUtils.Fanfic ? true : super.isTabAvialable(mode));
    }

    @Override
    public View getTabDummy(final CatalogUtils tab) {
        return tab == CatalogUtils.MySerials ? mySerialsEmpty : tab == CatalogUtils.Fanfic ? myBooksEmpty : super.getTabDummy(tab);
    }

    @Override
    public void onFullDataUpdate() {
        super.onFullDataUpdate();
        onMySubscriptionsDataUpdate();
        onMyUserBooksDataUpdate();
    }

	/**
	 * Tracks seven named pieces. Every name here must match a string passed to finishPice in
	 * loadData. "marks" and "myFanBooks" use AuthorizedOnlyRule rather than SimpleRule. The
	 * Runnable reports the load as complete and stops the refresh indicators on both the featured
	 * view and the controller.
	 */
	protected CatalogUtils.PiceLoadingController loadingController = new CatalogUtils.PiceLoadingController(new Runnable() {

        @Override
        public void run(){
            onLoadComplete();
            viewFeatured.onRefreshComplete();
            loadingController.onRefreshComplete();
        }
    },new CatalogUtils.SimpleRule("contentList"), new CatalogUtils.SimpleRule("userData") ,new CatalogUtils.SimpleRule("featured")
            ,new CatalogUtils.SimpleRule("games"), new CatalogUtils.SimpleRule("packages") ,new CatalogUtils.AuthorizedOnlyRule("marks"),new CatalogUtils.AuthorizedOnlyRule("myFanBooks"));

    @Override
    public void loadData(final boolean silentMode){
        // A call made while a refresh is already running does nothing, so two batches never
        // overlap on the same controller.
        if(!loadingController.isRefreshing()) {
            CatalogNet.loadDataInRunnable(new Runnable() {

                @Override
                public void run(){
                    // The controller is reset and marked refreshing before any request is sent, so
                    // stale finished pieces from an earlier batch cannot end this one early.
                    loadingController.resetController();
                    viewFeatured.setRefreshing();
                    loadingController.setRefreshing();
                    CatalogNet.checkBonus();
                    CatalogNet.loadCatalog(silentMode,new AsyncHttpRequest.TaggedHttpJSONResponse() {

                        // Runs on the UI thread only after the content list has responded, whether
                        // or not it succeeded. As a result, series and read marks are requested
                        // after the catalog rather than alongside it.
                        private Runnable postLoad = new Runnable() {

                            @Override
                            public void run() {
                                CatalogNet.loadMySerials(silentMode, new AsyncHttpRequest.TaggedHttpJSONResponse() {

                                    @Override
                                    public void onResponse(final boolean succesfull,final JSONObject response) {
                                        loadingController.finishPice("userData");
                                    }
                                });
                                CatalogNet.loadReadMarks(new AsyncHttpRequest.TaggedHttpJSONResponse() {

                                    @Override
                                    public void onResponse(final boolean succesfull,final JSONObject response) {
                                        loadingController.finishPice("marks");
                                    }
                                });
                            }
                        };

                        @Override
                        public void onResponse(final boolean succesfull,final JSONObject response) {
                            loadingController.finishPice("contentList");
                            ExActivity.lastActivity.runOnUiThread(postLoad);
                        }
                    });
                    CatalogNet.loadBanners(silentMode, new AsyncHttpRequest.TaggedHttpJSONResponse() {

                        @Override
                        public void onResponse(final boolean succesfull,final JSONObject response) {
                            loadingController.finishPice("featured");
                        }
                    });
                    CatalogNet.loadMyFanBooks(silentMode, new AsyncHttpRequest.TaggedHttpJSONResponse() {

                        @Override
                        public void onResponse(final boolean succesfull,final JSONObject response) {
                            loadingController.finishPice("myFanBooks");
                        }
                    });
                    CatalogNet.loadGames(new AsyncHttpRequest.TaggedHttpJSONResponse() {

                        @Override
                        public void onResponse(final boolean succesfull,final JSONObject response) {
                            loadingController.finishPice("games");
                        }
                    });
                    CatalogNet.loadPacks(new AsyncHttpRequest.TaggedHttpJSONResponse() {

                        @Override
                        public void onResponse(final boolean succesfull,final JSONObject response) {
                            loadingController.finishPice("packages");
                        }
                    });
                    // Settings are requested with no callback, and no piece is tracked for them,
                    // so they do not affect when the refresh ends.
                    CatalogNet.loadSettings(null);
                }
            });
        }
    }

    /**
     * Shows Done while the view is selected and Edit otherwise; views that are not TextViews are
     * left unchanged.
     */
    protected void setEditButtonText(final View v) {
        if(v instanceof TextView) {
            ((TextView)v).setText(v.isSelected() ? R.string.COMMON_DONE : R.string.COMMON_EDIT);
        }
    }

    @Override
    public void loadData() {
        // The no-argument form always loads in silent mode.
        loadData(true);
    }

    protected void onMyUserBooksDataUpdate() {
        // Replaces the adapter's data with the current fan books; the first two arguments are
        // passed as null.
        myBooksAdapter.setData(null, null, CatalogData.getMyFanBooks());
    }


    @Override
    public void onConfigurationChanged() {
        super.onConfigurationChanged();
        // The adapter is notified so the grid redraws its items after a configuration change.
        myBooksAdapter.notifyDataSetChanged();
    }

}
