/*
 * Drives the launched app through four banner taps against the stub server and checks where each
 * one lands. The taps go to a serial page opened at a named episode, a serial list for a serial,
 * the same list for a package with its header and buy button, and an outgoing web intent.
 * tapBanner finds the banner pager anywhere in the window and clicks the chosen banner. shown
 * asserts the current GlobalMode before it reads a field of that mode's fragment. A back press and
 * an idle follow each tap, so every tap starts again from the screen that holds the banner strip.
 */
package me.narr8.android.catalog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import me.narr8.adapters.banners.BannersAdapter;
import me.narr8.android.AppStart;
import me.narr8.android.R;
import me.narr8.android.fragment.GlobalMode;
import me.narr8.extended.views.viewpager.PageContainer;
import me.narr8.models.Banner;
import me.narr8.models.NarrMedia;
import me.narr8.stubserver.StubServer;

/** Banner taps on a phone: an episode's page, a serial's and a package's list (the package page), a web address. */
@RunWith(RobolectricTestRunner.class)
public class BannerTapsTest {

    @After
    public void stopServer() {
        // Runs after every test, including a failed one, so the stub server started in the test
        // does not outlive it.
        StubServer.stop();
    }

    /** Swipes the banner strip to the banner and taps it. */
    private static void tapBanner(Activity a, final String id) throws Exception {
        // The strip is told apart from other pagers only by its adapter being a BannersAdapter.
        ViewPager strip = (ViewPager) Screens.find(a.getWindow().getDecorView(),
                v -> v instanceof ViewPager && ((ViewPager) v).getAdapter() instanceof BannersAdapter);
        BannersAdapter banners = (BannersAdapter) strip.getAdapter();
        int p = strip.getCurrentItem();
        // The search starts at the current page and only moves forward, with no bound of its own,
        // so the id must lie at or after the current item.
        while (!banners.getItem(p).getId().equals(id))
            p++;
        // Passing false moves to the page without a smooth scroll. The idle then comes before the
        // search for the view whose tag is that Banner.
        strip.setCurrentItem(p, false);
        Screens.idle(300);
        Screens.find(strip, v -> v.getTag() instanceof Banner && ((Banner) v.getTag()).getId().equals(id)).performClick();
        Screens.idle(1500);
    }

    private static Object shown(GlobalMode mode, String field) throws Exception {
        // Checking the mode first makes a wrong screen fail here with a clear mismatch, not later
        // on a field read from the wrong fragment.
        assertSame(mode, GlobalMode.getCurrentMode());
        return Screens.field(mode.getExFragment(), field);
    }

    @Test
    public void bannersOpenTheirTargets() throws Exception {
        String base = AppStart.startServer();
        Activity a = Screens.launch();

        tapBanner(a, "bn1");
        PageContainer gallery = (PageContainer) shown(GlobalMode.FRAGMENT_SERIAL, "gallery_serial");
        // The serial page must have its gallery positioned on the episode named "The Door", not
        // merely be open.
        assertEquals("The Door", ((NarrMedia) gallery.getAdapter().getItem(gallery.getCurrentItemPosition())).getName());
        a.onBackPressed();
        Screens.idle(1000);

        tapBanner(a, "bn4");
        assertSame(CatalogData.getSerialById("s2"), shown(GlobalMode.FRAGMENT_SERIAL_LIST, "item"));
        a.onBackPressed();
        Screens.idle(1000);

        tapBanner(a, "bn2");
        assertSame(CatalogData.getPackageById("p1"), shown(GlobalMode.FRAGMENT_SERIAL_LIST, "item"));
        View header = (View) shown(GlobalMode.FRAGMENT_SERIAL_LIST, "serialHeader");
        String text = AppStart.texts(header);
        // The header must show the package description and its price. The text is passed as the
        // message so a failure shows what was rendered.
        assertTrue(text, text.contains("Two paid episodes.") && text.contains("1.49 USD"));
        assertSame(CatalogData.getPackageById("p1"), header.findViewById(R.id.btn_buyForReal).getTag());
        assertEquals("[]", Screens.deadButtons(header).toString());
        a.onBackPressed();
        Screens.idle(1000);

        tapBanner(a, "bn3");
        // The banner leaves the app, so the check is on the intent it started. Its address is
        // built from the base returned by startServer.
        Intent web = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertEquals(base + "about/page/technology", web.getDataString());
    }
}
