/*
 * Feeds VkDialog.handleRedirect the URLs a login page would load and records what VkDialogListener
 * is told. A callback URL carrying a token must complete exactly once even when it is loaded
 * twice. Other URLs must be left to load. An error redirect and a cancel must each give one error.
 * VkApp.getAccessToken then splits the token redirect into its key=value pairs.
 */
package me.narr8.social.vk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

/** VK's OAuth redirect as the login dialog hands it on, and the token VkApp reads from it. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class VkDialogTest {

    /**
     * Records each callback as "complete <values>" or "error <text>", in the order the calls
     * arrive.
     */
    static class Recorder implements VkApp.VkDialogListener {
        final List<String> calls = new ArrayList<String>();
        public void onComplete(String values) { calls.add("complete " + values); }
        public void onError(String error) { calls.add("error " + error); }
    }

    @Test
    public void tokenRedirectCompletesOnceAndOtherPagesLoad() {
        Recorder recorder = new Recorder();
        VkApp app = new VkApp(RuntimeEnvironment.getApplication());
        VkDialog dialog = new VkDialog(RuntimeEnvironment.getApplication(), "http://vk.example/authorize", recorder);
        String redirect = VkApp.CALLBACK_URL + "#access_token=T0K&expires_in=0&user_id=77";

        // A URL that is not the callback returns false, so the page loads as usual.
        assertFalse(dialog.handleRedirect("http://vk.example/login"));
        assertTrue(dialog.handleRedirect(redirect));
        // The repeated callback is still handled (true), but the single recorded call checked
        // below shows that it does not complete a second time.
        assertTrue(dialog.handleRedirect(redirect));

        assertEquals(1, recorder.calls.size());
        assertEquals("complete " + redirect, recorder.calls.get(0));
        // The pairs keep their order in the fragment: access_token comes first, expires_in at
        // index 1, and user_id at index 2.
        String[] pairs = app.getAccessToken(redirect);
        assertEquals("access_token=T0K", pairs[0]);
        assertEquals("user_id=77", pairs[2]);
    }

    @Test
    public void deniedRedirectAndCancelAreErrors() {
        Recorder denied = new Recorder();
        new VkDialog(RuntimeEnvironment.getApplication(), "http://vk.example/authorize", denied)
                .handleRedirect(VkApp.CALLBACK_URL + "#error=access_denied&error_description=User%20denied");
        // The description arrives decoded, with %20 turned into a space.
        assertEquals("[error User denied]", denied.calls.toString());

        Recorder canceled = new Recorder();
        new VkDialog(RuntimeEnvironment.getApplication(), "http://vk.example/authorize", canceled).cancel();
        // The cancel error shows up only after the main looper runs, so it is posted there rather
        // than sent at once.
        ShadowLooper.idleMainLooper();
        assertEquals("[error canceled]", canceled.calls.toString());
    }
}
