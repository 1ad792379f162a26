/*
 * Persisted "serials" row for a series. Its episodes live in an in-memory list that is not a
 * column and is filled through addEpisode or setEpisodes. Category ids come from the keys of a
 * JSON object and are parsed lazily; getCategoriesString turns them into names through
 * CatalogData.categoriesMap. Fake serials made by newFakeSerial wrap an arbitrary episode list
 * under a given id, without JSON data.
 */
package me.narr8.models;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import me.narr8.android.catalog.CatalogData;
import me.narr8.extended.classes.ExActivity;
import me.narr8.utils.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@DatabaseTable(tableName = "serials")
public class Serial extends NarrMedia implements ICategorized, ISharedObject {

    public static final String TYPE = "serial";

    public static final String FANBOOKS_IN_WORK = "books";
    public static final String FANBOOKS = "books";
    public static final String FANBOOKS_FRIENDS = "friend_books";
    public static final String FANBOOKS_PUB = "fanBooks";

    /**
     * Orders by season * 100 + episode. Season 1 episode 12 gives 112, and season 2 episode 5
     * gives 205. This order holds only while episode numbers stay below 100.
     */
    private static final Comparator<Episode> episodesComparer = new Comparator<Episode>() {
        @Override
        public int compare(Episode episode1, Episode episode2) {
            Integer ep1 = episode1.getSeasonNumber() * 100 + episode1.getEpisodeNumber();
            Integer ep2 = episode2.getSeasonNumber() * 100 + episode2.getEpisodeNumber();
            return ep1.compareTo(ep2);
        }
    };

    @DatabaseField(columnName = "studioId")
    private int studioId;

    @DatabaseField(columnName = "subscribed")
    private boolean subscribed = false;

    @DatabaseField(columnName = "categories")
    private String categoriesData;

    @DatabaseField(columnName = "encrypted")
    private boolean encrypted = false;

    @DatabaseField(columnName = "minAge")
    private String minAge = "3";

    @DatabaseField(columnName = "genreId")
    private Integer genreId = -1;

    /**
     * Set only by newFakeSerial; it is not a column.
     */
    private boolean fake = false;

    private ArrayList<Episode> episodes = new ArrayList<Episode>();
    private ArrayList<Integer> categories = new ArrayList<Integer>();

    /**
     * Cache of the joined category names; setData resets it.
     */
    private String categoriesString = null;

    public Serial() {
        super();
    }

    public Serial(JSONObject data) throws JSONException {
        this.episodes = new ArrayList<Episode>();
        setData(data);
    }

    public static Serial newFakeSerial(String fakeId, ArrayList<Episode> items) {
        Serial serial = new Serial();
        serial.id = fakeId;
        serial.fake = true;

        // The given list becomes the serial's list without copying, and each episode is pointed at
        // this serial.
        if (items != null) {
            serial.episodes = items;
            for (Episode ep : items) {
                ep.setSerialForcibly(serial);
            }
        }

        return serial;
    }

    @Override
    public Serial setData(JSONObject data) throws JSONException {
        super.setData(data);
        // Cleared so that category names are rebuilt from the new data.
        categoriesString = null;
        if (data.has("studio_id"))
            this.studioId = data.getInt("studio_id");
        if (data.has("subscribed"))
            this.subscribed = data.getBoolean("subscribed");
        if (data.has("categories")) {
            // Clearing the parsed ids before calling getCategories makes it re-parse the new text.
            this.categoriesData = data.getString("categories");
            this.categories.clear();
            getCategories();
        }
        if (data.has("minAge"))
            this.minAge = data.getString("minAge");
        if (data.has("genre_id"))
            this.genreId = data.getInt("genre_id");

        // Without a "secure" key, the current value is kept.
        this.encrypted = data.optBoolean("secure", encrypted);

        return this;
    }

    public ArrayList<Episode> getEpisodes() {
        return this.episodes;
    }

    public String getMinAge() {
        return this.minAge;
    }

    public int getStudioId() {
        return this.studioId;
    }

    public Integer getGenreId() {
        return this.genreId;
    }

    public String getShareLink() {
        // Builds a relative link; id "42" and language "en" give "serial/show/42/?lang=en".
        return String.format("serial/show/%s/?lang=%s", this.id, ExActivity.getAppLang());
    }

    public void setSubscribed(boolean value) {
        this.subscribed = value;
    }

    public boolean isSubscribed() {
        return this.subscribed;
    }

    public boolean isFake() {
        return fake;
    }

    public boolean isEncrypted() {
        return this.encrypted;
    }

    public void setEpisodes(ArrayList<Episode> episodes) {
        this.episodes = episodes;
    }

    public void sortEpisodes() {
        Collections.sort(episodes, episodesComparer);
    }

    private static final Comparator<Episode> episodesLastUpdatedComparer = new Comparator<Episode>() {
        @Override
        public int compare(Episode episode1, Episode episode2) {
            // Ascending by update date, so the oldest comes first.
            return episode1.getDateUpdated().compareTo(episode2.getDateUpdated());
        }
    };

