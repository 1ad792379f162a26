/*
 * Sends analytics events to the DevToDev SDK under readable names. init takes credentials from app
 * settings or string resources, fills STAT_ACTIONS by reflection with the names of the integer
 * constants of StatActions and StatActionsVirality, then starts the SDK. The onEvent overloads
 * flatten their input into a list of strings and funnel into onEvent(int, List), which looks up
 * the event name and sends a custom event. Ids looked up before init, or not declared as
 * constants, get UNKNOWN_ names. Every SDK call logs and swallows its exceptions.
 */
package me.narr8.statistic;

import android.content.Context;
import android.text.TextUtils;

import com.devtodev.core.DevToDev;
import com.devtodev.core.data.consts.EndSessionEvent;
import com.devtodev.core.data.consts.StartSessionEvent;
import com.devtodev.core.data.metrics.aggregated.events.CustomEventParams;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import me.narr8.android.dev.R;
import me.narr8.extended.classes.ExActivity;
import me.narr8.utils.Log;

import org.json.JSONObject;

public class Dev2Dev {

    final private static String TAG = "NARR8_D2D";

    final private static String PREF_APP_ID = "d2d_app_id";
    final private static String PREF_SECRET = "d2d_secret";

    /**
     * Maps action ids to the public field names that declare them; filled by init and extended by
     * getStatAction with placeholder names.
     */
    final private static Map<Integer, String> STAT_ACTIONS = new HashMap<Integer, String>();

    public static void init(final Context context,
                            Narr8Stat.OnInitListener onInitListener) {
        String dev2devId = ExActivity.getAppSettingValue(PREF_APP_ID);
        String secret = ExActivity.getAppSettingValue(PREF_SECRET);

        // If either value is missing, both come from string resources, so the id and secret always
        // come from the same source.
        if (TextUtils.isEmpty(dev2devId) || TextUtils.isEmpty(secret)) {
            dev2devId = context.getString(R.string.dev2dev_app_id);
            secret = context.getString(R.string.dev2dev_secret);
        }
        init(context, dev2devId, secret, onInitListener);
    }

    private static void init(final Context context, String dev2devId,
                             String secret, final Narr8Stat.OnInitListener onInitListener) {
        try {
            // The name map is built before the SDK starts; an exception in either step is logged
            // and onInitListener is then not called.
            mapStatActions();
            DevToDev.init(context, dev2devId, secret);

            if (onInitListener != null) {
                onInitListener.onComplete();
            }
        } catch (Exception e) {
            Log.e(TAG, "Error: ", e);
        }
    }

    private static void mapStatActions() {
        mapStatActionsFrom(StatActions.class);
        mapStatActionsFrom(StatActionsVirality.class);
    }

    private static void mapStatActionsFrom(Class<?> clazz) {
        Object obj = null;
        try {
            // Needs an accessible no-argument constructor; otherwise the whole class is skipped.
            obj = clazz.newInstance();
        } catch (InstantiationException e1) {
            Log.e(TAG, "Error: ", e1);
            return;
        } catch (IllegalAccessException e1) {
            Log.e(TAG, "Error: ", e1);
            return;
        }

        // Only public fields, inherited ones included, are read; non-Integer values are ignored,
        // and an id already mapped is overwritten, so a StatActionsVirality name wins over a
        // StatActions one with the same value.
        Field[] fields = clazz.getFields();
        for (Field f : fields) {
            try {
                String name = f.getName();
                Object value = f.get(obj);
                if (value instanceof Integer) {
                    STAT_ACTIONS.put((Integer) value, name);
                }
            } catch (Exception e) {
                Log.e(TAG, "Error: ", e);
            }
        }
    }

    private static String getStatAction(int id) {
        String ret = STAT_ACTIONS.get(id);
        // Unknown ids get a name such as UNKNOWN_42, which is cached so later lookups return the
        // same string.
        if (TextUtils.isEmpty(ret)) {
            ret = "UNKNOWN_" + id;
            STAT_ACTIONS.put(id, ret);
        }
        return ret;
    }

    public static void onStart() {
        try {
            DevToDev.startSession(StartSessionEvent.New);
        } catch (Exception e) {
            Log.e(TAG, "Error: ", e);
        }
    }

    public static void onStop() {
        try {
            DevToDev.endSession(EndSessionEvent.Closed);
        } catch (Exception e) {
            Log.e(TAG, "Error: ", e);
        }
    }

    public static void onCustomEvent(String pEventName,
                                     CustomEventParams params) {
        try {
            DevToDev.customEvent(pEventName, params);
            Log.d(TAG, String.format("D2D Evenet %s; %d params", pEventName,
                    params.getParamsCount()));
        } catch (Exception e) {
            Log.e(TAG, "Error: ", e);
        }
    }

    /**
     * Every non-empty string goes under the same parameter key "string"; empty strings are
     * skipped, and a null list sends the event with no parameters.
     */
    public static void onEvent(int eventId, List<String> params) {
        try {
            String event = getStatAction(eventId);
            CustomEventParams ps = new CustomEventParams();
            if (params != null) {
                for (String s : params) {
                    if (s.length() > 0) {
                        ps.putString("string", s);
                    }
                }
            }
            onCustomEvent(event, ps);
        } catch (Exception e) {
            Log.e(TAG, "Error: ", e);
        }
    }

    public static void onEvent(int eventId, String... params) {
        // Calling onEvent(id) with no extra arguments passes an empty array; the empty list is
        // only used for an explicit null array.
        List<String> list = Collections.emptyList();
        if (params != null) {
            list = Arrays.asList(params);
        }
        onEvent(eventId, list);
    }

    public static void onEvent(int eventId, String[] paramId, Object[] data) {
        List<String> params = new ArrayList<String>();
        // Flattens into name, value, name, value; entries beyond the shorter array are dropped, so
        // {"a","b"} with {1} gives [a, 1].
        for (int i = 0; i < Math.min(paramId.length, data.length); ++i) {
            params.add(paramId[i]);
            params.add(String.valueOf(data[i]));
        }
        onEvent(eventId, params);
    }

    public static void onEvent(int eventId, Map<String, Object> data) {
        List<String> params = new ArrayList<String>();
        // Parameter order follows the map's iteration order.
        for (Map.Entry<String, Object> entry : data.entrySet()) {
            params.add(entry.getKey());
            params.add(String.valueOf(entry.getValue()));
        }
        onEvent(eventId, params);
    }

    public static void onEvent(int eventId, JSONObject data) {
        if (data == null || data.length() == 0) {
            onEvent(eventId);
        } else {
            List<String> keys = new ArrayList<String>();
            for (Iterator<?> it = data.keys(); it.hasNext(); ) {
                Object key = it.next();
                // The time key is left out and the rest sorted, so {time:5, b:2, a:1} becomes [a,
                // 1, b, 2] whatever the object's key order; the LinkedHashMap keeps that sorted
                // order.
                if (!"time".equals(key)) {
                    keys.add(String.valueOf(key));
                }
            }
            Collections.sort(keys);
            Map<String, Object> params = new LinkedHashMap<String, Object>();
            for (String key : keys) {
                params.put(key, data.opt(key));
            }
            onEvent(eventId, params);
        }
    }
}
