/*
 * A stored user notification, built from server JSON, whose numeric type code picks how its data
 * payload is turned into localized text. Only typeId is saved in the database; the enum value is
 * rebuilt from it when first needed. toString reads the payload fields for each type, looks up
 * names through the current user, and returns an empty string whenever the text cannot be built.
 */
package me.narr8.models;

import android.text.format.DateFormat;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import me.narr8.android.dev.R;
import me.narr8.extended.classes.ExActivity;
import me.narr8.utils.IGetObjectController;
import me.narr8.utils.Log;
import me.narr8.utils.Utils;

import org.json.JSONException;
import org.json.JSONObject;

@DatabaseTable(tableName = "notifs")
public class UserNotify {

    /**
     * Each constant carries the numeric code the server sends; code 2 is not mapped.
     */
    public enum Type {
        DBONUS(1),
        NARRS_GET(3),
        NARRS_SPEND(4),
        FRIEND_REQUEST(5),
        FRIEND_SOCIAL(6),
        UNDEF(-1);


        /**
         * Codes with no match, such as 2 or 0, give UNDEF, which toString turns into empty text.
         */
        public static Type getByInt(int type) {
            for (Type t : values())
                if (t.type == type)
                    return t;
            return UNDEF;
        }

        private Type(int type) {
            this.type = type;
        }

        private int type;
    }

    @DatabaseField(columnName = "id", id = true)
    private String id;
    @DatabaseField(columnName = "typeId")
    private int typeId;
    @DatabaseField(columnName = "read")
    private boolean read;
    @DatabaseField(columnName = "time")
    private long time;
    @DatabaseField(columnName = "data")
    private String data;
    /**
     * Not a database column; it is filled by setData or, after loading from the database, worked
     * out from typeId by getType.
     */
    protected Type type = null;

    public UserNotify() { }

    public UserNotify(JSONObject json) throws JSONException {
        setData(json);
    }

    public UserNotify setData(JSONObject json) throws JSONException {
        if (json.has("id"))
            id = json.getString("id");
        if (json.has("type"))
            type = Type.getByInt(typeId = json.getInt("type"));
        if (json.has("read"))
            read = json.getBoolean("read");
        if (json.has("time"))
            time = json.getLong("time");
        // The payload must be a JSON object; it is kept as text and parsed again on each toString
        // call.
        if (json.has("data"))
            data = json.getJSONObject("data").toString();
        return this;
    }

    public String getId() {
        return id;
    }

    public boolean isRead() {
        return read;
    }

    public Type getType() {
        if (type == null)
            type = Type.getByInt(typeId);
        return type;
    }

    public long getTime() { return time; }

    public String getData() { return data; }

    @Override
    public String toString() {
        // Any missing key, unknown type or failed lookup lands in the catch and gives "". A null
        // payload also does, because an empty string is not valid JSON.
        String text = null;
        try {
            JSONObject data = new JSONObject(this.data == null ? "" : this.data);
            switch (getType()) {
                case DBONUS: {
                    String date = DateFormat.format(getStr(R.string.DAILYBONUS_DATE_FORMAT), Utils.getBonusDate(data.getString("date"))).toString();
                    text = getStr(R.string.NOTIF_DBONUS) + " " + date;
                } break;
                case NARRS_GET:
                    // The money value fills the format placeholder; for example, money 50 formats
                    // the NARRS_GET string with 50.
                    text = String.format(getStr(R.string.NOTIF_NARRS_GET), data.getInt("money"));
                    break;
                case NARRS_SPEND: {
                    int obj_type = data.getInt("object_type");
                    String obj_id = data.getString("object_id");
                    String localization = "", name = "";
                    // Type 1 uses the raw object id as the name, while types 2 and 3 look up the
                    // episode name among the user's owned items. Any other value leaves both
                    // strings empty, so the result is empty text.
                    switch (obj_type){
                        case 1:
                            localization = getStr(R.string.NOTIF_BOUGHT_CARD);
                            name = obj_id;
                            break;
                        case 2:
                            localization = getStr(R.string.NOTIF_BOUGHT_EP);
                            name = IGetObjectController.getInstance().getUser().getEpisode(obj_id).getName();
                            break;
                        case 3:
                            localization = getStr(R.string.NOTIF_BOUGHT_AUTOP);
                            name = IGetObjectController.getInstance().getUser().getEpisode(obj_id).getName();
                            break;
                    }
                    text = String.format(localization, name, data.getInt("money"));
                } break;
                case FRIEND_REQUEST:
                    text = String.format(getStr(R.string.NOTIF_FRIEND_REQUEST), data.getJSONObject("from").getString("name"));
                    break;
                case FRIEND_SOCIAL:
                    text = String.format(getStr(R.string.NOTIF_FRIEND_SOC), data.getJSONObject("friend").getString("name"), data.getString("provider"));
                    break;
                default:
                    throw new Exception("undefended notification type");
            }
        } catch (Exception ex) {
            Log.e("UserNotify", ex.getMessage());
            text = "";
        }
        return text;
    }

    /**
     * Depends on ExActivity.lastActivity being set when the text is built.
     */
    private String getStr(int strId) {
        return  ExActivity.lastActivity.getString(strId);
    }
}
