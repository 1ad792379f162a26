/*
 * Parses a JSON array of shelf settings and builds one ShelfItem for each setting. Only the
 * shelves that fit the current authorisation state are exposed through count, position lookup and
 * getItems. getView returns null, so it serves as a data source rather than producing rows itself.
 * An MD5 of the array's text is kept so callers can tell whether a new settings array is the same.
 */
package me.narr8.adapters.shelf;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;

import me.narr8.extended.classes.ExActivity;
import me.narr8.utils.Log;
import me.narr8.utils.Utils;

import org.json.JSONArray;

public class ShelfAdapterWrapper extends BaseAdapter {
    public ShelfAdapterWrapper(JSONArray shelfsData) {
        shelfsSetting.clear();
        // An entry that fails to parse is logged and skipped; the other entries are still loaded.
        for(int i=0; i<shelfsData.length(); i++) {
            try {
                ShelfSetting setting = new ShelfSetting(shelfsData.getJSONObject(i));
                shelfsSetting.add(setting);
            } catch (Exception e) {
                Log.e("NARR8", e.getMessage(), e);
            }
        }
        // The signature covers the array's full serialized text, so any change in content or order
        // makes equals return false.
        this.settingSignature = Utils.MD5forString(shelfsData.toString());
        this.initShelfs();
    }

    private ArrayList<ShelfSetting> shelfsSetting = new ArrayList<ShelfSetting>();
    private ArrayList<ShelfItem> shelfs = new ArrayList<ShelfItem>();

    private void initShelfs() {
        this.shelfs.clear();
        for(ShelfSetting setting : this.shelfsSetting)
            this.shelfs.add(new ShelfItem(setting));
    }


    private boolean isForCurrentUser(ShelfItem shelf) {
        // A null flag means the shelf is shown to everyone; otherwise the flag must match the
        // global ExActivity.AUTHORIZED.
        return shelf.isForAuthorized() == null || ExActivity.AUTHORIZED == shelf.isForAuthorized().booleanValue();
    }

    private String settingSignature = null;
    /**
     * This overload takes a JSONArray, so it does not override Object.equals.
     */
    public boolean equals(JSONArray settings) {
        return Utils.MD5forString(settings.toString()).equals(this.settingSignature );
    }

    @Override
    public int getCount() {
        int count = 0;
        for (ShelfItem shelf : shelfs)
            if (isForCurrentUser(shelf))
                count++;
        return count;
    }

    @Override
    public ShelfItem getItem(int pos) {
        // Positions count only visible shelves; for shelves A (visible), B (hidden) and C
        // (visible), pos 1 returns C. A position out of range returns null. Visibility is
        // re-checked on every call, so a change to AUTHORIZED shifts the positions.
        int i = 0;
        for (ShelfItem shelf : shelfs) {
            if (!isForCurrentUser(shelf))
                continue;
            if (pos == i)
                return shelf;
            i++;
        }
        return null;
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        return null;
    }

    @Override
    public void notifyDataSetChanged() {
        // Rebuilds every ShelfItem, which re-reads titles and drops the item lists that session
        // shelves had cached.
        initShelfs();
        super.notifyDataSetChanged();
    }

    public ArrayList<ShelfItem> getItems() {
        // Returns a new list on each call, so changing it does not affect the adapter.
        ArrayList<ShelfItem> arr = new ArrayList<ShelfItem>();
        for (ShelfItem shelf : shelfs)
            if (isForCurrentUser(shelf))
                arr.add(shelf);
        return arr;
    }
}
