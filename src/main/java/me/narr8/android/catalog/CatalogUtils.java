/*
 * Holds the catalog's four main tabs and static helpers used across the catalog. Four shared
 * instances act as constants, and each maps itself to title, statistics, tab-view and
 * stored-preference ids. The currently chosen tab is saved and restored through the "mainTab"
 * preference. The static part starts micro-update requests for downloaded episodes and shows the
 * app-update dialog on market installs. PiceLoadingController pairs with PiceLoadingRule to wait
 * until every currently required named piece of a load has reported in. It then saves to the
 * database and runs a callback on the UI thread.
 */
package me.narr8.android.catalog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import me.narr8.android.dev.R;
import me.narr8.dialogs.DialogUpdate;
import me.narr8.extended.classes.ExActivity;
import me.narr8.http.AsyncHttpRequest;
import me.narr8.models.Episode;
import me.narr8.models.Serial;
import me.narr8.statistic.StatActions;
import me.narr8.statistic.StatReferers;
import me.narr8.utils.Constants;
import me.narr8.utils.IGetObjectController;
import me.narr8.utils.Log;

import org.json.JSONObject;

public class CatalogUtils {
    /**
     * The methods below tell the four constants apart by identity (==). Any other instance built
     * with new matches no branch and gets each method's fallback value.
     */
    public static final CatalogUtils Featured = new CatalogUtils(123, R.id.btn_featured);
    public static final CatalogUtils Catalog = new CatalogUtils(321, R.id.btn_fanfic);
    public static final CatalogUtils MySerials = new CatalogUtils(456, R.id.btn_myseries);
    public static final CatalogUtils Fanfic = new CatalogUtils(654, R.id.btn_workshop);
    /**
     * Template filled by String.format with content id, language, micro-update version (must be an
     * integer for %d) and GOD_MODE, then prefixed with Constants.HOST.
     */
    private static final String urlMicroUpdates = "content/updates/%s.json?lang=%s&from=%d&moder=%b";

    private int pageWrapperId;
    private int tapId;
    public CatalogUtils() {
    }
    public CatalogUtils(int pageWrapperId, int tapId) {
        this.pageWrapperId = pageWrapperId;
        this.tapId = tapId;
    }
    /**
     * Built on first call and cached per instance, not statically; each instance lists the same
     * four constants in the order Featured, Catalog, MySerials, Fanfic.
     */
    private Collection<CatalogUtils> values;
    public Collection<CatalogUtils> getValues() {
        if(values != null) {
            return values;
        }
        values = new ArrayList<>();
        values.add(Featured);
        values.add(Catalog);
        values.add(MySerials);
        values.add(Fanfic);
        return values;
    }
    public int getTitleString() {
        if(this == Featured) {
            // When the current app type is SERIAL, Featured uses the plain catalog title, and
            // otherwise the featured title; unknown instances fall back to the slogan.
            return Constants.AppType.SERIAL.isCurrentAppType()? R.string.CATALOG : R.string.CATALOG_FEATURED;
        } else if(this == Catalog) {
            return R.string.CATALOG;
        } else if(this == MySerials) {
            return R.string.MY_SERIES;
        } else if(this == Fanfic) {
            return R.string.MY_USERS_STORIES;
        }
        return R.string.COMMON_SLOGAN;
    }
    public String getStatString() {
        if(this == Featured) {
            return Constants.AppType.SERIAL.isCurrentAppType()?"Catalog":"Featured";
        } else if(this == Catalog) {
            return "Catalog";
        } else if(this == MySerials) {
            return "MySerials";
        } else if(this == Fanfic) {
            return "Fanfic";
        }
        return "Narr8";
    }
    public int getWrapperId() {
        return pageWrapperId;
    }
    public int getTapId() {
        return tapId;
    }
    /**
     * Same value as getTapId, since the tab button id doubles as the menu id.
     */
    public int getMenuId() {
        return tapId;
    }
    /**
     * Searches the four constants in order by tab button id and returns null when none matches.
     */
    public CatalogUtils getModeById(int id) {
        for(CatalogUtils mode : getValues()) {
            if(mode.getTapId() == id) {
                return mode;
            }
        }
        return null;
    }
    /**
     * Only Catalog and MySerials have their own referer; Featured, Fanfic and any other instance
     * report APP_START.
     */
    public int getStatRefererId() {
        if(this == Catalog) {
            return StatReferers.CATALOG.intValue();
        } else if(this == MySerials) {
            return StatReferers.MY_SERIES.intValue();
        }
        return StatReferers.APP_START.intValue();
    }
    public int getStatActionId() {
        if(this == Featured) {
            return StatActions.TAB_FEATURED.intValue();
        } else if(this == Catalog) {
            return StatActions.TAB_CATALOG.intValue();
        } else if(this == MySerials) {
            return StatActions.TAB_MYSERIES.intValue();
        } else if(this == Fanfic) {
            return StatActions.TAB_MY_USERS_STORIES.intValue();
        }
        return StatActions.APP_START.intValue();
    }
    public CatalogUtils getStoredMode() {
        // Reads the tab id stored by storeMode. If it matches none of the four button ids,
        // Featured is used, so the result is never null.
        CatalogUtils mode = getModeById(ExActivity.appDataPreference.getInteger("mainTab"));
        return mode != null ? mode : Featured;
    }
    public void storeMode() {
        ExActivity.appDataPreference.setValue("mainTab", getTapId());
    }
    public int getInterfaceTabId() {
        if(this == Featured) {
            return R.id.rl_tabs_featured;
        } else if(this == Catalog) {
            return R.id.rl_tabs_catalog;
        } else if(this == MySerials) {
            return R.id.rl_tabs_myseries;
        } else if(this == Fanfic) {
            return R.id.rl_tabs_fanfic;
        }
        // -1 is returned for any instance other than the four constants.
        return -1;
    }

