/*
 * Extracts a zip archive into a folder on a background thread and reports whole-percent progress.
 * An entry whose target already exists is skipped unless overwrite is set. A stop request or a
 * failed entry becomes an exception, which the catch turns into a failed onStateComplete. The
 * archive is closed in finally on every path.
 */
package me.narr8.utils.episodeManager;

import java.io.File;
import java.io.IOException;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import me.narr8.utils.UnZipper;
import me.narr8.utils.Utils;

public class UnpackThread extends ExThread {

    private static volatile int COUNT = 0;
    private String zipPath, destinationPath;
    private Utils.IProgressState onUnpackState;
    private boolean overwrite = false;
    /**
     * The last percent sent to a non-null listener, exposed through getPercent.
     */
    private int percent = 0;

    public UnpackThread(String zip, String destination, Utils.IProgressState onUnpackState, boolean overwrite) {
        this.overwrite = overwrite;
        this.zipPath = zip;
        this.destinationPath = destination;
        this.onUnpackState = onUnpackState;
        setPriority(MIN_PRIORITY);
        setDaemon(true);
    }

    @Override
    public void run() {
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
        unpack(zipPath, destinationPath, onUnpackState);
    }
    
    /**
     * Runs the extraction on the caller's thread with the stored arguments, instead of on a new
     * thread.
     */
    public void unpack() {
        unpack(zipPath, destinationPath, onUnpackState);
    }

    public void unpack(String zipPath, String destinationPath, Utils.IProgressState onUnpackState) {
        File archive = new File(zipPath);

        ZipFile zipfile = null;
        try {
            zipfile = new ZipFile(archive);

            // size() includes directory entries, so each of them also takes a progress step.
            int count = zipfile.size();
            int unzipped = 0;
            int percentComplete = 0;

            for (Enumeration<? extends ZipEntry> e = zipfile.entries(); e.hasMoreElements(); ) {
                // The flag is cleared before throwing so the object isn't left stopped. The
                // PausedException lands in the catch below and is reported as a failed completion.
                if (stop) {
                    stop = false;
                    throw new PausedException("interupted from user");
                }
                ZipEntry entry = e.nextElement();
                boolean notExists = !(new File(destinationPath, entry.getName()).exists());

                if (notExists || overwrite) {
                    if (!UnZipper.unzipEntry(zipfile, entry, destinationPath))
                        throw new Exception(String.format("unzip entry failed: %s", entry.getName()));
                }

                unzipped++;
                // For example, 7 entries give 14, 28, 42, 57, 71, 85 and 100. An empty archive
                // never enters the loop, so it never divides by zero.
                int val = (unzipped * 100) / count;

                if (val > percentComplete) {
                    percentComplete = val;
                    if (onUnpackState != null) {
                        onUnpackState.onProgress(val);
                        percent = val;
                    }
                }
            }
            onStateComplete(onUnpackState, true, null);

        } catch (Exception e) {
            onStateComplete(onUnpackState, false, e);
        } finally {
            if (zipfile != null) {
                try {
                    // Close failures are ignored, since the result has already been reported.
                    zipfile.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    @Override
    public ExThread getNewThread() {
        return new UnpackThread(zipPath, destinationPath, onUnpackState, overwrite);
    }

    @Override
    public int getCount() {
        return COUNT;
    }

    public boolean isOverwrite() {
        return overwrite;
    }

    public void setOverwrite(boolean overwrite) {
        this.overwrite = overwrite;
    }

    public int getPercent() {
        return percent;
    }

    @Override
    public void increaseCounter() {
        COUNT++;
    }

    @Override
    public void decreaseCounter() {
        COUNT--;
    }
}
