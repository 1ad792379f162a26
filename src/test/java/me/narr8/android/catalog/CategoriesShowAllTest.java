/*
 * Launches the app on a tablet with the server's shelf_scheme setting dropped, then leaves the
 * Featured shelves for the catalog in two ways. Tapping the Mystery category tab must show only
 * that category's items. Tapping the Packages shelf's "Show all" must show only packages, sorted
 * by rating. Both paths are checked on the same grid adapter.
 */
package me.narr8.android.catalog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import me.narr8.adapters.CatalogAdapter;
import me.narr8.adapters.ShelfAdapter;
import me.narr8.android.AppStart;
import me.narr8.android.R;
import me.narr8.android.fragment.GlobalMode;
import me.narr8.models.Category;
import me.narr8.stubserver.StubServer;

/** On a tablet with the default shelves: a category tab filters the catalog; a shelf's "Show all" opens it filtered. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "xlarge-land-mdpi")
public class CategoriesShowAllTest {

    @After
    public void stopServer() {
        StubServer.stop();
    }

    @Test
    public void categoryTabAndShowAllSwitchToTheCatalog() throws Exception {
        AppStart.startServer();
        // The setting is dropped after the server starts but before launch, so the first load
        // already lacks it.
        StubServer.dropSetting("shelf_scheme");
        Activity a = Screens.launch();

        // The category tab is found by the Category in its tag and that category's name, not by
        // its label text.
        Screens.find(a.getWindow().getDecorView(),
                v -> v.getTag() instanceof Category && ((Category) v.getTag()).getName().equals("Mystery")).performClick();
        Screens.idle(1500);
        assertSame(GlobalMode.CATALOG_CATALOG, GlobalMode.getCurrentMode());
        CatalogAdapter grid = Screens.grid();
        List<String> names = Screens.names(grid);
        // Both sides are checked: the two Mystery serials are present, while a serial and a
        // package outside the category are absent.
        assertTrue(names.toString(), names.contains("Cipher Garden") && names.contains("The Lighthouse")
                && !names.contains("Northern Lights") && !names.contains("Starter pack"));

        // Going back to Featured is needed because the "Show all" buttons live on its shelves.
        Screens.tapId(a, "btn_featured");
        // Every shelf's "Show all" shares the btn_showAll id, so the Packages section tag picks
        // the right one.
        Screens.find(a.getWindow().getDecorView(),
                v -> v.getId() == R.id.btn_showAll && v.getTag() == ShelfAdapter.Sections.Packages).performClick();
        Screens.idle(1500);
        assertSame(GlobalMode.CATALOG_CATALOG, GlobalMode.getCurrentMode());
        // The grid is the adapter fetched after the category tap. "Show all" must replace the
        // category filter with the packages type and set the rating sort.
        assertEquals(Arrays.asList("Starter pack"), Screens.names(grid));
        assertSame(CatalogAdapter.FilterType.PACKAGES, grid.getFilterByType());
        assertSame(CatalogAdapter.Sort.RATING, grid.getSortMode());
    }
}
