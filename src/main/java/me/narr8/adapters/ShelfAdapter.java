/*
 * Builds a catalog screen as a single adapter row: a vertical LinearLayout stacking one view per
 * non-empty content section, such as banners, serials, newest episodes, books, packages and
 * partner apps. The constructor and notifyDataSetChanged flatten serials into episodes and then
 * rebuild the section map in enum order. getView turns that map, or the fixed sections plus custom
 * shelves from the "shelf_scheme" setting, into an ordered key list. It reuses cached views per
 * key and wipes them all when the key set changes. Horizontal cover lists are filled through the
 * static inflateBookList helpers.
 */
package me.narr8.adapters;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;

import me.narr8.adapters.banners.BannersAdapter;
import me.narr8.adapters.shelf.ShelfAdapterWrapper;
import me.narr8.adapters.shelf.ShelfItem;
import me.narr8.android.catalog.CatalogData;
import me.narr8.android.catalog.CatalogUtils;
import me.narr8.android.dev.R;
import me.narr8.extended.classes.ExActivity;
import me.narr8.extended.views.TwoWayView;
import me.narr8.extended.views.viewpager.FancyPager;
import me.narr8.models.Banner;
import me.narr8.models.Episode;
import me.narr8.models.NarrMedia;
import me.narr8.models.PartnersApp;
import me.narr8.models.Serial;
import me.narr8.utils.Constants;
import me.narr8.utils.DotsCounter;
import me.narr8.utils.Log;

import org.json.JSONArray;

public abstract class ShelfAdapter extends BitmapClearableAdapter {
    /**
     * Maps each section to its items in enum declaration order; initializeSections stores only
     * sections with at least one item, so an absent key means an empty or hidden section.
     */
    protected LinkedHashMap<Sections,ArrayList<Object>>   sections = new LinkedHashMap<Sections, ArrayList<Object>>();
    protected ArrayList<Serial>                    serials = new ArrayList<Serial>();
    /**
     * Flattened from serials by getEpisodesFromSerials and recomputed on every
     * notifyDataSetChanged, so it is never edited directly.
     */
    protected ArrayList<Episode>                        episodes = new ArrayList<Episode>();
    protected ArrayList<Episode>                    books = new ArrayList<Episode>();
    protected ArrayList<Banner>                     banners = new ArrayList<Banner>();
    protected ArrayList<me.narr8.models.Package>    packages = new ArrayList<me.narr8.models.Package>();
    protected ArrayList<PartnersApp>                        apps = new ArrayList<PartnersApp>();
    /**
     * Gates the PartnerApps section; apps are listed only while this is true.
     */
    protected boolean                               flShowApps = false;
    /**
     * Caches row views keyed by a Sections value, a ShelfItem or a DividerWrapper, so getView can
     * refill attached views instead of recreating them.
     */
    protected HashMap<Object, View> sectionViews = new HashMap<Object, View>();

    /**
     * Static, so one wrapper built from the shelf scheme is shared by every ShelfAdapter instance.
     */
    private static ShelfAdapterWrapper innerAdapter;
    /**
     * Stays true in this class; it selects the server shelf scheme path in getView and
     * initializeSections.
     */
    private boolean useShelfConstructor = true;

    /**
     * packages and books may be null and are then left empty; serials are copied without the sort
     * that setSerials applies.
     */
    public ShelfAdapter(Activity inActivity, Collection<me.narr8.models.Package> inPackages, Collection<Serial> inSerials, Collection<Episode> inBooks, Collection<Banner> inBanners, Collection<PartnersApp> inApps) {
        serials.addAll(inSerials);
        if (inPackages != null)
            packages.addAll(inPackages);
        if (inBooks != null)
            books.addAll(inBooks);
        setBannerList(inBanners);
        apps.addAll(inApps);
        activity = inActivity;
        // Must run before initializeSections, because NewestSeries is filled from the episodes
        // list this produces.
        getEpisodesFromSerials();
        initializeSections();
    }

