/*
 * Turns JSON answers into model objects and formats post dates for display. getJsonString_weibo
 * reads a "statuses" array and builds one WeiboItemInfor per entry, plus a nested one when
 * retweeted_status parses. weibo_get_commentlist_m builds request parameters, fetches comments on
 * a new thread and hands the WeiboContent list back through the caller's Handler. The static
 * formatters are shared by every caller of the class: sdf parses created_at text, while df and df2
 * serve buildDate.
 */
package com.ellavel.yl.weibo;

import android.os.Handler;
import android.os.Message;

import com.ellavel.weibo.WeiboContent;
import com.ellavel.weibo.WeiboItemInfor;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 获取数据
 * 
 */
public class WeiboDao extends com.ellavel.weibo.WeiboDao {

	/**
	 * 解析新浪微博信息
	 * @param url
	 */
	public static ArrayList getJsonString_weibo(String url) throws Exception {
		// getInfo_weibo is inherited; a missing "statuses" key or invalid JSON throws out of this
		// method, so the caller gets an exception rather than an empty list.
		JSONArray json = new JSONObject(getInfo_weibo(url)).getJSONArray("statuses");
		ArrayList al = new ArrayList();
		int count = json.length();
		for (int i = 0; i < count; i++) {
			WeiboItemInfor o = new WeiboItemInfor();
			JSONObject obj = json.getJSONObject(i);
			o.setCreated_at(sdf.parse(obj.getString("created_at")));
			o.setCreated_str(obj.getString("timestamp"));
			o.setcCount(obj.getString("comments_count"));

			JSONObject user = obj.getJSONObject("user");
			// The "/120" suffix is appended only to the poster's avatar; the retweeted author's
			// avatar is kept as sent.
			o.setProfile_image_url(user.getString("profile_image_url") + "/120");
			o.setName(user.getString("name"));
			o.setUserID(user.getString("id"));

			o.setId(obj.getString("id"));
			o.setSource(obj.getString("source"));
			o.setText(obj.getString("text"));
			o.setrCount(obj.getString("reposts_count"));
			// Picture keys are optional. getString throws on an absent key and the empty catch
			// stops there, so a status with bmiddle_pic but no thumbnail_pic keeps only
			// bmiddle_pic.
			try {
				o.setBmiddle_pic(obj.getString("bmiddle_pic"));
				o.setThumbnail_pic(obj.getString("thumbnail_pic"));
				o.setOriginal_pic(obj.getString("original_pic"));
			} catch (Exception e) {
			}

			// With no retweeted_status, or one that fails to parse, getRetweeted stays null, which
			// WeiboInfoActivity.fillHeader checks. setRetweeted runs last, so a half-parsed
			// retweet is never attached.
			try {
				JSONObject re = obj.getJSONObject("retweeted_status");
				WeiboItemInfor ro = new WeiboItemInfor();
				ro.setCreated_at(sdf.parse(re.getString("created_at")));
				ro.setcCount(re.getString("comments_count"));
				JSONObject user1 = re.getJSONObject("user");
				ro.setProfile_image_url(user1.getString("profile_image_url"));
				ro.setName(user1.getString("name"));
				ro.setUserID(user1.getString("id"));

				ro.setId(re.getString("id"));
				ro.setSource(re.getString("source"));
				ro.setText(re.getString("text"));
				ro.setrCount(re.getString("reposts_count"));

				try {
					ro.setBmiddle_pic(re.getString("bmiddle_pic"));
					ro.setThumbnail_pic(re.getString("thumbnail_pic"));
					ro.setOriginal_pic(re.getString("original_pic"));
				} catch (Exception e) {
				}
				o.setRetweeted(ro);
				o.setRetweetedID(ro.getId());
			} catch (Exception e) {
			}
			al.add(o);
		}
		return al;
	}

	/**
	 * Locale.US lets the English day and month names in created_at parse whatever the device
	 * locale is.
	 */
	static SimpleDateFormat sdf = new SimpleDateFormat(
			"EEE MMM dd HH:mm:ss Z yyyy", Locale.US);
	static SimpleDateFormat sdf1 = new SimpleDateFormat("yyyy-MM-dd HH:mm");
	static SimpleDateFormat df = new SimpleDateFormat("MM月dd日  HH:mm");
	static SimpleDateFormat df2 = new SimpleDateFormat("HH:mm");

	/**
	 * Compares the year, month and day of date1 with now. The same day gives "今天  " plus HH:mm;
	 * any other day gives month, day and time without the year; null gives an empty string.
	 */
	public static String buildDate(Date date1) {
		Date date = new Date();
		String str = "";
		if (date1 != null) {
			if (date.getYear() == date1.getYear()
					&& date.getMonth() == date1.getMonth()
					&& date.getDate() == date1.getDate()) {
				str = "今天  " + df2.format(date1);
			} else {
				str = df.format(date1);
			}
		}
		return str;
	}

	/**
	 * 获取评论列表，结果通过handler以what=10000发送，失败时what=4
	 */
	public static void weibo_get_commentlist_m(final String sname,
			final String sid, final String pagetime, final String twitterid,
			String pageflag, final Handler handler) {
		final List<NameValuePair> param = new ArrayList<NameValuePair>();
		// The sname parameter carries the constant "qq" rather than the sname argument, and reqnum
		// fixes the page size at 15.
		param.add(new BasicNameValuePair("sname", "qq"));
		param.add(new BasicNameValuePair("sid", sid));
		param.add(new BasicNameValuePair("reqnum", "15"));
		// Appending "" turns a null argument into the text "null"; fillData passes empty strings
		// for the first page.
		param.add(new BasicNameValuePair("pagetime", pagetime + ""));
		param.add(new BasicNameValuePair("twitterid", twitterid + ""));
		param.add(new BasicNameValuePair("pageflag", pageflag + ""));
		param.add(new BasicNameValuePair("action", "comments"));
		// Only the worker thread fills this list, and it is handed over whole in msg.obj.
		final ArrayList al = new ArrayList();
		new Thread() {
			public void run() {
				try {
					String str = getinfo(
							"http://push.cms.example/wb/api_v2.php",
							param);

					JSONArray json = new JSONObject(str).getJSONObject("data")
							.getJSONArray("info");
					int count = json.length();
					for (int i = 0; i < count; i++) {
						JSONObject obj = json.getJSONObject(i);
						WeiboContent o = new WeiboContent();
						o.wid = obj.getString("id");
						o.content = obj.getString("text");
						// Appending "000" turns the seconds timestamp into a millisecond string,
						// e.g. "1300000000" becomes "1300000000000", which WeiboInfoAdapter parses
						// as a long. date_str keeps the raw seconds for the next-page request.
						o.date = obj.getString("timestamp") + "000";
						System.out.println("当前时间2:" + obj.getString("timestamp"));
						o.username = obj.getString("nick");
						o.head_url = obj.getString("head");
						o.date_str = obj.getString("timestamp");
						al.add(o);
					}
				} catch (Exception e) {
					e.printStackTrace();
					// A failed or broken answer sends 4 and no list, so it is not taken for a
					// short last page.
					handler.sendEmptyMessage(4);
					return;
				}

				// Reached only when the whole answer parsed; an empty info array still sends
				// what=10000 with an empty list.
				Message msg = new Message();
				msg.obj = al;
				msg.what = 10000;
				handler.sendMessage(msg);
			}
		}.start();
	}
}
