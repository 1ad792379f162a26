/*
 * One shelf on screen: its title is looked up in ExActivity.SETTINGS by the setting's name key,
 * with an empty string when the key is missing, and its items come from the setting.
 */
package me.narr8.adapters.shelf;

import java.util.ArrayList;

import me.narr8.extended.classes.ExActivity;
import me.narr8.models.NarrMedia;

public class ShelfItem {
    private String title = null;

    public ShelfItem(ShelfSetting setting) {
        this.title = ExActivity.SETTINGS.optString(setting.getNameKey(),"");
        this.setting = setting;
    }

    private ArrayList<NarrMedia> items;
    private ShelfSetting setting;

    public ArrayList<NarrMedia> getItems() {
        // Session shelves keep the first non-empty list for the life of this object; an empty or
        // null result is fetched again on the next call. Other modes fetch on every call.
        if (this.setting.getStoreMode() == ShelfEnums.StoreMode.Session) {
            if ( this.items == null || this.items.size() == 0) {
                this.items = this.setting.getItems();
            }
            return this.items;
        }
        return this.setting.getItems();
    }

    public String getTitle() {
        return this.title;
    }

    public Boolean isForAuthorized() {
        return this.setting.getAuthorized();
    }


}
