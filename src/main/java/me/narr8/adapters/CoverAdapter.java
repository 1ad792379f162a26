/*
 * Binds media items (serials, episodes, packages, partner apps) into cover tiles for a list
 * widget. getView gets the row layout and hands the item to the static inflateCoverView. That
 * method picks the title, subtitle lines, border, badges and corner state by the item's runtime
 * type, then starts the cover image load. It tags the view with its item and last calls the
 * optional OnGetCoverView callback so callers can decorate the view further. The static overloads
 * let other adapters reuse the same binding with queue 0 and null quality and size, and getView
 * sets per-position padding so the edge tiles get wider margins.
 */
package me.narr8.adapters;

import android.graphics.Color;
import android.text.format.DateFormat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collection;

import me.narr8.android.dev.R;
import me.narr8.extended.classes.ExActivity;
import me.narr8.models.Episode;
import me.narr8.models.NarrMedia;
import me.narr8.models.PartnersApp;
import me.narr8.models.Serial;
import me.narr8.utils.Constants;
import me.narr8.utils.images.ImageLoader;

public class CoverAdapter extends BitmapClearableAdapter
{
   /**
    * Called as the final step of every binding, after the view's tag has been set to the item, so
    * an implementation can rely on getTag and add its own state on top.
    */
   public interface OnGetCoverView
   {
      void onGetCoverView(View view, Object item);
   }

   /**
    * Two-digit zero-padded number, so episode 7 shows as "07". It is also concatenated after a "%s
    * " prefix for the labelled form. Being public static and non-final, changing it affects every
    * caller.
    */
   public static String FORMAT_EP_NUMBER = "%02d";

   /**
    * Layout inflated for each row in getView; public, so it can be swapped before rows are
    * created.
    */
   public int templateId = R.layout.cover_row_view;

   /**
    * Private copy of the constructor's collection; setItems refills this same list in place rather
    * than replacing it.
    */
   private ArrayList<Object> items;
   private OnGetCoverView    onGetView    = null;
   /**
    * Target image size from the big cover dimensions, passed to every image load made by getView.
    */
   private ImageLoader.ImageOptions size;
   private boolean           addPaddingsForFirst = false;
   private int               offset                 = -1;
   private boolean           addToQueue = false;

   /**
    * Copies items into a new ArrayList, so later changes to the caller's collection are not seen
    * until setItems is called. A null collection makes the ArrayList constructor throw.
    */
   public CoverAdapter(Collection items, OnGetCoverView onGetView, boolean addPaddingsForFirst, int offset)
   {
      super();

      this.offset                 = offset;

      this.items                  = new ArrayList<Object>(items);
      this.onGetView              = onGetView;
      this.addPaddingsForFirst    = addPaddingsForFirst;

      size = new ImageLoader.ImageOptions(getDimen(R.dimen.cover_width_big), getDimen(R.dimen.cover_height_big));
   }
   public CoverAdapter(Collection items, OnGetCoverView onGetView, boolean addPaddingsForFirst)
   {
      this(items, onGetView, addPaddingsForFirst, -1);
   }

   public CoverAdapter(Collection items, OnGetCoverView onGetView)
   {
      this(items, onGetView, false, -1);
   }

   @Override
   public View getView(int position, View inView, ViewGroup inParent)
   {
      Object item = getItem(position);
      // The queue id is this adapter's hashCode when addToQueue is set, otherwise 0. The big-cover
      // size is passed so images are decoded at tile size.
      View view = inflateCoverView(inflate(inView, templateId), item, onGetView, addToQueue ? hashCode() : 0, null, size);
      // Left padding is cover_padding_first only for position 0 with addPaddingsForFirst,
      // otherwise padding_space; right padding is cover_padding_first only for the last row.
      // Example with 3 items and the flag: row 0 gets first/0, row 1 space/0, row 2 space/first. A
      // single row with the flag gets first on both sides.
      view.setPadding(getDimen((position == 0 && addPaddingsForFirst) ? R.dimen.cover_padding_first : R.dimen.padding_space), 0, position == getCount() - 1 ? getDimen(R.dimen.cover_padding_first) : 0, 0);

      return view;
   }

   /**
    * Shorthand binding: no image queue (0), default quality (null) and no target size.
    */
   public static View inflateCoverView(View inView, Object item, OnGetCoverView onGetView)
   {
      return inflateCoverView(inView, item, onGetView, 0, null);
   }

