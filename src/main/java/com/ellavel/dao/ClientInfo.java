/*
 * Every request goes through getinfo, which blocks until the whole body is read, so it must not
 * run on the UI thread.
 */
package com.ellavel.dao;

import com.ellavel.app.ShareApplication;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;

import org.apache.http.NameValuePair;

/**
 * HTTP requests. ShareApplication.mainurl is appended to the URL, its '&' a '?' where the URL has
 * none; without parameters it is a GET, with parameters a UTF-8 form POST. Returns the body as UTF-8 text.
 */
public class ClientInfo {
	public static String getinfo(String url, List<NameValuePair> params) throws Exception {
		String m = ShareApplication.mainurl;
		// Example: "a.php" with mainurl "&k=1" becomes "a.php?k=1", while "a.php?id=3" becomes
		// "a.php?id=3&k=1"; an empty mainurl adds nothing.
		HttpURLConnection c = (HttpURLConnection) new URL(url + (url.indexOf('?') < 0 ? m.replaceFirst("&", "?") : m)).openConnection();
		c.setConnectTimeout(15000);
		c.setReadTimeout(20000);
		if (params != null && !params.isEmpty()) {
			StringBuilder sb = new StringBuilder();
			for (NameValuePair p : params) {
				if (sb.length() > 0) {
					sb.append('&');
				}
				sb.append(URLEncoder.encode(p.getName(), "UTF-8")).append('=')
						.append(URLEncoder.encode(p.getValue(), "UTF-8"));
			}
			// setDoOutput makes HttpURLConnection send a POST; requests without parameters stay
			// GET.
			c.setDoOutput(true);
			c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
			OutputStream out = c.getOutputStream();
			out.write(sb.toString().getBytes("UTF-8"));
			out.close();
		}
		// An HTTP error status (400 and above) makes getInputStream throw an IOException, so
		// callers get an exception instead of the error body.
		InputStream in = c.getInputStream();
		try {
			ByteArrayOutputStream bo = new ByteArrayOutputStream();
			byte[] b = new byte[4096];
			for (int n; (n = in.read(b)) != -1;) {
				bo.write(b, 0, n);
			}
			return bo.toString("UTF-8");
		} finally {
			in.close();
		}
	}
}
