/*
 * Signs up through Twitter. The click opens TwitterDialog, whose page on the server goes through
 * SocialSignUpTest.signInOnPage with the first account. The server has no user for that Twitter
 * account, so the post-register form appears with the name from the Twitter profile. The test
 * types a nick, email and password and registers. A direct login then checks that the new account
 * carries Twitter id 2001.
 */
package me.narr8.android.fragments_v2;

import static me.narr8.android.AccountScreens.call;
import static me.narr8.android.AccountScreens.idle;
import static me.narr8.android.AccountScreens.waitAuthorized;
import static me.narr8.android.AccountScreens.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import me.narr8.android.AccountScreens;
import me.narr8.android.dev.R;
import me.narr8.social.tweet.TwitterDialog;
import me.narr8.stubserver.StubServer;

/**
 * Sign up with Twitter: twitter4j's OAuth steps against the stand-in's Twitter, the account picked
 * on its page; the unknown account gets the post-register form and registering links it.
 */
@RunWith(RobolectricTestRunner.class)
public class TwitterSignUpTest {

    @After
    public void stopServer() {
        StubServer.stop();
    }

    @Test
    public void twitterSignUpThroughPostRegisterForm() throws Exception {
        final Activity activity = AccountScreens.start();
        activity.findViewById(R.id.btn_login_l).performClick();
        idle();
        activity.findViewById(R.id.btn_signup).performClick();
        idle();
        activity.findViewById(R.id.btn_signup_tw).performClick();
        // waitFor takes a Callable<Boolean>, so lambdas serve here. The dialog opens
        // asynchronously, so the test waits until a TwitterDialog is the latest dialog.
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof TwitterDialog);
        SocialSignUpTest.signInOnPage(ShadowDialog.getLatestDialog(), 0);

        waitFor(() -> activity.findViewById(R.id.ll_postregister).getVisibility() == View.VISIBLE);
        View form = activity.findViewById(R.id.ll_signup);
        // The name comes from the Twitter profile; the nick is typed over whatever the form holds.
        assertEquals("reader_tw", ((TextView) form.findViewById(R.id.txt_name)).getText().toString());
        AccountScreens.type(form, R.id.txt_nick, "sam");
        AccountScreens.type(form, R.id.txt_email, "sam@example.com");
        AccountScreens.type(form, R.id.txt_password, "pw");
        AccountScreens.type(form, R.id.txt_passConfirm, "pw");
        activity.findViewById(R.id.btn_register).performClick();
        waitAuthorized(true);
        assertEquals("2001", call("user/login.json?login=sam&password=pw", null)
                .getJSONObject("user").getJSONObject("accounts").getString("twitter"));
    }
}
