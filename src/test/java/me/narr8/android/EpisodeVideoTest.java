package me.narr8.android;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.ImageView;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import me.narr8.android.dev.R;
import me.narr8.engines.utils.SceneWrapperUtils;
import me.narr8.engines.video.UniversalSceneWrapper;
import me.narr8.models.Episode;
import me.narr8.models.Episode.State;
import me.narr8.utils.sounds.SoundManager;

/**
 * The video episode: first and last frames saved at install, its scenes sent over the bridge with a
 * timing, played through Robolectric's media player, the timing sent back, the next scene's
 * transition image taken from its video, a background sound faded in.
 */
@RunWith(RobolectricTestRunner.class)
public class EpisodeVideoTest extends EpisodeJobs {

    private EpisodePlayer player;

    @Test
    public void videoScenesPlayWithTimingsAndTransitionImages() throws Exception {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
        start(true);
        final Episode e3 = episode("e3");
        frames(e3, "scene1.mp4");
        openSerialAndFind("s1", "e3").performClick();
        waitFor(() -> e3.getState() == State.ReadyForRead);
        assertTrue(new File(e3.getPath(), "scene1.mp4_firstFrame").isFile());
        assertTrue(new File(e3.getPath(), "scene1.mp4_lastFrame").isFile());
        frames(e3, "scene2.mp4"); // no frame files for it: the transition reads its video

        rowButton("e3").performClick();
        player = (EpisodePlayer) AppStart.settle(activity, EpisodePlayer.class, 20000);
        player.onWindowFocusChanged(true);
        idle();
        assertTrue(player.wrapper instanceof UniversalSceneWrapper);
        bridge("VideoController.addCallbackForEvent/?[\"sceneTiming\",7]");
        bridge("VideoController.startNewScene/?[\"scene1.mp4\",1]");
        bridge("VideoController.addTimings/?[[500],1]");
        bridge("VideoController.finalizeScene/?[1]");
        bridge("VideoController.startNewScene/?[\"scene2.mp4\",1]");
        bridge("VideoController.finalizeScene/?[1]");
        bridge("VideoController.allScenesSent/?[1]");
        bridge("VideoController.playForward/?[1]");
        WebView web = find(player.getWindow().getDecorView(), WebView.class);
        waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            return String.valueOf(shadowOf(web).getLastLoadedUrl()).contains("executeCallback(7");
        });
        // An episode sound: a background track faded in.
        bridge("AudioController.addSoundToList_forKey_ofType/?[\"scene1.mp4\",\"bg\",2,1]");
        bridge("AudioController.fadeInAndPlay_dur/?[\"bg\",0.5,1]");
        assertTrue(sound("bg").isPlaying());
        // A playback error: the next play loads the track again and plays it (calls that the
        // player's state does not allow fail, as on a device).
        shadowOf(sound("bg")).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
        shadowOf(sound("bg")).invokeErrorListener(1, 0);
        bridge("AudioController.playSoundAsync/?[\"bg\",1]");
        assertTrue(sound("bg").isPlaying());

        // The next scene is prepared with its transition images: the last frame of this one, the first of the next.
        bridge("VideoController.setNextScene/?[1,1]");
        waitFor(() -> image(R.id.img_transition2) != null);
        assertNotNull(image(R.id.img_transition1));
        bridge("VideoController.addCallbackForEvent/?[\"transitionEnded\",8]");
        bridge("VideoController.transitionToNextSceneWithType_andDuration/?[5242880,0.5,1]"); // a cross dissolve
        waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return String.valueOf(shadowOf(web).getLastLoadedUrl()).contains("executeCallback(8");
        });
        assertTrue(player.wrapper.getCurrentScene() == 1);
    }

    /** What the device's decoder would give for the video: its length and its first and last frames. */
    private static void frames(Episode e, String video) {
        for (String path : new String[] {e.getPath() + video, new File(e.getPath(), video).getAbsolutePath()}) {
            DataSource ds = DataSource.toDataSource(path);
            ShadowMediaMetadataRetriever.addMetadata(ds, MediaMetadataRetriever.METADATA_KEY_DURATION, "1000");
            ShadowMediaMetadataRetriever.addFrame(ds, 0, Bitmap.createBitmap(32, 18, Bitmap.Config.ARGB_8888));
            ShadowMediaMetadataRetriever.addFrame(ds, 1000000, Bitmap.createBitmap(32, 18, Bitmap.Config.ARGB_8888));
        }
    }

    @SuppressWarnings("unchecked")
    private static me.narr8.utils.sounds.MediaPlayer sound(String key) throws Exception {
        Field map = SoundManager.class.getDeclaredField("soundMap");
        map.setAccessible(true);
        return ((Map<Object, me.narr8.utils.sounds.MediaPlayer>) map.get(null)).get(key);
    }

    private Bitmap image(int id) {
        ImageView view = (ImageView) player.wrapper.getView().findViewById(id);
        return view.getDrawable() instanceof BitmapDrawable ? ((BitmapDrawable) view.getDrawable()).getBitmap() : null;
    }

    private void bridge(String call) {
        SceneWrapperUtils.handleNativeFunction(player.wrapper, "native://" + call);
        idle();
    }
}
