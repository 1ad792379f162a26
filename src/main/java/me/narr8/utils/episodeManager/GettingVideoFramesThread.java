/*
 * Walks a folder tree for video files and saves a first-frame and a last-frame image beside each
 * one, skipping images that already exist. The files are gathered into per-folder arrays, each
 * file counts as two steps, and whole-percent progress is reported as steps pass. A stop request
 * ends the walk with a PausedException. Both the pause and the normal end go through
 * onStateComplete, which lowers the shared static count raised at start.
 */
package me.narr8.utils.episodeManager;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;

import me.narr8.utils.Log;
import me.narr8.utils.Utils;

public class GettingVideoFramesThread extends ExThread {

    private String path;
    private Utils.IProgressState onGettingProgress;

    public GettingVideoFramesThread(String path, Utils.IProgressState onGettingProgress) {
        this.path = path;
        this.onGettingProgress = onGettingProgress;
        setDaemon(true);
    }

    /**
     * Shared by all instances; counts how many threads of this kind are running.
     */
    private static volatile int COUNT = 0;

    @Override
    public void run() {
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
        getVideoFrames(path, onGettingProgress);
    }
    
    private final String[] extensions = new String[] {
        ".mp4", ".avi", ".mkv", ".mpeg", ".3gp"
    };
    
    /**
     * The filter recurses. For a directory it lists that directory with itself as the filter, adds
     * any non-empty result as its own array, and then rejects the directory. The outer list
     * therefore holds only video files, and nested folders are added before their parent's array.
     */
    private void getVideoFiles(File folder, final ArrayList<File[]> files) {
        FileFilter fileFilter = new FileFilter() {
            public boolean accept(File file) {
                if (!file.isDirectory()) {
                    for (String extension : extensions) {
                        // Matching is a case-sensitive suffix test on the path, so ".MP4" is not
                        // picked up.
                        if (file.getPath().endsWith(extension)) {
                            return true;
                        }
                    }
                }
                else {
                    File[] videoFilesInFolder = file.listFiles(this);
                    if (videoFilesInFolder != null && videoFilesInFolder.length > 0) {
                        files.add(videoFilesInFolder);
                    }
                }
                return false;
            }
        };

        File[] videoFilesInFolder = folder.listFiles(fileFilter);
        if (videoFilesInFolder != null && videoFilesInFolder.length > 0) {
            files.add(videoFilesInFolder);
        }
    }

    public void getVideoFrames(String path, Utils.IProgressState onGettingProgress) {
        Log.v("NARR8", "Begin preparing video images".toUpperCase());

        ArrayList<File[]> videoFiles = new ArrayList<File[]>();
        getVideoFiles(new File(path), videoFiles);
        int count = 0;
        
        // Two steps per file, one for each frame; for example, 3 files give a count of 6. With no
        // files the count is 0, but the loops below never divide because they don't run.
        for (File[] files : videoFiles) count += files.length * 2;
        
        int created = 0, progress = 0;
        for (File[] files : videoFiles) {
            for (File file : files) {
                // Stop is checked once per file, before either of its frames.
                if (stop) {
                    stop = false;
                    onStateComplete(onGettingProgress, false, new ExThread.PausedException("interrupted from user"));
                    return;
                }
                Log.v("NARR8", "PREPAREING IMAGES FOR VIDEO: " + file);

                File firstFrame = new File(file + "_firstFrame"),
                 lastFrame = new File(file + "_lastFrame");

                // The step is counted whether or not an image had to be written.
                if (!firstFrame.exists()) me.narr8.utils.images.Utils.saveVideoFrameToFile(file.getAbsolutePath(), 0, firstFrame);
                created += 1;
                // Progress fires only when the integer percent changes; with a count of 6, steps 1
                // to 6 give 16, 33, 50, 66, 83 and 100.
                if (created * 100 / count != progress ) {
                    progress = created * 100 / count;
                    onGettingProgress.onProgress(progress);
                }
                
                // -1 is passed as the frame position for the last-frame image.
                if (!lastFrame.exists()) me.narr8.utils.images.Utils.saveVideoFrameToFile(file.getAbsolutePath(), -1, lastFrame);
                created += 1;
                if (created * 100 / count != progress ) {
                    progress = created * 100 / count;
                    onGettingProgress.onProgress(progress);
                }
                
            }
        }

        Log.v("NARR8", "PREPARING IMAGES COMPLETED");
        onStateComplete(onGettingProgress, true, null);
    }

    @Override
    public ExThread getNewThread() {
        // Builds a fresh thread with the same arguments, because a Thread object can't be started
        // twice.
        return new GettingVideoFramesThread(path, onGettingProgress);
    }

    @Override
    public int getCount() {
        return COUNT;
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
