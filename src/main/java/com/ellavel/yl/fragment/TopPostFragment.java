/*
 * Shows the first item of a list as a header card with title, description, type text and a
 * width-scaled image, plus buttons for old posts and comments. On the first view creation a worker
 * thread reads the cached list from the database and then the network. reflush repeats only the
 * network step. Both paths store the result in mData and mListItem and post codes to mHandler,
 * which calls update() on the UI thread. update() sets isJump, which unlocks the comment button,
 * and starts the image download whose result arrives through mHandler2.
 */
package com.ellavel.yl.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ellavel.dao.DataSource;
import com.ellavel.entity.Data;
import com.ellavel.entity.DataTransport;
import com.ellavel.entity.Listitem;
import com.ellavel.yl.R;
import com.ellavel.yl.dao.Transaction;
import com.ellavel.yl.ui.CommentActivity;
import com.ellavel.yl.ui.OldPostActivity;
import com.utils.Urls;
import com.utils.Utils;
import com.utils.cache.ImageLoadUtils;

public class TopPostFragment extends Fragment {
	/*--MemberVariables--------------------------------------------*/
	private static final String KEY_CONTENT = "TopPostFragment:parttype";
	private static final String TAG = "TopPostFragment";
	private Context		mContext;
	/**
	 * Written by worker threads and read on the UI thread in update() and in the comment click.
	 */
	private Data		mData;
	private Listitem	mListItem;
	/**
	 * List type passed both to the database query and to the network request, and saved in the
	 * state bundle.
	 */
	private String		action;
	/**
	 * Stays false until update() has run, so a comment tap before any data shows a loading toast
	 * instead of reading a null mListItem.
	 */
	private boolean 	isJump=false;
	/* UI 组件 */
	private RelativeLayout 	mLayout;
	private LinearLayout 	mLoading;
	private FrameLayout.LayoutParams flp;
	private TextView mHeadTitle;
	private TextView mHeadContent;
	private TextView mHeadTotal;
	private TextView mHeadOld;
	private TextView mHeadComment;
	private ImageView mHeadImage;
	private LinearLayout mContainer;
	
