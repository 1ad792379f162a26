/*
 * Computes the MD5 of a file on a low-priority daemon thread and tells the callback whether it
 * equals the expected hash. On a mismatch the callback gets an exception that carries both hashes,
 * and any error thrown while hashing is passed on as well. A class-wide counter is exposed through
 * getCount and the increase and decrease hooks.
 */
package me.narr8.utils.episodeManager;

import me.narr8.utils.Utils;

public class CheckMD5Thread extends ExThread {

	private static volatile int COUNT = 0;
	private String filePath;
	private String md5;
	private Utils.IProgressState onCheckState;

	public CheckMD5Thread(String filePath, String md5, Utils.IProgressState onCheckState) {
		this.filePath = filePath;
		this.md5 = md5;
		this.onCheckState = onCheckState;
		setDaemon(true);
	}

	public void run() {
		android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
		try {
			String md5 = Utils.MD5forFile(filePath);
			if (md5.equals(this.md5)) {
				onStateComplete(onCheckState, true, null);
			} else
				onStateComplete(onCheckState, false, new Exception("wrong md5: current = " + md5 + "; need = " + this.md5));
		} catch (Exception e) {
			onStateComplete(onCheckState, false, e);
		}
	}

	@Override
	public ExThread getNewThread() {
		// Builds a fresh thread with the same arguments so the check can run again, since a Java
		// Thread that has been started cannot be started a second time.
		return new CheckMD5Thread(filePath, md5, onCheckState);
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
