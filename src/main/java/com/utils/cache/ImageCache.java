/*
 * Keeps decoded pictures in an LruCache measured in bytes, and names disk cache files under cache/
 * after the encoded URL. clearCaches empties both.
 */
package com.utils.cache;

import android.graphics.Bitmap;
import android.util.LruCache;

import com.utils.FileUtils;

import java.io.File;

/**
 * Pictures kept in memory (by URL) and on disk (under cache/).
 */
public class ImageCache {
	/**
	 * The budget is one eighth of the heap limit, capped to fit an int, and sizeOf counts bytes;
	 * e.g. a 256 MB heap allows 32 MB of bitmaps before the least recently used ones are evicted.
	 */
	private final LruCache<String, Bitmap> mem = new LruCache<String, Bitmap>(
			(int) Math.min(Runtime.getRuntime().maxMemory() / 8, Integer.MAX_VALUE)) {
		@Override
		protected int sizeOf(String key, Bitmap b) {
			return b.getByteCount();
		}
	};

	public Bitmap getBitmapFromMemCache(String key) {
		return mem.get(key);
	}

	void addBitmapToMemCache(String key, Bitmap b) {
		mem.put(key, b);
	}

	/** The disk cache file of a URL. */
	static File cacheFile(String url) {
		return FileUtils.getFile("cache/" + FileUtils.converPathToName(url));
	}

	/** Empties the memory cache and deletes the disk cache. */
	public void clearCaches() {
		mem.evictAll();
		// listFiles returns null when the folder does not exist yet, hence the check. Only entries
		// directly in cache/ are deleted.
		File[] files = FileUtils.getFile("cache").listFiles();
		if (files != null) {
			for (File f : files) {
				f.delete();
			}
		}
	}
}
