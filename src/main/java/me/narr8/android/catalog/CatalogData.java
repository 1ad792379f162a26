/*
 * Holds the app's in-memory catalog (serials with their episodes, packages, categories, banners,
 * partner games and user book sections) in static collections shared by the whole process. The set
 * methods take parsed server JSON and rebuild those collections, reusing existing Serial and
 * Episode objects where ids match so other holders keep valid references. Banners look up serials
 * in serialsMap, so setCatalogData must run before setBannerData for banners to find their serial.
 * saveAllToDB writes everything to the database on a background thread in one transaction.
 * restoreDataFromDB reads it back and rebuilds the same maps, attaching episodes to serials by
 * serial id.
 */
package me.narr8.android.catalog;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

import me.narr8.database.DBHelper;
import me.narr8.extended.classes.ExActivity;
import me.narr8.models.Banner;
import me.narr8.models.Category;
import me.narr8.models.Episode;
import me.narr8.models.NarrMedia;
import me.narr8.models.PartnersApp;
import me.narr8.models.Serial;
import me.narr8.models.UserModel;
import me.narr8.utils.Constants;
import me.narr8.utils.IGetObjectController;
import me.narr8.utils.Log;
import me.narr8.utils.Narr8Utils;
import me.narr8.utils.episodeManager.EpisodesDownloadManager;

import org.json.JSONArray;
import org.json.JSONObject;

public class CatalogData {

    /**
     * Catalog serials keyed by id; insertion order is kept, and setCatalogData fills it in
     * descending sort order so iteration follows display order.
     */
    public static LinkedHashMap<String, Serial> serialsMap = new LinkedHashMap<String, Serial>();
    /**
     * Packages shown on the shelf, keyed by package id.
     */
    public static LinkedHashMap<String, me.narr8.models.Package> packagesMap = new LinkedHashMap<String, me.narr8.models.Package>();
    /**
     * Packages not shown on the shelf, keyed by their serial id rather than the package id, so
     * each serial maps to at most one such package.
     */
    public static LinkedHashMap<String, me.narr8.models.Package> serialsPackagesMap = new LinkedHashMap<String, me.narr8.models.Package>();
    public static ArrayList<Category> categories = new ArrayList<Category>();
    public static HashMap<Integer, Category> categoriesMap = new HashMap<Integer, Category>();
    /**
     * Fake serials that group user and friend books, keyed by section id such as "books",
     * "friend_books" or "fanBooks".
     */
    public static HashMap<String, Serial> fanBooksMap = new HashMap<String, Serial>();
    public static ArrayList<Banner> bannerList = new ArrayList<Banner>();
    public static ArrayList<PartnersApp> appsList = new ArrayList<PartnersApp>();

    public static final String PREF_CATALOG = "contentList";
    public static final String PREF_TAB = "mainTab";
    public static final String PREF_MY_FAN_BOOKS = "myFanBooks";
    public static final String PREF_USER_DATA = "userData";
    public static final String PREF_BANNERS = "featured";
    public static final String PREF_MARKS = "marks";
    public static final String PREF_GAMES = "games";
    public static final String PREF_PACKAGES = "packages";

    public static final String PREF_ALLOW_SUBS = "allow_serial_subscribe";
    public static final String PREF_ALLOW_PACKS = "allow_serial_package";
    public static final String PREF_ALLOW_VIP = "allow_vip";

    /**
     * Builds a fresh banner list and assigns it only after the whole array is read, so a missing
     * "banner" key leaves the previous list in place; each banner is linked to its serial by
     * looking it up in serialsMap.
     */
    public static void setBannerData(JSONObject data) {
        try {
            ArrayList<Banner> tempList = new ArrayList<Banner>();


            JSONArray banners = data.getJSONArray("banner");

            for (int i = 0; i < banners.length(); i++) {

                Banner tempBanner = new Banner(banners.getJSONObject(i));

                tempBanner.setSerial(serialsMap.get(tempBanner.getSerialId()));

                // Any exception from the episode lookup is swallowed, so a banner whose serial or
                // episode cannot be resolved is still added, just without an episode.
                try {
                    tempBanner.setEpisode(tempBanner.getSerial().getEpisode(tempBanner.getEpisodeId()));
                }
                catch (Exception e) {

                }

                tempList.add(tempBanner);
            }

            bannerList = tempList;
        } catch (Exception e) {
            Log.e("NARR8", "Error: ", e);
        }
    }

