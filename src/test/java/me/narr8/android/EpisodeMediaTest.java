/*
 * First installs audio book e4, opens it in the player view, and checks that a part is served over
 * HTTP from the kept zip. Then it gets video episode e3 and opens EpisodePlayer. It checks that
 * the player chose UniversalSceneWrapper and loaded the episode's canvas page.
 */
package me.narr8.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import me.narr8.android.dev.R;
import me.narr8.models.Episode;
import me.narr8.models.Episode.State;
import org.robolectric.shadows.ShadowMediaPlayer;

import me.narr8.engines.video.UniversalSceneWrapper;

/** The audio book from its episode button, then a universal (video) episode. */
@RunWith(RobolectricTestRunner.class)
public class EpisodeMediaTest extends EpisodeJobs {

    @Test
    public void audioBookPlaysFromItsZipThenVideoEpisodeLoadsItsCanvas() throws Exception {
        // Every source reports 60000 ms to the shadow media player, so the player has a length to
        // work with.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        start(true);
        openSerialAndFind("s1", "e4").performClick();
        final Episode e4 = episode("e4");
        waitFor(() -> e4.getState() == State.ReadyForRead);
        // The audio book's zip stays on disk after install, because the parts are served out of
        // it.
        assertTrue(new File(e4.getZipPath()).isFile());
        rowButton("e4").performClick();
        idle();
        View player = activity.findViewById(R.id.il_player);
        assertEquals(View.VISIBLE, player.getVisibility());
        assertTrue(((TextView) player.findViewById(R.id.lbl_title)).getText().toString().endsWith("The first night"));
        // The part is served from the zip by the local web server the media player reads.
        HttpURLConnection part = (HttpURLConnection) new URL("http://localhost:8477/part1.mp3").openConnection();
        assertEquals(200, part.getResponseCode());
        part.disconnect();

        // The first click gets e3. Once it is ReadyForRead, the second click opens the player.
        rowButton("e3").performClick();
        final Episode e3 = episode("e3");
        waitFor(() -> e3.getState() == State.ReadyForRead);
        rowButton("e3").performClick();
        Activity video = AppStart.settle(activity, EpisodePlayer.class, 20000);
        video.onWindowFocusChanged(true);
        idle();
        // The wrapper field shows which scene engine the player picked for this episode.
        assertTrue(((EpisodePlayer) video).wrapper instanceof UniversalSceneWrapper);
        String url = shadowOf(find(video.getWindow().getDecorView(), WebView.class)).getLastLoadedUrl();
        assertTrue(url, url.contains("/serials/s1/e3/data/canvas.html?"));
    }
}
