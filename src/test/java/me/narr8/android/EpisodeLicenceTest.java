/*
 * Gets e5 from secure serial s2 and waits until the episode is installed and has a licence IV. It
 * checks that the zip is kept, the licence is valid, and the manifest can be read through the
 * episode's file stream. It also checks that the server refuses a licence for e6, which the reader
 * does not own. Then it plays e5 and reads the decrypted page back from the local web server.
 */
package me.narr8.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import me.narr8.android.fragment.GlobalMode;
import me.narr8.models.Episode;
import me.narr8.models.Episode.State;
import me.narr8.utils.Narr8Utils;

/** A secure serial's episode: licence stored and valid, zip kept whole and played decrypted; none for a non-owner. */
@RunWith(RobolectricTestRunner.class)
public class EpisodeLicenceTest extends EpisodeJobs {

    @Test
    public void secureEpisodeIsLicensedAndKeptWhole() throws Exception {
        start(true);
        openSerialAndFind("s2", "e5").performClick();
        final Episode e5 = episode("e5");
        // ReadyForRead alone does not prove a licence was stored, so the wait also requires a
        // non-empty licence IV.
        waitFor(() -> e5.getState() == State.ReadyForRead && !e5.getLicenseIV().isEmpty());
        // The zip stays on disk for a secure episode, whereas the free episode's zip is deleted.
        assertTrue(new File(e5.getZipPath()).isFile());
        assertTrue(Narr8Utils.isLicenceValid(e5));
        // The manifest is read through getEpisodeFileInputStream from the kept zip and must name
        // "Seeds".
        assertTrue(me.narr8.utils.Utils.readAllLinesFromFile(Narr8Utils.getEpisodeFileInputStream(e5, "manifest.json")).contains("Seeds"));

        // An episode the reader does not own: the buy path, and the licence server refuses it.
        assertTrue(GlobalMode.getCatalog().needToBuy(episode("e6")));
        // The refusal comes back in the JSON body as an error with code 403.
        assertEquals(403, call("content/license/ce6.json").getJSONObject("error").getInt("code"));

        // Played from the zip through the local web server, decrypted as it is served.
        rowButton("e5").performClick();
        Activity player = AppStart.settle(activity, EpisodePlayer.class, 20000);
        player.onWindowFocusChanged(true);
        idle();
        // "<title>Seeds</title>" only appears in the page once it has been decrypted.
        assertTrue(servedPage(player).contains("<title>Seeds</title>"));
    }
}
