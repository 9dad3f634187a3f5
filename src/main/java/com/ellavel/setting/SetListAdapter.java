/*
 * Renders each row from its array by index: [0] icon resource, [1] title, [5] background resource,
 * while [4] decides the click. The constructor registers the adapter as the list's click listener,
 * but the caller still has to set it as the adapter.
 */
package com.ellavel.setting;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.ellavel.app.ShareApplication;
import com.ellavel.dao.DataSource;
import com.ellavel.yl.R;
import com.utils.Utils;

/**
 * Settings rows {icon, title, 0, "0", target class or "0", row background}. A click opens the
 * row's class; the row whose class is "0" clears the image cache and the cached lists.
 */
public class SetListAdapter extends BaseAdapter implements AdapterView.OnItemClickListener {
	Context context;
	Object[][] data;

	public SetListAdapter(Context context, Object[][] data, ListView lv) {
		this.context = context;
		this.data = data;
		lv.setOnItemClickListener(this);
	}

	@Override
	public int getCount() {
		return data.length;
	}

	@Override
	public Object getItem(int position) {
		return data[position];
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Rows are recycled, so every field is set again below, including the background.
		if (convertView == null)
			convertView = LayoutInflater.from(context).inflate(R.layout.set_main_list_item, null);
		Object[] row = data[position];
		// The casts expect [5] and [0] to be Integer resource ids and [1] a String; any other type
		// throws ClassCastException.
		convertView.setBackgroundResource((Integer) row[5]);
		((ImageView) convertView.findViewById(R.id.set_list_item_logo)).setImageResource((Integer) row[0]);
		((TextView) convertView.findViewById(R.id.setting_txt_size)).setText((String) row[1]);
		return convertView;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Object target = data[position][4];
		// Any value that is not a Class, not only "0", falls through to clearing the caches.
		if (target instanceof Class) {
			context.startActivity(new Intent(context, (Class<?>) target));
			return;
		}
		ShareApplication.mImageWorker.mImageCache.clearCaches();
		// Only the cached list tables are emptied; the favourites and the read marks are kept.
		for (String table : new String[] { "listitemarticle", "listitemhead", "listitempic" })
			DataSource.delete(table, null, null);
		Utils.showToast(R.string.clear_cache_complete);
	}
}
