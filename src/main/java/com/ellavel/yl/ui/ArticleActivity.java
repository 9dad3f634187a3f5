/*
 * Extends the article screen with a comment count badge and a button that opens the comment list.
 * initData first shows the count cached in PerfHelper under the article's nid. It then fetches the
 * current count on a worker thread, caches it and posts it to the badge.
 */
package com.ellavel.yl.ui;

import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.ellavel.ui.AbsArticleActivity;
import com.ellavel.yl.R;
import com.ellavel.yl.dao.Transaction;
import com.utils.cache.PerfHelper;

public class ArticleActivity extends AbsArticleActivity {
	String count;
	private TextView mCommentCount;

	@Override
	public void onfindView() {
		super.onfindView();
		mCommentCount = (TextView) findViewById(R.id.comment_count);
	}

	@Override
	public void initData() {
		super.initData();
		count = PerfHelper.getStringData(current_item.nid);
		// An empty or "0" cached value leaves the badge blank instead of showing zero.
		if (!TextUtils.isEmpty(count) && !"0".equals(count))
			mCommentCount.setText(count);
		else
			mCommentCount.setText("");
		new Thread() {
			public void run() {
				try {
					count = Transaction.getCommentCount(current_item.nid);
					if (!TextUtils.isEmpty(count))
						PerfHelper.setInfo(current_item.nid, count);
					mHandler.post(new Runnable() {
						public void run() {
							mCommentCount.setText(count);
						}
					});
				} catch (Exception e) {
					e.printStackTrace();
				}
			};
		}.start();
	}

	protected void onResume() {
		super.onResume();
	};

	public void onArticle_Click(View view) {
		if (view.getId() == R.id.article_comments_btn) {
			Intent i = new Intent();
			i.setClass(this, ArticleCommentsActivity.class);
			// This passes whatever count was last loaded, which is still the cached value if the
			// fetch has not finished.
			i.putExtra("count", count);
			i.putExtra("id", current_item.nid);
			startActivity(i);
		}
		super.onArticle_Click(view);
	}
}
