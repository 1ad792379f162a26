package me.narr8.android;

import static org.junit.Assert.assertEquals;

import com.facebook.Request;
import com.facebook.Session;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import me.narr8.engines.utils.SceneWrapperUtils;
import me.narr8.models.Episode;
import me.narr8.models.Episode.State;
import me.narr8.stubserver.StubServer;
import me.narr8.utils.Utils;

/** The player's page shares the episode on Facebook and invites a friend by mail through the server. */
@RunWith(RobolectricTestRunner.class)
public class EpisodePlayerShareTest extends EpisodeJobs {

    @Test
    public void playerSharesAndInvitesByMail() throws Exception {
        start(true);
        openSerialAndFind("s1", "e1").performClick();
        final Episode e1 = episode("e1");
        waitFor(() -> e1.getState() == State.ReadyForRead);
        rowButton("e1").performClick();
        EpisodePlayer player = (EpisodePlayer) AppStart.settle(activity, EpisodePlayer.class, 20000);
        // Focus is handed to the player by hand, and idle() then runs the queued work before the
        // bridge calls use player.wrapper.
        player.onWindowFocusChanged(true);
        idle();

        // The device account is set only around the share, and the finally clears it even when the
        // wait fails, so later steps and tests never see it.
        Session.setDeviceAccount("fb-reader", "fb-token");
        try {
            SceneWrapperUtils.handleNativeFunction(player.wrapper, "native://Navigation.anyAction_additionalParameters/?[\"appShareFB\",{},1]");
            waitFor(() -> Request.getExecutedRequests().size() == 1);
        } finally {
            Session.setDeviceAccount(null, null);
        }
        // The one executed request must carry the episode's share link as its link parameter.
        assertEquals(Utils.getShareLink(e1), Request.getExecutedRequests().get(0).getParameters().getString("link"));

        SceneWrapperUtils.handleNativeFunction(player.wrapper,
                "native://Navigation.anyAction_additionalParameters/?[\"appInviteByMail\",{\"email\":\"friend@example.com\"},1]");
        // The invite goes through the server rather than a local mail screen, so the test reads
        // the server's outbox.
        waitFor(() -> StubServer.outbox().size() == 1);
        assertEquals("friend@example.com", StubServer.outbox().get(0).get("to"));
        assertEquals("episode:e1", StubServer.outbox().get(0).get("invite"));
        // a plus sign is part of the address the server gets
        SceneWrapperUtils.handleNativeFunction(player.wrapper,
                "native://Navigation.anyAction_additionalParameters/?[\"appInviteByMail\",{\"email\":\"friend+news@example.com\"},1]");
        // A count of 2 shows that a second mail was queued rather than the first replaced, and
        // index 1 holds the new address unchanged.
        waitFor(() -> StubServer.outbox().size() == 2);
        assertEquals("friend+news@example.com", StubServer.outbox().get(1).get("to"));
    }
}
