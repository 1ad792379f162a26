/*
 * Runs the account screens against StubServer and checks the list of senders it records under
 * "rsa". The list must grow in this order: "device" after the app starts while signed out, "u1"
 * after the first sign-in, then "u2" after that user signs out and a second one signs in. The
 * @After hook stops the server after each test.
 */
package me.narr8.android;

import static me.narr8.android.AccountScreens.idle;
import static me.narr8.android.AccountScreens.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import me.narr8.android.catalog.CatalogNet;
import me.narr8.android.dev.R;
import me.narr8.stubserver.StubServer;

/** The device's public RSA key goes to user/add_rsa once signed out, then once for each user who signs in. */
@RunWith(RobolectricTestRunner.class)
public class DeviceRsaKeyTest {

    @After
    public void stopServer() {
        StubServer.stop();
    }

    /**
     * The cast is unchecked because StubServer.received hands back whatever it stored under the
     * key. The test reads it as the sender names in the order they arrived.
     */
    @SuppressWarnings("unchecked")
    private static List<String> senders() {
        return (List<String>) StubServer.received("rsa");
    }

    @Test
    public void rsaKeySentOncePerUser() throws Exception {
        Activity activity = AccountScreens.start();
        // The first upload arrives some time after start, so the test waits for it before
        // asserting on the list.
        waitFor(() -> !senders().isEmpty());
        assertEquals(Arrays.asList("device"), senders());
        AccountScreens.login(activity, "reader@example.com", "secret");
        waitFor(() -> senders().contains("u1"));

        // The next catalog load finds nothing left to send for this user.
        final boolean[] loaded = {false};
        CatalogNet.loadDataInRunnable(() -> loaded[0] = true);
        assertTrue(loaded[0]);

        activity.findViewById(R.id.ll_authorized_l).performClick();
        idle();
        activity.findViewById(R.id.btn_logout).performClick();
        AccountScreens.waitAuthorized(false);
        AccountScreens.login(activity, "mira@example.com", "secret2");
        waitFor(() -> senders().contains("u2"));
        // Exactly three entries means the catalog load and the logout added no second "u1".
        assertEquals(Arrays.asList("device", "u1", "u2"), senders());
    }
}