   public static View inflateCoverView(View inView, Object item, OnGetCoverView onGetView, String quality)
   {
      return inflateCoverView(inView, item, onGetView, 0, quality);
   }

   public static View inflateCoverView(View inView, Object item, OnGetCoverView onGetView, int queueForEpisodes)
   {
      return inflateCoverView(inView, item, onGetView, queueForEpisodes, null);
   }

   /**
    * queueForEpisodes is unboxed before the image load, so it must not be null.
    */
   public static View inflateCoverView(View inView, Object item, OnGetCoverView onGetView, Integer queueForEpisodes, String quality)
   {
      return inflateCoverView(inView, item, onGetView, queueForEpisodes, quality, null);
   }


   /**
    * Shelf variant that loads the square cover. It casts the item to NarrMedia unconditionally, so
    * any other type throws. Only Episodes get text labels, and for them getSerial() must be
    * non-null. The tag and callback steps match inflateCoverView.
    */
   public static View inflateSerialShelfItemView(View inView, Object item, OnGetCoverView onGetView)
   {
      final ImageView img             = (ImageView)   inView.findViewById(R.id.img_cover);

      if (inView.findViewById(R.id.img_serial_top) != null)
      {
         inView.findViewById(R.id.img_serial_top).setVisibility( item instanceof Serial ? View.VISIBLE : View.GONE);
      }

      if(item instanceof Episode)
      {
         // The new badge shows only for an unread, Published episode. INVISIBLE keeps its space in
         // the layout.
         if(inView.findViewById(R.id.img_new) != null)
            ((View)inView.findViewById(R.id.img_new)).setVisibility(!((Episode)item).isRead()&&((Episode)item).getStatus()== NarrMedia.Status.Published ? View.VISIBLE : View.INVISIBLE);
      }

      displayImage(img, ((NarrMedia)item).getCoverSquareURL(), R.drawable.cover_dummy);

      if (item instanceof Episode)
      {
         Episode ep = (Episode)item;
         ((TextView)inView.findViewById(R.id.lbl_title)).setText(ep.getName());
         ((TextView)inView.findViewById(R.id.lbl_episode)).setText(ep.getSerial().getName());
         ((TextView)inView.findViewById(R.id.lbl_number)).setText(
               ep.getSerial().isFake() ? ep.getAuthorName() : String.format("%s "+FORMAT_EP_NUMBER, ExActivity.lastActivity.getString(R.string.EPISODE), ep.getEpisodeNumber()));
      }

      inView.setTag(item);

      if (onGetView != null)
      {
         onGetView.onGetCoverView(inView, item);
      }

      return inView;
   }

