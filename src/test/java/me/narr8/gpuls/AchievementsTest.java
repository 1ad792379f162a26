/*
 * Walks a signed-in reader through Play Games from the profile screen. The first achievements tap
 * starts the Google connection and the test waits for it. The next taps must start the
 * achievements and leaderboards screens for a result. A Facebook like on an episode page must then
 * add one step to an achievement and give a leaderboard score of 1. Every step runs on the
 * activity that AccountScreens.start returns and depends on the state the previous step left.
 */
package me.narr8.gpuls;

import static me.narr8.android.AccountScreens.idle;
import static me.narr8.android.AccountScreens.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.net.Uri;

import com.facebook.Session;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.leaderboard.LeaderboardVariant;
import com.google.android.gms.games.leaderboard.Leaderboards;

import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import me.narr8.android.AccountScreens;
import me.narr8.android.dev.R;
import me.narr8.android.fragment.GlobalMode;
import me.narr8.extended.views.viewpager.PageContainer;
import me.narr8.stubserver.StubServer;
import me.narr8.utils.Constants;

/**
 * With Play Games on, the profile's buttons sign in to Google, then show the achievements and the
 * leaderboards; an episode liked on Facebook counts in both.
 */
@RunWith(RobolectricTestRunner.class)
public class AchievementsTest {

    @After
    public void stop() {
        StubServer.stop();
        Session.setDeviceAccount(null, null);
        GoogleApiClient.setDeviceAccount(null, null, null);
    }

    @Test
    public void profileButtonsShowGamesAndALikeCounts() throws Exception {
        final Activity activity = AccountScreens.start();
        // The build with Play Games (the first commit's FullSplash leaves it off).
        Constants.GPLAY_ENABLED = true;
        AccountScreens.login(activity, "reader@example.com", "secret");
        // The Google account must exist before the first achievements tap, because that tap signs
        // in with it.
        GoogleApiClient.setDeviceAccount("reader@gmail.example", "g-reader", "Reader");
        activity.findViewById(R.id.ll_authorized_l).performClick();
        idle();
        // Not connected yet: the first tap signs in; then each button opens its Play Games screen.
        activity.findViewById(R.id.btn_achievs).performClick();
        // Polls until the API client is connected and a token is held. The connection comes back
        // asynchronously, so asserting straight after the click would be too early.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return GPlusController.getApiClient().isConnected() && GPlusController.getToken() != null;
            }
        });
        activity.findViewById(R.id.btn_achievs).performClick();
        ShadowActivity.IntentForResult shown = shadowOf(activity).getNextStartedActivityForResult();
        // The request code tells the achievements screen apart from the leaderboards one (77). The
        // intent's action must equal the one Games builds for this client.
        assertEquals(55, shown.requestCode);
        assertEquals(Games.Achievements.getAchievementsIntent(GPlusController.getApiClient()).getAction(), shown.intent.getAction());
        activity.findViewById(R.id.btn_leaderboards).performClick();
        assertEquals(77, shadowOf(activity).getNextStartedActivityForResult().requestCode);

        // A like of an episode from its page, through Narr8Stat's event handler.
        Session.setDeviceAccount("fb-reader", "fb-token");
        // The episode link must be accepted. The idle call after it lets the serial screen open
        // before its pager is looked up.
        assertTrue(GlobalMode.getCatalog().handleExtraActions(Uri.parse("narr8://episode/e1")));
        idle();
        PageContainer pages = GlobalMode.FRAGMENT_SERIAL.getExFragment().getView().findViewById(R.id.gv_serial_pager);
        pages.getCurrentView().findViewById(R.id.btn_ep_like_fb).performClick();
        // The achievement update also arrives asynchronously, so the test polls until the step
        // count reaches exactly 1.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return Games.Achievements.getSteps(GPlusController.getApiClient(), "CgkIuJvew8QOEAIQBg") == 1;
            }
        });
        // The anonymous callback cannot assign a local, so the score goes into a one-element
        // array.
        final long[] score = {0};
        Games.Leaderboards.loadCurrentPlayerLeaderboardScore(GPlusController.getApiClient(), "CgkIuJvew8QOEAIQEg",
                LeaderboardVariant.TIME_SPAN_ALL_TIME, LeaderboardVariant.COLLECTION_PUBLIC)
                .setResultCallback(new ResultCallback<Leaderboards.LoadPlayerScoreResult>() {
                    public void onResult(Leaderboards.LoadPlayerScoreResult result) {
                        score[0] = result.getScore().getRawScore();
                    }
                });
        // Idling delivers the pending leaderboard result to the callback before the score is read.
        idle();
        assertEquals(1, score[0]);
    }
}
