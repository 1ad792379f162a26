/*
 * Softens a bitmap into a new mutable ARGB_8888 copy and leaves the source untouched. fastblur
 * reads the pixels once, runs boxBlur along the rows into a scratch array, then along the columns
 * back into the pixel array, and writes the result into the copy. The two one-dimensional passes
 * together give a square box average. Each pass keeps running channel sums over a sliding window,
 * so the cost per pixel does not grow with the radius.
 */
package me.narr8.utils.images;

import android.content.Context;
import android.graphics.Bitmap;

/**
 * Blurs a bitmap with two box-blur passes (rows, then columns) over a copy.
 */
public class Blur {

	public static Bitmap fastblur(Context context, Bitmap source, int radius) {
		Bitmap bitmap = source.copy(Bitmap.Config.ARGB_8888, true);
		// A radius below 1 returns the unblurred copy.
		if (radius < 1)
			return bitmap;
		int w = bitmap.getWidth(), h = bitmap.getHeight();
		int[] pixels = new int[w * h];
		bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
		int[] tmp = new int[w * h];
		// Row pass: lines of length w, one index apart along a line and w apart between lines.
		boxBlur(pixels, tmp, w, h, radius, 1, w);
		// Column pass over the row result: lines of length h, stepping w down a column and 1 to
		// the next column, writing back into pixels.
		boxBlur(tmp, pixels, h, w, radius, w, 1);
		bitmap.setPixels(pixels, 0, w, 0, 0, w, h);
		return bitmap;
	}

	/**
	 * Averages each pixel with up to radius neighbours on both sides along lines of length len;
	 * step moves along a line, lineStep from one line to the next.
	 */
	private static void boxBlur(int[] in, int[] out, int len, int lines, int radius, int step, int lineStep) {
		for (int line = 0; line < lines; line++) {
			int base = line * lineStep;
			long a = 0, r = 0, g = 0, b = 0;
			int count = 0;
			// Seeds the window for index 0 with pixels 0..radius, clipped to the end of the line.
			for (int i = 0; i <= Math.min(radius, len - 1); i++) {
				int p = in[base + i * step];
				// Alpha is taken with >>> so it stays in 0..255, and the sums are longs so they
				// can't overflow.
				a += p >>> 24; r += (p >> 16) & 0xff; g += (p >> 8) & 0xff; b += p & 0xff;
				count++;
			}
			for (int i = 0; i < len; i++) {
				out[base + i * step] = (int) (a / count) << 24 | (int) (r / count) << 16 | (int) (g / count) << 8 | (int) (b / count);
				// Slides the window. With radius 1 on a line of 4, the outputs average pixels
				// {0,1}, {0,1,2}, {1,2,3} and {2,3}. Edge pixels average fewer values rather than
				// padded ones, because count follows the window size.
				int add = i + radius + 1, remove = i - radius;
				if (add < len) {
					int p = in[base + add * step];
					a += p >>> 24; r += (p >> 16) & 0xff; g += (p >> 8) & 0xff; b += p & 0xff;
					count++;
				}
				if (remove >= 0) {
					int p = in[base + remove * step];
					a -= p >>> 24; r -= (p >> 16) & 0xff; g -= (p >> 8) & 0xff; b -= p & 0xff;
					count--;
				}
			}
		}
	}
}
