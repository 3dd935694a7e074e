package com.lorverio.android.cache;

import android.graphics.Bitmap;
import android.util.LruCache;

/**
 * In-memory caches shared by the whole app, least recently used first out. NETWORK holds parsed
 * replies by URL (counted by entries); THUMBNAILS and PREVIEWS hold bitmaps (counted by bytes).
 * Safe for use from many threads.
 */
public class CacheHelper<V> {

	public static final CacheHelper<Object> NETWORK = new CacheHelper<Object>(100, false);
	public static final CacheHelper<Bitmap> THUMBNAILS = new CacheHelper<Bitmap>(
			(int) Math.min(Integer.MAX_VALUE, Runtime.getRuntime().maxMemory() / 8), true);
	public static final CacheHelper<Bitmap> PREVIEWS = new CacheHelper<Bitmap>(
			(int) Math.min(Integer.MAX_VALUE, Runtime.getRuntime().maxMemory() / 16), true);

	private final LruCache<String, V> cache;

	private CacheHelper(int maxSize, final boolean bitmaps) {
		cache = new LruCache<String, V>(Math.max(1, maxSize)) {
			@Override
			protected int sizeOf(String key, V value) {
				if (bitmaps && value instanceof Bitmap) {
					Bitmap b = (Bitmap) value;
					return Math.max(1, b.getRowBytes() * b.getHeight());
				}
				return 1;
			}
		};
	}

	/**
	 * The value cached under key, or null.
	 */
	public V get(String key) {
		if (key == null) {
			return null;
		}
		return cache.get(key);
	}

	/**
	 * Caches value under key; a null value removes the key.
	 */
	public void put(String key, V value) {
		if (key == null) {
			return;
		}
		if (value == null) {
			cache.remove(key);
		} else {
			cache.put(key, value);
		}
	}
}
