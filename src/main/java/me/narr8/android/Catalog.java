/*
 * Hosts the catalog screen, which loads catalog data, applies catalog modes, shows popups after
 * launch, and decides for each episode whether to play, buy or download it. Start-up runs through
 * onCreate: the layout is set, the interface controller is initialized, listeners are attached,
 * pending downloads are resumed, and the intent extras and any stored start link are handled.
 * getOrPlayItem is the main entry for an episode. It plays an episode that is on disk and
 * purchased, sends one that needs buying to buyEpisode (billing or an HTTP purchase for narrs),
 * and otherwise queues a download. Shared state includes the static ExActivity.downloadManager and
 * EpisodePlayer.episode, the user id last loaded (currentUserId), and the current mode. Most
 * screen work is handed to interfaceController.
 */
package me.narr8.android;

import android.app.Fragment;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;

import java.util.ArrayList;

import me.narr8.adapters.BitmapClearableAdapter;
import me.narr8.android.catalog.CatalogData;
import me.narr8.android.catalog.CatalogScheme;
import me.narr8.android.catalog.CatalogUtils;
import me.narr8.android.catalog.ICatalogInterfaceController;
import me.narr8.android.dev.R;
import me.narr8.android.fragment.ContainerActivity;
import me.narr8.android.fragment.GlobalMode;
import me.narr8.android.fragment.VirtualActivity;
import me.narr8.android.fragments_v2.NonDestroyableFragment;
import me.narr8.billing.BillingConsts;
import me.narr8.billing.BillingUtils;
import me.narr8.database.DBHelper;
import me.narr8.dialogs.DialogApp;
import me.narr8.dialogs.DialogCustom;
import me.narr8.dialogs.DialogPrestigioPromo;
import me.narr8.dialogs.DialogUpdate;
import me.narr8.extended.classes.ExActivity;
import me.narr8.external.gicenter.GICenterHelper;
import me.narr8.gpuls.GPlusController;
import me.narr8.http.AsyncHttpRequest;
import me.narr8.models.Episode;
import me.narr8.models.NarrMedia;
import me.narr8.models.PartnersApp;
import me.narr8.models.Serial;
import me.narr8.models.UserModel;
import me.narr8.statistic.GoogleStatUtils;
import me.narr8.statistic.Narr8Stat;
import me.narr8.statistic.StatActions;
import me.narr8.statistic.StatReferers;
import me.narr8.utils.Constants;
import me.narr8.utils.IGetObjectController;
import me.narr8.utils.LoadingListener;
import me.narr8.utils.Log;
import me.narr8.utils.Narr8Utils;
import me.narr8.utils.Utils;
import me.narr8.utils.episodeManager.EpisodesDownloadManager;
import me.narr8.utils.state.ActionsManager;

import net.hockeyapp.android.CrashManager;
import net.hockeyapp.android.UpdateManager;

import org.json.JSONException;
import org.json.JSONObject;

public class Catalog extends VirtualActivity implements NonDestroyableFragment {