    @Override
    public View getView(int position, View inView, ViewGroup inParent) {

        // The adapter has one row, so a new container is built only on the first call and then
        // reused with its child views.
        if (inView == null) {
            inView = new LinearLayout(inParent.getContext());
            inView.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            ((LinearLayout) inView).setOrientation(LinearLayout.VERTICAL);
        }

        ArrayList<Object> allShelfs = new ArrayList<Object>();
        if(useShelfConstructor && innerAdapter != null) {
            // Only the fixed sections are kept; the rest come from the server shelf scheme
            for (Sections s: sections.keySet()) {
                switch(s)
                {
                    case Categories:
                    case Featured:
                        allShelfs.add(s);
                        break;
                }
            }

            // Shelves come after the fixed sections, in the order the wrapper returns them.
            ArrayList<ShelfItem> shelfs = innerAdapter.getItems();
            int dividerCount = 0;
            for(ShelfItem shelfItem : shelfs){
                allShelfs.add(shelfItem);
                // On tablets a divider follows every shelf except the last; with three shelves,
                // dividers go after the first two only.
                if(Constants.DeviceType.TABLET.isCurrentDeviceType() && shelfs.lastIndexOf(shelfItem) < shelfs.size()-1) {
                    // Clamps to the last wrapper once dividerCount reaches divs.length (21), so
                    // any further dividers reuse that same key.
                    allShelfs.add(divs[Math.min(dividerCount, divs.length - 1)]);
                    dividerCount++;
                }
            }
        }
        else {
            allShelfs.addAll(sections.keySet());
        }
        // Any added or removed key forces a full rebuild. For example, cached {Featured, Serials}
        // against {Featured, Serials, PartnerApps} differ in size (2 vs 3), so every view is
        // dropped and re-inflated.
        if(!sectionViews.keySet().containsAll(allShelfs) || sectionViews.size() != allShelfs.size()) {
            sectionViews.clear();
            ((LinearLayout) inView).removeAllViews();
        }

        for(Object item : allShelfs) {
            // A cached view, if any, is passed on so inflation can refill it rather than create a
            // new one.
            View v = sectionViews.get(item);
            if(item instanceof Sections)
            {
                Sections section = (Sections) item;
                v = inflateView(v, section, getTemplateId(section));
            }
            else if(item instanceof ShelfItem)
            {
                v = inflateShelfRow(v, (ShelfItem) item, getTemplateId(Sections.CustomShelf));
            }
            else if(item instanceof DividerWrapper)
            {
                v = inflateView(v, Sections.CustomDivider, getTemplateId(Sections.CustomDivider));
            }
            else {
                // Stops at the first key of an unknown type; later keys are not shown.
                break;
            }

            // Only newly created views lack a parent, so cached views already in the layout are
            // not added twice. A null result (an empty section or shelf) adds nothing and is not
            // cached.
            if(v != null && v.getParent() == null) {
                ((LinearLayout) inView).addView(v);
                sectionViews.put(item, v);
            }
        }
        return inView;
    }

    /**
     * Parses the "shelf_scheme" string from the static settings object. It returns null when
     * settings or the key are missing, or when parsing fails; failures are logged rather than
     * thrown.
     */
    public JSONArray getShelfsSettings() {
        JSONArray shelfsArray = null;
        try {
            if(ExActivity.SETTINGS != null && ExActivity.SETTINGS.has("shelf_scheme")) {

                shelfsArray = new JSONArray(ExActivity.SETTINGS.getString("shelf_scheme"));
            }
        }
        catch(Exception ex) {
            Log.e("NARR8", ex.getMessage(), ex);
        }
        return shelfsArray;
    }

    protected View inflateView(View v, Sections section, int templateId) {
        View view = inflate(v, templateId);
        // The tag lets click handlers and later code identify which section a row belongs to.
        view.setTag(section);
        // May return null when the section has no items.
        return inflateRow(view, section, templateId);
    }

    /**
     * Returns null for a shelf with no items, so getView adds no view for it.
     */
    protected View inflateShelfRow(View v, ShelfItem section, int templateId) {
        View result = null;
        ArrayList<NarrMedia> shelfItems = section.getItems();
        if(shelfItems != null && shelfItems.size() != 0) {
            View view = inflate(v, templateId);
            view.setTag(section);
            // Custom shelves have no show-all screen, so the button is hidden.
            setVisibility(view, R.id.btn_showAll, View.GONE);

            inflateShelfList(view, section.getTitle(), new ArrayList<Object>(section.getItems()));
            result = view;
        }
        return result;

    }

