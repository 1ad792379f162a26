/*
 * Launches FullSplash with a main intent against StubServer and follows the activities it starts
 * until a ContainerActivity appears. The catalog is then checked on screen for the Featured text.
 * It is also checked in CatalogData.serialsMap for a serial that only the server lists, which
 * shows that the server's content reached the catalog. stopServer runs after each test, so the
 * next test starts its own server.
 */
package me.narr8.android;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import me.narr8.android.catalog.CatalogData;
import me.narr8.android.fragment.ContainerActivity;
import me.narr8.models.Serial;
import me.narr8.stubserver.StubServer;

/** The start: FullSplash runs its start path against the server and hands over to the catalog. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @After
    public void stopServer() {
        StubServer.stop();
    }

    @Test
    public void startReachesCatalogWithServerItems() throws Exception {
        AppStart.startServer();
        Intent launch = new Intent(Intent.ACTION_MAIN)
                .setClassName(RuntimeEnvironment.getApplication(), FullSplash.class.getName());
        // follow is given ContainerActivity as the target, and the instanceof check below confirms
        // that this is what it stopped on.
        Activity activity = AppStart.follow(launch, ContainerActivity.class, 60000);

        assertTrue(activity instanceof ContainerActivity);
        String screen = AppStart.texts(activity.getWindow().getDecorView());
        assertTrue(screen, screen.contains("Featured"));
        // A serial that only the server's content/list names, not the first-start assets.
        boolean fromServer = false;
        for (Serial serial : CatalogData.serialsMap.values())
            fromServer |= "Cipher Garden".equals(serial.getName());
        // The map's keys are the failure message, listing what the catalog did hold.
        assertTrue(CatalogData.serialsMap.keySet().toString(), fromServer);
    }
}
