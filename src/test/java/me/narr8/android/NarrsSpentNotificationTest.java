/*
 * Buys e2 for narrs through the buy dialog, then opens the profile and looks for the NARRS_SPEND
 * entry in its notification list. spent scans the list adapter for the first item of that type and
 * returns -1 while there is none. That lets it serve both as the wait condition and as the index
 * used to read and tap the entry. The tap must leave the profile mode and show the episode's title
 * on screen.
 */
package me.narr8.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import me.narr8.android.dev.R;
import me.narr8.android.fragment.GlobalMode;
import me.narr8.models.Episode.State;
import me.narr8.models.UserNotify;
import me.narr8.utils.Constants;
import me.narr8.utils.IGetObjectController;

/** An episode bought for NARRs leaves a "spent" notification in the profile; its tap opens that episode. */
@RunWith(RobolectricTestRunner.class)
public class NarrsSpentNotificationTest extends EpisodeJobs {

    @Test
    public void spentNotificationOpensTheEpisode() throws Exception {
        start(true);
        IGetObjectController.getInstance().getActionsWrapper().showBuyDialog(activity.getString(R.string.COMMON_SURE),
                episode("e2"), openSerialAndFind("s1", "e2"), false);
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_yes).performClick();
        waitFor(() -> episode("e2").getState() == State.ReadyForRead);

        // The build with NARRs lists their notifications (the first commit's Constants leave them off).
        Constants.NARRS_ENABLED = true;
        activity.findViewById(R.id.ll_authorized_l).performClick();
        idle();
        // The list sits inside the pull-to-refresh view tagged notif within notif_list.
        final ListView notifications = ((PullToRefreshListView) activity.findViewById(R.id.notif_list)
                .findViewWithTag("notif")).getRefreshableView();
        waitFor(() -> spent(notifications) >= 0);
        // The profile mode is kept so the tap can be shown to change the current mode.
        GlobalMode profile = GlobalMode.getCurrentMode();
        String text = notifications.getAdapter().getItem(spent(notifications)).toString();
        assertEquals("You bought The Stairs for 5 NARRs", text);
        // The row is built through the adapter's getView and clicked directly, with no layout pass
        // of the list.
        notifications.getAdapter().getView(spent(notifications), null, notifications).performClick();
        idle();
        assertNotSame(profile, GlobalMode.getCurrentMode());
        String screen = AppStart.texts(activity.getWindow().getDecorView());
        // The mode and the screen text go into the message, so a failure shows where the tap led.
        assertTrue(GlobalMode.getCurrentMode() + "\n" + screen, screen.contains("The Stairs"));
    }

    private static int spent(ListView list) {
        // A null adapter counts as an empty list and gives -1 instead of throwing, so the method
        // can be polled before the list is filled.
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++)
            if (((UserNotify) list.getAdapter().getItem(i)).getType() == UserNotify.Type.NARRS_SPEND)
                return i;
        return -1;
    }
}
