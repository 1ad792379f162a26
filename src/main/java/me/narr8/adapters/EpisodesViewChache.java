/*
 * Keeps a two-way map between episodes and the cover views showing them, so that episode state
 * events redraw the right view. onGetView is passed as the callback to
 * CoverAdapter.inflateCoverView: it moves the binding and the observer registration, then forwards
 * to onPostInflate. episodeObserver rebinds the view on state changes and updates its progress
 * bar. Any event for an episode no longer mapped unregisters the observer instead.
 */
package me.narr8.adapters;

import android.view.View;
import android.widget.ProgressBar;

import java.util.HashMap;

import me.narr8.android.dev.R;
import me.narr8.models.Episode;
import me.narr8.utils.Log;

public class EpisodesViewChache
{

   /**
    * The two maps mirror each other: an episode maps to at most one view, and a view to at most
    * one episode.
    */
   public HashMap<Episode, View>  mapViewForEpisode   = new HashMap<Episode, View>();
   public HashMap<View, Episode>  mapEpisodeForView   = new HashMap<View, Episode>();
   public CoverAdapter.OnGetCoverView onPostInflate      = null;


   public EpisodesViewChache(CoverAdapter.OnGetCoverView onPostInflate)
   {
      this.onPostInflate = onPostInflate;
   }

   /**
    * One shared observer instance is registered on each tracked episode, so removeObserver with
    * this same object unregisters it.
    */
   public Episode.EpisodeStateObserver episodeObserver = new Episode.EpisodeStateObserver()
   {
      @Override
      public void onStateChanged(Episode episode, Episode.State newState)
      {
         if (!mapViewForEpisode.containsKey(episode))
         {
            episode.removeObserver(this);
            return;
         }
         Log.d("NARR8","CoverAdapter.inflateCoverView() EPISODE = "+episode.getFormatedTitle());
         // Rebinding calls back into onGetView. The episode id is unchanged, so the mapping stays
         // and only onPostInflate runs again.
         CoverAdapter.inflateCoverView(mapViewForEpisode.get(episode), episode, onGetView, 0);
      }

      @Override
      public void onStateComplete(Episode episode, Episode.State state)
      {
      }

      @Override
      public void onProgressChanged(Episode episode, int progress)
      {
         if (!mapViewForEpisode.containsKey(episode))
         {
            episode.removeObserver(this);
            return;
         }
         // A bound view without a progress bar is skipped.
         ProgressBar pb = ((ProgressBar) mapViewForEpisode.get(episode).findViewById(R.id.pb_downloading));
         if (pb != null)
            pb.setProgress(episode.getProgressInvertedForUI());
      }

      @Override
      public void onError(Episode episode, Episode.State newState, Exception ex)
      {

      }
   };

   public CoverAdapter.OnGetCoverView onGetView = new CoverAdapter.OnGetCoverView()
   {
      @Override
      public void onGetCoverView(View v, Object object)
      {
         if (!(object instanceof Episode))
         {
            if (mapEpisodeForView.containsKey(v))
            {
               Episode old = mapEpisodeForView.get(v);
               old.removeObserver(episodeObserver);
               mapViewForEpisode.remove(old);
               mapEpisodeForView.remove(v);
            }
         }
         else
         {
            Episode ep = (Episode) object;
            // The binding changes only when the view is new or shows an episode with a different
            // id. A different object with the same id keeps the existing binding.
            if (!mapEpisodeForView.containsKey(v) || !mapEpisodeForView.get(v).getId().equals(ep.getId()))
            {
               if (mapEpisodeForView.containsKey(v))
               {
                  Episode prevEp = mapEpisodeForView.remove(v);
                  prevEp.removeObserver(episodeObserver);
                  mapViewForEpisode.remove(prevEp);
               }
               // If ep was shown by another view, that view loses its entry. Example: A in view1
               // is now bound to view2, so view1 is unmapped, A is already observed (no second
               // addObserver), and then A maps to view2.
               if (mapViewForEpisode.containsKey(ep))
               {
                  View view = mapViewForEpisode.get(ep);
                  mapEpisodeForView.remove(view);
               }

               if (!mapViewForEpisode.containsKey(ep))
               {
                  ep.addObserver(episodeObserver);
               }
               mapEpisodeForView.put(v, ep);
               mapViewForEpisode.put(ep, v);
            }
         }

         if(onPostInflate!=null)
            onPostInflate.onGetCoverView(v, object);
      }
   };

   /**
    * Returns null for unmapped episodes and also detaches the observer from them.
    */
   public View getChachedView(Episode episode)
   {
      if (!mapViewForEpisode.containsKey(episode))
      {
         episode.removeObserver(episodeObserver);
         return null;
      }
      else
      {
         return mapViewForEpisode.get(episode);
      }
   }

   /**
    * Unregisters the observer from every mapped episode before emptying both maps.
    */
   public void clear()
   {
      for (Episode ep : mapViewForEpisode.keySet())
      {
         ep.removeObserver(episodeObserver);
      }
      mapEpisodeForView.clear();
      mapViewForEpisode.clear();
   }

   /**
    * Removes both directions at once: the view returned by the first removal is the key for the
    * second.
    */
   public void remove(Episode ep)
   {
      if (mapViewForEpisode.containsKey(ep))
      {
         ep.removeObserver(episodeObserver);
         mapEpisodeForView.remove(mapViewForEpisode.remove(ep));
      }
   }

}
