/*
 * Holds the signed-in user's profile, which is stored as a database row and refreshed from server
 * JSON, together with the episodes, books and serials the user owns. setData merges whichever keys
 * are present, links owned items to the shared CatalogData objects and marks them purchased, saves
 * the row, and then tells every registered listener. The social flags and tokens stay as raw JSON
 * strings and are parsed only when first read. The purchase checks combine the owned-item maps
 * with each episode's own flags, so a package or serial counts as owned only when all of its
 * episodes do.
 */
package me.narr8.models;

import com.j256.ormlite.field.DatabaseField;

import java.util.ArrayList;
import java.util.HashMap;

import me.narr8.android.catalog.CatalogData;
import me.narr8.database.DBHelper;
import me.narr8.extended.classes.ExActivity;
import me.narr8.utils.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserModel {

    /**
     * Log tag used by every error and warning this class writes.
     */
    protected static final String TAG = "NARR8";

    /**
     * Update Interface definition
     */
    public interface OnUserUpdate {
        public void onUpdate(UserModel user);
    }

    /**
     * Defaults to an empty string so that the lastId comparison in setData never compares against
     * null.
     */
    @DatabaseField(columnName = "id", id = true)
    private String id = "";
    @DatabaseField(columnName = "name")
    private String name;
    @DatabaseField(columnName = "email")
    private String email;
    @DatabaseField(columnName = "role")
    private String role;
    @DatabaseField(columnName = "registred")
    private int registred;
    @DatabaseField(columnName = "balance")
    private int balance = 0;
    @DatabaseField(columnName = "image_small")
    private String image_small;
    @DatabaseField(columnName = "image_medium")
    private String image_medium;
    @DatabaseField(columnName = "image_large")
    private String image_large;

    /**
     * Raw JSON array text for the flags, stored in the database; socialFlags holds its parsed
     * form.
     */
    @DatabaseField(columnName = "socialFlags")
    private String socialFlagsData;

    @DatabaseField(columnName = "socialAccounts")
    private String socialAccounts;

    /**
     * Raw JSON object text for the tokens, stored in the database; getTokens turns it into the
     * tokens map.
     */
    @DatabaseField(columnName = "tokensData")
    private String tokensData;

    /**
     * Keyed by episode id; filled from the server "episodes" list or through addEpisode.
     */
    private HashMap<String, Episode> episodes;

    /**
     * Set to null whenever new token text arrives, which makes getTokens parse it again on the
     * next read.
     */
    private HashMap<String, String> tokens = new HashMap<String, String>();
    private HashMap<String, Serial> serials = new HashMap<String, Serial>();
    private HashMap<String, Episode> books = new HashMap<String, Episode>();

    /**
     * Null means the flags text has not been parsed yet; getSocialFlags fills it on first use.
     */
    private ArrayList<String> socialFlags = null;

    /**
     * A synthetic "fanBooks" serial that groups the user's owned books, so they can be shown like
     * the episodes of a serial.
     */
    private Serial myFanBooksFake = Serial.newFakeSerial("fanBooks", null);

    public UserModel() {
        episodes = new HashMap<String, Episode>();
        books = new HashMap<String, Episode>();
    }

    public UserModel(JSONObject data) throws JSONException {
        this();
        setData(data);
    }

    /**
     * Only the keys present in data are applied, so a partial update leaves the other fields as
     * they were.
     */
    public void setData(JSONObject data) throws JSONException {
        if (data.has("id"))
            id = data.getString("id");
        if (data.has("name"))
            name = data.getString("name");
        if (data.has("email"))
            email = data.getString("email");
        if (data.has("role"))
            role = data.getString("role");
        if (data.has("registred"))
            registred = data.getInt("registred");
        if (data.has("balance"))
            balance = data.getInt("balance");
        if (data.has("image")) {
            JSONObject image = data.getJSONObject("image");
            if (image.has("large"))
                image_large = image.getString("large");
            if (image.has("medium"))
                image_medium = image.getString("medium");
            if (image.has("small"))
                image_small = image.getString("small");
        }
        // A serial is kept only if the catalog already knows its id; a bad entry is logged and
        // skipped, and the rest of the list is still read.
        if (data.has("serials")) {
            serials.clear();
            JSONArray serialList = data.getJSONArray("serials");
            for (int i = 0; i < serialList.length(); ++i) {
                try {
                    JSONObject serialData = serialList.getJSONObject(i);
                    String id = serialData.getString("id");
                    Serial serial = CatalogData.getSerialById(id);
                    if (serial != null) {
                        serial.setData(serialData);
                        serials.put(id, serial);
                    }
                }catch (Exception ex) {
                    Log.e(TAG, "Error: ", ex);
                }
            }
        }
        // In GOD_MODE the owned-episode list from the server is ignored, because
        // isEpisodePurchased treats everything as owned in that mode anyway.
        if (data.has("episodes")) {
            if (!ExActivity.GOD_MODE) {
                episodes.clear();
                // The catalog's ownership flags are cleared first, so episodes missing from this
                // list stop counting as purchased.
                CatalogData.clearEpisodesOwnershipFlag();
                JSONArray eps = data.getJSONArray("episodes");
                for (int i = 0; i < eps.length(); ++i) {
                    try {
                        JSONObject episodeData = eps.getJSONObject(i);
                        String id = episodeData.getString("id");
                        String serialId = episodeData.optString("serial_id", null);
                        Episode ep = CatalogData.getEpisodeByIds(id, serialId);
                        if (ep != null) {
                            ep.setPurchased(true);
                            if (ExActivity.GOD_MODE)
                                episodeData.remove("content");
                            ep.setData(episodeData);
                            episodes.put(id, ep);
                        }
                    } catch (Exception ex) {
                        Log.e(TAG, "Error: ", ex);
                    }
                }
            }
        }
        // The book map, the fan-books serial and the catalog book flags are all reset before the
        // list is rebuilt, so the three stay in step.
        if (data.has("books")) {
            books.clear();
            myFanBooksFake.getEpisodes().clear();
            CatalogData.clearBooksOwnershipFlag();
            JSONArray eps = data.getJSONArray("books");
            for (int i = 0 ; i< eps.length(); i++) {
                try {
                    JSONObject bookData = eps.getJSONObject(i);
                    String id = bookData.getString("id");
                    Episode book = CatalogData.getBookById("fanBooks", id);
                    if (book != null) {
                        book.setData(bookData);
                        book.setPurchased(true);
                        books.put(id, book);
                        // The serial is set before the book is added, so each book points back to
                        // the fan-books serial it is listed in.
                        book.setSerialForcibly(myFanBooksFake);
                        myFanBooksFake.addEpisode(book);
                    }
                } catch (Exception ex) {
                    Log.e(TAG, "Error: ", ex);
                }
            }
        }
        if (data.has("accounts")) {
            socialAccounts = data.getString("accounts");
        }
        if (data.has("flags")) {
            Log.w(TAG, "flags = " + data.getString("flags"));
            socialFlags = null;
            socialFlagsData = data.getString("flags");
        }
        if (data.has("tokens")) {
            tokensData = data.getString("tokens");
            tokens = null;
        }

        // The row is saved only when the incoming id equals the id from the previous call. The
        // first call for a new id only records it. For example, a first setData with id "a" stores
        // nothing, and a second call with "a" saves the row.
        if (lastId.equals(id))
            DBHelper.updateUser(this);
        else
            lastId = id;

        // Listeners run on every call, even when the row was not saved.
        notifyListeners(this);
    }

    /**
     * Its initializer runs before any constructor body, so it is already "" when the JSON
     * constructor calls setData.
     */
    private String lastId = "";

    public String getId() { return id; }

    public String getName() { return name; }

    public String getEmail() { return email; }

    public String getImage_small() { return image_small; }

    public String getImage_medium() { return image_medium; }

    public String getImage_large() { return image_large; }

    public String getRole() { return role; }

    public int getRegistred() { return registred; }

    public int getBalance() { return balance; }

    /**
     * The new balance is saved and announced right away, without waiting for a server update.
     */
    public void setBalance(int balance) {
        this.balance = balance;
        DBHelper.updateUser(this);
        notifyListeners(this);
    }

    /**
     * Returns an empty object when the stored text is null or is not valid JSON. A new object is
     * built on each call, so changes to it are not stored until setSocialAccounts is called.
     */
    public JSONObject getSocialAccounts() {
        JSONObject object;
        try {
            object = new JSONObject(socialAccounts);
        } catch(Exception ex) {
            object = new JSONObject();
        }
        return object;
    }

    public void setSocialAccounts(JSONObject accounts) {
        this.socialAccounts = accounts.toString();
        DBHelper.updateUser(this);
    }

    /**
     * Returns null only when both the map and the raw text are null. Only the vkontakte, facebook
     * and twitter keys are copied. If the text cannot be parsed, the map stays null, so the parse
     * is tried again on the next call.
     */
    public HashMap<String, String> getTokens() {
        if (tokens == null && tokensData != null)
            try {
                JSONObject tokens = new JSONObject(tokensData);
                this.tokens = new HashMap<String, String>();
                if (tokens.has("vkontakte"))
                    this.tokens.put("vkontakte", tokens.getString("vkontakte"));
                if (tokens.has("facebook"))
                    this.tokens.put("facebook", tokens.getString("facebook"));
                if (tokens.has("twitter"))
                    this.tokens.put("twitter", tokens.getString("twitter"));
            } catch (Exception ex) {}
        return tokens;
    }

    /**
     * The list is created before parsing starts. If the text is invalid, an empty or partial list
     * is cached and is not parsed again.
     */
    public ArrayList<String> getSocialFlags() {
        if (socialFlags == null && socialFlagsData != null)
            try {
                socialFlags = new ArrayList<String>();
                JSONArray flags = new JSONArray(socialFlagsData);
                for (int i = 0; i < flags.length(); ++i)
                    socialFlags.add(flags.getString(i));
            } catch (Exception ex) {}
        return socialFlags;
    }


    public HashMap<String, Episode> getEpisodes() { return episodes; }

    public HashMap<String, Episode> getBooks() { return books; }


    /**
     * Books are checked before episodes, so a book wins when both maps hold the same id.
     */
    public Episode getEpisode(String by_id) {
        return books.containsKey(by_id) ? books.get(by_id) : (episodes.containsKey(by_id) ? episodes.get(by_id) : null);
    }

    public HashMap<String, Serial> getSerials() { return serials; }

    /**
     * Returns false when no flags text has been stored.
     */
    public boolean isVIP() {
        return getSocialFlags() == null ? false : getSocialFlags().contains("vip");
    }

    /**
     * Adding an id that is already owned does nothing, so the stored episode is not replaced.
     */
    public void addEpisode(Episode ep) {
        if (!episodes.containsKey(ep.getId())) {
            ep.setPurchased(true);
            episodes.put(ep.getId(), ep);
        }
    }

    /**
     * Unlike addEpisode, this also adds the book to the fan-books serial.
     */
    public void addBook(Episode ep) {
        if (!books.containsKey(ep.getId())) {
            ep.setPurchased(true);
            books.put(ep.getId(), ep);
            myFanBooksFake.addEpisode(ep);
        }
    }

    /**
     * The purchased flag is cleared on the instance stored in books and written to the database.
     */
    public void removeBook(Episode ep) throws JSONException {
        Episode book = books.get(ep.getId());
        books.remove(ep.getId());
        book.setPurchased(false);
        myFanBooksFake.removeEpisode(book);
        DBHelper.updateEpisode(book);
    }

    /**
     * An episode counts as owned if it carries its own purchased flag, is free for this user, or
     * appears in either owned map.
     */
    public boolean isEpisodePurchased(Episode ep) {
        if (ExActivity.GOD_MODE)
            return true;
        return ep.isPurchased() || ep.isFreeForMe() || isEpisodePurchased(ep.getId());
    }

    /**
     * A package with no episodes counts as purchased.
     */
    public boolean isPackagePurchased(Package pack) {
        for (Episode ep : pack.getEpisodes())
            if (!isEpisodePurchased(ep))
                return false;
        return true;
    }

    public boolean isSerialPurchased(Serial serial) {
        for (Episode ep : serial.getEpisodes())
            if (!isEpisodePurchased(ep))
                return false;
        return true;
    }

    /**
     * Returns true if any catalog package with this SKU is fully owned; packages that share the
     * SKU are each checked.
     */
    public boolean isPackagePurchased(String sku) {
        for (Package pack : CatalogData.packagesMap.values())
            if (pack.getIabInfo().getSku().equals(sku) && isPackagePurchased(pack))
                return true;
        return false;
    }

    public boolean isEpisodePurchased(String id) {
        return episodes.containsKey(id) || books.containsKey(id);
    }

    /**
     * Update Listeners
     */
    public static void notifyListeners(UserModel user) {
        for (OnUserUpdate onUpdate : onUserUpdateListeners)
            onUpdate.onUpdate(user);
    }

    /**
     * Returns the live list, so callers register and remove listeners by changing it directly.
     */
    public static ArrayList<OnUserUpdate> getOnUserUpdateListeners() {
        return onUserUpdateListeners;
    }

    private static ArrayList<OnUserUpdate> onUserUpdateListeners = new ArrayList<OnUserUpdate>();
}
