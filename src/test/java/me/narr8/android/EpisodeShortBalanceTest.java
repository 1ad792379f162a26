/*
 * Buys one paid episode for narrs to bring the balance down, then tries a second one that costs
 * more than what is left. The first buy, of e6, is confirmed through the dialog's yes button and
 * takes the balance from 5 to 2. The second showBuyDialog call is expected to open an offer wall
 * instead of any dialog. The end state is checked both in the app, where e2 stays Available, and
 * on the server through user/me.json.
 */
package me.narr8.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;

import android.app.Dialog;

import com.tapjoy.TapjoyConnect;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import me.narr8.android.dev.R;
import me.narr8.models.Episode.State;
import me.narr8.utils.ActionsWrapper;
import me.narr8.utils.Constants;
import me.narr8.utils.IGetObjectController;

/** A paid episode's buy-for-narrs button with too few narrs left: the free-narrs offers open, nothing is bought. */
@RunWith(RobolectricTestRunner.class)
public class EpisodeShortBalanceTest extends EpisodeJobs {

    @Test
    public void shortBalanceOpensTheOffersInsteadOfBuying() throws Exception {
        // The build with NARRs: the daily bonus's own answer sets the balance (5), not a later user refresh.
        Constants.NARRS_ENABLED = true;
        start("mira@example.com", "secret2");
        waitFor(() -> IGetObjectController.getInstance().getUser().getBalance() == 5);
        ActionsWrapper actions = IGetObjectController.getInstance().getActionsWrapper();
        String sure = activity.getString(R.string.COMMON_SURE);
        // The wait below goes from 5 to 2, so this buy costs 3 narrs.
        actions.showBuyDialog(sure, episode("e6"), openSerialAndFind("s2", "e6"), false);
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_yes).performClick();
        waitFor(() -> IGetObjectController.getInstance().getUser().getBalance() == 2);

        // The last dialog is kept so the identity check can prove that no new dialog came up for
        // the second buy.
        Dialog last = ShadowDialog.getLatestDialog();
        actions.showBuyDialog(sure, episode("e2"), null, false);
        idle();
        // Exactly one offer wall was shown, the answer to the short balance.
        assertEquals(1, TapjoyConnect.getTapjoyConnectInstance().getShownOfferWalls().size());
        assertSame(last, ShadowDialog.getLatestDialog());
        assertEquals(State.Available, episode("e2").getState());
        JSONObject user = call("user/me.json").getJSONObject("user");
        assertEquals(2, user.getInt("balance"));
        // The owned episodes are checked as text for the quoted id, so a partial match on another
        // id does not count.
        assertFalse(user.getJSONArray("episodes").toString().contains("\"e2\""));
    }
}
