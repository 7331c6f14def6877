package com.igaworks.util.image;

import android.graphics.Bitmap;
import android.util.LruCache;

import java.util.HashMap;
import java.util.Map;

/**
 * Holds the named in-memory bitmap caches, keyed by image URL.
 */
public class ImageCacheFactory {
	private final static int CACHE_SIZE = 32;
	private static ImageCacheFactory instance;

	private final Map<String, LruCache<String, Bitmap>> caches = new HashMap<String, LruCache<String, Bitmap>>();

	public static synchronized ImageCacheFactory getInstance() {
		if (instance == null) {
			instance = new ImageCacheFactory();
		}
		return instance;
	}

	/**
	 * Makes the named cache unless it exists already.
	 */
	public synchronized LruCache<String, Bitmap> create(String name) {
		LruCache<String, Bitmap> cache = caches.get(name);
		if (cache == null) {
			cache = new LruCache<String, Bitmap>(CACHE_SIZE);
			caches.put(name, cache);
		}
		return cache;
	}

	/**
	 * The named cache, or null before it is made.
	 */
	public synchronized LruCache<String, Bitmap> get(String name) {
		return caches.get(name);
	}
}
