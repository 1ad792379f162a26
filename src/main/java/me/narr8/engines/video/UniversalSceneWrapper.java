/*
 * Plays an episode made of video sub-scenes under a web page overlay and reports playback progress
 * to that page as named events through onEvent. A small state machine in setPlayerState tracks the
 * current MediaPlayer, and a TimerTask polls its position every 20 ms to fire timing, pause and
 * loop events stored on each SubScene. Scenes are registered with addScene, allScenesSent starts
 * the timer and prepares the first scene, and play, transitionToScene and jumpNextScene then move
 * between scenes. In two-player mode the next scene is prepared into mpNext while the current one
 * plays, and a background thread extracts the boundary frames used for transition animations. In
 * one-player mode a single player is released and rebuilt for each scene, and transitions are
 * turned off.
 */
package me.narr8.engines.video;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnSeekCompleteListener;
import android.net.Uri;
import android.view.SurfaceView;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.webkit.WebSettings.RenderPriority;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import me.narr8.android.dev.R;
import me.narr8.engines.utils.SceneWrapper;
import me.narr8.engines.utils.SceneWrapperUtils;
import me.narr8.engines.utils.SceneWrapperUtils.OnTogglePanel;
import me.narr8.engines.utils.SceneWrapperUtils.SourceType;
import me.narr8.engines.utils.TransitionUtils.TransictionType;
import me.narr8.engines.utils.TransitionUtils.Transition;
import me.narr8.engines.utils.TransitionUtils.TransitionListener;
import me.narr8.engines.video.VideoSceneWrapperUtils.EventTime;
import me.narr8.engines.video.VideoSceneWrapperUtils.PlayerState;
import me.narr8.engines.video.VideoSceneWrapperUtils.SubScene;
import me.narr8.extended.classes.ExActivity;
import me.narr8.models.Episode;
import me.narr8.utils.Constants;
import me.narr8.utils.Log;
import me.narr8.utils.images.ImageLoader;
import me.narr8.utils.images.Utils;

import org.json.JSONObject;

/**
 * Scene wrapper for video episodes. State is shared between the UI thread, MediaPlayer callbacks,
 * the polling timer thread and the frame-extraction threads, and several entry points are
 * synchronized on the instance.
 */
public class UniversalSceneWrapper extends SceneWrapper {

    /**
     * Event names sent to the page through onEvent. The timer also checks getCallbacks() for the
     * start-playing name before sending it.
     */
    private static final String EVENT_SCENE_START_PLAYING = "sceneStartPlaying";
    private static final String EVENT_SCENE_LOOP_PREPARED = "sceneLoopPrepared";
    private static final String EVENT_SCENE_LOOPED = "sceneLooped";
    private static final String EVENT_SCENE_TIMING = "sceneTiming";
    private static final String EVENT_TRANSITION_ENDED = "transitionEnded";
    private static final String EVENT_SCENE_END_PLAYING = "sceneEndPlaying";
    private static final String EVENT_SCENE_PAUSED = "scenePaused";
    private static final String EVENT_SCENE_END_PLAYING_WITH_PAUSE = "sceneEndPlayingWithPause";
    private static final String EVENT_SCENE_PLAY_FORWARD = "scenePlayForward";
    private static final String EVENT_SCENE_IS_READY = "sceneIsReady";

    /**
     * Sent by onAutoPlayPurchased with the current auto-play purchase flag.
     */
    private static final String EVENT_PLAY_OPTIONS = "playOptions";
    /**
     * Period of the polling timer in milliseconds. It also sets the lead time for pauses and half
     * the early window for timings.
     */
    private static final int TIME_PERIOD = 20;
    /**
     * Tolerance in milliseconds used by the timer windows, the end-of-scene pause check and the
     * panel frame choice. Example: a timing at 1000 ms fires for positions 990 through 1040.
     */
    private static final int TIME_TOLERANCE = 40;
    /**
     * Background job that decodes the last frame of the current scene and the first frame of the
     * next one. A new job is started only after any running one has been stopped.
     */
    private PrepareThread transitionPrepareThread;

    private SurfaceView video;
    private View pb_loadingPanel;
    /**
     * mp is the player shown on the surface. mpNext holds a prepared player for the next scene in
     * two-player mode and is swapped into mp when that scene starts.
     */
    private MediaPlayer mp, mpNext;
    /**
     * Starts in Preparing. In that state onSystemPause and onSystemResume do nothing, and play
     * starts the first scene.
     */
    private PlayerState state = PlayerState.Preparing;
    /**
     * Loop boundary being played. While it is set and the state is Looped, a scene completion
     * seeks back to loop.secondTime.time instead of ending the scene.
     */
    private EventTime loop = null;

    /**
     * Index of the scene to be prepared or played next. The value -1 means none is chosen, and the
     * prepare thread checks for it.
     */
    private int nextScene = -1;
    /**
     * Set when a non-jump, non-first scene finishes preparing. transitionToScene reads it and
     * clears it to decide whether to announce the scene as ready.
     */
    private boolean isNextSceneReady = false;
    private ArrayList<SubScene> scenes = new ArrayList<SubScene>();
    private boolean flCurlEnabled = true;
    private boolean flWithTransitions = true;
    private String urlCover;
    /**
     * Set by onSystemPause while mp is released. resume, pause, the timer and the transition
     * listeners ignore playback until onSystemResume clears it.
     */
    private boolean isSystemPauseOccurred = false;
    private int systemPauseTime = 0;
    /**
     * True from changeScene until a jump finishes seeking. While it is true the timer reads no
     * position, so no events fire from a scene that is being replaced.
     */
    private boolean flSceneChanging = false;
    /**
     * Set on entering Playing from any state other than Paused. The timer then calls
     * sendSceneStartPlaying once the position reaches flSendSceneStartPlayingInTime, where 0 means
     * at once.
     */
    private boolean flSendSceneStartPlaying = false;
    private int flSendSceneStartPlayingInTime = 0;
    /**
     * May be switched on at runtime by the error listener. After that it also forces transitions
     * off.
     */
    private boolean flOnePlayerMode = true;

    /**
     * Frames for the panel dummy and the two sides of a transition. Opening a panel makes bm_dummy
     * and bm_transition1 the same bitmap.
     */
    private Bitmap
            bm_dummy = null,
            bm_transition1 = null,
            bm_transition2 = null;

    private ImageView
            img_transition1,
            img_transition2,
            img_dummy;

    private RelativeLayout rl_transition;

    private Transition transition = null;
    /**
     * A field initializer, so it runs after the superclass constructor returns and needs episode
     * to be set by then.
     */
    private Episode.Type type = episode.getProperties().type;

    /**
     * <b>Arguments:</b>
     * <li>view - root view of the player</li>
     * <li>callbacks - platform callbacks</li>
     * <li>flCurlEnabled - is curl effect allowed</li>
     * <li>flWithTransitions - do we have turned on transitions between videos</li>
     * <li>onePlayerMode - use a single media player for all scenes</li>
     */
    public UniversalSceneWrapper(View view, IPlatformCallbacks callbacks, boolean flCurlEnabled, boolean flWithTransitions, boolean onePlayerMode) {
        // The flag fields already hold their initializer values here and are overwritten only
        // after super returns.
        super(view, callbacks);

        this.flCurlEnabled = flCurlEnabled;
        this.flWithTransitions = flWithTransitions;
        flOnePlayerMode = onePlayerMode;
    }

