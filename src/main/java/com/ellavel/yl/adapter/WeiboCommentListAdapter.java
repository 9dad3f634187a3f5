/*
 * Binds WeiboContent comments to an Activity by passing both straight to
 * AbsWeiboCommentListAdapter, adding no behaviour of its own.
 */
package com.ellavel.yl.adapter;

import android.app.Activity;

import com.ellavel.weibo.AbsWeiboCommentListAdapter;
import com.ellavel.weibo.WeiboContent;

import java.util.List;

public class WeiboCommentListAdapter extends AbsWeiboCommentListAdapter {


	public WeiboCommentListAdapter(Activity context,
			List<WeiboContent> comment_list) {
		super(context, comment_list);
	}

}
