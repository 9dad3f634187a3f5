/*
 * Maps relative paths onto one storage root, reads and writes pictures under image/, and turns
 * URLs into file names. ImageCache and ImageLoadUtils use the same naming, so a given URL always
 * maps to the same file name.
 */
package com.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.ellavel.app.ShareApplication;
import com.ellavel.yl.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URLEncoder;

/**
 * Files under the app's storage folder (external files dir, else the internal one).
 */
public class FileUtils {
	/** The file at a path relative to the storage folder. */
	public static File getFile(String rel) {
		// getExternalFilesDir returns null when external storage is unavailable, and then the
		// internal files dir is used, so the root can differ from one call to the next.
		File root = ShareApplication.app.getExternalFilesDir(null);
		return new File(root != null ? root : ShareApplication.app.getFilesDir(), rel);
	}

	public static boolean isFileExist(String rel) {
		return getFile(rel).exists();
	}

	/** The picture image/&lt;name&gt;; IOException when it is missing or not a picture. */
	public static Drawable getImageSd(String name) throws IOException {
		File f = getFile("image/" + name);
		// decodeFile returns null for data that is not a picture, so a missing file and an
		// unreadable one both end in the exception below.
		Bitmap b = f.exists() ? BitmapFactory.decodeFile(f.getPath()) : null;
		if (b == null) {
			throw new FileNotFoundException(f.getPath());
		}
		return new BitmapDrawable(ShareApplication.app.getResources(), b);
	}

	/** A file name for a URL: the URL form-encoded, so each URL has a name of its own. */
	public static String converPathToName(String url) {
		return URLEncoder.encode(url);
	}

	/** Saves a picture as image/&lt;converPathToName(name)&gt; (PNG unless the name ends .jpg/.jpeg). */
	public static void writeToFile(Bitmap bmp, String name) {
		File f = getFile("image/" + converPathToName(name));
		// This creates image/ on the first save; without the folder, FileOutputStream would fail.
		f.getParentFile().mkdirs();
		String n = name.toLowerCase();
		// The format follows the extension, e.g. "x.JPG" is saved as JPEG and "x.gif" as PNG,
		// while the file name stays the encoded full name. The quality of 90 applies only to JPEG.
		boolean jpg = n.endsWith(".jpg") || n.endsWith(".jpeg");
		try {
			OutputStream out = new FileOutputStream(f);
			try {
				bmp.compress(jpg ? Bitmap.CompressFormat.JPEG : Bitmap.CompressFormat.PNG, 90, out);
			} finally {
				out.close();
			}
			// The toast appears only when writing and closing did not throw; an error is only
			// logged.
			Utils.showToast(R.string.draw_load_imagesuccess);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
