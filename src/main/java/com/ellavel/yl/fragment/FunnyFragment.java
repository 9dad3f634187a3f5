/*
 * Shows one category's picture items in two columns: cached rows from the local database first,
 * then the first network page, which replaces them. Background threads fetch the data and report
 * to the handler by message codes; the handler keeps allpics pointing at data.list and lays out
 * only the current page's items. Tapping the footer loads the next page from the cache, or from
 * the network when the cache holds less than a page. Tapping an image shares allpics through
 * ShareApplication and opens FunnyItemFragment at that item's index.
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
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ellavel.app.ShareApplication;
import com.ellavel.dao.ClientInfo;
import com.ellavel.dao.DataSource;
import com.ellavel.entity.Data;
import com.ellavel.entity.PicItem;
import com.ellavel.yl.R;
import com.ellavel.yl.ui.FunnyItemFragment;
import com.utils.Urls;
import com.utils.Utils;
import com.utils.cache.DBHelper;
import com.utils.cache.PerfHelper;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FunnyFragment extends Fragment {

	private final static String TAG = "FunnyFragment";

	private static final String KEY_CONTENT = "FunnyFragment:type";

	private Context mContext;

	private View mWaterScrollView;

	private LinearLayout mContainer;

	private String type;

	private LinearLayout mScrollContainer;

	private View mLoading;

	private LinearLayout loadingLayout;

	private ArrayList<LinearLayout> mColumnLayout;
	/**
	 * Columns fill the screen width equally; for example, 1080 px wide divided by 2 gives 540 px
	 * per column.
	 */
	private int mColumnCount = 2;
	private int mColumnWidth;
	private DisplayMetrics mDisplayMetrics;
	/**
	 * Zero-based page being drawn or fetched, with mPageItemCount items per page.
	 */
	private int mPageIndex = 0;
	private int mPageItemCount = 10;
	/**
	 * Count of items already laid out, so it is also the 1-based id of the last item added; it is
	 * reset when fresh network data replaces the cached list.
	 */
	private int mLoadIndex = 0;
	private ProgressBar mFooterProgress;
	private TextView mFooterText;
	private Data data = null;
	/**
	 * Lets the footer start only one loadMore thread at a time until the running one finishes.
	 */
	private boolean isLoading = false;
	/**
	 * Same list object as data.list; image tags are indexes into it, and the detail screen
	 * receives it.
	 */
	public List<PicItem> allpics;

	public static FunnyFragment newInstance(String type) {
		FunnyFragment ff = new FunnyFragment();
		ff.type = type;
		return ff;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString(KEY_CONTENT, type);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// A restored fragment is created without newInstance, so the type is read back from the
		// saved state.
		if ((type == null) && (savedInstanceState != null)
				&& (savedInstanceState.containsKey(KEY_CONTENT))) {
			type = savedInstanceState.getString(KEY_CONTENT);
		}
		// The view tree is built once and reused when the view is recreated; only the wrapping
		// container is new.
		if (mWaterScrollView == null) {
			init();
			mContainer = new LinearLayout(mContext);
			mWaterScrollView = inflater
					.inflate(R.layout.fragment_funny, null);
			initLayout();
		} else {
			// Detaches mWaterScrollView from its old parent, since a View with a parent cannot be
			// added to the new container.
			mContainer.removeAllViews();
			mContainer = new LinearLayout(mContext);
		}
		mContainer.addView(mWaterScrollView);
		return mContainer;
	}

	private void init() {
		mContext = getActivity();
		mColumnLayout = new ArrayList<LinearLayout>();
		mDisplayMetrics = mContext.getResources().getDisplayMetrics();
		mColumnWidth = mDisplayMetrics.widthPixels / mColumnCount;
		mPageIndex = 0;
		new Thread() {
			@Override
			public void run() {
				try {
					data = DataSource.getPicListDataByDB("listitempic", type,
							mPageIndex, mPageItemCount, PicItem.class);
					if (data != null && data.list != null && data.list.size() > 0) {
						handler.sendEmptyMessage(1);// 有缓存.先加载
					}
					// Passing true makes getJsonPic delete this category's cached rows before
					// storing the fresh first page.
					Data temp = getPicListByNet(Urls.draw_list, type, 0,
							mPageItemCount, true);
					if (temp != null && temp.list != null && temp.list.size() > 0) {
						data = temp;
						// These posts are queued ahead of message 9 on the same handler, so the
						// columns are cleared before the new list is drawn.
						for (int i = 0; i < mColumnCount; i++) {
							final int j = i;
							handler.post(new Runnable() {
								@Override
								public void run() {
									mColumnLayout.get(j).removeAllViews();// 新数据来了。先删除之前的。
								}
							});
						}
						mLoadIndex = 0;
						mPageIndex = 0;
						handler.sendEmptyMessage(9);
					}

				} catch (Exception e) {
					// Any failure here, including a JSON error, shows only the network error
					// toast.
					handler.sendEmptyMessage(4);
					e.printStackTrace();
				}
			}
		}.start();
	}

	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// Case 9 has no break, so after resetting it also runs case 1's drawing code.
			case 9:
				mLoadIndex = 0;
				loadingLayout.setVisibility(View.VISIBLE);
			case 1:
				// Only loadMore sends a list in obj, and it is appended; cached and first-page
				// messages carry none because data.list already holds the items.
				if (msg.obj != null)
					data.list.addAll((List<PicItem>) msg.obj);
				mLoading.setVisibility(View.GONE);
				allpics = data.list;
				addItemLayout(mPageIndex, mPageItemCount);
				if (msg.what == 9) {
					// A first page shorter than a full page means there are no further pages, so
					// the footer is hidden.
					if (data.list.size() < mPageItemCount)
						handler.post(new Runnable() {
							@Override
							public void run() {
								loadingLayout.setVisibility(View.GONE);
							}
						});
					else {
						handler.post(new Runnable() {
							@Override
							public void run() {
								loadingLayout.setVisibility(View.VISIBLE);
							}
						});
					}
				}
				break;
			case 4:
				Utils.showToast(R.string.network_error);
				break;
			case 10006:
				Utils.showToast(R.string.no_data);
				handler.post(new Runnable() {
					@Override
					public void run() {
						loadingLayout.setVisibility(View.GONE);
					}
				});
				break;
			}
		}

	};

	private void initLayout() {
		mScrollContainer = (LinearLayout) mWaterScrollView
				.findViewById(R.id.container);
		mLoading = mWaterScrollView.findViewById(R.id.loading);
		loadingLayout = (LinearLayout) mWaterScrollView
				.findViewById(R.id.loading_layout);
		mFooterProgress = (ProgressBar) mWaterScrollView
				.findViewById(R.id.footer_progress);
		mFooterText = (TextView) mWaterScrollView
				.findViewById(R.id.footer_text);
		loadingLayout.setOnClickListener(mListener);
		initColumn();
	}

	private OnClickListener mListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			if (!isLoading) {
				isLoading = true;
				// The page is advanced before loading; loadMore steps it back if loading fails.
				mPageIndex++;
				mFooterText.setText(mContext.getResources().getString(
						R.string.loading));
				mFooterProgress.setVisibility(View.VISIBLE);
				loadMore();
			}
		}
	};

	private void loadMore() {
		if(mPageIndex==0)
			mPageIndex++;
		new Thread() {
			@Override
			public void run() {
				try {
					Data data = DataSource.getPicListDataByDB("listitempic",
							type, mPageIndex, mPageItemCount, PicItem.class);
					// The cache is used only when it holds a full page; otherwise the page is
					// fetched from the network at offset mPageIndex times mPageItemCount.
					if(data==null||data.list.size()<mPageItemCount){
						data = getPicListByNet(Urls.draw_list, type, mPageIndex,
								mPageItemCount,false);
					}
					if (data != null && data.list != null && data.list.size() > 0) {
						// A short page is the last one, so the footer is hidden.
						if (data.list.size() < mPageItemCount)
							handler.post(new Runnable() {
								@Override
								public void run() {
									loadingLayout.setVisibility(View.GONE);
								}
							});
						// Message 1 appends the page on the UI thread to the list allpics refers
						// to, then draws only the newly appended page.
						handler.obtainMessage(1, data.list).sendToTarget();
					}
					isLoading = false;
					handler.post(new Runnable() {

						@Override
						public void run() {
							mFooterText.setText(mContext.getResources()
									.getString(R.string.loading_n));
							mFooterProgress.setVisibility(View.GONE);
						}
					});
				} catch (Exception e) {
					isLoading = false;
					// Undoes the increment so the next tap retries the same page.
					mPageIndex--;
					// A JSON error shows "no data" and hides the footer; other errors show a
					// network error and reset the footer text.
					if (e instanceof JSONException)
						handler.sendEmptyMessage(10006);
					else {
						handler.sendEmptyMessage(4);
						handler.post(new Runnable() {
							@Override
							public void run() {
								mFooterText.setText(mContext.getResources()
										.getString(R.string.loading_n));
								mFooterProgress.setVisibility(View.GONE);
							}
						});
					}
					e.printStackTrace();
				}
			}
		}.start();
	}

	private void initColumn() {
		for (int i = 0; i < mColumnCount; i++) {
			// Each column has a fixed width and stacks its items vertically, in the order the
			// columns are added.
			LinearLayout temp = new LinearLayout(mContext);
			LayoutParams params = new LayoutParams(mColumnWidth,
					LayoutParams.WRAP_CONTENT);
			temp.setPadding(2, 0, 2, 0);
			temp.setOrientation(LinearLayout.VERTICAL);
			temp.setLayoutParams(params);
			mColumnLayout.add(temp);
			mScrollContainer.addView(temp);
		}
	}

	private void addItemLayout(int page, int count) {
		// For page 1 with 10 items per page, items 10 to 19 are drawn, and 10 % 2 = 0 starts them
		// in the left column.
		int current = page * count;
		int index = current % mColumnCount;
		int dataSize = allpics.size();
		for (int i = current; i < mPageItemCount * (mPageIndex + 1)
				&& i < dataSize; i++) {
			mLoadIndex++;
			// Columns alternate 0, 1, 0, 1 as items are added.
			if (index >= mColumnCount) {
				index = 0;
			}
			// Row is ceil(mLoadIndex / 2); for example, mLoadIndex 11 gives row 6.
			addView(index++, (int) Math.ceil((double) mLoadIndex / mColumnCount), mLoadIndex);
		}
	}

	private void addView(int column, int row, int id) {
		LayoutInflater inflater = LayoutInflater.from(mContext);
		FrameLayout layout = (FrameLayout) inflater
				.inflate(
						(column == 0 ? R.layout.fragment_funny_item
								: R.layout.fragment_funny_item_r), null);
		ImageView view = (ImageView) layout
				.findViewById(R.id.draw_image_item);
		// The id is 1-based, so the tag stores the 0-based allpics index that the click listener
		// sends to the detail screen.
		view.setTag(id - 1);
		view.setOnClickListener(listener);
		ShareApplication.mImageWorker.loadImage(Urls.main + allpics.get(id - 1).icon,
				view);
		TextView tv = (TextView) layout.findViewById(R.id.draw_text);
		tv.setText(allpics.get(id - 1).title);
		// The image height keeps the item's aspect ratio at half the stored phone width less 2 px.
		view.setLayoutParams(new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.FILL_PARENT, getMyHeight(allpics.get(id - 1).other, PerfHelper
						.getIntData(PerfHelper.phone_w) / 2 - 2)));
		mColumnLayout.get(column).addView(layout);
	}

	/**
	 * The first argument holds "width_height"; the result is height * w / width, so "400_600" with
	 * w 538 gives 322800 / 400 = 807. A malformed string or a zero width leaves the default of
	 * 200.
	 */
	public int getMyHeight(String icon, int w) {
		int i = 200;
		try {
			String[] wh = icon.split("_");
			i = Integer.parseInt(wh[1]) * w / Integer.parseInt(wh[0]);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return i;
	}

	private OnClickListener listener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			// The static field passes the same list to the detail screen, which gets the 0-based
			// position as "current".
			ShareApplication.draw_items = allpics;
			Intent intent = new Intent();
			intent.putExtra("type", type);
			intent.putExtra("current", (Integer) v.getTag());
			intent.setClass(mContext, FunnyItemFragment.class);
			mContext.startActivity(intent);
		}
	};
	
	/**
	 * 通过网络获得数据
	 * 
	 * @throws Exception
	 */
	public static Data getPicListByNet(String url, String type, int page,
			int length,boolean isfirstload)
			throws Exception {
		// The offset is page times length; for example, page 2 with length 10 asks for offset 20,
		// count 10. The type is appended directly to url.
		String urls = url + type + "&offset=" + page * (length) + "&count="
				+ (length);
		return FunnyFragment.getJsonPic(urls, type,isfirstload);
	}
	/**
	 * 图片列表
	 * 
	 * @param url
	 * @throws Exception
	 */
	public static Data getJsonPic(String url, String cid,boolean isfirstload) throws Exception {
		DBHelper db = DBHelper.getDBHelper();
		List<NameValuePair> param = new ArrayList<NameValuePair>();
		JSONObject alljson = new JSONObject(ClientInfo.getinfo(url, param));
		JSONArray json = alljson.getJSONArray("list");
		ArrayList<PicItem> al = new ArrayList<PicItem>();
		int count = json.length();
		Data d = new Data();
		// Cached rows are deleted only on a first load that returned items, so an empty refresh
		// leaves the old cache in place.
		if(isfirstload){
			if (count > 0) {
				DataSource.delete("listitempic", "cid=?",
						new String[] { cid });
			}
		}
		for (int i = 0; i < count; i++) {
			PicItem o = new PicItem();
			JSONObject obj = json.getJSONObject(i);
			o.nid = obj.getString("gid");
			o.title = obj.getString("title");
			// Straight apostrophes in titles are replaced with a typographic quote before the
			// items are stored.
			o.title = o.title.replaceAll("'", "‘");
			o.icon = obj.getString("icon");
			// getMyHeight reads this "width_height" string to size the image.
			o.other = obj.getString("width") + "_" + obj.getString("height");
			o.cid = cid;
			o.getMark();
			al.add(o);
		}
		d.list = al;
		// 记录缓存信息
		db.insert(al, "listitempic", PicItem.class);
		return d;
	}
}
