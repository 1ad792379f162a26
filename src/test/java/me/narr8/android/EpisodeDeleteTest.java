/*
 * Installs e1, then switches the serial list page into edit mode, where the episode row's button
 * turns into Delete. It confirms the dialog that follows. It waits until the episode is back to
 * Available and its directory is gone from disk.
 */
package me.narr8.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import me.narr8.android.dev.R;
import me.narr8.android.fragment.GlobalMode;
import me.narr8.models.Episode;
import me.narr8.models.Episode.State;

/** An installed episode deleted from the serial page's edit mode: confirmed, its files gone, to be got again. */
@RunWith(RobolectricTestRunner.class)
public class EpisodeDeleteTest extends EpisodeJobs {

    @Test
    public void installedEpisodeIsDeletedFromTheSerialPage() throws Exception {
        start(true);
        openSerialAndFind("s1", "e1").performClick();
        final Episode e1 = episode("e1");
        waitFor(() -> e1.getState() == State.ReadyForRead);

        // After this click, rowButton builds the row again, so the button label it returns
        // reflects edit mode.
        GlobalMode.FRAGMENT_SERIAL_LIST.getExFragment().getView().findViewById(R.id.btn_edit_my_series).performClick();
        idle();
        View delete = rowButton("e1");
        assertEquals(activity.getString(R.string.COMMON_DELETE), ((TextView) delete).getText().toString());
        delete.performClick();
        idle();
        // The dialog must carry the delete confirmation text before the test presses yes.
        assertTrue(AppStart.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView())
                .contains(activity.getString(R.string.EPISODE_DELETE_CONFIRM)));
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_yes).performClick();
        // The state change and the file removal can finish at different moments, so both must hold
        // together before the wait ends.
        waitFor(() -> e1.getState() == State.Available && !new File(e1.getEpisodeDir()).exists());
    }
}
