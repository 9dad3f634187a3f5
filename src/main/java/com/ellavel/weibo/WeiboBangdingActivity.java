/*
 * Binds a share account through a web page: loads the URL from the "m_mainurl" extra, and when any
 * load reaches the callback URL, reads sname, userid and username from its query. It writes them
 * as a bound account row and closes the screen.
 */
package com.ellavel.weibo;

import android.app.Activity;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.ellavel.yl.R;
import com.utils.Utils;
import com.utils.cache.DBHelper;

/**
 * Shows the bind page "m_mainurl"; the page's callback URL carries the account, which is stored
 * as bound (layout wb_bangding).
 */
public class WeiboBangdingActivity extends Activity {
	public WebView webview;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.wb_bangding);
		findViewById(R.id.wb_bangding_fanhui).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		webview = (WebView) findViewById(R.id.wb_bangding_webview);
		webview.setWebViewClient(new BindClient());
		webview.loadUrl(getIntent().getStringExtra("m_mainurl"));
	}

	public class BindClient extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			return bind(url);
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			bind(url);
		}
	}

	/** For ".../wb/callback?sname=&userid=&username=": stores the account as bound, then closes. */
	boolean bind(String url) {
		if (url == null || !url.contains("/wb/callback?")) {
			return false;
		}
		// Both callbacks can report the same callback URL; after the first finish() the second is
		// skipped, so the row is written and the toast shown once.
		if (!isFinishing()) {
			Uri u = Uri.parse(url);
			// Query parameters missing from the callback come back as null and are stored as null;
			// mark is always the text "true".
			DBHelper.getDBHelper().getWritableDatabase().execSQL(
					"insert or replace into accounts(sname,userid,username,mark) values(?,?,?,?)",
					new Object[] { u.getQueryParameter("sname"), u.getQueryParameter("userid"),
							u.getQueryParameter("username"), "true" });
			Utils.showToast(R.string.account_binding_success);
			finish();
		}
		return true;
	}
}
