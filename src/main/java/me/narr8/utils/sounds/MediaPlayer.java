/*
 * Wraps the Android media player so each instance loads one file synchronously when built, tracks
 * its own PlayerState beside the native one, and can ramp the volume. init() registers listeners,
 * opens and prepares the file and marks it Ready. stop(), reset(), release() and the error
 * listener leave the state NoSource, after which start() runs init() to reload. fade() starts
 * playback if needed and schedules a FadeTimerTask on a new FadeTimer, which steps the volume
 * through setVolumePower() and ends by running a PostAction on this player.
 */
package me.narr8.utils.sounds;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

import me.narr8.utils.Log;

/**
 * MediaPlayer, который подменяет оригинальный класс,
 * дополнительно реализуя возможность fade in/out
 */
public class MediaPlayer extends android.media.MediaPlayer 
{
    private final static String TAG = "NARR8_MP";
    private final static int DURATION = 1000;
    /**
     * Base of the logarithmic curve in setVolumePower, not a volume limit.
     */
    private final static float maxVolume = 50;

    private String path;
    private String key;
    private PlayerType type;
    private int typeInt;
    private int UID = Integer.MAX_VALUE;
    /**
     * Last linear volume requested, starting at 1; setVolumePower skips repeats of it, and fade
     * steps after the first build on it.
     */
    private float volume = 1;
    /**
     * Stays -1 until setLoopsCount runs, and init() turns on native looping for Background players
     * only while it is -1; setLoopsCount(0) stores Integer.MAX_VALUE.
     */
    private int loopsCount = -1;
    private PlayerState state = MediaPlayer.PlayerState.NoSource;
    /**
     * Set once a data source is in place, even if prepare() then fails, so later init() calls take
     * the reset branch.
     */
    private boolean isInited = false;
    private boolean destroyOnFinish = false;
    private boolean released = false;

    /**
     * Counts down from Integer.MAX_VALUE, so the first player gets Integer.MAX_VALUE - 1;
     * synchronized so players built on different threads get distinct ids.
     */
    private static class UdidGenerator
    {
        private static int UDID = Integer.MAX_VALUE;
        public static synchronized int getUDID()
        {
            UDID--;
            return UDID;
        }
    };
    
    /**
     * Marks the player NoSource so the next start() reloads the file. Returning false makes the
     * platform call the completion listener too, which skips its replay branch because the state
     * is NoSource.
     */
    private android.media.MediaPlayer.OnErrorListener onError =
        new android.media.MediaPlayer.OnErrorListener()
    {
        public boolean onError(android.media.MediaPlayer mp, int what, int extra)
        {
            Log.e(TAG, String.format("[%d] MP error : previos state state = %s, what= %d , extra = %d;",
                    UID, state.toString(), what, extra));
            state = PlayerState.NoSource;
            return false;
        }
    };
    
    private android.media.MediaPlayer.OnCompletionListener onComplete =
        new OnCompletionListener()
    {
        @Override
        public void onCompletion(android.media.MediaPlayer mp)
        {
            // mp is this object, so the overridden release() runs and sets released and NoSource;
            // start() builds its overlapping SFX copies with this flag.
            if (destroyOnFinish)
            {
                try
                {
                    mp.release();
                }
                catch (Exception e)
                {
                    Log.e(TAG, "Error: ", e);
                }
            }
            // After an error the player stays without a source, so the next start() loads it again.
            else if (state != PlayerState.NoSource)
            {
                Log.v(TAG, "[" + UID + "] Complete");
                // With setLoopsCount(3) the count drops to 2 and then 1 after the first two plays,
                // each time restarting; after the third it reaches 0 and the player rests at
                // Ready. The unset value -1 never restarts.
                if (loopsCount > 0) loopsCount--;
                if (loopsCount > 0)
                {
                    // Leaving Playing before start() keeps an SFX player from spawning a copy
                    // instead of restarting itself.
                    state = MediaPlayer.PlayerState.Ready;
                    seekTo(0);
                    start();
                }
                else
                {
                    state = MediaPlayer.PlayerState.Ready;
                }
            }
        }
    };

    private android.media.MediaPlayer.OnPreparedListener onPrepared =
        new OnPreparedListener()
    {
        @Override
        public void onPrepared(android.media.MediaPlayer mp)
        {
            if (onReady != null)
            {
                onReady.run();
                onReady = null;
            }
        }
    };
    
    public MediaPlayer(String path, String key)
    {
        super();
        
        UID = UdidGenerator.getUDID();
        init(path, key, 0);
    }

    public MediaPlayer(String path, String key, int playerType)
    {
        super();
        
        UID = UdidGenerator.getUDID();
        init(path, key, playerType);
    }

