/*
 * Starts the app, pulls to refresh on Featured, and checks that the catalog map is replaced and
 * the refreshing flag set and then cleared. It then simulates a new start with no server. The
 * in-memory catalog is cleared and the first-start preference reference is reset. The relaunch
 * must still land on ContainerActivity with serial s2 and "Cipher Garden", so that data can come
 * only from storage.
 */
package me.narr8.android.catalog;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;

import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import me.narr8.android.AppStart;
import me.narr8.android.fragment.ContainerActivity;
import me.narr8.android.fragment.GlobalMode;
import me.narr8.extended.classes.ExActivity;
import me.narr8.models.Serial;
import me.narr8.stubserver.StubServer;

/** Pull-to-refresh on Featured reloads the catalog; the next start, offline, restores it from the database. */
@RunWith(RobolectricTestRunner.class)
public class RefreshTest {

    @After
    public void stopServer() {
        StubServer.stop();
    }

    @Test
    public void pullRefreshesAndNextStartRestoresOffline() throws Exception {
        Screens.start();
        View featured = (View) Screens.field(GlobalMode.getCatalog().interfaceController, "viewFeatured");
        // Only the map reference is kept. assertNotSame below then requires the refresh to install
        // a new map object, not just update the old one.
        Map<String, Serial> before = CatalogData.serialsMap;
        AppStart.pull(featured);
        // The flag must already be set right after the pull, before any idle.
        assertTrue((Boolean) Screens.field(featured, "refreshing"));
        Screens.idle(5000);
        // After the idle, a new map must be in place and the flag cleared.
        assertNotSame(before, CatalogData.serialsMap);
        assertFalse((Boolean) Screens.field(featured, "refreshing"));

        // The next start, as in a new process: nothing in memory, the first-start flag read again.
        StubServer.stop();
        // The server is already stopped, so the relaunch cannot fetch anything. An s2 found
        // afterwards must have been restored from local storage.
        CatalogData.serialsMap.clear();
        // Resetting the static preference reference makes the launch read the first-start flag
        // again, as a new process would.
        ExActivity.appDataPreference = null;
        Activity a = Screens.launch();
        assertTrue(String.valueOf(a), a instanceof ContainerActivity);
        assertTrue(CatalogData.serialsMap.keySet().toString(), CatalogData.serialsMap.containsKey("s2"));
        String screen = Screens.screen(a);
        assertTrue(screen, screen.contains("Cipher Garden"));
    }
}
