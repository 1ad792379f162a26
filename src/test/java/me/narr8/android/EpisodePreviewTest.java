/*
 * Checks a paid episode's preview from fetching it to the buy prompt at its end. The preview for
 * e2 is built from e1's content and fetched through the catalog's getOrPlayItem with the episode
 * row as anchor. Once it is ReadyForRead, a second call with no view plays it. The test then
 * reports over the bridge that section 1 of 2 is finished, which brings up a dialog whose yes
 * button starts an activity carrying the buy-episode action.
 */
package me.narr8.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import me.narr8.android.dev.R;
import me.narr8.android.fragment.GlobalMode;
import me.narr8.engines.utils.SceneWrapperUtils;
import me.narr8.models.Episode;
import me.narr8.models.EpisodePreview;
import me.narr8.models.Episode.State;

/** A paid episode's preview: got, played to its end, where the buy dialog takes the reader back to buy the episode. */
@RunWith(RobolectricTestRunner.class)
public class EpisodePreviewTest extends EpisodeJobs {

    @Test
    public void previewEndsWithTheBuyDialog() throws Exception {
        start(true);
        // The stand-in server sends no previews: e2's is made from the free first episode's content.
        final Episode e2 = episode("e2");
        // The test keeps this object to watch its state, while the catalog calls below go through
        // e2.getEpisodePreview().
        final EpisodePreview preview = new EpisodePreview(e2, new JSONObject().put("preview", episode("e1").getContent().getData()));
        // The episode popup's preview button.
        GlobalMode.getCatalog().getOrPlayItem(e2.getEpisodePreview(), openSerialAndFind("s1", "e2"), false);
        waitFor(() -> preview.getState() == State.ReadyForRead);
        // Called again once the preview is ready, with no anchor view, the same catalog call now
        // plays it instead of fetching it.
        GlobalMode.getCatalog().getOrPlayItem(e2.getEpisodePreview(), null, false);
        EpisodePlayer player = (EpisodePlayer) AppStart.settle(activity, EpisodePlayer.class, 20000);
        player.onWindowFocusChanged(true);
        idle();
        // Section 1 of 2 is set and then reported finished, and the dialog is expected after that
        // finish without any second section being played.
        SceneWrapperUtils.handleNativeFunction(player.wrapper, "native://Navigation.setSectionNumber_sectionsCount/?[1,2,1]");
        SceneWrapperUtils.handleNativeFunction(player.wrapper, "native://Navigation.sectionFinished/?[1,2]");
        idle();
        // The dialog is identified by its text, the read-full description string, rather than by
        // its class.
        assertTrue(AppStart.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView())
                .contains(activity.getString(R.string.EPISODE_READ_FULL_DESC)));
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_yes).performClick();
        // The yes button leads to a started activity whose EXTRA_ACTION is EXTRA_BUY_EP, and that
        // is how the test sees the reader sent back to buy.
        Intent back = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Catalog.EXTRA_BUY_EP, back.getStringExtra(Catalog.EXTRA_ACTION));
    }
}