    /**
     * Rebuilds the "books" and "friend_books" sections in that order; if the first section's array
     * is missing, the outer catch stops before the second is touched.
     */
    public static void setMyFanBooksData(JSONObject data) {
        try {

            String[] sections = new String[]{"books", "friend_books"};

            for (String currentSection : sections) {

                JSONArray episodesList = data.getJSONArray(currentSection);

                // Only the user's own "books" section marks its episodes as free; friend books
                // keep whatever free flag their data gives them.
                updateEpisodesInFakeSection(currentSection, episodesList, currentSection.equals("books"));

                // sort
                fanBooksMap.get(currentSection).sortEpisodesByUpdate();
            }

        } catch (Exception e) {
            Log.e("NARR8", "Error: ", e);
        }
    }


    /**
     * Refreshes episodes already in the catalog from the "episodes" array, registers each with the
     * current user, and persists them; episodes whose id matches no catalog episode are ignored.
     */
    public static void setEpisodesData(JSONObject data) {
        try {
            if (data.has("episodes")) {
                JSONArray jEpisodes = data.getJSONArray("episodes");

                final ArrayList<Episode> episodeArrayList = new ArrayList<Episode>();

                // Every catalog episode is compared against every JSON entry, so cost grows with
                // catalog size times payload size.
                for (Serial serial : serialsMap.values()) {
                    for (final Episode ep : serial.getEpisodes()) {
                        for (int i = 0; i < jEpisodes.length(); i++) {
                            // A catalog episode matching two JSON entries with the same id is
                            // updated, added to the user and queued for saving once per match.
                            if (ep.getId().equals(((JSONObject) jEpisodes.get(i)).getString("id"))) {
                                ep.setData(((JSONObject) jEpisodes.get(i)));
                                IGetObjectController.getInstance().getUser().addEpisode(ep);

                                episodeArrayList.add(ep);
                            }
                        }
                    }
                }

                // The database write runs off the calling thread inside one transaction, after the
                // in-memory objects have already been updated, so readers see new data before it
                // is stored.
                new Thread(new Runnable() {

                    @Override
                    public void run() {
                        DBHelper.startTransaction(new Runnable() {

                            @Override
                            public void run() {
                                for (Episode ep : episodeArrayList) {
                                    DBHelper.updateEpisode(ep);
                                }

                                DBHelper.updateUser(IGetObjectController.getInstance().getUser());
                            }
                        });
                    }
                }).start();
            }
        } catch (Exception e) {
            Log.e("NARR8", "Error: ", e);
        }
    }


    /**
     * Reconciles read marks between the server list and local episodes: episodes the server lists
     * as read but which are unread locally get marked read here, and locally read episodes the
     * server does not list are sent to the server.
     */
    public static void setEpisodeMarks(JSONObject marks, boolean isRestore) {

        try {
            JSONArray read = marks.getJSONObject("data").getJSONArray("episodeIds");

            // Id lookups below use ArrayList.contains, a linear scan per episode.
            ArrayList<String> allRead = new ArrayList<String>(read.length());

            ArrayList<Episode> notMarkedLocal = new ArrayList<Episode>();
            ArrayList<String> notMarkedServer = new ArrayList<String>();

            for (int i = 0; i < read.length(); i++) {
                allRead.add(read.getString(i));
            }

            for (Serial serial : serialsMap.values()) {

                for (Episode ep : serial.getEpisodes()) {

                    // Example: server lists ids A and B; local A is unread and local C is read. A
                    // goes to notMarkedLocal, C goes to notMarkedServer, and B is ignored because
                    // it is already read locally.
                    if (allRead.contains(ep.getId())) {

                        if (!ep.isRead()) {
                            notMarkedLocal.add(ep);
                        }
                    } else if (ep.isRead()) {

                        notMarkedServer.add(ep.getId());
                    }
                }
            }

            Narr8Utils.markEpisodesAsRead(notMarkedLocal, null, true, false);

            // During a restore only local marks are applied; nothing is sent back.
            if (!isRestore) {
                Narr8Utils.sendReadMarksToServer(notMarkedServer);
            }
        } catch (Exception e) {
            Log.e("NARR8", "Error: ", e);
        }
    }


