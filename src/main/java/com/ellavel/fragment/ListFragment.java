/*
 * Each load runs on its own thread and reports through handler, which rebuilds or extends the
 * adapter and shows or hides the footer and the empty text. oldtype names the type on screen;
 * every worker copies it first and drops its result if a tab change has replaced it, so a slow
 * answer never lands in another tab. page counts how far loadmore has gone.
 */
package com.ellavel.fragment;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.ellavel.dao.DataSource;
import com.ellavel.entity.Data;
import com.ellavel.entity.part;
import com.ellavel.view.PullToRefreshListView;
import com.ellavel.yl.R;
import com.ellavel.yl.dao.Transaction;
import com.utils.Urls;
import com.utils.Utils;
import com.utils.cache.DBHelper;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

/**
 * A paged list (layout main_list, or setLayoutResource) with optional tabs from table part_list:
 * cached rows first, then the network's; a head item, load more on the footer, pull to refresh.
 * Handler messages: 1 = data ready (arg1 1 = replace the list), 2 = no more data, 4 = failure.
 */
@SuppressWarnings("unchecked")
public abstract class ListFragment<T> extends Fragment {
	/**
	 * Group key of the tabs in part_list, also passed to the network loader; init must set it
	 * before the view is created, since onCreateView queries by it.
	 */
	public String parttype;
	/**
	 * The type currently shown: the selected tab's part_sa, or parttype when there are no tabs.
	 */
	public String oldtype = "";
	/**
	 * Next page index for loadmore; 0 right after a first load, which loadmore turns into 1.
	 */
	public int page = 0;
	/**
	 * Page size; a page shorter than this means the end was reached and the footer is removed.
	 */
	public int count = 15;
	public Data data;
	public Context context;
	public ListView listview;
	public DataAdapter list_adapter;
	public String base_url = Urls.list_url;
	int layoutRes = R.layout.main_list;
	int notDataRes = R.string.no_data;
	/**
	 * second decides whether tabs are looked up; with second_canscroll the width is split over at
	 * most five tabs, so more than five run past the screen.
	 */
	boolean second = true, second_canscroll;
	View root, footer, footer_pb, head;
	TextView footer_text, loading;
	LinearLayout second_items, move_items;
	View curTab, curMove;

	public class DataAdapter extends BaseAdapter {
		public List<T> datas;

		public DataAdapter(List<T> datas) {
			this.datas = datas;
		}

		public int getCount() {
			return datas.size();
		}

		public Object getItem(int position) {
			return datas.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			return getListItemview(convertView, datas.get(position), position);
		}
	}

