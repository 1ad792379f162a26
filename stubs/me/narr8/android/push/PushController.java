/*
 * Stand-in for the push service client (the push library is not in the first commit and no
 * registry serves it; no push service is reached here). register hands out a registration id,
 * kept in the app's preferences so it stays the same across starts; before that it is "".
 * Amazon device messaging is not available here.
 */
package me.narr8.android.push;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public class PushController {
    private static final String PREFS = "push_stand_in";
    private static final String KEY_ID = "registration_id";
    private static final String KEY_SCHEME = "scheme";

    private PushController() {
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static synchronized void register(Context context, PushConfiguration configuration) {
        SharedPreferences prefs = prefs(context);
        SharedPreferences.Editor editor = prefs.edit();
        if (prefs.getString(KEY_ID, "").length() == 0)
            editor.putString(KEY_ID, UUID.randomUUID().toString().replace("-", ""));
        editor.putString(KEY_SCHEME, configuration.getScheme());
        editor.commit();
    }

    public static synchronized String getRegistrationId(Context context) {
        return prefs(context).getString(KEY_ID, "");
    }

    public static boolean isADMAvailable(Context context) {
        return false;
    }
}
