/*
 * Shows, full screen, the picture set of one entry in ShareApplication.draw_items, picked by the
 * "current" intent extra. A worker thread fetches that set's PicListItem list over the network and
 * posts it to hPics. On the UI thread, hPics swaps the static pics list, rebuilds the pager
 * adapter and the dot row, and starts a SetApptime record. The user reaches another set with the
 * prev/next buttons or by over-swiping past the pager's first or last page; both paths change
 * index and then reload. The nested ImageFragment reads the static pics and static bar views, so
 * it depends on this activity having filled them first.
 */
package com.ellavel.yl.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.AlphaAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SlidingDrawer;
import android.widget.TextView;
import android.widget.Toast;

import com.ellavel.app.ShareApplication;
import com.ellavel.apptime.SetApptime;
import com.ellavel.dao.DataSource;
import com.ellavel.entity.PicItem;
import com.ellavel.entity.PicListItem;
import com.ellavel.weibo.WeibofenxiangActivity;
import com.ellavel.yl.R;
import com.ellavel.yl.ui.view.FragmentPagerAdapter;
import com.ellavel.yl.ui.view.ViewPager;
import com.utils.FileUtils;
import com.utils.Urls;
import com.utils.cache.DBHelper;
import com.utils.cache.ImageWorker;

import java.util.Date;
import java.util.List;

public class FunnyItemFragment extends FragmentActivity {

	/**
	 * These are local codes read by toast(). They also equal Toast.LENGTH_SHORT and
	 * Toast.LENGTH_LONG, which is why passing LENGTH_SHORT straight to Toast.makeText works.
	 */
	private static final int LENGTH_SHORT = 0;
	private static final int LENGTH_LONG = 1;
	
	/**
	 * Passed as the last SetApptime argument in update().
	 */
	public static String open_mode = "net";

	/**
	 * index is the position in ShareApplication.draw_items of the set on screen; current is the
	 * page within pics that is selected in the pager.
	 */
	private int index = 0;
	private int current = 0;
	private ViewPager mPager;
	/**
	 * Static so the static nested ImageFragment can read it. It is only reassigned in hPics case
	 * 1, on the UI thread.
	 */
	private static List<PicListItem> pics;
	private TextView mSightContent;
	/**
	 * The title bar, dot bar and option menu are static so ImageFragment's tap handler can show
	 * and hide them.
	 */
	static LinearLayout mSightTitleBar;
	static LinearLayout mSightPointBar;
	static View mSightOptionMenu;
	private TextView mSightTitle;
	private ImageView oldPoint;
	/**
	 * Built in init(); ImageFragment plays these fades on the three bars.
	 */
	static AlphaAnimation in, out;
	private ImageView mPrevImageView;
	private ImageView mDownloadImageView;
	private ImageView mCollectImageView;
	private ImageView mShareImageView;
	private ImageView mNextImageView;
	private SlidingDrawer mSlidingDrawer;
	private TextView mShhItemCount;
	private ImageView mTitleStatus;
	//判断是否是收藏
	private boolean isCollect = false;
	
	private DBHelper db = null;
	/**
	 * True while initDataPics's fetch runs. It stops listener2 from starting a second set change
	 * in the meantime.
	 */
	public boolean isLoad = false;
	private String type;
	private TextView mFunnyTitle;
	private ImageView mFunnyReturn;
	
