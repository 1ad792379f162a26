/*
 * Checks FileUtils on two folders with an overlapping tree. dirSize counts the source's bytes.
 * moveDirectory reports a begin and a completion for each moved file, so the completed lengths add
 * up to that size. Source files replace same-named target files, other target files stay, and the
 * source folder is removed. deleteDirectory then removes the merged target.
 */
package me.narr8.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Splash moves the old data folder into the new one, showing progress by the bytes moved. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class FileUtilsTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Creates any missing parent folders, then writes the text as UTF-8, so the byte counts equal
     * the character counts of the ASCII text used here.
     */
    private static File write(File file, String text) throws Exception {
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes("UTF-8"));
        return file;
    }

    @Test
    public void moveMergesIntoTheTargetAndReportsEveryFile() throws Exception {
        File old = tmp.newFolder("old"), now = tmp.newFolder("new");
        write(new File(old, "imgCache/a.png"), "aaaa");
        write(new File(old, "serials/s1/e1/data/index.html"), "hello");
        write(new File(now, "imgCache/b.png"), "bb");
        write(new File(now, "serials/s1/e1/data/index.html"), "stale");
        long size = FileUtils.dirSize(old);
        // Only the source folder is counted: 4 bytes of "aaaa" plus 5 of "hello" make 9.
        assertEquals(9, size);

        final List<File> begun = new ArrayList<File>();
        final long[] moved = {0};
        FileUtils.moveDirectory(old, now, new FileUtils.IOnCopyProgress() {
            public void onCopyBegin(File from) {
                begun.add(from);
            }

            public void onCopyComplete(File to) {
                // Each completed file adds its length at the target, so this total can equal the
                // source size only if every file arrived whole.
                moved[0] += to.length();
            }
        });

        // One begin call for each source file: a.png and index.html.
        assertEquals(2, begun.size());
        assertEquals(size, moved[0]);
        assertFalse(old.exists());
        // The moved file replaced the "stale" copy already in the target.
        assertEquals("hello", new String(Files.readAllBytes(new File(now, "serials/s1/e1/data/index.html").toPath()), "UTF-8"));
        assertTrue(new File(now, "imgCache/a.png").exists());
        assertTrue(new File(now, "imgCache/b.png").exists());

        FileUtils.deleteDirectory(now);
        assertFalse(now.exists());
    }
}
