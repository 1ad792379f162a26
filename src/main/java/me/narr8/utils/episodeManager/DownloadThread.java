/*
 * Downloads a URL into a file on a low-priority daemon thread. When the file is not empty, it
 * resumes from the file's current length with an HTTP Range request. Progress goes to the callback
 * as whole percentages, and only when the percentage rises; success or failure goes through
 * onStateComplete. After each read the loop checks the inherited stop flag and turns it into a
 * PausedException, which leaves the partial file on disk to be resumed later.
 */
package me.narr8.utils.episodeManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import me.narr8.utils.Log;
import me.narr8.utils.Utils;

public class DownloadThread extends ExThread {

	private static final String TAG = "NARR8";

	private static volatile int COUNT = 0;
	private String url;
	private File destination;
	private Utils.IProgressState onDownloadState;

	public DownloadThread(String url, File destination, Utils.IProgressState onDownloadState) {
		this.url = url;
		this.destination = destination;
		this.onDownloadState = onDownloadState;
		setDaemon(true);
	}

	@Override
	public DownloadThread getNewThread() {
		return new DownloadThread(url, destination, onDownloadState);
	}

	public void run() {
		android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
		downloadFile(url, destination, onDownloadState);
		super.run();
	}

	private boolean downloadFile(String url, File dest, Utils.IProgressState onDownloadState) {
		Log.w(TAG, String.format("DOWNLOADING = '%s' TO '%s'", url, dest.getAbsolutePath()));
		InputStream is = null;
		OutputStream os = null;
		try {
			if (!dest.getParentFile().exists())
				dest.getParentFile().mkdirs();
			// The bytes already on disk are the resume offset, and zero means a fresh download.
			int downloaded = (int) dest.length();
			URL fileUrl = new URL(url);
			HttpURLConnection conn = (HttpURLConnection) fileUrl.openConnection();
			if (downloaded > 0) {
				conn.addRequestProperty("Range", "bytes=" + downloaded + "-");
			}
			conn.setConnectTimeout(10 * 1000);
			conn.setReadTimeout(10 * 1000);
			conn.setInstanceFollowRedirects(true);
			int percentComplete = 0;
			// If the server ignores the Range header and answers with anything other than 206
			// Partial Content, the whole body is coming. The offset then drops to zero, and the
			// file is overwritten instead of appended to.
			if (downloaded > 0 && conn.getResponseCode() != HttpURLConnection.HTTP_PARTIAL)
				downloaded = 0;
			// The total size is the remaining length plus what is already on disk. For example,
			// 4000 bytes on disk and a 6000-byte partial response give 10000.
			int bytesize = conn.getContentLength() + downloaded;

			is = conn.getInputStream();
			os = new FileOutputStream(dest, downloaded > 0);
			long timeStart = System.currentTimeMillis();
			// Uses 10 KB reads for files over 10*1024*1000 bytes and 1 KB reads otherwise.
			int buffer_size = bytesize > 10 * 1024 * 1000 ? 10 * 1024 : 1 * 1024;
			byte[] bytes = new byte[buffer_size];
			int downloadOffset = downloaded;
			for (;;) {
				int count = is.read(bytes, 0, buffer_size);
				if (count == -1)
					break;
				if (stop) {
					// The flag is reset before throwing. The catch below then closes the streams
					// and reports failure with the PausedException.
					stop = false;
					throw new ExThread.PausedException("Thread paused from user");
				}
				os.write(bytes, 0, count);
				downloaded += count;
				// progress is only reported when the total size allows a percentage
				int val = bytesize >= 100 ? (int) (downloaded * 100L / bytesize) : 0;
				// With a total of 10000 and 2500 bytes downloaded, val is 25. The callback fires
				// only when that value rises.
				if (val > percentComplete) {
					percentComplete = val;
					onDownloadState.onProgress(val);
				}
			}
			os.flush();
			os.close();
			is.close();

			try {
				long dTime = Math.max(System.currentTimeMillis() - timeStart, 1);
				// Counts only the bytes fetched in this run and rounds elapsed time down to whole
				// seconds, with a minimum of one. For example, 2,048,000 new bytes over 3.5 s give
				// 2000 / 3 = 666 KB/s.
				int speed = (int) ((downloaded - downloadOffset) / 1024 / Math.max(dTime / 1000, 1));
				Log.i(TAG, String.format("Download finished: %s; avg speed = %d Kb/s", url, speed));
			} catch (Exception e) {
				Log.e(TAG, "Error: ", e);
			}
			onStateComplete(onDownloadState, true, null);
			return true;
		} catch (Exception e) {
			Log.e(TAG, "Error: ", e);
			// Closing the output keeps the bytes already written, so a later Range request can
			// resume from them. If closing fails, the failure is reported at once and the input
			// close is skipped.
			try {
				if (os != null) {
					os.flush();
					os.close();
				}
			} catch (Exception e1) {
				onStateComplete(onDownloadState, false, e);
				return false;
			}
			try {
				if (is != null)
					is.close();
			} catch (Exception e1) {
			}
			onStateComplete(onDownloadState, false, e);
			return false;
		}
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
