/*
 * Computes decode sample sizes and rescales bitmaps: calculateInSampleSize picks a power of two
 * from the requested size, optimizeInSampleSize keeps doubling it until the pixel buffer fits the
 * memory cap, and resizeBitmapByScale scales a bitmap already decoded.
 */
package com.quavotec.Altimeter.utils;

import android.content.Context;
import android.graphics.Bitmap;

/**
 * Helpers for decoding and scaling bitmaps within the memory the application allows itself.
 */
public class BitmapUtils {
	private BitmapUtils(){}

	/**
	 * Largest power of two that keeps both decoded sides at least the requested size, e.g.
	 * 4000x3000 for 1000x700 gives 4.
	 */
	public static int calculateInSampleSize(int width, int height, int reqWidth, int reqHeight) {
		// The loop tests the next doubling before taking it, so the result stays 1 when either
		// side is already smaller than twice the request.
		int inSampleSize = 1;
		while ((width / (inSampleSize * 2) >= reqWidth) && (height / (inSampleSize * 2) >= reqHeight)) inSampleSize *= 2;
		return inSampleSize;
	}

	/**
	 * Doubles the sample size until the decoded bitmap fits Settings.MAX_BITMAP_SIZE bytes at
	 * Settings.DEFAULT_BITMAP_CONFIG.
	 */
	public static int optimizeInSampleSize(Context context, int sampleSize, int width, int height) {
		// The pixel count is worked out in long so large images can't overflow int, e.g. 4000x3000
		// at ARGB_8888 and sample 2 gives 2000*1500*4 = 12,000,000 bytes.
		final long bytesPerPixel = Settings.DEFAULT_BITMAP_CONFIG == Bitmap.Config.ARGB_8888 ? 4 : 2;
		while ((long) (width / sampleSize) * (height / sampleSize) * bytesPerPixel > Settings.MAX_BITMAP_SIZE) sampleSize *= 2;
		return sampleSize;
	}

	/**
	 * Returns the bitmap scaled by scale on both sides; with recycle the source is recycled when a
	 * new bitmap came back.
	 */
	public static Bitmap resizeBitmapByScale(Bitmap bitmap, float scale, boolean recycle) {
		Bitmap result = Bitmap.createScaledBitmap(bitmap, Math.round(bitmap.getWidth() * scale), Math.round(bitmap.getHeight() * scale), true);
		if (recycle && result != bitmap) bitmap.recycle();
		return result;
	}
}
