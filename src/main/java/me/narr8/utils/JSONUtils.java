/*
 * Edits org.json trees in place. It can set a field on the element with a matching id inside a
 * named array, or remove entries by key or by matching id. A null root object is ignored.
 */
package me.narr8.utils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JSONUtils {
    
    /**
     * With arrName null, argName is set on the root itself. Otherwise only the first array element
     * whose "id" equals findId is updated, and no match leaves the JSON unchanged. equals also
     * compares types, so an Integer 5 does not match a stored Long 5.
     */
    public static void setValue(JSONObject json, String arrName, Object findId, String argName, Object value) throws JSONException {
        if (json == null) {
            return;
        }
        if (arrName == null) {
            json.put(argName, value);
        } else {
            JSONArray jsonArray = json.getJSONArray(arrName);
            if (jsonArray != null) {
                for (int i = 0; i < jsonArray.length(); i ++ ) {
                    JSONObject jsonObject = jsonArray.getJSONObject(i);
                    Object obj = jsonObject.opt("id");
                    if (findId.equals(obj)) {
                        Log.w("NARR8", String.format("SET %s[%s] = %s", arrName, findId, value));
                        jsonObject.put(argName, value);
                        return;
                    }
                }
            }
        }
    }
    
    /**
     * With arrName null, idValue is the key removed from the root. Otherwise it names the field
     * compared in each array element, and the filtered copy replaces the array under arrName.
     */
    public static void removeItem(JSONObject json, String arrName, String idValue, Object findId) throws JSONException {
        if (json == null) {
            return;
        }
        if (arrName == null) {
            json.remove(idValue);
        } else {
            JSONArray jsonArray = json.getJSONArray(arrName);
            if (jsonArray != null) {
                jsonArray = removeItem(jsonArray, idValue, findId);
                json.put(arrName, jsonArray);
            }
        }
    }
    
    /**
     * Builds a new array that keeps every element whose idValue field differs from findId, so
     * every match is dropped, not just the first. findId must not be null, because equals is
     * called on it.
     */
    public static JSONArray removeItem(JSONArray jsonArray, String idValue, Object findId) throws JSONException {
        if (jsonArray == null) {
            return null;
        } else {
            JSONArray ret = new JSONArray();
            for (int i = 0; i < jsonArray.length(); i ++ ) {
                JSONObject result = jsonArray.getJSONObject(i);
                Object id= result.opt(idValue);
                if (!findId.equals(id)) {
                    ret.put(result);
                }
            }
            return ret;
        }
    }
    
}
