/*
 * Shows picture sets one at a time in a swipeable gallery, with a title drawer, a row of position
 * dots and buttons for previous, next, download and share. The list of sets is read in pages of
 * count entries, from the local database and then the network, on background threads whose results
 * reach the UI as handler messages 1, 4, 10004 and 10006. index picks the set in allpics and
 * current picks the picture within it. initPics fetches the pictures for that set, and hPics
 * rebuilds the adapter and dots. Swiping past either end of a set acts as the previous or next
 * button.
 */
package com.ellavel.yl.fragment;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SlidingDrawer;
import android.widget.TextView;
import android.widget.Toast;

import com.ellavel.app.ShareApplication;
import com.ellavel.dao.DataSource;
import com.ellavel.entity.Data;
import com.ellavel.entity.DataTransport;
import com.ellavel.entity.PicItem;
import com.ellavel.entity.PicListItem;
import com.ellavel.weibo.WeibofenxiangActivity;
import com.ellavel.yl.R;
import com.ellavel.yl.ui.view.CustomGallery;
import com.utils.FileUtils;
import com.utils.Urls;
import com.utils.Utils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

@SuppressLint("HandlerLeak")
public class SightFragment extends Fragment {
	private Context mContext;
	private List<PicItem> allpics;
	private View layoutLoading;
	/**
	 * Number of sets loaded so far, kept equal to allpics.size() by the handler.
	 */
	private int group;
	/**
	 * Page size for the set list, and also the page boundary: when index + 1 is a multiple of
	 * count, next loads another page instead of showing a loaded set.
	 */
	private final int count = 8;
	private View mNext;
	private ImageView mDownloadImageView, mCollectImageView, mShareImageView,
			mNextImageView, mPrevImageView;
	private View mPrev;
	private LinearLayout mContainer;
	private RelativeLayout mRelativeLayout;
	private CustomGallery mCustomGallery;
	private List<PicListItem> pics;
	private TextView mSightTitle, mSightContent, mShhItemCount;
	private LinearLayout mSightTitleBar, mSightPointBar;
	private View mSightOptionMenu;
	private SlidingDrawer mSlidingDrawer;
	private ImageView mTitleStatus;
	private static final int LENGTH_SHORT = 0, LENGTH_LONG = 1;
	private static AlphaAnimation in;
	private static AlphaAnimation out;
	Data data = null;
	/**
	 * Position of the shown set in allpics. next and prev move it before loading, and loadMore
	 * moves it back when the load fails.
	 */
	private int index = 0;
	String shortID = "";
	private static final String KEY_CONTENT = "SightFragment:type";
	/**
	 * Next page to request. loadMore turns 0 into 1 because initData has already fetched page 0.
	 */
	private int page = 0;
	/**
	 * Selected picture in the gallery. It is reset to 0 on each change of set, and download and
	 * share act on it.
	 */
	private int current = 0;
	/**
	 * Once true, next stops at group - 1 instead of requesting more pages.
	 */
	private boolean isLastGroup = false;
	/**
	 * Blocks a second loadMore while one is still running.
	 */
	private boolean isLoadMore = false;
	private String type;
	/**
	 * The dot that is currently highlighted, set back to the plain image when the selection moves.
	 */
	private ImageView oldPoint;
	private static final String TAG = "SightFragment";
	private CustomGallery.OnGestureDetector mDetector = new CustomGallery.OnGestureDetector() {

		@Override
		public void onLongPress(MotionEvent e) {

		}

		@Override
		public void onSingleTapUp(MotionEvent e) {
			// A tap toggles all three overlays together, fading them in or out over the 500 ms
			// animations built in init.
			if (mSightTitleBar.getVisibility() == View.GONE) {
				mSightTitleBar.setVisibility(View.VISIBLE);
				mSightOptionMenu.setVisibility(View.VISIBLE);
				mSightPointBar.setVisibility(View.VISIBLE);
				mSightTitleBar.startAnimation(in);
				mSightPointBar.startAnimation(in);
				mSightOptionMenu.startAnimation(in);
			} else {
				mSightTitleBar.startAnimation(out);
				mSightPointBar.startAnimation(out);
				mSightOptionMenu.startAnimation(out);
				mSightTitleBar.setVisibility(View.GONE);
				mSightPointBar.setVisibility(View.GONE);
				mSightOptionMenu.setVisibility(View.GONE);
			}

		}

		@Override
		public void isLeft(boolean isLeft) {
			if (pics == null)
				return;
			// At the first picture, a swipe toward earlier pictures acts as prev. At the last
			// picture, a swipe the other way acts as next, but only when no set is loading, so
			// that swipes cannot stack loads.
			if (current == 0 && isLeft) {
				mBtnListener.onClick(mPrev);
			} else if (!isLoad && current == pics.size() - 1 && !isLeft) {
				mBtnListener.onClick(mNext);
			}
		}
	};

