/*
 * Opens Sign up from the Sign in screen and checks the form's local checks first: an empty login,
 * then passwords that differ. Next comes a server refusal for an email already in use, and finally
 * a new account that signs in and shows the featured catalog. A direct login confirms the stored
 * email. The test then logs out, requires that no error dialog follows the signed-out refresh, and
 * reopens Sign in, whose fragment must be current and visible again.
 */
package me.narr8.android.fragments_v2;

import static me.narr8.android.AccountScreens.call;
import static me.narr8.android.AccountScreens.idle;
import static me.narr8.android.AccountScreens.texts;
import static me.narr8.android.AccountScreens.type;
import static me.narr8.android.AccountScreens.waitAuthorized;
import static me.narr8.android.AccountScreens.waitDialog;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;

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
import me.narr8.utils.IGetObjectController;

/** Sign in, then Sign up: empty fields, a taken email, then a new account; log out without an error and Sign in again. */
@RunWith(RobolectricTestRunner.class)
public class RegisterTest {

    @After
    public void stopServer() {
        StubServer.stop();
    }

    @Test
    public void registerWithEmail() throws Exception {
        Activity activity = AccountScreens.start();
        activity.findViewById(R.id.btn_login_l).performClick();
        idle();
        activity.findViewById(R.id.btn_signup).performClick();
        idle();
        View form = activity.findViewById(R.id.ll_signup);
        // With every field empty, the login check comes first, so its toast is the one shown, and
        // it appears at once.
        activity.findViewById(R.id.btn_register).performClick();
        assertEquals(activity.getString(R.string.ERROR_EMPTY_LOGIN), ShadowToast.getTextOfLatestToast());

        type(form, R.id.txt_nick, "newbie");
        type(form, R.id.txt_name, "New Reader");
        type(form, R.id.txt_email, "Mira@example.com");
        type(form, R.id.txt_password, "pass1");
        type(form, R.id.txt_passConfirm, "pass2");
        activity.findViewById(R.id.btn_register).performClick();
        // Passwords that differ are refused locally as well, and nothing reaches the server.
        assertEquals(activity.getString(R.string.ERROR_CONFIRM_PASS), ShadowToast.getTextOfLatestToast());
        type(form, R.id.txt_passConfirm, "pass1");
        activity.findViewById(R.id.btn_register).performClick();
        // The server already has the typed address, so it answers with the uniqueness error
        // formatted with the email field's name, and the app stays signed out.
        Dialog error = waitDialog();
        assertTrue(texts(error), texts(error).contains(String.format(activity.getString(R.string.ERROR_UNIQ),
                activity.getString(R.string.FORM_EMAIL))));
        assertFalse(ExActivity.AUTHORIZED);
        error.dismiss();

        type(form, R.id.txt_email, "new@example.com");
        activity.findViewById(R.id.btn_register).performClick();
        waitAuthorized(true);
        assertEquals("New Reader", IGetObjectController.getInstance().getUser().getName());
        assertTrue(GlobalMode.CATALOG_FEATURED.isCurrentMode());
        // Logging in directly with the new nick and password proves the server stored the account
        // under the new address.
        assertEquals("new@example.com", call("user/login.json?login=newbie&password=pass1", null)
                .getJSONObject("user").getString("email"));

        // Log out: the signed-out catalog's refresh shows no error. Then Sign in again: the Sign in
        // page left hidden below Sign up opens anew.
        activity.findViewById(R.id.ll_authorized_l).performClick();
        idle();
        activity.findViewById(R.id.btn_logout).performClick();
        waitAuthorized(false);
        // Waits three seconds so the signed-out catalog's refresh can finish before dialogs are
        // checked.
        idle(3000);
        // Passes when the latest dialog is the error dismissed earlier, or when any later dialog
        // is not showing.
        assertFalse(ShadowDialog.getLatestDialog() != error && ShadowDialog.getLatestDialog().isShowing());
        assertTrue(GlobalMode.CATALOG_FEATURED.isCurrentMode());
        activity.findViewById(R.id.btn_login_l).performClick();
        idle();
        assertTrue(GlobalMode.FRAGMENT_DIALOG_LOGIN.isCurrentMode());
        // The Sign in fragment must be visible again, not only current, since it was left hidden
        // below Sign up.
        assertEquals(View.VISIBLE, GlobalMode.FRAGMENT_DIALOG_LOGIN.getExFragment().getView().getVisibility());
    }
}