    /**
     * Parses the "games" array into PartnersApp objects, skipping entries that fail to parse,
     * sorts them, swaps in the new list, then checks in the background which apps are installed.
     */
    public static void setGamesData(JSONObject data) {
        try {

            JSONArray jData = data.getJSONArray("games");

            ArrayList<PartnersApp> tmpList = new ArrayList<PartnersApp>(jData.length());

            for (int i = 0; i < jData.length(); i++) {
                try {
                    tmpList.add(new PartnersApp(jData.getJSONObject(i)));
                } catch (Exception e) {
                    Log.e("NARR8", "Error: ", e);
                }
            }

            // Ordered by the shared sort-index comparator before assignment so the published list
            // is already sorted.
            Collections.sort(tmpList, NarrMedia.narrSortIndexComparator);

            appsList = tmpList;

            // Each app's scheme is resolved as a VIEW intent through the last activity's package
            // manager; any resolving activity counts as installed. Failures per app are swallowed,
            // leaving that app's installed flag unchanged.
            new Thread(new Runnable() {

                @Override
                public void run() {
                    try {
                        for (PartnersApp app : appsList) {
                            try {
                                Intent iApp = new Intent(Intent.ACTION_VIEW, Uri.parse(app.getScheme()));

                                List<ResolveInfo> list = ExActivity.lastActivity.getPackageManager().queryIntentActivities(iApp, 0);

                                app.setAppInstalled(list.size() > 0);
                            } catch (Exception e) {
                            }
                        }
                    } catch (Exception e) {

                    }
                }
            }).start();

        } catch (Exception e) {
            Log.e("NARR8", "Error: ", e);
        }
    }


    /**
     * Rebuilds the episode list of one fake section from JSON, creating the section serial on
     * first use. Existing episode objects with the same id are updated in place rather than
     * replaced, so references held elsewhere stay valid.
     */
    public static void updateEpisodesInFakeSection(String sectionId, JSONArray episodesList, boolean markAsFree) {
        Serial serial = fanBooksMap.get(sectionId);

        if (serial == null) {
            serial = Serial.newFakeSerial(sectionId, null);
            fanBooksMap.put(sectionId, serial);
        }

        // The section's list is replaced wholesale, so episodes missing from the new array drop
        // out of the section; entries that fail to parse are logged and skipped.
        ArrayList<Episode> newEpisodes = new ArrayList<Episode>(episodesList.length());

        for (int i = 0; i < episodesList.length(); i++) {
            try {
                JSONObject epJsonData = episodesList.getJSONObject(i);
                String epId = epJsonData.getString("id");

                Episode ep = serial.getEpisode(epId);

                if (ep == null) {
                    ep = new Episode(epJsonData);
                } else {
                    ep.setData(epJsonData);
                }

                // Forces the section serial as owner even for reused episodes, so every episode in
                // the list points at this fake serial.
                ep.setSerialForcibly(serial);

                // markAsFree only ever sets the flag to true; passing false leaves each episode's
                // current free flag untouched.
                if (markAsFree) {
                    ep.setFreeForMe(true);
                }

                newEpisodes.add(ep);
            } catch (Exception e) {
                Log.e("NARR8", e.getMessage(), e);
            }
        }

        serial.setEpisodes(newEpisodes);

        fanBooksMap.put(sectionId, serial);
    }


