/*
 * Shows an HTML episode in a WebView one page (scene) at a time, keeping a cover image over the
 * page until it is ready. loadPage resets the per-page flags, stops sounds and hands off to the
 * superclass. onPageLoading then shows the cover, and onPageLoaded injects page variables and sets
 * the navigation buttons. allResourcesLoaded fades the cover out after a delay, guarded by
 * loadGeneration so a late call for an earlier page does nothing. Panel callbacks and hideCover
 * share flCanHideCover, so an open panel keeps the cover visible.
 */
package me.narr8.engines.html;

import android.content.res.Configuration;
import android.graphics.Color;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebSettings;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import java.io.File;

import me.narr8.android.dev.R;
import me.narr8.engines.utils.SceneWrapper;
import me.narr8.engines.utils.SceneWrapperUtils;
import me.narr8.extended.classes.ExActivity;
import me.narr8.utils.Log;
import me.narr8.utils.images.ImageLoader;
import me.narr8.utils.sounds.SoundManager;

public class HtmlSceneWrapper extends SceneWrapper{

    /**
     * File name that replaces the cover's own file name in getResourcePath once the last page has
     * been finished.
     */
    private static final String SCREEN_VIRAL = "screenshot_viral.jpg";

    private boolean flPageLoaded = false;
    private boolean flSlowDevice = false;		/* if this device is a slow device or not */
    private boolean flPhone = false;			/* if this device is a phone or not */
    /**
     * Read when a cover fade ends: the cover is removed only if this is still true then, so
     * opening a panel or loading a page during a fade keeps it visible.
     */
    private boolean flCanHideCover = false;
    private boolean flScrollingEnabled = true;  /* if page navigation via the next/prev buttons is enabled or disabled */
    /**
     * Set by sectionFinished when the finished section is the last page; it makes Cover paths
     * switch to the viral screenshot if that file exists.
     */
    private boolean flShowViralScreen = false;
    /**
     * allResourcesLoaded captures this value and its delayed UI task compares it again, so a fade
     * scheduled for a page that has since been replaced is dropped.
     */
    private volatile int loadGeneration = 0;   /* bumped on every page load */
    public HtmlSceneWrapper(View view, IPlatformCallbacks callbacks, boolean flSlowDevice){
        super(view, callbacks);
        this.flSlowDevice = flSlowDevice;
    }