    public void sortEpisodesByUpdate() {
        Collections.sort(episodes, episodesLastUpdatedComparer);
    }

    public void addEpisode(Episode episode) {
        // The episode also gets a back-reference to this serial.
        this.episodes.add(episode);
        episode.setSerial(this);
    }

    public Episode getEpisode(String id) {
        if (this.episodes != null) {
            for (Episode episode : episodes) {
                if (episode.getId().equals(id))
                    return episode;
            }
        }
        return null;
    }

    public Boolean hasUnreadEpisodes() {
        if (this.episodes == null)
            return false;

        for (Episode ep : this.episodes) {
            if (ep.isRead() == false && ep.getStatus() == NarrMedia.Status.Published)
                return true;
        }

        return false;
    }

    public void markEpisodesAsRead() {
        if (this.episodes == null)
            return;

        for (Episode ep : this.episodes) {
            if (ep.isRead() == false && ep.getStatus() == NarrMedia.Status.Published)
                ep.markAsRead();
        }
    }

    public Boolean hasDownloadedEpisodes() {
        if (this.episodes == null)
            return false;

        for (Episode ep : this.episodes) {
            if (ep.episodeExist())
                return true;
        }

        return false;
    }

    public Long getLastPublishedEpisodeDate() {
        // Relies on the list order, such as the order after sortEpisodes. It walks back from the
        // end past ComingSoon episodes, with i and last stepping together. Statuses Published,
        // Published, ComingSoon stop at index 1 and return that episode's publish date. When every
        // episode is ComingSoon, last reaches -1 and 0 is returned, as it is for an empty list.
        if (this.episodes.size() > 0) {
            int last = this.episodes.size() - 1;
            for (int i = last; i >= 0; i--, last--) {
                if (this.episodes.get(last).getStatus() == NarrMedia.Status.ComingSoon)
                    continue;
                else
                    break;
            }
            if (last >= 0) {
                return this.episodes.get(last).getDatePublish();
            }
        }
        return 0l;
    }

    public Episode getFirstUnreadEpisode() {
        Episode selected = null;

        if (this.episodes == null || this.episodes.size() == 0)
            return selected;

        int number = Integer.MAX_VALUE;
        for (Episode ep : this.episodes) {
            // Finds the lowest-numbered unread episode regardless of season or status. Unread
            // numbers 5, 2 and 7 give 2, and ties keep the earlier episode.
            if (ep.isRead() == false && ep.getEpisodeNumber() < number) {
                selected = ep;
                number = selected.getEpisodeNumber();
            }
        }

        return selected;
    }

    public ArrayList<Integer> getCategories() {
        // Parsed only once. The ids are the keys of a JSON object converted with getInt, so
        // {"3":"a","7":"b"} gives 3 and 7 in the order names() returns. Text of two characters or
        // fewer, such as "{}", is skipped. A failure is logged, and the ids added so far are kept.
        if (this.categories.size() == 0 && categoriesData != null) {
            try {
                if (categoriesData.length() > 2) {
                    JSONObject cats = new JSONObject(categoriesData);
                    JSONArray catsId = cats.names();
                    for (int i = 0; i < catsId.length(); i++) {
                        this.categories.add(catsId.getInt(i));
                    }
                }
            } catch (Exception ignored) {
                Log.e("NARR8", categoriesData, ignored);
            }
        }
        return this.categories;
    }

    public String getCategoriesString() {
        // Built only once CatalogData has categories; before that, null is returned and the next
        // call retries. Ids without an entry in categoriesMap are left out of the names.
        if (this.categoriesString == null && CatalogData.categories.size() > 0) {
            getCategories();
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < this.categories.size(); i++) {
                Integer cat = this.categories.get(i);
                Category category = CatalogData.categoriesMap.get(cat);
                if (category != null) {
                    sb.append(category.getName());
                    if (i != this.categories.size() - 1)
                        sb.append(", ");
                }
            }
            this.categoriesString = sb.toString();
        }
        return this.categoriesString;
    }

    @Override
    public boolean includedInCategory(Integer categoryId) {
        return getCategories().contains(categoryId);
    }

    @Override
    public boolean includedInCategory(Category category) {
        return includedInCategory(category.getId());
    }

    public void removeEpisode(Episode episode) {
        if (episodes != null) {
            // Matches by id rather than identity, removes only the first match, and leaves the
            // episode's serial reference unchanged.
            for (int i = 0; i < episodes.size(); i++) {
                Episode ep = episodes.get(i);

                if (ep.getId().equals(episode.getId())) {
                    episodes.remove(i);
                    return;
                }
            }
        }
    }

    @Override
    public String toString() {
        // Fake serials print as their id with the episode count, such as "f1 {3}"; other serials
        // print their name.
        return fake ? String.format("%s {%s}", id, episodes != null ? episodes.size() : null) : super.toString();
    }

    @Override
    public String getShareType() {
        return TYPE;
    }
}
