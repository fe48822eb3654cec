/*
 * Decodes one background image, taken from a resource id or from a content URI string, and writes
 * screen-sized JPEG copies for portrait, landscape and, for the custom background only, a
 * thumbnail into the app's files directory, recording each file URI in the backgrounds provider.
 * start() packs the background id and the crop fractions into an intent, and onHandleIntent
 * unpacks them. The outer generateBackgrounds flags the provider row, runs the image pipeline in
 * the inner generateBackgrounds, and makes the id current only on success. It then clears the flag
 * and sends a local ACTION_UPDATE_BACKGROUND broadcast.
 */
package com.quavotec.Altimeter.services;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.support.v4.content.LocalBroadcastManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.WindowManager;

import com.quavotec.Altimeter.R;
import com.quavotec.Altimeter.providers.backgrounds.BackgroundsContract;
import com.quavotec.Altimeter.utils.BitmapUtils;
import com.quavotec.Altimeter.utils.Settings;
import com.quavotec.Altimeter.utils.Sys;
import com.quavotec.Altimeter.utils.Utils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class BackgroundGeneratorService extends BaseIntentService {
	private static final String CLASSNAME = BackgroundGeneratorService.class.getName();
	public static final String ACTION_GENERATE_BACKGROUND = CLASSNAME + ".generte_background";
	/**
	 * The four crop extras are fractions, multiplied by the resized bitmap's width or height to
	 * get the top-left corner of the crop window.
	 */
	public static final String EXTRA_PORTRAIT_X = CLASSNAME + ".portrait_x";
	public static final String EXTRA_PORTRAIT_Y = CLASSNAME + ".portrait_y";
	public static final String EXTRA_LANDSCAPE_X = CLASSNAME + ".landscape_x";
	public static final String EXTRA_LANDSCAPE_Y = CLASSNAME + ".landscape_y";

	/**
	 * Values are processed in declaration order, and the name becomes the suffix of the stored
	 * file name.
	 */
	private enum BackgroundType {
		PORTRAIT, LANDSCAPE, THUMBNAIL  
	}

	public static void start(Context context, long backgroundId, double portraitX, double portraitY, double landscapeX, double landscapeY) {
		Intent i = new Intent(ACTION_GENERATE_BACKGROUND, null, context, BackgroundGeneratorService.class);
		i.putExtra(Sys.EXTRA_BACKGROUND_ID, backgroundId);
		i.putExtra(EXTRA_LANDSCAPE_X, landscapeX);
		i.putExtra(EXTRA_LANDSCAPE_Y, landscapeY);
		i.putExtra(EXTRA_PORTRAIT_X, portraitX);
		i.putExtra(EXTRA_PORTRAIT_Y, portraitY);

		context.startService(i);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			if (ACTION_GENERATE_BACKGROUND.equals(intent.getAction())) {
				// A missing id falls back to the default background, which generates nothing and
				// is only made current.
				long backgroundId = intent.getLongExtra(Sys.EXTRA_BACKGROUND_ID, BackgroundsContract.ID_DEFAULT_BACKGROUND);
				double portraitX = intent.getDoubleExtra(EXTRA_PORTRAIT_X, 0);				
				double portraitY = intent.getDoubleExtra(EXTRA_PORTRAIT_Y, 0);				
				double landscapeX = intent.getDoubleExtra(EXTRA_LANDSCAPE_X, 0);				
				double landscapeY = intent.getDoubleExtra(EXTRA_LANDSCAPE_Y, 0);				
				
				generateBackgrounds(backgroundId, portraitX, portraitY, landscapeX, landscapeY);
			}
		}
	}

	private void generateBackgrounds(long backgroundId, double portraitX, double portraitY, double landscapeX, double landscapeY) {
		Settings settings = Settings.getInstance(this);

		// The default background needs no generated files, so it becomes current at once; the
		// broadcast at the end is still sent.
		if (backgroundId == BackgroundsContract.ID_DEFAULT_BACKGROUND) {
			settings.setCurrentBackgroundId(backgroundId);
		} else {
			Uri uri = ContentUris.withAppendedId(BackgroundsContract.getVirtualContentIdUriBase(this), backgroundId);
			Cursor cursor = getContentResolver().query(uri, null, null, null, null);
			// A null or empty cursor skips generation without changing the current background, but
			// the broadcast below still goes out.
			if (cursor != null) {
				if (cursor.moveToFirst()) {
					Utils.showNotificationLoadingBackground(this);

					// The row is flagged while generating. The flag is cleared again afterwards,
					// even after an OutOfMemoryError, a runtime exception or a failed generation.
					ContentValues values = new ContentValues();
					values.put("virtual_being_generated", 1);
					getContentResolver().update(uri, values, null, null);

					// A user-defined background (-2) is loaded from its original URI, the others from resources
					Object bgImage;
					if (backgroundId == BackgroundsContract.ID_CUSTOM_BACKGROUND) {
						bgImage = cursor.getString(cursor.getColumnIndex("original_uri"));
					} else {
						bgImage = cursor.getInt(cursor.getColumnIndex("virtual_res_id"));
					}
					try {
						// Only a true result changes the current background; a false result or a
						// caught exception leaves the previous one in place.
						if (bgImage != null && generateBackgrounds(backgroundId, bgImage, portraitX, portraitY, landscapeX, landscapeY)) {
							settings.setCurrentBackgroundId(backgroundId);
						}
					} catch (OutOfMemoryError e) {
						Log.e(CLASSNAME, "", e);
						Utils.showNotificationMemoryIssueWhileLoadingBackground(this);
					} catch (RuntimeException e) {
						Log.e(CLASSNAME, "", e);
					}

					Utils.cancelNotificationLoadingBackground(this);
					values = new ContentValues();
					values.put("virtual_being_generated", 0);
					getContentResolver().update(uri, values, null, null);
				}

				cursor.close();
			}
		}
		// Sent on every path: default id, success, failure and empty query.
		LocalBroadcastManager.getInstance(BackgroundGeneratorService.this).sendBroadcast(new Intent(Sys.ACTION_UPDATE_BACKGROUND));
	}

	@SuppressWarnings("deprecation")
	private boolean generateBackgrounds(long backgroundId, Object bgImage, double portraitX, double portraitY, double landscapeX, double landscapeY) {
		if (bgImage != null) {
			DisplayMetrics dm = new DisplayMetrics();
			WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
			// The screen size is used only through its shorter and longer sides, so the results do
			// not depend on the current rotation.
			windowManager.getDefaultDisplay().getMetrics(dm);

			BitmapFactory.Options options = new BitmapFactory.Options();
			 // Decode image size (do not load whole image and save memory)
			options.inJustDecodeBounds = true;
			// This pass reads only the image dimensions into options; a URI is opened again for
			// the real decode because a decoded stream is used up.
			if (bgImage instanceof Integer) {
				BitmapFactory.decodeResource(getResources(), (Integer) bgImage, options);
			} else {
				InputStream is;
				try {
					is = getContentResolver().openInputStream(Uri.parse(String.valueOf(bgImage)));
					try {
						BitmapFactory.decodeStream(is, null, options);
					} finally {
						try {
							is.close();
						} catch (IOException e) {
							Log.e(CLASSNAME, "", e);
							return false;
						}
					}
				} catch (FileNotFoundException e) {
					Log.e(CLASSNAME, "", e);
					return false;
				}
			}
			
			// Dimensions of the full-size source image, used below to choose the sample size.
			int width = options.outWidth;
			int height = options.outHeight;

			for (BackgroundType backgroundType : BackgroundType.values()) {
				int displayWidth = 0;
				int displayHeight = 0;
				// Example with 1080x1920 metrics: PORTRAIT targets 1080x1920, LANDSCAPE 1920x1080,
				// and THUMBNAIL a square of background_thumbnail_size pixels for the custom
				// background only.
				switch (backgroundType) {
					case PORTRAIT:
						displayWidth = Math.min(dm.widthPixels, dm.heightPixels);
						displayHeight = Math.max(dm.widthPixels, dm.heightPixels);
						break;
					case LANDSCAPE:
						displayWidth = Math.max(dm.widthPixels, dm.heightPixels);
						displayHeight = Math.min(dm.widthPixels, dm.heightPixels);
						break;
					case THUMBNAIL:
						if (backgroundId == BackgroundsContract.ID_CUSTOM_BACKGROUND) {
							displayWidth = getResources().getDimensionPixelSize(R.dimen.background_thumbnail_size);
							displayHeight = displayWidth;
						} else {
							// Non-custom backgrounds get no thumbnail; continue also skips the
							// pause at the end of the loop.
							continue;
						}
						break;
				}

				// Calculate new inSampleSize value;
				double scale = Math.min(width * 1.0f / displayWidth, height * 1.0f / displayHeight);
				scale = Math.pow(2, Math.floor(Math.log(scale) / Math.log(2)));
				scale = BitmapUtils.optimizeInSampleSize(this, (int) Math.max(2, scale), width, height);
				Log.d(CLASSNAME, String.format("scale=%.0f", scale));

				// New options clear inJustDecodeBounds from the first pass so the decode now
				// returns pixels at the chosen sample size.
				options = new BitmapFactory.Options();
				options.inJustDecodeBounds = false;
				options.inSampleSize = (int) scale;

				Bitmap bitmap;
				if (bgImage instanceof Integer) {
					bitmap = BitmapFactory.decodeResource(getResources(), (Integer) bgImage, options);
				} else {
					InputStream is;
					try {
						is = getContentResolver().openInputStream(Uri.parse(String.valueOf(bgImage)));
						try {
							bitmap = BitmapFactory.decodeStream(is, null, options);
						} finally {
							try {
								is.close();
							} catch (IOException e) {
								Log.e(CLASSNAME, "", e);
								return false;
							}
						}
					} catch (FileNotFoundException e) {
						Log.e(CLASSNAME, "", e);
						return false;
					}
				}
				
				if (bitmap != null) {
					// Images already no larger than the target in both dimensions are stored as
					// decoded, without being enlarged.
					if (bitmap.getHeight() > displayHeight || bitmap.getWidth() > displayWidth) {
						// Continuing the example, a 2000x1500 decode against 1080x1920 gives 0.54
						// and 1.28; the larger ratio is used, and the crop window side along the
						// other axis is computed so the window has the target's aspect ratio,
						// capped at the bitmap size.
						float w_Ratio = displayWidth * 1.0f / bitmap.getWidth();
						float h_Ratio = displayHeight * 1.0f / bitmap.getHeight();
	
						// Resize
						int h;
						int w;
						if (w_Ratio >= h_Ratio) {
							bitmap = BitmapUtils.resizeBitmapByScale(bitmap, w_Ratio, true);
							w = bitmap.getWidth();
							h = (int) Math.min(displayHeight * 1.0f * bitmap.getWidth() / displayWidth, bitmap.getHeight());
						} else {
							bitmap = BitmapUtils.resizeBitmapByScale(bitmap, h_Ratio, true);
							h = bitmap.getHeight();
							w = (int) Math.min(displayWidth * 1.0f * bitmap.getHeight() / displayHeight, bitmap.getWidth());
						}
	
						// THUMBNAIL keeps offset 0,0, so its crop starts at the top-left corner;
						// if an offset plus the window size goes past the bitmap,
						// Bitmap.createBitmap throws IllegalArgumentException, which the caller
						// catches as a RuntimeException.
						int y = 0;
						int x = 0;
						switch (backgroundType) {
							case PORTRAIT:
								x = (int) (bitmap.getWidth() * portraitX);
								y = (int) (bitmap.getHeight() * portraitY);
								break;
							case LANDSCAPE:
								x = (int) (bitmap.getWidth() * landscapeX);
								y = (int) (bitmap.getHeight() * landscapeY);
								break;
							default:
								break;
						}

						// The uncropped bitmap is recycled at once, so two large bitmaps are held
						// together only for a short time.
						Bitmap bitmapToCrop = bitmap;
						bitmap = Bitmap.createBitmap(bitmap, x, y, w, h);
						bitmapToCrop.recycle();
						bitmapToCrop = null;
						System.gc();

						if (bitmap != null) {
							Bitmap bitmapToScale = bitmap;
							// The crop is scaled to exactly the target size; createScaledBitmap
							// can return the same object when the size already matches, so the
							// source is recycled only when a new bitmap came back.
							bitmap = Bitmap.createScaledBitmap(bitmap, displayWidth, displayHeight, true);
							if (bitmap != bitmapToScale) {
								bitmapToScale.recycle();
								System.gc();
							}
						}
					}
	
					if (bitmap != null) {
						// The bitmap is recycled whether or not storing worked, and a failed store
						// stops the loop for the remaining types.
						boolean stored = storeBitmapToFileAndUpdateDb(backgroundId, bitmap, backgroundType);
						bitmap.recycle();
						System.gc();
						if (!stored) {
							return false;
						}
					}
					try {
						// Waits three seconds after each processed type; an interruption is logged
						// and the loop goes on.
						Thread.sleep(3000);
					} catch (InterruptedException e) {
						Log.e(CLASSNAME, "", e);
					}
				} else {
					return false;
				}
			}
			return true;
		}
		return false;
	}

	private boolean storeBitmapToFileAndUpdateDb(long backgroundId, Bitmap bitmap, BackgroundType backgroundType) {
		// Files go to filesDir/DIR_BACKGROUNDS under prefix + id + "_" + type name, so
		// regenerating the same id and type overwrites the earlier file.
		File backgroundsDir = new File(getFilesDir().getAbsolutePath() + File.separator + Sys.DIR_BACKGROUNDS);
		if (backgroundsDir.isDirectory() || backgroundsDir.mkdirs()) {
			File file = new File(backgroundsDir.getAbsolutePath() + File.separator + Sys.FILE_BACKGROUNDS_PREFIX + backgroundId + "_" + backgroundType.name());

			FileOutputStream fos = null;
			try {
				fos = new FileOutputStream(file);
				try {
					// JPEG quality 80; a failed compress returns false, and the finally block
					// still closes the stream.
					if (!bitmap.compress(Bitmap.CompressFormat.JPEG, 80, fos)) {
						return false;
					}
				} finally {
					if (fos != null) {
						fos.close();
					}
				}

				// Each type sets only its own URI column, so rows keep the URIs written for the
				// other types.
				ContentValues values = new ContentValues();
				switch (backgroundType) {
					case PORTRAIT:
						values.put("uri_portrait", Uri.fromFile(file).toString());
						break;
					case LANDSCAPE:
						values.put("uri_landscape", Uri.fromFile(file).toString());
						break;
					case THUMBNAIL:
						values.put("thumbnail_uri", Uri.fromFile(file).toString());
						break;
				}

				Uri uri = BackgroundsContract.getContentUri(this);
				String selection = "background_id=" + backgroundId;
				// An existing row with this background_id is updated; when no row matched, a new
				// row carrying the id is inserted, marked purchased in debug mode, and success
				// depends on insert returning a URI.
				if (getContentResolver().update(uri, values, selection, null) <= 0) {
					values.put("background_id", backgroundId);
					if (Sys.isDebugMode()) {
						values.put("purchased", 1);
					}
					return getContentResolver().insert(uri, values) != null;
				}
				return true;
			} catch (Throwable t) {
				Log.e(CLASSNAME, "", t);
			}
		}
		return false;
	}

}