    /**
     * Rebuilds the whole catalog from the "serials", "episodes" and optional "books" and
     * "categories" arrays. A missing "serials" or "episodes" key aborts the rebuild and leaves
     * serialsMap as it was; "books" is applied before that point, so it still changes.
     */
    public static void setCatalogData(JSONObject data) {
        try {

            if (data.has("books")) {
                updateEpisodesInFakeSection("fanBooks", data.getJSONArray("books"), false);
            }

            JSONArray serialsDesc = data.getJSONArray("serials");
            JSONArray episodesDesc = data.getJSONArray("episodes");

            // The new map is built separately and assigned to serialsMap only at the end, so
            // readers never see a half-built catalog.
            LinkedHashMap<String, Serial> newSerialsMap = new LinkedHashMap<String, Serial>(serialsDesc.length());

            ArrayList<String> episodesIds = new ArrayList<String>();

            for (int i = 0; i < serialsDesc.length(); i++) {
                try {
                    JSONObject jSerial = serialsDesc.getJSONObject(i);

                    String id = jSerial.getString("id");

                    Serial serial;

                    // Known serials are updated in place and reused, keeping the same Serial
                    // objects and their existing episode lists.
                    if (serialsMap.containsKey(id)) {
                        serial = serialsMap.get(id).setData(jSerial);
                    } else {
                        serial = new Serial(jSerial);
                    }

                    newSerialsMap.put(id, serial);

                } catch (Exception e) {
                    Log.e("NARR8", "Error: ", e);
                }
            }


            // Each episode is attached to its serial from the new map by serial_id; an episode
            // naming a serial not in this payload is logged and skipped, though its id is still
            // recorded as present.
            for (int i = 0; i < episodesDesc.length(); i++) {
                try {
                    JSONObject jEpisode = episodesDesc.getJSONObject(i);

                    String id = jEpisode.getString("id");
                    String serialId = jEpisode.getString("serial_id");

                    episodesIds.add(id);

                    Serial serial = newSerialsMap.get(serialId);

                    if (serial == null) {
                        Log.e("NARR8", String.format("Error: serial for id=%s is null", serialId));
                        continue;
                    }

                    Episode ep = serial.getEpisode(id);

                    // Reusing the existing Episode object keeps references from downloads, user
                    // collections and banners pointing at live data.
                    if (ep != null) {

                        ep.setData(jEpisode);
                    } else {

                        ep = new Episode(jEpisode);

                        serial.addEpisode(ep);

                    }

                } catch (Exception e) {
                    Log.e("NARR8", "Error: ", e);
                }
            }

            for (Serial serial : newSerialsMap.values()) {

                // Iterates backwards so removing index i does not shift the positions still to be
                // visited; episodes whose ids are absent from this payload are removed from
                // serials that were reused.
                for (int i = serial.getEpisodes().size() - 1; i >= 0; i--) {

                    Episode ep = serial.getEpisodes().get(i);

                    if (!episodesIds.contains(ep.getId())) {
                        serial.getEpisodes().remove(i);
                    } else if (ExActivity.downloadManager != null) {
                        // use the instance held by the download queue, if the episode is queued
                        Episode queuedEpsiode = ((EpisodesDownloadManager) ExActivity.downloadManager).findQueuedEpisode(ep);

                        if (queuedEpsiode != null) {
                            Log.d("NARR8", "Episode was restored: " + queuedEpsiode);

                            queuedEpsiode.setSerial(serial);

                            // Swaps in the download queue's object at the same index, so the
                            // catalog and the queue share one Episode instance for a queued
                            // episode.
                            serial.getEpisodes().set(i, queuedEpsiode);
                        }
                    }
                }
            }

            ArrayList<Serial> newGenSerialsList = new ArrayList<Serial>(newSerialsMap.values());
            newSerialsMap.clear();

            // Descending order: the comparator compares the second argument to the first, so a
            // greater sort value comes first.
            Collections.sort(newGenSerialsList, new Comparator<NarrMedia>() {

                @Override
                public int compare(NarrMedia thi, NarrMedia narrMedia) {
                    return narrMedia.getSort().compareTo(thi.getSort());
                }
            });

            for (Serial serial : newGenSerialsList) {

                // Serials with no episodes are dropped unless marked ComingSoon; re-putting into
                // the cleared LinkedHashMap in sorted order makes the map's iteration order follow
                // the sort.
                if ((serial.getEpisodes().size() == 0) && (serial.getStatus() != NarrMedia.Status.ComingSoon))
                    continue;

                newSerialsMap.put(serial.getId(), serial);

                serial.sortEpisodes();


            }

            serialsMap = newSerialsMap;

            // Categories are replaced only when the key is present; otherwise the previous
            // categories and map are kept.
            if (data.has("categories")) {
                JSONArray cats = data.getJSONArray("categories");
                ArrayList<Category> catList = new ArrayList<Category>();
                HashMap<Integer, Category> catMap = new HashMap<Integer, Category>();

                for (int i = 0; i < cats.length(); i++) {
                    try {
                        Category cat = new Category(cats.getJSONObject(i));
                        catList.add(cat);
                        catMap.put(cat.getId(), cat);
                    } catch (Exception e) {
                        Log.e("NARR8", e.getMessage(), e);
                    }
                }

                Collections.sort(catList, Category.sortCopmarer);
                categories = catList;
                categoriesMap = catMap;
            }

        } catch (Exception e) {
            Log.e("NARR8", "Error: " + e.getMessage(), e);
        }
    }


