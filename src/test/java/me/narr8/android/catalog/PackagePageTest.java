/*
 * Opens a package's page on a tablet from the start screen and checks the package page. It must
 * show the description, the price, a percentage and a buy button tagged with the package. The
 * next-episode button must then move the serial gallery to the package's second episode. The page
 * view is located once and reused for the text and button checks.
 */
package me.narr8.android.catalog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import me.narr8.android.AppStart;
import me.narr8.android.R;
import me.narr8.android.fragment.GlobalMode;
import me.narr8.extended.views.viewpager.PageContainer;
import me.narr8.models.NarrMedia;
import me.narr8.stubserver.StubServer;

/** A package's page on a tablet: the package, its buy button, then its episodes. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "xlarge-land-mdpi")
public class PackagePageTest {

    @After
    public void stopServer() {
        StubServer.stop();
    }

    @Test
    public void packagePageShowsPackageThenItsEpisodes() throws Exception {
        Activity a = Screens.start();
        // The package is opened by tapping its visible name on the start screen, and it opens in
        // the serial page mode.
        Screens.tapText(a.getWindow().getDecorView(), "Starter pack");
        assertSame(GlobalMode.FRAGMENT_SERIAL, GlobalMode.getCurrentMode());
        // The returned page is the one expected to hold both the package description and the buy
        // button, and later checks search only inside it.
        View page = Screens.page(a.getWindow().getDecorView(), "Two paid episodes.", R.id.btn_buyForReal);
        String text = AppStart.texts(page);
        assertTrue(text, text.contains("1.49 USD") && text.contains("20%"));
        // The buy button's tag must be the very package object held in CatalogData.
        assertSame(CatalogData.getPackageById("p1"), page.findViewById(R.id.btn_buyForReal).getTag());

        // The next-episode button is found inside the package page. The idle follows so the
        // gallery has moved before it is read.
        page.findViewById(R.id.btn_nextEpisode).performClick();
        Screens.idle(1500);
        PageContainer gallery = (PageContainer) Screens.field(GlobalMode.FRAGMENT_SERIAL.getExFragment(), "gallery_serial");
        assertEquals("The Stairs", ((NarrMedia) gallery.getAdapter().getItem(gallery.getCurrentItemPosition())).getName());
        String screen = Screens.screen(a);
        // The header text must match exactly, including the three spaces on each side of the
        // separator.
        assertTrue(screen, screen.contains("The Lighthouse   |   Episode 2"));
    }
}