    /**
     * Used by start() for overlapping SFX plays; the flag makes the completion listener release
     * the player when it finishes.
     */
    public MediaPlayer(String path, String key, int playerType, boolean destroyOnFinish)
    {
        super();
        
        UID = UdidGenerator.getUDID();
        this.destroyOnFinish = destroyOnFinish;
        init(path, key, playerType);
    }
    
	/**
	 * Opens and prepares the file synchronously on the calling thread. Each caught exception, a
	 * missing file included, is only logged and skips setting Ready, leaving the player NoSource
	 * so the next start() tries again.
	 */
	private void init(String path, String key, int playerType)
    {   
        setOnErrorListener(onError);
        setOnCompletionListener(onComplete);
        
        this.key = key;
        typeInt = playerType;
        type = PlayerType.getByInt(playerType);
        this.path = path;
        try
        {
            Log.v(TAG, "[" + UID + "] INIT COMMAND CHECK");
            if (!isInited)
            {
                Log.v(TAG, "[" + UID + "] INIT COMMAND");
                // The platform accepts a session id only before a data source is set, so this
                // comes first.
                setAudioSessionId(UID);
                setDataSource(new FileInputStream(path).getFD());
                isInited = true;
                prepare();
                Log.v(TAG, "[" + UID + "] INITED");
            }
            else
            {
                Log.v(TAG, "[" + UID + "]"
                        + " REINIT COMMAND");
                try
                {
                    // The overridden reset() sets NoSource and its errors are ignored. On a
                    // released player it skips the native reset, so setDataSource below throws
                    // IllegalStateException, caught further down.
                    reset();
                }
                catch (Exception e)
                {
                }
                Log.v(TAG, "[" + UID + "]"
                        + " REZETED");
                Log.v(TAG, "[" + UID + "] ID SETED");
                setDataSource(new FileInputStream(path).getFD());
                Log.v(TAG, "[" + UID
                        + "] DSource seted");
                prepare();
                Log.v(TAG, "[" + UID
                        + "] REINITED");
            }
            if ((type == PlayerType.Background) && (loopsCount == -1)) setLooping(true);
            state = PlayerState.Ready;
        }
        catch (IllegalArgumentException e)
        {
            Log.e(TAG, "[" + UID
                    + "] IArg ERROR " + e.getMessage());
        }
        catch (SecurityException e)
        {
            Log.e(TAG, "[" + UID
                    + "] Sec ERROR " + e.getMessage()); 
        }
        catch (IllegalStateException e)
        {
            Log.e(TAG, "[" + UID
                    + "] IState ERROR " + e.getMessage());  
        }
        catch (IOException e)
        {
            Log.e(TAG, "[" + UID
                    + "]  IO ERROR " + e.getMessage()); 
        }
    }
   
    /**
     * Overloads without a start volume begin at the volume field, those without a duration use
     * DURATION, and those without an action pass null so nothing runs afterwards.
     */
    public void fade(float endVolume, PostAction action)
    {
        fade(volume, endVolume, DURATION, action);
    }
    public void fade(float endVolume, int duration, PostAction action)
    {
        fade(volume, endVolume, duration, action);
    }
    public void fade(float startVolume, float endVolume, PostAction action)
    {
        fade(startVolume, endVolume, DURATION, action);
    } 
    public void fade(float endVolume)
    {
        fade(volume, endVolume, DURATION);
    }
    public void fade(float endVolume, int duration)
    {
        fade(volume, endVolume, duration);
    }
    public void fade(float startVolume, float endVolume)
    {
        fade(startVolume, endVolume, DURATION, null);
    } 
    public void fade(float startVolume, float endVolume, int duration)
    {
        fade(startVolume, endVolume, duration, null);
    }
    /**
     * Playback starts first if needed, and each call gets a fresh FadeTimer. When start and end
     * are equal after clamping to 0..1 the interval is 0, nothing is scheduled and the action
     * never runs: fade(1, 1, 500, Stop) leaves the player playing.
     */
    public void fade(float startVolume, float endVolume, int duration, PostAction action)
    {
        if (!isPlaying())
        {
            start();
        }
        new FadeTimer().shedule(new FadeTimerTask(startVolume, endVolume, duration, action));
    }
    
    /**
     * 0 means endless: native looping on and the count at Integer.MAX_VALUE. A positive n turns
     * native looping off so the completion listener replays until n plays are done. A negative
     * value is stored as is and leaves native looping untouched.
     */
    public void setLoopsCount(int loops)
    {
        if (loops == 0)
        {
            setLooping(true);
        }
        else if (loops > 0)
        {
            setLooping(false);
        }
        loopsCount = (loops == 0) ? Integer.MAX_VALUE : loops;
    }
    
    public void setVolume(float volume)
    {
        setVolumePower(volume, false);
    }