    @Override
    protected void initializeViews() {
        super.initializeViews();
        pb_loadingPanel = (View) view.findViewById(R.id.pb_panelPrepare);
        video = (SurfaceView) view.findViewById(R.id.video_content);
        img_transition1 = (ImageView) view.findViewById(R.id.img_transition1);
        img_transition2 = (ImageView) view.findViewById(R.id.img_transition2);
        img_dummy = (ImageView) view.findViewById(R.id.img_videoDummy);
        rl_transition = (RelativeLayout) view.findViewById(R.id.rl_transition);

        setPaddingsForVideo();
    }

    @Override
    protected void initializeStartState() {
        super.initializeStartState();
        web.getSettings().setRenderPriority(RenderPriority.HIGH);

        if (episode.getProperties().hasVideo || episode.getProperties().type == Episode.Type.VIDEO) {
            web.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            web.setBackgroundColor(Color.TRANSPARENT);
        } else {
            video.setVisibility(View.GONE);
        }

        web.setVerticalScrollBarEnabled(false);
        web.setHorizontalScrollBarEnabled(false);
        web.getSettings().setUseWideViewPort(false);

        if (flCurlEnabled) {
            Transition.curl.setVisibility(View.VISIBLE);
        }

        urlCover = getResourcePath(0, SourceType.Cover, true);
        // Transitions need a second prepared player to animate into, so one-player mode always
        // disables them.
        flWithTransitions = flWithTransitions && !flOnePlayerMode; // no transitions in one player mode
    }


