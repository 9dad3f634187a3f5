/*
 * Records the URL that each ImageView asked for last, runs loads on a pool of three threads, and
 * posts results back to the main thread. A result is shown only if the view still wants that URL,
 * so a reused row never shows a stale picture. load checks memory first, then the disk cache file,
 * downloading it first when it is missing, and stores each decoded picture in memory.
 */
package com.utils.cache;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import java.io.File;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Loads pictures into ImageViews off the main thread: memory cache, then disk cache, then the
 * network. A view shows only the picture it last asked for.
 */
public class ImageWorker {
	/**
	 * Weak keys let views that are gone drop out of the map. The map is synchronized because pool
	 * threads read it while the main thread writes it.
	 */
	private static final Map<ImageView, String> requests = Collections
			.synchronizedMap(new WeakHashMap<ImageView, String>());
	/**
	 * At most three loads run at once, and further requests wait in the queue.
	 */
	private static final ExecutorService pool = Executors.newFixedThreadPool(3);
	private static final Handler main = new Handler(Looper.getMainLooper());

	public ImageCache mImageCache = new ImageCache();

	/** Call on the main thread; url is the picture's full URL, also the cache key. */
	public void loadImage(Object url, final ImageView iv) {
		// String.valueOf turns a null url into "null", which is then used as both key and URL.
		final String key = String.valueOf(url);
		Bitmap b = mImageCache.getBitmapFromMemCache(key);
		if (b != null) {
			// A memory hit also clears any pending older request, so its late result cannot
			// replace this picture.
			requests.remove(iv);
			iv.setImageBitmap(b);
			return;
		}
		requests.put(iv, key);
		pool.execute(new Runnable() {
			public void run() {
				// Work is skipped for a view that has since asked for another URL or been
				// cancelled.
				if (!key.equals(requests.get(iv))) {
					return;
				}
				final Bitmap bm = load(key);
				// A failed load leaves the request in the map and the view unchanged.
				if (bm == null) {
					return;
				}
				main.post(new Runnable() {
					public void run() {
						// The check is repeated on the main thread, because the view may have been
						// reused while the load ran.
						if (key.equals(requests.get(iv))) {
							requests.remove(iv);
							iv.setImageBitmap(bm);
						}
					}
				});
			}
		});
	}

	/** Drops the view's pending request. */
	public static void cancelWork(ImageView iv) {
		// The map is static, so this cancels a request whichever ImageWorker started it.
		requests.remove(iv);
	}

	private Bitmap load(String url) {
		Bitmap b = mImageCache.getBitmapFromMemCache(url);
		if (b != null) {
			return b;
		}
		File f = ImageCache.cacheFile(url);
		try {
			if (!f.exists()) {
				// The download happens only when the cache file is missing; an existing file is
				// decoded as it is.
				ImageLoadUtils.save(url, f);
			}
			// A file that does not decode gives null and is not put into memory.
			b = BitmapFactory.decodeFile(f.getPath());
			if (b != null) {
				mImageCache.addBitmapToMemCache(url, b);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return b;
	}
}
