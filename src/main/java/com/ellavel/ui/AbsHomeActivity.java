/*
 * onCreate wires one click listener to both views, then a worker thread downloads and parses the
 * home list and posts two adapters back through handler. The listener reads the list from the
 * adapter of whichever view was clicked, so each click gets the index within its own half. Before
 * the answer arrives both views are empty.
 */
package com.ellavel.ui;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.ellavel.app.ShareApplication;
import com.ellavel.dao.ClientInfo;
import com.ellavel.entity.Listitem;
import com.ellavel.yl.R;
import com.utils.Urls;
import com.utils.Utils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Home screen base: layout home. The home list (R.string.home) is split into pictures
 * (sugfrom 1, shown in top_Gallery) and articles (home_content); a tap passes the item, its index
 * and its own list to itemClick.
 */
public abstract class AbsHomeActivity extends Activity {
	/**
	 * Created with the activity on the UI thread, so runnables posted to it run there.
	 */
	Handler handler = new Handler();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.home);
		final Gallery gallery = (Gallery) findViewById(R.id.top_Gallery);
		final ListView list = (ListView) findViewById(R.id.home_content);
		AdapterView.OnItemClickListener click = new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View v, int pos, long id) {
				// Example: tapping the second gallery picture gives pos 1 and the pics list, never
				// an index into the combined answer.
				ArrayList<Listitem> items = ((HomeAdapter) parent.getAdapter()).items;
				itemClick(items.get(pos), pos, items);
			}
		};
		gallery.setOnItemClickListener(click);
		list.setOnItemClickListener(click);
		new Thread() {
			public void run() {
				try {
					// Any missing key, whether list or a field of an entry, throws JSONException
					// and drops the whole answer with a network-error toast.
					JSONArray json = new JSONObject(ClientInfo.getinfo(getString(R.string.home), null)).getJSONArray("list");
					final ArrayList<Listitem> pics = new ArrayList<Listitem>();
					final ArrayList<Listitem> arts = new ArrayList<Listitem>();
					for (int i = 0; i < json.length(); i++) {
						JSONObject o = json.getJSONObject(i);
						Listitem li = new Listitem();
						li.nid = o.getString("id");
						li.title = o.getString("title");
						li.icon = o.getString("icon");
						li.des = o.getString("des");
						// Entries with sugfrom 1 go to the gallery and all others to the list,
						// each in answer order.
						li.sugfrom = o.getInt("sugfrom");
						// n_mark is set from nid, as the read-mark lookup expects.
						li.getMark();
						(li.sugfrom == 1 ? pics : arts).add(li);
					}
					// Adapters are set on the UI thread; the worker does not touch the two lists
					// after this.
					handler.post(new Runnable() {
						public void run() {
							gallery.setAdapter(new HomeAdapter(pics, R.layout.home_gallery));
							list.setAdapter(new HomeAdapter(arts, R.layout.home_item));
						}
					});
				} catch (Exception e) {
					e.printStackTrace();
					Utils.showToast(R.string.network_error);
				}
			}
		}.start();
	}

	class HomeAdapter extends BaseAdapter {
		ArrayList<Listitem> items;
		int layout;

		HomeAdapter(ArrayList<Listitem> items, int layout) {
			this.items = items;
			this.layout = layout;
		}

		public int getCount() {
			return items.size();
		}

		public Object getItem(int position) {
			return items.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View v, ViewGroup parent) {
			// Recycled views keep their layout, so only the texts and the image are set again.
			if (v == null) {
				v = LayoutInflater.from(AbsHomeActivity.this).inflate(layout, parent, false);
			}
			Listitem li = items.get(position);
			((TextView) v.findViewById(R.id.head_item_title)).setText(li.title);
			TextView des = (TextView) v.findViewById(R.id.home_item_des);
			// Layouts without a home_item_des view skip the description.
			if (des != null) {
				des.setText(li.des);
			}
			// icon is relative, so it is joined to Urls.main and loaded through the shared
			// ImageWorker.
			ShareApplication.mImageWorker.loadImage(Urls.main + li.icon, (ImageView) v.findViewById(R.id.home_item_image));
			return v;
		}
	}

	/** Tile click (main_part1..4, XML onClick). */
	public abstract void dothings(View v);

	/** li.sugfrom 0 = article, 1 = picture; current_items is an ArrayList. */
	public abstract void itemClick(Listitem li, int current_index, List current_items);
}