    /**
     * Splits packages into shelf packages and per-serial packages; nothing changes when the
     * "packages" key is absent.
     */
    public static void setPacksData(JSONObject data) {
        if (data.has("packages")) {
            try {
                JSONArray packages = data.getJSONArray("packages");

                LinkedHashMap<String, me.narr8.models.Package> allPacks = new LinkedHashMap<String, me.narr8.models.Package>();
                LinkedHashMap<String, me.narr8.models.Package> serialsPacks = new LinkedHashMap<String, me.narr8.models.Package>();


                for (int i = 0; i < packages.length(); i++) {
                    try {

                        JSONObject jPack = packages.getJSONObject(i);

                        String id = jPack.getString("id");

                        me.narr8.models.Package pack = new me.narr8.models.Package(jPack);


                        // A shelf package with no episode ids is skipped. Non-shelf packages are
                        // kept regardless of episode count, as long as they name a serial.
                        if ((pack.getEpisodeIds().size() == 0) && pack.showOnShelf()) {
                            continue;
                        }

                        if (pack.showOnShelf()) {
                            allPacks.put(id, pack);
                        } else if (pack.getSerialId() != null) {
                            serialsPacks.put(pack.getSerialId(), pack);
                        }
                    } catch (Exception e) {
                        Log.e("NARR8", "Error: ", e);
                    }
                }

                packagesMap = allPacks;
                serialsPackagesMap = serialsPacks;
            } catch (Exception e) {
                Log.e("NARR8", "Error: " + e.getMessage(), e);
            }
        }
    }


    /**
     * Returns the user's books. The list holds references to the existing episode objects.
     *
     * @return list with the user's, friends' and own section books
     */
    public static ArrayList<Episode> getMyFanBooks() {
        // Order of the result: the user's books, then "friend_books", then "books". No
        // de-duplication is done, so an episode present in more than one source appears more than
        // once.
        ArrayList<Episode> list = new ArrayList<Episode>();

        list.addAll(IGetObjectController.getInstance().getUser().getBooks().values());

        if (CatalogData.getBooksSection("friend_books") != null) {
            list.addAll(CatalogData.getBooksSection("friend_books"));
        }

        if (CatalogData.getBooksSection("books") != null) {
            list.addAll(CatalogData.getBooksSection("books"));
        }

        return list;
    }


    /**
     * A serial qualifies only if it has at least one episode, is not ComingSoon and is subscribed.
     */
    public static ArrayList<Serial> getMySerialsFromCatalogData() {
        ArrayList<Serial> result = new ArrayList<Serial>();

        for (Serial serial : serialsMap.values()) {
            if (serial.getEpisodes().size() != 0
                    && (serial.getStatus() != NarrMedia.Status.ComingSoon)
                    && serial.isSubscribed()) {

                result.add(serial);
            }
        }

        return result;
    }

    /**
     * Collects catalog episodes the user has purchased, walking serials in map order and episodes
     * in list order; fan-book sections are not searched.
     */
    public static ArrayList<Episode> getMyEpisodesFromCatalogData() {
        ArrayList<Episode> result = new ArrayList<Episode>();

        for (Serial serial : serialsMap.values()) {

            for (Episode ep : serial.getEpisodes()) {

                if (IGetObjectController.getInstance().getUser().isEpisodePurchased(ep
                        .getId())) {
                    result.add(ep);
                }
            }
        }

        return result;
    }


    /**
     * Removes a book from the user and from the "books" section only; "friend_books" and
     * "fanBooks" are left unchanged.
     */
    public static void removeFakeEpisodeData(Episode episode) {

        try {
            IGetObjectController.getInstance().getUser().removeBook(episode);

            Serial userBooksSerial = fanBooksMap.get("books");

            if (userBooksSerial != null) {
                userBooksSerial.removeEpisode(episode);
            }
        } catch (Exception e) {
            Log.e("NARR8", "Error: ", e);
        }
    }


    /**
     * Catalog serials take precedence: a fan-book section is returned only when no catalog serial
     * has the same id.
     */
    public static Serial getSerialById(String id) {
        Serial result = serialsMap.get(id);

        if (result == null) {
            result = fanBooksMap.get(id);
        }

        return result;
    }

    /**
     * Only shelf packages are searched; per-serial packages are reachable through
     * getSerialPackage.
     */
    public static me.narr8.models.Package getPackageById(String id) {
        if (packagesMap.containsKey(id)) {
            return packagesMap.get(id);
        }

        return null;
    }


    /**
     * With a null serialId every catalog serial is searched and the first match in map order is
     * returned; otherwise only the named serial is checked. Fan-book sections are never searched,
     * and null is returned when nothing matches.
     */
    public static Episode getEpisodeByIds(String id, String serialId) {
        Episode episode = null;

        if (serialId == null) {
            for (Serial serial : serialsMap.values()) {

                episode = serial.getEpisode(id);

                if (episode != null)
                    return episode;
            }
        } else {
            if (serialsMap.containsKey(serialId)) {
                episode = serialsMap.get(serialId).getEpisode(id);
            }
        }

        return episode;
    }