    @Override
    protected void initializeListeners() {
        super.initializeListeners();
        setOnToggleOptionsPanel(onTogglePanel);
        setOnToggleScenesPanel(onTogglePanel);

        view.findViewById(R.id.img_videoDummy).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!flPanelMoving && flPanelOpened) {
                    closePanels();
                }
            }
        });
    }

    @Override
    protected String getAdditionalUrlParams() {
        return String.format("webview_width=%d&webview_height=%d&platform=android&device_type=%s",
                WEB_WIDTH, WEB_HEIGHT, Constants.D_TYPE.toString().toLowerCase());
    }

    @Override
    protected void changeScene(int index) {
        flSceneChanging = true;
        onEvent("sectionChanged", index);
    }

    @Override
    protected void onPageLoading(int scene) {
        Log.w("NARR8_EP", "PLAYER: onPageLoading()");

        if (!episode.isEncrypted() || !Constants.isCurrentAppType(Constants.AppType.KIDS_DISNEY, Constants.AppType.KIDS_RIPOL)) {
            ImageLoader.displayImage(urlCover, img_preloading, -1, -1, null);
            img_preloading.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onPageLoaded() {
    }

    @Override
    protected void onLanguageChanged() {
        resetMediaPlayers();
        resetBitmaps();

        if (scenes.size() > firstScene && firstScene >= 0) {
            urlCover = Uri.fromFile(getFirstFrameFile(firstScene)).toString();
        }

        nextScene = -1;
        state = PlayerState.Preparing;
        isNextSceneReady = false;
        scenes.clear();
    }

    @Override
    public String getResourcePath(int scene, SceneWrapperUtils.SourceType type, boolean forUri) {
        String path = forUri && !episode.isEncrypted() ? "file://" : "";

        switch (type) {
            case Page:
                path += episode.getPath() + "canvas.html";
                break;

            case Cover:
                path += episode.getPath() + "cover.jpg";
                break;

            case Preview:
                path += episode.getPath() + episode.getProperties().scenes.get(scene).getPreview();
                break;
        }

        return path.replace("{lang}", language);
    }

    @Override
    public synchronized void destroy() {
        super.destroy();
        stopPreparingImages();
        timerTask.cancel();
        resetMediaPlayers();
        resetBitmaps();
        Transition.curl = null;
    }

    @Override
    public synchronized void onSystemPause() {
        if (destroyed || state == PlayerState.Preparing) {
            return;
        }

        isSystemPauseOccurred = true;

        if (!flPanelMoving && !flPanelOpened) {
            onEvent("playerPause");
        }

        try {
            systemPauseTime = mp.getCurrentPosition();
            mp.pause();
        } catch (Exception e) {
            systemPauseTime = 0;
            Log.e("NARR8_EP", "Error: ", e);
        }

        Log.e("NARR8_EP", "onSystemPause(); systemPauseTime = " + systemPauseTime);
        resetMediaPlayer(mp);
        mp = null;
    }

    @Override
    public synchronized void onSystemResume() {
        if (destroyed || state == PlayerState.Preparing || !isVideoScene()) {
            return;
        }

        Log.e("NARR8_EP", "onSystemResume(); systemPauseTime = " + systemPauseTime);

        if (state == PlayerState.Transition) {
            firstScene = nextScene;
            currentScene = nextScene;
            changeLanguage(language, false);
            isSystemPauseOccurred = false;
        } else {
            mp = new MediaPlayer();
            // The new player lands in a paused state, so its completion still has to report
            // SceneEnded.
            mp.setOnCompletionListener(new OnMpCompletionListener() {

                @Override
                public void onMpCompletion(MediaPlayer mp) {
                    Log.i("NARR8_EP", ">>>>>>>>>SCENE COMPLETED!!!! sResume MP=" + mp.hashCode());
                    setPlayerState(PlayerState.SceneEnded);
                }
            });

            mp.setOnPreparedListener(new OnMpPreparedListener() {
                @Override
                public void onMpPrepared(final MediaPlayer mp) {
                    Log.i("NARR8_EP", ">>> PAUSED MP PREPARED!!! systemPauseTime = " + systemPauseTime + "; mp.getDuration() = " + mp.getDuration());
                    // The player is started, seeked and paused again so the surface shows the
                    // frame at the saved position. isSystemPauseOccurred is cleared only when the
                    // seek completes, so resume and pause stay blocked until then.
                    mp.setDisplay(getVideoView().getHolder());

                    mp.start();
                    mp.seekTo(systemPauseTime);
                    mp.setOnSeekCompleteListener(new OnSeekCompleteListener() {
                        @Override
                        public void onSeekComplete(MediaPlayer mediaPlayer) {
                            mp.pause();
                            mp.setOnSeekCompleteListener(null);
                            isSystemPauseOccurred = false;
                            Log.i("NARR8_EP", ">>> PAUSED MP PREPARED!!! time=" + mp.getCurrentPosition() + "; isSystemPauseOccurred = " + isSystemPauseOccurred);
                            if (!flPanelMoving && !flPanelOpened) {
                                onEvent("playerResume");
                            }
                        }
                    });
                }
            });

            try {
                setDataSource(mp, scenes.get(currentScene).getVideoPath());
                mp.prepareAsync();
            } catch (Exception e) {
                Log.e("NARR8_EP", "Error: ", e);
            }

            // An ended scene has no live frame to show, so its last-frame bitmap covers the
            // surface.
            if (state == PlayerState.SceneEndedWithPause || state == PlayerState.SceneEnded) {
                Log.i("NARR8_EP", "SHOW img_transition1 ! PlayerState.SceneEndedWithPause");
                img_dummy.setImageBitmap(bm_transition1);
                img_dummy.setVisibility(View.VISIBLE);
                view.invalidate();
            }
        }
    }

    /**
     * Does nothing during a transition or before a system resume finishes. In ended states the
     * dummy is kept visible so the frozen last frame stays on screen.
     */
    public void resume() {
        Log.e("NARR8_EP", String.format("PLAYER: resume(); state= %s; isSystemPauseOccurred=%s", state.toString(), isSystemPauseOccurred));
        if (state == PlayerState.Transition || isSystemPauseOccurred) {
            return;
        }

        if (state != PlayerState.SceneEnded
                && state != PlayerState.SceneEndedWithPause) {
            view.findViewById(R.id.img_videoDummy).setVisibility(View.INVISIBLE);
        }

        if (state == PlayerState.Looped
                || state == PlayerState.Playing) {
            Log.w("NARR8_EP", "mp.start(); after resume()");
            mp.start();
        }
    }

    /**
     * Acts on the current state. Ready and paused players start. Looped leaves the loop, Playing
     * restarts a stalled player, ended states release mp and go to the next scene, and Preparing
     * starts the first scene. Any other state returns before the dummy is hidden.
     */
    public void play() {
        Log.w("NARR8_EP", "PLAYER: paly(); state=" + state.toString());
        hideNavigationBar();

        switch (state) {
            case SceneReady:
                Log.w("NARR8_EP", "mp.start(); in play() state = " + state.toString());
                mp.start();
                setPlayerState(PlayerState.Playing);
                break;
            case Paused:
                Log.w("NARR8_EP", "mp.start(); in play() state = " + state.toString());
                mp.start();
                setPlayerState(PlayerState.Playing);
                break;
            case Looped:
                // Leaving a loop marks it fired so it is not re-entered. The start-playing report
                // is deferred until the position reaches the loop time.
                if (loop != null) {
                    flSendSceneStartPlayingInTime = loop.time;
                    loop.fired = true;
                    loop = null;
                }
                setPlayerState(PlayerState.Playing);
                break;
            case Playing:
                Log.w("NARR8_EP", "mp.start(); in play() state = Playing");
                if (!mp.isPlaying()) {
                    mp.start();
                }
                break;
            case SceneEnded:
            case SceneEndedWithPause:
                resetMediaPlayer(mp);
                mp = null;
                playNextScene();
                break;
            case Preparing:
                playNextScene();
                break;
            default:
                return;
        }

        view.findViewById(R.id.img_videoDummy).setVisibility(View.INVISIBLE);
    }

    /**
     * Nothing is paused after a system pause, because mp was released and set to null.
     */
    public void pause() {
        Log.w("NARR8_EP", String.format("PLAYER: pause(); state= %s; isSystemPauseOccurred=%s", state.toString(), isSystemPauseOccurred));
        if (!isSystemPauseOccurred) {
            mp.pause();
        }
    }

    /**
     * Prepares nextScene without jumping and without playing immediately.
     */
    private void prepareNextScene(final boolean jump) {
        prepareNextScene(jump, false);
    }

    /**
     * Returns silently when nextScene is out of range or not a video scene. The new player
     * replaces mp right away, releasing the old one, in one-player mode or when playAfterPrepare
     * is set. Otherwise it waits in mpNext. The prepared callback then takes the jump path, the
     * first-scene path or the ordinary next-scene path.
     */
    private void prepareNextScene(final boolean jump, final boolean playAfterPrepare) {
        try {
            if (!isVideoScene(nextScene)) {
                return;
            }
        } catch (Exception e) {
            return;
        }

        final MediaPlayer mpPrepare = new MediaPlayer();

        if (flOnePlayerMode || playAfterPrepare) {
            resetMediaPlayer(mp);
            mp = mpPrepare;
        } else {
            mpNext = mpPrepare;
        }

        mpPrepare.setOnPreparedListener(new OnMpPreparedListener() {
            @Override
            public void onMpPrepared(MediaPlayer mp) {
                Log.i("NARR8_EP", ">>>>>>>>>SCENE PREPARED!!!!; Duration = " + mp.getDuration() + " prepareNextScene MP = " + mp.hashCode());

                // Jump path: the scene becomes current at once. Its first frame is shown by
                // starting, seeking to 0 and pausing, and only after that seek is the state
                // SceneReady and the transition reported as ended.
                if (jump) {
                    onEvent(EVENT_SCENE_IS_READY);

                    try {
                        setCurrentScene(nextScene);
                        if (!flOnePlayerMode) {
                            // In two-player mode the new player was parked in mpNext, so it is
                            // moved into mp here. In one-player mode mp already is the new player.
                            UniversalSceneWrapper.this.mp = mpNext;
                        }

                        resetDisplay(UniversalSceneWrapper.this.mp);

                        Log.i("NARR8_EP", String.format(">>>! JUMP TO NEXT SCENE: %s", getVideoPath()));
                        Log.w("NARR8_EP", "mp.start(); after prepared jump");
                        UniversalSceneWrapper.this.mp.start();
                        UniversalSceneWrapper.this.mp.seekTo(0);
                        UniversalSceneWrapper.this.mp.setOnSeekCompleteListener(new OnSeekCompleteListener() {
                            @Override
                            public void onSeekComplete(MediaPlayer mp) {
                                UniversalSceneWrapper.this.mp.pause();
                                UniversalSceneWrapper.this.mp.setOnSeekCompleteListener(null);
                                state = PlayerState.SceneReady;
                                onEvent(EVENT_TRANSITION_ENDED);

                                // playerResume is sent only when the jump came from a page-driven
                                // changeScene.
                                if(flSceneChanging) {
                                    onEvent("playerResume");
                                }

                                flSceneChanging = false;
                            }
                        });
                    } catch (Exception e) {
                        Log.e("NARR8_EP", "Error: ", e);
                    }

                    view.findViewById(R.id.img_videoDummy).setVisibility(View.INVISIBLE);
                } else if (nextScene == firstScene) {
                    video.setVisibility(View.VISIBLE);

                    onEvent(EVENT_SCENE_IS_READY);
                    rl_transition.setVisibility(View.GONE);
                    if (flCurlEnabled) {
                        Transition.curl.setVisibility(View.INVISIBLE);
                    }
                } else {
                    // Ordinary next scene: transition frames are extracted in the background while
                    // it waits. In one-player mode or when asked to play after preparing, it
                    // becomes current and starts at once.
                    isNextSceneReady = true;
                    prepareNextTransitionImages();

                    if (flOnePlayerMode || playAfterPrepare) {
                        Log.w("NARR8_EP", "ONE PLAYER MODE, PLAY NEXT SCENE; MP = " + mp.hashCode());
                        setCurrentScene(nextScene);

                        try {
                            resetDisplay(UniversalSceneWrapper.this.mp);
                            rl_transition.setVisibility(View.GONE);
                            onEvent(EVENT_TRANSITION_ENDED);

                            Log.w("NARR8_EP", "mp.start(); after prepared in one player mode");
                            UniversalSceneWrapper.this.mp.start();
                            setPlayerState(PlayerState.Playing);
                        } catch (Exception e) {
                            Log.e("NARR8_EP", "Error: ", e);
                        }
                    }
                }
            }
        });

        // Completion always reports SceneEnded. transitionToScene may replace this listener to
        // start a transition instead.
        mpPrepare.setOnCompletionListener(new OnMpCompletionListener() {
            @Override
            public void onMpCompletion(MediaPlayer mp) {
                Log.i("NARR8_EP", ">>>>>>>>>SCENE COMPLETED!!!! prepareNext MP=" + mp.hashCode());
                setPlayerState(PlayerState.SceneEnded);
            }
        });
        // On a bad path the error is only logged, and the player stays unprepared, so no prepared
        // callback follows.
        try {
            Log.i("NARR8_EP", ">>>>>>>>>PREPARE SCENE VIDEO: " + scenes.get(nextScene).getVideoPath());
            setDataSource(mpPrepare, scenes.get(nextScene).getVideoPath());
            mpPrepare.prepareAsync();
        } catch (Exception e) {
            Log.e("NARR8_EP", "Error: ", e);
        }
    }

    private void prepareNextScene() {
        prepareNextScene(false);
    }

    /**
     * In one-player mode any scene after the first is prepared first, and its prepared callback
     * starts it. Otherwise mp (or mpNext moved into mp) is already prepared and starts here.
     * firstScene is set to -1 so later one-player calls take the prepare path.
     */
    private void playNextScene() {
        Log.w("NARR8_EP", ">> playNextScene() state = " + state.toString());
        try {
            setCurrentScene(nextScene);

            if (flOnePlayerMode && currentScene != firstScene) {
                prepareNextScene();
            } else {
                if (!flOnePlayerMode) {
                    mp = mpNext;
                }

                resetDisplay(mp);
                mp.setOnCompletionListener(new OnMpCompletionListener() {
                    @Override
                    public void onMpCompletion(MediaPlayer mp) {
                        Log.i("NARR8_EP", ">>>>>>>>>SCENE COMPLETED!!!! playNext MP=" + mp.hashCode());
                        setPlayerState(PlayerState.SceneEnded);
                    }
                });

                Log.i("NARR8_EP", ">>>! " + String.format("NEXT SCENE: %s", getVideoPath()));

                Log.w("NARR8_EP", "mp.start(); in playNextScene()");
                firstScene = -1;
                mp.start();
                setPlayerState(PlayerState.Playing);
            }
        } catch (Exception e) {
            Log.e("NARR8_EP", "Error: ", e);
        }
    }

    /**
     * Moves to the scene already chosen with setNextScene, keeping its transition type.
     */
    public void transitionToNextScene(Integer transitionType, double remainingTime) {
        transitionToScene(nextScene, transitionType, remainingTime);
    }

    /**
     * Moving to a scene other than the prepared nextScene means its player and frames are not
     * ready, so it must be prepared and played, and the transition type is forced to 0. Example:
     * nextScene 3 and sceneOrder 5 give prepareAndPlay true and type 0.
     */
    public void transitionToScene(final Integer sceneOrder, Integer transitionType, double remainingTime) {
        Log.d("NARR8_EP", "transitionToScene()");
        final boolean prepareAndPlay = nextScene != sceneOrder;
        transitionType = sceneOrder == nextScene ? transitionType : 0;
        nextScene = sceneOrder;

        hideNavigationBar();
        transition = new Transition(transitionType.intValue(), remainingTime);

        // The page is told the scene is ready when preparation already finished, and always in
        // one-player mode because preparation happens only later.
        if (isNextSceneReady || flOnePlayerMode) {
            isNextSceneReady = false;
            onEvent(EVENT_SCENE_IS_READY);
        }

        MediaPlayer.OnCompletionListener onCompletionListener = new OnMpCompletionListener() {
            @Override
            public void onMpCompletion(MediaPlayer mp) {
                Log.i("NARR8_EP", ">>>>>>>>>SCENE COMPLETED!!!! trans MP=" + mp.hashCode());
                startTransition(prepareAndPlay);
            }
        };
        // For the directly following scene, the current video plays to its end and its completion
        // starts the transition.
        if (currentScene + 1 == nextScene) { // real transition
            mp.setOnCompletionListener(onCompletionListener);
            setPlayerState(PlayerState.Transition, prepareAndPlay);
        } else { // current scene and next scene are not in order
            // imitate scene completed
            onEvent(EVENT_SCENE_IS_READY);
            // Entering Transition from an ended state starts the transition inside setPlayerState,
            // so completion is imitated only when the scene had not ended, to avoid starting it
            // twice.
            boolean alreadyEnded = state == PlayerState.SceneEnded || state == PlayerState.SceneEndedWithPause;
            setPlayerState(PlayerState.Transition, prepareAndPlay);
            if (!alreadyEnded) {
                onCompletionListener.onCompletion(mp);
            }
        }
    }

    /**
     * With transitions on, the overlay animates, using cross-dissolve in place of curl when curl
     * is disabled. Without transitions, a prepared mpNext in two-player mode is played directly,
     * and any other case prepares and then plays the target scene.
     */
    private void startTransition(boolean prepareAndPlay) {
        if (transition.type != TransictionType.NONE && flWithTransitions) {
            rl_transition.setVisibility(View.VISIBLE);
            view.invalidate();
            img_dummy.setImageBitmap(null);
            img_dummy.setVisibility(View.GONE);

            if (!flCurlEnabled && (transition.type == TransictionType.CurlDown || transition.type == TransictionType.CurlUp)) {
                transition.type = TransictionType.CrossDisolve;
            }

            Log.d("NARR8_EP", "startTransition()");
            transition.startTransition(flOnePlayerMode ? onTransitionListenerOnePlayer : onTransitionListener, img_transition1, img_transition2, video);
        } else {
            if (!flOnePlayerMode && !prepareAndPlay) {
                resetMediaPlayer(mp);
                mp = null;
                img_dummy.setImageBitmap(null);
                img_dummy.setVisibility(View.GONE);
                onEvent(EVENT_TRANSITION_ENDED);
                playNextScene();
            } else {
                prepareNextScene(false, true);
            }
        }
    }

    /**
     * Two-player transition callbacks. At the beginning the prepared mpNext replaces mp and shows
     * its first frame paused under the animation. At the end the overlay is hidden and playback
     * starts.
     */
    private TransitionListener onTransitionListener = new TransitionListener() {

        @Override
        public void onTransitionEnd() {
            synchronized (UniversalSceneWrapper.this) {
                Log.i("NARR8_EP", "onTransitionEnd");
                // Both callbacks do nothing after destroy or a system pause, so the players
                // released there are never touched.
                if (destroyed || isSystemPauseOccurred) {
                    return;
                }

                try {
                    rl_transition.setVisibility(View.GONE);
                    onEvent(EVENT_TRANSITION_ENDED);

                    Log.d("NARR8_EP", "MP.START()");
                    mp.start();
                    setPlayerState(PlayerState.Playing);
                } catch (Exception e) {
                    Log.e("NARR8_EP", "Error: ", e);
                }
            }
        }

        @Override
        public void onTransitionBegin() {
            Log.i("NARR8_EP", "onTransitionBegin");
            if (destroyed || isSystemPauseOccurred) {
                return;
            }

            UniversalSceneWrapper.this.setCurrentScene(nextScene);

            try {
                resetMediaPlayer(mp);
                mp = mpNext;
                resetDisplay(mp);

                mp.start();
                mp.seekTo(0);
                mp.setOnSeekCompleteListener(new OnSeekCompleteListener() {
                    @Override
                    public void onSeekComplete(MediaPlayer mp) {
                        UniversalSceneWrapper.this.mp.pause();
                        UniversalSceneWrapper.this.mp.setOnSeekCompleteListener(null);
                    }
                });

                Log.i("NARR8_EP", ">>>! " + String.format("NEXT SCENE: %s", getVideoPath()));
            } catch (Exception e) {
                Log.e("NARR8_EP", "Error: ", e);
            }
        }
    };

    /**
     * One-player transition callbacks. The single player is rebuilt only after the animation ends,
     * and its prepared callback hides the overlay and starts playback because flOnePlayerMode is
     * set.
     */
    private TransitionListener onTransitionListenerOnePlayer = new TransitionListener() {

        @Override
        public void onTransitionEnd() {
            synchronized (UniversalSceneWrapper.this) {
                Log.i("NARR8_EP", "onTransitionEnd; OnePlayer");
                if (destroyed || isSystemPauseOccurred) {
                    return;
                }

                prepareNextScene(); // load it here in one player style.
            }
        }

        @Override
        public void onTransitionBegin() {

        }
    };

    /**
     * Runs only when transitions are on. Any unfinished extraction is stopped so two threads never
     * write the transition bitmaps together.
     */
    private void prepareNextTransitionImages() {
        if (flWithTransitions) {
            Log.i("NARR8_EP", "PREPARE NEXT IMAGES");
            this.stopPreparingImages();
            transitionPrepareThread = new PrepareThread();
            transitionPrepareThread.start();
        }
    }

    /**
     * Failures while stopping the thread are only logged.
     */
    private void stopPreparingImages() {
        try {
            if (transitionPrepareThread != null && transitionPrepareThread.isAlive()) {
                transitionPrepareThread.interrupt();
                transitionPrepareThread.stop();
            }
        } catch (Exception e) {
            Log.e("NARR8_EP", "Error: ", e);
        }
    }

    /**
     * Replaces the transition image views with fresh ones inside a new layout. img_transition2 is
     * added first, so img_transition1 is drawn above it.
     */
    private void recreateTransitionImageView() {
        LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        RelativeLayout parent = new RelativeLayout(ExActivity.lastActivity);
        parent.setLayoutParams(lp);

        rl_transition.removeAllViews();
        parent.removeView(img_transition1);
        parent.removeView(img_transition2);

        View v = new ImageView(ExActivity.lastActivity);
        v.setId(R.id.img_transition2);
        v.setLayoutParams(lp);
        ((ImageView) v).setScaleType(ScaleType.FIT_XY);
        parent.addView(v);
        img_transition2 = (ImageView) v;

        v = new ImageView(ExActivity.lastActivity);
        v.setId(R.id.img_transition1);
        v.setLayoutParams(lp);
        ((ImageView) v).setScaleType(ScaleType.FIT_XY);
        parent.addView(v);
        img_transition1 = (ImageView) v;

        rl_transition.addView(parent);
        rl_transition.destroyDrawingCache();
    }

    /**
     * Cached frame files sit next to each video with a suffix. When they are missing, callers
     * extract the frame from the video.
     */
    private File getFirstFrameFile(int i) {
        return new File(scenes.get(i).getVideoPath() + "_firstFrame");
    }

    private File getLastFrameFile(int i) {
        return new File(scenes.get(i).getVideoPath() + "_lastFrame");
    }

    /**
     * Each player is stopped if playing and then released, with errors logged per player. A field
     * is set to null only when its release succeeds.
     */
    private void resetMediaPlayers() {
        if(mp!=null || mpNext!=null) {
            try {
                if (mp != null && mp.isPlaying()) {
                    mp.stop();
                }

                if (mpNext != null && mpNext.isPlaying()) {
                    mpNext.stop();
                }

            } catch (Exception e) {
                Log.e("NARR8_EP", "Error: ", e);
            }

            if (mp != null) {
                try {
                    mp.release();
                    mp = null;
                } catch (Exception e) {
                    Log.e("NARR8_EP", "Error: ", e);
                }
            }

            if (mpNext != null) {
                try {
                    mpNext.release();
                    mpNext = null;
                } catch (Exception e) {
                    Log.e("NARR8_EP", "Error: ", e);
                }
            }
        }
    }

    /**
     * Bitmaps are detached from the views and the curl provider before recycling, so nothing draws
     * a recycled bitmap.
     */
    private void resetBitmaps() {
        if (Transition.curl != null) {
            Transition.curl.setPageProvider(null);
        }

        img_dummy.setImageBitmap(null);
        img_transition1.setImageBitmap(null);
        img_transition2.setImageBitmap(null);

        ImageLoader.recycleBitmap(bm_dummy);
        ImageLoader.recycleBitmap(bm_transition1);
        ImageLoader.recycleBitmap(bm_transition2);

        bm_dummy = null;
        bm_transition1 = null;
        bm_transition2 = null;

        System.gc();
    }

    /**
     * Binds the player's output to the video surface. It does nothing for null and only logs
     * failures.
     */
    private void resetDisplay(MediaPlayer mp) {
        if (mp != null) {
            try {
                mp.setDisplay(getVideoView().getHolder());
            } catch (Exception e) {
                Log.e("NARR8_EP", "Error: ", e);
            }
        }
    }

    /**
     * Applies a state change with no parameter.
     */
    private void setPlayerState(PlayerState newState) {
        setPlayerState(newState, null);
    }

    /**
     * Sends the page event for the new state and stores it. Branches that return early leave state
     * unchanged or set it themselves. Nothing happens after destroy.
     */
    private synchronized void setPlayerState(PlayerState newState, Object param) {
        if (destroyed) {
            return;
        }

        Log.d("NARR8_EP", "setPlayerState = " + newState);

        switch (newState) {
            case Playing:
                switch (state) {
                    case Paused:
                        // Resuming from Paused reports the current position at once. Other starts
                        // set the flag so the timer reports the start.
                        onEvent(EVENT_SCENE_PLAY_FORWARD, mp.getCurrentPosition());
                        break;
                    default:
                        flSendSceneStartPlaying = true;
                        break;
                }
                break;
            case Transition:
                switch (state) {
                    case Paused:
                        Log.w("NARR8_EP", "mp.start(); set state to Transition from Pause");
                        // A paused player is restarted so it can play to its end and trigger the
                        // transition through its completion.
                        mp.start();
                        break;
                    case SceneEnded:
                    case SceneEndedWithPause:
                        // The state is stored before the transition starts so listeners see
                        // Transition.
                        state = newState;
                        startTransition((Boolean) param);
                        return;
                    case Looped:
                        if (loop != null) {
                            loop.fired = true;
                        }
                        break;
                }
                break;
            case SceneReady:
                onEvent(EVENT_SCENE_IS_READY);
                break;
            // Only notifies the page. handleEvent sets the Looped state itself right after.
            case LoopPrepared:
                onEvent(EVENT_SCENE_LOOP_PREPARED, param);
                return;
            case Paused:
                onEvent(EVENT_SCENE_PAUSED, param);
                break;
            case Looped:
                // The looped event goes to the page only the first time this loop end is reached.
                // Later passes are silent.
                if (loop == null || !loop.secondTime.jsFired) {
                    onEvent(EVENT_SCENE_LOOPED, param);
                }
                loop.secondTime.jsFired = true;
                break;

            case SceneEndedWithPause:
                onEvent(EVENT_SCENE_END_PLAYING_WITH_PAUSE, param);
                break;
            case SceneEnded:
                Log.w("NARR8_EP", "SceneEnded; state = " + state);
                // A scene that ends while looping jumps back to the loop's return point and keeps
                // playing in the Looped state.
                if (state == PlayerState.Looped) {
                    try {
                        Log.w("NARR8_EP", "mp.start(); in setPlayerState and seekTo");
                        mp.seekTo(loop.secondTime.time);
                        mp.start();
                        return;
                    } catch (Exception e) {
                        Log.e("NARR8_EP", "mp.seekTo(loop.secondTime.time);", e);
                    }
                }

                try {
                    // Example: duration 10000 and last pause at 9980 give 9960 < 9980, so the
                    // scene ends with that pause and reports its index.
                    if (getPauses().size() > 0
                            && (mp.getDuration() - TIME_TOLERANCE < getPauses().get(getPauses().size() - 1).time)) { // last pause is at the very end of the scene
                        state = PlayerState.SceneEndedWithPause;
                        onEvent(EVENT_SCENE_END_PLAYING_WITH_PAUSE, getPauses().size() - 1);
                        return;
                    }
                } catch (Exception e) {
                    Log.e("NARR8_EP", "mp.seekTo(loop.secondTime.time);", e);
                }

                onEvent(EVENT_SCENE_END_PLAYING);
                break;
        }

        state = newState;
    }

    /**
     * Sends the start of playback to the page; after a loop the loop time is reported as play forward position.
     */
    public void sendSceneStartPlaying(int time) {
        // The deferred time is read before both flags are cleared, so each start is reported once.
        final int tmpTime = this.flSendSceneStartPlayingInTime;

        flSendSceneStartPlaying = false;
        flSendSceneStartPlayingInTime = 0;

        final StringBuilder log = new StringBuilder();
        for (EventTime t : getPauses()) {
            log.append(t.time).append(", ");
        }
        Log.d("NARR8_EP", "PAUSES = [" + log + "]");

        // 'sceneStartPlaying' only near the beginning of the scene
        if (getCallbacks().containsKey(EVENT_SCENE_START_PLAYING)
                && time <= 400) {
            onEvent(EVENT_SCENE_START_PLAYING);
        }
        // Example: a deferred time of 5000 and a position of 30 report 5000. With no deferred time
        // the actual position is reported.
        onEvent(EVENT_SCENE_PLAY_FORWARD, tmpTime != 0 && time < tmpTime ? tmpTime : time);
    }

    /**
     * Letterboxes the root view so the padded area matches the video aspect, 16:9 or 4:3 when the
     * content URL has the marker, and stores that area as the web size. Example: 1280x800 gives
     * delta (800 - 720) / 2 = 40, padding 40 top and bottom, and a web size of 1280x720.
     */
    public void setPaddingsForVideo() {
        float width = ExActivity.lastActivity.getWindowManager().getDefaultDisplay().getWidth();
        float height = ExActivity.lastActivity.getWindowManager().getDefaultDisplay().getHeight();
        float k = width / height;
        float kVideo = 1280f / 720f;

        try {
            if (episode.getContent().getURL().contains("_640480")) {
                kVideo = 4f / 3f;
            }

            Log.w("NARR8_EP", episode.getContent().getURL());
        } catch (Exception e) {

        }

        Log.e("NARR8", ">>>>>> INITIAL SIZE WIDTH = " + width + " HEIGHT = " + height);
        // Episodes without video, or an exact aspect match, use the full screen.
        if (kVideo == k || !episode.getProperties().hasVideo) {
            WEB_WIDTH = (int) width;
            WEB_HEIGHT = (int) height;
            return;
        }

        if (kVideo < k) { // video is narrower than the screen: pad left and right
            int delta = (int) ((width - kVideo * height) / 2);
            view.setPadding(delta, 0, delta, 0);
            WEB_WIDTH = (int) (width - delta * 2);
            WEB_HEIGHT = (int) height;
        } else { // video is wider than the screen: pad top and bottom
            int delta = (int) ((height - width / kVideo) / 2);
            view.setPadding(0, delta, 0, delta);
            WEB_WIDTH = (int) width;
            WEB_HEIGHT = (int) (height - delta * 2);
        }

        Log.e("NARR8", ">>>>>>WIDTH = " + WEB_WIDTH + " HEIGHT = " + WEB_HEIGHT);
    }

    /**
     * Hands the player a file descriptor instead of a path and closes the stream after. Each
     * player gets the error listener, which can switch to one-player mode.
     */
    private void setDataSource(MediaPlayer mp, String path) throws IllegalArgumentException, IllegalStateException, IOException {
        Log.w("NARR8_EP", "SET DS = " + path + " MP = " + mp.hashCode());
        FileInputStream fin = new FileInputStream(path);
        mp.setDataSource(fin.getFD());
        fin.close();

        mp.setOnErrorListener(new OnMpErrorListener() {
        });
    }

    /**
     * Each teardown step has its own try so a failed stop or reset still releases the player. Only
     * IllegalStateException is caught.
     */
    private void resetMediaPlayer(MediaPlayer mp) {
        if (mp != null) {
            try {
                if (mp.isPlaying()) {
                    mp.stop();
                }
            } catch (IllegalStateException e) {
                Log.e("NARR8_EP", "Error: ", e);
            }

            try {
                mp.setDisplay(null);
            } catch (IllegalStateException e) {
                Log.e("NARR8_EP", "Error: ", e);
            }

            try {
                mp.reset();
            } catch (IllegalStateException e) {
                Log.e("NARR8_EP", "Error: ", e);
            }

            try {
                mp.release();
            } catch (IllegalStateException e) {
                Log.e("NARR8_EP", "Error: ", e);
            }
        }
    }

    /**
     * Called once the page has sent every scene. The polling task is scheduled only when it
     * reports no execution time, so it starts at most once. Only VIDEO episodes prepare the first
     * scene here.
     */
    public void allScenesSent() {
        nextScene = firstScene;
        isNextSceneReady = false;

        if (isVideoScene() && timerTask.scheduledExecutionTime() == 0) {
            new Timer().scheduleAtFixedRate(timerTask, 0, TIME_PERIOD);
        }

        if (type == Episode.Type.VIDEO) {
            prepareNextScene();
        }
    }

    /**
     * Prepares the first scene without starting the timer.
     */
    public void loadFirstScene() {
        nextScene = firstScene;
        isNextSceneReady = false;
        prepareNextScene();
    }

    /**
     * Drops the current player before preparing, so the jump path in the prepared callback finds
     * mp replaced or in mpNext.
     */
    public void jumpNextScene(int scene) {
        hideNavigationBar();
        nextScene = scene;
        isNextSceneReady = false;

        resetMediaPlayer(mp);
        mp = null;

        prepareNextScene(true);
    }

    public PlayerState getPlayerState() {
        return state;
    }

    public SurfaceView getVideoView() {
        return video;
    }

    /**
     * The getters from here down to getLoops read the current scene and throw when currentScene is
     * out of range.
     */
    public ArrayList<EventTime> getPauses() {
        return scenes.get(currentScene).getPauses();
    }

    public String getVideoPath() {
        return scenes.get(currentScene).getVideoPath();
    }

    public ArrayList<EventTime> getTimings() {
        return scenes.get(currentScene).getTimings();
    }

    public ArrayList<EventTime> getLoops() {
        return scenes.get(currentScene).getLoops();
    }

    /**
     * Indices follow registration order. currentScene ends on the last added scene, and each
     * scene's order equals its index.
     */
    public void addScene(String path) {
        currentScene++;
        scenes.add(new SubScene());
        scenes.get(currentScene).setVideoPath(path);
        scenes.get(currentScene).setOrder(currentScene);
    }

    public ArrayList<SubScene> getScenes() {
        return scenes;
    }

    public void setScenes(ArrayList<SubScene> scenes) {
        this.scenes = scenes;
    }

    public SubScene getCurrrentScene() {
        return scenes.get(currentScene);
    }

    @Override
    public void setCurrentScene(int currentScene) {
        Log.e("NARR8_EP", ">>>>> RESET FLAAAGS!!!!");
        getScenes().get(currentScene).resetFlags();
        super.setCurrentScene(currentScene);
    }

    public int getNextScene() {
        return nextScene;
    }

    /**
     * In two-player mode the next scene starts preparing into mpNext right away. One-player mode
     * waits for the transition.
     */
    public void setNextScene(int nextScene) {
        this.nextScene = nextScene;
        isNextSceneReady = false;

        if (!flOnePlayerMode) {
            prepareNextScene();
        }
    }

    @Override
    public void onBookLoaded() {
        JSONObject obj = new JSONObject();

        try {
            obj.put("bookName", episode.getSerial().getName());
            obj.put("issueName", episode.getName());

            if (Constants.APP_TYPE != Constants.AppType.EPISODE) {
                obj.put("issueNumber", String.format("%02d", episode.getEpisodeNumber()));
                obj.put("seasonNumber", String.format("%02d", episode.getSeasonNumber()));
            }

            obj.put("sectionNumber", firstScene);
            obj.put("showHelp", me.narr8.utils.Utils.getSettingByKey("tutorial", true));

            JSONObject autoPlay = new JSONObject();
            autoPlay.put("enabled", episode.isAutoPlayEnabled());
            autoPlay.put("activated", episode.isAutoPlayPurchased());

            try {
                String addParms = prefManager.getString("autoPlayOptions");
                if (!addParms.equals("")) {
                    JSONObject params = new JSONObject(addParms);
                    for (int i = 0; i < params.names().length(); i++) {
                        String key = params.names().getString(i);
                        autoPlay.put(key, params.get(key));
                    }
                }
            } catch (Exception e) {
                Log.e("NARR8_EP", "Error: ", e);
            }

            obj.put("autoPlayOptions", autoPlay);
        } catch (Exception e) {
            Log.e("NARR8_EP", "Error: ", e);
        }

        onEvent("bookLoadedWithSection", obj);

        ExActivity.lastActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Animation anim1 = AnimationUtils.loadAnimation(ExActivity.lastActivity, R.anim.disolve);
                anim1.setDuration(3000);
                anim1.setAnimationListener(new AnimationListener() {

                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        img_preloading.setVisibility(View.GONE);
                    }
                });
                img_preloading.startAnimation(anim1);
            }
        });
    }

    @Override
    public void onAutoPlayPurchased() {
        try {
            JSONObject obj = new JSONObject();
            obj.put("autoPlayActivated", episode.isAutoPlayPurchased());

            onEvent(EVENT_PLAY_OPTIONS, obj);
        } catch (Exception e) {
            Log.e("NARR8_EP", "Error: ", e);
        }
    }

    @Override
    public void showNavigation() {
        if (state != PlayerState.Transition) {
            super.showNavigation();
        }
    }

    @Override
    public void showSettings() {
        if (state != PlayerState.Transition) {
            super.showSettings();
        }
    }

    /**
     * False on any exception, such as an invalid currentScene.
     */
    private boolean isVideoScene() {
        boolean is = false;
        try {
            is = getCurrrentScene().isVideoScene();
        } catch (Exception e) {

        }

        return is;
    }

    /**
     * False for an invalid index as well as for a non-video scene.
     */
    private boolean isVideoScene(int v) {
        boolean is = false;
        try {
            is = ((SubScene) getScenes().get(v)).isVideoScene();
        } catch (Exception e) {

        }

        return is;
    }

    /**
     * Opening a panel over video pauses the page and returns false to hold the panel. A background
     * thread grabs the current frame, and on the UI thread it is shown as the dummy before
     * togglePannels is called. Returning true lets the panel open at once.
     */
    private OnTogglePanel onTogglePanel = new OnTogglePanel() {

        @Override
        public boolean onPanelOpening(final int koeff) {
            if (view.findViewById(R.id.img_dummy) != null) {
                Animation anim1 = AnimationUtils.loadAnimation(view.getContext(), R.anim.menu_fade_in_dummy);
                anim1.setDuration(PANEL_ANIM_DURATION);
                view.findViewById(R.id.img_dummy).startAnimation(anim1);
            }

            if (state == PlayerState.Transition) {
                return false;
            }

            if (!isVideoScene()) {
                return true;
            }

            if (flPanelOpened) {
                return true;
            }

            if (flPanelMoving) {
                return false;
            }

            onEvent("playerPause");
            pb_loadingPanel.setVisibility(View.VISIBLE);

            new Thread() {
                @Override
                public void run() {
                    if (destroyed) {
                        return;
                    }

                    try {
                        int duration = mp.getDuration(), position = mp.getCurrentPosition();
                        Log.w("NARR8_EP", String.format("duration = %d; position=%d; TIME_TOLERANCE=%d", duration, position, TIME_TOLERANCE));

                        ImageLoader.recycleBitmap(bm_dummy);

                        // Frames within 4 × 40 = 160 ms of either end come from cached files or
                        // the video's end frames. Example: duration 10000 and position 9900 use
                        // the last frame. Any other position is read exactly, with milliseconds
                        // converted to microseconds.
                        if (position - 4 * TIME_TOLERANCE <= 0) {
                            File first = getFirstFrameFile(currentScene);
                            bm_dummy = first.exists() ? ImageLoader.decodeFile(first) : Utils.getFrameFromVideo(getVideoPath(), 0);
                        } else if (position + 4 * TIME_TOLERANCE > duration) {
                            File last = getLastFrameFile(currentScene);
                            bm_dummy = last.exists() ? ImageLoader.decodeFile(last) : Utils.getFrameFromVideo(getVideoPath(), -1);
                        } else {
                            FileInputStream fin = new FileInputStream(getVideoPath());
                            MediaMetadataRetriever mRetriever = new MediaMetadataRetriever();
                            mRetriever.setDataSource(fin.getFD());
                            bm_dummy = mRetriever.getFrameAtTime(position * 1000, MediaMetadataRetriever.OPTION_CLOSEST);
                            fin.close();
                        }

                        ImageLoader.recycleBitmap(bm_transition1);
                        // The same bitmap becomes the transition's first side, so onSystemResume
                        // can show it after a scene ends.
                        bm_transition1 = bm_dummy;

                        ExActivity.lastActivity.runOnUiThread(new Runnable() {
                            public void run() {
                                Log.w("NARR8_EP", "SET IMG DUMMY");
                                img_transition1.setImageBitmap(bm_transition1);
                                img_dummy.setImageBitmap(bm_dummy);
                                pb_loadingPanel.setVisibility(View.GONE);
                                img_dummy.setVisibility(View.VISIBLE);

                                flPanelOpened = true;
                                togglePannels(koeff);
                            }
                        });
                    } catch (Exception e) {
                        Log.e("NARR8_EP", "Error: ", e);
                    }
                }
            }.start();

            return false;
        }

        @Override
        public void onPanelOpened(Runnable action) {
            if (action != null) {
                action.run();
            }

            if (view.findViewById(R.id.img_dummy) != null) {
                view.findViewById(R.id.img_dummy).setVisibility(View.VISIBLE);
            }
        }

        @Override
        public boolean onPanelClosing(int koeffx) {
            if (view.findViewById(R.id.img_dummy) != null) {
                Animation anim1 = AnimationUtils.loadAnimation(view.getContext(), R.anim.menu_fade_out_dummy);
                anim1.setDuration(PANEL_ANIM_DURATION);
                view.findViewById(R.id.img_dummy).startAnimation(anim1);
            }

            return true;
        }

        @Override
        public void onPanelClosed(Runnable action) {
            if (action == null) {
                onEvent("playerResume");
            } else {
                action.run();
            }

            if (view.findViewById(R.id.img_dummy) != null) {
                view.findViewById(R.id.img_dummy).setVisibility(View.GONE);
            }
        }
    };

    /**
     * The three listener wrappers below ignore every callback after destroy.
     */
    private abstract class OnMpPreparedListener implements MediaPlayer.OnPreparedListener {

        @Override
        public void onPrepared(MediaPlayer mp) {
            if (!destroyed) {
                onMpPrepared(mp);
            }
        }

        public abstract void onMpPrepared(MediaPlayer mp);
    }

    private abstract class OnMpCompletionListener implements MediaPlayer.OnCompletionListener {

        @Override
        public void onCompletion(MediaPlayer mp) {
            if (!destroyed) {
                onMpCompletion(mp);
            }
        }

        public abstract void onMpCompletion(MediaPlayer mp);
    }

    private abstract class OnMpErrorListener implements MediaPlayer.OnErrorListener {

        @Override
        public boolean onError(MediaPlayer mp, int what, int extra) {
            if (!destroyed) {
                Log.e("NARR8_EP", String.format("MP onError (%d, %d) MP = %d", what, extra, mp.hashCode()));
                if (mp == mpNext && !flOnePlayerMode && what == MediaPlayer.MEDIA_ERROR_UNKNOWN && extra == Integer.MIN_VALUE) {
                    iPlatformCallbacks.setOnePlayerMode(true);
                    flOnePlayerMode = true;
                    flWithTransitions = false;

                    changeLanguage(language, false);
                }
            }

            return true;
        }
    }

    /**
     * Runs every TIME_PERIOD ms on the Timer thread and acts only while Playing or Looped. Each
     * tick handles at most one timing, then at most one pause, then at most one loop event.
     */
    private final TimerTask timerTask = new TimerTask() {

        private boolean checkState() {
            return state != null
                    && (state == PlayerState.Playing || state == PlayerState.Looped);
        }

        // Returns 0 when the position cannot be read safely or the player is not playing. Callers
        // treat 0 as a tick to skip.
        public int checkAndGetCurentTime() {
            int time = 0;

            if (!flSceneChanging //  prevent scene change
                    && !destroyed //  trying to prevent errors in run time in case of changing semaphores
                    && !isSystemPauseOccurred //  prevent system pause
                    && mp != null //  prevent getCurrentPosition when mp is null
                    && currentScene >= 0 && currentScene <= scenes.size()) { // prevent getCurrentPosition of incorrect scene

                try {
                    if (mp.isPlaying()) {
                        time = mp.getCurrentPosition();
                    }
                } catch (Exception e) {

                }
            }

            return time;
        }

        /**
         * Method checks if 'sceneStartPlaying' flag is set, and if true, checks if playback has reached the expected start time
         */
        private boolean checkSendStartPlaying(int time) {
            boolean isTime = false;
            if (flSendSceneStartPlaying) {
                if (flSendSceneStartPlayingInTime == 0) {
                    isTime = true;
                } else if (time + 2 * TIME_TOLERANCE >= flSendSceneStartPlayingInTime) {
                    isTime = true;
                }
            }

            return isTime;
        }

        @Override
        public void run() {
            if (!checkState()) {
                return;
            }

            int time = checkAndGetCurentTime();

            if (time == 0) {
                return;
            }

            if (checkSendStartPlaying(time)) {
                sendSceneStartPlaying(time);
            }

            // Timings use a window from 10 ms before to 40 ms after their time. Only the first
            // unfired timing in the window fires on each tick.
            ArrayList<EventTime> events = getTimings();
            for (EventTime t : events) {
                if (time >= t.time - TIME_PERIOD / 2
                        && time <= t.time + TIME_TOLERANCE
                        && !t.fired) {
                    handleEvent(PlayerState.Timing, t, events.indexOf(t));
                    break;
                }
            }

            events = getPauses();
            // A pause fires once the position is within 20 ms of its time. The return skips loop
            // checks for that tick because playback has just stopped.
            for (EventTime t : events) {
                if (time >= t.time - TIME_PERIOD
                        && !t.fired) {
                    handleEvent(PlayerState.Paused, t, events.indexOf(t));
                    return;
                }
            }

            events = getLoops();
            for (EventTime t : events) {
                // A loop's end is checked before its start, so a loop already under way jumps back
                // before its start is reconsidered.
                EventTime loopEnd = t.secondTime;
                if (time > loopEnd.time - TIME_TOLERANCE
                        && !loopEnd.fired) {
                    handleEvent(PlayerState.Looped, loopEnd, events.indexOf(t));
                    break;
                }

                if (time > t.time - TIME_TOLERANCE
                        && !t.fired) {
                    handleEvent(PlayerState.LoopPrepared, t, events.indexOf(t));
                    break;
                }
            }
        }

        // Rechecks fired and the state, because the tick may have raced with a state change. An
        // event is marked fired only after a handled branch breaks out of the switch.
        private void handleEvent(PlayerState eventType, EventTime event, Object param) {
            try {
                if (event.fired || !checkState()) {
                    Log.w("NARR8_EP", "SKIP EVENT: event.fired || !checkState()");
                    return;
                }

                int time = checkAndGetCurentTime();
                if (time == 0) {
                    return;
                }

                Log.i("NARR8_EP", String.format(">>>! EVENT BEGIN: %s in %d ms; now %d", eventType.toString(), event.time, time));
                switch (eventType) {
                    case Paused:
                        mp.pause();

                        // Example: duration 10000 and a pause at 9970 give 10000 < 10010, so the
                        // scene ends with that pause.
                        if (mp.getDuration() < event.time + TIME_TOLERANCE) {
                            setPlayerState(PlayerState.SceneEndedWithPause, param);
                        } else {
                            setPlayerState(PlayerState.Paused, param);
                        }
                        break;

                    case Timing:
                        onEvent(EVENT_SCENE_TIMING, param);
                        break;

                    case LoopPrepared:
                        // setPlayerState returns early for LoopPrepared without storing it, so the
                        // loop and the Looped state are set here.
                        setPlayerState(PlayerState.LoopPrepared, param);
                        loop = event.secondTime;
                        state = PlayerState.Looped;
                        break;

                    case Looped:
                        // Returns before marking fired, so this loop end can trigger again on
                        // later passes and send the seek back each time.
                        loop = event;
                        Log.i("NARR8_EP", "LOOP SEEK to " + loop.secondTime.time + " from " + loop.time + "; MP position = " + mp.getCurrentPosition());
                        mp.seekTo(loop.secondTime.time);
                        Log.i("NARR8_EP", "LOOP SEEKED to " + loop.secondTime.time + "; NEW MP position = " + mp.getCurrentPosition());
                        setPlayerState(PlayerState.Looped, param);
                        return;

                    default:
                        return;
                }

                event.fired = true;
            } catch (Exception e) {
                Log.e("NARR8_EP", "Error: ", e);
            }
        }
    };

    /**
     * Decodes the outgoing scene's last frame and the incoming scene's first frame, rechecking
     * between steps so a reset midway stops the work. The views are rebuilt and filled on the UI
     * thread, and curl animations are prepared from the same bitmaps.
     */
    private class PrepareThread extends Thread {

        @Override
        public void run() {
            try {
                if (!check()) {
                    return;
                }

                Log.i("NARR8_EP", "PREPARE NEXT IMAGES BEGINS");

                ImageLoader.recycleBitmap(bm_transition1);
                ImageLoader.recycleBitmap(bm_transition2);

                File f1 = getLastFrameFile(currentScene);
                File f2 = getFirstFrameFile(nextScene);

                bm_transition1 = f1.exists() ? ImageLoader.decodeFile(f1) : Utils.getFrameFromVideo(scenes.get(currentScene).getVideoPath(), -1);
                Log.i("NARR8_EP", "PREPARE NEXT IMAGES 1 COMPLETE " + f1.getName());

                if (!check()) {
                    return;
                }

                bm_transition2 = f2.exists() ? ImageLoader.decodeFile(f2) : Utils.getFrameFromVideo(scenes.get(nextScene).getVideoPath(), 0);
                Log.i("NARR8_EP", "PREPARE NEXT IMAGES 2 COMPLETE " + f2.getName());

                if (!check()) {
                    return;
                }

                final Transition currentTransition = getCurrrentScene().getTransition();

                ExActivity.lastActivity.runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        recreateTransitionImageView();
                        img_transition1.setImageBitmap(bm_transition1);
                        img_transition2.setImageBitmap(bm_transition2);

                        Log.i("NARR8_EP", "PREPARE; IMAGES SETED");
                    }
                });

                if (flCurlEnabled && (currentTransition.type == TransictionType.CurlUp || currentTransition.type == TransictionType.CurlDown)) {
                    currentTransition.prepareCurlAnimation(bm_transition1, bm_transition2);
                }

                Log.i("NARR8_EP", "PREPARE NEXT IMAGES ENDS");
            } catch (Exception e) {
                Log.e("NARR8_EP", "Error: ", e);
            }

            super.run();
        }

        /**
         * Work continues only while a player exists and both the current and next scene indices
         * are set.
         */
        private boolean check() {
            return mp != null && getScenes().size() != 0
                    && nextScene != -1 && currentScene != -1;
        }
    }
}
