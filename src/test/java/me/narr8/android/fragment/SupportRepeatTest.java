/*
 * Sends a support request while the server is down and checks that Repeat delivers it once the
 * server is back. The test stops the server, sends the form, and waits for an error dialog with
 * the no-connection text and a Repeat choice. It then restarts the server on the port the app
 * calls and presses Repeat. The message must reach the server's outbox, and the problem field must
 * then be empty.
 */
package me.narr8.android.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import me.narr8.android.dev.R;
import me.narr8.android.fragments_v2.ExFragment;
import me.narr8.stubserver.StubServer;

/** A request that fails for want of a connection offers Repeat; once the server is back, Repeat sends it. */
@RunWith(RobolectricTestRunner.class)
public class SupportRepeatTest extends MenuScreens {

    @Test
    public void failedSendIsRepeated() throws Exception {
        startApp();
        StubServer.stop();
        ExFragment support = sendSupport("No sound");
        String noConnection = activity.getString(R.string.ERROR_NO_CONNECTION);
        // Polls at most 200 times, 50 ms apart, so for about 10 seconds, running the looper each
        // time so the failed request's dialog can appear.
        for (int i = 0; i < 200 && !dialogText().contains(noConnection); i++) {
            Thread.sleep(50);
            idle();
        }
        assertTrue(dialogText(), dialogText().contains(activity.getString(R.string.COMMON_REPEAT)));

        // The server must come back on the port the app calls. The regex keeps the digits between
        // the last colon and the closing slash, so a value ending in :8080/ gives 8080.
        StubServer.start(Integer.parseInt(System.getProperty("narr8.host").replaceAll(".*:(\\d+)/$", "$1")));
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_yes).performClick();
        for (int i = 0; i < 200 && StubServer.outbox().isEmpty(); i++) {
            Thread.sleep(50);
            idle();
        }
        assertEquals("ann@example.com", StubServer.outbox().get(0).get("from"));
        idle();
        assertEquals("", ((EditText) support.getView().findViewById(R.id.txt_problem)).getText().toString());
    }
}