    //META
    private static final String EVENT_PAGE_NO_LONGER_KEY = "pageNoLongerKey";
    private static final String EVENT_PAGE_BECAME_KEY = "pageBecameKey";
    /**
     * Next and previous are ignored while scrolling is disabled; options and scenes always toggle,
     * passing 1 and -1 respectively to togglePannels.
     */
    private View.OnClickListener onNavigationClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int id = v.getId();
            if (id == R.id.btn_next) {
                if (flScrollingEnabled)
                    goToNextPage();
            } else if (id == R.id.btn_prev) {
                if (flScrollingEnabled)
                    goToPrevPage();
            } else if (id == R.id.btn_options) {
                togglePannels(1);
            } else if (id == R.id.btn_scenes) {
                togglePannels(-1);
            }
        }
    };
    /**
     * One listener serves both the options and the scenes panel.
     */
    private SceneWrapperUtils.OnTogglePanel onTogglePanel = new SceneWrapperUtils.OnTogglePanel() {
        @Override
        public void onPanelClosed(Runnable postAction) {
            // The cover may be removed again only if the current page had already finished
            // loading; otherwise it waits for allResourcesLoaded.
            flCanHideCover = flPageLoaded;
            if (postAction != null)
                postAction.run();
            else
                hideCover(500, false);
            SoundManager.getInstance().resumeAllSounds();
        }

        @Override
        public boolean onPanelClosing(int idPanel) {
            return true;
        }

        @Override
        public boolean onPanelOpening(int idPanel) {
            // Blocks any running fade from removing the cover while the panel is open.
            flCanHideCover = false;
            // Reloads the cover so that, after the last page, it shows the viral screenshot behind
            // the panel.
            if(flShowViralScreen){
                ImageLoader.displayImage(getResourcePath(page, SceneWrapperUtils.SourceType.Cover, true), img_preloading, -1, Integer.valueOf(-1), null);
            }
            img_preloading.setVisibility(View.VISIBLE);
            return true;
        }

        @Override
        public void onPanelOpened(Runnable postAction) {
            if(postAction != null)
                postAction.run();
            SoundManager.getInstance().pauseAllSounds();
        }
    };

    @Override
    protected void initializeStartState() {
        super.initializeStartState();

        //No caching, so every load is fresh
        web.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
        web.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        web.getSettings().setAppCacheEnabled(false);
        web.setAnimationCacheEnabled(false);
        web.setDrawingCacheEnabled(false);
        web.setBackgroundColor(Color.BLACK);
        web.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));

        //Set some gui modifications
        int screen_size = ExActivity.lastActivity.getResources().getConfiguration().screenLayout &
                Configuration.SCREENLAYOUT_SIZE_MASK;
        flPhone = screen_size == Configuration.SCREENLAYOUT_SIZE_NORMAL;
        // Zoom is offered only on phones whose episode enables phoneZoom; every other case hides
        // scroll bars and turns off the wide viewport.
        if (flPhone == true && episode.getProperties().phoneZoom) {
            web.getSettings().setSupportZoom(true);
            web.getSettings().setBuiltInZoomControls(true);
        } else {
            web.setVerticalScrollBarEnabled(false);
            web.setHorizontalScrollBarEnabled(false);
            web.getSettings().setUseWideViewPort(false);
        }
        sectionsCount = getPagesCount();
        initializePreloadingImage(img_preloading);
        // The display size is recorded for the webview_width and webview_height URL parameters.
        WEB_WIDTH  = ExActivity.lastActivity.getWindowManager().getDefaultDisplay().getWidth();
        WEB_HEIGHT = ExActivity.lastActivity.getWindowManager().getDefaultDisplay().getHeight();
    }



    @Override
    protected void initializeListeners() {
        super.initializeListeners();
        // Buttons absent from the layout are skipped, so a layout may omit any of them.
        int[] btns = {R.id.btn_next, R.id.btn_prev, R.id.btn_scenes, R.id.btn_options};
        View aButton;
        for (int btn : btns) {
            aButton = view.findViewById(btn);
            if (aButton != null)
                aButton.setOnClickListener(onNavigationClick);
        }
        setOnToggleOptionsPanel(onTogglePanel);
        setOnToggleScenesPanel(onTogglePanel);
    }

    @Override
    protected void onLanguageChanged() {

    }

    @Override
    public void onBookLoaded(){
    }

    @Override
    protected String getAdditionalUrlParams() {
        // For page 2 of 10 on a slow phone this yields
        // page_index=2&pages_count=10&slow_device=1&t=<current ms>&phone=1 plus the sizes; t
        // differs on each call.
        return String.format(WEB_PARAMS, page, getPagesCount(), flSlowDevice ? 1 : 0, System.currentTimeMillis(), flPhone ? 1 : 0, WEB_WIDTH, WEB_HEIGHT);
    }

    @Override
    public void loadPage(int pageNum){
        // Out-of-range requests are ignored: with 5 pages, loadPage(5) or loadPage(-1) does
        // nothing, so next on the last page and prev on the first are no-ops.
        if(pageNum >= getPagesCount() || pageNum < 0)
            return;
        // Bumped before the superclass starts loading so any pending delayed fade for the old page
        // sees a mismatch and returns.
        loadGeneration++;
        flPageLoaded = false;
        flCanHideCover = false;
        flShowViralScreen = false;
        flScrollingEnabled = true;
        SoundManager.getInstance().stopAllSounds(1);
        // A page of -1 is treated as no current page, so the first load sends no
        // page-no-longer-key event.
        if(page != -1)
            onEvent(EVENT_PAGE_NO_LONGER_KEY);

        initializePreloadingImage(img_preloading);
        super.loadPage(pageNum);
    }

    @Override
    protected void onPageLoading(int num){
        // The target page's cover is shown before the superclass begins loading it.
        ImageLoader.displayImage(getResourcePath(num, SceneWrapperUtils.SourceType.Cover, true), img_preloading, -1, Integer.valueOf(-1), null);
        img_preloading.setVisibility(View.VISIBLE);
        super.onPageLoading(num);
    }

    @Override
    public String getResourcePath(int pageNumber, SceneWrapperUtils.SourceType sourceType, boolean escapeForUri) {
        String path = episode.getPath();
        switch (sourceType) {
            case Page:
                // flManifest selects the scenes list or the plain pages list, the same rule
                // getPagesCount uses.
                if (episode.getProperties().flManifest)
                    path += episode.getProperties().scenes.get(pageNumber).getFile();
                else
                    path += episode.getProperties().pages.get(pageNumber);
                break;
            case Preview:
                path += episode.getProperties().scenes.get(pageNumber).getPreview();
                break;
            case Cover:
                path += episode.getProperties().scenes.get(pageNumber).getScreen();
                if(flShowViralScreen){
                    // Swaps the cover's file name for SCREEN_VIRAL in the same folder, e.g.
                    // ".../{lang}/s3.jpg" becomes ".../en/screenshot_viral.jpg" when language is
                    // "en"; the normal cover is kept if that file does not exist.
                    String path_viral = path.replace(new File(path).getName(), SCREEN_VIRAL).replace("{lang}", language);
                    if(new File(path_viral).exists())
                        path = path_viral;
                }
                break;
            default:
                break;
        }
        if (escapeForUri == true && !episode.isEncrypted())
            path = "file://" + path;
        return path.replace("{lang}", language);
    }
    @Override
    protected void onPageLoaded() {
        // For page 0 of 3 this sets PAGE_INDEX=0 and PAGES_COUNT=3, disables prev and enables
        // next.
        web.loadUrl(String.format(WEB_INJECT_VARIABLES, 1, page, getPagesCount()));
        view.findViewById(R.id.btn_next).setEnabled(page + 1 < getPagesCount() ? true : false);
        view.findViewById(R.id.btn_prev).setEnabled(page > 0 ? true : false);
        currentScene = page;
    }

    @Override
    public void onAutoPlayPurchased() {

    }

    @Override
    protected void changeScene(int sceneNumber) {
        loadPage(sceneNumber);
    }


    /**
     * Runs only when the episode sets screenPosition; the position string is stored as the view's
     * tag, MATRIX scaling is set and the image is stretched to all four parent edges.
     */
    private void initializePreloadingImage(ImageView img) {
        if (episode.getProperties().screenPosition != null) {
            String position = episode.getProperties().screenPosition;
            RelativeLayout.LayoutParams relparams = new RelativeLayout.LayoutParams(img_preloading.getLayoutParams());
            img.setTag(position);
            img.setScaleType(ImageView.ScaleType.MATRIX);
            relparams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            relparams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            relparams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            relparams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            img.setLayoutParams(relparams);

        }
    }

    public void goToNextPage() {
        loadPage(page + 1);
    }

    public void goToPrevPage() {
        loadPage(page - 1);
    }

    public void allResourcesLoaded() {
        // Captured now so the delayed task can tell whether another page was loaded meanwhile.
        final int generation = loadGeneration;
        new Thread() {
            @Override
            public void run() {
                try {
                    // Waits 1.5 s before fading; an interruption is only logged and the fade still
                    // goes ahead.
                    Thread.sleep(1500);
                } catch (InterruptedException e) {
                    Log.e("NARR8_EP", "Error: ", e);
                }
                ExActivity.lastActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (generation != loadGeneration)
                            return;
                        // The cover may now be removed, and the fade sends the page-became-key
                        // event when it ends.
                        flCanHideCover = true;
                        hideCover(1500, true);
                    }
                });
                super.run();
            }
        }.start();
    }

    // === AUXILIARY
    private int getPagesCount() {
        return episode.getProperties().flManifest ? episode.getProperties().scenes.size() : episode.getProperties().pages.size();
    }

    /**
     * Fades the cover over ms milliseconds; at the end it optionally marks the page loaded and
     * sends the key event, and removes the cover only if flCanHideCover is still true at that
     * moment.
     */
    private void hideCover(long ms, final boolean flSendEvent) {
        Animation anim = AnimationUtils.loadAnimation(ExActivity.lastActivity, R.anim.disolve);
        anim.setDuration(ms);
        anim.setAnimationListener(new Animation.AnimationListener() {
            public void onAnimationStart(Animation animation) {

            }

            public void onAnimationRepeat(Animation animation) {

            }

            public void onAnimationEnd(Animation animation) {
                if (flSendEvent == true) {
                    flPageLoaded = true;
                    onEvent(EVENT_PAGE_BECAME_KEY);
                }
                if (flCanHideCover == true) {
                    Log.w("NARR8_EP", "img_preloading.setVisibility(View.GONE);");
                    img_preloading.setVisibility(View.GONE);
                }
            }
        });
        img_preloading.startAnimation(anim);
    }

    // === SYSTEM CALLBACKS

    public void onSystemPause(){
        // Pause and resume act only once a page has become key and the wrapper is not destroyed,
        // keeping the key events paired.
        if (flPageLoaded && !destroyed) {
            SoundManager.getInstance().pauseAllSounds();
            onEvent(EVENT_PAGE_NO_LONGER_KEY);
        }
    }

    public void onSystemResume(){
        if (flPageLoaded && !destroyed) {
            SoundManager.getInstance().resumeAllSounds();
            onEvent(EVENT_PAGE_BECAME_KEY);
        }
    }

    public synchronized void destroy() {
        // The cover is made visible again so the page is hidden while the wrapper is torn down.
        if (img_preloading != null)
            img_preloading.setVisibility(View.VISIBLE);
        super.destroy();
    }

    public void sectionFinished(Integer section){
        // With 4 pages, finishing section 3 gives 3 + 1 == 4, so the viral screen is used; any
        // earlier section clears it.
        flShowViralScreen = section.intValue() + 1 == getPagesCount();
        super.sectionFinished(section);
    }
    /**
     * Affects only the next and previous buttons; loadPage itself re-enables scrolling on every
     * page load.
     */
    public void setScrollingEnabled(boolean value){
        flScrollingEnabled = value;
    }

    // === fields
    private static final String WEB_INJECT_VARIABLES = "javascript:var IPAD_1 = %d; var PAGE_INDEX = %d; var PAGES_COUNT = %d;";
    private static final String WEB_INJECT_FUNCTION = " javascript:(function() {if (typeof require === \"undefined\") { return false; } var loadCompleted = function() { require(\"Native\").exec(\"Navigation.allResourcesLoaded\");}; if (document.readyState === \"complete\") {loadCompleted();}  else {window.addEventListener(\"load\", loadCompleted); }})();";
    private static final String WEB_PARAMS = "model=android&model_version=1&page_index=%d&pages_count=%d&slow_device=%d&t=%d&phone=%d&webview_width=%d&webview_height=%d";

}
