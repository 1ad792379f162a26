/*
 * Signs in on a phone and works through two of the user's catalog tabs. On my serials, a filter
 * picked in the menu must show in the filter line. Edit mode then unsubscribes one serial after an
 * OK dialog. On my books, the sections are counted and one book is deleted in edit mode. The tab
 * controller is read once by reflection and shared by every later lookup of lists and adapters.
 * The server's user record is checked at the end, so the removals must have reached the stub
 * server and not only the screen.
 */
package me.narr8.android.catalog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import me.narr8.adapters.CatalogAdapter;
import me.narr8.adapters.CatalogAdapter.FilterState;
import me.narr8.android.AccountScreens;
import me.narr8.android.R;
import me.narr8.models.Episode;
import me.narr8.stubserver.StubServer;
import me.narr8.utils.Constants;

/** Signed in on a phone: my serials' filter line shows the filter picked; edit mode unsubscribes; my books in their sections, one deleted. */
@RunWith(RobolectricTestRunner.class)
public class MyShelvesTest {

    @After
    public void stopServer() {
        StubServer.stop();
    }

    /**
     * Taps OK in the newest dialog, so it relies on the confirmation being the last dialog shown.
     * The idle gives the follow-up request time before the next assertion.
     */
    private static void confirm() throws Exception {
        Screens.tapText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "OK");
        Screens.idle(2000);
    }

    @Test
    public void unsubscribeAndDeleteInEditMode() throws Exception {
        Activity a = AccountScreens.start();
        AccountScreens.login(a, "lena@example.com", "secret3");
        Screens.idle(3000);
        // The controller behind the catalog tabs is read once and reused for the serials list, the
        // books adapter and the books grid.
        Object tabs = Screens.field(me.narr8.android.fragment.GlobalMode.getCatalog(), "interfaceController");

        Screens.tapId(a, "btn_myseries");
        // a filter picked in the menu shows in the filter line
        a.findViewById(R.id.il_menu_ms).findViewById(R.id.btn_filter_ms_new).performClick();
        String filter = ((TextView) a.findViewById(R.id.lbl_myseries_filter_container).findViewById(R.id.lbl_filter)).getText().toString();
        // The filter line is compared with the NEW filter's own string in lower case.
        assertTrue(filter, filter.contains(a.getString(FilterState.NEW.getCatalogFilterStringId()).toLowerCase()));
        // The filter is set back to all before edit mode, so the Unsubscribe row is looked for in
        // the unfiltered list.
        a.findViewById(R.id.il_menu_ms).findViewById(R.id.btn_filter_ms_all).performClick();
        Screens.tapId(a, "btn_edit_my_series");
        // The first "Unsubscribe" found in the my serials list is tapped, and serial s1 is
        // expected to be the one affected.
        Screens.tapText((View) Screens.field(tabs, "listViewMySerials"), "Unsubscribe");
        confirm();
        assertFalse(CatalogData.getSerialById("s1").isSubscribed());

        Screens.tapId(a, "btn_workshop");
        CatalogAdapter books = (CatalogAdapter) Screens.field(tabs, "myBooksAdapter");
        @SuppressWarnings("unchecked")
        Map<String, List<?>> sections = (Map<String, List<?>>) Screens.field(books, "sections");
        // The sections map is keyed by the localized section titles, so the keys come from the
        // same string resources the screen uses.
        assertEquals(2, sections.get(a.getString(R.string.UC_FRIENDS_CONTENT)).size());
        assertEquals(1, sections.get(a.getString(R.string.CATALOG_UC_IN_PROGRESS)).size());
        Screens.tapId(a, "btn_edit_fanfic");
        int mine = 0;
        // The index is found by the serial id "fanBooks" with no bound of its own, so such a book
        // must be in the adapter.
        while (!((Episode) books.getItem(mine)).getSerial().getId().equals("fanBooks"))
            mine++;
        // getView with a null convert view builds a fresh row for that position. Its "Delete"
        // button is tapped inside the books grid as parent.
        Screens.tapText(books.getView(mine, null, (ViewGroup) Screens.field(tabs, "gridViewMyBooks")), "Delete");
        confirm();
        // After the delete, only the two named books may remain, in this order.
        assertEquals(Arrays.asList("A Longer Story", "A Small Story"), Screens.names(books));

        // The user record is fetched straight from the stub server with the token, so the checks
        // read server state rather than the app's data.
        JSONObject me = AccountScreens.call("user/me.json", Constants.TOKEN).getJSONObject("user");
        assertEquals(0, me.getJSONArray("books").length());
        assertEquals(0, me.getJSONArray("serials").length());
    }
}
