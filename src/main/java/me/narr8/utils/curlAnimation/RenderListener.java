/*
 * Counts its runs and, on the second one, calls onRendered, unregisters itself from the renderer
 * and clears the field. resetCount restarts the countdown, and renderer must be set before that
 * second run.
 */
package me.narr8.utils.curlAnimation;

import me.narr8.utils.Log;

public abstract class RenderListener implements Runnable {
	public CurlRenderer renderer;
	private int renderRemains = 2; // run() calls left before onRendered fires

	@Override
	public void run() {
		Log.i("NARR8", "RENDER STEP");
		renderRemains--;
		if (renderRemains == 0) {
			onRendered();
			renderer.setOnRederedLinener(null);
			renderer = null;
		}
	}

	protected void resetCount() {
		renderRemains = 2;
	}

	public abstract void onRendered();
}
