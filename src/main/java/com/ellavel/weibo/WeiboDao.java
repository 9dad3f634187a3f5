/*
 * Network calls for weibo features, all passed on to ClientInfo.getinfo. send posts parameters on
 * a new thread and reports the outcome with toasts.
 */
package com.ellavel.weibo;

import android.app.Activity;

import com.ellavel.dao.ClientInfo;
import com.ellavel.yl.R;
import com.utils.Utils;

import java.util.List;

import org.apache.http.NameValuePair;
import org.json.JSONObject;

/**
 * Weibo requests; all of them go through ClientInfo.
 */
public class WeiboDao {
	public static final String api = "http://push.cms.example/wb/api_v2.php";

	public static String getInfo_weibo(String url) throws Exception {
		return ClientInfo.getinfo(url, null);
	}

	public static String getinfo(String url, List<NameValuePair> params)
			throws Exception {
		return ClientInfo.getinfo(url, params);
	}

	/**
	 * POSTs params to the weibo api off the UI thread; {"code":1} toasts ok and finishes the screen.
	 */
	public static void send(final Activity a, final List<NameValuePair> params,
			final int ok) {
		// The request runs on its own thread; only finish() is posted back to the UI thread.
		new Thread() {
			public void run() {
				try {
					// Only a JSON reply with code 1 counts as success. A reply without "code", or
					// one that is not JSON, throws and ends in the network-error toast.
					if (new JSONObject(getinfo(api, params)).getInt("code") == 1) {
						Utils.showToast(ok);
						a.runOnUiThread(new Runnable() {
							public void run() {
								a.finish();
							}
						});
					} else {
						Utils.showToast(R.string.send_failure);
					}
				} catch (Exception e) {
					e.printStackTrace();
					Utils.showToast(R.string.network_error);
				}
			}
		}.start();
	}
}
