/*
 * Runs the single-episode build, whose player is the start activity, against StubServer. APP_TYPE
 * and HOST are set before EpisodePlayerSingle is built. The test watches the waiting view and the
 * percentage while the bundled episode is copied out and unpacked, and it takes a non-null wrapper
 * as the sign that playing has begun. Focus is given a second time to check that a repeated start
 * is ignored. After that the files on disk and the WebView's URL are checked, and back followed by
 * yes on the exit dialog finishes the activity.
 */
package me.narr8.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import me.narr8.android.dev.R;
import me.narr8.engines.utils.SceneWrapper;
import me.narr8.utils.Constants;

/** The single-episode app: its bundled episode copied out of the APK, unpacked with progress, played; the exit dialog. */
@RunWith(RobolectricTestRunner.class)
public class EpisodeSingleAppTest extends EpisodeJobs {

    @Test
    public void bundledEpisodeIsCopiedOutUnpackedAndPlayed() throws Exception {
        // The server's address goes into HOST before the activity is built, so the activity's
        // first requests reach it.
        base = AppStart.startServer();
        // The single-episode app is the build whose APP_TYPE string is EPISODE; its player is its start activity.
        Constants.APP_TYPE = Constants.AppType.EPISODE;
        Constants.HOST = base;
        // The lifecycle is run only up to resume, so the waiting view can be checked before
        // visible() shows the window.
        ActivityController<EpisodePlayerSingle> controller = Robolectric.buildActivity(EpisodePlayerSingle.class)
                .create().start().postCreate(null).resume();
        final EpisodePlayerSingle single = controller.get();
        TextView percent = (TextView) single.findViewById(R.id.single_app_waiting_percent);
        assertEquals(View.VISIBLE, single.findViewById(R.id.single_app_waiting).getVisibility());
        // The window gets its focus while the episode unpacks: no second start, no second unpack.
        single.onWindowFocusChanged(true);
        controller.visible();
        waitFor(() -> single.wrapper != null);
        // By the time the wrapper exists, the unpack progress reads 100%.
        assertEquals("100%", percent.getText().toString());
        SceneWrapper wrapper = single.wrapper;
        // A second focus after playing has started must keep the same wrapper and show no dialog,
        // and the sleep gives any second start time to appear.
        single.onWindowFocusChanged(true);
        Thread.sleep(500);
        idle();
        assertSame(wrapper, single.wrapper);
        assertNull(ShadowDialog.getLatestDialog());
        assertTrue(new File(EpisodePlayer.episode.getPath(), "scene1.html").isFile());
        assertTrue(EpisodePlayer.episode.getInfoFile().isFile());
        // After unpacking the zip is gone, while the scene and the info file remain.
        assertFalse(new File(EpisodePlayer.episode.getZipPath()).exists());
        String url = shadowOf(find(single.getWindow().getDecorView(), WebView.class)).getLastLoadedUrl();
        // The URL is passed as the message, so a failure shows what was loaded.
        assertTrue(url, url.contains("/data/scene1.html?") && url.contains("singleApp=1"));

        single.onBackPressed();
        assertTrue(AppStart.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView())
                .contains(single.getString(R.string.COMMON_EXIT_APP)));
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_yes).performClick();
        idle();
        assertTrue(single.isFinishing());
    }
}