	public Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			footer_text.setText(R.string.loading_n);
			footer_pb.setVisibility(View.GONE);
			if (msg.what == 1) {
				if (msg.obj != null) {
					data = (Data) msg.obj;
				}
				// arg1 1 comes from a first-page load or a refresh; the very first data also
				// builds the adapter even when it comes from loadmore.
				if (msg.arg1 == 1 || list_adapter == null) {
					if (head != null) {
						listview.removeHeaderView(head);
					}
					head = data.obj == null ? null : getListHeadview((T) data.obj);
					if (head != null) {
						listview.addHeaderView(head);
					}
					// The rows are copied so that addAll for later pages leaves data.list
					// untouched.
					list_adapter = new DataAdapter(new ArrayList<T>(data.list));
					listview.setAdapter(list_adapter);
				} else {
					list_adapter.datas.addAll(data.list);
					list_adapter.notifyDataSetChanged();
				}
				// Example with count 15: a page of 15 rows keeps the footer, a page of 9 removes
				// it since no more can follow.
				if (data.list.size() >= count) {
					if (listview.getFooterViewsCount() == 0) {
						listview.addFooterView(footer, null, false);
					}
				} else {
					listview.removeFooterView(footer);
				}
			} else {
				// Messages 2 and 4 both end paging; only 4, a network failure, shows a toast.
				listview.removeFooterView(footer);
				if (msg.what == 4) {
					Utils.showToast(R.string.network_error);
				}
			}
			if (list_adapter == null || list_adapter.getCount() == 0) {
				loading.setText(notDataRes);
				loading.setVisibility(View.VISIBLE);
			} else {
				loading.setVisibility(View.GONE);
			}
			if (msg.what == 1) {
				onUpdate();
			}
		}
	};

	public void init(String type) {
		parttype = type;
	}

	public void setLayoutResource(int layoutRes) {
		this.layoutRes = layoutRes;
	}

	public void setNotDataCoast(int stringRes) {
		notDataRes = stringRes;
	}

	public void setSecond(boolean hasSecondTabs) {
		second = hasSecondTabs;
	}

	public void setsecond_Canscroll(boolean canScroll) {
		second_canscroll = canScroll;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		if (root != null) {
			// The view is kept across detach/attach, so the rows, tab and page stay as they were.
			((ViewGroup) root.getParent()).removeView(root);
			return root;
		}
		context = getActivity();
		root = inflater.inflate(layoutRes, container, false);
		listview = (ListView) root.findViewById(R.id.infomationlist);
		footer = inflater.inflate(R.layout.footer, null);
		footer_pb = footer.findViewById(R.id.footer_pb);
		footer_text = (TextView) footer.findViewById(R.id.footer_text);
		footer.findViewById(R.id.info).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				footer_text.setText(R.string.loading);
				footer_pb.setVisibility(View.VISIBLE);
				try {
					loadmore();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		loading = (TextView) root.findViewById(R.id.loading);
		second_items = (LinearLayout) root.findViewById(R.id.second_items);
		move_items = (LinearLayout) root.findViewById(R.id.move_items);
		onfindView(root);
		listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				itemClick((T) parent.getItemAtPosition(position), position);
			}
		});
		((PullToRefreshListView) listview).setOnRefreshListener(new PullToRefreshListView.OnRefreshListener() {
			public void onRefresh() {
				refresh();
			}
		});
		// Up to 100 tabs of this parttype; with setSecond(false) none are read and the list loads
		// at once.
		List<part> parts = second ? DBHelper.getDBHelper().select("part_list", part.class, "part_type=?",
				new String[] { parttype }, 0, 100) : new ArrayList<part>();
		if (parts.isEmpty()) {
			root.findViewById(R.id.second_layout).setVisibility(View.GONE);
			oldtype = parttype;
			load();
		} else {
			int n = parts.size();
			// Example: a 1080-pixel screen with 3 tabs gives 360 each; with 8 tabs and scrolling
			// on, 1080/5 = 216, so the row is 1728 wide.
			int w = getResources().getDisplayMetrics().widthPixels / (second_canscroll ? Math.min(n, 5) : n);
			for (int i = 0; i < n; i++) {
				View tab = addSecondViewItem(parts.get(i), i);
				tab.setTag(parts.get(i).part_sa);
				tab.setOnClickListener(tabClick);
				second_items.addView(tab, new LinearLayout.LayoutParams(w, LinearLayout.LayoutParams.MATCH_PARENT));
				View move = addSecondViewMoveItem(i);
				move.setVisibility(View.INVISIBLE);
				move_items.addView(move, new LinearLayout.LayoutParams(w, LinearLayout.LayoutParams.MATCH_PARENT));
			}
			tabClick.onClick(second_items.getChildAt(0));
		}
		return root;
	}

	View.OnClickListener tabClick = new View.OnClickListener() {
		public void onClick(View v) {
			// Tapping the current tab does nothing, so it does not reload.
			if (v == curTab) {
				return;
			}
			// Tabs and indicators are added in pairs, so the same index finds the tab's indicator.
			View move = move_items.getChildAt(second_items.indexOfChild(v));
			onSecondChange(v, curTab, move);
			if (curMove != null) {
				curMove.setVisibility(View.INVISIBLE);
			}
			move.setVisibility(View.VISIBLE);
			curTab = v;
			curMove = move;
			// Changing oldtype here is what makes workers still running for the previous tab throw
			// their results away.
			oldtype = (String) v.getTag();
			load();
		}
	};

	@Override
	public void onResume() {
		super.onResume();
		if (list_adapter != null) {
			list_adapter.notifyDataSetChanged();
		}
	}

	/** First page of oldtype: cached rows, then the network's. */
	void load() {
		// Paging is reset and the list cleared before the worker starts, so rows of the previous
		// type vanish at once.
		page = 0;
		list_adapter = null;
		listview.setAdapter(null);
		listview.removeFooterView(footer);
		listview.setTag(oldtype);
		loading.setText(R.string.loading);
		loading.setVisibility(View.VISIBLE);
		new Thread() {
			public void run() {
				String old = oldtype;
				try {
					Data d = getDataFromDB(old, 0, count);
					// Cached rows fill the screen early only when there are some; the network load
					// follows either way.
					if (d != null && d.list != null && d.list.size() > 0 && old.equals(oldtype)) {
						handler.obtainMessage(1, 1, 0, d).sendToTarget();
					}
					loadFirst(old);
				} catch (Exception e) {
					fail(e);
				}
			}
		}.start();
	}

	void loadFirst(String old) throws Exception {
		Data d = getDataFromNet(base_url, old, 0, count, true, parttype);
		// A result for a tab no longer shown is dropped, and onDataLoadComplete is not called for
		// it.
		if (!old.equals(oldtype)) {
			return;
		}
		if (d != null && d.list != null && d.list.size() > 0) {
			// page goes back to 0, so loadmore after a refresh asks for page 1 again.
			page = 0;
			handler.obtainMessage(1, 1, 0, d).sendToTarget();
		} else {
			// An empty network answer sends 2, removing the footer but keeping any cached rows
			// already shown.
			handler.sendEmptyMessage(2);
		}
		onDataLoadComplete(d);
	}

	void refresh() {
		new Thread() {
			public void run() {
				try {
					loadFirst(oldtype);
				} catch (Exception e) {
					fail(e);
				}
				// Posted to the UI thread whether or not the load failed, so the pull header
				// always closes.
				handler.post(new Runnable() {
					public void run() {
						((PullToRefreshListView) listview).onRefreshComplete(oldtype);
					}
				});
			}
		}.start();
	}

	void fail(Exception e) {
		e.printStackTrace();
		onDataError(e);
		// A JSONException counts as no more data (2) rather than a network error (4).
		handler.sendEmptyMessage(e instanceof JSONException ? 2 : 4);
	}

	/** Footer click: the next page, from the cache when it holds a full page, else the network. */
	public void loadmore() throws Exception {
		// After a first load page is 0 while page 0 is already on screen, so the next page is 1.
		if (page == 0) {
			page = 1;
		}
		new Thread() {
			public void run() {
				String old = oldtype;
				try {
					Data d = getDataFromDB(old, page, count);
					// Example with count 15: 10 cached rows are taken as a partial page, and the
					// network's page is fetched instead.
					if (d == null || d.list == null || d.list.size() < count) {
						d = getDataFromNet(base_url, old, page, count, false, parttype);
					}
					if (!old.equals(oldtype)) {
						return;
					}
					if (d != null && d.list != null && d.list.size() > 0) {
						handler.obtainMessage(1, d).sendToTarget();
						// page advances only after rows arrived; an empty page sends 2 and leaves
						// page as it was.
						page++;
					} else {
						handler.sendEmptyMessage(2);
					}
					onDataLoadComplete(d);
				} catch (Exception e) {
					fail(e);
				}
			}
		}.start();
	}

	public Data getDataFromDB(String oldtype, int page, int count) throws Exception {
		return DataSource.list_fromDB(oldtype, page, count);
	}

	public Data getDataFromNet(String url, String oldtype, int page, int count, boolean isfirst, String parttype)
			throws Exception {
		// Favourites exist only in the local database, so their network load reads the same table
		// again.
		if (oldtype.startsWith("AbsFavoritesActivity")) {
			return getDataFromDB(oldtype, page, count);
		}
		return Transaction.getJsonData(url, oldtype, page, count, isfirst, parttype);
	}

	/** Called with the root view before the tabs and the first load; subclasses set options here. */
	public void onfindView(View root) {
	}

	public View addSecondViewItem(part p, int position) {
		TextView tv = new TextView(context);
		tv.setText(p.part_name);
		return tv;
	}

	public View addSecondViewMoveItem(int position) {
		return new View(context);
	}

	public void onSecondChange(View current, View oldview, View move) {
	}

	public View getListHeadview(T item) {
		return null;
	}

	public abstract View getListItemview(View convertView, T item, int position);

	/** position is the raw list position (headers included); item is null for header rows. */
	public abstract void itemClick(T item, int position);

	public void onUpdate() {
	}

	public void onDataLoadComplete(Data data) {
	}

	public void onDataError(Exception e) {
	}
}
