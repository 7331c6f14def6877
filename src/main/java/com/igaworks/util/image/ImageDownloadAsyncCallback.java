package com.igaworks.util.image;

import android.graphics.Bitmap;
import android.util.LruCache;

/**
 * Receives a downloaded image. A fetched bitmap is stored in the cache before onResultCustom.
 */
public abstract class ImageDownloadAsyncCallback {
	private final String url;
	private final LruCache<String, Bitmap> cache;

	public ImageDownloadAsyncCallback(String url, Object target, LruCache<String, Bitmap> cache, Object option) {
		this.url = url;
		this.cache = cache;
	}

	/**
	 * Called on the main thread with the fetched bitmap, or null when the fetch failed.
	 */
	public abstract void onResultCustom(Bitmap bitmap);

	void onResult(Bitmap bitmap) {
		if (bitmap != null && cache != null) {
			cache.put(url, bitmap);
		}
		onResultCustom(bitmap);
	}
}
