/*
 * Shows one category's picture items as a swipeable gallery, taking each page first from the local
 * database cache and then from the network. Worker threads put a fetched page into the shared
 * field data and post numbered messages to mHandler. On the main thread, the handler copies
 * data.list into allpics and then builds or refreshes the ReadAdapter. A swipe past the first
 * item, or past position 7, shows a refresh or load-more button, and a Timer hides it again after
 * two seconds. The static helpers build the query URL, parse the JSON reply and write the rows to
 * the cache.
 */
package com.ellavel.yl.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ellavel.app.ShareApplication;
import com.ellavel.dao.ClientInfo;
import com.ellavel.dao.DataSource;
import com.ellavel.entity.Data;
import com.ellavel.entity.PicItem;
import com.ellavel.weibo.WeibofenxiangActivity;
import com.ellavel.yl.R;
import com.ellavel.yl.ui.view.CustomGallery;
import com.utils.Urls;
import com.utils.Utils;
import com.utils.cache.DBHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.NameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReadFragment extends Fragment {

	private static final String TAG = ReadFragment.class.getSimpleName();
	/**
	 * Each instance's own list. It is assigned only on the main thread, before the adapter reads it.
	 */
	public List<PicItem> allpics;
	/**
	 * Timer对象
	 */
	public Timer t;
	/**
	 * 动画
	 */
	public static final TranslateAnimation left_ta = new TranslateAnimation(Animation.RELATIVE_TO_SELF, -1.0f, Animation.RELATIVE_TO_SELF, 0.0f,
			Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f);

	/**
	 * Slides in from one full width to the right and is used for the load-more button. Like the
	 * other three animations it is static, so every instance shares it, and initAnimation gives
	 * each one its 500 ms duration.
	 */
	public static final TranslateAnimation right_ta = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 1.0f, Animation.RELATIVE_TO_SELF, 0.0f,
			Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f);

	public static final TranslateAnimation left_ta_out = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, -1.0f,
			Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f);

	public static final TranslateAnimation right_ta_out = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 1.0f,
			Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f);

	private String type;
	private Context mContext;
	private LinearLayout mContainer;

	private View mLayout;

	// 翻页控制
	private CustomGallery mCustomGallery;
	private View mRefreshData;
	private View mLoadLayout;
	private View mLoadMoreData;

	/**
	 * The type is kept in a plain field rather than in fragment arguments, so onSaveInstanceState
	 * writes it under "type" and onCreateView reads it back after a restore.
	 */
	public static final ReadFragment newInstance(String type) {
		ReadFragment readFragment = new ReadFragment();
		readFragment.type = type;
		return readFragment;
	}

	private ReadAdapter mPagerAdapter;
	/**
	 * The gallery position last reported by mListener; isLeft checks it to tell whether an edge
	 * swipe should reveal a button.
	 */
	private int index;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		mContext = activity;

	}

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		
		if (savedInstanceState != null && savedInstanceState.containsKey("type")) {
			type = savedInstanceState.getString("type");
		}
		// The inflated layout is kept across view recreations. On a later call, removeAllViews
		// detaches mLayout from the old wrapper before a new one adopts it, because addView throws
		// for a view that still has a parent.
		if (mLayout == null) {
			mContainer = new LinearLayout(mContext);
			mLayout = inflater.inflate(R.layout.fragment_read, null);
			// init wires the listeners and starts initData, so loading happens only when the
			// layout is first created.
			init(mLayout);
			initAnimation();
		} else {
			mContainer.removeAllViews();
			mContainer = new LinearLayout(mContext);
		}

		mContainer.addView(mLayout);
		return mContainer;
	}

	@Override
	public void onSaveInstanceState(final Bundle outState) {
		super.onSaveInstanceState(outState);

		outState.putString("type", type);
	}

	private void init(View root) {
		mCustomGallery = (CustomGallery) root.findViewById(R.id.read_custom_gallery);

		mRefreshData = root.findViewById(R.id.refresh_data);
		mLoadLayout = root.findViewById(R.id.loading);
		mLoadMoreData = root.findViewById(R.id.loadmore_data);

		mRefreshData.setOnClickListener(listener);
		mLoadMoreData.setOnClickListener(listener);

		mCustomGallery.setOnItemSelectedListener(mListener);
		mCustomGallery.setOnGestureDetector(mDetector);

		initData();
	}

	private AdapterView.OnItemSelectedListener mListener = new AdapterView.OnItemSelectedListener() {

		@Override
		public void onItemSelected(final AdapterView<?> parent, final View view, final int position, final long id) {
			index = position;
		}

		@Override
		public void onNothingSelected(final AdapterView<?> parent) {
		}
	};

	private CustomGallery.OnGestureDetector mDetector = new CustomGallery.OnGestureDetector() {

		@Override
		public void onSingleTapUp(final MotionEvent e) {
		}

		@Override
		public void onLongPress(final MotionEvent e) {
		}

		@Override
		public void isLeft(final boolean left) {
			// Position 0 with a left swipe reveals refresh. Position 7 with a right swipe reveals
			// load-more; 7 is the last position when a page holds mPageItemCount (8) items.
			if (index == 0 && left) {
				mRefreshData.setAnimation(left_ta);
				mRefreshData.setVisibility(View.VISIBLE);
				// Cancelling the earlier timer stops a pending hide from an older swipe. The task
				// runs on the timer thread, so it posts message 5 or 6 instead of touching views.
				if (t != null) t.cancel();
				t = new Timer(true);
				t.schedule(new TimerTask() {
					@Override
					public void run() {
						// 隐藏刷新按钮
						mHandler.sendEmptyMessage(5);
					}
				}, 2000);
			} else if (index == 7 && (!left)) {
				mLoadMoreData.setAnimation(right_ta);
				mLoadMoreData.setVisibility(View.VISIBLE);
				if (t != null) t.cancel();
				t = new Timer(true);
				t.schedule(new TimerTask() {
					@Override
					public void run() {
						// 隐藏加载更多按钮
						mHandler.sendEmptyMessage(6);
					}
				}, 2000);
			}

		}
	};

	private boolean isLoading = false;
	/**
	 * Zero-based page number; the request offset is mPageIndex * mPageItemCount.
	 */
	private int mPageIndex = 0;
	private int mPageItemCount = 8;
	/**
	 * The last page fetched, written by worker threads and read by mHandler when it gets message 1
	 * or 9.
	 */
	private Data data = null;

	private View.OnClickListener listener = new View.OnClickListener() {
		@Override
		public void onClick(final View v) {
			switch (v.getId()) {
			case R.id.refresh_data:
				// Refresh always asks the network for page 0 with isfirstload true, which clears
				// this type's cached rows before the new ones are stored. Message 9 rebuilds the
				// adapter, an empty result gives 10006, and any exception gives 4.
				if (!isLoading) {
					isLoading = true;
					mLoadLayout.setVisibility(View.VISIBLE);
					new Thread() {
						public void run() {
							try {
								Data temp = getPicListByNet(Urls.list_url, type, 0, mPageItemCount, true);

								if (temp != null && temp.list != null && temp.list.size() > 0) {
									data = temp;
									mPageIndex = 0;
									mHandler.sendEmptyMessage(9);
								} else {
									mHandler.sendEmptyMessage(10006);
								}
							} catch (Exception e) {
								mHandler.sendEmptyMessage(4);
								e.printStackTrace();
							}
							// Reached after success, empty data or an exception, so another
							// refresh or load-more can start.
							isLoading = false;
						};
					}.start();
				}
				break;
			case R.id.loadmore_data:
				if (!isLoading) {
					// loadMore sets isLoading itself before its thread starts.
					mLoadLayout.setVisibility(View.VISIBLE);
					loadMore();
				}
				break;
			}
		}
	};

	private void initData() {
		isLoading = true;
		mPageIndex = 0;
		new Thread() {
			public void run() {
				try {
					// The cached page is shown first through message 1. A non-empty network page
					// then replaces it through message 9, and an empty reply leaves the cached
					// page on screen.
					data = DataSource.getPicListDataByDB("listitempic", type, mPageIndex, mPageItemCount, PicItem.class);
					if (data != null && data.list != null && data.list.size() > 0) {
						mHandler.sendEmptyMessage(1);
					}
					Data temp = getPicListByNet(Urls.list_url, type, 0, mPageItemCount, true);

					if (temp != null && temp.list != null && temp.list.size() > 0) {
						data = temp;
						mHandler.sendEmptyMessage(9);
					}
				} catch (Exception e) {
					mHandler.sendEmptyMessage(4);
					e.printStackTrace();
				}
				isLoading = false;
			};
		}.start();
	}

	/**
	 * mPageIndex moves forward here on the calling thread before the worker uses it, and it is
	 * rolled back on every failing path.
	 */
	private void loadMore() {
		isLoading = true;

		// Each load-more asks for the page after the one on screen.
		mPageIndex++;

		new Thread() {
			public void run() {
				try {
					Data temp  = DataSource.getPicListDataByDB("listitempic", type, mPageIndex, mPageItemCount, PicItem.class);
					
					// A cache page shorter than a full page falls back to the network with
					// isfirstload false, so no cached rows are deleted. For example, page 1 with 5
					// cached rows asks the network for offset 8, count 8.
					if (temp == null || temp.list.size() < mPageItemCount) {
						temp = getPicListByNet(Urls.list_url, type, mPageIndex, mPageItemCount, false);
					}

					if (temp != null && temp.list != null && temp.list.size() > 0) {
						data = temp;
						mHandler.sendEmptyMessage(1);
					} else {
						// Undoing the increment makes the next load-more ask for the same page
						// again.
						mPageIndex--;
						mHandler.sendEmptyMessage(10006);
					}
				} catch (Exception e) {
					mPageIndex--;
					// A reply that cannot be parsed as the expected JSON is reported as "no more
					// data", not as a network error.
					if (e instanceof JSONException) {
						mHandler.sendEmptyMessage(10006);
					} else {
						mHandler.sendEmptyMessage(4);
					}
					e.printStackTrace();
				}
				isLoading = false;
			};
		}.start();
	}

	private Handler mHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {

			// allpics is replaced by the new page, not appended to, and the existing adapter is
			// told to redraw.
			case 1:
				// 加载成功
				allpics = data.list;
				update();
				mLoadLayout.setVisibility(View.GONE);
				break;
			case 9:
				// 刷新
				allpics = data.list;
				// Unlike update, this always installs a new adapter instead of notifying the
				// existing one.
				init();
				mLoadLayout.setVisibility(View.GONE);
				break;
			case 10006:
				// 无更多数据
				Utils.showToast("无更多数据");
				mLoadLayout.setVisibility(View.GONE);
				break;
			case 4:
				// 网络错误
				Utils.showToast(R.string.network_error);
				mLoadLayout.setVisibility(View.GONE);
				break;

			// Messages 5 and 6 come from the isLeft timers. The visibility check skips the
			// slide-out when the button is already hidden.
			case 5:
				if (mRefreshData.getVisibility() == View.VISIBLE) {
					mRefreshData.startAnimation(left_ta_out);
					mRefreshData.setVisibility(View.INVISIBLE);
				}

				break;
			case 6:
				if (mLoadMoreData.getVisibility() == View.VISIBLE) {
					mLoadMoreData.startAnimation(right_ta_out);
					mLoadMoreData.setVisibility(View.INVISIBLE);
				}
				break;
			}

		};
	};

	/**
	 * 初始化视觉
	 */
	private void init() {

		mPagerAdapter = new ReadAdapter();
		mCustomGallery.setAdapter(mPagerAdapter);
	}

	/**
	 * The adapter is null when the first data to arrive is a load-more or cached page, so it is
	 * created here.
	 */
	private void update() {
		if (mPagerAdapter == null) {
			mPagerAdapter = new ReadAdapter();
			mCustomGallery.setAdapter(mPagerAdapter);
		} else {
			mPagerAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * 初始化刷新显示效果
	 */
	public void initAnimation() {

		// The durations are set on the shared static animations, so every instance applies the
		// same 500 ms.
		left_ta.setDuration(500);
		right_ta.setDuration(500);
		left_ta_out.setDuration(500);
		right_ta_out.setDuration(500);
	}

	private class ReadAdapter extends BaseAdapter {

		public ReadAdapter() {
			super();
		}

		@Override
		public int getCount() {
			// This reads allpics directly, which works because every adapter is created only after
			// mHandler has assigned allpics.
			return allpics.size();
		}

		@Override
		public Object getItem(final int position) {
			return allpics.get(position);
		}

		@Override
		public long getItemId(final int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, final ViewGroup parent) {
			// A recycled view may have shown another position, so the share listener, texts, image
			// and dots are all set again below.
			if (convertView == null) {
				convertView = LayoutInflater.from(mContext).inflate(R.layout.fragment_read_item, null);
				convertView.setLayoutParams(new Gallery.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
			}

			ImageView mHeaderImg = (ImageView) convertView.findViewById(R.id.read_item_thum);
			TextView mTitle = (TextView) convertView.findViewById(R.id.read_item_title);
			TextView mDesc = (TextView) convertView.findViewById(R.id.read_item_desc);
			ImageView mShare = (ImageView) convertView.findViewById(R.id.read_item_share);

			// The dialog choice maps to sname: 0 gives "sina", 1 gives "qq", 2 gives "renren". The
			// captured position picks the title, description and icon path sent with the Intent.
			mShare.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					new AlertDialog.Builder(getActivity()).setTitle("分享方式")
							.setItems(new String[] { "分享到新浪微博", "分享到腾讯微博", "分享到人人网" }, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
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
									default:
										break;
									}
									Intent i = new Intent();
									i.setClass(getActivity(), WeibofenxiangActivity.class);
									i.putExtra("sname", sname);
									i.putExtra("shortID", "pic");
									i.putExtra("aid", "");
									i.putExtra("title", allpics.get(position).title);
									i.putExtra("content", allpics.get(position).des);
									i.putExtra("shareURL",  allpics.get(position).icon);
									startActivity(i);
								}
							}).setNegativeButton("取消", null).show();
				}
			});

			LinearLayout mIndexContainer = (LinearLayout) convertView.findViewById(R.id.read_item_circle);
			// 标题
			mTitle.setText(allpics.get(position).title);

			// 描述
			mDesc.setText(allpics.get(position).des);

			// 图片
			ShareApplication.mImageWorker.loadImage(Urls.main + allpics.get(position).icon, mHeaderImg);
			// 初始化圆点标识
			mIndexContainer.removeAllViews();
			// One dot is drawn per item in allpics, and only the current position uses the
			// selected drawable. For example, with 8 items at position 2, the third dot is
			// highlighted.
			for (int i = 0; i < allpics.size(); i++) {
				ImageView img = new ImageView(getActivity());
				if (position == i) {
					img.setImageResource(R.drawable.circle_loading_s);
				} else {
					img.setImageResource(R.drawable.circle_loading);
				}
				img.setPadding(7, 0, 7, 0);
				mIndexContainer.addView(img);
			}
			return convertView;
		}

	}

	/**
	 * 通过网络抓取数据解析数据(根据url,type,page,length)
	 * 
	 * @param url
	 *            用于抓取数据
	 * @param type
	 *            分类(存数据库)
	 * @throws Exception
	 */
	public static Data getPicListByNet(String url, String type, int page, int length, boolean isfirstload) throws Exception {
		// The type is appended straight after url, then the paging parameters. For example, page 2
		// with length 8 adds "&offset=16&count=8".
		String urls = url + type + "&offset=" + page * length + "&count=" + length;

		return getJsonPic(urls, type, isfirstload);
	}

	/**
	 * 从网络获取并解析图片数据, 并存入数据库
	 * 
	 * @param url
	 * @param cid
	 * @return
	 * @throws Exception
	 */
	public static Data getJsonPic(String url, String cid, boolean isfirstload) throws Exception {
		DBHelper db = DBHelper.getDBHelper();
		List<NameValuePair> param = new ArrayList<NameValuePair>();
		String response = ClientInfo.getinfo(url, param);

		// The reply must be a JSON object with a "list" array. A missing key or missing item field
		// throws JSONException, which loadMore treats as no more data.
		JSONArray json = new JSONObject(response).getJSONArray("list");
		ArrayList<PicItem> list = new ArrayList<PicItem>();
		int count = json.length();
		Data result = new Data();
		// Cached rows for this cid are deleted only on a first load that returned at least one
		// item, so an empty reply keeps the old cache.
		if (isfirstload) {
			if (count > 0) {
				DataSource.delete("listitempic", "cid=?", new String[] { cid });
			}
		}
		JSONObject obj = null;
		for (int i = 0; i < count; i++) {
			PicItem item = new PicItem();
			obj = json.getJSONObject(i);
			item.nid = obj.getString("id");
			// Straight apostrophes in titles are replaced with the ‘ character before storing.
			item.title = obj.getString("title").replaceAll("'", "‘");
			item.icon = obj.getString("icon");
			item.des = obj.getString("des");
			item.cid = cid;
			item.getMark();
			list.add(item);
		}
		result.list = list;
		// Every parsed row is inserted into the "listitempic" table, including rows from load-more
		// pages.
		db.insert(list, "listitempic", PicItem.class);
		return result;
	}

}
