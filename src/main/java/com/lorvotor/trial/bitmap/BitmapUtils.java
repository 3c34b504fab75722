package com.lorvotor.trial.bitmap;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.StateListDrawable;
import android.media.ExifInterface;
import android.media.ThumbnailUtils;
import android.text.TextUtils;

import com.lorvotor.trial.ApplicationInit;
import com.solmevo.trial.util.AppUtils;
import com.solmevo.trial.util.FileUtil;
import com.solmevo.trial.util.Logger;
import com.solmevo.trial.util.ScreenSize;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/**
 * Utils about bitmap operation.
 */
public class BitmapUtils {

	/**
	 * Converts input bitmap to raw PNG bytes
	 * 
	 * @param bitmap
	 *            Bitmap
	 * @return [bytes] , null if bitmap is null or inner error
	 */
	public static byte[] toPngBytes(Bitmap bitmap) {
		if (bitmap != null) {
			ByteArrayOutputStream outputStream = null;
			try {
				outputStream = new ByteArrayOutputStream();
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, outputStream);
				outputStream.flush();
				return outputStream.toByteArray();
			} catch (Exception e) {
				Logger.error(e);
			} finally {
				try {
					if (outputStream != null) {
						outputStream.close();
					}
				} catch (Exception e) {
					Logger.verbose(e);
				}
			}
		}
		return null;
	}

	/**
	 * Crop bitmap to (maybe)circle image
	 * 
	 * @param sourceBitmap
	 *            original bitmap
	 * @param width
	 *            new width
	 * @param height
	 *            new height
	 * @return Bitmap, null if error or exception
	 */
	public static Bitmap cropToCircle(Bitmap sourceBitmap, int width, int height) {
		Bitmap bitmap = null;
		try {
			if (!BitmapUtils.isRecycledOrNull(sourceBitmap)) {
				bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

				final int color = 0xff424242;
				final Paint paint = new Paint();
				paint.setAntiAlias(true);
				paint.setColor(color);

				final Rect rect = new Rect(0, 0, width, height);
				final RectF rectF = new RectF(rect);

				float roundRadius;
				// The radius is half the shorter side. The result is a circle only when width
				// equals height; otherwise it is a capsule shape. The integer division drops the
				// remainder, e.g. a width of 101 gives a radius of 50.
				if (height > width) {
					roundRadius = width / 2;
				} else {
					roundRadius = height / 2;
				}

				final Canvas canvas = new Canvas(bitmap);

				// The canvas is cleared to fully transparent so that SRC_IN keeps source pixels
				// only inside the rounded shape.
				canvas.drawARGB(0, 0, 0, 0);
				canvas.drawRoundRect(rectF, roundRadius, roundRadius, paint);
				// SRC_IN must be set after the shape is drawn and before the source bitmap is
				// drawn. With it, the bitmap appears only where the shape already has alpha.
				paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
				// The same rect is used for source and destination, so the source is not scaled. A
				// source smaller than width x height leaves the remaining area transparent.
				canvas.drawBitmap(sourceBitmap, rect, rect, paint);
				canvas.save();
			}
		} catch (Exception e) {
			Logger.error(e);
		}
		return bitmap;
	}

	/**
	 * Returns a rounded-corner bitmap with the default corner radius (7dp)
	 * 
	 * @param sourceBitmap
	 *            Original bitmap
	 * @return Bitmap, null if error or {@link Exception}
	 */
	public static Bitmap roundCornersDefault(Bitmap sourceBitmap) {
		return roundCorners(sourceBitmap, AppUtils.dpToPx(7.0F));
	}

	/**
	 * Returns a rounded-corner bitmap with the specified corner radius
	 * 
	 * @param sourceBitmap
	 *            Original bitmap
	 * @param cornerPixels
	 *            corner radius in pixel
	 * @return Bitmap, null if error or {@link Exception}
	 */
	public static Bitmap roundCorners(Bitmap sourceBitmap, int cornerPixels) {
		Bitmap bitmap = null;
		try {
			if (!BitmapUtils.isRecycledOrNull(sourceBitmap)) {
				bitmap = Bitmap.createBitmap(sourceBitmap.getWidth(), sourceBitmap.getHeight(), Bitmap.Config.ARGB_8888);

				final int color = 0xff424242;
				final Paint paint = new Paint();
				paint.setAntiAlias(true);
				paint.setColor(color);

				final Rect rect = new Rect(0, 0, sourceBitmap.getWidth(), sourceBitmap.getHeight());
				final RectF rectF = new RectF(rect);

				final Canvas canvas = new Canvas(bitmap);

				canvas.drawARGB(0, 0, 0, 0);
				// These steps follow the same order as in cropToCircle: clear the canvas, draw the
				// mask, set SRC_IN, then draw the source.
				canvas.drawRoundRect(rectF, cornerPixels, cornerPixels, paint);
				paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
				canvas.drawBitmap(sourceBitmap, rect, rect, paint);
				canvas.save();
			}
		} catch (Exception e) {
			Logger.error(e);
		}
		return bitmap;
	}

	/**
	 * Returns a new desaturated (grayscale) copy of the bitmap.
	 * 
	 * @param sourceBitmap
	 *            original bitmap
	 * @return Bitmap
	 */
	public static Bitmap toGrayscale(Bitmap sourceBitmap) {
		// There is no null or recycled check here, unlike the other helpers, so the caller must
		// pass a live bitmap.
		final Bitmap bitmap = Bitmap.createBitmap(sourceBitmap.getWidth(), sourceBitmap.getHeight(), Bitmap.Config.ARGB_8888);

		final Canvas c = new Canvas(bitmap);

		final Paint paint = new Paint();
		final ColorMatrix mat = new ColorMatrix();
		// A saturation of 0 maps every pixel to its luminance, which gives grayscale while keeping
		// alpha.
		mat.setSaturation(0);
		final ColorMatrixColorFilter filter = new ColorMatrixColorFilter(mat);
		paint.setColorFilter(filter);
		c.drawBitmap(sourceBitmap, 0, 0, paint);

		return bitmap;
	}

	/**
	 * Try to adjust image size(memory) and decoding specified file<br>
	 * Note : Do not recycle bitmap returned.
	 * 
	 * @param path
	 *            file path
	 * @return Bitmap, null if nothing or error or {@link OutOfMemoryError}
	 */
	public static Bitmap decodeScaledFile(String path) {
		if (!TextUtils.isEmpty(path)) {
			final File file = new File(path);
			try {
				if (file.exists()) {
					BitmapFactory.Options options = new BitmapFactory.Options();

					// Determine the image dimension
					options.inJustDecodeBounds = true;
					// When inJustDecodeBounds is set, only outWidth and outHeight are filled and
					// no pixel memory is allocated. A file that cannot be decoded leaves them at
					// zero or below and is skipped by the next check.
					BitmapFactory.decodeFile(path, options);

					if ((options.outHeight > 0) && (options.outWidth > 0)) {
						// Determine how much to scale down the image
						final ScreenSize size = ScreenSize.getCurrent();

						// Default is 1
						options.inSampleSize = 1;
						if ((options.outWidth > size.width) || (options.outHeight > size.height)) {
							// Integer division rounds the sample size down, e.g. a 3000x2000 image
							// on a 1080x1920 screen gives max(2, 1) = 2. BitmapFactory then uses
							// the nearest power of two at or below that, so the decoded image can
							// still be larger than the screen.
							options.inSampleSize = Math.max(options.outWidth / size.width, options.outHeight
									/ size.height);
						}
						options.inJustDecodeBounds = false;

						// Try decode bitmap OOM
						for (int i = 0; i < 2; i++) {
							try {
								return BitmapFactory.decodeFile(path, options);
							} catch (OutOfMemoryError e) {
								Logger.error(e);
								options.inSampleSize = options.inSampleSize * 2; // double the sample size
							}
						}
					}
				}
			} catch (OutOfMemoryError e) {
				Logger.error(e);
			}
		}
		return null;
	}

	/**
	 * Try to adjust image size(memory) and decoding specified stream<br>
	 * Note : Do not recycle bitmap returned.
	 * 
	 * @param inputStream
	 *            InputStream
	 * @return Bitmap, null if nothing or error or {@link OutOfMemoryError}
	 */
	public static Bitmap decodeScaledStream(InputStream inputStream) {
		if (inputStream != null) {
			try {
				final BitmapFactory.Options options = new BitmapFactory.Options();

				// Determine the image dimension
				options.inJustDecodeBounds = true;
				// The stream is read once into memory, so the bounds pass and the pixel decode
				// below both start from the beginning of the image data.
				final byte[] data = readAllBytes(inputStream);
				BitmapFactory.decodeByteArray(data, 0, data.length, options);

				if ((options.outHeight > 0) && (options.outWidth > 0)) {
					// Determine how much to scale down the image
					final ScreenSize size = ScreenSize.getCurrent();

					// Default is 1
					options.inSampleSize = 1;
					if ((options.outWidth > size.width) || (options.outHeight > size.height)) {
						// The same rounding as the file variant applies, e.g. 2160/1080 = 2 and
						// 3000/1920 = 1 give a sample size of 2.
						options.inSampleSize = Math.max(options.outWidth / size.width, options.outHeight / size.height);
					}
					options.inJustDecodeBounds = false;

					// Try decode bitmap OOM
					for (int i = 0; i < 2; i++) {
						try {
							// A retry after an OutOfMemoryError decodes the same data again from
							// its beginning.
							return BitmapFactory.decodeByteArray(data, 0, data.length, options);
						} catch (OutOfMemoryError e) {
							Logger.error(e);
							options.inSampleSize = options.inSampleSize * 2; // double the sample size
						}
					}
				}
			} catch (OutOfMemoryError e) {
				Logger.error(e);
			} catch (IOException e) {
				Logger.error(e);
			}
		}
		return null;
	}

	/**
	 * Safe recycle input drawable which may contains(or inherited) {@link LayerDrawable},
	 * {@link StateListDrawable}, {@link BitmapDrawable}
	 * 
	 * @param drawable
	 *            {@link Drawable}
	 */
	public static void recycleDrawable(Drawable drawable) {
		if (drawable == null) {
			return;
		} else if (drawable instanceof LayerDrawable) {
			// Recursive destroy.
			LayerDrawable layerDrawable = (LayerDrawable) drawable;
			int numberOfLayers = layerDrawable.getNumberOfLayers();
			for (int idx = 0; idx < numberOfLayers; idx++) {
				// Each layer is recycled recursively. The LayerDrawable itself keeps its callback.
				recycleDrawable(layerDrawable.getDrawable(idx));
			}
		} else if (drawable instanceof StateListDrawable) {
			// Detaching the callback stops the drawable from holding a reference to its view. The
			// bitmaps of the individual states are not recycled.
			drawable.setCallback(null);
		} else if (drawable instanceof BitmapDrawable) {
			drawable.setCallback(null);
			final Bitmap bitmap = getBitmapFromDrawable(drawable);
			if ((bitmap != null) && (!bitmap.isRecycled())) {
				bitmap.recycle();
			}
		} else {
			drawable.setCallback(null);
		}
	}

	/**
	 * Return a drawable create from input bitmap
	 * 
	 * @param bitmap
	 *            Input bitmap
	 * @return Drawable object, null if input bitmap is null
	 */
	public static Drawable toDrawable(Bitmap bitmap) {
		return bitmap != null ? new BitmapDrawable(bitmap) : null;
	}

	/**
	 * Return inner bitmap if and only if it's an instance of {@link BitmapDrawable}
	 * 
	 * @param drawable
	 *            Instance of {@link Drawable}
	 * @return Inner Bitmap, null unless input instance of {@link BitmapDrawable}
	 */
	public static Bitmap getBitmapFromDrawable(Drawable drawable) {
		if ((drawable != null) && (drawable instanceof BitmapDrawable)) {
			return ((BitmapDrawable) drawable).getBitmap();
		}
		return null;
	}

	/**
	 * Return TRUE if input bitmap is NULL or IS RECYCLED.<br>
	 * Return FALSE if input bitmap is NOT NULL and NOT RECYCLED.
	 * 
	 */
	public static boolean isRecycledOrNull(Bitmap bitmap) {
		return (bitmap == null || bitmap.isRecycled());
	}

	/**
	 * Return TRUE if inner bitmap is NULL or IS RECYCLED. That is, this drawable can not be drawn.
	 * 
	 * @param drawable
	 *            Instance of {@link Drawable}
	 * @return TRUE if inner bitmap is NULL or IS RECYCLED
	 */
	public static boolean isDrawableEmpty(Drawable drawable) {
		return isRecycledOrNull(getBitmapFromDrawable(drawable));
	}

	/**
	 * Return specified resource drawable's intrinsic size
	 * 
	 * @param resId
	 *            Resource id
	 * @return {@link ScreenSize}, [0, 0] if resId is 0
	 */
	@SuppressWarnings("deprecation")
	public static ScreenSize getResourceSize(int resId) {
		ScreenSize size = new ScreenSize(0, 0);
		if (resId != 0) {
			final Drawable drawable = ApplicationInit.context.getResources().getDrawable(resId);
			// getDrawable does not return null for a valid id; an unknown id throws
			// Resources.NotFoundException.
			size = new ScreenSize(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
		}
		return size;
	}

	/**
	 * Return original image size
	 * 
	 * @param path
	 *            Image(File) path
	 * @return {@link ScreenSize}, [0, 0] if path is empty or file does not exist
	 */
	public static ScreenSize getImageSize(String path) {
		ScreenSize size = new ScreenSize(0, 0);
		if (!TextUtils.isEmpty(path)) {
			final File file = new File(path);
			if (file.exists()) {
				final BitmapFactory.Options options = new BitmapFactory.Options();
				options.inJustDecodeBounds = true;
				// If the file is not a decodable image, outWidth and outHeight stay at their
				// defaults, so the returned size may be non-positive.
				BitmapFactory.decodeFile(path, options);
				size = new ScreenSize(options.outWidth, options.outHeight);
			}
		}
		return size;
	}

	/**
	 * Recycle input bitmap
	 * 
	 * @param bitmap Bitmap to be recycle
	 */
	public static void recycleBitmap(Bitmap bitmap) {
		if (bitmap != null && !bitmap.isRecycled()) {
			bitmap.recycle();
		}
	}

	/**
	 * Decode specified resource, crop to width and height<br>
	 * If width or height <= 0 then won't crop.
	 * 
	 * @param resId Resource id
	 * @param width Width
	 * @param height Height
	 * @return Bitmap, null if resId == 0
	 */
	public static Bitmap decodeResourceCropped(int resId, int width, int height){
		Bitmap bitmap = null;
		if(resId != 0){
			bitmap = BitmapFactory.decodeResource(ApplicationInit.context.getResources(), resId);
			if(width > 0 && height > 0){
				// This takes the top-left width x height region. It throws if that region is
				// larger than the decoded bitmap, or if decodeResource returned null.
				bitmap = Bitmap.createBitmap(bitmap, 0, 0, width, height);
			}
		}
		return bitmap;
	}


	/**
	 * Applies EXIF rotation, scales the image down to fit the screen if needed and saves it
	 *
	 * @param imgPath      imgPath
	 * @param destFilePath destFilePath
	 * @return boolean
	 */
	public static boolean compressImageFile(String imgPath, String destFilePath) {
		if (TextUtils.isEmpty(imgPath) || TextUtils.isEmpty(destFilePath)) {
			return false;
		}
		// Apply the EXIF rotation before recompressing
		boolean rs = false;

		Bitmap bitmap = null;
		// The orientation is read from the file itself, because BitmapFactory.decodeFile returns
		// the stored pixels without applying the EXIF rotation.
		final int rotate = readExifRotation(imgPath);
		try {
			if (new File(imgPath).exists()) {
				bitmap = BitmapFactory.decodeFile(imgPath);
				if (rotate != 0) {
					bitmap = BitmapUtils.rotateBitmap(rotate, bitmap);
				}
				if (bitmap != null && bitmap.getHeight() > 0 && bitmap.getWidth() > 0) {
					// Get target screen size.
					final ScreenSize size = ScreenSize.getCurrent();
					// The bitmap is compared after rotation, so width and height here already
					// match how the image is displayed.
					if (bitmap.getWidth() <= size.width && bitmap.getHeight() <= size.height) {
						// Scale not required
						rs = FileUtil.saveBitmap(destFilePath, bitmap);
					} else {
						// Scale factor so that the image fits the screen
						float scale = Math.max((float) bitmap.getWidth() / size.width, (float) bitmap.getHeight() / size.height);

						Bitmap thumb = ThumbnailUtils.extractThumbnail(bitmap, (int) ((float) bitmap.getWidth() / scale), (int) ((float) bitmap.getHeight() / scale));

						rs = FileUtil.saveBitmap(destFilePath, thumb); 
					}
				}
			}
		} catch (Exception e) {
			Logger.error(e);
		}
		return rs;
	}

	/**
	 * Returns the EXIF rotation of the image in degrees (0, 90, 180 or 270).
	 * 
	 */
	public static int readExifRotation(String photoPath) {
		int rotate = 0;
		if (!TextUtils.isEmpty(photoPath)) {
			try {
				final ExifInterface exif = new ExifInterface(photoPath);
				// Unknown orientations and the default of 1 leave rotate at 0. Mirrored
				// orientations are not handled.
				int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, 1);
				switch (orientation) {
				case ExifInterface.ORIENTATION_ROTATE_270:
					rotate = 270;
					break;
				case ExifInterface.ORIENTATION_ROTATE_180:
					rotate = 180;
					break;
				case ExifInterface.ORIENTATION_ROTATE_90:
					rotate = 90;
					break;
				}
			} catch (IOException e) {
				Logger.error(e);
			}
		}
		return rotate;
	}


	/**
	 * Rotate image inner Matrix
	 *
	 * @param rotate       rotate
	 * @param bitmapSource bitmapSource
	 * @return Bitmap
	 */
	public static Bitmap rotateBitmap(int rotate, Bitmap bitmapSource) {
		Matrix m = new Matrix();
		m.postRotate(rotate);
		// With filter set to true, scaling is smooth. For 90 and 270 degrees the result has width
		// and height swapped.
		return Bitmap.createBitmap(bitmapSource, 0, 0, bitmapSource.getWidth(), bitmapSource.getHeight(), m, true);
	}


	/**
	 * Scale image inner Matrix
	 *
	 * @param scale        scale
	 * @param bitmapSource bitmapSource
	 * @return Bitmap
	 */
	public static Bitmap scaleBitmap(float scale, Bitmap bitmapSource) {
		Matrix m = new Matrix();
		m.setScale(scale, scale);
		// With filter set to true, scaling is smooth. A scale of 0 or less makes createBitmap
		// throw.
		return Bitmap.createBitmap(bitmapSource, 0, 0, bitmapSource.getWidth(), bitmapSource.getHeight(), m, true);
	}

	private static byte[] readAllBytes(InputStream inputStream) throws IOException {
		final ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
		final byte[] buffer = new byte[8192];
		int count;
		while ((count = inputStream.read(buffer)) != -1) {
			outputStream.write(buffer, 0, count);
		}
		return outputStream.toByteArray();
	}
}