    /**
     * Same lookup as getEpisodeByIds but over the fan-book sections; a null section searches all
     * of them.
     */
    public static Episode getBookById(String section, String id) {
        Episode episode = null;

        if (section == null) {
            for (Serial serial : fanBooksMap.values()) {

                episode = serial.getEpisode(id);

                if (episode != null)
                    return episode;
            }
        } else {
            if (fanBooksMap.containsKey(section)) {
                episode = fanBooksMap.get(section).getEpisode(id);
            }
        }

        return episode;
    }


    public static me.narr8.models.Package getSerialPackage(Serial serial) {
        return getSerialPackage(serial.getId());
    }

    /**
     * Looks up by serial id, not package id, matching how serialsPackagesMap is keyed in
     * setPacksData and restoreDataFromDB.
     */
    public static me.narr8.models.Package getSerialPackage(String serialId) {
        if (serialsPackagesMap.size() == 0)
            return null;

        return serialsPackagesMap.get(serialId);
    }


    /**
     * Clears only the purchased flag on catalog episodes; the user's own purchase records are not
     * touched.
     */
    public static void clearEpisodesOwnershipFlag() {
        for (Serial serial : serialsMap.values()) {
            for (Episode ep : serial.getEpisodes()) {
                ep.setPurchased(false);
            }
        }
    }

    /**
     * Same as clearEpisodesOwnershipFlag, but for episodes in the fan-book sections.
     */
    public static void clearBooksOwnershipFlag() {
        for (Serial serial : fanBooksMap.values()) {
            for (Episode ep : serial.getEpisodes()) {
                ep.setPurchased(false);
            }
        }
    }


    /**
     * Returns the section's episode list, or null when the section has never been created.
     */
    public static ArrayList<Episode> getBooksSection(String id) {
        return (fanBooksMap.containsKey(id) ? fanBooksMap.get(id).getEpisodes() : null);
    }


    /**
     * Asks every catalog episode, and its preview when it has one, to check whether it needs an
     * update; fan-book episodes are not checked.
     */
    public static void setUpEpisodes() {
        for (Serial serial : serialsMap.values()) {
            for (Episode ep : serial.getEpisodes()) {
                ep.checkNeedForUpdate();

                if (ep.getEpisodePreview() != null) {
                    ep.getEpisodePreview().checkNeedForUpdate();
                }
            }
        }
    }


    /**
     * The full save runs on a new thread inside one DBHelper transaction; an SQLException is only
     * logged, so the caller is never told about a failed save.
     */
    public static void saveAllToDB() {

        Runnable run = new Runnable() {

            @Override
            public void run() {
                try {
                    saveAllToDBSync();

                } catch (SQLException e) {
                    Log.e("NARR8", e.getMessage());
                }
            }
        };

        new Thread() {
            public void run() {
                DBHelper.startTransaction(run);

                super.run();
            }
        }.start();
    }


