/*
 * Downloads audio book e4, opens it in the player view inside the activity, and steps through its
 * parts with next and previous. It then seeks within a part and plays. Finally it asks
 * AudioEpisodePlayer to rebuild the last played book and checks that it resumes on the same part
 * and second. Sign-in, the serial page and the waits come from EpisodeJobs.
 */
package me.narr8.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

import me.narr8.android.dev.R;
import me.narr8.engines.utils.AudioEpisodePlayer;
import me.narr8.models.Episode;
import me.narr8.models.Episode.State;

/** The audio book's player: next and previous part, a seek, and the part and time kept for the next start. */
@RunWith(RobolectricTestRunner.class)
public class EpisodeAudioBookTest extends EpisodeJobs {

    @Test
    public void partsTurnSeekAndTheLastPlaceIsKept() throws Exception {
        // Every media source reports a duration of 60000 ms to the shadow media player. Each part
        // therefore has a known length, and a seek to 30 falls inside it.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        start(true);
        openSerialAndFind("s1", "e4").performClick();
        final Episode e4 = episode("e4");
        waitFor(() -> e4.getState() == State.ReadyForRead);
        // The same row button is clicked again once e4 is ReadyForRead. The first click got the
        // episode; this one opens the player.
        rowButton("e4").performClick();
        idle();
        View player = activity.findViewById(R.id.il_player);
        TextView title = (TextView) player.findViewById(R.id.lbl_title);
        assertTrue(title.getText().toString().endsWith("The first night"));

        player.findViewById(R.id.btn_next).performClick();
        idle();
        assertTrue(title.getText().toString().endsWith("The second night"));
        player.findViewById(R.id.btn_prev).performClick();
        idle();
        assertTrue(title.getText().toString().endsWith("The first night"));
        // After next, previous and next, the player is on the second part, which the final check
        // expects as track number 2.
        player.findViewById(R.id.btn_next).performClick();
        idle();

        // The reader drags the time bar to 0:30.
        SeekBar bar = (SeekBar) player.findViewById(R.id.pb_time);
        // The shadow's listener is called by hand as start, progress change and stop, so the seek
        // is handled the way a finished touch drag at progress 30 would be.
        SeekBar.OnSeekBarChangeListener drag = shadowOf(bar).getOnSeekBarChangeListener();
        drag.onStartTrackingTouch(bar);
        bar.setProgress(30);
        drag.onStopTrackingTouch(bar);
        idle();
        player.findViewById(R.id.btn_play).performClick();
        idle();

        // The next start shows the last book at the same part and second.
        AudioEpisodePlayer next = AudioEpisodePlayer.showLastPlayedIfExists(player);
        next.resumePlayer(false);
        idle();
        assertEquals(2, next.getCurrentTrackNumber());
        // 30 is the second the drag set, so the part and the time both come back as they were
        // left.
        assertEquals(30, next.getCurrentTime());
    }
}
