/*
 * Downloads a URL to a file through a temporary file that is renamed into place at the end, so the
 * target file is never partly written. downloadFile runs this on its own thread and hands the
 * decoded picture to a Handler.
 */
package com.utils.cache;

import android.os.Handler;

import com.ellavel.entity.DataTransport;
import com.utils.FileUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads pictures to files.
 */
public class ImageLoadUtils {
	/**
	 * Downloads url on a new thread into image/&lt;FileUtils.converPathToName(url)&gt;, then sends
	 * handler a message what=10005, obj=DataTransport{url, bit}. Nothing is sent on failure.
	 */
	public static void downloadFile(final String url, final Handler handler) {
		new Thread() {
			public void run() {
				try {
					String name = FileUtils.converPathToName(url);
					// The file is saved under image/, not cache/, so getImageSd finds it by the
					// same encoded name.
					save(url, FileUtils.getFile("image/" + name));
					DataTransport dt = new DataTransport();
					dt.url = url;
					dt.bit = FileUtils.getImageSd(name);
					// The message is handled on the thread that owns the handler's looper. Any
					// exception, including a file that will not decode, is only logged, and no
					// message is sent.
					handler.sendMessage(handler.obtainMessage(10005, dt));
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}.start();
	}

	/** Downloads url into file f (written whole or not at all). */
	static void save(String url, File f) throws IOException {
		f.getParentFile().mkdirs();
		// The temp name adds the thread id, so two threads saving the same URL write separate
		// files; e.g. thread 12 writes "<name>.12".
		File tmp = new File(f.getPath() + "." + Thread.currentThread().getId());
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		c.setConnectTimeout(15000);
		c.setReadTimeout(20000);
		// For an HTTP error status, HttpURLConnection throws here, before any file is created.
		InputStream in = c.getInputStream();
		OutputStream out = new FileOutputStream(tmp);
		try {
			byte[] b = new byte[8192];
			for (int n; (n = in.read(b)) != -1;) {
				out.write(b, 0, n);
			}
		} catch (IOException e) {
			// A failed copy deletes the partial temp file and then rethrows the exception.
			tmp.delete();
			throw e;
		} finally {
			in.close();
			out.close();
		}
		// The rename is the last step, so f either appears complete or does not appear at all. If
		// the rename fails, the temp file is removed.
		if (!tmp.renameTo(f)) {
			tmp.delete();
			throw new IOException("cannot save " + f);
		}
	}
}
