/*
 * Shows the scenes of the episode held in SceneWrapper's static episode as preview tiles and
 * highlights the one on screen. The count and items come from that episode's scene list. Previews
 * are loaded through wrapper.getResourcePath with the Preview source. SceneWrapper.episode must be
 * set before construction, because the constructor reads its properties.
 */
package me.narr8.adapters;

import android.content.res.Configuration;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import me.narr8.android.dev.R;
import me.narr8.engines.html.HtmlSceneWrapper;
import me.narr8.engines.utils.SceneWrapper;
import me.narr8.engines.utils.SceneWrapperUtils;
import me.narr8.extended.classes.ExActivity;
import me.narr8.models.Episode;
import me.narr8.utils.Log;
import me.narr8.utils.images.ImageLoader;

public class EpisodeContentsAdapter extends BitmapClearableAdapter
{
   /**
    * Tile height set once in the constructor: orientation 0 in the episode properties picks the
    * landscape dimension, any other value the portrait one.
    */
   private int HEIGTH = 0;

   public View.OnClickListener  onClick      ;

   private Episode              episode      ;
   private SceneWrapper         wrapper      ;

   public EpisodeContentsAdapter(SceneWrapper wrapper)
   {
      super();

      this.wrapper      = wrapper;
      episode           = SceneWrapper.episode;

      if(episode.getProperties().orientation==0)
         HEIGTH = getDimen(R.dimen.episode_scene_cover_height);
      else
         HEIGTH = getDimen(R.dimen.episode_scene_cover_height_port);

   }


   @Override
   public View getView(int position, View inView, ViewGroup inParent)
   {
      View view;

      // A fresh row is inflated on every call; inView is never reused.
      view = inflate(null, R.layout.scenes_row_view);

      // HTML wrappers track the page number and others the scene index; the match against position
      // marks the current tile.
      boolean isCurrent = (wrapper instanceof HtmlSceneWrapper ?wrapper.getPageNumber() : wrapper.getCurrentScene()) == position;

      view.findViewById(R.id.img_cover).getLayoutParams().height = view.getResources().getDimensionPixelOffset(ExActivity.lastActivity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT?R.dimen.episode_scene_cover_height_port : R.dimen.episode_scene_cover_height);

      Log.w("NARR8","getView = "+position+" = "+Math.max(wrapper.getCurrentScene(), wrapper.getPageNumber()));

      // The current scene's label has a transparent background; the others get the shadow.
      view.findViewById(R.id.lbl_number).setBackgroundResource(isCurrent ? android.R.color.transparent : R.drawable.bg_shadow_transparent);

      View v = view.findViewById(R.id.il_cover);
      if (v == null)
      {
         v = view.findViewById(R.id.img_cover);
      }
      v.getLayoutParams().height = HEIGTH;

      view.setOnClickListener(onClick);

      ImageView img = (ImageView)view.findViewById(R.id.img_cover);

      // The tag records which position the preview was requested for, so the load starts only when
      // the tag is missing or names another position.
      if (view.getTag() == null || position != ((Integer)(view.getTag())).intValue() )
      {
         view.setTag(position);
         ImageLoader.displayImage(wrapper.getResourcePath(position, SceneWrapperUtils.SourceType.Preview, true), img, R.drawable.cover_dummy, -1, null);
      }

      // reload the preview if its bitmap has already been recycled
      if(img.getDrawable()!=null && ((BitmapDrawable)img.getDrawable()).getBitmap().isRecycled())
      {
         img.setImageDrawable(null);
         ImageLoader.displayImage(wrapper.getResourcePath(position, SceneWrapperUtils.SourceType.Preview, true), img, R.drawable.cover_dummy, -1, null);
      }

      setText(view, R.id.lbl_number, getItem(position).getName());

      return view;
   }

   @Override
   public int getCount()
   {
      // Returns 0 when the episode, its properties or its scene list is null.
      return episode==null||episode.getProperties()==null||episode.getProperties().scenes==null? 0 : episode.getProperties().scenes.size();
   }

   @Override
   public Episode.Scene getItem(int position)
   {
      return episode.getProperties().scenes.get(position);
   }

   @Override
   public long getItemId(int position)
   {
      return 0;
   }
}
