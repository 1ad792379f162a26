/*
 * Opens the popup page of secure episode e5 and presses Watch online instead of downloading. It
 * waits for the player's wrapper and then checks three things: the episode is marked online, no
 * zip was saved locally, and the local web server serves the decrypted page.
 */
package me.narr8.android;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import me.narr8.android.dev.R;
import me.narr8.android.fragment.GlobalMode;
import me.narr8.models.Episode;

/** A secure serial's episode watched online: licensed, read from the server's zip by ranges, served decrypted by the local web server. */
@RunWith(RobolectricTestRunner.class)
public class EpisodeOnlineTest extends EpisodeJobs {

    @Test
    public void protectedEpisodePlaysOnlineThroughTheLocalWebServer() throws Exception {
        start(true);
        final Episode e5 = episode("e5");
        // The episode's row on the serial page opens its popup page; its Watch button plays it online.
        openSerialAndFind("s2", "e5").getRootView().performClick();
        idle();
        // The popup page is found by its tag, which is the Episode object itself.
        View page = GlobalMode.FRAGMENT_SERIAL.getExFragment().getView().findViewWithTag(e5);
        page.findViewById(R.id.btn_watch_online).performClick();
        Activity player = AppStart.settle(activity, EpisodePlayer.class, 30000);
        player.onWindowFocusChanged(true);
        // The wrapper is set only after online play has been prepared, so the checks wait for it.
        waitFor(() -> ((EpisodePlayer) player).wrapper != null);
        idle();
        assertTrue(e5.isOnline());
        // No zip exists locally because the episode is read from the server's zip by ranges.
        assertFalse(new File(e5.getZipPath()).exists());
        assertTrue(servedPage(player).contains("<title>Seeds</title>"));
    }
}
