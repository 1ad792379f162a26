/*
 * Calls GPlusController.login twice with an activity and a Recorder as the AuthFragment listener.
 * With no device account the login must report one error from "google" and leave no token. With an
 * account it must report the account id, a token equal to GPlusController.getToken, and a JSON
 * profile with the email and nickname. It must also leave the stored email set and the API client
 * connected.
 */
package me.narr8.gpuls;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.ArrayList;
import java.util.List;

import me.narr8.android.fragments_v2.AuthFragment;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

/** Google sign-in as AuthFragment asks for it: the account's id, token and profile, or an error. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class GPlusControllerTest {

    /**
     * Records every callback. An info call keeps all four arguments in order, and an error call
     * keeps only the provider name.
     */
    static class Recorder implements AuthFragment.IGetUserFormSocial {
        final List<Object[]> infos = new ArrayList<Object[]>();
        final List<String> errors = new ArrayList<String>();
        public void onInfoRetrieved(String provider, String userId, String token, Object info) {
            infos.add(new Object[]{provider, userId, token, info});
        }
        public void onError(String provider, String description) {
            errors.add(provider);
        }
    }

    private static void waitFor(Recorder recorder) throws InterruptedException {
        // Waits up to 200 rounds, running main-looper tasks and then sleeping 10 ms each round,
        // and stops at the first info or error. When the wait runs out the lists stay empty and
        // the assertions that follow fail.
        for (int i = 0; i < 200 && recorder.infos.isEmpty() && recorder.errors.isEmpty(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
    }

    @Test
    public void loginWithoutAnAccountFailsAndWithOneDeliversTheProfile() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).create().get();

        GoogleApiClient.setDeviceAccount(null, null, null);
        Recorder none = new Recorder();
        GPlusController.login(activity, none, null);
        waitFor(none);
        assertEquals("[google]", none.errors.toString());
        // A failed login must leave no token behind.
        assertNull(GPlusController.getToken());

        GoogleApiClient.setDeviceAccount("ann@example.com", "p-1", "Ann");
        Recorder ann = new Recorder();
        GPlusController.login(activity, ann, null);
        waitFor(ann);
        assertEquals(1, ann.infos.size());
        Object[] info = ann.infos.get(0);
        assertEquals("google", info[0]);
        // The user id is the second value given to setDeviceAccount.
        assertEquals("p-1", info[1]);
        assertNotNull(info[2]);
        // The token reported to the listener is the same value the controller keeps.
        assertEquals(info[2], GPlusController.getToken());
        assertEquals("ann@example.com", ((JSONObject) info[3]).getString("email"));
        assertEquals("Ann", ((JSONObject) info[3]).getString("nickname"));
        assertEquals("ann@example.com", GPlusController.getGoogleEmail());
        assertTrue(GPlusController.getApiClient().isConnected());
    }
}
