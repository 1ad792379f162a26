/*
 * Extracts a zip archive into a directory entry by entry, reporting whole-number percent progress
 * and the final outcome through Utils.IProgressState. Each entry name is resolved against the
 * output directory and rejected if it falls outside it. File data is written to a temporary file
 * with a "_" suffix and then renamed. The first failing entry stops unpacking, and files already
 * extracted stay in place.
 */
package me.narr8.utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Observable;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import me.narr8.android.dev.R;
import me.narr8.dialogs.DialogCustom;
import me.narr8.extended.classes.ExActivity;

/**
 * Unzip a file
 */
@SuppressWarnings("rawtypes")
public class UnZipper extends Observable {

    private static final String TAG = "UnZip";

    /**
     * Unzip it
     * @param zipname zip file
     * @param location location to unzip it to
     */
    @SuppressWarnings("unchecked")
    public static void unpack(String zipname, String location, Utils.IProgressState onUnpackState) {
        // Every failure, whether opening, path checks or writing, ends in the single catch as
        // onStateComplete(false, e); success reports (true, null). A null listener is allowed.
        File archive = new File(zipname);
        ZipFile zipfile = null;
        try {
            zipfile = new ZipFile(archive);
            int unzippedCount = 0;
            int percent = 0;

            int count = zipfile.size();

            for (Enumeration e = zipfile.entries(); e.hasMoreElements();) {
                ZipEntry entry = (ZipEntry) e.nextElement();

                // A false result is turned into an exception so it follows the same failure path.
                if (!unzipEntry(zipfile, entry, location)) {
                    throw new Exception(String.format("unzip entry failed: %s", entry.getName()));
                }

                unzippedCount++;
                // Progress counts entries, not bytes, and is reported only when the whole percent
                // rises. For example, 3 entries give 33, 66 and 100, while 300 entries first
                // report 1 after the third entry.
                int val = (int)(((double)unzippedCount * 100) / (double)count);
                if(val > percent && onUnpackState != null){

                    percent = val;

                    onUnpackState.onProgress(val);
                }
            }

            if(onUnpackState != null) {
                onUnpackState.onStateComplete(true, null);
            }
        }
        catch (Exception e) {
            Log.e(TAG, "Error while extracting file " + archive, e);

            if (onUnpackState != null) {
                onUnpackState.onStateComplete(false, e);
            }
        }
        finally {
            if (zipfile != null) {
                try {
                    zipfile.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    public static boolean unzipEntry(ZipFile zipfile, ZipEntry entry, String outputDir)
            throws IOException {
        // Writes the entry under its own name inside outputDir.
        return unzipEntry(zipfile, entry, outputDir, false);
    }


    public static boolean unzipEntry(ZipFile zipfile, ZipEntry entry,
                                     String outputDir, boolean outputPathAsResult) throws IOException {
        // Directory entries only create the checked directory and write no file.
        if (entry.isDirectory()) {
            createDir(resolveEntryFile(outputDir, entry.getName()));
            return true;
        }

        File outputFile;
        // When true, outputDir is the full destination file path and the entry name is neither
        // used nor checked.
        if (outputPathAsResult) {
            outputFile = new File(outputDir);
        } else {
            outputFile = resolveEntryFile(outputDir, entry.getName());
        }

        // Data goes to "<target>_" and is renamed only after a full copy, so the target never
        // holds a partially copied entry.
        File tempFile = new File(outputFile.getAbsolutePath() + "_");
        // createDir throws RuntimeException on failure, which unpack reports as a failed unpack.
        if (!outputFile.getParentFile().exists()) {
            createDir(outputFile.getParentFile());
        }

        FileOutputStream os = new FileOutputStream(tempFile);
        try {
            me.narr8.utils.images.Utils.copyStream(zipfile.getInputStream(entry), os);
            tempFile.renameTo(outputFile);
        } catch (Exception ex) {
            tempFile.delete();

            // Проверяем, не закончилось ли пространство на карте памяти
            long spaceAvailable = new File(outputDir).getFreeSpace();
            // The warning dialog is posted to the UI thread only when free space on the output
            // directory is below the entry's uncompressed size; other failures show nothing.
            if (spaceAvailable < entry.getSize())
            {
                ExActivity.lastActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        DialogCustom.showWarningDialog(ExActivity.lastActivity, ExActivity.lastActivity.getString(R.string.ERROR_NOSPACE_UNPACK));
                    }
                });
            }

            return false;
        } finally {
            os.close();
        }

        return true;
    }


    /**
     * Resolve an entry name against the output directory, making sure it stays inside it
     */
    private static File resolveEntryFile(String outputDir, String name) throws IOException {
        // For example, with outputDir "/data/x" and name "../y", the canonical path "/data/y"
        // lacks the prefix "/data/x/" and is rejected. Appending the separator also rejects a
        // sibling such as "/data/xy".
        String basePath = new File(outputDir, "").getCanonicalPath();
        File target = new File(outputDir, name);
        String targetPath = target.getCanonicalPath();
        String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
        if (!targetPath.equals(basePath) && !targetPath.startsWith(prefix)) {
            throw new IOException("Entry is outside of the target dir: " + name);
        }
        return target;
    }

    /**
     * Create the directory or if it exists do nothing
     * @param dir the path of the directory
     */
    private static void createDir(File dir) {
        if(dir.exists()) {
            return;
        }

        if( !dir.mkdirs()) {
            throw new RuntimeException("Can not create dir");
        }
    }
}