    /**
     * Created on first use by getOnItemBoughtListener and then reused for every later purchase;
     * null until that first call.
     */
    protected CatalogUtils.OnAbstractItemActionListener onItemBought = null;
    /**
     * Lets dialogs such as DialogApp add or remove Runnables that onConfigurationChanged runs on
     * each configuration change; both methods edit onConfigurationChangedListeners directly.
     */
    public CatalogUtils.IOnConfigChangedRegister onConfigChangedRegister = new CatalogUtils.IOnConfigChangedRegister() {

        @Override
        public void removeListener(Runnable run) {
            onConfigurationChangedListeners.remove(run);
        }

        @Override
        public void addListener(Runnable run) {
            onConfigurationChangedListeners.add(run);
        }
    };
    /**
     * Added to the user-update listeners in onCreate and removed in onDestroy; updates for any
     * UserModel other than the current user's object are ignored.
     */
    private UserModel.OnUserUpdate onUserUpdate = new UserModel.OnUserUpdate() {

        @Override
        public void onUpdate(UserModel user) {

            // Reference comparison: only the exact object returned by the controller counts, not
            // an equal copy.
            if (user == IGetObjectController.getInstance().getUser()) {
                // The UI refresh is posted for every update of the current user, even when the id
                // below turns out to be unchanged.
                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        Log.w("NARR8", "updateUserInterface();");
                        updateUserInterface();
                    }
                });
                // Same id means only the profile changed, so the database reload and full data
                // refresh are skipped.
                if (IGetObjectController.getInstance().getUser().getId().equals(currentUserId)) {
                    return;
                }
                currentUserId = IGetObjectController.getInstance().getUser().getId();
                // The database restore runs on the calling thread, before the UI work that depends
                // on the restored data is posted.
                restoreDataFromDB();
                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        // Order on the UI thread: the controller redraws from the restored data,
                        // then a non-silent load fetches fresh data, then the target manager is
                        // told about the user switch.
                        interfaceController.onFullDataUpdate();
                        loadData();
                        TargetManager.onUserChange();
                    }
                });
            }
        }
    };
    /**
     * Attached to an episode in downloadEpisode; of the four callbacks, only a change to
     * ReadyForRead does anything, and it refreshes the subscriptions data.
     */
    private Episode.EpisodeStateObserver episodeDownloadListener = new Episode.EpisodeStateObserver() {

        @Override
        public void onStateChanged(Episode episode, Episode.State state) {
            if (state == Episode.State.ReadyForRead) {
                interfaceController.onMySubscriptionsDataUpdate();
            }
        }

        @Override
        public void onStateComplete(Episode episode, Episode.State state) {
        }

        @Override
        public void onProgressChanged(Episode episode, int progress) {
        }

        @Override
        public void onError(Episode episode, Episode.State state, Exception exception) {
        }
    };
    /**
     * Run in insertion order by onConfigurationChanged; because it is a plain list, a Runnable
     * added twice runs twice.
     */
    private ArrayList<Runnable> onConfigurationChangedListeners = new ArrayList<Runnable>();

    /**
     * Set from the current user in initializeStartState and replaced in onUserUpdate whenever a
     * different user id arrives.
     */
    private String currentUserId = "";
    /**
     * Format order is episode id, language, video quality, slow-device flag (1 or 0) and
     * bad-resolution flag (1 or 0); buyEpisodeForNarrs fills it and appends phone and retina
     * parameters.
     */
    private String urlBuyEpisode = Constants.HOST + "pay/episode_buy.json?data[episode_id]=%s&lang=%s&video_q=%d&slow_device=%d&bad_resolution=%d";
    /**
     * Same parameters as urlBuyEpisode, but with a book id; chosen for episodes whose serial
     * reports isFake().
     */
    private String urlBuyBook = Constants.HOST + "pay/book_buy.json?book_id=%s&lang=%s&video_q=%d&slow_device=%d&bad_resolution=%d";

    /**
     * The value is a colon-separated string whose first field names the action, as in
     * "popupEpisode:<episodeId>:<serialId>"; showAdditionalPopups splits it on ':'.
     */
    public static final String EXTRA_ACTION = "startWithAction";
    public static final String EXTRA_BUY_EP = "buyEpisode";

    public static final String ACTION_POPUP_EP = "popupEpisode";
    public static final String ACTION_POPUP_SQUIRRELS = "popupSquirrels";
    public static final String ACTION_FORUM_SERIAL = "forumSerial";
    public static final String ACTION_FORUM_EP = "forumEpisode";
    public static final String EXTRA_FROM_FRAGMENT = "fromFragment";
    public static final String EXTRA_WITHOUT_REFRESH = "withoutRefresh";

    /**
     * Put into the player intent with the current GlobalMode id when an episode starts playing.
     */
    public static String EXTRA_SAVED_MODE = "savedMode";

    public ActionsWrapper actions;
    public CatalogUtils mode;

    /**
     * Becomes true the first time setMode applies a mode; after that, a resume by back no longer
     * reapplies one.
     */
    private boolean isModeSeted = false;
    public ICatalogInterfaceController interfaceController;

    /**
     * actions is set here and replaced again in initializeStartState; the interface controller is
     * chosen once here and used by almost every method below.
     */
    public Catalog() {
        super();
        actions = getActions();
        interfaceController = ICatalogInterfaceController.getTabsController(this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // When interruptRunning is set, the whole start-up is skipped, including super.onCreate
        // and listener registration.
        if (interruptRunning) {
            return;
        }
        // The layout must exist before initializeStartState, which looks up R.id.main_wrapper and
        // R.id.rl_top_actions.
        setContentView(getLayoutId());
        BitmapClearableAdapter.stopClearBitmaps();
        this.initializeStartState();

        super.onCreate(savedInstanceState);

        // Runs after super.onCreate, followed by listeners and download resumption, so that the
        // intent actions below see a ready screen and a download manager.
        updateUserInterface();
        initializeListeners();
        resumeDownloads();
        // Registers crash reporting with the last activity under the app's HockeyApp id.
        CrashManager.register(lastActivity, Constants.HOCKEY_ID);

        doRecievedActionsFromIntent();

        // Paired with the removal in onDestroy; without it, user switches would not reload catalog
        // data.
        UserModel.getOnUserUpdateListeners().add(onUserUpdate);
        // Any language change restarts the whole app instead of refreshing this screen in place.
        languageManager.addChangeListener(new Runnable() {

            @Override
            public void run() {
                ExActivity.restartApp();
            }
        });
        
        TargetManager.onCreate(lastActivity);
        
        GPlusController.setPopupContentView(lastActivity.findViewById(R.id.fragment_container));
        initGicenter();

    }

    @Override
    public void setMode(GlobalMode mode) {
        this.setMode(mode.getCatalogMode());
        super.setMode(mode);
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
    }

    @Override
    public Fragment getFragment() {
        // Always the fragment of the featured catalog mode, whatever mode is currently shown.
        return GlobalMode.CATALOG_FEATURED.getActivityFragment();
    }

    private void registerUpdateManager() {

        android.util.Log.w("NARR8", "invoked registerUpdateManager()");
        // Registers update checks for the last activity under the same HockeyApp id used for crash
        // reporting.
        UpdateManager.register(lastActivity, Constants.HOCKEY_ID);
    }

    /**
     * Three paths. A return from a fragment only clears that flag. A normal start does a silent
     * load and checks the promo dialog. A start marked without refresh resumes downloads, shows at
     * most one extra popup and clears its flag.
     */
    private void doRecievedActionsFromIntent() {
        if (getIntent().hasExtra(EXTRA_FROM_FRAGMENT)) {
            getIntent().removeExtra(EXTRA_FROM_FRAGMENT);
        } else {
            if (!getIntent().hasExtra(EXTRA_WITHOUT_REFRESH)) {
                loadData(true);
                DialogPrestigioPromo.showIfNecessary();
            } else {
                ExActivity.downloadManager.resumeAll();
                showAdditionalPopups();
                getIntent().removeExtra(EXTRA_WITHOUT_REFRESH);
            }
        }
        // Extra actions and the stored start link are handled on every path, including a return
        // from a fragment; a link is handled once, so showing the catalog again does not repeat it.
        handleExtraActions(getIntent());
        // The link data is cleared after handleExtraActions has read it, so onShow calling this
        // method again does not reopen the same link.
        getIntent().setData(null);
        handleStartLink();
        // Only a hint to the JVM; a collection may or may not run.
        System.gc();
    }

    @Override
    public ActionsManager createActionsManager() {
        // Wraps whatever ActionsWrapper is in actions at the time this is called.
        return new CatalogScheme(actions);
    }

    private void initializeStartState() {
        // Stores the id that onUserUpdate later compares against to detect a user switch.
        currentUserId = IGetObjectController.getInstance().getUser().getId();
        CatalogData.readSettingsFlags();
        interfaceController.initializeStartState();
        interfaceController.initializeTabs();

        // handleStartLink runs again once loading completes, so a stored start link that could not
        // be handled at start is retried after data arrives.
        interfaceController.setOnLoadCompleteCallback(new Runnable() {

            @Override
            public void run() {
                ContainerActivity.setVIPButton();
                handleStartLink();
            }
        });

        interfaceController.onFullDataUpdate();
        Utils.fixBackgroundRepeat(findViewById(R.id.main_wrapper));
        Utils.fixBackgroundRepeat(findViewById(R.id.rl_top_actions));

        // Replaces the wrapper made in the constructor, so anything that kept the earlier instance
        // holds a different object.
        actions = new ActionsWrapper();
    }

    private void initializeListeners() {
        interfaceController.initializeListeners();
    }

    /**
     * When selectCurrentTap returns false, nothing else happens: no analytics event, and the back
     * flag stays in the intent.
     */
    public void setMode(CatalogUtils mode) {

        if (!selectCurrentTap(mode)) {
            return;
        }

        GoogleStatUtils.addToGA_CatalogModeChanged(mode);
        boolean onResumeByBack = false;
        // The "onResumeByBack" extra is consumed here, so it affects only one setMode call.
        if (getIntent() != null && getIntent().hasExtra("onResumeByBack")) {
            onResumeByBack = true;
        }
        if (onResumeByBack) {
            getIntent().removeExtra("onResumeByBack");
        }

        // when returning by back, only apply the mode if none was applied yet
        if (mode != null && (!onResumeByBack || !isModeSeted)) {
            // Example: on the first resume by back, isModeSeted is still false, so the mode is
            // applied; on later resumes by back it is skipped.
            isModeSeted = true;

            onModeChanged(mode);

            interfaceController.onSetMode(mode);
        }
    }

    public void onModeChanged(CatalogUtils mode) {
        if (mode != null) {
            // The event records the referer that was current before this mode, so it must run
            // before CURRENT_REFERER_ID is overwritten below.
            Narr8Stat.addEvent(mode.getStatActionId(), StatReferers.REFERER_ID, CURRENT_REFERER_ID, FIRST_START);
            this.mode = mode;
            CURRENT_REFERER_ID = mode.getStatRefererId();

            interfaceController.onModeChanged(mode);
        }
    }

    /**
     * Does anything only while the static download manager is null; once created here, later calls
     * and other instances skip the scan.
     */
    protected void resumeDownloads() {
        if (ExActivity.downloadManager == null) {
            // The manager's item callback checks micro updates for Episode items; other item types
            // are ignored.
            ExActivity.downloadManager = new EpisodesDownloadManager(mainActivity, new CatalogUtils.OnAbstractItemActionListener() {

                @Override
                public void onItemAction(Object item) {

                    if (item instanceof Episode) {
                        CatalogUtils.checkMicroUpdates((Episode) item);
                    }
                }
            });

            Log.w("NARR8", "CHECK FOR EXISTING DOWNLOADS");
            for (Serial serial : CatalogData.serialsMap.values()) {
                for (Episode ep : serial.getEpisodes()) {
                    // State is set up from disk before asking the manager to resume, so it decides
                    // from current state; previews are prepared and resumed before their parent
                    // episode.
                    ep.setUpState();
                    if (ep.getEpisodePreview() != null) {
                        Episode preview = ep.getEpisodePreview();
                        preview.setUpState();
                        downloadManager.resumeIfNessessary(preview);
                    }
                    downloadManager.resumeIfNessessary(ep);
                }
            }
            // Books are scanned the same way, without the preview step.
            for (Serial serial : CatalogData.fanBooksMap.values()) {
                for (Episode ep : serial.getEpisodes()) {
                    ep.setUpState();
                    downloadManager.resumeIfNessessary(ep);
                }
            }
        }
    }

    /**
     * Shows at most one popup per call: each branch that shows a dialog returns. An unhandled or
     * unknown action falls through to the reminder checks.
     */
    private void showAdditionalPopups() {
        if (getIntent().hasExtra(EXTRA_ACTION)) {
            // Example: "popupEpisode:12:7" splits into ["popupEpisode", "12", "7"], giving episode
            // id 12 and serial id 7.
            String[] actionParams = getIntent().getExtras().getString(EXTRA_ACTION).split(":");
            boolean handled = false;
            if (actionParams.length > 0) {
                handled = true;
                String actionType = actionParams[0];

                if (actionType.equals(ACTION_FORUM_EP)) {
                    actions.showForumEpisode();
                    // The forum screen starts later and reads the action itself, then removes it.
                    return;

                } else if (actionType.equals(ACTION_POPUP_EP)) {

                    String episodeId = actionParams[1];
                    String serialId = actionParams[2];

                    // If the ids do not resolve to a loaded episode, handled is reset, the extra
                    // is still removed, and the reminder checks run instead.
                    Episode ep = CatalogData.getEpisodeByIds(episodeId, serialId);
                    if (ep == null) {
                        handled = false;
                    } else {
                        actions.showNarr8Popup(ep);
                        // The analytics event is sent only when an episode was played before, and
                        // records that episode as the source.
                        if (EpisodePlayer.episode != null) {

                            Narr8Stat.addEvent(StatActions.POPUP_EPISODE, toStrArr(StatReferers.REFERER_ID, "episode_id", "from_episode_id"), toObjArr(StatReferers.EPISODE, ep.getId(), EpisodePlayer.episode.getId()), FIRST_START);
                        }
                    }

                } else if (actionType.equals(ACTION_POPUP_SQUIRRELS)) {

                    actions.showSquirrelsDialog();

                } else if (actionType.equals(EXTRA_BUY_EP)) {

                    // Re-resolves the episode last played through CatalogData, then buys or plays
                    // it and shows its popup.
                    Episode episode = CatalogData.getEpisodeByIds(EpisodePlayer.episode.getId(), EpisodePlayer.episode.getSerialId());
                    getOrPlayItem(episode, null, TargetManager.isRealPaymentsEnabled());
                    actions.showNarr8Popup(episode);

                } else {

                    handled = false;
                }
            }

            // Removed on every path except the forum one, which returns earlier, so the same
            // action is not repeated by a later onShow.
            getIntent().removeExtra(EXTRA_ACTION);
            if (handled) {
                return;
            }

        }

        if (AUTHORIZED) {

            // Stored in seconds. Integer division means at least 25 whole hours must pass: with
            // 90,000 seconds elapsed, 90000/60/60 = 25 > 24 and the check runs; with 89,999
            // seconds it gives 24 and is skipped.
            int remind = Utils.getSettingByKey("remindAddSn", 0);
            // more than 24 hours since the stored reminder time
            if ((System.currentTimeMillis() / 1000 - remind) / 60 / 60 > 24) {

                try {

                    // Because && binds tighter than ||, the dialog shows when "facebook" is
                    // missing, or when the app language is ru and "vkontakte" is missing, or when
                    // the G+ feature is on and "google" is missing.
                    if (!IGetObjectController.getInstance().getUser().getSocialAccounts().has("facebook")
                            || getAppLang().equals("ru") && !IGetObjectController.getInstance().getUser().getSocialAccounts().has("vkontakte")
                            || TargetManager.isGPlusEnabled() && !IGetObjectController.getInstance().getUser().getSocialAccounts().has("google")) {

                        actions.showAddSnDialog();
                        return;
                    }
                } catch (Exception ex) {

                    // A failure reading the social accounts is logged and the invite counter below
                    // still runs.
                    Log.e("NARR8", "Error: ", ex);
                }
            }

            // The counter rises by one per call until it reaches getReadMaxCount; the next call
            // resets it to 0 and shows the invite dialog. With a maximum of 3, calls one to three
            // store 1, 2 and 3, and the fourth call shows the dialog.
            Integer inviteShows = Utils.getSettingByKey("episodesOpensForInvite", 0);

            if (inviteShows >= getReadMaxCount()) {

                Utils.setSettingByKey("episodesOpensForInvite", 0);
                actions.showInviteFriendsDialog();
                return;
            }
            inviteShows += 1;
            Utils.setSettingByKey("episodesOpensForInvite", inviteShows);
        }

        // While the app is not rated, episodesOpens cycles 0 → 1 → 2, and every third call shows
        // the squirrels dialog and resets the count.
        if (!Utils.getSettingByKey("rated", false)) {

            Integer shows = Utils.getSettingByKey("episodesOpens", 0);
            if (shows >= 2) {

                Utils.setSettingByKey("episodesOpens", 0);
                actions.showSquirrelsDialog();
                return;
            }
            shows += 1;
            Utils.setSettingByKey("episodesOpens", shows);
        }

        // Reached only when no earlier popup was shown; it offers a rating for the last played
        // episode.
        if (EpisodePlayer.episode != null) {

            actions.showRateDialog(EpisodePlayer.episode.getId());
        }
    }

    /**
     * Re-shows a retained screen by running the start and resume callbacks directly, then handling
     * the intent again as onCreate does.
     */
    public void onShow() {
        this.onStart();
        this.onResume();
        doRecievedActionsFromIntent();
    }

    private void loadData() {
        loadData(false);
    }

    /**
     * silentMode is passed to the controller unchanged; the start and link paths use true, and the
     * user-switch path uses false.
     */
    private void loadData(boolean silentMode) {
        interfaceController.loadData(silentMode);
    }

    private void initGicenter() {
        GICenterHelper.init(ExActivity.lastActivity);
        // The user level is the stored app start count, defaulting to 1.
        GICenterHelper.setUserLevel(Utils.getSettingByKey("appStartsCount", 1));
    }

    /**
     * Only links whose text contains package/, episode/, serial/ or application/ are acted on; for
     * example ".../episode/42" is passed to the controller, a loading indicator is shown and a
     * silent reload starts. Other links are ignored.
     */
    @Override
    public void onActionLinkGetted(Uri data) {
        String uriS = data.toString();
        if (uriS.contains("package/")
                || uriS.contains("episode/")
                || uriS.contains("serial/")
                || uriS.contains("application/")) {

            interfaceController.onActionLinkGetted(data);

            new LoadingListener(lastActivity).setLoadingInterface(true);

            loadData(true);
        }
    }

    private void checkAppUpdate(final JSONObject data) {
        // Posted to the UI thread because the dialog may be shown from a network callback; the
        // version info is read first so the availability check reflects this response.
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                DialogUpdate.readVersionInfo(data);
                if (DialogUpdate.isUpdateAvailable()) {
                    new DialogUpdate(lastActivity).show();
                }
            }
        });
    }

    @Override
    public void onResume() {
        // Notification data and the GICenter resume are skipped while interruptRunning is set, but
        // the controller's resume and super.onResume always run.
        if (!interruptRunning) {
            lastActivity.updateLocalNotificationsServiceData(null);
            GICenterHelper.onResume();
        }
        this.interfaceController.onResume();
        super.onResume();
    }

    @Override
    public void onPause() {

        GICenterHelper.onPause();
        super.onPause();
    }

    @Override
    public void onStart() {
        super.onStart();
        // After the base start, the catalog mode of the current global mode is reapplied when one
        // exists.
        if (GlobalMode.getCurrentMode() != null
                && GlobalMode.getCurrentMode().getCatalogMode() != null) {
            this.setMode(GlobalMode.getCurrentMode().getCatalogMode());
        }
    }

    public void downloadEpisodeFromPack(Episode episode) {
        // Queues a download only for an episode that is neither playable now nor waiting to be
        // bought.
        if (canUserPlayEpisode(episode) || needToBuy(episode)) {
            return;
        }
        downloadEpisode(episode);
    }

    /**
     * item must be an Episode, since it is cast directly. Example: a purchased episode with its
     * file present plays; one for which needToBuy is true goes to buyEpisode; anything else, such
     * as a free-for-me or in-progress episode, is queued for download.
     */
    public void getOrPlayItem(final NarrMedia item, final View button, final boolean forReal) {
        Episode episode = (Episode) item;
        Log.d("NARR8", "getOrPlayEpisode " + episode.getFormatedTitle());
        // Clears the online flag so playEpisode requires the local file on this path.
        episode.setOnline(false);
        if (canUserPlayEpisode(episode)) {
            playOrUpdateEpisode(episode);
        } else if (needToBuy(episode)) {
            buyEpisode(episode, button, forReal);
        } else {
            downloadEpisode(episode);
        }
    }

    /**
     * button must be non-null, because it is used without a check. The license is fetched first,
     * and playback starts only after a successful license response. A free episode that still
     * needs buying is bought for narrs, and then the license is fetched.
     */
    public void playEpisodeOnline(final Episode episode, final View button) {

        final Runnable getLicenseAndPlay = new Runnable() {

            @Override
            public void run() {
                // The button stays disabled while the license request runs and is re-enabled on
                // any response, successful or not.
                button.setEnabled(false);

                Serial serial = episode.getSerial();
                if (serial != null && !serial.isFake() && !serial.isSubscribed()) {
                    // Subscribes the user to the episode's serial if it is a real serial and not
                    // yet subscribed.
                    Narr8Utils.subscribeSerial(serial, true);
                }

                EpisodesDownloadManager.getEpisodeLicense(episode, new AsyncHttpRequest.HttpJSONResponse() {

                    @Override
                    public void onResponse(boolean succesfull, JSONObject response) {
                        button.setEnabled(true);

                        if (succesfull) {
                            //get license succeed
                            episode.setOnline(true);
                            Catalog.this.playEpisode(episode);
                        }
                    }
                });
            }
        };

        if (needToBuy(episode)) {

            if (episode.isFree()) {
                CatalogUtils.OnAbstractItemActionListener onBought = new CatalogUtils.OnAbstractItemActionListener() {

                    @Override
                    public void onItemAction(Object item) {
                        // The shared purchase handling runs first, then the license fetch and
                        // playback.
                        Catalog.this.getOnItemBoughtListener().onItemAction(item);
                        getLicenseAndPlay.run();
                    }
                };
                buyEpisodeForNarrs(episode, button, onBought);
            }

        } else {

            getLicenseAndPlay.run();
        }

    }

    public boolean needToBuy(Episode episode) {
        // False in GOD_MODE, for episodes in progress, for episodes free for this user, and for
        // episodes the current user already owns.
        return !GOD_MODE && !episode.inProgress() && !episode.isFreeForMe()
                && !IGetObjectController.getInstance().getUser().isEpisodePurchased(episode);
    }

    private boolean isInvalidForRealPaiment(Episode episode) {
        // True when the episode is already owned, costs 0, or belongs to a serial reporting
        // isFake(); in any of these cases billing is not used.
        return IGetObjectController.getInstance().getUser().isEpisodePurchased(episode) || episode.getPrice() == 0 || episode.getSerial().isFake();
    }

    private void buyEpisode(final Episode episode, final View button, boolean forReal) {
        
        // Billing is used only when the caller asks for a real payment, the episode qualifies and
        // it carries billing info. A free episode that can play online is bought for narrs and
        // then passed back through getOrPlayItem. Anything else is bought for narrs with the
        // shared handler.
        if (forReal && !isInvalidForRealPaiment(episode)
                && episode.getIabInfo() != null) {
            buyEpisodeForReal(episode);
        } else if (episode.isFree() && episode.isOnlinePlayingSuported()) {

            CatalogUtils.OnAbstractItemActionListener onBought = new CatalogUtils.OnAbstractItemActionListener() {

                @Override
                public void onItemAction(Object item) {
                    Catalog.this.getOnItemBoughtListener().onItemAction(item);
                    // forReal is false on this second pass, so getOrPlayItem cannot go back to
                    // billing.
                    Catalog.this.getOrPlayItem(episode, button, false);
                }
            };
            buyEpisodeForNarrs(episode, button, onBought);

        } else {
            buyEpisodeForNarrs(episode, button, getOnItemBoughtListener());
        }
    }

    public void buyEpisodeForReal(Episode episode) {
        Log.d("NARR8", "buying episode " + episode.getName());

        // The in-app type becomes "kindle" when the current build target is the AMAZON target.
        String inappType = "inapp";
        if (Constants.Target.AMAZON.isCurrentTarget()) {
            inappType = "kindle";
        }

        BillingConsts.BillingItem bitem = null;
        try {
            // If creating the billing item throws, the exception is swallowed and no request is
            // started.
            bitem = new BillingConsts.BillingItem(null);
        } catch (Exception ex) {
        }

        // Callers through buyEpisode check that getIabInfo is non-null; the SKU becomes both the
        // product id and the market id.
        NarrMedia.Narr8IABInfo iabInfo = episode.getIabInfo();
        if (bitem != null) {
            bitem.setData("", inappType, "", "", iabInfo.getSku());
            bitem.setItem(episode);
            bitem.marketId = iabInfo.getSku();

            billingHelper.startConsumeRequest(bitem, new LoadingListener(this));
        }
    }
    
    public void buyPackageForReal(final me.narr8.models.Package pack) {
        Log.d("NARR8", "buying package " + pack.getName());

        String inappType = "inapp";
        if (Constants.Target.AMAZON.isCurrentTarget()) {
            inappType = "kindle";
        }

        BillingConsts.BillingItem bitem = null;
        try {
            bitem = new BillingConsts.BillingItem(null);
        } catch (Exception ex) {
        }

        NarrMedia.Narr8IABInfo iabInfo = pack.getIabInfo();
        // Unlike the episode version, this checks the billing info and its SKU itself, so a
        // package without a SKU starts no request.
        if (bitem != null && iabInfo != null && iabInfo.getSku() != null)
        {
            bitem.setData("", inappType, "", "", iabInfo.getSku());
            bitem.setItem(pack);
            bitem.marketId = iabInfo.getSku();

            billingHelper.startConsumeRequest(bitem, new LoadingListener(this));
        }
    }

    public void buyEpisodeForNarrs(final Episode episode, final View button,
            final CatalogUtils.OnAbstractItemActionListener onEpisodeBought) {
        // onPreAction disables the button before the request and onResponse re-enables it; a null
        // button is skipped by setButtonEnbled.
        AsyncHttpRequest.HttpJSONResponseWithPreAction onResponse = new AsyncHttpRequest.HttpJSONResponseWithPreAction() {

            private void setButtonEnbled(boolean enabled) {
                if (button != null) {
                    button.setEnabled(enabled);
                }
            }

            @Override
            public void onResponse(boolean succesfull, JSONObject response) {
                // On failure the button is re-enabled and the purchase listener is not called.
                if (!succesfull) {
                    setButtonEnbled(true);

                } else {
                    try {
                        // The response may carry updated user data; a failure applying it is
                        // logged and the episode update still runs.
                        if (!response.isNull("user")) {
                            try {
                                IGetObjectController.getInstance().getUser().setData(response.getJSONObject("user"));
                            } catch (Exception ex) {
                                Log.e("NARR8", "Error: ", ex);
                            }
                        }
                        // A regular serial updates the episode from the "episode" key, adds it to
                        // the user, marks the serial subscribed and stores both. A serial
                        // reporting isFake() uses the "book" key and addBook, and stores only the
                        // episode.
                        if (!episode.getSerial().isFake()) {
                            episode.setData(response.getJSONObject("episode"));
                            IGetObjectController.getInstance().getUser().addEpisode(episode);

                            episode.getSerial().setSubscribed(true);
                            DBHelper.updateEpisode(episode);
                            DBHelper.updateSerial(episode.getSerial());

                        } else {
                            episode.setData(response.getJSONObject("book"));
                            IGetObjectController.getInstance().getUser().addBook(episode);

                            DBHelper.updateEpisode(episode);
                        }

                        setButtonEnbled(true);
                        // Called only after the data is stored; a JSONException while reading the
                        // response is logged and the listener is not called.
                        onEpisodeBought.onItemAction(episode);

                    } catch (JSONException e) {
                        Log.e("NARR8", "Error: ", e);
                    }
                }
            }

            @Override
            public void onPreAction() {
                setButtonEnbled(false);
            }
        };

        String pattern;
        if (episode.getSerial().isFake()) {
            pattern = urlBuyBook;
        } else {
            pattern = urlBuyEpisode;
        }

        StringBuilder url = new StringBuilder();
        // Example: id "42", language "en", VIDEO_QUALITY 2, SLOW_DEVICE false and BAD_RESOLUTION
        // true give
        // ".../pay/episode_buy.json?data[episode_id]=42&lang=en&video_q=2&slow_device=0&bad_resolution=1".
        url.append(String.format(pattern, episode.getId(), getAppLang(), VIDEO_QUALITY,
                (SLOW_DEVICE ? 1 : 0), (BAD_RESOLUTION ? 1 : 0)));
        // phone is formatted with %s from a boolean, so it appears as "true" or "false", while
        // retina is sent as 1 or 0.
        url.append(String.format("&phone=%s&retina=%d", Constants.DeviceType.PHONE.isCurrentDeviceType(), (Constants.RETINA ? 1 : 0)));
        // No request body is passed for the purchase request.
        AsyncHttpRequest.run(onResponse, url.toString(), null);
    }

    public CatalogUtils.OnAbstractItemActionListener getOnItemBoughtListener() {
        // One listener is shared by every narr purchase that does not pass its own handler.
        if (onItemBought == null) {
            onItemBought = new CatalogUtils.OnAbstractItemActionListener() {

                @Override
                public void onItemAction(Object item) {
                    Episode episode = (Episode) item;
                    // Only episodes that cannot play online are played or queued here; for every
                    // purchase, the list refresh and the read report always run.
                    if (!episode.isOnlinePlayingSuported()) {
                        if(Catalog.this.canUserPlayEpisode(episode)){

                            playOrUpdateEpisode(episode);
                        }else{

                            downloadEpisode(episode);
                        }
                    }
                    updateMySerialList();
                    Catalog.sendEpisodesRead();
                }
            };
        }
        return onItemBought;
    }

    private void updateMySerialList() {
        interfaceController.onFullDataUpdate();
    }

    private void downloadEpisode(Episode episode) {
        // Follow-up work runs only when the manager accepts the episode, so a repeated request it
        // rejects adds no second observer or analytics event.
        if (downloadManager.addToQueue(episode)) {

            Serial serial = episode.getSerial();
            if (serial != null && !serial.isFake() && !serial.isSubscribed()) {
                Narr8Utils.subscribeSerial(serial, true);
            }

            Narr8Stat.addEvent(StatActions.EPISODE_DOWNLOAD_ID(episode), toStrArr(StatReferers.REFERER_ID, "episode_id"), toObjArr(StatReferers.POPUP_EPISODE, episode.getId()), FIRST_START);
            episode.addObserver(episodeDownloadListener);
        }
    }

    private boolean canUserPlayEpisode(Episode episode) {
        // Requires both the local file and a purchase by the current user; a file alone is not
        // enough.
        return episode.episodeExist() && IGetObjectController.getInstance().getUser().isEpisodePurchased(episode);
    }

    private void playOrUpdateEpisode(final Episode episode) {
        // When an update exists, the user chooses: "read" plays the current file, and "update"
        // resets the episode and queues it again. The update path calls addToQueue directly, so it
        // skips the subscribe, analytics and observer steps of downloadEpisode.
        if (episode.isNeedUpdate()) {
            DialogCustom dialog = new DialogCustom(lastActivity, getString(R.string.EPISODE_UPDATE_ACTION));

            // Add the buttons
            dialog.setTitle_No(getString(R.string.SERIAL_READ))
                    .setOnClickListener_No(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            playEpisode(episode);
                        }
                    })
                    .setTitle_Yes(getString(R.string.COMMON_UPDATE))
                    .setOnClickListener_Yes(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            episode.resetProperties();
                            downloadManager.addToQueue(episode);
                        }
                    })
                    .setDescription(getString(R.string.EPISODE_UPDATE_DESC));

            dialog.show();

        } else {
            playEpisode(episode);
        }
    }

    private void playEpisode(final Episode episode) {
        // Nothing happens unless the file exists or the online flag is set. Audio books go to the
        // controller. Encrypted episodes without a valid license fetch one and call this method
        // again on success. All others open the player.
        if (episode.episodeExist() || episode.isOnline()) {
            if (episode.isAudioBook()) {
                interfaceController.playAudioBook(episode);

            } else if (episode.isEncrypted() && !Narr8Utils.isLicenceValid(episode)) {

                EpisodesDownloadManager.getEpisodeLicense(episode, new AsyncHttpRequest.HttpJSONResponse() {

                    @Override
                    public void onResponse(boolean succesfull, JSONObject response) {
                        if (succesfull) {
                            Catalog.this.playEpisode(episode);
                        }
                    }
                });

            } else {
                // Downloads are paused before the player starts, and this screen finishes after
                // the intent is sent.
                downloadManager.pauseAll();
                Narr8Stat.addEvent(StatActions.EPISODE_PLAY_ID(episode), toStrArr(StatReferers.REFERER_ID, "episode_id"), toObjArr(StatReferers.POPUP_EPISODE, episode.getId()), FIRST_START);
                // Stored statically; showAdditionalPopups and the buy action read it when the
                // catalog is shown again.
                EpisodePlayer.episode = episode;
                Intent i = new Intent(lastActivity, TargetManager.getPlayerClass());
                i.putExtra(EXTRA_SAVED_MODE, GlobalMode.getCurrentMode().getId());
                lastActivity.startActivity(i);
                finish();
            }
        }
    }

    private void handleStartLink() {
        try {
            // The "appSettings" setting holds a URI string. It is removed only when
            // handleExtraActions reports the link as handled. Any exception is swallowed and
            // leaves the setting in place, so the load-complete callback can retry it.
            String startLink = Utils.getSettingStringByKey("appSettings", null);
            if (startLink != null && handleExtraActions(Uri.parse(startLink))) {
                Utils.removeSettingByKey("appSettings");
            }
        } catch (Exception ex) {
        }
    }

    @Override
    public void onBackPressed() {
        // The close dialog is shown only when the controller returns true.
        if (interfaceController.onBackPressed()) {
            actions.showCloseDialog();
        }
    }

    @Override
    public void onDestroy() {
        // Removes the listener added in onCreate, so user updates no longer reach this instance.
        UserModel.getOnUserUpdateListeners().remove(onUserUpdate);
        super.onDestroy();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Registered Runnables run after the base handling and before the controller, in the order
        // they were added.
        for (Runnable r : onConfigurationChangedListeners) {
            r.run();
        }
        interfaceController.onConfigurationChanged();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        GICenterHelper.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // GICenterHelper gets the key first; the base handler runs only when it returns false.
        return GICenterHelper.onKeyDown(keyCode, event) || super.onKeyDown(keyCode, event);
    }

    @Override
    public int getLayoutId() {
        return R.layout.main_wrapper;
    }

    @Override
    public String getTitleString() {
        // Returns "" until a mode has been applied by onModeChanged.
        return mode != null ? getString(mode.getTitleString()) : "";
    }

    protected void restoreDataFromDB() {
        CatalogData.restoreDataFromDB();
    }

    public ActionsWrapper getActions() {
        // Returns a new wrapper on every call.
        return new ActionsWrapper();
    }

    /**
     * Mode switches go through GlobalMode.setMode; popups go through the interface controller.
     */
    public class ActionsWrapper extends me.narr8.utils.ActionsWrapper {

        public void showFeatured() {
            GlobalMode.setMode(GlobalMode.CATALOG_FEATURED);
        }

        public void showCatalog() {
            GlobalMode.setMode(GlobalMode.CATALOG_CATALOG);
        }

        public void showMySerials() {
            GlobalMode.setMode(GlobalMode.CATALOG_MYSERIALS);
        }

        public void showFanfic() {
            GlobalMode.setMode(GlobalMode.CATALOG_WORKSHOP);
        }

        public void showForumSerial(String serialId) {
            // The extra "startWithAction" is "forumSerial:<id>"; showForum reads the intent.
            getIntent().putExtra(EXTRA_ACTION, ACTION_FORUM_SERIAL + ":" + serialId);
            showForum(getIntent());
        }

        public void showForumEpisode(String episodeId) {
            // Same format as showForumSerial: "forumEpisode:<id>" is put in the intent before the
            // forum is opened.
            getIntent().putExtra(EXTRA_ACTION, ACTION_FORUM_EP + ":" + episodeId);
            showForum(getIntent());
        }

        public void showForumEpisode() {
            // Opens the forum with whatever action the intent already holds; showAdditionalPopups
            // uses this for ACTION_FORUM_EP.
            showForum(getIntent());
        }

        public boolean showUserProfile() {
            boolean result = true;
            // Without authorization, the login dialog is shown and false is returned; otherwise
            // the notifications profile mode is set.
            if (!AUTHORIZED) {
                showLoginDialog(true);
                result = false;
            } else {
                GlobalMode.setMode(GlobalMode.USER_PROFILE_NOTIF);
            }

            return result;
        }
        
        public void showNarr8Popup(NarrMedia item){
            
            // A null position marks a single-item popup, unlike showSerialDialog, which passes its
            // list position.
            interfaceController.showNarrPopup(item, null);
        }
        
        public void showSerialDialog(Serial serial, int posInList){
            
            interfaceController.showNarrPopup(serial, posInList);
        }

        public boolean showApp(String id) {
            // Linear search by id: the first matching app is shown, and the result says whether
            // one was found.
            boolean result = false;
            for (PartnersApp app : CatalogData.appsList) {
                if (app.getId().equals(id)) {
                    showApp(app);
                    result = true;
                    break;
                }
            }

            return result;
        }

        public void showApp(PartnersApp item) {
            actions.dismiss(dialogApp);

            // indexOf gives -1 for an app not in the list; the position is passed to the new
            // dialog unchanged.
            int position = CatalogData.appsList.indexOf(item);

            dismiss(dialogApp);
            // The dialog gets the configuration register so it can react to rotation while it is
            // open.
            dialogApp = new DialogApp(lastActivity, onConfigChangedRegister, CatalogData.appsList, position);
            dialogApp.show();
        }

        public boolean findAndShowEpisode(String episodeId) {
            // A found episode switches to the featured mode before its popup opens; the result
            // tells the caller whether the id resolved.
            Episode episode = Narr8Utils.findEpisode(episodeId);
            if (episode != null) {
                actions.showFeatured();
                showNarr8Popup(episode);
            }

            return episode != null;
        }

        public boolean showSerial(String serialId) {
            // Same pattern as findAndShowEpisode, using the loaded serials.
            Serial serial = CatalogData.getSerialById(serialId);
            if (serial != null) {
                actions.showFeatured();
                showNarr8Popup(serial);
            }

            return serial != null;
        }

        public boolean showPackage(String packageId) {
            // Same pattern, using the loaded packages.
            me.narr8.models.Package pack = CatalogData.getPackageById(packageId);
            if (pack != null) {
                actions.showFeatured();
                showNarr8Popup(pack);
            }

            return pack != null;
        }

        public void showVipSubscription() {

            // The purchase starts only when the confirm button is pressed. The item is a new
            // serial from newFakeSerial, the SKU comes from the VIP bundle, and no loading
            // listener is passed.
            View.OnClickListener onBuy = new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    Log.d("NARR8", "buying VIP subscription");

                    BillingConsts.BillingItem bitem = null;
                    try {
                        bitem = new BillingConsts.BillingItem(null);
                    } catch (Exception ex) {
                    }

                    String sku = BillingUtils.getVIPsubscriptionBundle();
                    bitem.setData("", "inapp", "", "", sku);
                    bitem.setItem(Serial.newFakeSerial("", null));
                    bitem.marketId = sku;

                    ExActivity.billingHelper.startConsumeRequest(bitem, null);
                }
            };

            new DialogCustom(lastActivity, getString(R.string.IAB_GOLDEN_USER_TITLE),
                    getString(R.string.IAB_GOLDEN_USER_DESCRIPTION),
                    getString(R.string.COMMON_OK), getString(R.string.COMMON_CANCEL),
                    onBuy, null).show();
        }
    }
}
