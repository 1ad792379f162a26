/*
 * Checks the static state in ExActivity that the screens share: through log-in, restart and
 * log-out, the token, AUTHORIZED, the per-user database and the current user; and the engine map
 * built from cached or loaded settings. All of it is static, so setUp builds a fresh activity,
 * preference store and object controller before each test, and tearDown resets the token, the
 * flags, the settings and the database helper so that one test's log-in cannot leak into the next.
 */
package me.narr8.extended.classes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import java.util.ArrayList;
import java.util.List;

import me.narr8.database.DBHelper;
import me.narr8.models.UserModel;
import me.narr8.utils.Constants;
import me.narr8.utils.FullAppGetObjectController;
import me.narr8.utils.IGetObjectController;
import me.narr8.utils.PreferenceManager;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The app-wide state the screens rest on: log-in and log-out, the settings and the engines. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ExActivityTest {

    @Before
    public void setUp() {
        // get() creates the activity without running its lifecycle; it serves only as the context
        // for the preferences.
        ExActivity.lastActivity = Robolectric.buildActivity(ExActivity.class).get();
        ExActivity.appDataPreference = new PreferenceManager(ExActivity.lastActivity, "appData");
        // Cleared so that settings lookups fall back to the cached appConfig rather than a
        // previous test's settings.
        ExActivity.SETTINGS = null;
        IGetObjectController.setInstance(new FullAppGetObjectController());
    }

    @After
    public void tearDown() {
        // A test may end without having opened a database helper, so it is released only if one
        // exists.
        if (DBHelper.getHelper() != null)
            DBHelper.releaseHelper();
        Constants.TOKEN = null;
        ExActivity.AUTHORIZED = false;
        ExActivity.SETTINGS = null;
        ExActivity.appDataPreference = null;
        IGetObjectController.setInstance(null);
    }

    @Test
    public void logInAndOutSwitchTokenUserAndDatabase() throws Exception {
        // Collects every user passed to the update listeners, so the last entry shows who is
        // current.
        final List<UserModel> told = new ArrayList<UserModel>();
        UserModel.getOnUserUpdateListeners().add(new UserModel.OnUserUpdate() {
            public void onUpdate(UserModel user) {
                told.add(user);
            }
        });

        // With no stored token, the app stays unauthorized; the anonymous database's name is kept
        // so it can be compared after log-out.
        ExActivity.initUserToken();
        assertFalse(ExActivity.AUTHORIZED);
        String anonymousDb = DBHelper.getHelper().getDatabaseName();

        // Logging in sets the token, switches to a database whose name contains it, stores the
        // user and notifies the listeners.
        ExActivity.storeUserData("tok42", new JSONObject("{\"id\":\"7\",\"name\":\"Ann\",\"balance\":30}"));
        assertTrue(ExActivity.AUTHORIZED);
        assertEquals("tok42", Constants.TOKEN);
        assertTrue(DBHelper.getHelper().getDatabaseName().contains("tok42"));
        assertEquals("7", IGetObjectController.getInstance().getUser().getId());
        assertEquals("Ann", DBHelper.getUserDAO().getUsers(null).getName());
        assertEquals("7", told.get(told.size() - 1).getId());

        // the next start finds the token again
        Constants.TOKEN = null;
        ExActivity.AUTHORIZED = false;
        ExActivity.initUserToken();
        assertTrue(ExActivity.AUTHORIZED);
        assertEquals("tok42", Constants.TOKEN);

        // Log-out undoes all of it: no token, the anonymous database again, and an empty-id user
        // passed to the listeners; a later start then finds no token.
        ExActivity.clearUserData();
        assertFalse(ExActivity.AUTHORIZED);
        assertNull(Constants.TOKEN);
        assertEquals(anonymousDb, DBHelper.getHelper().getDatabaseName());
        assertEquals("", IGetObjectController.getInstance().getUser().getId());
        assertEquals("", told.get(told.size() - 1).getId());
        ExActivity.initUserToken();
        assertFalse(ExActivity.AUTHORIZED);
    }

    @Test
    public void enginesComeFromTheCachedSettingsWithTheNewestSubversion() throws Exception {
        // With neither SETTINGS nor a cached config, a lookup gives null, and the two-argument
        // form gives the default instead.
        assertNull(ExActivity.getAppSettingValue("forum_url"));
        assertEquals("def", ExActivity.getAppSettingValue("forum_url", "def"));
        // Two html entries of version 3 differ only in sversion (1 and 4); html 2 and video 1 each
        // appear once.
        ExActivity.appDataPreference.setValue("appConfig", "{\"engines\":["
                + "{\"type\":\"html\",\"version\":3,\"sversion\":1,\"file\":{\"url\":\"http://e/1.zip\"}},"
                + "{\"type\":\"html\",\"version\":3,\"sversion\":4,\"file\":{\"url\":\"http://e/4.zip\"}},"
                + "{\"type\":\"html\",\"version\":2,\"sversion\":9},"
                + "{\"type\":\"video\",\"version\":1,\"sversion\":0}]}");

        // Keys are type plus version (html3, html2, video1). Among entries with the same key the
        // higher sversion wins, so html3 keeps sversion 4 and its url.
        ExActivity.restoreEngines();

        // Four entries collapse to three keys, because the two html 3 entries share one key.
        assertEquals(3, ExActivity.enginesMap.size());
        assertEquals(4, ExActivity.enginesMap.get("html3").getSubversion());
        assertEquals("http://e/4.zip", ExActivity.enginesMap.get("html3").getUrl());
        assertEquals(9, ExActivity.enginesMap.get("html2").getSubversion());

        // loaded settings win over the cache
        ExActivity.SETTINGS = new JSONObject("{\"engines\":[{\"type\":\"html\",\"version\":5,\"sversion\":0}]}");
        // The map is rebuilt from nothing, so only html5 from the new settings remains and the
        // cached engines are gone.
        ExActivity.restoreEngines();
        assertEquals(1, ExActivity.enginesMap.size());
        assertTrue(ExActivity.enginesMap.containsKey("html5"));
    }
}
