/*
 * Every article change goes through initData, which shows the title, fetches the body on a worker
 * thread and posts it back through mHandler, then records the read mark and relabels the favourite
 * button. Paging swaps current_item and current_index within ShareApplication.items, which is why
 * a late body is checked against current_item.
 */
package com.ellavel.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.widget.TextView;

import com.ellavel.app.ShareApplication;
import com.ellavel.dao.ClientInfo;
import com.ellavel.dao.DataSource;
import com.ellavel.entity.Listitem;
import com.ellavel.setting.TextSize;
import com.ellavel.weibo.WeibofenxiangActivity;
import com.ellavel.yl.R;
import com.utils.Urls;
import com.utils.Utils;
import com.utils.cache.DBHelper;

/**
 * Article screen (layout article): current_item's title and body, previous/next through
 * ShareApplication.items, favourite on/off and share.
 */
public abstract class AbsArticleActivity extends Activity {
	public Listitem current_item;
	/** Created with the activity, so on the UI thread. */
	public Handler mHandler = new Handler();
	int current_index;
	TextView mTitle, mFav;
	WebView mWebView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.article);
		// The push path sends only "item" (and sets items to that one item), so the index is 0.
		current_item = (Listitem) getIntent().getSerializableExtra("item");
		current_index = getIntent().getIntExtra("current_index", 0);
		onfindView();
		initData();
	}

	public void onfindView() {
		mTitle = (TextView) findViewById(R.id.article_title_content);
		mFav = (TextView) findViewById(R.id.article_favorite_btn);
		mWebView = (WebView) findViewById(R.id.article_webview);
	}

	/** Shows current_item: title, body (fetched off the UI thread), read mark, favourite state. */
	public void initData() {
		// A final copy, so the worker and the posted runnable refer to this article even after
		// paging.
		final Listitem item = current_item;
		mTitle.setText(item.title);
		new Thread() {
			public void run() {
				try {
					final String html = ClientInfo.getinfo(getString(R.string.article_url) + item.nid, null);
					mHandler.post(new Runnable() {
						public void run() {
							// A body that arrives after paging to another article is dropped.
							if (item != current_item)
								return;
							// The body is wrapped with the stored size, for example size 17 gives
							// body style font-size:17px, and Urls.main is the base so relative
							// links and images resolve against it.
							mWebView.loadDataWithBaseURL(Urls.main, "<body style=\"font-size:"
									+ TextSize.stored() + "px\">" + html + "</body>", "text/html", "utf-8", null);
						}
					});
				} catch (Exception e) {
					e.printStackTrace();
					Utils.showToast(R.string.network_error);
				}
			}
		}.start();
		// The list looks the read state up as readitem.nid = n_mark.
		if (item.n_mark == null)
			item.getMark();
		// Inserted only when missing, so reopening an article adds no second read row.
		if (DataSource.count("readitem", "nid=?", item.n_mark) == 0)
			DBHelper.getDBHelper().getWritableDatabase()
					.execSQL("insert into readitem(nid) values(?)", new Object[] { item.n_mark });
		showFav();
	}

	void showFav() {
		// The label depends on whether listitemfa has a row with this nid: the cancel-favourite
		// text when present, the favourite text otherwise.
		mFav.setText(DataSource.count("listitemfa", "nid=?", current_item.nid) > 0 ? "取消收藏" : "收藏");
	}

	/** android:onClick of the article layout's buttons; the subclass handles the comments button. */
	public void onArticle_Click(View v) {
		switch (v.getId()) {
		case R.id.article_preve_btn:
		case R.id.article_next_btn:
			int i = current_index + (v.getId() == R.id.article_next_btn ? 1 : -1);
			// A null list or an index outside it leaves the article unchanged and only shows a
			// toast, picked by the sign of i; with 3 items at index 2, next gives 3 and the
			// last-article toast.
			if (ShareApplication.items == null || i < 0 || i >= ShareApplication.items.size()) {
				Utils.showToast(i < 0 ? "已经是第一篇了" : "已经是最后一篇了");
				break;
			}
			current_index = i;
			current_item = ShareApplication.items.get(i);
			initData();
			break;
		case R.id.article_favorite_btn:
			try {
				// collect toggles, so the same button adds and removes the favourite; showFav then
				// relabels it.
				collect(current_item, "listitemfa");
			} catch (Exception e) {
				e.printStackTrace();
			}
			showFav();
			break;
		case R.id.article_share_btn:
			Intent share = new Intent(this, WeibofenxiangActivity.class);
			// The share screen gets the article's id, title, description and icon as extras; the
			// icon goes under shareURL.
			share.putExtra("sname", " ");
			share.putExtra("aid", current_item.nid);
			share.putExtra("title", current_item.title);
			share.putExtra("content", current_item.des);
			share.putExtra("shareURL", current_item.icon);
			startActivity(share);
			break;
		}
	}

	/** Collects li into table, or takes it out when it is there already, and says which. */
	static void collect(Listitem li, String table) {
		// A row with the same nid decides between removing and inserting the whole item.
		if (DataSource.count(table, "nid=?", li.nid) > 0) {
			DBHelper.getDBHelper().delete_fav(table, "nid=?", new String[] { li.nid });
			Utils.showToast(R.string.cancel_collect);
		} else {
			DBHelper.getDBHelper().insertObject(li, table);
			Utils.showToast(R.string.collect_success);
		}
	}
}
