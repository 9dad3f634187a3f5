/*
 * Shows the comment list for the article named by the "id" extra, with the count handed over in
 * the "count" extra. An ArticleCommentListFragment loads the comments, and tapping the comment
 * image opens AritcleCommentActivity for the same id. The fragment reports back through
 * mOnReflashTotal, which fills in the bracketed total.
 */
package com.ellavel.yl.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.ellavel.entity.Data;
import com.ellavel.yl.R;
import com.ellavel.yl.fragment.ArticleCommentListFragment;

public class ArticleCommentsActivity extends FragmentActivity {
	public ImageView comment_view;
	public TextView how_text;
	public FragmentManager fragmentManager = null;
	private TextView mCountView;
	private String count;
	private String mId;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		mId = getIntent().getStringExtra("id");
		count = getIntent().getStringExtra("count");
		setContentView(R.layout.article_comments);
		comment_view = (ImageView) this.findViewById(R.id.article_comment_img);
		how_text = (TextView) this.findViewById(R.id.how_comments);
		// This placeholder stays until the fragment's first callback replaces it.
		how_text.setText("(0)");
		mCountView = (TextView) this.findViewById(R.id.comment_count);
		mCountView.setText(count + "条");
		comment_view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.putExtra("id", mId);
				intent.setClass(ArticleCommentsActivity.this,
						AritcleCommentActivity.class);
				startActivity(intent);
			}
		});
		fragmentManager = this.getSupportFragmentManager();
		FragmentTransaction fragmentTransaction = fragmentManager
				.beginTransaction();
		// After the activity is recreated, the manager may already hold the fragment under the
		// "comment" tag. Reattaching it avoids adding a second copy, and it gets this activity's
		// callback and empty-state text again.
		ArticleCommentListFragment res = (ArticleCommentListFragment) fragmentManager
				.findFragmentByTag("comment");
		if (res != null) {
			fragmentTransaction.attach(res);
			res.setNotDataCoast(R.string.article_comments_nodata);
			res.setOnReflashTotal(mOnReflashTotal);
			fragmentTransaction.commit();
		} else {
			ArticleCommentListFragment fragment = ArticleCommentListFragment
					.newInstance(mId);
			fragment.setNotDataCoast(R.string.article_comments_nodata);
			fragment.setOnReflashTotal(mOnReflashTotal);
			fragmentTransaction.add(R.id.content, fragment, "comment");
			fragmentTransaction.commit();
		}
	}

	private ArticleCommentListFragment.OnReflashTotal mOnReflashTotal = new ArticleCommentListFragment.OnReflashTotal() {
		@Override
		public void onReflash(Data data) {
			// The total shown here is taken from the date field of the Data object the fragment
			// passes back.
			how_text.setText("(" + data.date + ")");
		}
	};

	/**
	 * This is bound from the layout, and only the back view is handled.
	 */
	public void onClick(View view) {
		int id = view.getId();
		if (R.id.comment_back == id) {
			finish();
		}
	}

}
