/*
 * Settings menu built from a fixed table. initdata hands data1 to the base class, findview wraps
 * it in a SetListAdapter on the list, and the title's left button closes the screen.
 */
package com.ellavel.yl.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.ellavel.setting.FeedBack;
import com.ellavel.setting.SetListAdapter;
import com.ellavel.setting.TextSize;
import com.ellavel.ui.AbsSettingActivity;
import com.ellavel.weibo.WeiboGuanliActivity;
import com.ellavel.yl.R;

public class SettingActivity extends AbsSettingActivity {
	/**
	 * Each row holds an icon, a label, two fixed values, the screen to open and a background whose
	 * name follows row position: top, center, below. The cache-clearing row has "0" in place of a
	 * class.
	 */
	Object[][] data1 = {
			{ R.drawable.setting_textsize_logo, "文章字号", 0, "0", TextSize.class, R.drawable.setting_listbg_top },
			{ R.drawable.setting_shouchang_logo, "我的收藏", 0, "0", FavoritesActivity.class, R.drawable.setting_listbg_center },
			{ R.drawable.setting_accountmanagement_logo, "分享设置", 0, "0", WeiboGuanliActivity.class, R.drawable.setting_listbg_center },
			{ R.drawable.setting_feedback_logo, "用户反馈", 0, "0", FeedBack.class, R.drawable.setting_listbg_center },
			{ R.drawable.setting_version_logo, "关于我们", 0, "0", SettingsVersion.class, R.drawable.setting_listbg_center },
			{ R.drawable.setting_clear_logo, "清除缓存", 0, "0", "0", R.drawable.setting_listbg_below }, };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		findViewById(R.id.common_title_left).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	@Override
	public void initdata() {
		super.initdata();
		data = data1;
	}

	@Override
	public void findview() {
		listView = (ListView) findViewById(R.id.set_main_ListView);
		// The adapter gets whatever data holds at this point, so this table shows only if initdata
		// has already run.
		adapter = new SetListAdapter(this, data, listView);
		listView.setAdapter(adapter);
	}
}
