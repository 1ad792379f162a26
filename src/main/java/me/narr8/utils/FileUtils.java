/*
 * Static helpers with no shared state. They copy streams through Utils.copyStream and walk folders
 * recursively with File.listFiles. moveDirectory tries a rename first and falls back to copy and
 * delete, reporting each file to an optional IOnCopyProgress. Folder deletion and size both
 * recurse from the leaves up.
 */
package me.narr8.utils;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import me.narr8.utils.images.Utils;

/**
 * File and asset helpers: unpacking and reading bundled assets, folder size, copy, move and delete.
 */
public class FileUtils {

	/** Told about each file a move handles: before it starts and once it stands at its new place. */
	public interface IOnCopyProgress {
		/**
		 * Called before the old file is touched, so the listener can still read it.
		 */
		void onCopyBegin(File from);

		/**
		 * Called with the new location once the file is there, whether it was renamed or copied.
		 */
		void onCopyComplete(File to);
	}

	/** Unpacks the zip asset into the folder, keeping its entries' paths. */
	public static void unzipFromAssets(Context context, String assetName, File destination) throws IOException {
		// Entries are read in archive order. Reading the zip stream stops at the end of the
		// current entry, so each copy writes exactly one file.
		ZipInputStream zip = new ZipInputStream(context.getAssets().open(assetName));
		try {
			ZipEntry entry;
			while ((entry = zip.getNextEntry()) != null) {
				File file = new File(destination, entry.getName());
				if (entry.isDirectory()) {
					file.mkdirs();
				} else {
					// Parent folders are created here because an archive need not list folder
					// entries before, or at all.
					file.getParentFile().mkdirs();
					OutputStream out = new FileOutputStream(file);
					try {
						Utils.copyStream(zip, out);
					} finally {
						// Only the output file is closed per entry; the zip stream stays open for
						// the next entry.
						out.close();
					}
				}
			}
		} finally {
			zip.close();
		}
	}

	/** The asset's text, read as UTF-8. */
	public static String loadFromAssets(Context context, String assetName) throws IOException {
		InputStream in = context.getAssets().open(assetName);
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			Utils.copyStream(in, out);
			// The bytes are buffered in full, then decoded as UTF-8.
			return out.toString("UTF-8");
		} finally {
			in.close();
		}
	}

	/** Bytes of all files under the folder, or the file's own length. */
	public static long dirSize(File dir) {
		long size = 0;
		// listFiles returns null for a plain file, a missing path or a folder that cannot be read.
		File[] files = dir.listFiles();
		if (files == null)
			return dir.isFile() ? dir.length() : 0;
		for (File file : files)
			size += file.isDirectory() ? dirSize(file) : file.length();
		return size;
	}

	/**
	 * Moves every file of source into destination, merging with folders already there and
	 * replacing files of the same name; the emptied source folders are removed.
	 */
	public static void moveDirectory(File source, File destination, IOnCopyProgress progress) throws IOException {
		// A missing source does nothing and throws nothing.
		if (!source.exists())
			return;
		if (source.isDirectory()) {
			// The destination folder is created if needed, and existing content there is kept and
			// merged.
			destination.mkdirs();
			File[] files = source.listFiles();
			if (files != null)
				for (File file : files)
					moveDirectory(file, new File(destination, file.getName()), progress);
			// Runs after the children have moved. File.delete removes only empty folders, so a
			// folder with anything left in it stays.
			source.delete();
		} else {
			if (progress != null)
				progress.onCopyBegin(source);
			// Any existing target is deleted first, because renameTo can fail when the target
			// exists.
			if (destination.exists())
				destination.delete();
			// renameTo fails across file systems, for example between internal and external
			// storage; the file is then copied and the original deleted.
			if (!source.renameTo(destination)) {
				copyFile(source, destination);
				source.delete();
			}
			if (progress != null)
				progress.onCopyComplete(destination);
		}
	}

	/** Copies the folder's content into destination, merging with what is there. */
	public static void copyDirectory(File source, File destination) throws IOException {
		if (source.isDirectory()) {
			destination.mkdirs();
			// list() returns null for a folder that cannot be read, which then copies nothing.
			String[] children = source.list();
			if (children != null)
				for (String child : children)
					copyDirectory(new File(source, child), new File(destination, child));
		} else {
			copyFile(source, destination);
		}
	}

	/** Deletes the file or folder with everything in it; what can't be deleted stays. */
	public static void deleteDirectory(File dir) {
		// Children are deleted first, because File.delete will not remove a folder that is not
		// empty; failures are ignored silently.
		File[] files = dir.listFiles();
		if (files != null)
			for (File file : files)
				deleteDirectory(file);
		dir.delete();
	}

	private static void copyFile(File source, File destination) throws IOException {
		// The parent folder is created so that copyDirectory and moveDirectory can write into new
		// subfolders.
		destination.getParentFile().mkdirs();
		InputStream in = new FileInputStream(source);
		try {
			OutputStream out = new FileOutputStream(destination);
			try {
				Utils.copyStream(in, out);
			} finally {
				out.close();
			}
		} finally {
			in.close();
		}
	}

}
