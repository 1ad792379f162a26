/*
 * Wraps a WebView-based episode player in a native shell. It configures the WebView, the volume
 * controls, the language list, the two sliding side panels (options and scenes) and the social and
 * share buttons. It also bridges events between native code and the page's JavaScript: the page
 * registers numeric callback ids with addCallback, and onEvent later fires them through
 * javascript: URLs on the main thread. The static episode must be set before construction, and
 * init() must run before anything else. Reading progress, the chosen language and page-stored
 * values live in per-episode preferences, and setSectionNumber and sectionFinished drive the
 * end-of-episode flow.
 */
package me.narr8.engines.utils;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.google.android.gms.plus.PlusShare;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

import me.narr8.adapters.BitmapClearableAdapter;
import me.narr8.adapters.CoverAdapter;
import me.narr8.adapters.EpisodeContentsAdapter;
import me.narr8.android.TargetManager;
import me.narr8.android.catalog.CatalogUtils;
import me.narr8.android.dev.R;
import me.narr8.dialogs.DialogCustom;
import me.narr8.engines.utils.SceneWrapperUtils.OnTogglePanel;
import me.narr8.engines.utils.SceneWrapperUtils.SourceType;
import me.narr8.engines.utils.SceneWrapperUtils.WebChromeClient1;
import me.narr8.engines.utils.SceneWrapperUtils.WebClient;
import me.narr8.extended.classes.ExActivity;
import me.narr8.gpuls.GPlusController;
import me.narr8.models.Episode;
import me.narr8.models.EpisodePreview;
import me.narr8.social.vk.VkApp;
import me.narr8.statistic.Narr8Stat;
import me.narr8.statistic.StatActions;
import me.narr8.statistic.StatActionsVirality;
import me.narr8.statistic.StatReferers;
import me.narr8.utils.Constants;
import me.narr8.utils.EpisodeButtonHelper;
import me.narr8.utils.FacebookController;
import me.narr8.utils.LoadingListener;
import me.narr8.utils.Log;
import me.narr8.utils.PreferenceManager;
import me.narr8.utils.Utils;
import me.narr8.utils.images.FileCache;
import me.narr8.utils.sounds.SoundManager;

import org.json.JSONObject;

/**
 * Abstract base: subclasses supply resource paths, extra URL params, scene switching and
 * pause/resume handling. The lint suppression covers the locale-free String.format calls such as
 * the %d in loadPage and onEvent.
 */
