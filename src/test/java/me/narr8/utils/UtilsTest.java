/*
 * Checks the Utils and PreferenceManager helpers. Missing settings must give their defaults,
 * stored values must come back with their type, and removed ones must fall back to the default. It
 * also round-trips line and text files, checks MD5 output as lowercase hex, and checks how a lang
 * parameter is added to URLs.
 */
package me.narr8.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import java.io.File;
import java.util.Arrays;

import me.narr8.extended.classes.ExActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Settings, info files and checksums as the launch counter, dialogs and episode states use them. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class UtilsTest {

    @Before
    public void setUp() {
        // Sets a new, unstarted activity before every test, so code that reads
        // ExActivity.lastActivity has one.
        ExActivity.lastActivity = Robolectric.buildActivity(ExActivity.class).get();
    }

    @Test
    public void settingsKeepTheirTypeAndMissingOnesGiveTheDefault() {
        // With nothing stored, the boolean getter gives false, the int getter gives the default
        // passed in, and the one-argument string getter gives "". The two-argument form returns
        // its own default, here null.
        assertFalse(Utils.getSettingByKey("saveDataOnSDCard"));
        assertEquals(Integer.valueOf(0), Utils.getSettingByKey("appStartsCount", 0));
        assertEquals("", Utils.getSettingStringByKey("appLanguage"));
        assertNull(Utils.getSettingStringByKey("appSettings", null));

        // Splash's launch counter: a missing value counts as 0
        Utils.setSettingByKey("appStartsCount", Utils.getSettingByKey("appStartsCount", 0) + 1);
        Utils.setSettingByKey("appStartsCount", Utils.getSettingByKey("appStartsCount", 0) + 1);
        Utils.setSettingByKey("rated", true);
        Utils.setSettingStringByKey("appLanguage", "ru");

        assertEquals(Integer.valueOf(2), Utils.getSettingByKey("appStartsCount", 0));
        assertTrue(Utils.getSettingByKey("rated", false));
        assertEquals("ru", Utils.getSettingStringByKey("appLanguage"));
        Utils.removeSettingByKey("rated");
        // Once the key is removed, the boolean getter falls back to false even though true was
        // stored before.
        assertFalse(Utils.getSettingByKey("rated"));
    }

    @Test
    public void preferenceManagerGivesEmptyDefaults() {
        PreferenceManager pm = new PreferenceManager(ExActivity.lastActivity, "episodesInfo_1");
        // Missing keys give "", 0 and false, and containsKey reports a key only after it has been
        // set.
        assertEquals("", pm.getString("language"));
        assertEquals(0, pm.getInteger("lastScene"));
        assertFalse(pm.getBoolean("wifiOnly"));
        assertFalse(pm.containsKey("lastScene"));
        pm.setValue("lastScene", 4);
        assertEquals(4, pm.getInteger("lastScene"));
        pm.remove("lastScene");
        assertFalse(pm.containsKey("lastScene"));
    }

    @Test
    public void infoFileLinesAndStateFileReadBack() throws Exception {
        File info = File.createTempFile("episode", ".episodeInfo");
        Utils.writeLinesToFile(info, new String[]{"0cc175b9c0f1b6a831c399e269772661", "content-7"});
        // Lines come back in the order they were written.
        assertEquals(Arrays.asList("0cc175b9c0f1b6a831c399e269772661", "content-7"), Utils.readLinesFromFile(info));

        Utils.writeTofile(info, "Unpacking");
        assertEquals("Unpacking", Utils.readFromFile(info));
        Utils.writeTofile(info, "");
        // A file written with an empty string reads back as null, not as "".
        assertNull(Utils.readFromFile(info));
    }

    @Test
    public void md5IsLowercaseHex() throws Exception {
        File file = File.createTempFile("engine", ".zip");
        Utils.writeTofile(file, "abc");
        // The file and string forms give the same lowercase hex digest, and a missing file gives
        // null.
        assertEquals("900150983cd24fb0d6963f7d28e17f72", Utils.MD5forFile(file.getAbsolutePath()));
        assertEquals("900150983cd24fb0d6963f7d28e17f72", Utils.MD5forString("abc"));
        assertNull(Utils.MD5forFile(new File(file.getParent(), "missing.zip").getAbsolutePath()));
    }

    @Test
    public void urlsGetTheLanguage() {
        // When the URL already has a query, "&lang=%s" is appended. A URL that already has lang=%s
        // is left unchanged.
        assertEquals("https://h/talk/?x=1&lang=%s", Utils.completeUrlWithLangFormat("https://h/talk/?x=1"));
        assertEquals("https://h/talk/?lang=%s", Utils.completeUrlWithLangFormat("https://h/talk/?lang=%s"));
        // With no query, the value form starts one with "?lang=" and fills in the language, which
        // is "en" in this test setup.
        assertEquals("https://h/?lang=en", Utils.completeUrlWithLangValue("https://h/"));
    }
}
