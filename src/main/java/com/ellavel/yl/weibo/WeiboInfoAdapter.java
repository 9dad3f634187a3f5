/*
 * Binds each WeiboContent comment to a reused list row showing name, relative time and text; each
 * row's TextViews are kept in a ViewHolder tag.
 */
package com.ellavel.yl.weibo;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.ellavel.weibo.AbsWeiboCommentListAdapter;
import com.ellavel.weibo.WeiboContent;
import com.ellavel.yl.R;
import com.ellavel.yl.utils.StringUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class WeiboInfoAdapter extends AbsWeiboCommentListAdapter {

	public WeiboInfoAdapter(Activity context, List<WeiboContent> list) {
		super(context, list);
	}

	@Override
	public View getnoView(int position, View convertView) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.wb_comment_items, null);
			holder = new ViewHolder();
			holder.user_name = (TextView) convertView
					.findViewById(R.id.wb_commenter_name);
			holder.create_time = (TextView) convertView
					.findViewById(R.id.wb_comment_time);
			holder.text = (TextView) convertView.findViewById(R.id.wb_comment);

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		WeiboContent content = list.get(position);
		if (content != null) {

			holder.user_name.setText(content.getUname());
			SimpleDateFormat formatter = new SimpleDateFormat(
					"yyyy-MM-dd HH:mm:ss");
			// getDate holds milliseconds as text, e.g. "1300000000000"; format accepts the Long as
			// epoch milliseconds.
			Long t = new Long(content.getDate());
			String time = formatter.format(t);
			// Formatting and then parsing drops the milliseconds. timeStatus then gives "刚刚",
			// minutes, hours or the full date.
			try {
				Date date = formatter.parse(time);
				String status = StringUtils.timeStatus(date);
				holder.create_time.setText(status);
			} catch (ParseException e) {
				e.printStackTrace();
			}
			holder.text.setText(content.getContent());
		}

		return convertView;
	}

	class ViewHolder {
		TextView user_name;
		TextView create_time;
		TextView text;
	}

}
