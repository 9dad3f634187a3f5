/*
 * Shows pictures as a two-column grid placed in the footer of a pull-to-refresh list. On the first
 * view creation, a worker thread shows the cached first page and then fetches page 0 from the
 * network. If the network returns items, the worker clears the columns and shows the new page.
 * Tapping the footer's loading row runs loadMore for the next page, and pulling the list runs
 * GetDataTask, which reloads page 0 and rebuilds the columns. Worker threads post numbered
 * messages to the handler, which updates allpics and the views. isLoading, mPageIndex, mLoadIndex
 * and data are shared between the worker threads and the handler.
 */
package com.ellavel.yl.fragment;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ellavel.app.ShareApplication;
import com.ellavel.dao.ClientInfo;
import com.ellavel.dao.DataSource;
import com.ellavel.entity.Data;
import com.ellavel.entity.PicItem;
import com.ellavel.view.PullToRefreshListView;
import com.ellavel.yl.R;
import com.ellavel.yl.ui.ImageDetailActivity;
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

@SuppressLint("ValidFragment")
public class PicListFragment extends Fragment {

	private ListView listview;

	private View mWaterScrollView;
	// 滚动容器
	private LinearLayout mScrollContainer;
	// 负责保存每列的容器
	private ArrayList<LinearLayout> mColumnLayout;
	private LinearLayout mContainer;
	private DisplayMetrics mDisplayMetrics;
	private Context mContext;
	private int mColumnCount = 2;
	private int mColumnWidth;
	/**
	 * Page last requested; pages are mPageItemCount items long.
	 */
	private int mPageIndex = 0;
	private int mPageItemCount = 10;
	/**
	 * Count of items already placed in the columns; each new item's 1-based position in allpics.
	 */
	private int mLoadIndex = 0;
	private String type;
	private View mLoading;
	private View footer;
	private LinearLayout loadingLayout;
	private TextView mFooterText;
	private ProgressBar mFooterProgress;
	private View yanjie_divide_line;
	private Data data = null;
	private boolean isLoading = false;
	/**
	 * Created without a looper, so it runs on the thread that constructed the fragment. Codes: 9
	 * is the first page, 1 appends a page, 999 is a refresh rebuild, 4 is a network error, and
	 * 10004/10006 mean no data.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 9:
				// Numbering restarts, so the first page fills the columns from item 1.
				mLoadIndex = 0;
				mLoading.setVisibility(View.GONE);
				yanjie_divide_line.setVisibility(View.VISIBLE);
				allpics = data.list;
				// A short page means there is nothing more to load. For example, 7 items against a
				// page size of 10 hides the load-more row.
				if (data.list.size() < mPageItemCount) {
					loadingLayout.setVisibility(View.GONE);
				} else {
					loadingLayout.setVisibility(View.VISIBLE);
				}
				addItemLayout(mPageIndex, mPageItemCount);
				break;
			case 1:// 更多
				// Appends to the same list that allpics refers to.
				if (msg.obj != null)
					data.list.addAll((List<PicItem>) msg.obj);
				mLoading.setVisibility(View.GONE);
				yanjie_divide_line.setVisibility(View.VISIBLE);
				allpics = data.list;
				addItemLayout(mPageIndex, mPageItemCount);
				break;
			case 999:
				// Old columns are dropped and recreated empty before page 0 is laid out again.
				mScrollContainer.removeAllViews();
				mColumnLayout = new ArrayList<LinearLayout>();
				initColumn();
				mLoading.setVisibility(View.GONE);
				allpics = data.list;
				if (data.list.size() < mPageItemCount) {
					loadingLayout.setVisibility(View.GONE);
				} else {
					loadingLayout.setVisibility(View.VISIBLE);
				}
				addItemLayout(mPageIndex, mPageItemCount);
				break;
			case 4:
				Utils.showToast(R.string.network_error);
				if (allpics == null || allpics.size() <= 0) {
					yanjie_divide_line.setVisibility(View.GONE);
				}
				break;
			case 10004:
				// Falls through into 10006, so both codes show the toast and hide the loader; only
				// 10004 also hides the divider.
				yanjie_divide_line.setVisibility(View.GONE);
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
			// Whatever the branches set, the divider finally shows only when allpics holds at
			// least one item.
			if (allpics != null && allpics.size() > 0) {
				yanjie_divide_line.setVisibility(View.VISIBLE);
			} else {
				yanjie_divide_line.setVisibility(View.GONE);
			}
		};
	};

	public PicListFragment() {
		super();
	}

	/**
	 * newInstance uses this constructor; the no-argument one serves system recreation, and type
	 * then comes from the bundle.
	 */
	public PicListFragment(String type) {
		super();
		this.type = type;
	}

