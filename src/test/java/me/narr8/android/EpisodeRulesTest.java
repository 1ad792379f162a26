/*
 * Checks two download rules against real files on disk. First it writes what an interrupted run
 * leaves behind for e1: a temp file holding a stage name and a zip with the wrong bytes.
 * setUpState and resumeIfNessessary must then carry the episode to ReadyForRead with unpacked
 * scenes and no temp file. Then it downloads e3, whose bundled engine is older than the server's,
 * and expects the newer engine to be copied in.
 */
package me.narr8.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import me.narr8.extended.classes.ExActivity;
import me.narr8.models.Episode;
import me.narr8.models.Episode.State;
import me.narr8.models.Engine;

/** The rules the download pipeline rests on: resume after a restart, MD5 check, engine version. */
@RunWith(RobolectricTestRunner.class)
public class EpisodeRulesTest extends EpisodeJobs {

    @Test
    public void leftDownloadResumesBadZipIsFetchedAgainAndNewerEngineIsCopied() throws Exception {
        start(true);
        // A download left by an earlier run: its stage in the temp file, bytes that are not the zip's.
        final Episode e1 = episode("e1");
        File serial = new File(e1.getSerialFolder());
        serial.mkdirs();
        // The temp file's text is the stage that setUpState reads back, so e1 starts in
        // Downloading rather than as a fresh episode.
        Files.write(e1.getTempFile().toPath(), "Downloading".getBytes("UTF-8"));
        // These bytes cannot pass the check, so reaching ReadyForRead shows that the zip was
        // fetched again rather than unpacked as found.
        Files.write(new File(e1.getZipPath()).toPath(), "not the zip's first bytes".getBytes("UTF-8"));
        // What the catalog does for each episode when it starts.
        e1.setUpState();
        assertEquals(State.Downloading, e1.getState());
        ExActivity.downloadManager.resumeIfNessessary(e1);
        waitFor(() -> e1.getState() == State.ReadyForRead);
        assertTrue(new File(e1.getPath(), "scene1.html").isFile());
        // The temp file is gone once the download is complete, so a later start would not resume
        // it again.
        assertFalse(e1.getTempFile().exists());

        // The video episode's utils/ver.js names universal 1.0; the server's engine is 1.1.
        openSerialAndFind("s1", "e3").performClick();
        final Episode e3 = episode("e3");
        waitFor(() -> e3.getState() == State.ReadyForRead);
        assertTrue(new File(e3.getPath(), "engine.js").isFile());
        // The third line of ver.js holds the subversion, 1 after the copy, and it must agree with
        // getSubversion on the engine picked for e3.
        assertEquals("1", Files.readAllLines(new File(e3.getPath(), "utils/ver.js").toPath()).get(2));
        assertEquals(1, Engine.getActualEngine(e3).getSubversion());
    }
}
