/*
 * Takes free episode e1 from the Download button on its row and waits until it is ReadyForRead. It
 * then checks the files on disk and the server's record of the user's episodes. Last, it presses
 * the button again, now labelled Read, and checks the URL the EpisodePlayer's WebView loaded for
 * the first scene.
 */
package me.narr8.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import me.narr8.android.dev.R;
import me.narr8.models.Episode;
import me.narr8.models.Episode.State;

/** A free episode from its button: got, downloaded, checked, unpacked, micro-updated, then played as HTML. */
@RunWith(RobolectricTestRunner.class)
public class EpisodeDownloadPlayTest extends EpisodeJobs {

    @Test
    public void freeEpisodeIsGotDownloadedInstalledAndPlayed() throws Exception {
        start(true);
        View button = openSerialAndFind("s1", "e1");
        // Before anything happens, the row's button is labelled Download.
        assertEquals(activity.getString(R.string.COMMON_DOWNLOAD), ((TextView) button).getText().toString());
        button.performClick();
        final Episode e1 = episode("e1");
        waitFor(() -> e1.getState() == State.ReadyForRead);

        // Unpacked, the zip gone, the info file written, the micro update applied over data/.
        File data = new File(e1.getPath());
        assertTrue(new File(data, "scene1.html").isFile());
        // For this free episode the zip is deleted once it has been unpacked, unlike the secure
        // episode in EpisodeLicenceTest.
        assertFalse(new File(e1.getZipPath()).exists());
        // The first line of the info file must equal the MD5 of the episode's content.
        assertEquals(e1.getContent().getMD5(), Files.readAllLines(e1.getInfoFile().toPath()).get(0));
        // scene2.html is where the test looks for the text written by the micro update over data/.
        assertTrue(new String(Files.readAllBytes(new File(data, "scene2.html").toPath()), "UTF-8").contains("The Knock"));
        assertTrue(call("user/me.json").getJSONObject("user").getJSONArray("episodes").toString().contains("\"e1\""));

        // The row is built again so the button shows its new label; the old view still has
        // Download.
        button = rowButton("e1");
        assertEquals(activity.getString(R.string.SERIAL_READ), ((TextView) button).getText().toString());
        button.performClick();
        // settle waits up to 20000 ms for EpisodePlayer to become the current activity.
        Activity player = AppStart.settle(activity, EpisodePlayer.class, 20000);
        assertTrue(player instanceof EpisodePlayer);
        // The test gives the window focus by hand, then idles, before it reads the URL the page
        // loaded.
        player.onWindowFocusChanged(true);
        idle();
        WebView web = find(player.getWindow().getDecorView(), WebView.class);
        String url = shadowOf(web).getLastLoadedUrl();
        // The URL is passed as the failure message. pages_count=2 matches the episode's two
        // scenes.
        assertTrue(url, url.contains("/serials/s1/e1/data/scene1.html?") && url.contains("pages_count=2"));
    }
}
