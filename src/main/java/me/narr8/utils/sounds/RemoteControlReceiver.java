/*
 * Receives media-button broadcasts and, for volume up, volume down or mute key events, calls
 * update(null, null) on each registered observer. Observers live in one static list shared by all
 * receiver instances.
 */
package me.narr8.utils.sounds;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;

import java.util.ArrayList;

import me.narr8.utils.Log;

public class RemoteControlReceiver extends BroadcastReceiver 
{
  /**
   * Static, so registrations outlive any single receiver; null observers are never added.
   */
  private static ArrayList<RemoteControlObserver> list;

  static { list = new ArrayList<RemoteControlObserver>(); }

  @Override
  public void onReceive(Context context, Intent intent)
  {
	  Log.w("NARR8", "RECEIVER!");
    if (Intent.ACTION_MEDIA_BUTTON.equals(intent.getAction())) 
    {
      KeyEvent ke = (KeyEvent)(intent.getExtras().get(Intent.EXTRA_KEY_EVENT));
      // Only the key code is compared, so both the press and the release of a key notify.
      if ((ke.getKeyCode() == KeyEvent.KEYCODE_VOLUME_DOWN) || 
          (ke.getKeyCode() == KeyEvent.KEYCODE_VOLUME_UP) || 
          (ke.getKeyCode() == KeyEvent.KEYCODE_VOLUME_MUTE))
      {
        notifyObservers(null, null);
      }
    }
  }
  
  private synchronized void notifyObservers(Object key, Object value)
  {
    for (RemoteControlObserver observer : list) 
    {
      if (observer != null) observer.update(key, value);
    }
  }
  
  public static synchronized void addObserver(RemoteControlObserver observer)
  {
    if (observer != null) list.add(observer);
  }
  
  public static synchronized void removeObserver(RemoteControlObserver observer)
  {
    if (observer != null) list.remove(observer);
  }

  public interface RemoteControlObserver
  {
    public void update(Object key, Object value);
  }
}