    private Runnable onReady = null;
	/**
	 * Maps linear volume v to 1 - ln(50 - 50v) / ln(50), clamped to 0..1. For v = 0.5, ln 25 / ln
	 * 50 is about 0.823, giving about 0.18; v = 0 gives 0; from v = 0.98 up the result clamps to
	 * 1. dontStop keeps a volume of 0 from stopping playback.
	 */
	private void setVolumePower(float volume, boolean dontStop)
    {
        // An unchanged value returns at once, skipping the native call and the stop check.
        if (volume == this.volume) return;
        this.volume = volume;

        // logarithmic volume curve
        float newVolume = 1 - (float) (Math.log(maxVolume - (volume * maxVolume))
                / Math.log(maxVolume));
        newVolume = Math.min(Math.max(newVolume, 0), 1);
            try
            {
                super.setVolume(newVolume, newVolume);
            }
            catch (Exception e)
            {
                Log.e(TAG, e.getMessage());
            }
            Log.d(TAG, "[" + UID + "] Volume seted: " + volume);
                    // stop() resets to NoSource, which also ends a running fade task; the next
                    // start() reloads the file.
                    if ((volume <= 0) && !dontStop) MediaPlayer.this.stop();
    }

    public String getKey()
    {
        return key;
    }
    public PlayerType getType()
    {
        return type;
    }
    public PlayerState getState()
    {
        return state;
    }
    
    /**
     * Acts only while the wrapper's state is Playing, so a Ready, Paused or NoSource player is
     * left alone.
     */
    @Override
    public void pause() throws IllegalStateException
    {
        Log.v(TAG, "[" + UID + "] PAUSE COMMAND");
        if (state == 
                MediaPlayer.PlayerState.Playing)
        {
        super.pause();
        state = 
                MediaPlayer.PlayerState.Paused;
            Log.v(TAG, "[" + UID + "] PAUSED");
        }
    }
    /**
     * A playing SFX player isn't restarted: a separate destroyOnFinish player plays the same file
     * over it. Otherwise a NoSource player is reloaded through init() before the native start.
     */
    @Override
    public void start() throws IllegalStateException
    {
        if ((state == PlayerState.Playing) && (type == PlayerType.SFX))
        {
            (new MediaPlayer(path, key, typeInt, true)).start();
        }
        else
        {
            Log.v(TAG, "[" + UID
                    + "] START COMMAND");
            if (state == MediaPlayer.PlayerState.NoSource)
            {
                init(path, key, typeInt);
            }
            super.start();
            state = MediaPlayer.PlayerState.Playing;
            Log.v(TAG, "[" + UID
                    + "] PLAYING");
        }
    }
    
    /**
     * The native stop runs only while playing; a paused player skips it. reset() follows either
     * way, leaving NoSource. On a released player isPlaying() throws, which is caught.
     */
    @Override
    public void stop() throws IllegalStateException
    {
        Log.v(TAG, "[" + UID + "] STOP COMMAND");
        try
        {
            if (isPlaying())
            {
                super.stop();
                state = MediaPlayer.PlayerState.Ready;
                Log.v(TAG, "[" + UID
                        + "] STOPED");
            }
        }
        catch (Exception e)
        {
            Log.e(TAG, "Error: ", e);
        }
        reset();
    }
    /**
     * released is set only on a successful native release; the state becomes NoSource either way.
     */
    @Override
    public void release()
    {
        Log.v(TAG, "[" + UID + "] RELEASE COMMAND");
        try
        {
            super.release();
            released = true;
            Log.v(TAG, "[" + UID
                    + "] RELEASED");
        }
        catch (Exception e)
        {
            Log.e(TAG, "Error: ", e);
        }
        state = MediaPlayer.PlayerState.NoSource;
    }
    @Override
    public void reset()
    {
        Log.v(TAG, "[" + UID + "] RESET COMMAND");
        try
        {
            // A released player is not reset, since the native reset would fail. One that an error
            // left without a source is, which takes it out of its error state.
            if (released)
            {
                // Returning here also skips the state change below; release() has already set
                // NoSource.
                return;
            }
            super.reset();
            Log.v(TAG, "[" + UID
                    + "] RESETED");
        }
        catch (Exception e)
        {
            Log.e(TAG, "Error: ", e);
        }
        state = MediaPlayer.PlayerState.NoSource;
    }    


    public enum PlayerType
    {
        Default, SFX, Background, Dynamic;

        public static PlayerType getByInt(int val)
        {
            PlayerType type = Default;
            switch (val)
            {
                case 0:
                    type = Default;
                    break;
                case 1:
                    type = SFX;
                    break;
                case 2:
                    type = Background;
                    break;
                case 3:
                    type = Dynamic;
                    break;
                default:
                    break;
            }
            return type;
        }
    }
    