@SuppressLint("DefaultLocale")
public abstract class SceneWrapper {
    protected View lbl_shareFb;
    protected PreferenceManager prefManager;
    protected RelativeLayout wrapperWeb;
    protected WebView web;
    protected ImageView img_preloading;
    protected View view;
    protected GridView grid_scenes;
    /**
     * Index of the scene the page last reported through setSectionNumber; -1 means none yet, and
     * changeLanguage resets it to -1 before reloading.
     */
    protected int currentScene = -1;
    /**
     * Scene that the no-argument loadPage() opens: the saved last scene when resuming is enabled,
     * otherwise 0.
     */
    protected int firstScene = 0;
    /**
     * Total scene count reported by the page; a zero count in setSectionNumber keeps the previous
     * value, and sectionFinished compares against count - 1 to detect the last scene.
     */
    protected int sectionsCount = 0;
    /**
     * Page number currently loaded; loadPage skips a request for the same number, so setting this
     * to -1 forces the next load.
     */
    protected int page = -1;
    /**
     * True only while a panel slide animation runs; togglePannels and the tap-to-close handler
     * ignore input while it is set.
     */
    protected boolean flPanelMoving = false;
    protected boolean flPanelOpened = false;
    /**
     * Event name to the JavaScript callback ids registered for it; addCallback keeps each id once
     * per name, and onEvent fires them in registration order.
     */
    private HashMap<String, ArrayList<Integer>> callbacks = new HashMap<String, ArrayList<Integer>>();
    private HashMap<String, View> views = new HashMap<String, View>();
    private SeekBar sb_volume;
    private TextView lbl_volumeStatus;
    private ToggleButton tb_volume;
    private WebClient webCl;
    private EpisodeContentsAdapter scenesAdapter;
    private AudioManager am;
    /**
     * Keeps the seek bar, label and toggle in step with the system volume on every volume-change
     * broadcast; registered in initializeStartState and unregistered in destroy.
     */
    private BroadcastReceiver volumeChangeReciever = new BroadcastReceiver() {
        public void onReceive(Context context, android.content.Intent intent) {
            updateVolumeControls();
        }
    };
    protected IPlatformCallbacks iPlatformCallbacks;
    /**
     * Music volume saved when the toggle mutes, so that unmuting can restore it; if the toggle is
     * turned on without a prior mute it restores 0.
     */
    private int lastVolume = 0;
    private OnTogglePanel onToggleOptionsPanel, onToggleScenesPanel;
    protected int WEB_WIDTH = 0, WEB_HEIGHT = 0;
    /**
     * Set when the last scene is finished and consumed once by sendOnEpisodeReadIfNecessary.
     */
    private boolean lastSceneRead;
    /**
     * Slide duration of the side panels in milliseconds.
     */
    protected int PANEL_ANIM_DURATION = 500;
    private SeekBar.OnSeekBarChangeListener onVolumeChangeListener = new SeekBar.OnSeekBarChangeListener() {
        public void onStopTrackingTouch(SeekBar seekBar) {

        }

        public void onStartTrackingTouch(SeekBar seekBar) {

        }

        // Only user drags change the system volume; the setProgress call in updateVolumeControls
        // passes fromUser false, so a broadcast never loops back into setStreamVolume.
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            if (fromUser) {
                am.setStreamVolume(AudioManager.STREAM_MUSIC, progress, 0);
            }
        }
    };
    private CompoundButton.OnCheckedChangeListener onVolumeToggleListener = new CompoundButton.OnCheckedChangeListener() {

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            Integer statAction;
            // Unchecked means mute: the current level is saved first so the checked branch can
            // restore it, e.g. level 7 saved, set to 0, later set back to 7.
            if (!isChecked) {
                lastVolume = am.getStreamVolume(AudioManager.STREAM_MUSIC);
                am.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
                statAction = StatActions.EPISODE_SOUND_OFF;
            } else {
                am.setStreamVolume(AudioManager.STREAM_MUSIC, lastVolume, 0);
                statAction = StatActions.EPISODE_SOUND_ON;
            }
            // Logs the sound on/off action with the settings panel as referer.
            Narr8Stat.addEvent(statAction, ExActivity.toStrArr(StatReferers.REFERER_ID, "episode_id"), ExActivity.toObjArr(StatReferers.EPISODE_SETTINGS, episode.getId()), ExActivity.FIRST_START);
        }
    };
    protected String language = "en";
    public static final String TAG = "NARR8_EP";
    /**
     * Shared by every instance and read by the constructor, so it must hold the episode before any
     * wrapper is created.
     */
    public static Episode episode;
    public static final String PREF_TUTORIAL_SHOW = "tutorial";
    private static final String PREF_LANGUAGE = "lang";
    protected static final String EVENT_SECTION_CHANGED = "sectionChanged";
    protected static final String EVENT_PLAYER_PAUSED = "playerPause";
    protected static final String EVENT_PLAYER_RESUMED = "playerResume";
    protected static final String EVENT_BOOK_LOADED = "bookLoadedWithSection";
    protected static final String EVENT_STORED_VALUE = "storedValue";
    /**
     * The same key serves two stores: a boolean in the app settings that turns resuming on, and
     * the per-episode scene index in prefManager.
     */
    public static final String PREF_LAST_SCENE = "lastScene";
    /**
     * Once true, onEvent drops every event, so the page can no longer be called after teardown.
     */
    protected boolean destroyed = false;

    /**
     * Per-episode preferences are named from the episode id, e.g. id 42 gives "episodesInfo_42";
     * ExActivity.lastActivity is used as the context here and throughout the class.
     */
    public SceneWrapper(View view, IPlatformCallbacks iPlatformCallbacks) {
        super();
        this.view = view;
        this.iPlatformCallbacks = iPlatformCallbacks;
        prefManager = new PreferenceManager(ExActivity.lastActivity, "episodesInfo" + "_" + episode.getId());
    }

    /**
     * Order matters: views must be found before initializeStartState configures them, and
     * listeners are attached last so the initial setChecked and setProgress calls fire no
     * handlers.
     */
    public void init() {
        initializeViews();
        initializeStartState();
        initializeListeners();
    }

    protected void initializeViews() {
        wrapperWeb = (RelativeLayout) view.findViewById(R.id.rl_wrapper);
        web = (WebView) view.findViewById(R.id.web_main);
        img_preloading = (ImageView) view.findViewById(R.id.img_preloading);
        sb_volume = (SeekBar) view.findViewById(R.id.sb_volume);
        lbl_volumeStatus = (TextView) view.findViewById(R.id.lbl_soundState);
        tb_volume = (ToggleButton) view.findViewById(R.id.toggle_sounds);
        grid_scenes = (GridView) view.findViewById(R.id.grid_scenes);
        lbl_shareFb = view.findViewById(R.id.btn_shareFb);
        // On phones the options and scenes backgrounds are fixed and line breaks are stripped from
        // the back and close labels, e.g. "Back\nhome" becomes "Backhome".
        if (Constants.D_TYPE == Constants.DeviceType.PHONE) {
            Utils.fixBackgroundRepeat(view.findViewById(R.id.ll_options));
            Utils.fixBackgroundRepeat(view.findViewById(R.id.ll_scienes));
            Button t = (Button) view.findViewById(R.id.btn_back);
            t.setText(t.getText().toString().replaceAll("\n", ""));
            t = (Button) view.findViewById(R.id.btn_close);
            t.setText(t.getText().toString().replaceAll("\n", ""));
        }
        // The two-line social layout is used only when both G+ and VK are enabled; otherwise the
        // one-line layout is inflated into the social tab.
        int layoutId = R.layout.sw_socials_two_line;
        if (!TargetManager.isGPlusEnabled() || !TargetManager.isVKenabled()) {
            layoutId = R.layout.sw_socials_one_line;
        }
        ((ViewGroup) view.findViewById(R.id.ll_social_tab)).addView(View.inflate(ExActivity.lastActivity, layoutId, null));

        if (!TargetManager.isVKenabled())
            view.findViewById(R.id.btn_ep_like_vk).setVisibility(View.GONE);

        view.findViewById(R.id.btn_ep_like_tw).setVisibility(TargetManager.isTweetsEnabled() ? View.VISIBLE : View.GONE);

        if (!TargetManager.isGPlusEnabled()) {
            view.findViewById(R.id.btn_ep_like_gplus).setVisibility(View.GONE);
            // The separator is absent in some layouts, hence the null check before hiding it.
            if (view.findViewById(R.id.ep_like_gplus_sep) != null)
                view.findViewById(R.id.ep_like_gplus_sep).setVisibility(View.GONE);
        }

        // On the TSTORE targets all social controls are removed after they are set up above.
        if (Constants.Target.TSTORE.isCurrentTarget() || Constants.Target.TSTORE_DEV.isCurrentTarget())
            Utils.removeSocials(view);

    }

    @SuppressLint("NewApi")
    protected void initializeStartState() {
        // The WebView client is kept in a field, while the chrome client is created inline; both
        // receive this wrapper.
        webCl = new WebClient(this);
        web.setWebChromeClient(new WebChromeClient1(this));
        web.setWebViewClient(webCl);
        web.setSoundEffectsEnabled(true);
        WebSettings webSettings = web.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setDisplayZoomControls(false);
        webSettings.setAllowContentAccess(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setDatabaseEnabled(true);

        // Remote WebView debugging is switched on only for debuggable builds on KitKat or later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT
                && (ExActivity.lastActivity.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0)
            WebView.setWebContentsDebuggingEnabled(true);

        // Before KitKat the WebView needs an explicit database path for local storage, placed
        // under FileCache.PATH.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            File dir = ExActivity.lastActivity.getDatabasePath(FileCache.PATH + "/"
                    + "localStorage" + ".db");
            webSettings.setDatabasePath(dir.getPath());
        }

        // From Jelly Bean on, pages loaded from file URLs may read other file URLs and content
        // from any origin.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            webSettings.setAllowUniversalAccessFromFileURLs(true);
            webSettings.setAllowFileAccessFromFileURLs(true);
        }

        // initialise audio
        am = (AudioManager) ExActivity.lastActivity.getSystemService(Context.AUDIO_SERVICE);
        // Listens for the system volume-change broadcast by its action string.
        IntentFilter iFilter = new IntentFilter("android.media.VOLUME_CHANGED_ACTION");
        // A failed registration is ignored; the volume controls then refresh only from user input,
        // and destroy's matching unregister is guarded the same way.
        try {
            ExActivity.lastActivity.registerReceiver(volumeChangeReciever, iFilter);
        } catch (Exception e) {
        }

        // base initialisation
        boolean flReturnLastScene = new PreferenceManager(ExActivity.lastActivity, PreferenceManager.APP_SETTINGS).getBoolean(PREF_LAST_SCENE, true);
        if (flReturnLastScene) {
            firstScene = prefManager.getInteger(PREF_LAST_SCENE);
        } else {
            firstScene = 0;
        }
        // The seek bar range matches the music stream, so progress values map one to one to volume
        // steps.
        sb_volume.setMax(am.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
        sb_volume.setProgress(am.getStreamVolume(AudioManager.STREAM_MUSIC));
        // The toggle starts checked whatever the current volume is; updateVolumeControls corrects
        // it on the next volume broadcast.
        tb_volume.setChecked(true);
        // The language must be resolved before readScenePlist, which loads the scene list for that
        // language.
        initializeLanguageList();


        episode.readScenePlist(language);
        scenesAdapter = new EpisodeContentsAdapter(SceneWrapper.this);
        scenesAdapter.onClick = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each grid cell carries its scene index as its tag.
                final Integer index = (Integer) v.getTag();
                // currentScene is briefly set to the tapped index so the adapter redraws that cell
                // as current, then restored so the comparison below uses the scene actually
                // showing.
                int oldVal = currentScene;
                currentScene = index.intValue();
                scenesAdapter.getView(index, v, null);
                currentScene = oldVal;
                // Closes the scenes panel; the stat and scene change are passed along only when a
                // different scene was tapped, and they reach the scenes panel listener through
                // onPanelClosed.
                togglePannels(-1, index.intValue() != currentScene ? new Runnable() {
                    @Override
                    public void run() {
                        Narr8Stat.addEvent(StatActions.EPISODE_TO_SCENE, ExActivity.toStrArr(StatReferers.REFERER_ID, "episode_id", "scene_number"), ExActivity.toObjArr(StatReferers.EPISODE_CONTENTS, episode.getId(), index), ExActivity.FIRST_START);
                        changeScene(index.intValue());
                    }
                } : null);
            }
        };
        grid_scenes.setAdapter(scenesAdapter);
        grid_scenes.setOverScrollMode(GridView.OVER_SCROLL_NEVER);

        // The contents tab is the one selected at start.
        view.findViewById(R.id.lbl_contents).setSelected(true);
        view.findViewById(R.id.lbl_social).setSelected(false);

        GPlusController.setPopupContentView(view);
        if (lbl_shareFb != null)
            lbl_shareFb.setSelected(true);
    }

    private void initializeNextEpisode() {
        // Episodes of a fake serial never offer a next episode, so the cover and its label are
        // hidden.
        Episode nextEp = episode.getSerial().isFake() ? null : episode.getNextEpisode();
        if (nextEp == null) {
            view.findViewById(R.id.il_episode).setVisibility(View.GONE);
            view.findViewById(R.id.lbl_nextEp).setVisibility(View.GONE);
        } else {
            BitmapClearableAdapter.stopClearBitmaps();

            // For a preview the label switches to the read-full title while the cover still shows
            // the next episode.
            if (episode.isEpisodePreview())
                ((TextView) view.findViewById(R.id.lbl_nextEp)).setText(R.string.EPISODE_READ_FULL_TITLE);

            CoverAdapter.inflateCoverView(view.findViewById(R.id.il_episode), nextEp, null);
        }
    }

    protected void initializeListeners() {
        sb_volume.setOnSeekBarChangeListener(onVolumeChangeListener);
        tb_volume.setOnCheckedChangeListener(onVolumeToggleListener);

        // The loop below binds the first btn_close found in the whole tree to the shared handler;
        // when that is this same button, this listener is replaced.
        view.findViewById(R.id.ll_options).findViewById(R.id.btn_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ExActivity.lastActivity.onBackPressed();
            }
        });

        // Ids missing from the current layout return null and are skipped, so one list serves all
        // layouts.
        int[] ids = new int[]{R.id.btn_close, R.id.btn_back, R.id.lbl_social, R.id.lbl_contents,
                R.id.btn_toForum, R.id.il_episode, R.id.btn_ep_like_fb, R.id.btn_ep_like_vk, R.id.btn_ep_like_tw,
                R.id.btn_ep_like_gplus, R.id.img_preloading, R.id.btn_shareFb, R.id.img_dummy};

        for (int id : ids) {
            View v = view.findViewById(id);
            if (v != null)
                v.setOnClickListener(onClick);
        }
    }

    private View.OnClickListener onClick = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                // Back and close perform the same action and differ only in the referer logged.
                case R.id.btn_back:
                    Narr8Stat.addEvent(StatActions.EPISODE_BACK_TO_PLATFORM, ExActivity.toStrArr(StatReferers.REFERER_ID, "episode_id"), ExActivity.toObjArr(StatReferers.EPISODE_CONTENTS, episode.getId()), ExActivity.FIRST_START);
                    iPlatformCallbacks.backToPlatform();
                    break;
                case R.id.btn_close:
                    Narr8Stat.addEvent(StatActions.EPISODE_BACK_TO_PLATFORM, ExActivity.toStrArr(StatReferers.REFERER_ID, "episode_id"), ExActivity.toObjArr(StatReferers.EPISODE_SETTINGS, episode.getId()), ExActivity.FIRST_START);
                    iPlatformCallbacks.backToPlatform();
                    break;
                // The next-episode cover is rebuilt every time the social tab is opened.
                case R.id.lbl_social:
                    view.findViewById(R.id.lbl_contents).setSelected(false);
                    view.findViewById(R.id.lbl_social).setSelected(true);
                    initializeNextEpisode();
                    // These app types hide the forum button.
                    switch (Constants.APP_TYPE) {
                        case SERIAL:
                        case KIDS_DISNEY:
                        case KIDS_RIPOL:
                            view.findViewById(R.id.btn_toForum).setVisibility(View.GONE);
                            break;
                    }
                    view.findViewById(R.id.ll_contents).setVisibility(View.GONE);
                    view.findViewById(R.id.ll_social).setVisibility(View.VISIBLE);
                    break;
                case R.id.lbl_contents:
                    view.findViewById(R.id.lbl_contents).setSelected(true);
                    view.findViewById(R.id.lbl_social).setSelected(false);
                    view.findViewById(R.id.ll_contents).setVisibility(View.VISIBLE);
                    view.findViewById(R.id.ll_social).setVisibility(View.GONE);
                    break;
                case R.id.btn_toForum:
                    Narr8Stat.addEvent(StatActions.EPISODE_BACK_TO_PLATFORM, ExActivity.toStrArr(StatReferers.REFERER_ID, "episode_id"), ExActivity.toObjArr(StatReferers.EPISODE_SOCIAL, episode.getId()), ExActivity.FIRST_START);
                    // The back intent names the target for the platform, e.g. episode 42 gives
                    // "forumEpisode:42".
                    iPlatformCallbacks.setBackIntent(String.format("%s:%s", "forumEpisode", episode.getId()));
                    iPlatformCallbacks.backToPlatform();
                    break;
                case R.id.il_episode:
                    Narr8Stat.addEvent(StatActions.EPISODE_BACK_TO_PLATFORM, ExActivity.toStrArr(StatReferers.REFERER_ID, "episode_id"), ExActivity.toObjArr(StatReferers.EPISODE_SOCIAL, episode.getId()), ExActivity.FIRST_START);
                    // Carries the next episode and its serial, e.g. next episode 43 in serial 7
                    // gives "popupEpisode:43:7".
                    iPlatformCallbacks.setBackIntent(String.format("%s:%s:%s", "popupEpisode",
                            episode.getNextEpisode().getId(), episode.getSerial().getId()));
                    iPlatformCallbacks.backToPlatform();
                    break;
                case R.id.btn_ep_like_fb:
                    FacebookController.getInstance().shareFb(Utils.getShareLink(episode), new LoadingListener(ExActivity.lastActivity));
                    Narr8Stat.addEvent(StatActionsVirality.EPISODE_LIKE_FB, "episode_id", episode.getId(), ExActivity.FIRST_START);
                    break;
                case R.id.btn_ep_like_vk:
                    VkApp.shareVk(Utils.getShareLink(episode), new LoadingListener(ExActivity.lastActivity));
                    Narr8Stat.addEvent(StatActionsVirality.EPISODE_LIKE_VK, "episode_id", episode.getId(), ExActivity.FIRST_START);
                    break;
                case R.id.btn_ep_like_tw:
                    ExActivity.shareTweet(Utils.getShareLink(episode), new LoadingListener(ExActivity.lastActivity));
                    Narr8Stat.addEvent(StatActionsVirality.EPISODE_LIKE_TW, "episode_id", episode.getId(), ExActivity.FIRST_START);
                    break;
                case R.id.btn_ep_like_gplus:
                    // G+ sharing goes through a PlusShare intent that carries the episode link,
                    // started with request code 0.
                    Intent shareIntent = new PlusShare.Builder(ExActivity.lastActivity).setType("text/plain").setContentUrl(Uri.parse(Utils.getShareLink(episode))).getIntent();
                    ExActivity.lastActivity.startActivityForResult(shareIntent, 0);
                    Narr8Stat.addEvent(StatActionsVirality.EPISODE_LIKE_GP, "episode_id", episode.getId(), ExActivity.FIRST_START);
                    break;
                // Taps on the page cover act as tap-outside: they close an open panel, but not
                // while it is sliding.
                case R.id.img_dummy:
                case R.id.img_preloading:
                    if (!flPanelMoving) {
                        if (flPanelOpened)
                            closePanels();
                    }
                    break;
                // The selection state is read later by sendOnEpisodeReadIfNecessary as the
                // send_facebook value.
                case R.id.btn_shareFb:
                    v.setSelected(!v.isSelected());
                    break;
            }
        }

    };

    protected void hideNavigationBar() {
        if (iPlatformCallbacks != null)
            iPlatformCallbacks.onHideNavigationBar();
    }

    /**
     * Resolution order: the saved choice if valid, else the app language; it must then be one of
     * the episode's languages, else "en", else the first key. Example: saved "de" invalid, app
     * language "ru", episode offers en and es, result "en". The last step needs at least one
     * episode language.
     */
    protected void initializeLanguageList() {
        // Display names for four codes; any other key is shown as the raw key.
        HashMap<String, String> languages = new HashMap<String, String>();
        Resources res = ExActivity.lastActivity.getResources();
        languages.put("ru", res.getString(R.string.LANG_RU));
        languages.put("en", res.getString(R.string.LANG_EN));
        languages.put("es", res.getString(R.string.LANG_ES));
        languages.put("ko", res.getString(R.string.LANG_KO));

        String lang;
        lang = prefManager.getString(PREF_LANGUAGE);
        if (!ExActivity.languageManager.isValid(lang))
            lang = ExActivity.getAppLang();
        this.language = lang;
        if (!episode.getProperties().languages.containsKey(this.language))
            this.language = "en";
        if (!episode.getProperties().languages.containsKey(this.language))
            this.language = (String) (episode.getProperties().languages.keySet().toArray())[0];

        LinearLayout ll_languages = (LinearLayout) view.findViewById(R.id.ll_languages);
        ll_languages.removeAllViews();
        View v;
        String name;
        TextView lbl_language;
        for (final String key : episode.getProperties().languages.keySet()) {
            name = key;
            // Names are looked up in lower case, while the row tag keeps the key as the episode
            // spells it, and that is what the click handler passes on.
            if (languages.containsKey(key.toLowerCase()))
                name = languages.get(key.toLowerCase());

            v = View.inflate(ExActivity.lastActivity, R.layout.language_row_view, null);
            v.setTag(key);
            lbl_language = (TextView) v.findViewById(R.id.lbl_language);
            lbl_language.setText(name);
            v.setOnClickListener(onLanguageClickListener);

            ll_languages.addView(v);
        }
        updateLanguageList();
    }

    /**
     * Marks the row whose lower-cased tag equals the current language; kids apps and phones rely
     * only on the selected state and skip the check icon and text color.
     */
    private void updateLanguageList() {
        LinearLayout ll_languages = (LinearLayout) view.findViewById(R.id.ll_languages);
        View v;
        String key;
        TextView lbl_language;
        for (int i = 0; i < ll_languages.getChildCount(); i++) {
            v = ll_languages.getChildAt(i);
            key = v.getTag().toString().toLowerCase();
            v.setSelected(key.equals(language));
            if (Constants.isCurrentAppType(Constants.AppType.KIDS_RIPOL, Constants.AppType.KIDS_RIPOL_LISTEN, Constants.AppType.KIDS_DISNEY) || Constants.D_TYPE == Constants.DeviceType.PHONE)
                continue;
            v.findViewById(R.id.img_check).setVisibility(key.equals(language) ? View.VISIBLE : View.INVISIBLE);
            lbl_language = (TextView) v.findViewById(R.id.lbl_language);
            lbl_language.setTextColor(ExActivity.lastActivity.getResources().getColor(key.equals(language) ? R.color.titleWhite : R.color.titleWhite));
        }
    }

    public View.OnClickListener onLanguageClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Tapping the current language does nothing and logs nothing.
            final String lang = v.getTag().toString();
            if (!language.equals(lang)) {
                Narr8Stat.addEvent(StatActions.EPISODE_LANGUAGE, ExActivity.toStrArr(StatReferers.REFERER_ID, "episode_id", "lang"), ExActivity.toObjArr(StatReferers.EPISODE_SETTINGS, episode.getId(), lang), ExActivity.FIRST_START);
                changeLanguage(lang, true);
            }
        }
    };

    /**
     * From the panel, the switch runs only after the options panel closes and the choice is saved;
     * otherwise it runs at once and nothing is saved.
     */
    protected void changeLanguage(final String lang, final boolean fromPanel) {
        Runnable action = new Runnable() {
            @Override
            public void run() {
                language = lang;
                // firstScene is set to the scene showing now, so a later loadPage() resumes there.
                firstScene = currentScene;
                if (fromPanel) {
                    // The choice is saved only when it differs from the app language, so picking
                    // the app language returns to following it.
                    if (ExActivity.getAppLang().equals(language))
                        prefManager.remove(PREF_LANGUAGE);
                    else
                        prefManager.setValue(PREF_LANGUAGE, language);
                }
                // Sounds of the old language are dropped, and page is reset to -1 so
                // loadPage(lastPage) reloads even though the number is unchanged.
                SoundManager.getInstance().removeAllSounds();
                currentScene = -1;
                int lastPage = page;
                page = -1;
                episode.readScenePlist(language);
                scenesAdapter.notifyDataSetChanged();
                updateLanguageList();
                onLanguageChanged();
                loadPage(lastPage);
            }
        };
        if (!fromPanel)
            action.run();
        else
            togglePannels(1, action);
    }

    protected abstract void onLanguageChanged();

    public void onEvent(final String name) {
        onEvent(name, null);
    }

    /**
     * Ignored after destroy. The callbacks run on the main thread: directly if called there,
     * otherwise posted through ExActivity.handler. An unregistered name only logs a warning.
     */
    public void onEvent(final String name, final Object param) {
        if (destroyed)
            return;
        Runnable run = new Runnable() {

            @Override
            public void run() {
                if (!callbacks.containsKey(name))
                    Log.w(TAG, ">>>! " + String.format("EVENT!>> %s : CALLBACK NOT FOUND!", name));
                else {
                    for (int cb : callbacks.get(name)) {
                        // The param is inserted as is, so it must already be valid JavaScript
                        // text, e.g. id 5 with param 3 gives
                        // javascript:require("Native").executeCallback(5, 3);
                        String js = String.format("javascript:require(\"Native\").executeCallback(%d%s);", cb, param == null ? "" : ", " + param.toString());
                        web.loadUrl(js);
                        Log.i(TAG, ">>>! " + String.format("EVENT!>> %s : %s", name, js));
                    }
                }
            }
        };

        if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
            run.run();
        } else {
            ExActivity.handler.post(run);
        }
    }

    public void loadPage() {
        loadPage(firstScene);
    }

    /**
     * Requests for the page already loaded are ignored. Example: language "en", app type EPISODE,
     * extra params "x=1" gives "<page path>?lang=en&singleApp=1&x=1"; empty extras add nothing,
     * and they must never be null because equals is called on them.
     */
    public void loadPage(int page) {
        if (page != this.page) {
            this.page = page;
            String params = getAdditionalUrlParams();
            params = String.format("lang=%s&singleApp=%d%s", language, Constants.APP_TYPE == Constants.AppType.EPISODE ? 1 : 0, params.equals("") ? "" : "&" + params);
            String url = String.format("%s?%s", getResourcePath(page, SourceType.Page, true), params);
            Log.e("NARR8", ">>>>>> WEB LOAD URL = " + url);
            web.loadUrl(url);
            onPageLoading(page);
        }
    }

    /**
     * Forwards to the platform callbacks when present.
     */
    protected void onPageLoading(int page) {
        if (iPlatformCallbacks != null)
            iPlatformCallbacks.onPageLoading(page);
    }

    /**
     * Extra query text appended after lang and singleApp, without a leading "&"; an empty string
     * means none.
     */
    protected abstract String getAdditionalUrlParams();

    public abstract void onBookLoaded();

    public abstract void onAutoPlayPurchased();

    /**
     * Resolves the location of a scene resource of the given type; loadPage asks for the relative
     * path of a Page.
     */
    public abstract String getResourcePath(int scene, SourceType type, boolean relative);

    public void askForAutoPlay() {
        if (iPlatformCallbacks != null)
            iPlatformCallbacks.askForAutoPlay();
    }

    /**
     * Page-controlled key/value storage in this episode's preferences.
     */
    public void setStoredValue(String key, String value) {
        prefManager.setValue(key, value);
    }

    /**
     * The answer is asynchronous: a non-empty value is sent back to the page through the
     * storedValue callbacks, and otherwise nothing is sent.
     */
    public void getStoredValue(String key) {
        String value = prefManager.getString(key);
        if (!value.equals(""))
            onEvent(EVENT_STORED_VALUE, value);
    }

    protected void togglePannels(int koeff) {
        togglePannels(koeff, null);
    }

    /**
     * The sign of the web wrapper's left margin shows which panel is open: positive means options,
     * negative means scenes, and 0 means both are closed.
     */
    protected void closePanels() {
        int margin = ((RelativeLayout.LayoutParams) wrapperWeb.getLayoutParams()).leftMargin;
        if (margin != 0)
            togglePannels(margin > 0 ? 1 : -1);
    }

    /**
     * @param koeff positive for the options panel, negative for the scenes panel
     */
    protected void togglePannels(final int koeff, final Runnable postAction) {

        // Requests during a slide are dropped, postAction included.
        if (flPanelMoving)
            return;

        // A left margin of 0 means both panels are closed, so this call opens; the panel listener
        // may veto with onPanelOpening or onPanelClosing, and with no listener the toggle always
        // proceeds.
        final int margin = ((RelativeLayout.LayoutParams) wrapperWeb.getLayoutParams()).leftMargin;
        final OnTogglePanel panel = (koeff > 0) ? onToggleOptionsPanel : onToggleScenesPanel;
        if (!(margin == 0 ? (panel == null || panel.onPanelOpening(koeff)) : (panel == null || panel.onPanelClosing(koeff))))
            return;

        // The shift is the panel width signed by koeff, e.g. options 300 px wide with koeff 1
        // gives 300, scenes 250 px wide with koeff -1 gives -250; opening slides by that amount
        // and closing slides back.
        int newMargin = koeff * view.findViewById(koeff > 0 ? R.id.ll_options : R.id.ll_scienes).getWidth();
        TranslateAnimation anim = new TranslateAnimation(0, (margin == 0 ? 1 : -1) * newMargin, 0, 0);
        anim.setDuration(PANEL_ANIM_DURATION);
        // The final margin is 0 when closing and the signed panel width when opening.
        newMargin = margin != 0 ? 0 : newMargin;
        // Opening the scenes panel refreshes the grid so the current scene is highlighted.
        if (koeff == -1 && margin == 0)
            scenesAdapter.notifyDataSetChanged();

        final ViewGroup.MarginLayoutParams marginParams = new ViewGroup.MarginLayoutParams(wrapperWeb.getLayoutParams());
        final int finalMargin = newMargin;
        anim.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
                flPanelMoving = true;
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // The animation only moves pixels, so after clearing it the real margins are
                // applied: left = m and right = -m keep the width, e.g. 300 and -300.
                wrapperWeb.clearAnimation();
                marginParams.setMargins(finalMargin, 0, finalMargin * -1, 0);
                wrapperWeb.setLayoutParams(new RelativeLayout.LayoutParams(marginParams));
                // postAction is passed only to the panel listener's closed or opened callback;
                // with no listener for that side it is not run here.
                if (margin != 0) {      // closing
                    flPanelOpened = false;
                    if (panel != null)
                        panel.onPanelClosed(postAction);
                } else {
                    flPanelOpened = true;
                    if (panel != null)
                        panel.onPanelOpened(postAction);
                }
                flPanelMoving = false;
            }
        });
        wrapperWeb.startAnimation(anim);
    }

    /**
     * Hides the preloading image once the page is up.
     */
    protected void onPageLoaded() {
        img_preloading.setVisibility(View.GONE);
    }

    /**
     * Toggles the scenes panel.
     */
    public void showNavigation() {
        togglePannels(-1);
    }

    /**
     * Toggles the options panel.
     */
    public void showSettings() {
        togglePannels(1);
    }

    /**
     * destroyed is set first so events posted to the handler are dropped; then the volume receiver
     * is removed, sounds are cleared, the WebView is paused, its clients are detached and it is
     * blanked.
     */
    public synchronized void destroy() {
        destroyed = true;

        try {
            ExActivity.lastActivity.unregisterReceiver(volumeChangeReciever);
        } catch (Exception e) {
        }

        SoundManager.getInstance().removeAllSounds();
        stopWebView(web);
        web.setWebViewClient(null);
        web.setWebChromeClient(null);
        web.loadUrl("about:blank");
    }

    /**
     * The label names the available action: SOUND_MUTE while the volume is above 0. The toggle's
     * listener is detached around setChecked so syncing never mutes, unmutes or logs stats.
     */
    private void updateVolumeControls() {
        int volume = am.getStreamVolume(AudioManager.STREAM_MUSIC);
        boolean volumeEnabled = volume != 0;

        sb_volume.setProgress(volume);
        lbl_volumeStatus.setText(volumeEnabled ? R.string.SOUND_MUTE : R.string.SOUND_UNMUTE);

        tb_volume.setOnCheckedChangeListener(null);
        tb_volume.setChecked(volumeEnabled);
        tb_volume.setOnCheckedChangeListener(onVolumeToggleListener);
    }

    /**
     * Registers a page callback id under an event name; a repeated id for the same name is stored
     * once.
     */
    public void addCallback(String name, Integer id) {
        if (!callbacks.containsKey(name))
            callbacks.put(name, new ArrayList<Integer>());
        if (!callbacks.get(name).contains(id))
            callbacks.get(name).add(id);
    }

    public WebView getWebView() {
        return web;
    }

    public View getView() {
        return view;
    }

    /**
     * Returns the live map, so changes made by callers affect which callbacks onEvent fires.
     */
    public HashMap<String, ArrayList<Integer>> getCallbacks() {
        return callbacks;
    }

    public HashMap<String, View> getViews() {
        return views;
    }

    public int getCurrentScene() {
        return currentScene;
    }

    public void setCurrentScene(int scene) {
        currentScene = scene;
    }

    public int getPageNumber() {
        return page;
    }

    public String getLanguage() {
        return language;
    }

    /**
     * Called as the page moves between scenes; a count of 0 keeps the previous count, and the
     * index is saved so the episode can resume there.
     */
    public void setSectionNumber(Integer sectionIndex, Integer count) {
        if (count != 0)
            sectionsCount = count;
        currentScene = sectionIndex;
        prefManager.setValue(PREF_LAST_SCENE, sectionIndex);
    }

    /**
     * Logs the scene, turns the tutorial flag off, and detects the last scene by index, e.g. with
     * 5 scenes index 4.
     */
    public void sectionFinished(Integer sectionIndex) {
        Narr8Stat.addEvent(StatActions.EPISODE_READ_SCENE_ID(episode), ExActivity.toStrArr(StatReferers.REFERER_ID, "episode_id", "scene_number"), ExActivity.toObjArr(StatReferers.EPISODE, episode.getId(), sectionIndex), ExActivity.FIRST_START);

        Utils.setSettingByKey(SceneWrapper.PREF_TUTORIAL_SHOW, false);
        if (sectionIndex == sectionsCount - 1)
            onLastSceneRead();
    }

    /**
     * The fake-read stat is sent only the first time a full episode is finished. The saved resume
     * scene goes back to 0 and lastSceneRead is set for the later read stat.
     */
    protected void onLastSceneRead() {
        if (!episode.isRead() && !episode.isEpisodePreview())
            Narr8Stat.addEvent(StatActions.EPISODE_READ_FAKE, false);

        episode.markAsRead();
        prefManager.setValue(PREF_LAST_SCENE, 0);

        lastSceneRead = true;

        // A finished preview offers the full episode in a dialog whose yes button sends the
        // platform a "buyEpisode" intent.
        if (episode.isEpisodePreview()) {

            View.OnClickListener onBuyClick = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    iPlatformCallbacks.setBackIntent("buyEpisode");
                    iPlatformCallbacks.backToPlatform();
                }
            };

            Episode real = ((EpisodePreview) episode).getEpisode();
            EpisodeButtonHelper.EpisodeStates state = EpisodeButtonHelper.getEpisodeState(real);
            EpisodeButtonHelper.defaultGetter.getEpisodeButtonBg(real, state);

            // Styles the yes button once the dialog is built: the background follows the real
            // episode's state, while the text uses the buy state that matches the payment mode.
            CatalogUtils.OnAbstractItemActionListener onCreate = new CatalogUtils.OnAbstractItemActionListener() {
                @Override
                public void onItemAction(Object item) {
                    DialogCustom dialog = (DialogCustom) item;
                    Episode real = ((EpisodePreview) episode).getEpisode();

                    EpisodeButtonHelper.EpisodeStates state = EpisodeButtonHelper.getEpisodeState(real);
                    Button btn_yes = (Button) dialog.findViewById(R.id.btn_yes);
                    btn_yes.setBackgroundResource(EpisodeButtonHelper.defaultGetter.getEpisodeButtonBg(real, state));

                    if (TargetManager.isRealPaymentsEnabled())
                        state = EpisodeButtonHelper.EpisodeStates.BUY_REAL;
                    else
                        state = EpisodeButtonHelper.EpisodeStates.BUY_NARRS;
                    btn_yes.setText(EpisodeButtonHelper.defaultGetter.getEpisodeButtonText(real, state));
                    btn_yes.setTypeface(null, Typeface.NORMAL);
                    btn_yes.setVisibility(View.VISIBLE);
                }
            };

            new DialogCustom(ExActivity.lastActivity, ExActivity.lastActivity.getString(R.string.EPISODE_READ_FULL_TITLE))
                    .setDescription(ExActivity.lastActivity.getString(R.string.EPISODE_READ_FULL_DESC))
                    .setOnClickListener_Yes(onBuyClick)
                    .setOnCreateListener(onCreate)
                    .show();

        } else {
            // After a full episode the social tab is shown and togglePannels(-1) runs, which opens
            // the scenes panel when none is open and closes an open panel otherwise.
            view.findViewById(R.id.lbl_social).performClick();
            togglePannels(-1);
        }
    }

    /**
     * Sends the last-scene stat at most once per finished reading, including whether the Facebook
     * share toggle was selected; it sends false when that button is absent.
     */
    public void sendOnEpisodeReadIfNecessary() {
        if (lastSceneRead) {
            lastSceneRead = false;
            boolean sendFb = false;
            if (view.findViewById(R.id.btn_shareFb) != null)
                sendFb = view.findViewById(R.id.btn_shareFb).isSelected();
            Narr8Stat.addEvent(StatActions.EPISODE_READ_LAST_ID(episode), ExActivity.toStrArr(StatReferers.REFERER_ID, "episode_id", "send_facebook"), ExActivity.toObjArr(StatReferers.EPISODE, episode.getId(), sendFb), ExActivity.FIRST_START);
        }
    }

    public void setOnToggleOptionsPanel(OnTogglePanel onToggleOptionsPanel) {
        this.onToggleOptionsPanel = onToggleOptionsPanel;
    }

    public void setOnToggleScenesPanel(OnTogglePanel onToggleScenesPanel) {
        this.onToggleScenesPanel = onToggleScenesPanel;
    }

    /**
     * Passes arbitrary page actions straight to the platform.
     */
    public void callAnyAction(String action, JSONObject param) {
        iPlatformCallbacks.anyAction(action, param);
    }

    /**
     * Calls WebView.onPause through reflection; any failure is only logged.
     */
    private void stopWebView(WebView web) {
        try {
            Class.forName("android.webkit.WebView").getMethod("onPause", (Class[]) null).invoke(web, (Object[]) null);
        } catch (Exception e) {
            Log.e(TAG, "Error: ", e);
        }
    }

    /**
     * Leaves the episode through the platform callbacks.
     */
    public void backToPlatform() {
        iPlatformCallbacks.backToPlatform();
    }

    public abstract void onSystemPause();

    public abstract void onSystemResume();

    /**
     * Switches the page to the given scene; the scenes grid calls it after its panel closes.
     */
    protected abstract void changeScene(int index);

    /**
     * Implemented by the host screen. This class uses it to leave the episode, setting a back
     * intent first where needed, to hide the navigation bar, to report page loading, to ask for
     * auto-play and to pass page actions through.
     */
    public interface IPlatformCallbacks {

        boolean isBSAvialable();

        void anyAction(String name, JSONObject param);

        void askForAutoPlay();

        void backToPlatform();

        void onHideNavigationBar();

        void onPageLoading(int page);

        void setOnePlayerMode(boolean is);

        void setBackIntent(String paramValue);
    }


}