    public enum Sections {
        Categories,
        Featured,
        NewestSeries,
        ForUnauthorized,
        Packages,
        Serials,
        NewestBooks,
        PartnerApps,
        EpisodesDivider,
        SerialsDivider,
        CustomShelf,
        CustomDivider;

        /**
         * Returns 0 for sections without a title string (Categories, Featured, both divider kinds,
         * CustomShelf and CustomDivider).
         */
        public int getTitleStringId() {
            int titleId = 0;
            switch(this) {
                case NewestSeries:
                    titleId = R.string.CATALOG_SECTIONS_5LAST;
                    break;
                case ForUnauthorized:
                    titleId = R.string.CATALOG_SECTIONS_6REC;
                    break;
                case NewestBooks:
                    titleId = R.string.UC_SECTIONS_6LAST;
                    break;
                case Serials:
                    titleId = R.string.COMMON_SERIES;
                    break;
                case Packages:
                    titleId = R.string.PACKAGES;
                    break;
                case PartnerApps:
                    titleId = R.string.CATALOG_SECTIONS_APPS;
                    break;
            }

            return titleId;
        }
    }

    private Comparator<Serial> serialComparator = new Comparator<Serial>() {
        private Integer getOrder(Serial m) {
            // Coming-soon serials get Integer.MAX_VALUE and sort last; every other serial is
            // ranked by its current index in serials.
            return m.getStatus() == NarrMedia.Status.ComingSoon ? Integer.MAX_VALUE : serials.indexOf(m);
        }

        @Override
        public int compare(Serial mediaItem1, Serial mediaItem2) {
            return getOrder(mediaItem1).compareTo(getOrder(mediaItem2));
        }

    };

    protected Comparator<Episode> episodeNewestComparator = new Comparator<Episode>() {
        @Override
        public int compare(Episode t1, Episode t2) {
            // Coming soon episodes sort after all others. The rest are ordered by publish date,
            // newest first.
            return t1.getStatus() == NarrMedia.Status.ComingSoon ? (t2.getStatus() == NarrMedia.Status.ComingSoon ? 0 : 1) : t2.getStatus() == NarrMedia.Status.ComingSoon ? -1 : t2.getDatePublish().compareTo(t1.getDatePublish());
        }
    };

    private Comparator<Banner> bannersComparator = new Comparator<Banner>() {

        @Override
        public int compare(Banner banner, Banner banner2) {
            // Ascending by position. Positions 3 and 1 give 2, so the banner at position 1 comes
            // first.
            return banner.getPosition() - banner2.getPosition();
        }
    };

    protected abstract BannersAdapter getBannerAdapter();

    /**
     * Assigned during field initialization, before the constructor body runs.
     */
    protected BannersAdapter bannerAdapter = getBannerAdapter();

