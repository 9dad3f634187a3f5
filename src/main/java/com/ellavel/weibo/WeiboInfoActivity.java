/*
 * Base for a weibo post screen with paged comments. onCreate reads the account name and the stored
 * user id, then calls the init and fillData hooks, which the subclass uses to build the header and
 * adapter and request the first page. Worker threads deliver comment pages to handler: what=10000
 * appends a page and either removes the footer after a short page or restores it, and what=4
 * toasts a network error.
 */
package com.ellavel.weibo;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ellavel.app.ShareApplication;
import com.ellavel.yl.R;
import com.utils.Utils;
import com.utils.cache.PerfHelper;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * A weibo post with its comments (layout wb_content). onCreate runs init() (the subclass builds
 * the header and adapter) and then fillData(); comment pages arrive as handler what=10000, a
 * failed one as what=4.
 */
public class WeiboInfoActivity extends Activity {
	public View list_footer;
	public ProgressBar footer_pb;
	public TextView footer_text;
	public View footer_info;
	public WeiboItemInfor weiboinfo;
	public String time;
	public DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm");
	public TextView wb_time;
	public String pc_path;
	public View wb_no_pc;
	public ListView listview;
	public View header;
	public ImageView user_img;
	public TextView user_name;
	public TextView wb_text;
	public WeiboImageDownView imageView;
	public LinearLayout retweet;
	public TextView wb_status;
	public TextView zf_username;
	public WeiboImageDownView r_imgview;
	public TextView source;
	public TextView zhuanfa_count;
	public TextView pinglun_count;
	public AbsWeiboCommentListAdapter commentListAdapter;
	public List<WeiboContent> list = new ArrayList<WeiboContent>();
	public String sname;
	public String uid;

	/**
	 * Created during field initialization on the UI thread, so messages sent from worker threads
	 * are handled on the UI thread.
	 */
	public Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 10000) {
				List page = (List) msg.obj;
				// Pages are appended in the order they arrive, onto the same list the adapter
				// holds.
				list.addAll(page);
				commentListAdapter.notifyDataSetChanged();
				// A full page (15) may have more behind it; a short one is the last.
				if (page.size() < 15) {
					listview.removeFooterView(list_footer);
				} else {
					addProgressBar();
				}
			} else if (msg.what == 4) {
				// A failed page keeps the list; the footer goes back to idle to retry it.
				Utils.showToast(R.string.network_error);
				// With no comments yet the footer is left as it is.
				if (list.size() > 0) addProgressBar();
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.wb_content);
		sname = getIntent().getStringExtra("sname");
		uid = PerfHelper.getStringData("set_user");
		// Found before init() so the subclass's hooks can use it.
		wb_no_pc = findViewById(R.id.wb_no_pc);
		init();
		fillData();
	}

	/** Hook: reads the post and builds header, footer and adapter. */
	public void init() {
	}

	/** Hook: finds the views of the header. */
	public void onFindView() {
	}

	/** Hook: shows the post and asks for the first page of comments. */
	public void fillData() {
	}

	/** The author row above the list. */
	public void fillTitle() {
		user_name.setText(weiboinfo.getName());
		ShareApplication.mImageWorker.loadImage(weiboinfo.getProfile_image_url(), user_img);
	}

	/** Hook: puts the load-more footer under the comments. */
	public void addProgressBar() {
	}

	public void btn_click(View v) {
		if (v.getId() == R.id.wb_back) {
			finish();
		}
	}

	/**
	 * Loads the picture into iv and shows owner only for a non-empty url; with a null or empty url
	 * nothing changes, so owner keeps whatever visibility it had.
	 */
	public void downImg(ImageView iv, WeiboImageDownView owner, String url, String tag) {
		if (!"".equals(url) && url != null) {
			ShareApplication.mImageWorker.loadImage(url, iv);
			owner.setVisibility(View.VISIBLE);
		}
	}
}
