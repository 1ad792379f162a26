/*
 * Switches to the catalog grid, then narrows and reorders it with the serials filter, a name sort,
 * a rating sort and a text search. One adapter is read after each step. The chosen filter and sort
 * are also read back from stored preferences under the key "cat".
 */
package me.narr8.android.catalog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.EditText;

import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import me.narr8.adapters.CatalogAdapter;
import me.narr8.android.R;
import me.narr8.android.fragment.GlobalMode;
import me.narr8.stubserver.StubServer;

/** The catalog grid on a phone: filter by type, sort, search, choices kept in preferences. */
@RunWith(RobolectricTestRunner.class)
public class CatalogGridTest {

    @After
    public void stopServer() {
        StubServer.stop();
    }

    @Test
    public void filterSortAndSearchTheGrid() throws Exception {
        Activity a = Screens.start();
        Screens.tapId(a, "btn_fanfic");
        assertSame(GlobalMode.CATALOG_CATALOG, GlobalMode.getCurrentMode());

        Screens.tapId(a, "btn_filter_serials");
        Screens.tapId(a, "btn_sort_name");
        // The grid adapter is fetched once and reused for every later check, so each step is
        // expected to update this same adapter in place.
        CatalogAdapter grid = Screens.grid();
        assertEquals(Arrays.asList("Cipher Garden", "Northern Lights", "The Lighthouse"), Screens.names(grid));
        String screen = Screens.screen(a);
        // The names must also appear in the rendered screen, not only in the adapter.
        assertTrue(screen, screen.contains("Cipher Garden"));

        Screens.tapId(a, "btn_sort_rating");
        assertEquals(Arrays.asList("The Lighthouse", "Cipher Garden", "Northern Lights"), Screens.names(grid));
        // getStoredMode reads back what the earlier button taps saved, so both the filter and the
        // latest sort, rating rather than name, must have been kept.
        assertSame(CatalogAdapter.FilterType.SERIALS, CatalogAdapter.FilterType.getStoredMode("cat"));
        assertSame(CatalogAdapter.Sort.RATING, CatalogAdapter.Sort.getStoredMode("cat"));

        Screens.tapId(a, "btn_catalog_filter");
        ((EditText) a.findViewById(R.id.txt_catalog_filter)).setText("garden");
        // The search is driven only by the text change on the field, so the idle must come before
        // the names are read.
        Screens.idle(500);
        assertEquals(Arrays.asList("Cipher Garden"), Screens.names(grid));
    }
}