	public static PicListFragment newInstance(String type) {
		PicListFragment ff = new PicListFragment(type);
		ff.type = type;
		return ff;
	}

	private static final String KEY_CONTENT = "PicListFragment:type";

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString(KEY_CONTENT, type);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		if (type == null) {
			if (savedInstanceState != null
					&& savedInstanceState.containsKey(KEY_CONTENT)) {
				type = savedInstanceState.getString(KEY_CONTENT);
			}
		}
		// init runs only for the first view of this instance, so the initial load happens once.
		// Later calls re-parent the existing view into a new container.
		if (mWaterScrollView == null) {
			init();
			mContainer = new LinearLayout(mContext);
			mWaterScrollView = inflater.inflate(R.layout.fragment_funny, null);
			initLayout();
		} else {
			mContainer.removeAllViews();
			mContainer = new LinearLayout(mContext);
		}
		mContainer.addView(mWaterScrollView);
		return mContainer;
	}

	private void init() {
		mContext = getActivity();
		// 初始化保存每列容器的数组
		mColumnLayout = new ArrayList<LinearLayout>();
		// 初始化瀑布流中每个条目宽度
		mDisplayMetrics = mContext.getResources().getDisplayMetrics();
		// For example, a 1080 px wide screen gives 540 px per column.
		mColumnWidth = mDisplayMetrics.widthPixels / mColumnCount;
		mPageIndex = 0;
		new Thread() {
			@Override
			public void run() {
				try {
					data = DataSource.getPicListDataByDB("listitempic", type,
							mPageIndex, mPageItemCount, PicItem.class);
					// Cached rows are shown at once, and only when there are any.
					if (data != null && data.list != null && data.list.size() > 0) {
						handler.sendEmptyMessage(9);
					}
					// isfirstload is true, so a non-empty response replaces this type's cached
					// rows.
					Data temp = getPicListByNet(Urls.draw_list, type, 0,
							mPageItemCount, true);
					if (temp != null) {
						if (temp.list != null && temp.list.size() > 0) {
							data = temp;
							for (int i = 0; i < mColumnCount; i++) {
								final int j = i;
								// These posts are queued ahead of message 9, so the columns are
								// empty before the fresh page is added.
								handler.post(new Runnable() {
									@Override
									public void run() {
										mColumnLayout.get(j).removeAllViews();
									}
								});
							}
							// 重新拉取第一页新数据
							mLoadIndex = 0;
							mPageIndex = 0;
							handler.sendEmptyMessage(9);
						} else {
							handler.sendEmptyMessage(10004);
						}
					} else {
						handler.sendEmptyMessage(10004);
					}
				} catch (Exception e) {
					handler.sendEmptyMessage(4);
					e.printStackTrace();
				}
			}
		}.start();
	}

	private void initLayout() {
		listview = (PullToRefreshListView) mWaterScrollView
				.findViewById(R.id.infomationlist);
		listview.setDivider(null);
		listview.setTag(type);
		footer = LayoutInflater.from(mContext).inflate(
				R.layout.yanjie_list_content, null);
		mScrollContainer = (LinearLayout) footer.findViewById(R.id.container);
		mLoading = mWaterScrollView.findViewById(R.id.loading);
		loadingLayout = (LinearLayout) footer.findViewById(R.id.loading_layout);
		mFooterProgress = (ProgressBar) footer
				.findViewById(R.id.footer_progress);
		mFooterText = (TextView) footer.findViewById(R.id.footer_text);
		// The footer's loading row is the load-more trigger.
		loadingLayout.setOnClickListener(mListener);
		yanjie_divide_line = footer.findViewById(R.id.yanjie_divide_line);
		initColumn();
		// The footer is added before addItemLayout calls setAdapter.
		listview.addFooterView(footer);
		((PullToRefreshListView) listview)
				.setOnRefreshListener(new PullToRefreshListView.OnRefreshListener() {

					@Override
					public void onRefresh() {
						new GetDataTask().execute();
					}
				});
	}

	private View.OnClickListener mListener = new View.OnClickListener() {
		public void onClick(View v) {
			// isLoading blocks a second load-more, and a refresh, while one is running.
			if (!isLoading) {
				isLoading = true;
				mPageIndex++;
				mFooterText.setText(mContext.getResources().getString(
						R.string.loading));
				mFooterProgress.setVisibility(View.VISIBLE);
				loadMore();
			}

		}
	};

	private void loadMore() {
		// Page 0 is already shown, so a load-more always asks for page 1 or later.
		if (mPageIndex == 0) {
			mPageIndex++;
		}
		new Thread() {
			public void run() {
				try {
					Data data = DataSource.getPicListDataByDB("listitempic",
							type, mPageIndex, mPageItemCount, PicItem.class);
					// The cache is used only when it holds a full page. Otherwise the network is
					// asked with isfirstload false, so cached rows are kept.
					if (data == null || data.list.size() < mPageItemCount) {
						data = getPicListByNet(Urls.draw_list, type, mPageIndex,
								mPageItemCount, false);
					}
					if (data != null && data.list != null&&data.list.size()>0) {
						// A short page is the last one, so the load-more row is hidden.
						if (data.list.size() < mPageItemCount) {
							handler.post(new Runnable() {
								@Override
								public void run() {
									loadingLayout.setVisibility(View.GONE);
								}
							});
						}
						// Message 1 appends them, on the UI thread, to the list that allpics refers
						// to, so addItemLayout sees the new items.
						handler.obtainMessage(1, data.list).sendToTarget();
					} else {
						handler.post(new Runnable() {
							@Override
							public void run() {
								loadingLayout.setVisibility(View.GONE);
							}
						});
					}
					// The flag is reset on the worker thread, while the footer text and progress
					// are restored on the handler's thread.
					isLoading = false;
	                handler.post(new Runnable() {
	                    @Override
	                    public void run() {
	                        mFooterText.setText(mContext.getResources().getString(
	                                R.string.loading_n));
	                        mFooterProgress.setVisibility(View.GONE);
	                    }
	                });
					
				} catch (Exception e) {
					isLoading = false;
					// The page is rolled back so the next tap retries the same page.
					mPageIndex--;
					// A parse failure is reported as no data; every other exception is reported as
					// a network error.
					if (e instanceof JSONException) {
						handler.sendEmptyMessage(10006);
					} else {
						handler.sendEmptyMessage(4);
					}
					e.printStackTrace();
				}
			};
		}.start();

	}

	public class GetDataTask extends AsyncTask<Void, Void, String[]> {

		@Override
		protected String[] doInBackground(Void... params) {
			// Returns null while a load-more runs, and onPostExecute then leaves isLoading set.
			if (isLoading) {
				return null;
			}
			String old = type;
			try {
				mPageIndex = 0;
				mLoadIndex = 0;
				isLoading = true;
				data = getPicListByNet(Urls.draw_list, type, mPageIndex,
						mPageItemCount, true);
				if (data == null || data.list == null || data.list.size() <= 0) {
				} else {
					// old is taken before the fetch; if type changed meanwhile, the task returns
					// without posting 999.
					if (!type.equals(old)) {
						return new String[] {};
					}
					adapter = null;
				}
				// Posted whether or not the fetch returned items; message 999 then rebuilds the
				// columns from data.list.
				handler.sendEmptyMessage(999);
			} catch (Exception e) {
				e.printStackTrace();
				// Same split as in loadMore: a JSON failure is reported as no data, anything else
				// as a network error.
				if (e instanceof JSONException) {
					handler.sendEmptyMessage(10006);
				} else {
					handler.sendEmptyMessage(4);
				}
			}
			return new String[] {};
		}

		@Override
		protected void onPostExecute(String[] result) {
			// A null result means a load-more is running; its flag stays until it ends.
			if (result != null)
				isLoading = false;
			((PullToRefreshListView) listview).onRefreshComplete(type);
			super.onPostExecute(result);

		}

	}

	/**
	 * Each column is a vertical LinearLayout mColumnWidth wide with 2 px side padding, appended to
	 * the footer's container.
	 */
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

	MyListAdapter adapter = null;

	/**
	 * 添加指定数量的view
	 */
	private void addItemLayout(int page, int count) {
		// 当前加到第几个
		int current = page * count;
		// 当前第一列
		int index = current % mColumnCount;
		// 当前数据的数量
		int dataSize = allpics.size();
		// Items go into columns in turn. For example, after page 0 with 10 items, mLoadIndex is
		// 10, so page 1 adds positions 11 to 20. Those are allpics indexes 10 to 19, and even
		// indexes go into column 0.
		for (int i = current; i< mPageItemCount * (mPageIndex + 1)
				&& i < dataSize; i++) {
			mLoadIndex++;
			if (index >= mColumnCount) {
				index = 0;
			}
			// 轮流在各列添加数据
			addView(index++, (int) Math.ceil((double) mLoadIndex / mColumnCount),mLoadIndex);
		}
		// After the first page, the list gets a null adapter and is redrawn, so it shows just the
		// header and footer views.
		if(page==0){
			mScrollContainer.invalidate();
			footer.invalidate();
			adapter=null;
			listview.setAdapter(adapter);
			listview.invalidate();
		}
	}

	private View.OnClickListener listener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// The full list is handed over through ShareApplication. The view's tag holds the
			// item's index in allpics.
			ShareApplication.draw_items=allpics;
			Intent intent = new Intent();
			intent.putExtra("type", type);
			intent.putExtra("content", allpics
					.get(Integer.parseInt(v.getTag().toString())));
			intent.setClass(mContext, ImageDetailActivity.class);
			intent.putExtra("current_index",allpics.indexOf( allpics.get(Integer.parseInt(v.getTag().toString()))));
			mContext.startActivity(intent);
		}
	};

	public List<PicItem> allpics;

	/**
	 * 向指定列添加数据
	 * 
	 * @param column
	 *            具体添加在哪一列 *
	 */
	private void addView(int column, int row,int id) {
		LayoutInflater inflater = LayoutInflater.from(mContext);
		FrameLayout fiv = null;
		// Column 0 uses its own item layout, and every other column uses the _r layout.
		if (column == 0) {
			fiv = (FrameLayout) inflater.inflate(
					R.layout.fragment_funny_item, null);
		} else {
			fiv = (FrameLayout) inflater.inflate(
					R.layout.fragment_funny_item_r, null);
		}
		ImageView iv = (ImageView) fiv.findViewById(R.id.draw_image_item);
		// The tag is the 0-based index into allpics that the click listener reads.
		iv.setTag(id-1);
		iv.setOnClickListener(listener);
		ShareApplication.mImageWorker.loadImage
		(Urls.main+allpics.get(id-1).icon, iv );
		TextView tv = (TextView) fiv.findViewById(R.id.draw_text);
		tv.setText(allpics.get(id-1).title);
		// The image height keeps the item's aspect ratio at half the stored phone width minus 2.
		iv.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, getMyHeight(allpics.get(id-1).other,
				(PerfHelper.getIntData(PerfHelper.phone_w)/2)-2)));
		mColumnLayout.get(column).addView(fiv);
	}

	public class MyListAdapter extends BaseAdapter {
		public List<Data> items;
		public int size;

		public MyListAdapter(List<Data> items) {
			this.items = items;
		}

		@Override
		public int getCount() {
			return 1;
		}

		@Override
		public Object getItem(int position) {
			return items.get(1);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = LayoutInflater.from(mContext).inflate(
						R.layout.listitem_pic, null);
			}
			return convertView;
		}
	}

	/**
	 * other is stored as width_height. For example, "400_600" with w = 538 gives 538 * 600 / 400 =
	 * 807. A string that cannot be parsed keeps 200.
	 */
	public int getMyHeight(String widthHeight, int w) {
		int h = 200;
		try {
			String[] wh = widthHeight.split("_");
			h = w * Integer.parseInt(wh[1]) / Integer.parseInt(wh[0]);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return h;
	}

	public static Data getPicListByNet(String url, String type, int page,
			int length, boolean isfirstload) throws Exception {
		Data data = null;
		// For favourites types, the prefix is stripped and the rest is used as the local table to
		// page through.
		if (type.startsWith("AbsFavoritesActivity")) {
			DBHelper db = DBHelper.getDBHelper();
			ArrayList al = db.select(
					type.replace("AbsFavoritesActivity", ""), PicItem.class,
					null, page, length);
			data = new Data();
			data.list = al;
		} else {
			// The offset is page * length; for example, page 2 with length 10 appends
			// "&offset=20&count=10" to url + type.
			String urls = url + type + "&offset=" + page * length + "&count="
					+ length;
			data = getJsonPic(urls, type, isfirstload);
		}
		return data;
	}

	public static Data getJsonPic(String url, String cid, boolean isfirstload)
			throws Exception {
		DBHelper db = DBHelper.getDBHelper();
		List<NameValuePair> param = new ArrayList<NameValuePair>();
		JSONObject jo = new JSONObject(ClientInfo.getinfo(url, param));

		JSONArray json = jo.getJSONArray("list");
		ArrayList<PicItem> al = new ArrayList<PicItem>();
		int count = json.length();
		Data d = new Data();
		// Only a non-empty first load deletes this cid's cached rows, so an empty response leaves
		// the cache as it was.
		if (isfirstload && count > 0) {
			DataSource.delete("listitempic", "cid=?", new String[] { cid });
		}
		for (int i = 0; i < count; i++) {
			PicItem o = new PicItem();
			JSONObject obj = json.getJSONObject(i);
			o.nid = obj.getString("gid");
			// Apostrophes in titles are replaced before the rows go to the database.
			o.title = obj.getString("title").replaceAll("'", "‘");
			o.icon = obj.getString("icon");
			// Builds the width_height string that getMyHeight parses.
			o.other = obj.getString("width") + "_" + obj.getString("height");
			o.cid = cid;
			o.getMark();
			al.add(o);
		}
		d.list = al;
		db.insert(al, "listitempic", PicItem.class);
		return d;
	}

	@Override
	public void onResume() {
		super.onResume();
	}

}
