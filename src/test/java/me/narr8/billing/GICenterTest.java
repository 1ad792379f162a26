/*
 * Runs the GI center end to end from the bank screen. It starts the FzService the catalog asked
 * for, waits for the session's fzudid, shows the panel, and checks that a paid store purchase and
 * an offer-group message each reach the panel's page as a javascript: URL. The order matters: the
 * service must run before any fzudid exists, and onPageFinished must fire before the panel takes
 * the game's calls. The narr8.gicenter system property gives the host that both the session and
 * the panel use.
 */
package me.narr8.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import com.android.vending.billing.BillingStoreService;
import com.elravo.fzmobile.fzudid.FzudidManager;
import com.elravo.fzmobile.fzview.FzView;
import com.elravo.fzmobile.service.FzService;
import com.elravo.fzmobile.utils.DeviceInfo;

import java.lang.reflect.Method;
import java.net.URI;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import me.narr8.android.dev.R;
import me.narr8.external.gicenter.GICenterHelper;

/**
 * The GI center the catalog starts: its service opens a session on the server and keeps the fzudid
 * it hands out; the panel is told of a store purchase and, when the page offers a group, of the offer.
 */
public class GICenterTest extends BankScreen {

    @Test
    public void sessionStartedPaymentSavedOfferLaunched() throws Exception {
        // The system's part: the service the catalog started runs.
        Intent start = null;
        // Robolectric only records started services. So the intent carrying FzService.KEY_SETTINGS
        // is found here, and the service is created and started by hand; if several such intents
        // exist, the last one wins.
        for (Intent i : shadowOf(RuntimeEnvironment.getApplication()).getAllStartedServices())
            if (i.hasExtra(FzService.KEY_SETTINGS))
                start = i;
        // No start flags, start id 1.
        Robolectric.buildService(FzService.class, start).create().startCommand(0, 1);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return DeviceInfo.getFzudid() != null && DeviceInfo.getFzudid().startsWith("fz");
            }
        });
        // saved for the host: the next start loads it again
        assertEquals(DeviceInfo.getFzudid(), FzudidManager.load(activity, new URI(System.getProperty("narr8.gicenter"))));

        // The panel opens on the session's host; once its page has loaded it gets the game's calls.
        FzView fz = activity.findViewById(R.id.fzView);
        // After testShow, the panel's WebView is taken to be the FzView's first child.
        GICenterHelper.testShow();
        final WebView panel = (WebView) fz.getChildAt(0);
        assertTrue(shadowOf(panel).getLastLoadedUrl().startsWith(System.getProperty("narr8.gicenter")));
        // Robolectric's WebView loads no page, so the page-finished callback is fired by hand to
        // let the panel accept calls.
        shadowOf(panel).getWebViewClient().onPageFinished(panel, shadowOf(panel).getLastLoadedUrl());

        BillingStoreService.setAnswersPaid(true);
        buy("$0.99");
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return shadowOf(panel).getLastLoadedUrl().startsWith("javascript:game.savePayment(");
            }
        });
        // The exact call: the product id built from the package name, then USD and 0.99 from the
        // store entry, then the remaining arguments as shown.
        assertEquals("javascript:game.savePayment(\"" + activity.getPackageName() + ".narrs_100\",\"USD\",0.99,\"narrs\",1)",
                shadowOf(panel).getLastLoadedUrl());

        // The page says an offer group is available: on this first start the offer is launched.
        Object bridge = shadowOf(panel).getJavascriptInterface("fzmobile");
        // The bridge's class is not visible to the test, so postMessage is looked up by reflection
        // and made accessible.
        Method post = bridge.getClass().getMethod("postMessage", String.class, String.class);
        post.setAccessible(true);
        // A message name plus a JSON array holding the group name and its availability, in the
        // form the page would send.
        post.invoke(bridge, "fz_fz_setOfferGroupAvailability", "[\"sale\",\"true\"]");
        // idle lets the posted message be handled before the last loaded URL is read.
        idle();
        assertEquals("javascript:game.callOffer(\"sale\")", shadowOf(panel).getLastLoadedUrl());
    }
}
