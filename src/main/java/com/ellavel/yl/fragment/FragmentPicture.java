/*
 * Shows a list of pictures as a two-column grid of image tiles with captions, and opens the
 * FunnyItemFragment screen when a tile is tapped. onCreateView inflates the layout once and builds
 * the columns through initLayout and initColumn. Each onResume calls init, which loads the picture
 * list and reports the result to handler as message 1 for success or 10004 for failure. On message
 * 1, handler stores the list in allpics, and addItemLayout rebuilds both columns, placing even
 * positions on the left and odd positions on the right through addView. The click listener hands
 * allpics to ShareApplication and passes the tapped index, so the opened screen works on the same
 * list.
 */
package com.ellavel.yl.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ellavel.app.ShareApplication;
import com.ellavel.dao.DataSource;
import com.ellavel.entity.Data;
import com.ellavel.entity.PicItem;
import com.ellavel.yl.R;
import com.ellavel.yl.ui.FunnyItemFragment;
import com.utils.Urls;

import java.util.ArrayList;
import java.util.List;

public class FragmentPicture extends Fragment {	

	private static final String KEY_CONTENT = "FunnyFragment:type";
	private String type;

	private Context mContext;
	private static final String TAG = "FragmentPicture";
	private ArrayList<LinearLayout> mColumnLayout;
	private LinearLayout mContainer, mScrollContainer;
	private int mColumnWidth;

	private View mLayout;
	private View mLoading,mLoadingLayout;
	private DisplayMetrics mDisplayMetrics;

	public List<PicItem> allpics;

	public static FragmentPicture newInstance(String type) {
		FragmentPicture fg = new FragmentPicture();
		fg.type = type;
		return fg;
	}
	
	/**
	 * addItemLayout and the 10004 handler branch address columns 0 and 1 directly, so they rely on
	 * this being 2.
	 */
	private int mColumnCount = 2;//列数
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString(KEY_CONTENT, type);
	}

	@Override
	public View onCreateView(LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) {
		if (type == null && savedInstanceState != null
				&& savedInstanceState.containsKey(KEY_CONTENT)) {
			type = savedInstanceState.getString(KEY_CONTENT);
		}
		mContext = getActivity();
		// mLayout is kept across view recreation. The old wrapper's children are removed first,
		// because a view can have only one parent and addView would throw if mLayout were still
		// attached to the previous wrapper.
		if (mLayout == null) {
			mContainer = new LinearLayout(mContext);
			mLayout = inflater.inflate(R.layout.fragment_funny, null);
			initLayout();
		} else {
			mContainer.removeAllViews();
			mContainer = new LinearLayout(mContext);
		}
		mContainer.addView(mLayout);
		return mContainer;
	}
	
	private Data data=null;
	private void init() {
		try {
			// Requests up to 1000 pictures from offset 0 in one call. Both an exception and an
			// empty list lead to message 10004.
			data = PicListFragment.getPicListByNet("", type, 0, 1000, false);
		} catch (Exception e) {
			handler.sendEmptyMessage(10004);
			return;
		}
		if (data != null && data.list.size() > 0) {
			handler.sendEmptyMessage(1);
		} else {
			handler.sendEmptyMessage(10004);
		}
	}

	
	private Handler handler=new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				mLoading.setVisibility(View.GONE);
				// allpics is replaced by the latest result before the columns are rebuilt, because
				// addView and the click listener index into it.
				allpics=data.list;	
				addItemLayout();
				break;
			case 10004:
				// On failure, both columns are cleared, so tiles from an earlier load are no
				// longer shown before the toast.
				mColumnLayout.get(0).removeAllViews();
				mColumnLayout.get(1).removeAllViews();
				Toast.makeText(mContext, R.string.no_data_record, Toast.LENGTH_SHORT).show();
				break;
			default:break;
			}
		}
	};

	private void initLayout() {
		mColumnLayout = new ArrayList<LinearLayout>();
		mLoading = mLayout.findViewById(R.id.loading);
		mLoadingLayout = mLayout.findViewById(R.id.loading_layout);
		mLoadingLayout.setVisibility(View.GONE);
		mDisplayMetrics = mContext.getResources().getDisplayMetrics();
		// The screen width is split evenly, so a 720-pixel-wide display gives each column 360
		// pixels.
		mColumnWidth = mDisplayMetrics.widthPixels / mColumnCount;
		mScrollContainer = (LinearLayout) mLayout.findViewById(R.id.container);
		initColumn();
	}

	@Override
	public void onResume() {
		super.onResume();
		init();
	}

	private void initColumn() {
		for (int i = 0; i < mColumnCount; i++) {
			LinearLayout temp = new LinearLayout(mContext);
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(mColumnWidth,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			temp.setPadding(2, 0, 2, 0);
			temp.setOrientation(LinearLayout.VERTICAL);
			temp.setLayoutParams(params);
			mColumnLayout.add(temp);
			mScrollContainer.addView(temp);
		}
	}
	private void addItemLayout() {
		// Clearing first keeps a reload on each resume from appending a second copy of every tile.
		mColumnLayout.get(0).removeAllViews();
		mColumnLayout.get(1).removeAllViews();	
		int dataSize = allpics.size();
		for(int i=0;i<dataSize;i++){
			if(i%2==0){
				addView(0,i);
			}else{
				addView(1,i);
			}
		}		
	}

	
	private void addView(int column,final int id) {
		LayoutInflater inflater = LayoutInflater.from(mContext);
		// Left and right columns use different tile layouts.
		FrameLayout layout = (FrameLayout) inflater.inflate(column==0?R.layout.fragment_funny_item:R.layout.fragment_funny_item_r, null);
		final ImageView view = (ImageView) layout.findViewById(R.id.draw_image_item);
		// Runs after a short delay so getWidth reads the width from layout, not the 0 a view
		// reports before it is laid out. The height then follows the picture's aspect ratio.
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				view.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT,getMyHeight(allpics.get(id).other,view.getWidth())));
			}
		}, 5);
		// The position stored in the tag is read back by the click listener as the "current"
		// index.
		view.setTag(id);
		view.setOnClickListener(listener);
		ShareApplication.mImageWorker.loadImage(Urls.main+allpics.get(id).icon, view);
		TextView tv = (TextView) layout.findViewById(R.id.draw_text);
		tv.setText(allpics.get(id).title);
		mColumnLayout.get(column).addView(layout);
	}		
	private View.OnClickListener listener = new View.OnClickListener() { //打开单个漫画
		
		@Override
		public void onClick(View v) {
			ShareApplication.draw_items=allpics;
			Intent intent=new Intent();
			intent.putExtra("current", (Integer)v.getTag());
			
			intent.setClass(mContext, FunnyItemFragment.class);
			mContext.startActivity(intent);
		}
	};
	
	/**
	 * The string holds width_height, and the height is scaled to the given width. For "300_600" at
	 * w=360: 360*600/300 = 720. A null or malformed string, or a zero width part, keeps the
	 * default of 200.
	 */
	public int getMyHeight(String icon,int w){
		int i = 200;
		try{
			String[] wh = icon.split("_");
			i = w*Integer.parseInt(wh[1])/Integer.parseInt(wh[0]);
		}catch(Exception e){
			e.printStackTrace();
		}
		return i;
	}
	
}
