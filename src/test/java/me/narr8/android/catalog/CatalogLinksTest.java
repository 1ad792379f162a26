package me.narr8.android.catalog;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import me.narr8.android.AppStart;
import me.narr8.android.LinkHandler;
import me.narr8.android.fragment.ContainerActivity;
import me.narr8.android.fragment.GlobalMode;
import me.narr8.dialogs.DialogApp;
import me.narr8.stubserver.StubServer;

/** Deep links through LinkHandler and CatalogScheme on a tablet: a serial page cold, a partner app and a tab warm. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "xlarge-land-mdpi")
public class CatalogLinksTest {

    @After
    public void stopServer() {
        StubServer.stop();
    }

    private static Activity open(String uri) throws Exception {
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse(uri))
                .setClassName(RuntimeEnvironment.getApplication(), LinkHandler.class.getName());
        return AppStart.follow(link, ContainerActivity.class, 60000);
    }

    @Test
    public void linksOpenPagesColdAndWarm() throws Exception {
        AppStart.startServer();

        Activity a = open("narr8://serial/s1");
        assertSame(GlobalMode.FRAGMENT_SERIAL, GlobalMode.getCurrentMode());
        String screen = Screens.screen(a);
        assertTrue(screen, screen.contains("The Lighthouse") && screen.contains("A keeper finds a door under the lamp room."));

        a = open("narr8://application/g1");
        Dialog app = ShadowDialog.getLatestDialog();
        assertTrue(String.valueOf(app), app instanceof DialogApp && app.isShowing());
        screen = AppStart.texts(app.getWindow().getDecorView());
        assertTrue(screen, screen.contains("A partner's game.") && screen.contains("Download"));
        app.dismiss();

        a = open("narr8://tab/myseries");
        assertSame(GlobalMode.CATALOG_MYSERIALS, GlobalMode.getCurrentMode());
    }
}
