/*
 * Wraps one SoundPool on the music stream, mapping caller keys (resource ids or strings) to loaded
 * sample ids and remembering the latest stream id played for each key so it can be stopped. All
 * state is static and created lazily by getInstance. The constructor calls initializeSounds, which
 * replaces the pool and both maps, so any new Sounds() discards earlier loads.
 * ExActivity.mainActivity must be set before first use.
 */
package me.narr8.utils;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;

import java.util.HashMap;

import me.narr8.extended.classes.ExActivity;

public class Sounds {
    private static SoundPool soundPool;
    /**
     * Maps each key to the sample id returned by SoundPool.load.
     */
    private static HashMap<Object, Integer> soundMap;
    /**
     * Maps each key to the stream id of its most recent playback.
     */
    private static HashMap<Object, Integer> soundMapPlaying;
    private static AudioManager  audioManager;

    /**
     * Prefix added to every file path given to preLoadSound.
     */
    public static String currentPath = "";
    public static boolean ENABLE_SOUNDS = true;
    static final float normal_playback_rate = 1.0f;
    static final int no_loop = 0, priority = 1;
    private static Sounds instance = null;

    public Sounds() {
        initializeSounds();
    }

    public void playSound(Object resourseName) {
        playSound(resourseName, no_loop);
    }

    public void playSound(Object resourseName, int loop) {
        // Plays only when sounds are enabled and the key was preloaded; unknown keys are ignored.
        if (ENABLE_SOUNDS == true && soundMap.containsKey(resourseName)){
            float curVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            float maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
            // Volume follows the current music volume; for example, 6 of 15 gives 0.4 on both
            // channels.
            float leftVolume = curVolume / maxVolume;
            float rightVolume = curVolume / maxVolume;

            int streamId = soundPool.play(soundMap.get(resourseName), leftVolume, rightVolume, priority, loop, normal_playback_rate);

            // Replaces any earlier stream id for this key, so stopSound stops only the latest
            // playback.
            soundMapPlaying.put(resourseName, streamId);
        }
    }

    public void stopSound(Object resourseName) {
        if (soundMapPlaying.containsKey(resourseName)){
            soundPool.stop(soundMapPlaying.get(resourseName));
        }
    }

    public void initializeSounds() {

        // The sound setting is read only here; a later change needs ENABLE_SOUNDS to be set
        // directly.
        ENABLE_SOUNDS = Utils.getSettingByKey("sound");

        // Allows at most 40 simultaneous streams.
        soundPool = new SoundPool(40, AudioManager.STREAM_MUSIC, 0);
        audioManager = (AudioManager) ExActivity.mainActivity.getSystemService(Context.AUDIO_SERVICE);
        soundMap = new HashMap<Object, Integer>();
        soundMapPlaying = new HashMap<Object, Integer>();

        // The resource list is empty, so the map starts empty and all sounds come from
        // preLoadSound.
        int[] sounds = {
        };

        for (int sound : sounds) {
            int i = soundPool.load(ExActivity.mainActivity, sound, priority);
            soundMap.put(sound, i);
        }
    }

    public void preLoadSound(String path, String key) {
        int i = soundPool.load(currentPath + path, priority);
        soundMap.put(key, i);
    }

    public void preLoadSound(Integer resId, String key) {
        int i = soundPool.load(ExActivity.mainActivity, resId, priority);
        soundMap.put(key, i);
    }

    public void clearSoundMapPlaying() {
        soundMapPlaying.clear();
    }

    public void stopAllSounds() {
        // stopSound only reads the map, so iterating while stopping leaves it intact; the map is
        // cleared afterwards.
        for (Object key : soundMapPlaying.keySet()) {
            stopSound(key);
        }
        clearSoundMapPlaying();
    }

    /**
     * Stops, unloads and forgets the sample; its entry in the playing map remains until cleared.
     */
    public void removeSound(String key) {
        if (soundMap.containsKey(key)) {
            getInstance().stopSound(key);
            soundPool.unload(soundMap.get(key));
            soundMap.remove(key);
        }
    }

    public static synchronized Sounds getInstance() {
        if (instance == null) {
            instance = new Sounds();
        }

        return instance;
    }
}
