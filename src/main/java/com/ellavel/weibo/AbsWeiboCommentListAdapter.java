/*
 * Adapter over a list of WeiboContent comments. getView delegates to getnoView, so a subclass that
 * overrides getnoView controls every row. The default row shows the commenter name, the time and
 * the text, and reuses the recycled view when there is one.
 */
package com.ellavel.weibo;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.ellavel.yl.R;

import java.util.List;

/**
 * Comment rows of a weibo post; subclasses may replace getnoView.
 */
public abstract class AbsWeiboCommentListAdapter extends BaseAdapter {
	protected LayoutInflater inflater;
	protected List<WeiboContent> list;

	public AbsWeiboCommentListAdapter(Activity context, List<WeiboContent> list) {
		inflater = LayoutInflater.from(context);
		// The list is held by reference, so the owner appends to it and calls notifyDataSetChanged
		// to refresh the rows.
		this.list = list;
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		return getnoView(position, convertView);
	}

	public View getnoView(int position, View convertView) {
		if (convertView == null) {
			// A layout is inflated only when there is no recycled row to reuse.
			convertView = inflater.inflate(R.layout.wb_comment_items, null);
		}
		WeiboContent c = list.get(position);
		((TextView) convertView.findViewById(R.id.wb_commenter_name)).setText(c.getUname());
		((TextView) convertView.findViewById(R.id.wb_comment_time)).setText(
				android.text.format.DateFormat.format("MM-dd kk:mm", Long.parseLong(c.getDate())));
		((TextView) convertView.findViewById(R.id.wb_comment)).setText(c.getContent());
		return convertView;
	}
}
