/*
 * Walks a signed-in user through a serial's screens. From the catalog it opens the list page,
 * checks that every button in the header has a listener, and that a filter picked in the filter
 * menu shows in the header's filter line. From the serial page it subscribes, rates the serial,
 * and tries to rate an unread episode, which must give an error and leave the episode's rating at
 * zero. Marking all as read in My serials then marks that episode read. A second serial opened
 * from Featured must show in the list page. The checks read CatalogData's models as well as the
 * screen.
 */
package me.narr8.android.catalog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.RatingBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import me.narr8.adapters.CatalogAdapter.FilterState;
import me.narr8.android.AccountScreens;
import me.narr8.android.AppStart;
import me.narr8.android.R;
import me.narr8.android.fragment.GlobalMode;
import me.narr8.dialogs.DialogRate;
import me.narr8.models.Episode;
import me.narr8.models.Serial;
import me.narr8.stubserver.StubServer;

/** A serial's pages on a phone, signed in: its list page's header and filter, subscribe, rate the serial, rate an unread episode, my serials, then another serial. */
@RunWith(RobolectricTestRunner.class)
public class SerialPageTest {

    @After
    public void stopServer() {
        StubServer.stop();
    }

    /**
     * Expects a showing DialogRate, sets the stars and sends. It idles 2000 ms for the reply and
     * then returns the newest dialog, which after a refused rating is the error dialog.
     */
    private static Dialog rate(int stars) throws Exception {
        Dialog rate = ShadowDialog.getLatestDialog();
        assertTrue(String.valueOf(rate), rate instanceof DialogRate && rate.isShowing());
        ((RatingBar) rate.findViewById(R.id.dialog_rb_episode)).setRating(stars);
        rate.findViewById(R.id.btn_rate_send).performClick();
        Screens.idle(2000);
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void subscribeRateAndMySerials() throws Exception {
        Activity a = Screens.start();
        // Sign-in comes first, before the subscribe and rate taps.
        AccountScreens.login(a, "reader@example.com", "secret");
        Screens.tapText(a.getWindow().getDecorView(), "Cipher Garden");
        assertSame(GlobalMode.FRAGMENT_SERIAL_LIST, GlobalMode.getCurrentMode());
        View header = (View) Screens.field(GlobalMode.FRAGMENT_SERIAL_LIST.getExFragment(), "serialHeader");
        // An empty list prints as "[]"; on failure the message names the dead buttons.
        assertEquals("[]", Screens.deadButtons(header).toString());
        // The header's filter line opens the list's filter menu; a filter picked there shows in the line.
        header.findViewById(R.id.lbl_filter).performClick();
        Screens.idle(1000);
        GlobalMode.FRAGMENT_SERIAL_LIST.getExFragment().getView().findViewById(R.id.btn_filter_ms_new).performClick();
        Screens.idle(1000);
        String filter = ((TextView) header.findViewById(R.id.lbl_filter)).getText().toString();
        // contains, not equals: the filter line holds more than the filter's name, and the name is
        // compared in lower case.
        assertTrue(filter, filter.contains(a.getString(FilterState.NEW.getCatalogFilterStringId()).toLowerCase()));
        header.findViewById(R.id.img_cover).performClick();
        Screens.idle(1500);
        assertSame(GlobalMode.FRAGMENT_SERIAL, GlobalMode.getCurrentMode());

        Screens.tapText(a.getWindow().getDecorView(), "Subscribe");
        // The serial with id s2 is read from CatalogData, so the state that follows is the app's
        // model rather than its screen.
        Serial serial = CatalogData.getSerialById("s2");
        assertTrue(serial.isSubscribed());

        Screens.tapText(a.getWindow().getDecorView(), "Rate");
        rate(5);
        assertEquals(5, serial.getUserRating().intValue());
        // The serial's overall rating is a separate value from the user's 5 and is compared within
        // 0.01.
        assertEquals(4.3f, serial.getRating(), 0.01f);

        // Climbs from the episode title "Seeds" to the first ancestor that also shows a "Rate", so
        // the tap below reaches the episode's button and not the serial's.
        View page = Screens.byText(a.getWindow().getDecorView(), "Seeds");
        while (Screens.byText(page, "Rate") == null)
            page = (View) page.getParent();
        Screens.tapText(page, "Rate");
        Dialog error = rate(3);
        String text = AppStart.texts(error.getWindow().getDecorView());
        assertTrue(text, text.contains("Read the episode before rating it"));
        Episode seeds = serial.getEpisodes().get(0);
        // The refused rating leaves the episode's user rating at zero.
        assertEquals(0, seeds.getUserRating().intValue());
        error.dismiss();

        a.findViewById(R.id.btn_myseries).performClick();
        Screens.idle(1500);
        assertSame(GlobalMode.CATALOG_MYSERIALS, GlobalMode.getCurrentMode());
        String screen = Screens.screen(a);
        assertTrue(screen, screen.contains("My serials") && screen.contains("Episodes: 2"));
        // Mark all as read asks first; OK is then tapped inside that dialog's own window.
        Screens.tapId(a, "btn_markAllAsRead_my_series");
        Screens.tapText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "OK");
        Screens.idle(1500);
        assertTrue(seeds.isRead());

        // The list page left hidden below the serial page by the menu jump opens again for another serial.
        a.findViewById(R.id.btn_featured).performClick();
        Screens.idle(1500);
        // By now the list page is hidden below the serial page, and tapping another serial must
        // show it again with that serial's description.
        Screens.tapText(a.getWindow().getDecorView(), "The Lighthouse");
        assertSame(GlobalMode.FRAGMENT_SERIAL_LIST, GlobalMode.getCurrentMode());
        screen = Screens.screen(a);
        assertTrue(screen, screen.contains("A keeper finds a door under the lamp room."));
    }
}
