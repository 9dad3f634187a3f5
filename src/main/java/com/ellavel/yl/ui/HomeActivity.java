/*
 * Routes taps on the home screen. dothings turns a part button into a MainActivity launch, and
 * itemClick opens a list entry in the article or image viewer according to its sugfrom value.
 */
package com.ellavel.yl.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.ellavel.app.ShareApplication;
import com.ellavel.entity.Listitem;
import com.ellavel.entity.PicItem;
import com.ellavel.ui.AbsHomeActivity;
import com.ellavel.yl.R;

import java.util.ArrayList;
import java.util.List;

public class HomeActivity extends AbsHomeActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public void dothings(View v) {
		// The clicked button id travels as the "type" extra, which MainActivity.onCreate uses to
		// pick the tab it opens first; the matching moving indicator id goes along as "move".
		if (v.getId() == R.id.main_part1) {
			Intent intent = new Intent();
			intent.setClass(this, MainActivity.class);
			intent.putExtra("type", R.id.main_part1);
			intent.putExtra("move", R.id.main_part1_move);
			startActivity(intent);
		} else if (v.getId() == R.id.main_part2) {
			Intent intent = new Intent();
			intent.setClass(this, MainActivity.class);
			intent.putExtra("type", R.id.main_part2);
			intent.putExtra("move", R.id.main_part2_move);
			startActivity(intent);
		} else if (v.getId() == R.id.main_part3) {
			Intent intent = new Intent();
			intent.setClass(this, MainActivity.class);
			intent.putExtra("type", R.id.main_part3);
			intent.putExtra("move", R.id.main_part3_move);
			startActivity(intent);
		} else if (v.getId() == R.id.main_part4) {
			Intent intent = new Intent();
			intent.setClass(this, MainActivity.class);
			intent.putExtra("type", R.id.main_part4);
			intent.putExtra("move", R.id.main_part4_move);
			startActivity(intent);
		} else if (v.getId() == R.id.main_part4) {
			Intent intent = new Intent();
			intent.setClass(this, MainActivity.class);
			intent.putExtra("move", R.id.main_part4_move);
			startActivity(intent);
		}
	}
	@Override
	public void itemClick(Listitem li, int current_index, List current_items) {
		Intent i = new Intent();
		// With sugfrom 0, the whole list goes through the shared ShareApplication.items field.
		// With 1, only the title and icon are copied into a PicItem, and the list travels as an
		// ArrayList extra, so current_items must then be an ArrayList. Any other value reaches
		// startActivity with an intent that names no target.
		switch (li.sugfrom) {
		case 0:
			ShareApplication.items = current_items;
			i.setClass(HomeActivity.this, ArticleActivity.class);
			i.putExtra("current_index", current_index);
			i.putExtra("item", li);
			break;
		case 1:
			PicItem pic = new PicItem();
			pic.title = li.title;
			pic.icon = li.icon;
			i.setClass(HomeActivity.this, ImageDetailActivity.class);
			i.putExtra("current_index", current_index);
			i.putExtra("current_item", pic);
			i.putExtra("current_items", (ArrayList) current_items);
			break;

		default:
			break;
		}
		startActivity(i);
	}
}
