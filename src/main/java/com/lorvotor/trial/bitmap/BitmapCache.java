package com.lorvotor.trial.bitmap;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.text.TextUtils;

import java.lang.ref.Reference;
import java.lang.ref.SoftReference;
import java.util.HashMap;
import java.util.Map;

/**
 * Soft-reference cache of bitmap drawables keyed by string
 * 
 */
public class BitmapCache {

	/**
	 * Returns a new {@link BitmapCache} instance
	 * 
	 * @return New Instance
	 */
	public static BitmapCache getInstance() {
		// Each call creates a separate cache; no shared singleton is kept.
		return new BitmapCache();
	}

	private BitmapCache() {
		initCache();
	}
	
	private Map<String, Reference<BitmapDrawable>> cache;

	/**
	 * Initializes of inner cache.
	 */
	private void initCache() {
		cache = new HashMap<String, Reference<BitmapDrawable>>();
	}
	
	/**
	 * Put bitmap in cache
	 * 
	 * @param url
	 *            cache key
	 * @param bitmap
	 *            the drawable to cache
	 */
	public synchronized void put(final String url, final BitmapDrawable bitmap) {
		if (!TextUtils.isEmpty(url) && cache != null) {
			// Entries are held through SoftReference, so the system may clear a drawable under
			// memory pressure and a later get returns null for a key that is still present.
			cache.put(url, new SoftReference<BitmapDrawable>(bitmap));
		}
	}

	/**
	 * Get cache bitmap if it's exists. Null if nothing found.
	 * 
	 * @param url
	 *            cache key
	 * @return Get from cache
	 */
	public synchronized BitmapDrawable get(final String url) {
		if (!TextUtils.isEmpty(url) && cache != null && cache.containsKey(url)) {
			final Reference<BitmapDrawable> ref = cache.get(url);
			// The referent may already have been cleared, so callers must handle null even after a
			// put.
			return ref != null ? ref.get() : null;
		}
		return null;
	}

	/**
	 * Recycle all bitmap memory
	 */
	public synchronized void recycleAll() {
		if (this.cache != null) {
			if (!this.cache.isEmpty()) {
				for (Map.Entry<String, Reference<BitmapDrawable>> entry : cache.entrySet()) {
					if (entry != null) {
						final Reference<BitmapDrawable> ref = entry.getValue();
						if (ref != null) {
							final BitmapDrawable drawable = ref.get();
							if (drawable != null) {
								final Bitmap bitmap = drawable.getBitmap();
								if (bitmap != null && !bitmap.isRecycled()) {
									// Any view still showing one of these drawables will then hold
									// a recycled bitmap.
									bitmap.recycle();
								}
							}
							ref.clear();
						}
					}
				}
			}
			this.cache.clear();
			System.gc();
		}		
	}
	
}
