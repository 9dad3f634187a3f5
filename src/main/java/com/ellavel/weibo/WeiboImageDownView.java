/*
 * Adds nothing to WeiboImageView; it is a separate type for the detail header's pictures.
 */
package com.ellavel.weibo;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The picture view of a post's detail header (wb_list_header).
 */
public class WeiboImageDownView extends WeiboImageView {

	public WeiboImageDownView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
