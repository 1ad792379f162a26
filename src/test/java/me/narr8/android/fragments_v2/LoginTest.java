/*
 * Walks the Sign in screen end to end against the server, which is stopped after each test.
 * Password recovery first rejects an address the server does not know with a toast. For a known
 * address it swaps the recovery dialog for a confirmation and mails that address. Sign-in then
 * fails locally with an empty password and through a server error dialog with a wrong one. With
 * the right password it succeeds, and the user, the featured catalog mode, the menu label and the
 * kept token are checked.
 */
package me.narr8.android.fragments_v2;

import static me.narr8.android.AccountScreens.call;
import static me.narr8.android.AccountScreens.idle;
import static me.narr8.android.AccountScreens.texts;
import static me.narr8.android.AccountScreens.type;
import static me.narr8.android.AccountScreens.waitAuthorized;
import static me.narr8.android.AccountScreens.waitDialog;
import static me.narr8.android.AccountScreens.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.TextView;

import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import me.narr8.android.AccountScreens;
import me.narr8.android.dev.R;
import me.narr8.android.fragment.GlobalMode;
import me.narr8.extended.classes.ExActivity;
import me.narr8.stubserver.StubServer;
import me.narr8.utils.Constants;
import me.narr8.utils.IGetObjectController;

/** The menu's Sign in screen: forgot password, a wrong password, then signing in. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    @After
    public void stopServer() {
        StubServer.stop();
    }

    @Test
    public void forgotPasswordThenWrongPasswordThenLogin() throws Exception {
        final Activity activity = AccountScreens.start();
        activity.findViewById(R.id.btn_login_l).performClick();
        idle();

        activity.findViewById(R.id.btn_forgot_password).performClick();
        Dialog forgot = ShadowDialog.getLatestDialog();
        ((TextView) forgot.findViewById(R.id.txt_email)).setText("nobody@example.com");
        forgot.findViewById(R.id.btn_send).performClick();
        // The unknown address is answered asynchronously, so the test waits for the invalid-email
        // toast rather than reading it right after the click.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return activity.getString(R.string.ERROR_INVALID_EMAIL).equals(ShadowToast.getTextOfLatestToast());
            }
        });
        ((TextView) forgot.findViewById(R.id.txt_email)).setText("reader@example.com");
        forgot.findViewById(R.id.btn_send).performClick();
        // waitDialog(forgot) waits for a dialog other than the recovery one, and the recovery one
        // must have closed by then.
        Dialog sent = waitDialog(forgot);
        assertTrue(texts(sent), texts(sent).contains(activity.getString(R.string.PASSWORD_RECOVERY_EMAIL_SENT)));
        assertFalse(forgot.isShowing());
        assertEquals("reader@example.com", StubServer.outbox().get(0).get("to"));
        sent.dismiss();

        View form = activity.findViewById(R.id.ll_signin);
        type(form, R.id.txt_email, "reader@example.com");
        activity.findViewById(R.id.btn_signin).performClick();
        // An empty password is caught before any request is made, so the toast can be read right
        // away without waiting.
        assertEquals(activity.getString(R.string.ERROR_EMPTY_PASS), ShadowToast.getTextOfLatestToast());
        type(form, R.id.txt_password, "wrong");
        activity.findViewById(R.id.btn_signin).performClick();
        Dialog error = waitDialog();
        assertTrue(texts(error), texts(error).contains(activity.getString(R.string.ERROR_8)));
        // The server's refusal must leave the app signed out.
        assertFalse(ExActivity.AUTHORIZED);
        error.dismiss();

        type(form, R.id.txt_password, "secret");
        activity.findViewById(R.id.btn_signin).performClick();
        // Blocks until the app marks itself signed in; only then are the user model, the current
        // mode and the menu label settled.
        waitAuthorized(true);
        assertEquals("Demo Reader", IGetObjectController.getInstance().getUser().getName());
        assertTrue(GlobalMode.CATALOG_FEATURED.isCurrentMode());
        assertEquals("Demo Reader", ((TextView) activity.findViewById(R.id.lbl_userName)).getText().toString());
        // The token the app keeps is the one the server issued for this user.
        assertEquals("reader@example.com", call("user/me.json", Constants.TOKEN).getJSONObject("user").getString("email"));
    }
}
