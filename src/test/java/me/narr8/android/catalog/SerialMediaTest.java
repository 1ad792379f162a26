/*
 * Checks the media dialogs on a serial's page. The test taps a serial in the catalog and opens its
 * page from the cover in the list page's header. The video button must show a DialogWeb loading
 * the serial's show URL on the server. After moving on to the first episode, its preview button
 * must show a DialogMedia with two pages. The @After method stops the server, so each test starts
 * its own.
 */
package me.narr8.android.catalog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.webkit.WebView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import me.narr8.android.AppStart;
import me.narr8.android.R;
import me.narr8.android.fragment.GlobalMode;
import me.narr8.dialogs.DialogMedia;
import me.narr8.dialogs.DialogWeb;
import me.narr8.stubserver.StubServer;

/** From a serial's page on a phone: the trailer (DialogWeb), then an episode's screenshots (DialogMedia). */
@RunWith(RobolectricTestRunner.class)
public class SerialMediaTest {

    @After
    public void stopServer() {
        StubServer.stop();
    }

    /**
     * Clicks the id inside the given page, idles, and returns the newest dialog. If that dialog is
     * not showing, its toString is the failure message.
     */
    private static Dialog tap(View page, int id) throws Exception {
        page.findViewById(id).performClick();
        Screens.idle(1500);
        Dialog shown = ShadowDialog.getLatestDialog();
        assertTrue(String.valueOf(shown), shown.isShowing());
        return shown;
    }

    @Test
    public void trailerAndScreenshotsOpenFromTheSerialPage() throws Exception {
        // base is the server's base URL, kept here to build the expected trailer URL. That is why
        // the test calls launch rather than Screens.start.
        String base = AppStart.startServer();
        Activity a = Screens.launch();
        Screens.tapText(a.getWindow().getDecorView(), "The Lighthouse");
        // The list fragment's header is private, so it is read by reflection.
        View header = (View) Screens.field(GlobalMode.FRAGMENT_SERIAL_LIST.getExFragment(), "serialHeader");
        header.findViewById(R.id.img_cover).performClick();
        Screens.idle(1500);

        // Narrows the search to the part showing this serial's description and its own video
        // button.
        View page = Screens.page(a.getWindow().getDecorView(), "A keeper finds a door under the lamp room.", R.id.btn_video);
        Dialog trailer = tap(page, R.id.btn_video);
        assertTrue(String.valueOf(trailer), trailer instanceof DialogWeb);
        // The expected URL is base with "serial/show/s1" appended directly; the shadow records the
        // last URL the WebView was given.
        assertEquals(base + "serial/show/s1", shadowOf((WebView) trailer.findViewById(R.id.web_video)).getLastLoadedUrl());
        trailer.dismiss();

        page.findViewById(R.id.btn_getEpisode).performClick(); // "Read": on to the first episode
        Screens.idle(1500);
        // Looked up again because the episode's preview button sits in a different part of the
        // screen from the serial's page.
        page = Screens.page(a.getWindow().getDecorView(), "Something knocks.", R.id.btn_preview);
        Dialog shots = tap(page, R.id.btn_preview);
        assertTrue(String.valueOf(shots), shots instanceof DialogMedia);
        // Counts the pages of the dialog's private mediaAdapter.
        assertEquals(2, ((PagerAdapter) Screens.field(shots, "mediaAdapter")).getCount());
    }
}
