/*
 * Keeps one MediaPlayer per key in a static map and plays, pauses, stops, fades and removes sounds
 * by key, doing nothing for keys that aren't loaded. preLoadSound creates the players, which load
 * their file at once. playSound, fadeIn and fadeOutWithAction also require ENABLE_SOUNDS, read
 * from the "sound" setting when a manager is built; stop, pause, volume and plain fade calls
 * don't. getInstance builds one shared instance lazily, and constructing another replaces the
 * static map with an empty one.
 */
package me.narr8.utils.sounds;

import java.util.HashMap;

import me.narr8.utils.Log;
import me.narr8.utils.Utils;

public class SoundManager
{
	private final static String TAG = "SoundManager";
	private static HashMap<Object, MediaPlayer> soundMap;
	
	/**
	 * Prefixed to each path in preLoadSound; changing it later doesn't affect players already
	 * loaded.
	 */
	public static String currentPath = "";
	public static boolean ENABLE_SOUNDS = true;
	  
	private static SoundManager instance = null;
	
	public SoundManager()
	{ 
		Log.d(TAG, String.format("SoundManager()"));
		initializeSounds();
	}
	  
	public void playSound(Object key)
	{
		Log.d(TAG, String.format("playSound(%s)", key));
		if ((!ENABLE_SOUNDS) || (!contains(key))) {return;}
		get(key).start();	    
	}

	public void playSound(Object key, int loopsCount)
	{
		Log.d(TAG, String.format("playSound(%s, %d)", key, loopsCount));
		if (!check(key)) {return;}
		get(key).setLoopsCount(loopsCount);
		get(key).start();
	}
	
	// пауза/останов
	public synchronized void stopSound(Object key)
	{
		Log.d(TAG,String.format("stopSound(%s)", key));
		if (!contains(key)) {return;}
		get(key).stop();
	}
	
	public synchronized void pauseSound(Object key)
	{
		Log.d(TAG,String.format("pauseSound(%s)", key));
		if (!contains(key)) {return;}
		get(key).pause();
	}
	
	public synchronized void pauseAllSounds()
	{
		Log.d(TAG,String.format("pauseAllSounds"));
		for (Object key : SoundManager.soundMap.keySet())
	    {
			pauseSound(key);
	    }
		return;
	}
	
	public synchronized void resumeAllSounds()
    {
        Log.d(TAG,String.format("resumeAllSounds"));
        for (Object key : SoundManager.soundMap.keySet())
        {
            // Only Paused players resume, and through playSound, so nothing resumes while
            // ENABLE_SOUNDS is false.
            if (get(key).getState() == MediaPlayer.PlayerState.Paused) playSound(key);
        }
        return;
    }
	
	public synchronized void stopAllSounds()
	{
		Log.d(TAG,String.format("stopAllSounds"));
		for (Object key : SoundManager.soundMap.keySet())
	    {
			stopSound(key);
	    }
		return;
	}

    /**
     * type goes through PlayerType.getByInt, so an unknown number stops the Default players.
     */
    public synchronized void stopAllSounds(int type)
	{
		Log.d(TAG,String.format("removeAllSounds"));
		MediaPlayer.PlayerType pType = MediaPlayer.PlayerType.getByInt(type);
		for (Object key : SoundManager.soundMap.keySet())
		{
	        if (get(key).getType() == pType) stopSound(key);
		}
		return;
	}
	
	/**
	 * Errors per key are swallowed so one failing player doesn't end the loop; the map is cleared
	 * only afterwards, as removing entries while iterating the key set would throw
	 * ConcurrentModificationException.
	 */
	public synchronized void removeAllSounds()
	{
		Log.d(TAG,String.format("removeAllSounds"));
		for (Object key : SoundManager.soundMap.keySet())
	    {
			try
			{
				stopSound(key);
				get(key).release();
			}
			catch (Exception e)
			{
			}
	    }
		soundMap.clear();
	    return;
	}
	