    /**
     * Each table is cleared and then rewritten from the in-memory collections, so the database
     * ends up as a snapshot of current memory. This runs inside the transaction opened by
     * saveAllToDB.
     */
    private static void saveAllToDBSync() throws SQLException {

        String TAG = "NARR8_DB";

        Log.d(TAG, "START WRITE DATA TO DB");

        long ms = System.currentTimeMillis();

        long start = ms;

        int objectsSize = serialsMap.size();

        DBHelper.clearTable(Serial.class);

        // save serials
        for (String id : serialsMap.keySet()) {
            Serial serial = serialsMap.get(id);
            DBHelper.getSerialDAO().create(serial);
        }

        Log.d(TAG, "END WRITE Serials[" + objectsSize + "] time = " + (System.currentTimeMillis() - ms));


        ms = System.currentTimeMillis();

        objectsSize = 0;

        // The Episode table is cleared once here; both catalog episodes and fan-book episodes are
        // written into it, so the book loop below must run after this clear and must not clear it
        // again.
        DBHelper.clearTable(Episode.class);


        // save episodes
        for (String id : serialsMap.keySet()) {
            Serial serial = serialsMap.get(id);

            objectsSize += serial.getEpisodes().size();

            for (Episode episode : serial.getEpisodes()) {
                DBHelper.getEpisodeDAO().create(episode);
            }
        }

        Log.d(TAG, "END WRITE Episodes[" + objectsSize + "] time = " + (System.currentTimeMillis() - ms));


        ms = System.currentTimeMillis();

        // Shelf and per-serial packages share one table; restoreDataFromDB tells them apart again
        // through showOnShelf.
        DBHelper.clearTable(me.narr8.models.Package.class);

        // save packages
        for (me.narr8.models.Package pack : packagesMap.values()) {
            DBHelper.getPackageDAO().create(pack);
        }

        // save serials packages
        for (me.narr8.models.Package pack : serialsPackagesMap.values()) {
            DBHelper.getPackageDAO().create(pack);
        }

        objectsSize = packagesMap.size() + serialsPackagesMap.size();

        Log.d(TAG, "END WRITE Packages[" + objectsSize + "] time = " + (System.currentTimeMillis() - ms));

        ms = System.currentTimeMillis();

        // save books
        for (String id : fanBooksMap.keySet()) {
            Serial serial = fanBooksMap.get(id);

            ms = System.currentTimeMillis();

            objectsSize = serial.getEpisodes().size();

            for (Episode episode : serial.getEpisodes()) {
                DBHelper.getEpisodeDAO().create(episode);
            }

            Log.d(TAG, "DONE Books_" + id + "[" + objectsSize + "] time = " + (System.currentTimeMillis() - ms));
        }

        objectsSize = categories.size();

        ms = System.currentTimeMillis();

        DBHelper.clearTable(Category.class);

        // save categories
        for (Category cat : categories) {
            DBHelper.getCategoryDAO().create(cat);
        }

        Log.d(TAG, "DONE Categories[" + objectsSize + "] time = " + (System.currentTimeMillis() - ms));

        // Banners catch and print their own errors, so a banner failure does not abort the rest of
        // this save.
        saveBannersToDB();

        objectsSize = appsList.size();

        ms = System.currentTimeMillis();

        DBHelper.clearTable(PartnersApp.class);

        // save apps list
        for (PartnersApp app : appsList) {
            DBHelper.getAppsDAO().create(app);
        }

        Log.d(TAG, "DONE Apps[" + objectsSize + "] time = " + (System.currentTimeMillis() - ms));

        // The user table is cleared and the current user is written as its single row.
        DBHelper.clearTable(UserModel.class);

        // save user data
        DBHelper.getUserDAO().create(IGetObjectController.getInstance().getUser());

        Log.d(TAG, "DONE User time = " + (System.currentTimeMillis() - ms));

        Log.d(TAG, "END WRITE DATA TO DB; time = " + (System.currentTimeMillis() - start));

    }


