/*
 * Buys paid episode e2 by calling showBuyDialog directly, as the popup's buy-for-narrs button
 * would. It then confirms the dialog and waits for the episode to be installed. Finally it asks
 * user/me.json whether the balance fell by the price and whether e2 is now among the user's
 * episodes.
 */
package me.narr8.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import me.narr8.android.dev.R;
import me.narr8.models.Episode;
import me.narr8.models.Episode.State;
import me.narr8.utils.IGetObjectController;

/** A paid episode bought for narrs after the confirm dialog: balance down, owned, installed. */
@RunWith(RobolectricTestRunner.class)
public class EpisodeBuyTest extends EpisodeJobs {

    @Test
    public void paidEpisodeIsBoughtForNarrsAfterConfirm() throws Exception {
        start(true);
        // The balance is read before buying, so the check is relative and does not depend on the
        // starting amount.
        int balance = call("user/me.json").getJSONObject("user").getInt("balance");
        // The buy-for-narrs button of the episode's popup.
        IGetObjectController.getInstance().getActionsWrapper().showBuyDialog(activity.getString(R.string.COMMON_SURE),
                episode("e2"), openSerialAndFind("s1", "e2"), false);
        Dialog confirm = ShadowDialog.getLatestDialog();
        // The confirm dialog must show "5", the same price that is expected to come off the
        // balance below.
        assertTrue(AppStart.texts(confirm.getWindow().getDecorView()).contains("5"));
        confirm.findViewById(R.id.btn_yes).performClick();
        final Episode e2 = episode("e2");
        // Paying and installing both happen after the click, so the server is asked only once e2
        // is ReadyForRead.
        waitFor(() -> e2.getState() == State.ReadyForRead);
        JSONObject user = call("user/me.json").getJSONObject("user");
        assertEquals(balance - 5, user.getInt("balance"));
        assertTrue(user.getJSONArray("episodes").toString().contains("\"e2\""));
    }
}
