/*
 * Static entry points that convert their Number arguments with the inherited ControllerSingleton
 * helpers and forward exactly one call each to the SoundManager singleton. No sound state is kept
 * here; every method looks up SoundManager.getInstance() on each call.
 */
package me.narr8.controllers;

import me.narr8.engines.utils.SceneWrapper;
import me.narr8.utils.sounds.SoundManager;

public class AudioController extends ControllerSingleton {

    public static void removeSoundFromList(SceneWrapper sciene, String fileName, Number callback)
    {
        SoundManager.getInstance().removeSound(fileName);
    }

    public static void playSound_times(SceneWrapper sciene, String fileName, Number times, Number callback)
    {
        // A Double or Float argument is truncated to its whole part.
        SoundManager.getInstance().playSound(fileName, numberToInteger(times));
    }

    public static void addSoundToList_forKey_ofType(SceneWrapper sciene, String fileName, String key, Number type, Number callback)
    {
        // A factor of 1 makes this plain truncation, the same as numberToInteger(type), so 2.9
        // becomes 2.
        SoundManager.getInstance().preLoadSound(fileName,key,numberToInteger(type, 1));
    }

    public static void playSoundAsync(SceneWrapper sciene, String fileName, Number callback)
    {
        // Uses the one-argument playSound, unlike playSound_times, which passes an explicit count.
        SoundManager.getInstance().playSound(fileName);
    }

    public static void fadeInAndPlay_dur(SceneWrapper sciene, String fileName, Number duration, Number callback)
    {
        // Duration is multiplied by 1000 before truncation, so 0.75 becomes 750 and an Integer 2
        // becomes 2000.
        SoundManager.getInstance().fadeIn(fileName, numberToInteger(duration, 1000));
    }

    public static void stopSound(SceneWrapper sciene, String fileName, Number callback)
    {
        SoundManager.getInstance().stopSound(fileName);
    }

    public static void pauseSound(SceneWrapper sciene, String fileName, Number callback)
    {
        SoundManager.getInstance().pauseSound(fileName);
    }

    public static void stopAllSounds(SceneWrapper sciene, Number callback)
    {
        SoundManager.getInstance().stopAllSounds();
    }

    public static void unloadAllSfx(SceneWrapper sciene, Number callback)
    {
        // Passes 1 to the int overload of stopAllSounds, whereas stopAllSounds above calls the
        // no-argument form.
        SoundManager.getInstance().stopAllSounds(1);
    }

    public static void pauseAllSounds(SceneWrapper sciene, Number callback)
    {
        SoundManager.getInstance().pauseAllSounds();
    }

    public static void resumeAllSounds(SceneWrapper sciene, Number callback)
    {
        SoundManager.getInstance().resumeAllSounds();
    }

    public static void setNumberOfLoopsForSound_times(SceneWrapper sciene, String fileName, Number loops, Number callback)
    {
        // Same conversion as playSound_times: the loop count is truncated to an int.
        SoundManager.getInstance().setLoopsCount(fileName, numberToInteger(loops));
    }

    public static void setVolumeForSound_to(SceneWrapper sciene, String fileName, Number volume, Number callback)
    {
        // Double and Float keep their fraction; any other Number goes through intValue, so a Long
        // 1 becomes 1.0f.
        SoundManager.getInstance().setVolume(fileName, numberToFloat(volume));
    }

    public static void fadeVolume_dur_to(SceneWrapper sciene, String fileName, Number duration, Number volume, Number callback)
    {
        // SoundManager takes volume before duration, the reverse of this method's parameters:
        // duration 2 and volume 0.5 give fade(fileName, 0.5f, 2000).
        SoundManager.getInstance().fade(fileName, numberToFloat(volume), numberToInteger(duration, 1000));
    }

    public static void fadeOutAndAct_action_dur(SceneWrapper sciene, String fileName, Number action, Number duration, Number callback)
    {
        // Duration is scaled from seconds to milliseconds, but action is truncated to an int
        // without scaling.
        SoundManager.getInstance().fadeOutWithAction(fileName, numberToInteger(duration, 1000), numberToInteger(action));
    }
}