    /**
     * Also callable on its own; it clears and rewrites only the Banner table and swallows any
     * error after printing it.
     */
    public static void saveBannersToDB() {

        try {

            int objectsSize = bannerList.size();

            long ms = System.currentTimeMillis();

            DBHelper.clearTable(Banner.class);

            // save banners
            for (Banner banner : bannerList) {
                DBHelper.getBannerDAO().create(banner);
            }

            Log.d("NARR8", "DONE Banners[" + objectsSize + "] time = " + (System.currentTimeMillis() - ms));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Runs restoreDataFromDB on a new thread; callers are not notified when it finishes.
     */
    public static void restoreCtalogFromDBAsync() {
        new Thread() {
            public void run() {
                restoreDataFromDB();
                super.run();
            }
        }.start();
    }


    /**
     * Refills the existing bannerList object in place rather than assigning a new list, so the
     * list is briefly empty while the read runs.
     */
    public static void restoreBannerDataFromDB() {
        try {
            bannerList.clear();

            long ms = System.currentTimeMillis();
            bannerList.addAll(DBHelper.getBannerDAO().getAllBanner());

            Log.d("NARR8", "read Banners[" + bannerList.size() + "] time = " + (System.currentTimeMillis() - ms));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Clears memory, then reloads the user, banners, apps, categories, serials, packages and
     * episodes. Serials must be in serialsMap before the episode loop runs, because episodes are
     * attached to them there.
     */
    public static void restoreDataFromDB() {
        try {
            clearData();

            String TAG = "NARR8_DB";

            Log.d(TAG, "START READ DATA FROM DB");

            long ms = System.currentTimeMillis();

            long start = ms;

            // The current user is passed to the DAO, and whatever the DAO returns becomes the
            // current user.
            IGetObjectController.getInstance().setUser(DBHelper.getUserDAO().getUsers(IGetObjectController.getInstance().getUser()));

            Log.d(TAG, "read User time = " + (System.currentTimeMillis() - ms));

            ms = System.currentTimeMillis();

            restoreBannerDataFromDB();

            appsList.addAll(DBHelper.getAppsDAO().getAllApps());

            Log.d(TAG, "read Apps[" + appsList.size() + "] time = " + (System.currentTimeMillis() - ms));

            ms = System.currentTimeMillis();

            categories.addAll(DBHelper.getCategoryDAO().getAllCategories());

            Log.d(TAG, "read Categories[" + categories.size() + "] time = " + (System.currentTimeMillis() - ms));

            ms = System.currentTimeMillis();

            List<Serial> serials = DBHelper.getSerialDAO().getAllSerials();

            Log.d(TAG, "read Serials[" + serials.size() + "] time = " + (System.currentTimeMillis() - ms));

            ms = System.currentTimeMillis();

            List<me.narr8.models.Package> packages = DBHelper.getPackageDAO().getAllPackages();

            Log.d(TAG, "read Packages[" + packages.size() + "] time = " + (System.currentTimeMillis() - ms));

            ms = System.currentTimeMillis();

            List<Episode> episodes = DBHelper.getEpisodeDAO().getAllEpisodes();

            Log.d(TAG, "read Episodes[" + episodes.size() + "] time = " + (System.currentTimeMillis() - ms));

            ms = System.currentTimeMillis();

            for (Category category : categories) {
                categoriesMap.put(category.getId(), category);
            }

            for (Serial serial : serials) {
                serialsMap.put(serial.getId(), serial);
            }

            for (me.narr8.models.Package pack : packages) {
                if (pack.showOnShelf()) {
                    packagesMap.put(pack.getId(), pack);
                } else if (pack.getSerialId() != null) {
                    serialsPackagesMap.put(pack.getSerialId(), pack);
                }
            }

            // Episodes are grouped by their serial id: user stories go into fake sections created
            // on demand, and catalog episodes go into the matching serial. Episodes whose catalog
            // serial was not restored are dropped.
            for (Episode ep : episodes) {
                if (ep.isUserStory()) {

                    // user stories are grouped into fake serials keyed by their section
                    String id = ep.getSerialId();

                    Serial serial = fanBooksMap.get(id);

                    if (serial == null) {
                        serial = Serial.newFakeSerial(id, null);
                        fanBooksMap.put(id, serial);
                    }

                    serial.addEpisode(ep);
                    ep.setSerialForcibly(serial);

                    // Ownership is rebuilt from the stored purchased flag: owned user stories
                    // become the user's books, and owned catalog episodes become the user's
                    // episodes.
                    if (ep.isPurchased()) {
                        IGetObjectController.getInstance().getUser().addBook(ep);
                    }
                } else {
                    Serial serial = serialsMap.get(ep.getSerialId());

                    if (serial != null) {
                        serial.addEpisode(ep);

                        if (ep.isPurchased()) {
                            IGetObjectController.getInstance().getUser().addEpisode(ep);
                        }
                    }
                }
            }

            Log.d(TAG, "post processing time = " + (System.currentTimeMillis() - ms));
            Log.d(TAG, "Restore frome DB DONE; total time = " + (System.currentTimeMillis() - start));

        } catch (Exception e) {
            Log.e("NARR8", e.getMessage(), e);
        }

    }


    /**
     * Empties the listed collections in place; the existing collection objects are kept and
     * nothing is reassigned.
     */
    public static void clearData() {
        serialsMap.clear();
        bannerList.clear();
        fanBooksMap.clear();
        appsList.clear();
        categories.clear();
        categoriesMap.clear();
    }


    /**
     * Copies the three feature flags from the settings JSON into Constants; a missing key yields
     * false, and nothing changes when SETTINGS is null.
     */
    public static void readSettingsFlags() {
        if (ExActivity.SETTINGS != null) {
            try {
                Constants.ALLOW_SUBS = ExActivity.SETTINGS.optBoolean(PREF_ALLOW_SUBS, false);
                Constants.ALLOW_PACKS = ExActivity.SETTINGS.optBoolean(PREF_ALLOW_PACKS, false);
                Constants.ALLOW_VIP = ExActivity.SETTINGS.optBoolean(PREF_ALLOW_VIP, false);
            } catch (Exception e) {
            }
        }
    }
}
