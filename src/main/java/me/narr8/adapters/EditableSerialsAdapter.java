/*
 * Abstract base for episode grids that can switch into an edit mode showing delete buttons. Its
 * EpisodesViewChache is built with a callback into postInflateCoverView, so every episode binding
 * also updates the download bar and the delete button. notifyDataSetChanged first drops all cached
 * view–episode bindings and refreshes the optional empty view, then lets the list redraw.
 */
package me.narr8.adapters;

import android.view.View;
import android.widget.ProgressBar;

import me.narr8.android.catalog.CatalogUtils;
import me.narr8.android.dev.R;
import me.narr8.models.Episode;
import me.narr8.models.NarrMedia;

public abstract class EditableSerialsAdapter extends BitmapClearableAdapter
{

   public CatalogUtils.OnAbstractItemActionListener onClick;
   public boolean flLoading = false;
   public View.OnClickListener onDeleteClick = null;
   protected EpisodesViewChache viewChache;
   private View emptyView;

   public EditableSerialsAdapter()
   {
      super();

      // The cache's post-inflate hook routes to postInflateCoverView, so overriding that method
      // changes what the cache does after each binding.
      viewChache = new EpisodesViewChache(new CoverAdapter.OnGetCoverView()
      {
         @Override
         public void onGetCoverView(View v, Object object)
         {
            postInflateCoverView(v, object);
         }
      });
   }

   public void setEmptyView(View emptyView)
   {
      this.emptyView = emptyView;
   }

   public void updateEmptyView()
   {
      if (emptyView != null) emptyView.setVisibility(getCount() == 0 ? View.VISIBLE : View.GONE);
   }


   /**
    * Only Episode views whose layout has pb_downloading are updated. Such layouts must also
    * contain img_delete, which is used without a null check.
    */
   public void postInflateCoverView(View v, Object obj)
   {
      if (obj instanceof Episode)
      {
         Episode ep = (Episode) obj;

         ProgressBar pb_downloading = ((ProgressBar)v.findViewById(R.id.pb_downloading));
         if (pb_downloading != null)
         {
            // The bar is hidden once the episode file exists or while it is coming soon.
            pb_downloading.setVisibility(ep.episodeExist() || ep.getStatus() == NarrMedia.Status.ComingSoon ? View.INVISIBLE : View.VISIBLE);
            pb_downloading.setProgress(ep.getProgressInvertedForUI());

            View img_delete = (View) v.findViewById(R.id.img_delete);
            img_delete.setTag(ep);
            img_delete.setOnClickListener(onDeleteClick);

            boolean flDelete = ep.canBeRemoved();
            // The delete button is visible only in edit mode and only when the episode can be
            // removed. The tag carries the episode to onDeleteClick.
            img_delete.setVisibility(
                  !flDelete || !flEditMode ? View.INVISIBLE : View.VISIBLE
            );
         }
      }
   }

   protected boolean flEditMode = false;

   /**
    * Triggers a full rebind so every row's delete button picks up the new mode.
    */
   public void setEditMode(boolean value)
   {
      flEditMode = value;
      notifyDataSetChanged();
   }

   @Override
   public void notifyDataSetChanged()
   {
      // Clearing the cache unregisters all observers before rows rebind; each rebinding registers
      // its episode again through the cache callback.
      viewChache.clear();

      updateEmptyView();
      super.notifyDataSetChanged();
   }
}
