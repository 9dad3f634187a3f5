/*
 * Reuses the article comment composer for a topic by copying the topic id into the extra the base
 * class reads.
 */
package com.ellavel.yl.ui;

import android.os.Bundle;

/**
 * Composer for a topic's comments. CommentActivity sends the topic id as "ID"; the base
 * composer posts under "id", so the comment lands in the same commentlist.
 */
public class TopCommentActivity extends AritcleCommentActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// This is done before super.onCreate, so the "id" extra is already in place when any base
		// setup runs.
		getIntent().putExtra("id", getIntent().getStringExtra("ID"));
		super.onCreate(savedInstanceState);
	}
}