    /**
     * Redraws the page dots in the banner_counter of the last phone featured row when the banner
     * page changes; it does nothing until such a row has been inflated.
     */
    private DotsCounter.ICountUpdater onBannerCountUpdate = new DotsCounter.ICountUpdater() {
        @Override
        public void onCountUpdated(Integer newPos) {
            if(lastInflatedView != null) {
                LinearLayout ll = ((LinearLayout) lastInflatedView.findViewById(R.id.banner_counter));
                DotsCounter.createAdapterDots(newPos, ll);
            }
        }
    };
    /**
     * Set only by the phone featured branch of inflateRow; read by onBannerCountUpdate.
     */
    private View lastInflatedView = null;
    protected View inflateRow(View inView        , Sections section, int templateId) {
        ArrayList<Object> items = sections.get(section);
        // A missing or empty section yields a null view, which getView then skips.
        if (items == null || items.size() == 0) {
            inView = null;
        } else {
            if (templateId == R.layout.featured_row_view_phone) {
                lastInflatedView = inView;
                // The phone layout takes banners from the static CatalogData.bannerList, not this
                // adapter's banners list.
                bannerAdapter.setBanners(CatalogData.bannerList);
                bannerAdapter.setOnBannersClick(onBannersClick);
                BannersAdapter.inflateBanners(this, bannerAdapter, inView, this.onBannerCountUpdate);
            } else if (templateId == R.layout.featured_row_view) {
                int i = 1;
                for (Object o : items) {
                    Banner b = (Banner) o;
                    // Slots are looked up by name (img_f1, img_f2, …); the slot counter only
                    // advances when a slot exists, so banners beyond the last slot are skipped.
                    ImageView img = (ImageView) inView.findViewById(getIdentifier("img_f" + i, "id"));
                    if (img != null) {
                        ImageView img_shadow = (ImageView) inView.findViewById(getIdentifier("img_shadow" + i, "id"));
                        TextView lbl = (TextView) inView.findViewById(getIdentifier("lbl_f" + i, "id"));
                        String title = b.getTitle();
                        lbl.setText(title);
                        img.setTag(b);
                        // With no title, the shadow is hidden so no empty caption band shows.
                        img_shadow.setVisibility(title == null ? View.INVISIBLE : View.VISIBLE);

                        // The first slot gets the big image and the others the normal image.
                        displayImage(img, i == 1 ? b.getImageBig() : b.getImageNormal(), R.drawable.cover_dummy);
                        img.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                onBannersClick.onItemAction(view.getTag());
                            }
                        });
                        i++;
                    }
                }
            } else if(templateId == R.layout.banners_coverflow) {
                FancyPager pager = ((FancyPager) inView.findViewById(R.id.fcf_banners));
                // Rotation is turned off only for the two kids app types named here.
                pager.setUseRortateTransformation(Constants.AppType.KIDS_DISNEY.isCurrentAppType() || Constants.AppType.KIDS_RIPOL.isCurrentAppType() ? false : true);

                bannerAdapter.setBanners(banners);
                pager.setAdapter(bannerAdapter);

                // A negative margin makes pages overlap. For example, a margin width of 10 gives
                // (int)(22.0) = 22, so the page margin is -22.
                pager.setPageMargin((int) (bannerAdapter.getMarginWidth() * 2.2f) * -1);
                pager.setWrapperWidth(bannerAdapter.getItemWidth());

                if (banners.size() > 1) {
                    // Starts in the middle of the adapter's range when there is more than one
                    // banner; a count of 5 selects index 2.
                    pager.setSelection(bannerAdapter.getCount() / 2);
                }

                pager.setOnWrapperClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        Object tag;
                        try {
                            tag = view.getTag();
                        } catch (Exception ex) {
                            return;
                        }
                        onBannersClick.onItemAction(tag);
                    }


                });
            }
            else if (templateId == R.layout.shelf_row_view) {
                inflateShelfList(inView, getString(section.getTitleStringId()), items);
                if (inView.findViewById(R.id.btn_showAll) != null) {
                    // Tagging the button with the section tells the shared onShowAllClick listener
                    // which section was pressed.
                    inView.findViewById(R.id.btn_showAll).setTag(section);
                    inView.findViewById(R.id.btn_showAll).setOnClickListener(onShowAllClick);
                }
            }
        }

        return inView;
    }

    protected void inflateShelfList(View inView, String title, ArrayList<Object> items) {
        ((TextView) inView.findViewById(R.id.lbl_category)).setText(title);
        // Always uses the cover row template and the adapter's onClick listener, with extra
        // padding before the first item.
        inflateBookList(inView, items, R.layout.cover_row_view, onClick, null, true);
    }

    /**
     * Featured picks the phone or coverflow layout by device type; every other section, including
     * CustomShelf and CustomDivider, gets the shelf row layout.
     */
    protected int getTemplateId(Sections section) {
        int id = R.layout.shelf_row_view;
        switch(section) {
            case Featured:
                if (Constants.DeviceType.PHONE.isCurrentDeviceType())
                    id = R.layout.featured_row_view_phone;
                else
                    id = R.layout.banners_coverflow;
                break;
        }

        return id;
    }

    public static void inflateBookList(View inView, Collection items, int templateId, final CatalogUtils.OnAbstractItemActionListener onClick) {
        // An offset of -1 is the default passed to CoverAdapter when the caller gives none.
        inflateBookList(inView, items, templateId, onClick, null, false, -1);
    }

    public static void inflateBookList(View inView, Collection items, int templateId, final CatalogUtils.OnAbstractItemActionListener onClick, final CoverAdapter.OnGetCoverView onGetView, boolean addPaddingForFirst) {
        inflateBookList(inView, items, templateId, onClick, onGetView, addPaddingForFirst, -1);
    }

    public static void inflateBookList(View inView, Collection items, int templateId, final CatalogUtils.OnAbstractItemActionListener onClick, final CoverAdapter.OnGetCoverView onGetView, boolean addPaddingForFirst, int offset) {
        // Falls back to hlist_shelf when the row has no hlist view.
        TwoWayView inList = (TwoWayView) inView.findViewById(R.id.hlist);
        if (inList == null) {
            inList = (TwoWayView) inView.findViewById(R.id.hlist_shelf);
        }
        // The first call creates the adapter and click listener; later calls only swap items and
        // offset, so the first call's template, listener and onGetView stay in effect.
        if (inList.getAdapter() == null) {
            CoverAdapter epAdapter = new CoverAdapter(items, onGetView, addPaddingForFirst, offset);
            epAdapter.templateId = templateId;

            inList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                    // The item is read from the list's current adapter at click time, so clicks
                    // map to items set by later setItems calls.
                    onClick.onItemAction(((CoverAdapter) adapterView.getAdapter()).getItem(i));
                }
            });
            inList.setTag(epAdapter);
            inList.setAdapter(epAdapter);
        } else {
            CoverAdapter epAdapter = (CoverAdapter)inList.getAdapter();
            epAdapter.setItems(items, offset);
        }
    }

    public CatalogUtils.OnAbstractItemActionListener onClick, onBannersClick;
    public View.OnClickListener onShowAllClick;
    /**
     * The whole catalog is one row; getView ignores the position.
     */
    @Override
    public int getCount() {
        return 1;
    }

    @Override
    public Sections getItem(int i) {
        // Walks the section keys in insertion order and returns the i-th one, or null when i is
        // out of range.
        int index = 0;
        Sections result = null;
        for(Iterator<Sections> sectionsIterator = sections.keySet().iterator(); sectionsIterator.hasNext(); index++) {
            Sections section = sectionsIterator.next();
            if(index == i) {
                result = section;
                break;
            }
        }

        return result;
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    public ArrayList<Serial> getSerials() {
        return serials;
    }

    public ArrayList<me.narr8.models.Package> getPackages() {
        return packages;
    }

    public ArrayList<Episode> getBooks() {
        return books;
    }

    public void setSerials(Collection<Serial> mediaItems)
    {
        serials.clear();
        serials.addAll(mediaItems);
        // Sorting keeps coming-soon serials at the end. Sections are not rebuilt until
        // notifyDataSetChanged runs.
        Collections.sort(serials, serialComparator);
    }

    public void setPackages(Collection<me.narr8.models.Package> mediaItems)
    {
        packages.clear();
        packages.addAll(mediaItems);
    }

    /**
     * Accepts null as an empty list; sections update only on the next notifyDataSetChanged.
     */
    public void setBooks(Collection<Episode> mediaItems)
    {
        books.clear();
        if (mediaItems != null)
            books.addAll(mediaItems);
    }

    public void setBannerList(Collection<Banner> mediaItems)
    {
        banners.clear();
        banners.addAll(mediaItems);
        // Sorted by position so Featured rows list banners in that order.
        Collections.sort(banners, bannersComparator);
    }

    public void setAppList(ArrayList<PartnersApp> mediaItems)
    {
        // Stores the caller's list itself, and notifyDataSetUpdated does not rebuild sections, so
        // PartnerApps keeps its earlier items until notifyDataSetChanged.
        apps = mediaItems;
        notifyDataSetUpdated();
    }
    /**
     * Notifies without recomputing episodes or sections.
     */
    public void notifyDataSetUpdated() {
        super.notifyDataSetChanged();
    }
    @Override
    public void notifyDataSetChanged() {
        // Episodes must be refreshed before sections, since NewestSeries reads them.
        getEpisodesFromSerials();
        initializeSections();
        super.notifyDataSetChanged();
    }

    public void setShowApps(boolean showApps)
    {
        // Rebuilds only on an actual change, so repeated calls with the same value do nothing.
        if (flShowApps != showApps)
        {
            flShowApps = showApps;
            notifyDataSetChanged();
        }
    }

    protected void initializeSections() {
        sections.clear();
        // Filling in enum order fixes the order in which the LinkedHashMap, and so getView, lists
        // the sections.
        for (Sections s : Sections.values()) {
            fillSection(s);
        }

        if(useShelfConstructor) {
            JSONArray shelfsArray = getShelfsSettings();
            // The static wrapper is replaced only when a scheme exists and there is no wrapper yet
            // or its equals does not match the new array; otherwise the existing shelves are kept.
            if (shelfsArray != null && (innerAdapter != null && innerAdapter.equals(shelfsArray) ? false : true))
                innerAdapter = new ShelfAdapterWrapper(shelfsArray);
        }
    }

    /**
     * Returns true only when the section was stored. The kids-app early returns also give true
     * without storing anything, and sections with no case here stay empty and are never stored.
     */
    protected boolean fillSection(Sections section)
    {
        ArrayList<Object> items = new ArrayList<Object>();
        boolean flResult = false;
        switch(section) {
            case NewestSeries:
                // Runs before the authorization check, so the new flags on episodes are updated
                // even when the section is then dropped.
                fillLastNEpisodes(episodes, items);
                if (!ExActivity.AUTHORIZED)
                    return false;
                if (Constants.AppType.KIDS.isCurrentAppType())
                    return true;
                break;

            case Featured:
                items.addAll(banners);
                break;
            case Serials:
                if (Constants.AppType.KIDS.isCurrentAppType())
                    return true;

                items.addAll(serials);
                break;
            case NewestBooks:
                fillLastNEpisodes(books, items);
                break;
            case Packages:
                items.addAll(packages);
                break;
            case ForUnauthorized:
                if (ExActivity.AUTHORIZED)
                    return false;
                if (Constants.AppType.KIDS.isCurrentAppType())
                    return true;
                // Caps the section at six episodes. The counter drops only when an item is added,
                // so serials without a published first episode do not use up a slot; with eight
                // qualifying serials, only the first six are taken.
                int maxforunauth = 6;
                for(Serial s : serials) {
                    if (s.getEpisodes().size() != 0) {
                        if (s.getEpisodes().get(0).getStatus() == NarrMedia.Status.Published) {
                            items.add(s.getEpisodes().get(0));
                        }
                        else
                            continue;
                    }
                    else
                        continue;

                    if (--maxforunauth == 0)
                        break;
                }
                break;
            case PartnerApps:
                if (flShowApps)
                    items.addAll(apps);
                break;
        }

        if (items.size() > 0) {
            sections.put(section, items);
            flResult = true;
        }
        return flResult;
    }

    protected void fillLastNEpisodes(ArrayList<Episode> mediaItems, ArrayList<Object> items)
    {
        // Sorts a copy, so the caller's list order is not changed.
        ArrayList<Episode> episodes = new ArrayList<Episode>();
        episodes.addAll(mediaItems);
        Collections.sort(episodes, episodeNewestComparator);
        for(int k=0;k<episodes.size();k++) {
            Episode ep = episodes.get(k);
            // The six newest are flagged new and listed, and every older one is flagged not new.
            // These flags change the shared Episode objects.
            if(k<6)
            {
                ep.setNew(true);
                items.add(ep);
            }
            else
                ep.setNew(false);
        }
    }

    protected Collection<Episode> getEpisodesFromSerials() {
        // Rebuilt from scratch, so episodes of removed serials do not linger.
        episodes.clear();
        for(Serial s : serials) {
            episodes.addAll(s.getEpisodes());
        }
        return episodes;
    }

    /**
     * Holds 21 fixed divider keys, reused on every getView call so cached divider views can be
     * found again. The second and third share index 1 but remain distinct keys.
     */
    private DividerWrapper[] divs = new DividerWrapper[]   {
            new DividerWrapper(0),new DividerWrapper(1),new DividerWrapper(1),
            new DividerWrapper(2),new DividerWrapper(3),new DividerWrapper(4),
            new DividerWrapper(5),new DividerWrapper(6),new DividerWrapper(7),
            new DividerWrapper(8),new DividerWrapper(9),new DividerWrapper(10),
            new DividerWrapper(11),new DividerWrapper(12),new DividerWrapper(13),
            new DividerWrapper(14),new DividerWrapper(15), new DividerWrapper(16),
            new DividerWrapper(17), new DividerWrapper(18), new DividerWrapper(19)};

    // Keys the divider views between custom shelves in sectionViews
    private class DividerWrapper{
        int index = 0;
        public DividerWrapper(int i) {super();index = i;}
        /**
         * Only hashCode is overridden; equals stays identity, so each array element is its own map
         * key.
         */
        @Override
        public int hashCode() {
            return index;
        }
    }
    /**
     * Set by the constructor to the activity passed in.
     */
    protected Activity activity;
}