	private static final String TAG = "FunnyItemFragment";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.fragment_funny_content);
		init();
	}
	
	/**
	 * Called by the custom ViewPager when a drag reaches an edge. On page 0 at offset 0 with
	 * deltaX > 0 it moves to the previous set; on the last page with deltaX < 0 it moves to the
	 * next. At the first or last index of draw_items it shows no_more_picture instead.
	 */
	private ViewPager.OnPagerMostListener listener2 = new ViewPager.OnPagerMostListener() {
		
		@Override
		public void onTargetPage(int currentPage, float pageOffset, int velocity, int deltaX) {
			if( !isLoad){
				//卷帘中的第一个item
				if (currentPage == 0 && 0.0 == pageOffset && deltaX > 0) {
					if (index == 0) {
						Toast.makeText(FunnyItemFragment.this, R.string.no_more_picture, LENGTH_SHORT).show();
					} else {
						index--;
						initDataPics(true);
					}
				}
				//卷帘中的最后一个item
				if (currentPage == pics.size() - 1 && 0.0 == pageOffset && deltaX < 0 ) {
					if (index == ShareApplication.draw_items.size() - 1) {
						Toast.makeText(FunnyItemFragment.this, R.string.no_more_picture, LENGTH_SHORT).show();
					} else {
						index++;
						initDataPics(false);
					}
				}
			}
		}
	};
	
	private SlidingDrawer.OnDrawerOpenListener mOpenListener = new SlidingDrawer.OnDrawerOpenListener() {
		@Override
		public void onDrawerOpened() {
			mTitleStatus.setBackgroundResource(R.drawable.title_status_down);
		}
	};
	private SlidingDrawer.OnDrawerCloseListener mCloseListener = new SlidingDrawer.OnDrawerCloseListener() {
		@Override
		public void onDrawerClosed() {
			mTitleStatus.setBackgroundResource(R.drawable.title_status_up);
		}
	};
	/**
	 * Swipe-driven reload. The caller has already moved index; isLeft records which way. If the
	 * fetch throws, index is moved back. For example, from index 3 a left swipe sets index to 2,
	 * and on failure it returns to 3, so index again matches the set on screen.
	 */
	private void initDataPics(final boolean isLeft ) {
		// The drawer is closed first so the old set's text isn't left open over the new set.
		if(mSlidingDrawer.isOpened()){//图文关闭即侧滑菜单关闭
			mSlidingDrawer.animateClose();
		}
		isLoad = true;
		mSightPointBar.removeAllViews();
		Object obj = null;
		try {
			// Looks up the favorites row for this set's nid, escaped as an SQL literal. A non-null
			// result marks the set as already collected.
			obj = db.select_Obj_1("listitempicfa", PicItem.class, "nid=" + DatabaseUtils.sqlEscapeString(String.valueOf(ShareApplication.draw_items.get(index).nid)));
		} catch (Exception e) {
			e.printStackTrace();
		}
		if ( obj != null) {
			mCollectImageView.setImageResource(R.drawable.ic_shh_collect_s);
			isCollect = true;
		}else{
			mCollectImageView.setImageResource(R.drawable.ic_shh_collect);
			isCollect = false;
		}
		new Thread() {
			public void run() {
				try {
					// Runs off the UI thread and reads index when the thread runs, not when it was
					// started.
					List<PicListItem> l = DataSource.getXmlPicDataByNet(Urls.draw_content_url, ShareApplication.draw_items.get(index).nid+"", 0, 100);
					if (l != null) {
						// Only a non-null list is posted. A null result sends no message, so the
						// old pics and views stay in place.
						hPics.obtainMessage(1, l).sendToTarget();
					}
				} catch (Exception e) {
					// 加载失败时恢复原来的位置
					if (isLeft) {
						index++;
					} else {
						index--;
					}
					hPics.sendEmptyMessage(4);
				}
				// Cleared after either outcome, so listener2 can start the next change.
				isLoad = false;
			};
		}.start();
	}
	/**
	 * Binds the views and reads the intent extras: "current" becomes index (default 0) and "type"
	 * picks the header title. It then wires the listeners, builds the fades and starts the first
	 * load. It needs setContentView to have run first.
	 */
	private void init() {
		mSlidingDrawer = (SlidingDrawer) findViewById(R.id.sight_title_drawer);
		mShhItemCount = (TextView) findViewById(R.id.shh_item_count);
		mTitleStatus = (ImageView) findViewById(R.id.title_status);
		mSlidingDrawer.setOnDrawerOpenListener(mOpenListener);
		mSlidingDrawer.setOnDrawerCloseListener(mCloseListener);
		int[] titles={R.string.painting_title_laugh,R.string.painting_title_microread};
		db = DBHelper.getDBHelper();
		index = this.getIntent().getIntExtra("current", 0);
		type = this.getIntent().getStringExtra("type");
		mPager = (ViewPager) findViewById(R.id.pager);
		mPager.setOnPagerMostListener(listener2);
		mSightTitle = (TextView) findViewById(R.id.sight_title);
		mSightContent = (TextView) findViewById(R.id.sight_content);
		mSightTitleBar = (LinearLayout) findViewById(R.id.sight_title_bar);
		mSightPointBar = (LinearLayout) findViewById(R.id.sight_point_bar);
		mSightOptionMenu = findViewById(R.id.sight_options_menu);
		mPrevImageView = (ImageView) findViewById(R.id.shh_prev_btn);
		mDownloadImageView = (ImageView) findViewById(R.id.shh_download_btn);
		mCollectImageView = (ImageView) findViewById(R.id.shh_collect_btn);
		mShareImageView = (ImageView) findViewById(R.id.shh_share_btn);
		mNextImageView = (ImageView) findViewById(R.id.shh_next_btn);
		mFunnyTitle = (TextView)findViewById(R.id.funny_title);
		mFunnyReturn = (ImageView)findViewById(R.id.funny_return);
		// Any other type value keeps whatever text the layout gives the title.
		if ("laugh".equals(type)) {
			mFunnyTitle.setText(titles[0]);
		}else if("microread".equals(type)){
			mFunnyTitle.setText(titles[1]);
		}
		mFunnyReturn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		mPrevImageView.setOnClickListener(mBtnListener);
		mDownloadImageView.setOnClickListener(mBtnListener);
		mCollectImageView.setOnClickListener(mBtnListener);
		mShareImageView.setOnClickListener(mBtnListener);
		mNextImageView.setOnClickListener(mBtnListener);
		mPager.setOnPageChangeListener(listener);
		// 动画效果，从透明到不透明，500毫秒，然后是从不透明到透明。
		in = new AlphaAnimation(0.0f, 1.0f);
		in.setDuration(500);
		out = new AlphaAnimation(1.0f, 0.0f);
		out.setDuration(500);
		initPics();
	}
	/**
	 * Set by update() each time a set arrives. The prev/next buttons pass this same start_time to
	 * up_end_time before leaving the set.
	 */
	Date start_time = null;
	SetApptime time = null;
	private void update(){
		start_time = new Date();
		time =new SetApptime(start_time, "article",
				ShareApplication.draw_items.get(index).nid, open_mode);
	}
	/**
	 * First-load and button-driven reload. Unlike initDataPics it doesn't close the drawer, set
	 * isLoad or roll back index on failure, so callers change index before calling it.
	 */
	private void initPics() {
		mSightPointBar.removeAllViews();
		Object obj = null;
		try {
			obj = db.select_Obj_1("listitempicfa", PicItem.class, "nid=" + DatabaseUtils.sqlEscapeString(String.valueOf(ShareApplication.draw_items.get(index).nid)));
		} catch (Exception e) {
			e.printStackTrace();
		}
		if ( obj != null) {
			mCollectImageView.setImageResource(R.drawable.ic_shh_collect_s);
			isCollect = true;
		}else{
			mCollectImageView.setImageResource(R.drawable.ic_shh_collect);
			isCollect = false;
		}
		new Thread() {
			public void run() {
				try {
					List<PicListItem> l = DataSource.getXmlPicDataByNet(Urls.draw_content_url, ShareApplication.draw_items.get(index).nid+"", 0, 100);
					if (l != null) {
						hPics.obtainMessage(1, l).sendToTarget();
					}
				} catch (Exception e) {
					hPics.sendEmptyMessage(4);
				}
			};
		}.start();
	}

	/**
	 * Message codes: 1 carries a new picture list, 4 reports a network error, and 10004 reports
	 * that there is no further set.
	 */
	private Handler hPics = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// This runs on the thread that created the activity, so pics is replaced and views are
			// rebuilt here rather than in the worker thread. The adapter and the dot row are both
			// rebuilt from the new pics.
			case 1:
				pics = (List<PicListItem>) msg.obj;
				update();
				// Reset because the new adapter starts on page 0.
				current = 0;
				mPager.setAdapter(new SightAdapter(getSupportFragmentManager()));
				// One weighted dot per picture, tagged with its index so onPageSelected can find
				// it by position. For 5 pictures, dots tagged 0 to 4 are added, dot 0 is selected,
				// and the counter reads "1/5".
				for (int i = 0; i < pics.size(); i++) {
					ImageView point = new ImageView(FunnyItemFragment.this);
					point.setImageResource(R.drawable.ic_shh_point);
					LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
							LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
					params.weight = 1;
					point.setLayoutParams(params);
					point.setTag(i);
					if (i == 0) {
						// A null title, or one whose text is "null", shows as empty. The
						// description is handled the same way.
						if(pics.get(0).title !=null && !(pics.get(0).title+"").equals("null")){
							mSightTitle.setText(pics.get(0).title);
						}else{
							mSightTitle.setText("");
						}
						if(pics.get(0).des !=null && !(pics.get(0).des+"").equals("null")){
							mSightContent.setText(pics.get(0).des);
						}else{
							mSightContent.setText("");
						}
						oldPoint = point;
						point.setImageResource(R.drawable.ic_shh_point_s);
					}
					mSightPointBar.addView(point);
				}
				mShhItemCount.setText(1 + "/" + pics.size());
				break;
			case 4:
				toast(R.string.network_error, LENGTH_SHORT);
				break;
			case 10004:
				toast(R.string.no_more_picture, LENGTH_SHORT);
				break;
			default:
				break;
			}
		}
	};

	/**
	 * For example, selecting position 2 of 5 sets the counter to "3/5", shows entry 2's title and
	 * description, clears the previous dot and selects the dot tagged 2.
	 */
	private ViewPager.OnPageChangeListener listener = new ViewPager.OnPageChangeListener() {
		public void onPageSelected(int position) {
			mShhItemCount.setText((position + 1) + "/" + pics.size());
			current = position;
			if(pics.get(current).title !=null && !(pics.get(current).title+"").equals("null")){
				mSightTitle.setText(pics.get(current).title);
			}else{
				mSightTitle.setText("");
			}
			if(pics.get(current).des !=null && !(pics.get(current).des+"").equals("null")){
				mSightContent.setText(pics.get(current).des);
			}else{
				mSightContent.setText("");
			}
			// oldPoint must be set before the first selection, which hPics case 1 does for dot 0.
			oldPoint.setImageResource(R.drawable.ic_shh_point);//分页滑动中的点依次变化（第一个点本来是初始化过的，再动将变黑）
			ImageView point = (ImageView) mSightPointBar.findViewWithTag(position);//获得PointBar中tag 与position  相同 的View
			oldPoint = point;
			point.setImageResource(R.drawable.ic_shh_point_s);
		}

		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		}

		public void onPageScrollStateChanged(int i) {
		}
	};

	/**
	 * Each page is an ImageFragment built for its position, and the page count is read from pics
	 * at call time.
	 */
	private class SightAdapter extends FragmentPagerAdapter {
		public SightAdapter(FragmentManager fm) {
			super(fm);
		}
		@Override
		public Fragment getItem(int position) {
			return ImageFragment.newInstance(position);
		}
		@Override
		public int getCount() {
			return pics.size();
		}
		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			ImageFragment imageFragment = (ImageFragment) object;
			// Cancels the page's pending image load and clears its drawable before the superclass
			// removes it.
			imageFragment.cancelWork();
			super.destroyItem(container, position, object);
		}
	}
	/**
	 * Loads Urls.main plus the icon of the pics entry at its "current" argument. A tap on the
	 * image toggles the three bars with the shared fades.
	 */
	public static class ImageFragment extends Fragment {
		private ImageView view;
		public ImageFragment() {
		}
		public static ImageFragment newInstance(int position) {
			ImageFragment fragment = new ImageFragment();
			Bundle b = new Bundle();
			// Stored in the arguments so the fragment finds its picture again after being
			// recreated.
			b.putInt("current", position);
			fragment.setArguments(b);
			return fragment;
		}
		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			FrameLayout layout = (FrameLayout) inflater.inflate(R.layout.fragment_sight_item, null);
			view = (ImageView) layout.findViewById(R.id.sight_image);
			ShareApplication.mImageWorker.loadImage(Urls.main+pics.get(getArguments().getInt("current")).icon, view);
			view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (mSightTitleBar.getVisibility() == View.GONE) {
						mSightTitleBar.setVisibility(View.VISIBLE);
						mSightPointBar.setVisibility(View.VISIBLE);
						mSightOptionMenu.setVisibility(View.VISIBLE);
						mSightTitleBar.startAnimation(in);
						mSightPointBar.startAnimation(in);
						mSightOptionMenu.startAnimation(in);
					} else {
						// The fade-out is started before the views are set to GONE.
						mSightTitleBar.startAnimation(out);
						mSightPointBar.startAnimation(out);
						mSightOptionMenu.startAnimation(out);
						mSightTitleBar.setVisibility(View.GONE);
						mSightPointBar.setVisibility(View.GONE);
						mSightOptionMenu.setVisibility(View.GONE);
					}
				}
			});
			return layout;
		}
		/**
		 * Cancels the worker load for this view, drops its drawable and releases the reference.
		 */
		public void cancelWork() {
			ImageWorker.cancelWork(view);
			view.setImageDrawable(null);
			view = null;
		}
	}

	private View.OnClickListener mBtnListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.shh_prev_btn:
				// Closes the time record for the set being left, using the index from before the
				// change.
				if (time != null)
					time.up_end_time(start_time, new Date(),
						ShareApplication.draw_items.get(index).nid,
						"0");
				if (index == 0) {
					hPics.sendEmptyMessage(10004);
				} else {
					index--;
					current = 0;
					initPics();
				}
				break;
			case R.id.shh_download_btn:
				//下载
				if (pics != null && pics.get(current)!=null && pics.get(current)!= null) {
					Bitmap bt = ShareApplication.mImageWorker.mImageCache.getBitmapFromMemCache(Urls.main+pics.get(current).icon);
					if(bt!=null){
						FileUtils.writeToFile(bt, pics.get(current).icon);	
					}else{
						toast(R.string.draw_load_toast,LENGTH_SHORT);
						return;
					}
				}
				break;
			case R.id.shh_collect_btn:
				//点击收藏（没有才收藏，存在就取消）
				if (isCollect) {
						db.delete_fav("listitempicfa","nid=?", new String[]{ShareApplication.draw_items.get(index).nid});
						isCollect  = false;
						Toast.makeText(FunnyItemFragment.this,  getResources().getString(R.string.cancel_collect),  1000).show();
						mCollectImageView.setImageResource(R.drawable.ic_shh_collect);
				}else{
					if(ShareApplication.draw_items.get(index)!=null){
						try {
							db.insertObject(ShareApplication.draw_items.get(index),"listitempicfa");
							isCollect  = true;
							Toast.makeText(FunnyItemFragment.this, 	 getResources().getString(R.string.collect_success),  1000).show();
							mCollectImageView.setImageResource(R.drawable.ic_shh_collect_s);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
				break;
			case R.id.shh_share_btn:
				if(pics != null && pics.get(current)!= null){
		        	// The chosen row maps 0, 1 and 2 to sname "sina", "qq" and "renren". The
		        	// current page's title, description and icon are sent to
		        	// WeibofenxiangActivity.
		        	new AlertDialog.Builder(FunnyItemFragment.this).setTitle("分享方式").setItems(new String[]{"分享到新浪微博","分享到腾讯微博","分享到人人网"},new DialogInterface.OnClickListener() {public void onClick(DialogInterface dialog, int which){
		            	String sname=" ";
				 			switch(which){
				 				case 0:
				 					sname="sina";
				 					break;
				 				case 1:
				 					sname="qq";
				 					break;
				 				case 2:
				 					sname="renren";
				 					break;
				 			}
				 			Intent i = new Intent();
							i.setClass(FunnyItemFragment.this, WeibofenxiangActivity.class);
							i.putExtra("sname", sname);
							i.putExtra("shortID", "pic");
							i.putExtra("aid",  "");
							i.putExtra("title", pics.get(current).title);
							i.putExtra("content", pics.get(current).des);
							i.putExtra("shareURL", pics.get(current).icon);
							startActivity(i);
		 			}}).setNegativeButton("取消", null).show();	
		        }
				break;
			case R.id.shh_next_btn:
				if (time != null)
					time.up_end_time(start_time, new Date(),
						ShareApplication.draw_items.get(index).nid,
						"0");
				// At the last set, hPics shows no_more_picture; otherwise the next set is loaded
				// starting on page 0.
				if (index == ShareApplication.draw_items.size() - 1) {
					hPics.sendEmptyMessage(10004);
				} else {
					index++;
					current=0;
					initPics();
				}
				break;
			}
		}
	};

	/**
	 * Maps the local duration codes to Toast constants; any other value shows nothing.
	 */
	private void toast(int msg, int duration) {
		switch (duration) {
		case LENGTH_SHORT:
			Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
			break;
		case LENGTH_LONG:
			Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
			break;
		}
	}
}
