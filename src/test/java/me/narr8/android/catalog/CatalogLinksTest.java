/*
 * Opens narr8 links on a tablet layout and checks the screen each one produces. The first link
 * opens a serial page from a fresh start. A second link is passed to the running catalog's
 * handleExtraActions and brings up a package over that page. Two more open a partner-app dialog
 * and a catalog tab. Each Screens.open returns the activity that handled the link, and the later
 * steps use the returned one.
 */
package me.narr8.android.catalog;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.net.Uri;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import me.narr8.android.AppStart;
import me.narr8.android.fragment.GlobalMode;
import me.narr8.dialogs.DialogApp;
import me.narr8.stubserver.StubServer;

/** Deep links through LinkHandler and CatalogScheme on a tablet: a serial page cold, a package over it, a partner app and a tab warm. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "xlarge-land-mdpi")
public class CatalogLinksTest {

    @After
    public void stopServer() {
        StubServer.stop();
    }

    @Test
    public void linksOpenPagesColdAndWarm() throws Exception {
        AppStart.startServer();

        Activity a = Screens.open("narr8://serial/s1");
        assertSame(GlobalMode.FRAGMENT_SERIAL, GlobalMode.getCurrentMode());
        String screen = Screens.screen(a);
        // Both the serial's title and its description must be on screen, showing the page was
        // filled from the stub server.
        assertTrue(screen, screen.contains("The Lighthouse") && screen.contains("A keeper finds a door under the lamp room."));
        // A link the running catalog takes over that page opens the package in the same page's fragment.
        assertTrue(GlobalMode.getCatalog().handleExtraActions(Uri.parse("narr8://package/p1")));
        // handleExtraActions must report the link as handled. The idle comes before the screen is
        // read again.
        Screens.idle(1500);
        screen = Screens.screen(a);
        assertTrue(screen, screen.contains("Starter pack") && screen.contains("Two paid episodes."));

        a = Screens.open("narr8://application/g1");
        Dialog app = ShadowDialog.getLatestDialog();
        // String.valueOf keeps the failure message readable when there is no dialog at all,
        // printing "null" instead of throwing.
        assertTrue(String.valueOf(app), app instanceof DialogApp && app.isShowing());
        screen = AppStart.texts(app.getWindow().getDecorView());
        // A partner app that is not installed offers "Download" in its popup.
        assertTrue(screen, screen.contains("A partner's game.") && screen.contains("Download"));
        // The partner dialog is closed so it is not left showing when the tab link is opened.
        app.dismiss();

        a = Screens.open("narr8://tab/myseries");
        // The tab link named myseries must land on the CATALOG_MYSERIALS mode.
        assertSame(GlobalMode.CATALOG_MYSERIALS, GlobalMode.getCurrentMode());
    }
}
