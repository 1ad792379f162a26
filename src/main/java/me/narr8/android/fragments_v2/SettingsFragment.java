/*
 * Builds the app settings screen: language buttons, three on/off options saved to the app-settings
 * preferences, a tutorial reset, and a cache-size readout with a clear-cache action. onViewCreated
 * runs initializeStartState first, which reads the stored values into the buttons and creates
 * pmSettings, then attaches click handlers and starts a CacheCalculator. Each toggle in onClick
 * flips the button and writes its new state straight back. Confirming the clear-cache dialog
 * deletes the cache directories, resets every episode's state, then starts a new CacheCalculator
 * so the size label shows the result.
 */
package me.narr8.android.fragments_v2;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;

import me.narr8.android.catalog.CatalogData;
import me.narr8.android.dev.R;
import me.narr8.android.fragment.GlobalMode;
import me.narr8.dialogs.DialogCustom;
import me.narr8.extended.classes.ExActivity;
import me.narr8.models.Episode;
import me.narr8.models.Serial;
import me.narr8.utils.FileUtils;
import me.narr8.utils.LanguageManager;
import me.narr8.utils.PreferenceManager;
import me.narr8.utils.Utils;
import me.narr8.utils.episodeManager.DownloadManager;
import me.narr8.utils.images.FileCache;

public class SettingsFragment extends ExFragment {
    /**
     * Created in initializeStartState; onClick writes through it, so that method must have run
     * before any toggle is clicked.
     */
    private PreferenceManager pmSettings;

    private DialogCustom clearCacheDialog;
    /**
     * An AsyncTask can execute only once, so a fresh instance is created each time the size is
     * recalculated.
     */
    private CacheCalculator cacheCalculator;

    @Override
    public GlobalMode getMode() {
        return GlobalMode.FRAGMENT_APP_SETTINGS;
    }

    @Override
    public int getMenuId() {
        return R.id.menu_btn_settings;
    }

    @Override
    public int getLayoutId() {
        return R.layout.dialog_settings;
    }

    @Override
    public String getTitleString(Context cx) {
        return cx.getString(R.string.APP_SETTINGS);
    }

    @Override
    public void onViewCreated(View v, Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);
        initializeStartState();
        initializeListeners(v, new int[]{
                R.id.btn_back,
                R.id.cache_clear,
                R.id.btn_wifiOnly,
                R.id.btn_openLastScene,
                R.id.btn_saveOnSDCard,
                R.id.btn_useTransitions,
                R.id.btn_repeat_tutorial
        }, this);

