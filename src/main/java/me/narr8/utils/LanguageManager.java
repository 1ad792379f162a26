/*
 * Tracks the app's interface language, limited to the codes in the Lang enum, and pushes it into
 * the resources of the most recently shown activity. The constructor restores the saved or device
 * language and applies it at once, so ExActivity.lastActivity must already be set. setAppLang
 * saves a new choice and posts each registered listener to the UI thread, but it does not call
 * updateConfiguration itself.
 */
package me.narr8.utils;

import android.content.res.Configuration;
import android.content.res.Resources;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import me.narr8.android.dev.R;
import me.narr8.extended.classes.ExActivity;

public class LanguageManager {
    private static final String PREF_APP_LANG = "appLanguage";
    private static final String TAG = "NARR8";
    private static final String DEFAULT_LANG = "en";

    /**
     * Filled once in the constructor from every Lang value, and every validity check reads this
     * set.
     */
    private final Set<String> langs = new HashSet<String>();
    /**
     * Run on the UI thread, in registration order, after each setAppLang that changes the
     * language; listeners are never removed.
     */
    private final List<Runnable> changeListeners = new ArrayList<Runnable>();

    private String appLang;

    public LanguageManager() {
        for(Lang lang : Lang.values()) {
            langs.add(lang.getValue());
        }

        restoreAppLang();
        updateConfiguration();
    }

    public void addChangeListener(Runnable action) {
        changeListeners.add(action);
    }

    /**
     * A non-empty saved setting wins even if it is not in langs. Otherwise the device language is
     * used if supported, so a device set to "fr" falls back to "en".
     */
    private void restoreAppLang() {
        String value = Utils.getSettingStringByKey(PREF_APP_LANG);
        if (!TextUtils.isEmpty(value)) {
            appLang = value;
        } else {
            value = Locale.getDefault().getLanguage();

            // appLang is still null at this point, so checkLang reduces to plain membership in
            // langs.
            if(checkLang(value)) {
                appLang = value;
            } else {
                appLang = DEFAULT_LANG;
            }
        }
    }

    public void updateConfiguration() {
        Resources res = ExActivity.lastActivity.getResources();
        DisplayMetrics dm = res.getDisplayMetrics();
        Configuration conf = res.getConfiguration();
        // Uses getAppLang rather than appLang, so the kids app types always get a Russian locale
        // whatever was chosen.
        conf.locale = new Locale(getAppLang());
        res.updateConfiguration(conf, dm);
    }

    /**
     * Returns true only for a supported code that differs from the current one, even if saving or
     * notifying then throws; appLang is assigned before saving and notifying, so listeners see the
     * new value.
     */
    public boolean setAppLang(String value) {
        boolean result = false;

        if (langs.contains(value) && !value.equals(appLang)) {
            result = true;
            appLang = value;

            try {
                Utils.setSettingStringByKey(PREF_APP_LANG, value);
                for(Runnable action : changeListeners) {
                    ExActivity.lastActivity.runOnUiThread(action);
                }
            } catch (Exception e) {
                Log.e(TAG, "Error: ", e);
            }
        }

        return result;
    }

    public boolean checkLang(String value) {
        boolean result = false;

        // Also false when value equals the current language, so this means "supported and
        // different", not just "supported".
        if (langs.contains(value) && !value.equals(appLang)) {
            result = true;
        }

        return result;
    }

    public String getAppLang() {
        return Constants.isCurrentAppType(Constants.AppType.KIDS_RIPOL, Constants.AppType.KIDS_DISNEY, Constants.AppType.KIDS_RIPOL_LISTEN) ? "ru" : appLang;
    }

    public boolean isValid(String lang) {
        return langs.contains(lang);
    }

    public enum Lang {
        EN("en", R.id.btn_lang_en),
        ES("es", R.id.btn_lang_es),
        KO("ko", R.id.btn_lang_ko),
        RU("ru", R.id.btn_lang_ru);

        private final String value;
        private final int buttonId;

        private Lang(String value, int tapId) {
            this.value = value;
            this.buttonId = tapId;
        }

        public int getId() {
            return buttonId;
        }

        public String getValue() {
            return value;
        }

        public static Lang getById(int id) {
            // Any id other than the three tested buttons, including an unknown id, maps to EN.
            return id == R.id.btn_lang_ko ? KO : id == R.id.btn_lang_es ? ES : id == R.id.btn_lang_ru ? RU : EN;
        }
    }
}