	/**
	 * type is kept in a field rather than in the arguments, so onSaveInstanceState is what
	 * preserves it.
	 */
	public static SightFragment newInstance(String type) {
		SightFragment sf = new SightFragment();
		sf.type = type;
		return sf;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString(KEY_CONTENT, type);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Restores type only when the field is null, which is the case after the system recreates
		// the fragment.
		if ((type == null) && (savedInstanceState != null)
				&& savedInstanceState.containsKey(KEY_CONTENT)) {
			type = savedInstanceState.getString(KEY_CONTENT);
		}
		mContext = getActivity();
		// The layout is inflated and the data loaded once per instance. Later view creations reuse
		// the same view tree.
		if (mRelativeLayout == null) {
			mContainer = new LinearLayout(mContext);
			mRelativeLayout = (RelativeLayout) inflater.inflate(
					R.layout.fragment_sight, null);
			initData();
			init();
		} else {
			// Detaches mRelativeLayout from its old container first, because addView throws
			// IllegalStateException for a view that still has a parent.
			mContainer.removeAllViews();
			mContainer = new LinearLayout(mContext);
		}
		mContainer.addView(mRelativeLayout);
		return mContainer;
	}

	private void init() {
		mSlidingDrawer = (SlidingDrawer) mRelativeLayout
				.findViewById(R.id.sight_title_drawer);
		mShhItemCount = (TextView) mRelativeLayout
				.findViewById(R.id.shh_item_count);
		mTitleStatus = (ImageView) mRelativeLayout
				.findViewById(R.id.title_status);
		mSlidingDrawer
				.setOnDrawerOpenListener(new SlidingDrawer.OnDrawerOpenListener() {
					@Override
					public void onDrawerOpened() {
						mTitleStatus.setBackgroundResource(R.drawable.title_status_down);
					}
				});
		mSlidingDrawer.setOnDrawerCloseListener(new SlidingDrawer.OnDrawerCloseListener() {
			@Override
			public void onDrawerClosed() {
				mTitleStatus.setBackgroundResource(R.drawable.title_status_up);
			}
		});
		mCustomGallery = (CustomGallery) mRelativeLayout
				.findViewById(R.id.customgallery);
		mSightTitle = (TextView) mRelativeLayout.findViewById(R.id.sight_title);
		mSightContent = (TextView) mRelativeLayout
				.findViewById(R.id.sight_content);
		mSightTitleBar = (LinearLayout) mRelativeLayout
				.findViewById(R.id.sight_title_bar);
		mSightPointBar = (LinearLayout) mRelativeLayout
				.findViewById(R.id.sight_point_bar);
		mSightOptionMenu = mRelativeLayout
				.findViewById(R.id.sight_options_menu);

		mPrevImageView = (ImageView) mRelativeLayout
				.findViewById(R.id.shh_prev_btn);
		mDownloadImageView = (ImageView) mRelativeLayout
				.findViewById(R.id.shh_download_btn);
		mCollectImageView = (ImageView) mRelativeLayout
				.findViewById(R.id.shh_collect_btn);
		mCollectImageView.setVisibility(View.INVISIBLE);
		mShareImageView = (ImageView) mRelativeLayout
				.findViewById(R.id.shh_share_btn);
		mNextImageView = (ImageView) mRelativeLayout
				.findViewById(R.id.shh_next_btn);

		layoutLoading = mRelativeLayout.findViewById(R.id.loading_layout);
		// These are the same views as mPrevImageView and mNextImageView. They are held as View so
		// the gesture detector can pass them to mBtnListener, which switches on their id.
		mPrev = mRelativeLayout.findViewById(R.id.shh_prev_btn);
		mNext = mRelativeLayout.findViewById(R.id.shh_next_btn);

		mPrevImageView.setOnClickListener(mBtnListener);
		mDownloadImageView.setOnClickListener(mBtnListener);
		mCollectImageView.setOnClickListener(mBtnListener);
		mShareImageView.setOnClickListener(mBtnListener);
		mNextImageView.setOnClickListener(mBtnListener);
		mCustomGallery.setOnItemSelectedListener(listener);
		mCustomGallery.setOnGestureDetector(mDetector);

		in = new AlphaAnimation(0, 1);
		in.setDuration(500);
		out = new AlphaAnimation(1, 0);
		out.setDuration(500);
	}