    public enum PlayerState
    {
        Playing, NoSource, Ready, Paused
    }

    public enum PostAction 
    {
        NONE, Play, Stop, Pause, Unload, Remove;

        /**
         * Numbering differs from declaration order: 1 is Pause and 2 is Stop. -1 and unknown
         * values give NONE.
         */
        public static PostAction getByInt(int val)
        {
            PostAction action = NONE;
            switch (val)
            {
                case -1:
                    action = NONE;
                    break;
                case 0:
                    action = Play;
                    break;
                case 1:
                    action = Pause;
                    break;
                case 2:
                    action = Stop;
                    break;
                case 3:
                    action = Unload;
                    break;
                case 4:
                    action = Remove;
                    break;
                default:
                    break;
            }
            return action;
        }
        
        /**
         * Remove goes through the SoundManager singleton, which stops, releases and forgets the
         * player by key; Unload only releases it, so the map entry stays.
         */
        public void doAction(MediaPlayer mp)
        {
            switch (this)
            {
                case Play:
                    mp.start();
                    break;
                case Pause:
                    mp.pause();
                    break;
                case Stop:
                    mp.stop();
                    break;
                case Remove:
                    SoundManager.getInstance().removeSound(mp.key);
                    break;
                case Unload:
                    mp.release();
                    break;
                default:
                    break;
            }
        }
    }

    private class FadeTimerTask extends TimerTask
    {
        public FadeTimer currentTimer;

        private float delta;
        private int interval;
        private int repeats;
        private int repeatsRemaining;

        private int duration;
        private float startVolume;
        private float endVolume;
        private PostAction action;

        public FadeTimerTask(float startVolume, float endVolume, int duration, PostAction action)
        {
            this.duration = duration;
            this.startVolume = Math.min(Math.max(startVolume, 0), 1);
            this.endVolume = Math.min(Math.max(endVolume, 0), 1);
            this.action = action;
            calculateIntervals();
        }

        /**
         * Steps are capped at 50 and at one per 50 ms of duration, with at least one. Fading 1 to
         * 0 over 1000 ms gives 20 steps of -0.05, 50 ms apart; over 30 ms, one step. Equal volumes
         * give interval 0 and no steps.
         */
        private void calculateIntervals()
        {
            float deltaVolume = endVolume - startVolume;
            if (deltaVolume == 0)
            {
                interval = 0;
            }
            else
            {
                repeats = Math.max(Math.min(Math.min(
                        (int) (duration / Math.abs(deltaVolume)), 50), Math.max(duration / 50, 1)), 1);
                repeatsRemaining = repeats;
                interval = Math.max(duration / repeatsRemaining, 1);
                delta = deltaVolume / repeatsRemaining;
            }
        }

        @Override
        public void run()
        {
            if (repeatsRemaining > 0)
            {
                if (repeatsRemaining == 1)
                {
                    // The last step sets endVolume exactly so rounding in delta can't leave it
                    // short; dontStop is true only for a single-step fade, so fading to 0 in one
                    // step keeps playing.
                    setVolumePower(Math.min(Math.max(endVolume, 0), 1), (repeatsRemaining != repeats) ? false : true);
                }
                else
                {
                    // The first step is added to startVolume. Later steps are added to the current
                    // volume, so a setVolume call made during the fade shifts the rest of the fade.
                    setVolumePower(Math.min(Math.max(((repeatsRemaining == repeats) ? startVolume : volume) + delta, 0), 1),
                            (repeatsRemaining != repeats) ? false : true);
                }
                repeatsRemaining--;
            }
            // The ramp also ends once the player loses its source, as when a step reaching 0
            // stopped it. Cancelling the timer from inside run() makes this the last execution;
            // the action then runs on the timer's thread.
            if ((repeatsRemaining <= 0) || (state == PlayerState.NoSource))
            {
                if (currentTimer != null)
                {
                    currentTimer.cancel();
                    currentTimer.purge();
                    currentTimer = null;
                }
                if (action != null) action.doAction(MediaPlayer.this);
            }
        }

        public int getInterval()
        {
            return interval;
        }
    }

    private class FadeTimer extends Timer
    {
        public void shedule(FadeTimerTask task)
        {
            // Only a task without a timer and with a nonzero interval is scheduled. The first step
            // runs one interval after fade(), so a DURATION fade, which always has 20 steps, first
            // changes the volume after 50 ms.
            if ((task.currentTimer == null) && (task.getInterval() != 0))
            {
                task.currentTimer = this;
                Log.d(TAG, "[" + UID + "] Volume fade task");
                super.scheduleAtFixedRate(task, task.getInterval(), task.getInterval());
            }
        }
    }
}
