/*
 * Shows the comments of one article as a list built on the ListFragment base class. getDataFromNet
 * requests the commentlist API for the article id in mId, one page at a time. getJsonStringAbreast
 * parses the JSON reply into Items, and getListItemview binds each one to a row. newInstance sets
 * the article id, and it is saved to the instance state bundle so a recreated fragment can restore
 * it. After each update, the registered OnReflashTotal, if any, receives the loaded Data, whose
 * date field carries the reply's totals value.
 */
package com.ellavel.yl.fragment;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ellavel.dao.JsonDao;
import com.ellavel.entity.Data;
import com.ellavel.entity.Items;
import com.ellavel.fragment.ListFragment;
import com.ellavel.yl.R;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 文章评论列表
 * 
 */
public class ArticleCommentListFragment extends ListFragment<Items> {
	Drawable defaultimage;
	View listhead;

	private OnReflashTotal mOnReflashTotal;

	public void setOnReflashTotal(OnReflashTotal reflash) {
		mOnReflashTotal = reflash;
	}

	public OnReflashTotal getOnReflashTotal() {
		return mOnReflashTotal;
	}

	/**
	 * Bundle key under which mId is saved in onSaveInstanceState and read back in onCreateView.
	 */
	private static final String KEY_CONTENT = "ArticleCommentListFragment:mId";
	/** The article whose comments this instance requests. */
	private String mId;

	/**
	 * Stores the id both in mId, which the request URL uses, and through the inherited init call.
	 */
	public static ArticleCommentListFragment newInstance(String type) {
		ArticleCommentListFragment tf = new ArticleCommentListFragment();
		tf.mId = type;
		tf.init(type);
		return tf;
	}

	/**
	 * Callback for the hosting screen; the Data it receives has the comment total in its date
	 * field, or "" when the reply had none.
	 */
	public interface OnReflashTotal {
		public void onReflash(Data totals);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		outState.putString(KEY_CONTENT, mId);
		super.onSaveInstanceState(outState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater,
			ViewGroup containers, Bundle savedInstanceState) {
		setLayoutResource(R.layout.comments_list);
		// Restores the id only when this instance has none, so a live value is never overwritten.
		if (mId == null && savedInstanceState != null
				&& savedInstanceState.containsKey(KEY_CONTENT)) {
			mId = savedInstanceState.getString(KEY_CONTENT);
		}
		return super.onCreateView(inflater, containers, savedInstanceState);
	}

	@Override
	public void onUpdate() {
		// The base update runs first, so the listener sees the data it has just set; with no
		// listener registered, nothing else happens.
		super.onUpdate();
		if (mOnReflashTotal != null) {
			mOnReflashTotal.onReflash(data);
		}
	}

	@Override
	public void onfindView(View view) {
		getResources();
		setSecond(false);
		setNotDataCoast(R.string.no_data_comments);
	}

	@Override
	public void itemClick(Items item, int position) {
	}

	@Override
	public Data getDataFromNet(String Url, String oldtype, int page, int count,
			boolean isfirst, String parttype) throws Exception {
		// The offset is the page number times the page size, so page 2 with count 10 requests
		// offset=20&count=10.
		return getJsonStringAbreast(getResources().getString(R.string.main_url)
				+ "/api_v2.php?action=commentlist" + "&id=" + mId + "&offset="
				+ (page * count) + "&count=" + count);
	}

	/**
	 * Blocks on JsonDao for the reply. A missing "list" array, or an entry without name, content
	 * or adddate, throws a JSONException to the caller.
	 */
	public static Data getJsonStringAbreast(String url) throws Exception {
		Data d = new Data();
		JSONObject list = new JSONObject(JsonDao.getInfo(url));
		JSONArray json = list.getJSONArray("list");
		String how = "";
		// The totals field is optional; if it is absent, the exception is swallowed and the total
		// stays "".
		try{
			how = list.getString("totals");
		}catch(Exception e){
		}
		ArrayList<Items> al = new ArrayList<Items>();
		int count = json.length();
		// Maps name to title, content to des and adddate to other; getListItemview reads the
		// fields with these meanings.
		for (int i = 0; i < count; i++) {
			JSONObject obj = json.getJSONObject(i);
			Items o = new Items();
			o.title = obj.getString("name");
			o.des = obj.getString("content");
			o.other = obj.getString("adddate");
			al.add(o);
		}
		d.list = al;
		d.date = how;
		return d;
	}

	@Override
	public Data getDataFromDB(String oldtype, int page, int count)
			throws Exception {
		// No local source: this list is only ever loaded over the network.
		return null;
	}

	@Override
	public View getListHeadview(Items item) {
		return null;
	}

	@Override
	public View getListItemview(View itemView, Items item, int position) {		
		// Inflates a row only when no recycled view is passed in; a recycled row is rebound in
		// place.
		if (itemView == null) {
			itemView = LayoutInflater.from(getActivity()).inflate(R.layout.article_comment_items, null);
		}
		TextView title = (TextView) itemView.findViewById(R.id.article_comment_title);
		TextView content = (TextView) itemView.findViewById(R.id.article_comment_des);
		TextView time = (TextView) itemView.findViewById(R.id.article_comment_time);
		String des = item.des;
		// A JSON null can reach here as the literal text "null", so it is shown as an empty body
		// instead.
		if (des == null || "null".equals(des)) {
			des = "";
		}
		content.setText(des);
		title.setText(item.title);
		// The add date is wrapped in full-width parentheses and followed by "说:" ("said:"), so the
		// row reads as name (date) said: content.
		time.setText("（" + item.other + "）说:");
		return itemView;
	}

}
