package com.igaworks.util.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;

import com.igaworks.util.CommonHelper;

/**
 * Downloads images through the named cache of ImageCacheFactory.
 */
public class ImageDownloader {
	private final LruCache<String, Bitmap> cache;

	public ImageDownloader(Context context, String cacheName) {
		cache = ImageCacheFactory.getInstance().create(cacheName);
	}

	/**
	 * Answers from the cache at once, or fetches on a background thread and delivers the result
	 * on the main thread.
	 */
	public void download(final String url, Object target, Object option, Object listener, final ImageDownloadAsyncCallback callback) {
		Bitmap cached = cache.get(url);
		if (cached != null) {
			callback.onResult(cached);
			return;
		}
		new Thread(new Runnable() {
			@Override
			public void run() {
				final Bitmap bitmap = CommonHelper.getBitmapFromURL(url);
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					@Override
					public void run() {
						callback.onResult(bitmap);
					}
				});
			}
		}).start();
	}
}
