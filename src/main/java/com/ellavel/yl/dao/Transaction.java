/*
 * Fetches post lists and comments from a JSON HTTP API through ClientInfo.getinfo and caches post
 * lists in the local database. Paged overloads turn a page number into an offset query and
 * delegate to URL-based parsers, which read each reply's "list" array into Listitem or Comment
 * objects. Any missing or mistyped field makes org.json throw, and every method passes exceptions
 * to its caller.
 */
package com.ellavel.yl.dao;

import android.util.Log;

import com.ellavel.dao.ClientInfo;
import com.ellavel.dao.DataSource;
import com.ellavel.entity.Data;
import com.ellavel.entity.Listitem;
import com.ellavel.yl.entity.Comment;
import com.utils.cache.DBHelper;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

public class Transaction {
	/**
	 * Each base URL ends with an open query parameter, so callers append a value such as a type or
	 * id directly.
	 */
	public static final String top_list = "http://cms.example/api_v2.php?action=talk_what&type=2&sa=";
	public static final String top_down = "http://cms.example/api_v2.php?action=top.comment&cid=";
	public static final String top_comment_list = "http://cms.example/api_v2.php?action=commentlist&id=";//评论列表
	
	/**
	 * The offset is page times length, e.g. page 2 with length 20 gives offset=40&count=20.
	 * oldtype is appended to listUrl and also becomes the cid used to cache the rows.
	 */
	public static Data getJsonData(String listUrl, String oldtype, int page, int length, boolean isfirstload,String p_type) throws Exception{
		return getJsonData(listUrl + oldtype + "&offset=" + page * length + "&count=" + length, oldtype,
				isfirstload);
	}
	
	/**
	 * All items are parsed before the database is touched, so a missing field throws with the
	 * cache unchanged.
	 */
	public static Data getJsonData(String url, String cid, boolean isfirstload) throws Exception{
		DBHelper db = DBHelper.getDBHelper();
		JSONArray json = new JSONObject(getInfo(url)).getJSONArray("list");

		Data d = new Data();
		ArrayList<Listitem> al = new ArrayList<Listitem>();
		int count = json.length();

		for (int i = 0; i < count; i++) {
			Listitem o = new Listitem();
			JSONObject obj = json.getJSONObject(i);
			o.cid = cid;
			o.nid = obj.getString("id");
			// Straight apostrophes in title and content are replaced with a curly quote, so stored
			// text never contains one.
			o.title = obj.getString("title").replaceAll("'", "‘");
			o.des = obj.getString("content").replaceAll("'", "‘");
			o.other = obj.getString("img");
			o.icon = obj.getString("thumb");
			// list_type holds the server's "count" field, which OldPostAdapter shows in the
			// old_total view.
			o.list_type = obj.getString("count");
			o.getMark();
			al.add(o);
		}
		  // Old rows for this cid are cleared only on first load and only when the server returned
		  // items that all parsed, so an empty or broken reply keeps the cache.
		  if(isfirstload&&count>0){
			  DataSource.delete("listitemhead", "cid=?",new String[]{cid});
			  DataSource.delete("listitemarticle", "cid=?", new String[]{cid});
			  }
		d.list = al;
		// Rows are inserted on every load, so later pages add to the same table. The first-load
		// delete must run before this insert or it would erase the rows just fetched.
		db.insert(al, "listitemarticle", Listitem.class);
		return d;
	}
	
	/**
	 * Sends an empty parameter list and returns the raw response text.
	 */
	public static String getInfo(String url) throws Exception {
		List<NameValuePair> param = new ArrayList<NameValuePair>();
		return ClientInfo.getinfo(url, param);
	}
	
	public static List getComments(String type, String id, int page, int count) throws Exception {
		// Same paging rule as the list fetch, e.g. page 0 with count 10 gives offset=0&count=10;
		// type is passed as ordertype.
		return getComments(top_comment_list + id + "&offset=" + (page * count) + "&count=" + count + "&ordertype=" + type);
	}
	
	public static ArrayList getComments(String url) throws Exception {
		List<NameValuePair> param = new ArrayList<NameValuePair>();
		JSONArray array = new JSONObject(ClientInfo.getinfo(url, param)).getJSONArray("list");
		ArrayList<Comment> comments = new ArrayList<Comment>();
		int count = array.length();
		for (int i = 0; i < count; ++i) {
			Comment comment = new Comment();
			JSONObject temp = array.getJSONObject(i);
			comment.mUid = temp.getString("uid");
			comment.mName = temp.getString("name").replaceAll("'", "‘");
			comment.mContent = temp.getString("content").replaceAll("'", "‘");
			comment.mTime = temp.getString("adddate");
			comment.mUpTimes = temp.getInt("up_times");
			// up_times and down_times must be numeric, or getInt throws and no comments are
			// returned.
			comment.mDownTimes = temp.getInt("down_times");
			comments.add(comment);
		}
		
		return comments;
	}
	
	public static String getCommentCount(String id) throws Exception {
		List<NameValuePair> param = new ArrayList<NameValuePair>();
		// The raw response is logged, and its "count" field is returned as a string.
		String response = ClientInfo.getinfo("http://cms.example/api_v2.php?action=commentcount&id=" + id, param);
		Log.e("Comment conent", "Comment count: " + response);
		
		return new JSONObject(response).getString("count");
	}
}