	private void initData() {
		page = 0;
		// Runs a two-stage load: a cached database page is shown first, then network page 0
		// replaces it. Each success sends message 1, so the first set can load twice. On an
		// exception, message 4 is sent and any data already read from the database stays.
		new Thread() {
			public void run() {
				try {
					data = DataSource.getPicListDataByDB(
							"listitempic", type, page, count, PicItem.class);
					if (data != null && data.list != null && data.list.size() > 0) {// 取DB中的数据，如果DB中有数据就直接给list赋值
						handler.sendEmptyMessage(1);
					}
					Data temp = PicListFragment.getPicListByNet(Urls.list_url, type, 0, count,//去网络上取数据
							true);
					if (temp != null && temp.list != null && temp.list.size() > 0) {
						data = temp;
						handler.sendEmptyMessage(1);
					}
				} catch (Exception e) {
					handler.sendEmptyMessage(4);
					e.printStackTrace();
				}
			};
		}.start();
	}

	private Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			// Example: 8 sets gives 8 % 8 = 0, so more pages may exist; 5 sets marks the list as
			// final.
			case 1:
				layoutLoading.setVisibility(View.GONE);
				allpics = data.list;
				group = allpics.size();
				isLastGroup = group % count != 0;
				initPics();
				break;
			// Unlike case 1, this case only ever sets isLastGroup and never clears it. index was
			// already advanced by next, so initPics shows the first set of the new page.
			case 10006://执行loadmore之后，就执行此数据
				allpics = data.list;
				group = allpics.size();
				if (group % count != 0)
					isLastGroup = true;
				initPics();
				break;
			case 4:
				Toast.makeText(mContext, R.string.network_error,
						Toast.LENGTH_SHORT).show();
				break;
			case 10004:
				Toast.makeText(mContext, R.string.no_more_picture,
						Toast.LENGTH_SHORT).show();
				break;

