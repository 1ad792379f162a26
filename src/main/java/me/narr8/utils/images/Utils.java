/*
 * Moves bytes between streams and takes still images out of video files. getFrameFromVideo opens a
 * MediaMetadataRetriever on the file, picks a frame by time or the last frame by the reported
 * duration, and always releases the retriever. saveVideoFrameToFile writes that frame as a JPEG
 * and recycles it. Failures are logged and turn into a null frame or a missing or partial file,
 * never an exception.
 */
package me.narr8.utils.images;

import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import me.narr8.utils.Log;

/**
 * Stream and video frame helpers for images.
 */
public class Utils {
	private static final String TAG = "NARR8";

	/** Copies the rest of the input into the output; neither is closed. */
	public static void copyStream(InputStream is, OutputStream os) throws IOException {
		byte[] buffer = new byte[8192];
		int read;
		// Reads until end of stream, so a stream that never ends blocks here.
		while ((read = is.read(buffer)) != -1)
			os.write(buffer, 0, read);
	}

	public static void CopyStream(InputStream is, OutputStream os) throws IOException {
		copyStream(is, os);
	}

	/**
	 * The video's frame at timeMs milliseconds, or its last frame for -1; null when the video
	 * can't be read.
	 */
	public static Bitmap getFrameFromVideo(String videoPath, long timeMs) {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			retriever.setDataSource(videoPath);
			// Any negative time asks for the last frame, not only -1.
			if (timeMs < 0) {
				String duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
				// The duration is in milliseconds, and a missing value falls back to 0, which
				// gives the first frame.
				long last = duration == null ? 0 : Long.parseLong(duration);
				// getFrameAtTime takes microseconds, hence the times 1000. OPTION_PREVIOUS_SYNC
				// takes the key frame at or before the end, so a frame is found even at the exact
				// duration.
				return retriever.getFrameAtTime(last * 1000, MediaMetadataRetriever.OPTION_PREVIOUS_SYNC);
			}
			// OPTION_CLOSEST_SYNC returns the key frame nearest the time, which may differ from
			// the exact millisecond.
			return retriever.getFrameAtTime(timeMs * 1000, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
		} catch (Exception e) {
			Log.e(TAG, "Error: ", e);
			return null;
		} finally {
			try {
				// Release errors are ignored so they can't replace the frame or the null being
				// returned.
				retriever.release();
			} catch (Exception e) {
			}
		}
	}

	/** Saves the frame that getFrameFromVideo gives as a JPEG file; nothing is written without one. */
	public static void saveVideoFrameToFile(String videoPath, long timeMs, File destination) {
		Bitmap frame = getFrameFromVideo(videoPath, timeMs);
		if (frame == null)
			return;
		OutputStream out = null;
		try {
			out = new FileOutputStream(destination);
			// JPEG at quality 90. A write failure can leave a partial file at destination.
			frame.compress(Bitmap.CompressFormat.JPEG, 90, out);
		} catch (Exception e) {
			Log.e(TAG, "Error: ", e);
		} finally {
			// The frame is created here and never handed out, so it is recycled on every path.
			frame.recycle();
			try {
				if (out != null)
					out.close();
			} catch (IOException e) {
			}
		}
	}
}
