/*
 * Signs in with a Google device account that the server already links to a user, so the click on
 * the Google button alone must authorize. The server's record for that user lists vkontakte under
 * updateTokens. The app therefore shows DialogTokenUpd with the Facebook button hidden. Signing in
 * to VK on the server's page with the second account offered must empty that list. The after hook
 * clears the Google device account.
 */
package me.narr8.android.fragments_v2;

import static me.narr8.android.AccountScreens.call;
import static me.narr8.android.AccountScreens.idle;
import static me.narr8.android.AccountScreens.waitAuthorized;
import static me.narr8.android.AccountScreens.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import me.narr8.android.AccountScreens;
import me.narr8.android.dev.R;
import me.narr8.android.fragment.GlobalMode;
import me.narr8.dialogs.DialogTokenUpd;
import me.narr8.stubserver.StubServer;
import me.narr8.utils.Constants;
import me.narr8.utils.IGetObjectController;

/**
 * Sign in with Google from the Sign in screen: an account the server knows is signed in at once.
 * Its VK account has no token the server can use, so the token dialog asks for VK again.
 */
@RunWith(RobolectricTestRunner.class)
public class SocialSignInTest {

    @After
    public void stopServer() {
        StubServer.stop();
        GoogleApiClient.setDeviceAccount(null, null, null);
    }

    @Test
    public void googleSignInOfLinkedAccount() throws Exception {
        Activity activity = AccountScreens.start();
        // Set before the Sign in screen opens, so that the Google button finds the account.
        GoogleApiClient.setDeviceAccount("mira@gmail.example", "g-mira", "Mira");
        activity.findViewById(R.id.btn_login_l).performClick();
        idle();
        activity.findViewById(R.id.btn_signin_gplus).performClick();
        waitAuthorized(true);
        assertEquals("Mira", IGetObjectController.getInstance().getUser().getName());
        assertTrue(GlobalMode.CATALOG_FEATURED.isCurrentMode());
        JSONObject user = call("user/me.json", Constants.TOKEN).getJSONObject("user");
        assertEquals("mira@example.com", user.getString("email"));
        assertEquals("[\"vkontakte\"]", user.getJSONArray("updateTokens").toString());

        // waitDialog(null) accepts any dialog that shows, and this one must be the token dialog.
        Dialog tokens = AccountScreens.waitDialog(null);
        assertTrue(tokens instanceof DialogTokenUpd);
        // Facebook is not listed in updateTokens, so its button stays hidden.
        assertEquals(View.GONE, tokens.findViewById(R.id.btn_signinFb).getVisibility());
        tokens.findViewById(R.id.btn_signinVK).performClick();
        idle();
        SocialSignUpTest.signInOnPage(ShadowDialog.getLatestDialog(), 1);
        // The new VK token reaches the server asynchronously, so the user record is polled until
        // the list is empty.
        waitFor(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return AccountScreens.call("user/me.json", Constants.TOKEN).getJSONObject("user")
                        .getJSONArray("updateTokens").length() == 0;
            }
        });
    }
}