	/**
	 * action is a PostAction code, -1 none, 0 play, 1 pause, 2 stop, 3 unload, 4 remove, applied
	 * once the volume reaches 0.
	 */
	public void fadeOutWithAction(Object key, int duration, int action)
	{
        if (!check(key)) return;
        get(key).fade(0, duration, MediaPlayer.PostAction.getByInt(action));
    }
	
	/**
	 * Does nothing if the sound is already playing. Each playing Background player fades out over
	 * DURATION and is then stopped, while this one starts and ramps from 0 to 1.
	 */
	public void fadeIn(Object key, int duration)
	{
	    Log.i("NARR8_Audio",">>> FADE IN " + key);
		if (!check(key)) return;
		if (get(key).isPlaying())
		{
	        Log.w("NARR8_Audio", key + " allready playing!");
		    return;
		}
		for (MediaPlayer mp : soundMap.values())
        {
            try
            {
                if ((mp.getType() == MediaPlayer.PlayerType.Background) && mp.isPlaying())
                {
                    mp.fade(0, MediaPlayer.PostAction.Stop);
                }        
            }
            catch (Exception e)
            {
                Log.e(TAG, "Error: ", e);
            }
        };
		get(key).fade(0, 1, duration);
	}
	
	// настройки
	public void setVolume(String key, float volume)
	{
		Log.d(TAG, String.format("setVolume(%s, %f)", key, volume));
		if (contains(key))
		{
			get(key).setVolume(volume);
		}
	}
	
	public void setLoopsCount(String key, int loops)
	{
		Log.d(TAG,String.format("setLoopsCount(%s, %s)", key, loops));
		if (contains(key))
		{
			get(key).setLoopsCount(loops);
		}
	}
  
	public void fade(Object key, float endVolume)
	{
		if (contains(key))
    	{
	        get(key).fade(endVolume);
    	}
	}
	
	public void fade(Object key, float endVolume, int duration)
	{
		Log.d(TAG,String.format("fade(%s, %f, %d)", key, endVolume, duration));
		if (contains(key))
    	{
	        get(key).fade(endVolume, duration);
    	}    
	}
	
	public void fade(Object key, float startVolume, float endVolume, int duration)
    {
        if (contains(key))
        {
            get(key).fade(startVolume, endVolume, duration);
        }    
    }

	public void initializeSounds()
	{
			// Nothing stores a "sound" setting, so episode sounds are on unless one turns them off.
			ENABLE_SOUNDS = Utils.getSettingByKey("sound", true);//boolean that determines whether we want sound enabled
			soundMap = new HashMap<Object, MediaPlayer>();//maps the sound key with its MediaPlayer
	}
	  
  	/**
  	 * An existing key keeps its player and the new path is ignored; loading happens on the calling
  	 * thread.
  	 */
  	public void preLoadSound(String path, String key, int playerType)
  	{
  		if (!soundMap.containsKey(key))
  			soundMap.put(key, new MediaPlayer(currentPath + path, key, playerType));
  	}
  	
  	public void preLoadSound(String path, String key)
  	{
  	    preLoadSound(path, key, 0);
  	}
  	
  	/**
  	 * stopSound resets the player and release frees it before the entry is dropped; release errors
  	 * are logged, not thrown.
  	 */
  	public void removeSound(Object key)
  	{
    	if (contains(key))
    	{
    		stopSound(key);
    		try
            {
                get(key).release();
            }
            catch (Exception e)
            {
                Log.e(TAG, "Error: ", e);
            }
    		soundMap.remove(key);
    	}
  	}
	  
	private MediaPlayer get(Object key)
	{
    	return soundMap.get(key);
  	}

	private boolean contains(Object key)
	{
    	return soundMap.containsKey(key); 
  	}

	private boolean check(Object key)
	{
        return ENABLE_SOUNDS && contains(key);
	}
  
  	//метод получения экземпляра класса - Синглтон
  	public synchronized static SoundManager getInstance() 
	{
		 // Synchronized on the class so concurrent first calls build a single instance.
		 if (instance == null)
		 {
			 instance = new SoundManager();
		 }
		 return instance;
	}
}