			default:
				break;
			}
		}
	};

	private void loadMore() {
		if (page == 0)
			page++;
		new Thread() {
			public void run() {
				try {
					// This local data shadows the field. Only the field's list is extended below.
					Data data = DataSource.getPicListDataByDB("listitempic",
							type, page, count, PicItem.class);
					// Falls back to the network when the database page is missing or shorter than
					// count.
					if (data == null || data.list.size() < count) {
						data = PicListFragment.getPicListByNet(Urls.list_url, type,
								page, count, false);
					}
					if (data != null && data.list != null && data.list.size() > 0) {
						// Appends to the shared list. The handler then reassigns allpics to that
						// same list and recounts group.
						SightFragment.this.data.list.addAll(data.list);
						page++;
						handler.sendEmptyMessage(10006);
					} else {
						// Nothing was returned, so the index step is undone and the list is marked
						// as ending here.
						index--;
						isLastGroup = true;
						handler.sendEmptyMessage(10004);
					}
					isLoadMore = false;
				} catch (Exception e) {
					isLoadMore = false;
					// Rolls back the index step taken by the next button, so a failed load leaves
					// the viewer on the group it showed; page moves on only after a load. A page
					// without a list lies past the last group.
					index--;
					isLastGroup = e instanceof JSONException;
					handler.sendEmptyMessage(isLastGroup ? 10004 : 4);
					e.printStackTrace();
				}
			}
		}.start();
	}

	private void initPics() {
		if (mSlidingDrawer.isOpened()) {
			mSlidingDrawer.animateClose();
		}
		// While isLoad is true, the gesture detector will not trigger next.
		isLoad = true;
		layoutLoading.setVisibility(View.VISIBLE);
		new Thread() {
			// old is captured on the UI thread when the thread object is built. If prev or next
			// changes index before the reply arrives, the result is dropped, so a slow reply
			// cannot replace a newer set.
			int old = index;

			public void run() {
				try {
					// Fetches the pictures of the chosen set by its nid.
					List<PicListItem> p = DataSource.getXmlPicDataByNet(Urls.draw_content_url,
							allpics.get(index).nid + "", 0, 100);
					
					if (p != null){
						if (old != index)
							return;
						pics = p;
						hPics.sendEmptyMessage(1);
						}
				} catch (Exception e) {
					hPics.sendEmptyMessage(4);
				}
				isLoad = false;
			};
		}.start();
	}

	private Handler hPics = new Handler() {
		public void handleMessage(android.os.Message msg) {
			// Every reply hides the loading view, whether it succeeded or failed.
			layoutLoading.setVisibility(View.GONE);
			switch (msg.what) {
			case 1:
				// The adapter gets its own copy of pics. The dots are rebuilt with one per
				// picture, each tagged with its position so onItemSelected can find it; the first
				// dot is highlighted and the first picture's text is shown.
				mCustomGallery.setAdapter(new SightAdapter(pics));
				mSightPointBar.removeAllViews();
				for (int i = 0; i < pics.size(); i++) {
					ImageView view = new ImageView(mContext);
					view.setImageResource(R.drawable.ic_shh_point);
					LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
							LinearLayout.LayoutParams.WRAP_CONTENT,
							LinearLayout.LayoutParams.WRAP_CONTENT);
					params.weight = 1;
					view.setLayoutParams(params);
					view.setTag(i);
					if (i == 0) {
						// A title or description holding the literal text "null" is shown as
						// empty.
						if (pics.get(0).title != null
								&& !pics.get(0).title.equals("null"))
							mSightTitle.setText(pics.get(0).title);
						else
							mSightTitle.setText("");
						if (pics.get(0).des != null
								&& !pics.get(0).des.equals("null"))
							mSightContent.setText(pics.get(0).des);
						else
							mSightContent.setText("");
						oldPoint = view;
						view.setImageResource(R.drawable.ic_shh_point_s);
					}
					mSightPointBar.addView(view);
				}
				// The counter starts at "1/N" to match the first dot.
				mShhItemCount.setText("1/" + pics.size());
				break;
			case 4:
				Toast.makeText(mContext, R.string.network_error,
						Toast.LENGTH_SHORT).show();
				break;
			default:
				break;
			}
		}
	};
	AdapterView.OnItemSelectedListener listener = new AdapterView.OnItemSelectedListener() {

		@Override
		public void onItemSelected(AdapterView<?> parent, View v, int position,
				long id) {
			// Example: selecting position 2 of 5 pictures shows "3/5" and highlights the dot
			// tagged 2, and the previous dot goes back to plain.
			mShhItemCount.setText((position + 1) + "/" + pics.size());
			current = position;
			if (pics.get(current).title != null
					&& !pics.get(current).title.equals("null"))
				mSightTitle.setText(pics.get(current).title);
			else
				mSightTitle.setText("");
			if (pics.get(current).des != null
					&& !pics.get(current).des.equals("null"))
				mSightContent.setText(pics.get(current).des);
			else
				mSightContent.setText("");
			oldPoint.setImageResource(R.drawable.ic_shh_point);
			ImageView view = ((ImageView) mSightPointBar.findViewWithTag(position));
			oldPoint = view;
			view.setImageResource(R.drawable.ic_shh_point_s);

		}

		@Override
		public void onNothingSelected(AdapterView<?> parent) {
		}
	};

	private class SightAdapter extends BaseAdapter {
		/**
		 * Holds its own copy, so a later reassignment of the fragment's pics does not change the
		 * items while they are shown.
		 */
		private List<PicListItem> pics = new ArrayList<PicListItem>();

		public SightAdapter(List<PicListItem> p) {
			pics.clear();
			pics.addAll(p);
		}

		@Override
		public int getCount() {
			return pics.size();
		}

		@Override
		public Object getItem(int position) {
			return pics.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Inflates a new item only when there is no recycled view, and sizes it to fill the
			// gallery.
			if (convertView == null) {
				convertView = (FrameLayout) LayoutInflater.from(mContext)
						.inflate(R.layout.fragment_sight_item, null);
				convertView.setLayoutParams(new Gallery.LayoutParams(
						Gallery.LayoutParams.MATCH_PARENT, Gallery.LayoutParams.MATCH_PARENT));
			}
			ImageView view = (ImageView) convertView
					.findViewById(R.id.sight_image);
			// The image is keyed by the full URL, Urls.main + icon. The download button looks up
			// the same key in the memory cache.
			view.setTag(Urls.main + pics.get(position).icon);
			ShareApplication.mImageWorker.loadImage(Urls.main
					+ pics.get(position).icon, view);
			return convertView;
		}
	}

	private Handler mHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			DataTransport dt = (DataTransport) msg.obj;
			ImageView mView = (ImageView) mCustomGallery
					.findViewWithTag(dt.url);
			if (mView != null) {
				mView.setImageDrawable(dt.bit);
			}
		};
	};
	public boolean isLoad = false;
	private View.OnClickListener mBtnListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.shh_prev_btn:
				// At the first set, prev only shows the no-more-pictures toast.
				if (index == 0) {
					handler.sendEmptyMessage(10004);
				} else {
					index--;
					current = 0;
					initPics();
				}
				break;
			case R.id.shh_download_btn:
				// Saves only a bitmap that is already in the memory cache under the displayed URL.
				// Otherwise it asks the user to wait for the image to load.
				if (pics.get(current) != null) {
					Bitmap bt = ShareApplication.mImageWorker.mImageCache
							.getBitmapFromMemCache(Urls.main
									+ pics.get(current).icon);
					if (bt == null) {
						Toast.makeText(mContext, R.string.draw_load_toast,
								Toast.LENGTH_SHORT).show();
						return;
					}
					FileUtils.writeToFile(bt, pics.get(current).icon);
				}
				break;
			case R.id.shh_share_btn:
				new AlertDialog.Builder(mContext)
						.setTitle("分享方式")
						.setItems(new String[] { "分享到新浪微博", "分享到腾讯微博", "分享到人人网" },
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										// Checks the network before opening the share screen. The
										// chosen row maps to sname: 0 to sina, 1 to qq, 2 to
										// renren.
										if (Utils.isNetworkAvailable(getActivity()) == false) {
											Utils.showToast(R.string.network_error);
											return;
										} else {
											Intent i = new Intent();
											String sname = " ";
											switch (which) {
											case 0:
												sname = "sina";
												break;
											case 1:
												sname = "qq";
												break;
											case 2:
												sname = "renren";
												break;

											}
											i.setClass(mContext,
													WeibofenxiangActivity.class);
											i.putExtra("sname", sname);
											// shortID carries the title and description, padded
											// with spaces, when a real title exists, and only
											// spaces otherwise.
											if (pics != null
													&& !TextUtils
															.isEmpty(pics
																	.get(current).title)
													&& !"null"
															.equals(pics.get(
																	current).title)) {
												i.putExtra("shortID", "  "
														+ pics.get(current).title
														+ "  "
														+ pics.get(current).des);
											} else {
												i.putExtra("shortID", "  ");
											}
											i.putExtra("aid", "");
											i.putExtra("title",
													pics.get(current).title);
											i.putExtra("content",
													pics.get(current).des);
											i.putExtra("shareURL",
													pics.get(current).icon);
											startActivity(i);
										}
									}
								}).setNegativeButton("取消", null).show();
				break;
			case R.id.shh_next_btn:
				// Once the list is final, next stops at the last loaded set, group - 1.
				if (isLastGroup) {
					if (index == group - 1) {
						handler.sendEmptyMessage(10004);
					} else {
						index++;
						current = 0;
						initPics();
					}
				} else {
					// Taps are ignored while a page load runs. Example with count 8: at index 7,
					// (7 + 1) % 8 == 0, so index moves to 8 and loadMore fetches it. At index 3,
					// the next set is shown directly.
					if (!isLoadMore) {
						if ((index + 1) % count == 0) {// 加载更多的条件
							isLoadMore = true;
							index++;
							current = 0;
							loadMore();
						} else {
							index++;
							current = 0;
							initPics();
						}
					}
				}
				break;
			}
		}
	};

}
