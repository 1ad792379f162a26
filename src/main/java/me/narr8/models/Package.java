/*
 * Persisted "packs" row describing a bundle of episodes that belong to serials. The server sends
 * the episode ids as a JSON array. getEpisodeIds parses them lazily, and getEpisodes resolves them
 * against the episodes of every serial in CatalogData.serialsMap, so serials must be loaded before
 * resolution gives results. Both lists are caches that setData clears when new ids arrive.
 */
package me.narr8.models;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;

import me.narr8.android.catalog.CatalogData;
import me.narr8.utils.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@DatabaseTable(tableName = "packs")
public class Package extends NarrMedia {

    @DatabaseField(columnName = "episodeids")
    private String episodeIdsData;

    @DatabaseField(columnName = "discount")
    private Integer discount = 0;

    @DatabaseField(columnName = "shelf")
    private boolean shelf = true;

    @DatabaseField(columnName = "serialId")
    private String serialId;

    /**
     * Not persisted. Both lists are rebuilt from episodeIdsData, and an empty list means not built
     * yet.
     */
    private ArrayList<String> episodesIds = new ArrayList<String>();
    private ArrayList<Episode> episodes = new ArrayList<Episode>();

    public Package() {
        super();
    }

    public Package(JSONObject data) throws JSONException {
        setData(data);
    }

    @Override
    public Package setData(JSONObject data) throws JSONException {
        super.setData(data);
        // Clearing both caches before calling getEpisodes forces a fresh parse and lookup with the
        // new ids.
        if (data.has("episode_ids")) {
            this.episodeIdsData = data.getString("episode_ids");
            this.episodesIds.clear();

            this.episodes.clear();
            getEpisodes();
        }

        if (data.has("discount"))
            this.discount = data.getInt("discount");

        if (data.has("shelf"))
            this.shelf = data.getBoolean("shelf");

        if (data.has("serial_id"))
            this.serialId = data.getString("serial_id");

        return this;
    }

    public int getDiscount() {
        return this.discount;
    }

    public ArrayList<Episode> getEpisodes() {
        // An empty result is rebuilt on every call, so a package whose ids match no loaded episode
        // rescans all serials each time.
        if (episodes.size() == 0) {
            getEpisodeIds();

            HashMap<String, Episode> tmp = new HashMap<String, Episode>();

            for (Serial serial : CatalogData.serialsMap.values()) {
                Collection<Episode> eps = serial.getEpisodes();
                for (Episode ep : eps) {
                    if (episodesIds.contains(ep.getId()))
                        tmp.put(ep.getId(), ep);
                }
            }

            // Walking the ids rather than the map keeps the server order, so ids ["b","a"] give
            // episodes b then a. Ids with no matching episode are dropped.
            for (String id : episodesIds) {
                if (tmp.containsKey(id))
                    this.episodes.add(tmp.get(id));
            }
        }
        return this.episodes;
    }

    public ArrayList<String> getEpisodeIds() {
        if (episodesIds.size() == 0 && episodeIdsData != null) {
            try {
                // Text of two characters or fewer, such as "[]", is skipped without parsing. A
                // parse failure is logged, and the list keeps any ids added before it.
                if (episodeIdsData.length() > 2) {
                    JSONArray eps = new JSONArray(episodeIdsData);
                    for (int i = 0; i < eps.length(); i++) {
                        this.episodesIds.add(eps.getString(i));
                    }
                }
            } catch (Exception e) {
                Log.e("NARR8", episodeIdsData, e);
            }
        }
        return episodesIds;
    }

    public Episode getFirstUnreadEpisode() {
        Episode selected = null;

        // Reads the episodes field as it stands, without calling getEpisodes, so an unresolved
        // package returns null.
        if (this.episodes == null || this.episodes.size() == 0)
            return selected;

        int number = Integer.MAX_VALUE;
        // Picks the unread episode with the lowest number, whatever its status. Unread numbers 5,
        // 2 and 7 give 2, and on equal numbers the earlier episode wins.
        for (Episode ep : this.episodes) {
            if (ep.isRead() == false && ep.getEpisodeNumber() < number) {
                selected = ep;
                number = selected.getEpisodeNumber();
            }
        }

        return selected;
    }

    public Boolean hasUnreadEpisodes() {
        if (this.episodes == null)
            return false;

        for (Episode ep : this.episodes) {
            // Unlike getFirstUnreadEpisode, this counts only published episodes.
            if (ep.isRead() == false && ep.getStatus() == NarrMedia.Status.Published)
                return true;
        }

        return false;
    }

    public boolean showOnShelf() {
        return shelf;
    }

    public String getSerialId() {
        return serialId;
    }

    public Serial getSerial() {
        return this.serialId == null ? null : CatalogData.getSerialById(serialId);
    }

}
