/*
 * Builds a tabbed screen by wrapping one SecondScrollView subclass in a LinearLayout and keeping
 * that view across view recreations, moving it into a fresh container each time. The inner view
 * supplies three fixed parts, and part indexes 0, 1 and 2 map to SightFragment, PicListFragment
 * and ReadFragment. It also supplies the text tab views, the indicator image and the tab layout
 * params. changePart recolors the chosen tab, resets the previous one and then calls
 * changeFragment. The part type string is kept across recreation through the saved-state bundle.
 */
package com.ellavel.yl.fragment;

import android.content.Context;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ellavel.entity.part;
import com.ellavel.view.SecondScrollView;
import com.ellavel.yl.R;

import java.util.ArrayList;
import java.util.List;

public class PartFragment extends Fragment {

	private static final String KEY_CONTENT = "PartFragment:parttype";

	FavoritSecondView main_view;
	LinearLayout containers;
	String parttype;

	public static PartFragment newInstance(String type) {
		PartFragment tf = new PartFragment();
		tf.init(type);
		return tf;
	}

	public void init(String type) {
		parttype = type;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// After the system recreates the fragment with no arguments, init has not run, so parttype
		// is read back from the bundle that onSaveInstanceState wrote.
		if (parttype == null) {
			if (savedInstanceState != null
					&& savedInstanceState.containsKey(KEY_CONTENT)) {
				parttype = savedInstanceState.getString(KEY_CONTENT);
			}
		}
		if (main_view == null) {
			main_view =new FavoritSecondView(getActivity());
			 containers=new LinearLayout(getActivity());
			
			containers.addView(main_view);
		}else{
			// main_view is still a child of the old container, and a view may have only one
			// parent, so it is detached before being added to the new container.
			if(containers!=null){
				containers.removeAllViews();
				
			}
			 containers=new LinearLayout(getActivity());
			 containers.addView(main_view);
		}
		return containers;
	}
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString(KEY_CONTENT, parttype);
	}

	public class FavoritSecondView extends SecondScrollView {
		public FavoritSecondView(Context context) {
			super(context);
		}

		@Override
		public void setHeaderView(int layout) {
			// Inflating with this as the root attaches the header to the view, so the lookups
			// below search inside it.
			View h = LayoutInflater.from(getContext()).inflate(layout, this);
			ImageView tv = (ImageView) h.findViewById(R.id.back);
			tv.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
				}
			});
			TextView title = (TextView) h.findViewById(R.id.head_ttile);// 标题
			title.setText(R.string.setting_collect_title);

		}

		@Override
		public List<part> getParts() {
			List<part> parts = new ArrayList<part>();
			part p = new part();
			p.part_name = "    视觉    ";
			p.part_sa = "sight";
			p.part_type = "scope";
			parts.add(p);
			part p1 = new part();
			p1.part_name = "    搞笑秀    ";
			p1.part_sa = "laugh";
			p1.part_type = "scope";
			parts.add(p1);
			part p2 = new part();
			p2.part_name = "    微阅读    ";
			p2.part_sa = "microread";
			p2.part_type = "scope";
			parts.add(p2);
			return parts;
		}

		@Override
		public Fragment initFragment(int index, String fragmentinfo) {
			Fragment fragment = null;
			// Any index other than 0, 1 or 2 returns null.
			switch (index) {
			case 0:
				fragment = SightFragment.newInstance(fragmentinfo);
				break;
			case 1:
				fragment = PicListFragment.newInstance(fragmentinfo);
				break;
			case 2:
				fragment = ReadFragment.newInstance(fragmentinfo);
				break;
			}
			return fragment;
		}

		@Override
		public View getItem(int index,part info) {
			
			TextView vi = new TextView(getContext());
			vi.setText(info.part_name);
			vi.setTextSize(16);
			vi.setPadding(10, 3, 10, 3);
			// A color state list lets the text color follow the view's state.
			ColorStateList colors = getResources().getColorStateList(R.color.secondary_column_title);
			vi.setTextColor(colors);
			return vi;
		}

		@Override
		public View getItem_move(int index,part info) {
			
			ImageView view = new ImageView(getContext());
			view.setImageResource(R.drawable.secondary_column_indicator);
			view.setScaleType(ImageView.ScaleType.CENTER);
			return view;
		}

		@Override
		public LinearLayout.LayoutParams getInit_Secondlayoutparam(int w, int h) {
			
			// The height argument is ignored and always passed as WRAP_CONTENT; the result is then
			// pinned to the top and centred horizontally.
			LinearLayout.LayoutParams params = super.getInit_Secondlayoutparam(w, LinearLayout.LayoutParams.WRAP_CONTENT);
			params.gravity= Gravity.TOP | Gravity.CENTER_HORIZONTAL;
			return params;
		}

		@Override
		public void changePart(View current) {

			// current must be a TextView built by getItem. old_item holds the last chosen tab, so
			// only one tab stays highlighted.
			TextView tv = (TextView) current;
			tv.setTextColor(getResources().getColor(
					R.color.secondary_column_selector));
			if (old_item != null)
				((TextView) old_item).setTextColor(getResources().getColor(
						R.color.secondary_column_default));
			old_item = current;
			changeFragment(current);
		}
	}
}
