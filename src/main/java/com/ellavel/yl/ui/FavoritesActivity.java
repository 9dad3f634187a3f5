/*
 * Shows the user's favorites under a titled header with two tabs built on SecondScrollView:
 * articles in a YiLinListFragment and pictures in a FragmentPicture. FavoritSecondView supplies
 * the tab list, the label and indicator views, the header and the layout parameters. On a tab
 * selection it recolors the labels and asks the base class to switch fragments. The back key and
 * the header's back button both finish the activity.
 */
package com.ellavel.yl.ui;

import android.content.Context;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ellavel.entity.part;
import com.ellavel.view.SecondScrollView;
import com.ellavel.yl.R;
import com.ellavel.yl.fragment.FragmentPicture;
import com.ellavel.yl.fragment.YiLinListFragment;

import java.util.ArrayList;
import java.util.List;

public class FavoritesActivity extends FragmentActivity {
	protected void onCreate(Bundle savedInstanceState) {
		// Called before super.onCreate and before any content is set, as the window feature
		// request requires.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		FavoritSecondView sc = new FavoritSecondView(FavoritesActivity.this);

		sc.setBackgroundColor(FavoritesActivity.this.getResources().getColor(
				R.color.white));
		// second_content is looked up on sc right after construction, so the view must already
		// exist then.
		sc.findViewById(R.id.second_content).setBackgroundResource(
				R.drawable.secondary_column_bar_bg);
		setContentView(sc);
		// Called after setContentView; it inflates the header into sc and then moves second_layout
		// below it.
		sc.setHeaderView(R.layout.st_title);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean flag = false;
		// Back is consumed and finishes the activity; every other key goes to the default
		// handling.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			flag = true;
			FavoritesActivity.this.finish();
		} else
			flag = super.onKeyDown(keyCode, event);
		return flag;
	}

	public class FavoritSecondView extends SecondScrollView {

		public FavoritSecondView(Context context) {
			super(context);
			// Removes any touch listener on second_content, so touches there get the view's
			// default handling.
			second_content.setOnTouchListener(null);
		}

		@Override
		public void setHeaderView(int layout_id) {
			View header = LayoutInflater.from(getContext()).inflate(layout_id,
					this);
			ImageView back = (ImageView) header.findViewById(R.id.back);
			back.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					FavoritesActivity.this.finish();
				}
			});
			((TextView) header.findViewById(R.id.head_ttile))
					.setText(R.string.setting_collect_title);
			RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.FILL_PARENT,
					RelativeLayout.LayoutParams.WRAP_CONTENT);
			rlp.addRule(RelativeLayout.BELOW, R.id.headerview);
			// The negative top margin pulls the tab bar up 2 pixels so it overlaps the bottom edge
			// of the header.
			rlp.setMargins(0, -2, 0, 0);
			findViewById(R.id.second_layout).setLayoutParams(rlp);
		}

		@Override
		public View getItem(int position, part parta) {
			TextView tv = new TextView(getContext());
			tv.setText(parta.part_name);
			tv.setTextSize(16);
			tv.setPadding(35, 2, 35, 0);
			ColorStateList csl = getResources()
					.getColorStateList(R.color.secondary_column_title);
			tv.setTextColor(csl);
			return tv;
		}

		@Override
		public View getItem_move(int position, part parta) {
			ImageView tv = new ImageView(getContext());
			tv.setImageResource(R.drawable.secondary_column_indicator);
			tv.setScaleType(ImageView.ScaleType.CENTER);
			return tv;
		}

		@Override
		public LinearLayout.LayoutParams getInit_Secondlayoutparam(int width, int height) {
			// The given height is ignored; WRAP_CONTENT is used instead.
			LinearLayout.LayoutParams lp = super.getInit_Secondlayoutparam(width, LinearLayout.LayoutParams.WRAP_CONTENT);
			lp.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
			return lp;
		}

		@Override
		public void changePart(View v) {
			((TextView) v).setTextColor(getResources().getColor(
					R.color.secondary_column_selector));
			if (old_item != null) {
				((TextView) old_item).setTextColor(getResources().getColor(
						R.color.secondary_column_default));
			}
			old_item = v;
			changeFragment(v);
		}

		@Override
		public List<part> getParts() {
			List<part> parts = null;
			parts = new ArrayList<part>();
			part parta = new part();
			parta.part_name = "文章";
			parta.part_sa = "AbsFavoritesActivitylistitemfa";
			parta.part_type = "news";
			parts.add(parta);
			parta = new part();
			parta.part_name = "图片";
			parta.part_sa = "AbsFavoritesActivitylistitempicfa";
			parta.part_type = "news";
			parts.add(parta);
			return parts;
		}

		@Override
		public Fragment initFragment(int position, String filename) {
			if (position == 0)
				return YiLinListFragment.newInstance(filename);
			else
				return FragmentPicture.newInstance(filename);
		}
	}
}