        // Only languages whose button is present in this layout get a listener; the rest are
        // skipped.
        for (LanguageManager.Lang lang : LanguageManager.Lang.values()) {
            View btn = v.findViewById(lang.getId());
            if (btn != null) {
                btn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String oldLang = ExActivity.getAppLang();
                        String lang = LanguageManager.Lang.getById(v.getId()).getValue();
                        // The new language is highlighted before it is applied; if setAppLang
                        // returns false, the highlight goes back to the language that was active
                        // before.
                        updateLanguageList(lang);
                        if (!ExActivity.languageManager.setAppLang(lang)) {
                            updateLanguageList(oldLang);
                        }
                    }
                });
            }
        }
        cacheCalculator = new CacheCalculator();
        cacheCalculator.execute();
    }

    public void initializeStartState() {
        Utils.fixBackgroundRepeat(findViewById(R.id.rl_wrapper));
        updateLanguageList(ExActivity.getAppLang());
        pmSettings = new PreferenceManager(ExActivity.lastActivity, PreferenceManager.APP_SETTINGS);
        boolean flWifiOnly = pmSettings.getBoolean(DownloadManager.PREF_WIFI_ONLY);
        // When no value is stored, lastScene counts as on and useTransitions as off; the wifi-only
        // flag uses the one-argument getter instead.
        boolean flLastScene = pmSettings.getBoolean("lastScene", true);
        boolean flTransitions = pmSettings.getBoolean("useTransitions", false);

        setSelected(R.id.btn_wifiOnly, flWifiOnly);
        setSelected(R.id.btn_openLastScene, flLastScene);
        setSelected(R.id.btn_useTransitions, flTransitions);

        // The SD-card option and its separator are hidden, although the button's id is still in
        // the listener list above.
        setVisibility(R.id.btn_saveOnSDCard, View.GONE);
        setVisibility(R.id.btn_saveOnSDCard_sep, View.GONE);
    }

    /**
     * Does nothing when the layout lacks the view, so optional buttons cannot cause a crash.
     */
    private void setSelected(int id, boolean selected) {
        if (findViewById(id) != null) {
            findViewById(id).setSelected(selected);
        }
    }

    private void setVisibility(int id, int visibility) {
        if (findViewById(id) != null) {
            findViewById(id).setVisibility(visibility);
        }
    }

    /**
     * Selects only the button whose language value equals lang and clears all the others; if lang
     * matches none, no button stays selected.
     */
    protected void updateLanguageList(String lang) {
        for (LanguageManager.Lang item : LanguageManager.Lang.values()) {
            if (findViewById(item.getId()) != null) {
                findViewById(item.getId()).setSelected(item.getValue().equals(lang));
            }
        }
    }

    @Override
    public void onClick(View v) {
        final int id = v.getId();
        if (id == R.id.btn_back) {
            ExActivity.lastActivity.onBackPressed();
        } else if (id == R.id.cache_clear) {
            clearCache();
        } else if (id == R.id.btn_wifiOnly) {
            // The flipped selection is the value saved, so the button and the stored preference
            // always agree after a click.
            v.setSelected(!v.isSelected());
            pmSettings.setValue(DownloadManager.PREF_WIFI_ONLY, v.isSelected());

        } else if (id == R.id.btn_useTransitions) {
            v.setSelected(!v.isSelected());
            pmSettings.setValue("useTransitions", v.isSelected());

        } else if (id == R.id.btn_openLastScene) {
            v.setSelected(!v.isSelected());
            pmSettings.setValue("lastScene", v.isSelected());
        } else if (id == R.id.btn_repeat_tutorial) {
            // Sets the tutorial flag back on so the tutorial plays again; the toast only confirms
            // this.
            Utils.setSettingByKey("tutorial", true);
            Toast.makeText(ExActivity.lastActivity, getString(R.string.REPEATING_TUTORIAL), Toast.LENGTH_SHORT).show();
        }
        // Reached for every id, including those handled above, so the base class also sees every
        // click.
        super.onClick(v);
    }

    /**
     * Runs on the UI thread from the dialog's OK handler. After the serials and imgCache folders
     * are removed, each episode recomputes its state with setUpState and reports it, so the UI no
     * longer shows deleted content as present. Regular serial episodes also close their zip files;
     * fan-book episodes do not.
     */
    protected void deleteFilesAndDirs() {
        File serials = new File(FileCache.PATH, "serials");
        if (serials.exists()) {
            FileUtils.deleteDirectory(serials);
        }

        File images = new File(FileCache.PATH, "imgCache");
        if (images.exists()) {
            FileUtils.deleteDirectory(images);
        }

        for (Serial serial : CatalogData.serialsMap.values()) {
            ArrayList<Episode> episodes = serial.getEpisodes();
            for (Episode ep : episodes) {
                ep.onStateChanged(ep.setUpState());
                ep.closeZips();
            }
        }

        for (Serial serial : CatalogData.fanBooksMap.values()) {
            ArrayList<Episode> episodes = serial.getEpisodes();
            for (Episode ep : episodes) {
                ep.onStateChanged(ep.setUpState());
            }
        }
    }

    private void clearCache() {
        // Dismisses a dialog still open from an earlier tap, so only one confirmation is on screen
        // at a time.
        if (clearCacheDialog != null && clearCacheDialog.isShowing()) {
            clearCacheDialog.dismiss();
        }
        clearCacheDialog = new DialogCustom(ExActivity.lastActivity);
        clearCacheDialog.setTitle_No(ExActivity.lastActivity.getString(R.string.COMMON_CANCEL)).
                setOnClickListener_No(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        //ничего не делаем
                    }
                }).
                setTitle_Yes(ExActivity.lastActivity.getString(R.string.COMMON_OK)).
                setOnClickListener_Yes(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The deletion finishes before the recount starts, so the new total
                        // reflects what is left.
                        deleteFilesAndDirs();
                        cacheCalculator = new CacheCalculator();
                        cacheCalculator.execute();
                    }
                }).
                setDescription(getString(R.string.CACHE_CONFIRM_MESSAGE));
        clearCacheDialog.show();
    }

    /**
     * Runs on the background thread of CacheCalculator. It divides each folder's size by 1024*1024
     * to get megabytes and adds the two; a missing folder adds nothing.
     */
    protected double getDirsSize() {
        double size = 0;
        File serials = new File(FileCache.PATH, "serials");
        if (serials.exists()) {
            size += FileUtils.dirSize(serials) / (1024 * 1024);
        }
        File images = new File(FileCache.PATH, "imgCache");
        if (images.exists()) {
            size += FileUtils.dirSize(images) / (1024 * 1024);
        }
        return size;
    }

    /**
     * onPreExecute swaps the clear button for the progress view on the UI thread, doInBackground
     * measures the folders, and onPostExecute swaps them back and writes the size.
     */
    class CacheCalculator extends AsyncTask<Void, Void, Double> {
        @Override
        public void onPreExecute() {
            super.onPreExecute();
            findViewById(R.id.cache_calculating).setVisibility(View.VISIBLE);
            findViewById(R.id.cache_button_view).setVisibility(View.INVISIBLE);
        }

        @Override
        protected Double doInBackground(Void... params) {
            return getDirsSize();
        }

        @Override
        public void onPostExecute(Double size) {
            // Skips the UI update when the progress view can no longer be found.
            if (findViewById(R.id.cache_calculating) != null) {
                findViewById(R.id.cache_calculating).setVisibility(View.INVISIBLE);
                findViewById(R.id.cache_button_view).setVisibility(View.VISIBLE);
                TextView cacheView = (TextView) findViewById(R.id.cache_size);
                if (cacheView != null) {
                    // The CACHE_SIZE format string receives the total in megabytes as a Double.
                    cacheView.setText(String.format(getString(R.string.CACHE_SIZE), size));
                }
            }
        }
    }

}