    //  LISTENERS
    //-------------------------------------------------------------------------------------------
    public interface IOnConfigChangedRegister {
        /**
         * Lets a component add and remove Runnables; when they are invoked is left to the
         * implementer.
         */
        void addListener(Runnable listener);
        void removeListener(Runnable listener);
    }
    public interface OnAbstractItemActionListener {
        void onItemAction(Object object);
    }
    public interface OnWAbstractItemActionListener {
        /**
         * Like the listener above, but with a second value passed alongside the item.
         */
        void onItemAction(Object object, Object what);
    }

    //  CHECK
    //-------------------------------------------------------------------------------------------
    public static void checkMicroUpdates() {
        // Runs the per-episode check on every episode of every serial in CatalogData.serialsMap.
        Log.d("NARR8", "DM: checkMicroUpdates();");
        for (Serial serial : CatalogData.serialsMap.values()) {
            for (Episode ep : serial.getEpisodes()) {
                checkMicroUpdates(ep);
            }
        }
    }
    public static void checkMicroUpdates(Episode ep) {
        // A request is made only when the content has an id and declares micro updates, the
        // episode exists and it is not already marked as needing an update; otherwise nothing
        // happens.
        if (ep.getContent() != null && ep.getContent().getId() != null && ep.getContent().hasMicroUpdates() && ep.episodeExist() && !ep.isNeedUpdate()) {
            Log.d("NARR8", String.format("DM: %s get micro list", ep.getFormatedTitle()));
            final Episode.EpisodeContent content = ep.getContent();
            // The flag is raised before the request and cleared first in the callback, on success
            // and failure alike.
            content.setMicroUpdating(true);
            AsyncHttpRequest.runNotUI(new AsyncHttpRequest.HttpJSONResponse() {
                                          @Override
                                          public void onResponse(boolean succesfull, JSONObject response) {
                                              content.setMicroUpdating(false);
                                              if (!succesfull) {
                                                  // On failure, the episode is taken off the
                                                  // micro-update queue.
                                                  ExActivity.downloadManager.removeFromMicroQueue(content.getEpisode());
                                              } else {
                                                  try {
                                                      // A response without an "updates" array throws here;
                                                      // the exception is logged, and no download starts.
                                                      content.setMicroUpdates(response.getJSONArray("updates"));
                                                      ExActivity.downloadManager.dowloadMicroUpdates(content.getEpisode());
                                                  } catch (Exception e) {
                                                      Log.e("NARR8", "Error: ", e);
                                                  }
                                              }
                                          }
                                      },
                    String.format(CatalogUtils.fullUrl(urlMicroUpdates), content.getId(), ExActivity.getAppLang(), ep.getMicroUpdateVersion(), ExActivity.GOD_MODE), null, false, true);
        }
    }
    public static void checkAppUpdate(final JSONObject d) {
        // Acts only on market installs. Reading the version info and showing the dialog both run
        // on the UI thread of ExActivity.lastActivity.
        if (Constants.INSTALL_TYPE == Constants.InstallType.MARKET) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    DialogUpdate.readVersionInfo(d);
                    if (DialogUpdate.isUpdateAvailable()) {
                        new DialogUpdate(ExActivity.lastActivity).show();
                    }
                }
            });
        }
    }

    //  STATIC
    //-------------------------------------------------------------------------------------------
    static void runOnUiThread(Runnable run) {
        // A null lastActivity would throw NullPointerException here.
        ExActivity.lastActivity.runOnUiThread(run);
    }
    public static String fullUrl(String url) {
        // Plain concatenation: url is appended to Constants.HOST with no separator added.
        return Constants.HOST + url;
    }

    //  RULES
    //-------------------------------------------------------------------------------------------
    public abstract static class PiceLoadingRule {
        protected String key;

        public PiceLoadingRule(String key) {
            this.key = key;
        }

        public String getKey() {
            return key;
        }

        public abstract boolean isRuleRequiredNow();
    }
    public static class SimpleRule extends PiceLoadingRule {
        public SimpleRule(String key) {
            super(key);
        }

        @Override
        public boolean isRuleRequiredNow() {
            return true;
        }
    }
    public static class AuthorizedOnlyRule extends PiceLoadingRule {
        public AuthorizedOnlyRule(String key) {
            super(key);
        }

        /**
         * Checked each time finishPice runs, so while ExActivity.AUTHORIZED is false the load can
         * complete without this piece.
         */
        @Override
        public boolean isRuleRequiredNow() {
            return ExActivity.AUTHORIZED;
        }
    }

    //  CONTROLLERS
    //-------------------------------------------------------------------------------------------
    public static class PiceLoadingController {
        private Runnable callback;
        private List<PiceLoadingRule> rules;
        /**
         * Keeps every reported key, including duplicates and keys that match no rule; only
         * resetController clears it.
         */
        private ArrayList<String> finishedRules = new ArrayList<>();
        private Boolean refreshing = false;

        public PiceLoadingController(Runnable callback, PiceLoadingRule... rules) {
            this.callback = callback;
            this.rules = Arrays.asList(rules);
        }

        /**
         * Example: rule A is a SimpleRule and rule B an AuthorizedOnlyRule. Logged out,
         * finishPice("A") finds nothing pending, so it saves and posts the callback. Logged in, it
         * returns early until "B" is also reported. After completion, each further call fires
         * again until resetController.
         */
        public void finishPice(String key) {
            finishedRules.add(key);
            for (PiceLoadingRule rule : rules) {
                if (!finishedRules.contains(rule.getKey()) && rule.isRuleRequiredNow()) {
                    return;
                }
            }
            // The save runs on the calling thread before the callback is posted to the UI thread.
            IGetObjectController.getInstance().saveAllToDB();
            CatalogUtils.runOnUiThread(callback);
        }

        public void resetController() {
            finishedRules.clear();
        }

        /**
         * The refreshing flag is separate from piece tracking; finishPice neither reads nor clears
         * it.
         */
        public void setRefreshing() {
            refreshing = true;
        }
        public boolean isRefreshing() {
            return refreshing;
        }
        public void onRefreshComplete() {
            refreshing = false;
        }
    }
}
