/*
 * Catalog entry for a partner application. It adds a URL, a URL scheme and a game id to the shared
 * fields that NarrMedia.setData reads.
 */
package me.narr8.models;

import com.j256.ormlite.field.DatabaseField;

import org.json.JSONException;
import org.json.JSONObject;

public class PartnersApp extends NarrMedia {

    @DatabaseField(columnName = "url")
    private String url;

    @DatabaseField(columnName = "scheme")
    private String scheme;

    @DatabaseField(columnName = "gameId")
    private String gameId;

    /**
     * Persisted but never read from JSON; it stays null until setAppInstalled is called.
     */
    @DatabaseField(columnName = "appInstalled")
    private Boolean appInstalled;

    public PartnersApp() {
        super();
    }

    public PartnersApp(JSONObject data) throws JSONException {
        setData(data);
    }

    @Override
    public PartnersApp setData(JSONObject data) throws JSONException {
        // Base fields are read first, then the three partner keys, each only when present.
        super.setData(data);
        if (data.has("url"))
            this.url = data.getString("url");
        if (data.has("scheme"))
            this.scheme = data.getString("scheme");
        if (data.has("gameId"))
            this.gameId = data.getString("gameId");
        return this;
    }

    public String getUrl() {
        return url;
    }

    public String getScheme() {
        return scheme;
    }

    public String getGameId() {
        return gameId;
    }

    public Boolean getAppInstalled() {
        return this.appInstalled;
    }

    public void setAppInstalled(Boolean appInstalled) {
        this.appInstalled = appInstalled;
    }

}