	/**
	 * Runs on the thread that created the fragment. Message 1 redraws from mListItem; message 4
	 * shows a network error toast and, like message 2 for an empty answer, hides the loading view.
	 */
	private Handler mHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch(msg.what){
			case 1:
				update();
				break;
			case 4:
				Utils.showToast("网络连接异常");
			case 2:
				mLoading.setVisibility(View.GONE);
				break;
			}
		}
		
	};
	
	
	private android.view.View.OnClickListener mListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.top_head_old:
				startActivity(new Intent().setClass(getActivity(), OldPostActivity.class));
				break;
			case R.id.top_head_comment:
				if(!isJump){
					Toast.makeText(getActivity(), R.string.loading, Toast.LENGTH_SHORT).show();
					return;
				}
				Intent intent = new Intent();
				intent.setClass(getActivity(), CommentActivity.class);
				// Passes the shown item's nid to CommentActivity under "ID".
				intent.putExtra("ID", mListItem.nid);
				startActivity(intent);
				break;
			}
		}
	};
	
	/**
	 * The framework recreates fragments through this no-argument constructor, and action then
	 * comes back from the saved bundle.
	 */
	public TopPostFragment(){}
	
	public TopPostFragment(String action) {
		this.action = action;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Restored before super.onCreate, so action is set before any later lifecycle step uses
		// it.
		if(savedInstanceState != null && savedInstanceState.containsKey(KEY_CONTENT)) {
			action = savedInstanceState.getString(KEY_CONTENT);
		}
		super.onCreate(savedInstanceState);
		// Kept for the worker threads, which read string resources through it.
		mContext=getActivity();
	}
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString(KEY_CONTENT, action);
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		if(savedInstanceState != null && savedInstanceState.containsKey(KEY_CONTENT)) {
			action = savedInstanceState.getString(KEY_CONTENT);
		}
		// The layout and the loading thread are created once. Later calls reuse mLayout and first
		// detach it from the old container, because a view with a parent cannot be added again.
		if(mLayout==null){
			mContainer = new LinearLayout(mContext);
			mLayout = (RelativeLayout) inflater.inflate(R.layout.fragment_toppost, null);
			initLayout();
			init();
		}else{
			mContainer.removeAllViews();
			mContainer = new LinearLayout(mContext);
		}
		mContainer.addView(mLayout);
		return mContainer;
	}
	
	/**
	 * Database data arrives first and is shown with message 1. A non-empty network answer then
	 * replaces it; an empty one sends 2, which leaves the cached card visible and only hides the
	 * loading view.
	 */
	private void init(){
		new Thread(){
			public void run() {
				try {
					//数据库获取
					mData = DataSource.list_fromDB(action, 0, 10);
					if(mData!=null&&mData.list.size()>0){
						mListItem = (Listitem) mData.list.get(0);
						mHandler.sendEmptyMessage(1);
					}
					//网络获取
					Data temp = Transaction.getJsonData(mContext.getResources().getString(R.string.talk_what),
							action, 0, 10, true, action);
					if(temp!=null&&temp.list.size()>0){
						mData = temp;
						mListItem = (Listitem) mData.list.get(0);
						mHandler.sendEmptyMessage(1);
					}else{
						mHandler.sendEmptyMessage(2);
					}
				} catch (Exception e) {
					e.printStackTrace();
					mHandler.sendEmptyMessage(4);
				}
			};
		}.start();
	}
	
	/**
	 * Unlike init, this skips the database and fetches only from the network.
	 */
	public void reflush(){
		// The loading view stays visible until update() or a failure hides it.
		mLoading.setVisibility(View.VISIBLE);
		new Thread(){
			public void run() {
				try {
					Data temp = Transaction.getJsonData(mContext.getResources().getString(R.string.talk_what),
							action, 0, 10, true, action);
					if(temp!=null&&temp.list.size()>0){
						mData = temp;
						mListItem = (Listitem) mData.list.get(0);
						mHandler.sendEmptyMessage(1);
					}else{
						mHandler.sendEmptyMessage(2);
					}
				} catch (Exception e) {
					e.printStackTrace();
					mHandler.sendEmptyMessage(4);
				}
			};
		}.start();
	}
	/* 初始化页面布局 */
	private void initLayout(){
		int width = mLayout.getResources().getDisplayMetrics().widthPixels;
		// The image keeps a 480:306 ratio at full screen width; a 720 px screen gives 720*306/480
		// = 459 px, with integer division dropping any fraction.
		int h = width * 306 / 480;
		flp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT, h);
		mHeadImage = (ImageView) mLayout.findViewById(R.id.top_head_image);
		mHeadImage.setLayoutParams(flp);
		mHeadTitle = (TextView) mLayout.findViewById(R.id.top_head_title);
		mHeadContent = (TextView) mLayout.findViewById(R.id.top_head_content);
		mHeadTotal = (TextView) mLayout.findViewById(R.id.top_head_total);
		mHeadOld = (TextView) mLayout.findViewById(R.id.top_head_old);
		mHeadComment = (TextView) mLayout.findViewById(R.id.top_head_comment);
		mLoading = (LinearLayout) mLayout.findViewById(R.id.loading);
		mHeadOld.setOnClickListener(mListener);
		mHeadComment.setOnClickListener(mListener);
	}
	
	/**
	 * Handed to ImageLoadUtils.downloadFile in update(). Each message's obj is cast to
	 * DataTransport and its drawable becomes the header image.
	 */
	private Handler mHandler2 = new Handler(){
		public void handleMessage(android.os.Message msg) {
			DataTransport dt = (DataTransport) msg.obj;
			mHeadImage.setImageDrawable(dt.bit);
		};
	};
	
	/**
	 * Only non-empty fields overwrite the text views, so text from an earlier item stays when the
	 * new one lacks a value. The image URL is Urls.main followed by the item's other field.
	 */
	private void update(){
		mLoading.setVisibility(View.GONE);
		isJump=true;
		if(mListItem.title!=null&&mListItem.title.length()>0)
			mHeadTitle.setText(mListItem.title);
		if(mListItem.des!=null&&mListItem.des.length()>0)
			mHeadContent.setText(mListItem.des);
		if(mListItem.list_type!=null&&mListItem.list_type.length()>0)
			mHeadTotal.setText(mListItem.list_type);
		ImageLoadUtils.downloadFile(Urls.main+mListItem.other, mHandler2);
	}
}