   /**
    * Full binding. It starts from defaults (corner hidden, top-only shadow frame, all texts null)
    * and each type branch overrides them. Nothing is applied to the views until after the
    * branches, so a reused view is fully reset. Texts left null end up hidden by setText.
    */
   public static View inflateCoverView(View inView, Object item, OnGetCoverView onGetView, Integer queueForEpisodes, String quality, ImageLoader.ImageOptions size)
   {
      ImageView    img               = (ImageView)   inView.findViewById(R.id.img_cover       );
      ImageView    img_border        = (ImageView)   inView.findViewById(R.id.img_border      );
      View         rl_corner         =               inView.findViewById(R.id.rl_corner        );

      int          cornerVisibility  = View.INVISIBLE;
      int          borderBg          = R.drawable.product_frame_top_shadow_top;
      String       imgUrl            = null;

      String           title            = null, desc1             = null,
                       desc2            = null, desc3             = null;

      boolean          isComingSoon     = false;
      boolean          isNew = false;
      if (item instanceof NarrMedia)
      {
         title = ((NarrMedia)item).getName();
         // quality selects the cover variant; the short overloads pass null.
         imgUrl = ((NarrMedia)item).getCoverURL(quality);
      }

      // On phones in the listed kids app types, an episode tile (id il_episode) has the padding of
      // its cover wrapper's parent removed. Any exception, such as a layout without the wrapper,
      // is ignored and the view is left as it is.
      if(Constants.isCurrentAppType(Constants.AppType.KIDS_RIPOL, Constants.AppType.KIDS_RIPOL_LISTEN, Constants.AppType.KIDS_DISNEY) && Constants.DeviceType.PHONE.isCurrentDeviceType())
      {
         View disCont = inView.findViewById(R.id.rl_cover_wrapper);

         if(inView.getId() == R.id.il_episode)
         {
            try
            {
               ((View) disCont.findViewById(R.id.rl_cover_wrapper).getParent()).setPadding(0,0,0,0);
            }
            catch(Exception ex){}
         }
      }

      if (item instanceof me.narr8.models.Package)
      {
         me.narr8.models.Package pack = (me.narr8.models.Package)item;
         // The percent sign is appended outside String.format, so it needs no escaping: discount
         // 20 gives the label ending in "20%". The container is shown only when the discount is
         // above 0.
         setText(inView, R.id.img_free_pack, String.format("СКИДКА %s", pack.getDiscount())+"%");
         setVisibility(inView, R.id.img_free_pack_container, (pack).getDiscount()>0 ? View.VISIBLE : View.GONE);
         setVisibility(inView, R.id.img_free, View.GONE);
      }
      else
      if (item instanceof Serial)
      {
         Serial serial = (Serial)item;

         if ((serial).getStatus() == NarrMedia.Status.ComingSoon)
            isComingSoon = true;
         else
            isComingSoon = false;

         // The episode-count line is built only for real serials in the kids apps; otherwise desc1
         // stays null and its label is hidden.
         if (!serial.isFake())
            if(Constants.isCurrentAppType(Constants.AppType.KIDS_RIPOL, Constants.AppType.KIDS_RIPOL_LISTEN, Constants.AppType.KIDS_DISNEY))
               desc1 = String.format(getString(R.string.CATALOG_EPISODES_COUNT), serial.getEpisodes().size());
         setVisibility(inView, R.id.img_free_pack_container, View.GONE);
         setVisibility(inView, R.id.img_free, View.GONE);
      }
      else if (item instanceof Episode)
      {
         Episode ep = (Episode)item;

         if (ep.getSerial() != null)
            desc1 = ep.getSerial().getName();
         else
            desc1 = null;

         title = ep.getName();

         // Fake serials show the author instead of numbers. Real ones get desc2 "EPISODE 03" and
         // desc3 "03", both from episode number 3.
         if ((ep.getSerial()).isFake())
         {
            desc2 = ep.getAuthorName();
         }
         else
         {
            desc2 = String.format("%s "+CoverAdapter.FORMAT_EP_NUMBER, ExActivity.lastActivity.getString(R.string.EPISODE), ep.getEpisodeNumber());
            desc3 = String.format(CoverAdapter.FORMAT_EP_NUMBER, ep.getEpisodeNumber());
         }

         // Episodes use the frame with shadow on top and bottom; every other type keeps the
         // top-only frame.
         borderBg = R.drawable.product_frame_top_shadow_topbottom;

         // Coming-soon is flagged only for episodes of real serials.
         if (ep.getStatus() == NarrMedia.Status.ComingSoon &&!(ep.getSerial()).isFake())
            isComingSoon = true;
         else
            isComingSoon = false;

         isNew = ep.isNew();

         setVisibility(inView, R.id.img_free_pack_container, View.GONE);
         setVisibility(inView, R.id.img_free, ep.isFree() ? View.VISIBLE : View.GONE);

         // The corner state takes the first match in order: downloading, then needs update, then
         // unread in a subscribed serial. Exceptions are swallowed, so layouts lacking the corner
         // views bind without it.
         try
         {
            if (ep.inProgress())
            {
               cornerVisibility = View.VISIBLE;
               ((TextView)rl_corner.findViewById(R.id.lbl_state)).setText(R.string.EPISODE_STATE_DOWNLOAD);
               ((TextView)rl_corner.findViewById(R.id.lbl_state)).setTextColor(Color.parseColor("#ffba00"));
               ((ImageView)rl_corner.findViewById(R.id.img_corner)).setBackgroundResource(R.drawable.icon_corner_loading);
            }
            else if (ep.isNeedUpdate())
            {
               cornerVisibility = View.VISIBLE;
               ((TextView)rl_corner.findViewById(R.id.lbl_state)).setText(R.string.COMMON_UPDATE);
               ((TextView)rl_corner.findViewById(R.id.lbl_state)).setTextColor(Color.parseColor("#ffba00"));
               ((ImageView)rl_corner.findViewById(R.id.img_corner)).setBackgroundResource(R.drawable.icon_corner_loading);
            }
            else if (ep.getSerial().isSubscribed() && !ep.isRead())
            {
               cornerVisibility = View.VISIBLE;
               ((TextView)rl_corner.findViewById(R.id.lbl_state)).setText(R.string.EPISODE_STATE_UNREAD);
               ((TextView)rl_corner.findViewById(R.id.lbl_state)).setTextColor(Color.parseColor("#91af40"));
               ((ImageView)rl_corner.findViewById(R.id.img_corner)).setBackgroundResource(R.drawable.icon_corner_unread);
            }
         }
         catch(Exception ex){}
      }
      else if (item instanceof PartnersApp)
      {
         // Partner apps show no title even though the NarrMedia branch may have set one.
         title = null;
         borderBg = R.drawable.product_frame_top_shadow_top;
      }

      // Applied after every branch, so a recycled view whose new item matches no corner state is
      // hidden again.
      if (rl_corner != null)
         rl_corner.setVisibility(cornerVisibility);

      if (img_border != null)
         img_border.setBackgroundResource(borderBg);

      if(inView.findViewById(R.id.rl_markNew) != null && item instanceof Episode)
         inView.findViewById(R.id.rl_markNew).setVisibility(isNew?View.VISIBLE:View.GONE);

      // Unboxes the queue id; a null Integer throws here.
      displayImage(img, imgUrl, R.drawable.cover_dummy, queueForEpisodes.intValue(), size);

      // For these two app types the bare number label is always hidden.
      if (Constants.isCurrentAppType(Constants.AppType.KIDS_RIPOL, Constants.AppType.KIDS_RIPOL_LISTEN))
      {
         desc3 = null;
      }

      setText((TextView)      inView.findViewById(R.id.lbl_title)    , title);
      setText((TextView)      inView.findViewById(R.id.lbl_episode)  , desc1);
      setText((TextView)      inView.findViewById(R.id.lbl_number)   , desc2);
      setText((TextView)      inView.findViewById(R.id.lbl_episode_number), desc3);

      // Если используется этот layout, то isComingSoon считается. Если нет, то этот блок пропускается.
      View comingSoon = inView.findViewById(R.id.rl_comingSoon);
      if (comingSoon != null)
      {
         comingSoon.setVisibility(isComingSoon?View.VISIBLE:View.GONE);
         TextView tvComingSoon = (TextView)comingSoon.findViewById(R.id.tv_comingSoon);
         if (tvComingSoon != null && isComingSoon && item instanceof Episode)
         {
            // getDatePublish is multiplied by 1000L to turn it into milliseconds. The long literal
            // avoids int overflow, since 1,500,000,000 × 1000 exceeds the int range.
            tvComingSoon.setText(getString(R.string.COMMON_CS) + " " + DateFormat.format("dd.MM.yyyy", ((Episode)item).getDatePublish() * 1000L));
         }
      }

      // Set before the callback so the callback and later lookups can get the bound item from the
      // view.
      inView.setTag(item);

      if (onGetView != null)
      {
         onGetView.onGetCoverView(inView, item);
      }

      return inView;
   }

   /**
    * Missing labels are skipped. A null or empty text hides the label with GONE, so it takes no
    * space.
    */
   private static void setText(TextView tv, String text)
   {
      if (tv != null)
      {
         tv.setText(text);
         tv.setVisibility(text == null || text.length() == 0 ? View.GONE : View.VISIBLE);
      }
   }

   @Override
   public int getCount()
   {
      return items == null ? 0 : items.size();
   }

   @Override
   public Object getItem(int position)
   {
      return items.get(position);
   }

   /**
    * Every row reports id 0; ids do not tell rows apart.
    */
   @Override
   public long getItemId(int position)
   {
      return 0;
   }

   /**
    * offset is only stored. The list is cleared and refilled in place, then observers are notified
    * so rows rebind.
    */
   public void setItems(Collection items, int offset)
   {
      this.offset = offset;
      this.items.clear();
      this.items.addAll(items);
      notifyDataSetChanged();
   }

   public void setItems(Collection items)
   {
      setItems(items, -1);
   }

   /**
    * Returns the live backing list, not a copy. Changing it bypasses notifyDataSetChanged.
    */
   public Collection getItems()
   {
      return items;
   }
}
