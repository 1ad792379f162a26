/*
 * Checks the default shelves on a phone. With the shelf_scheme setting dropped on the server, each
 * shelf's Show all button must switch to the catalog with the matching filter, and Featured must
 * return. The tab pager scrolls smoothly and Robolectric draws no frames, so frames() idles and
 * draws the window by hand after each switch. The second shelf is tried after a return to
 * Featured, so the second switch starts from a pager that has already moved once.
 */
package me.narr8.android.catalog;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;

import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import me.narr8.adapters.CatalogAdapter;
import me.narr8.adapters.ShelfAdapter;
import me.narr8.android.AppStart;
import me.narr8.android.R;
import me.narr8.android.fragment.GlobalMode;
import me.narr8.stubserver.StubServer;

/** On a phone with the default shelves: each shelf's "Show all" opens the catalog with that shelf's filter, also after a return to Featured. */
@RunWith(RobolectricTestRunner.class)
public class ShowAllPhoneTest {

    @After
    public void stopServer() {
        StubServer.stop();
    }

    /**
     * Lets the tab pager's smooth scroll finish as a device's frames do: Robolectric draws no frames,
     * so the scroll would never end and the pager would report its old page on the next switch.
     */
    private static void frames(Activity a) throws InterruptedException {
        // One second of virtual time runs the pager's posted scroll steps.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Canvas canvas = new Canvas(Bitmap.createBitmap(480, 854, Bitmap.Config.ARGB_8888));
        // Each draw lets the views compute their scroll, which moves the pager's scroller on to
        // its end; the bitmap only gives the canvas a size.
        for (int i = 0; i < 2; i++)
            a.getWindow().getDecorView().draw(canvas);
        Screens.idle(300);
    }

    private static void showAll(Activity a, ShelfAdapter.Sections shelf, CatalogAdapter.FilterType filter) throws Exception {
        // The shelf is told apart by the button's tag, compared by identity with the enum
        // constant.
        Screens.find(a.getWindow().getDecorView(), v -> v.getId() == R.id.btn_showAll && v.getTag() == shelf).performClick();
        Screens.idle(1500);
        frames(a);
        assertSame(GlobalMode.CATALOG_CATALOG, GlobalMode.getCurrentMode());
        // The grid's filter type is compared by identity with the expected enum constant.
        assertSame(filter, Screens.grid().getFilterByType());
        // Going back to Featured shows the shelves again, so the next shelf's button can be found.
        Screens.tapId(a, "btn_featured");
        frames(a);
        assertSame(GlobalMode.CATALOG_FEATURED, GlobalMode.getCurrentMode());
    }

    @Test
    public void showAllAppliesTheShelfFilter() throws Exception {
        AppStart.startServer();
        // Drops the setting between server start and launch, so the app starts with its default
        // shelves.
        StubServer.dropSetting("shelf_scheme");
        Activity a = Screens.launch();
        // Only the shelves have a "Show all", not the banners above them.
        assertNull(Screens.find(a.getWindow().getDecorView(), v -> v.getId() == R.id.btn_showAll && v.getTag() == null));

        showAll(a, ShelfAdapter.Sections.ForUnauthorized, CatalogAdapter.FilterType.EPISODES);
        showAll(a, ShelfAdapter.Sections.Serials, CatalogAdapter.FilterType.SERIALS);
    }
}
