/*
 * Wraps BitmapDrawable so that drawing a null or recycled bitmap logs an error instead of drawing,
 * and any exception thrown while drawing is logged rather than propagated. Most constructors pass
 * their arguments straight to the superclass. The path constructor first decodes the file through
 * BitmapUtils.decodeScaledFile, which downsamples the image to the current screen size.
 */
package com.lorvotor.trial.bitmap;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;

import com.solmevo.trial.util.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * BitmapDrawable that skips drawing a recycled bitmap and logs draw exceptions.
 * 
 */
public class SafeBitmapDrawable extends BitmapDrawable {

	public SafeBitmapDrawable() {
		super();
	}

	public SafeBitmapDrawable(Bitmap bitmap) {
		super(bitmap);
	}

	public SafeBitmapDrawable(InputStream is) {
		super(is);
	}

	public SafeBitmapDrawable(Resources res, Bitmap bitmap) {
		super(res, bitmap);
	}

	public SafeBitmapDrawable(Resources res, InputStream is) {
		super(res, is);
	}

	public SafeBitmapDrawable(Resources res, String filepath) {
		super(res, filepath);
	}

	public SafeBitmapDrawable(Resources res) {
		super(res);
	}

	/**
	 * Create drawable object from local file path
	 * 
	 * @param path
	 *            File path
	 */
	public SafeBitmapDrawable(String path) {
		// If the path is empty, the file is missing or decoding fails, a null bitmap is passed on,
		// and draw then only logs.
		super(BitmapUtils.decodeScaledFile(path));
	}

	/**
	 * Decode scaled local file.
	 * 
	 * @param path
	 *            File path
	 * @return Bitmap object. Null if error happened.
	 */
	private static Bitmap decodeSampled(String path) {
		final File file = new File(path);
		Bitmap bitmap = null;
		final BitmapFactory.Options options = new BitmapFactory.Options();
		options.inPreferredConfig = Bitmap.Config.RGB_565;
		options.inPurgeable = true;
		options.inInputShareable = true;

		InputStream in = null;
		try {
			in = new FileInputStream(file);

			// The sample size follows file length, not pixel dimensions. For example, a 200 KB
			// file (over 163840 bytes) decodes at a quarter of its width and height, a 100 KB file
			// at half, and files of 60 KB or less at full size.
			if (file.length() > 160 * 1024) {
				options.inSampleSize = 4;
				Logger.error("tooo big bmp " + path + "  size " + file.length());
			} else if (file.length() > 60 * 1024) {
				options.inSampleSize = 2;
				Logger.error("too big bmp " + path + "  size " + file.length());
			}

			bitmap = BitmapFactory.decodeStream(in, null, options);

		} catch (Exception e) {
			Logger.error(e);
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					Logger.error(e);
				}
			}
		}
		return bitmap;
	}

	@Override
	public void draw(Canvas canvas) {
		try {
			if (!BitmapUtils.isRecycledOrNull(getBitmap())) {
				super.draw(canvas);
			} else {
				Logger.error("$$$ Bitmap is recycled.");
			}
		} catch (Exception e) {
			Logger.error(e);
		}
	}
}
