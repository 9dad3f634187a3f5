/*
 * Forward screen that reuses WeiboForwardActivity but hides wb_checkbox after the base view
 * lookup.
 */
package com.ellavel.yl.weibo;

import android.view.View;

import com.ellavel.weibo.WeiboForwardActivity;
import com.ellavel.yl.R;

public class WeiboShareActivity extends WeiboForwardActivity {

	public void findView() {
		super.findView();
		findViewById(R.id.wb_checkbox).setVisibility(View.GONE);
	}
}
