/*
 * Adapts an android.util.LruCache to Volley's ImageCache, keyed by the string Volley passes in.
 */
package com.evnovio.fdoctor.util.image;

import android.graphics.Bitmap;
import android.util.LruCache;

import com.android.volley.toolbox.ImageLoader;

/**
 * Memory cache of decoded images for Volley's ImageLoader, bounded by bitmap bytes.
 */
public class BitmapCache implements ImageLoader.ImageCache {
	private final LruCache<String, Bitmap> mCache;

	public BitmapCache() {
		// Budget of 10 MiB, counted in bytes because sizeOf reports bytes.
		int maxSize = 10 * 1024 * 1024;
		mCache = new LruCache<String, Bitmap>(maxSize) {
			@Override
			protected int sizeOf(String key, Bitmap bitmap) {
				// For example, a 100x100 ARGB_8888 bitmap has 400 row bytes, so it counts 40,000.
				return bitmap.getRowBytes() * bitmap.getHeight();
			}
		};
	}

	@Override
	public Bitmap getBitmap(String url) {
		return mCache.get(url);
	}

	@Override
	public void putBitmap(String url, Bitmap bitmap) {
		mCache.put(url, bitmap);
	}
}
