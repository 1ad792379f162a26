/*
 * Shares serial s1 from its page to Facebook, VK, Twitter and Google+ while signed in, then shares
 * from the header, invites Facebook friends, and finally shares with the stub server stopped.
 * Facebook calls are checked through Request.getExecutedRequests(). VK wall posts and tweets are
 * checked in the stub server's "events" through posted and waitPosted. Google+ is checked through
 * the intent the activity starts. The counts and list indices (requests 0 then 1, posts 1 then 2)
 * only hold when the steps run in this order.
 */
package me.narr8.android.fragments_v2;

import static me.narr8.android.AccountScreens.idle;
import static me.narr8.android.AccountScreens.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.facebook.Request;
import com.facebook.Session;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import me.narr8.android.AccountScreens;
import me.narr8.android.catalog.CatalogData;
import me.narr8.android.dev.R;
import me.narr8.android.fragment.GlobalMode;
import me.narr8.social.tweet.Tweet;
import me.narr8.social.tweet.TwitterDialog;
import me.narr8.stubserver.StubServer;
import me.narr8.utils.IGetObjectController;
import me.narr8.utils.Utils;

/**
 * A serial shared from its page to Facebook, VK, Twitter and Google+, each signing in first; then
 * from the header without signing in again; Facebook friends invited.
 */
@RunWith(RobolectricTestRunner.class)
public class ShareTest {

    @After
    public void stop() {
        StubServer.stop();
        Session.setDeviceAccount(null, null);
    }

    @Test
    public void serialSharedEverywhereThenFromTheHeaderAndInvites() throws Exception {
        final Activity activity = AccountScreens.start();
        AccountScreens.login(activity, "reader@example.com", "secret");
        // The deep link to the serial must be handled, meaning it returns true, before the cover
        // click can open the serial's page.
        assertTrue(GlobalMode.getCatalog().handleExtraActions(Uri.parse("narr8://serial/s1")));
        idle();
        GlobalMode.FRAGMENT_SERIAL_LIST.getExFragment().getView().findViewById(R.id.img_cover).performClick();
        idle();
        View page = GlobalMode.FRAGMENT_SERIAL.getExFragment().getView();
        // This link is expected in every share made from the page.
        String link = Utils.getShareLink(CatalogData.getSerialById("s1"));

        // The device account is set before the click, so the Facebook share signs in without a
        // login screen.
        Session.setDeviceAccount("fb-reader", "fb-token");
        page.findViewById(R.id.btn_ep_like_fb).performClick();
        // The feed post is sent asynchronously, so the test waits for exactly one executed request
        // before reading it.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return Request.getExecutedRequests().size() == 1;
            }
        });
        assertEquals("me/feed", Request.getExecutedRequests().get(0).getGraphPath());
        assertEquals(link, Request.getExecutedRequests().get(0).getParameters().getString("link"));

        page.findViewById(R.id.btn_ep_like_vk).performClick();
        idle();
        SocialSignUpTest.signInOnPage(ShadowDialog.getLatestDialog(), 0);
        // The VK share carries the serial's link as its attachments.
        waitPosted("wall", 1);
        assertEquals(link, posted("wall").get(0).get("attachments"));

        page.findViewById(R.id.btn_ep_like_tw).performClick();
        // The Twitter dialog is reached through its static instance and must both exist and be
        // showing before signing in.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return TwitterDialog.getInstance() != null && TwitterDialog.getInstance().isShowing();
            }
        });
        SocialSignUpTest.signInOnPage(TwitterDialog.getInstance(), 0);
        waitPosted("tweet", 1);
        assertEquals(link, posted("tweet").get(0).get("status"));
        // The Twitter screen's start (as after a later sign-in) does not post the sent text again.
        Robolectric.buildActivity(Tweet.class, new Intent()).setup();
        // The wait gives a repeated post time to reach the server. The count of 1 shows that
        // starting the Twitter screen did not send the text again.
        Thread.sleep(1000);
        assertEquals(1, posted("tweet").size());

        page.findViewById(R.id.btn_ep_like_gplus).performClick();
        // Google+ sharing leaves the app as a started ACTION_SEND intent whose text is the link.
        Intent plus = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_SEND, plus.getAction());
        assertEquals(link, plus.getStringExtra(Intent.EXTRA_TEXT));

        // The header's buttons share the app's link with the accounts now linked.
        activity.findViewById(R.id.img_ab_share_tw).performClick();
        activity.findViewById(R.id.img_ab_share_vk).performClick();
        // No new sign-in happens here, so the header's shares must raise both counts to 2. Tweet
        // index 1 holds the app's general share link.
        waitPosted("tweet", 2);
        waitPosted("wall", 2);
        assertEquals(Utils.getShareLink(), posted("tweet").get(1).get("status"));

        // Facebook friends invited through its request dialog.
        IGetObjectController.getInstance().getActionsWrapper().showInviteFriendsDialog();
        idle();
        Dialog invite = ShadowDialog.getLatestDialog();
        // The Send button is found by its text. Its request is at index 1 because the feed post is
        // at index 0.
        assertTrue(click(invite.getWindow().getDecorView(), "Send"));
        assertEquals("me/apprequests", Request.getExecutedRequests().get(1).getGraphPath());

        // With the server out of reach the wall post fails, and the reader is told so.
        StubServer.stop();
        activity.findViewById(R.id.img_ab_share_vk).performClick();
        final String failed = activity.getString(R.string.ERROR_SEND_DATA);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return failed.equals(ShadowToast.getTextOfLatestToast());
            }
        });
    }

    /**
     * Searches depth-first and clicks the first TextView, buttons included, whose text equals the
     * given text. It returns performClick's result, or false if none matches.
     */
    private static boolean click(View v, String text) {
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText()))
            return v.performClick();
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                if (click(((ViewGroup) v).getChildAt(i), text))
                    return true;
        return false;
    }

    /** The server's wall posts ("wall") or tweets ("tweet"), oldest first. */
    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> posted(String kind) {
        // Keeps, in the server's order, the events that are maps holding the given key, and skips
        // any other entries.
        List<Map<String, Object>> found = new ArrayList<Map<String, Object>>();
        for (Object e : (List<Object>) StubServer.received("events"))
            if (e instanceof Map && ((Map<String, Object>) e).containsKey(kind))
                found.add((Map<String, Object>) e);
        return found;
    }

    private static void waitPosted(final String kind, final int count) throws Exception {
        // The wait succeeds only on an exact count, so extra posts that push the count past it
        // make the wait fail.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return posted(kind).size() == count;
            }
        });
    }
}
