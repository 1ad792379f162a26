/*
 * Signs in, comes back from the player by starting ContainerActivity with withoutRefresh, and
 * checks the dialog that asks to link a social network: which connect buttons show, that
 * connecting Facebook through a preset device account links it on the server, and that "later"
 * stops the dialog from showing on the next return. The server is stopped and the device account
 * cleared after each test.
 */
package me.narr8.android;

import static me.narr8.android.AccountScreens.call;
import static me.narr8.android.AccountScreens.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;

import com.facebook.Session;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import me.narr8.android.dev.R;
import me.narr8.android.fragment.ContainerActivity;
import me.narr8.dialogs.DialogAddSn;
import me.narr8.stubserver.StubServer;
import me.narr8.utils.Constants;

/** Back from the player, a signed-in reader without Facebook is asked to link one; "later" quiets it for a day. */
@RunWith(RobolectricTestRunner.class)
public class AddSnReminderTest {

    @After
    public void stopServer() {
        StubServer.stop();
        // The device account is static state, cleared so later tests do not start with a linked
        // Facebook account.
        Session.setDeviceAccount(null, null);
    }

    private static Activity backFromPlayer(Activity activity) throws Exception {
        // Returning from the player is modelled as a ContainerActivity start with withoutRefresh
        // set.
        Intent back = new Intent(activity, ContainerActivity.class).putExtra("withoutRefresh", true);
        return AppStart.follow(back, ContainerActivity.class, 20000);
    }

    @Test
    public void addSocialNetworkDialogLinksAndReminds() throws Exception {
        Activity activity = AccountScreens.start();
        AccountScreens.login(activity, "reader@example.com", "secret");
        backFromPlayer(activity);
        final Dialog dialog = ShadowDialog.getLatestDialog();
        // The message is the dialog itself, so a failure shows what appeared instead.
        assertTrue(String.valueOf(dialog), dialog instanceof DialogAddSn && dialog.isShowing());
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.btn_connectGP).getVisibility());
        // The VK button must stay hidden while the Google one shows.
        assertEquals(View.GONE, dialog.findViewById(R.id.btn_connectVK).getVisibility());

        // Set before the click so the connect flow finds an account to link.
        Session.setDeviceAccount("fb-reader", "fb-token");
        dialog.findViewById(R.id.btn_connectFb).performClick();
        // The Facebook button hides once the link is made.
        waitFor(() -> dialog.findViewById(R.id.btn_connectFb).getVisibility() == View.GONE);
        // Asks the server directly with Constants.TOKEN whether the user now has a Facebook
        // account.
        assertTrue(call("user/me.json", Constants.TOKEN).getJSONObject("user").getJSONObject("accounts").has("facebook"));
        // The dialog stays open after one link.
        assertTrue(dialog.isShowing());

        // Google is still missing, which would ask again; "later" holds it back.
        assertTrue(TargetManager.isGPlusEnabled());
        dialog.findViewById(R.id.btn_remind).performClick();
        assertFalse(dialog.isShowing());
        backFromPlayer(activity);
        Dialog latest = ShadowDialog.getLatestDialog();
        // Either no new dialog came and the latest is this closed one, or a newer one exists but
        // is not showing.
        assertTrue(latest == dialog || !latest.isShowing());
    }
}
