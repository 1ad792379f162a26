/*
 * Shared model for catalog items that are read from server JSON and persisted through ORMLite
 * columns. setData copies only the keys present in a JSON object, so it serves both for a first
 * load and for partial updates. Subclasses override setData, call it first, then read their own
 * keys. Raw JSON text for images, screenshots and purchase data is kept in columns, and the
 * getters re-parse it lazily into cached objects (screenshotList, iabInfo) that are not persisted.
 * Narr8IABInfo wraps one in-app purchase entry, and Status maps server status strings onto three
 * values.
 */
package me.narr8.models;

import com.j256.ormlite.field.DatabaseField;

import java.util.ArrayList;
import java.util.Comparator;

import me.narr8.extended.classes.ExActivity;
import me.narr8.utils.Constants;
import me.narr8.utils.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NarrMedia {

    /**
     * Orders items by ascending sort value. Both items need a non-null sort, because
     * Integer.compareTo is called on the left value and unboxes the right one.
     */
    public static Comparator<NarrMedia> narrSortIndexComparator = new Comparator<NarrMedia>() {

        public int compare(NarrMedia left, NarrMedia right) {
            return left.sort.compareTo(right.sort);
        }
    };

    public enum Status {
        Published,
        ComingSoon,
        Other;

        /**
         * Matching ignores case, so "COMINGSOON" gives ComingSoon. Any other string gives Other,
         * and null data throws.
         */
        public static Status getByString(String data) {
            return data.toLowerCase().equals("published") ? Published
                    : (data.toLowerCase().equals("comingsoon") ? ComingSoon : Other);
        }
    }

    /**
     * Holds the purchase details from one "iap" JSON object. Price and currency are fixed at
     * construction, while the display price and the active flag can be changed later.
     */
    public static class Narr8IABInfo {
        private double price = 0;
        private String customPrice = null;
        private String currency;
        private String sku;
        private String priceKey = null;
        private boolean active = false;

        private String payBundle;

        /**
         * Missing keys leave price at 0, currency null and active false. The SKU and the pay
         * bundle are set only when their keys exist, each as BUNDLE plus "." plus the value; for
         * example, suffix "ep1" gives BUNDLE + ".ep1". Otherwise they stay null.
         */
        public Narr8IABInfo(JSONObject iabData) {
            price = iabData.optDouble("price", price);
            currency = iabData.optString("currency", currency);
            active = iabData.optBoolean("active", false);
            if (iabData.has("suffix"))
                sku = String.format("%s.%s", Constants.BUNDLE, iabData.optString("suffix", ""));
            if (iabData.has("pay_bundle"))
                payBundle = String.format("%s.%s", Constants.BUNDLE, iabData.optString("pay_bundle", ""));
            priceKey = null;
        }

        public double getPrice() {
            return price;
        }

        public String getCurrency() {
            return currency;
        }

        public String getSku() {
            // On the Amazon target the pay bundle is returned instead of the SKU; either one can
            // be null when its key was absent from the JSON.
            return Constants.Target.AMAZON.isCurrentTarget() ? payBundle : sku;
        }

        public String getPriceString() {
            // A price set through setCustomPrice wins. Otherwise the price is formatted to two
            // decimals in the default locale, so 1.5 and "USD" give "1.50 USD".
            return customPrice != null ? customPrice : String.format("%.2f %s", price, currency);
        }

        public void setCustomPrice(String value) {
            customPrice = value;
        }

        public String getPriceKey() {
            // Built once and cached; "USD" and 0.99 give "USD0.99". The cache stays valid because
            // price and currency change only in the constructor.
            if (priceKey == null)
                priceKey = currency + price;
            return priceKey;
        }

        public boolean isActive() {
            return active;
        }

        public void setActive(boolean value) {
            active = value;
        }
    }

    private static final String TAG = "NARR8";

    @DatabaseField(columnName = "id", index = true)
    protected String id;

    @DatabaseField(columnName = "name")
    protected String name;

    @DatabaseField(columnName = "desc")
    protected String description;

    @DatabaseField(columnName = "coverURL")
    protected String coverURL;

    @DatabaseField(columnName = "coverSquareURL")
    protected String coverSquareURL;

    @DatabaseField(columnName = "coverSocialURL")
    protected String coverSocialURL;

    @DatabaseField(columnName = "video")
    protected String video;

    /**
     * Raw JSON array text of the screenshots; getScreenshotList parses it into the unpersisted
     * screenshotList cache, where null means not parsed yet.
     */
    @DatabaseField(columnName = "screens")
    public String screenshotListData;

    @DatabaseField(columnName = "status", unknownEnumName = "Published")
    protected Status status = Status.Published;

    @DatabaseField(columnName = "rating")
    protected Float rating = .0f;

    @DatabaseField(columnName = "rated")
    protected Integer rated = 0;

    @DatabaseField(columnName = "userRating")
    protected Integer userRating = 0;

    @DatabaseField(columnName = "dateCreated")
    protected long dateCreated;

    @DatabaseField(columnName = "dateUpdated")
    protected long dateUpdated;

    @DatabaseField(columnName = "sort")
    protected Integer sort;

    /**
     * Raw JSON text of the purchase object, persisted so that getIabInfo can rebuild iabInfo after
     * a database load.
     */
    @DatabaseField(columnName = "iabData")
    protected String iabData = null;

    protected ArrayList<String> screenshotList = null;

    private Narr8IABInfo iabInfo = null;

    public static interface IGetUserObject<E> {
        public E getUserObject(String sku);
    }

    /**
     * Not persisted. getSearchIndex fills it from name, and setData resets it so that a renamed
     * item gets a fresh index.
     */
    protected String searchIndex;

    /**
     * Raw JSON text of each image map keyed by quality, kept so that the quality-specific cover
     * getters can look up other sizes.
     */
    @DatabaseField(columnName = "images")
    protected String images;
    @DatabaseField(columnName = "imagesSocial")
    protected String imagesSocial;
    @DatabaseField(columnName = "imagesSquare")
    protected String imagesSquare;

    public NarrMedia() {
    }

    public NarrMedia(JSONObject data) throws JSONException {
        setData(data);
    }

    /**
     * With useGetSet, ORMLite reads this primary key through getDbId, which returns id, so the
     * stored key equals id.
     */
    @DatabaseField(columnName = "dbId", id = true, useGetSet = true)
    protected String dbId;

    public String getDbId() {
        return id;
    }

    public void setDbId(String dbId) {
        this.dbId = dbId;
    }

    public NarrMedia setData(JSONObject data) throws JSONException {
        // searchIndex is cleared first so that it is rebuilt from whatever name ends up set. Each
        // key below overwrites its field only when present, so absent keys keep their earlier
        // values.
        searchIndex = null;
        if (data.has("id"))
            this.id = data.getString("id");
        if (data.has("name"))
            this.name = data.getString("name");
        if (data.has("description"))
            this.description = data.getString("description");
        if (data.has("video"))
            this.video = data.getString("video");
        if (data.has("user_rating"))
            this.userRating = data.getInt("user_rating");
        if (data.has("rating"))
            this.rating = (float) data.getDouble("rating");
        if (data.has("rated"))
            this.rated = data.getInt("rated");
        if (data.has("updated"))
            this.dateUpdated = data.getLong("updated");
        if (data.has("created"))
            this.dateCreated = data.getLong("created");
        if (data.has("sort"))
            this.sort = data.getInt("sort");

        if (data.has("image")) {
            // The whole image map is kept as text for getCoverURL(quality). The cover URL takes
            // the preferred quality, falls back to the default quality, and stays unchanged if
            // neither key exists.
            this.images = data.getString("image");
            JSONObject images = data.getJSONObject("image");
            if (images.has(ExActivity.IMAGE_QUALITY))
                this.coverURL = images.getString(ExActivity.IMAGE_QUALITY);
            else if (images.has(ExActivity.IMAGE_QUALITY_DEFAULT))
                this.coverURL = images.getString(ExActivity.IMAGE_QUALITY_DEFAULT);
        }
        if (data.has("imageSquare")) {
            this.imagesSquare = data.getString("imageSquare");
            JSONObject imagesSquare = data.getJSONObject("imageSquare");
            // Square covers prefer the "retina" entry before the two quality keys.
            if (imagesSquare.has("retina"))
                this.coverSquareURL = imagesSquare.getString("retina");
            else if (imagesSquare.has(ExActivity.IMAGE_QUALITY))
                this.coverSquareURL = imagesSquare.getString(ExActivity.IMAGE_QUALITY);
            else if (imagesSquare.has(ExActivity.IMAGE_QUALITY_DEFAULT))
                this.coverSquareURL = imagesSquare.getString(ExActivity.IMAGE_QUALITY_DEFAULT);
        }
        if (data.has("imageSocial")) {
            this.imagesSocial = data.getString("imageSocial");
            JSONObject imagesSocial = data.getJSONObject("imageSocial");
            if (imagesSocial.has(ExActivity.IMAGE_QUALITY))
                this.coverSocialURL = imagesSocial.getString(ExActivity.IMAGE_QUALITY);
            else if (imagesSocial.has(ExActivity.IMAGE_QUALITY_DEFAULT))
                this.coverSocialURL = imagesSocial.getString(ExActivity.IMAGE_QUALITY_DEFAULT);
        }

        if (data.has("screenshots")) {
            // Dropping the cached list makes getScreenshotList re-parse the new data.
            screenshotList = null;
            screenshotListData = data.getString("screenshots");
        }
        if (data.has("status")) {
            status = Status.getByString(data.getString("status"));
        }
        if (data.has("iap")) {
            JSONObject iabData = null;
            // Purchase data may arrive as an array, of which only the first object is used, or as
            // a single object. An empty or malformed array is logged and leaves iabData null, so
            // the earlier purchase info is kept.
            if (data.get("iap") instanceof JSONArray) {
                try {
                    iabData = data.getJSONArray("iap").getJSONObject(0);
                } catch (Exception e) {
                    Log.e(TAG, e.getMessage(), e);
                }
            } else {
                iabData = data.getJSONObject("iap");
            }
            if (iabData != null) {
                // The persisted text and the parsed object are updated together so that they
                // agree.
                this.iabData = iabData.toString();
                iabInfo = new Narr8IABInfo(iabData);
            }
        }
        return this;
    }

    public String getId() {
        return this.id;
    }

    public String getName() {
        return this.name;
    }

    public String getDescription() {
        return this.description;
    }

    public String getCoverURL() {
        return this.coverURL;
    }

    public String getCoverURL(String quality) {
        // The stored map is re-parsed on each call. A null quality, a missing key, or any parse
        // failure (including when no map is stored) falls back to the preselected coverURL.
        if (quality != null) {
            try {
                JSONObject images = new JSONObject(this.images);
                if (images.has(quality))
                    return images.getString(quality);
            } catch (Exception ignored) {

            }
        }
        return this.coverURL;
    }

    public String getCoverSquareURL() {
        return this.coverSquareURL;
    }

    public String getCoverSquareURL(String quality) {
        if (quality != null) {
            try {
                JSONObject imagesSquare = new JSONObject(this.imagesSquare);
                if (imagesSquare.has(quality))
                    return imagesSquare.getString(quality);
            } catch (Exception ignored) {
            }
        }
        return this.coverSquareURL;
    }

    public String getCoverSocialURL() {
        return this.coverSocialURL;
    }

    public String getCoverSocialURL(String quality) {
        if (quality != null) {
            try {
                JSONObject imagesSocial = new JSONObject(this.imagesSocial);
                if (imagesSocial.has(quality))
                    return imagesSocial.getString(quality);
            } catch (Exception ignored) {
            }
        }
        return this.coverSocialURL;
    }

    public ArrayList<String> getScreenshotList() {
        // Parsed only once. Entries without "image" are skipped, and entries whose image lacks
        // "normal" are logged and skipped. If screenshotListData is null or not an array, the
        // cache stays null, null is returned, and the next call tries again.
        if (this.screenshotList == null) {
            try {
                JSONArray jsonScreenshotList = new JSONArray(screenshotListData);
                this.screenshotList = new ArrayList<String>();
                for (int i = 0; i < jsonScreenshotList.length(); ++i) {
                    try {
                        if (jsonScreenshotList.getJSONObject(i).has("image"))
                            screenshotList.add(jsonScreenshotList.getJSONObject(i).getJSONObject("image").getString("normal"));
                    } catch (Exception e) {
                        Log.e(TAG, "Error: ", e);
                    }
                }
            } catch (Exception exc) {

            }
        }
        return this.screenshotList;
    }

    public String getVideoUrl() {
        return this.video;
    }

    public Status getStatus() {
        return status;
    }

    public Float getRating() {
        return this.rating;
    }

    public Integer getRated() {
        return this.rated;
    }

    public Long getDateCreated() {
        return this.dateCreated;
    }

    public Long getDateUpdated() {
        return this.dateUpdated;
    }

    public String getSearchIndex() {
        // Filled lazily from name and lowercased on every call; a null name throws.
        if (this.searchIndex == null)
            this.searchIndex = name;
        searchIndex = searchIndex.toLowerCase();
        return this.searchIndex;
    }

    public void setRating(Float rating) {
        this.rating = rating;
    }

    public void setRated(Integer value) {
        this.rated = value;
    }

    public void setUserRating(Integer value) {
        this.userRating = value;
    }

    public Integer getUserRating() {
        return this.userRating;
    }

    public Integer getSort() {
        return sort;
    }

    public Narr8IABInfo getIabInfo() {
        // iabInfo is not a database column, so after a database load it is rebuilt from the stored
        // iabData text. A parse failure returns null, and the next call retries.
        if (iabInfo == null && iabData != null) {
            try {
                iabInfo = new Narr8IABInfo(new JSONObject(iabData));
            } catch (Exception e) {

            }
        }
        return iabInfo;
    }

    @Override
    public String toString() {
        return name;
    }

}
