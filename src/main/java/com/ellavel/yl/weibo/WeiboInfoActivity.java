/*
 * Shows one status as a list header (text, pictures, retweet, source and counts) above a paged
 * list of comments, and handles the forward button. The status arrives as a serializable extra.
 * init inflates the header and footer, wires the views and sets the adapter, and it must run
 * before fillHeader and addProgressBar, which use the views it stores. fillData fills the header
 * and requests the first comment page; replies reach the inherited handler, while addProgressBar
 * adds a footer that loads later pages. Fields such as list, handler, sname, uid and df come from
 * the base activity.
 */
package com.ellavel.yl.weibo;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ellavel.weibo.WeiboBangdingActivity;
import com.ellavel.weibo.WeiboImageDownView;
import com.ellavel.weibo.WeiboItemInfor;
import com.ellavel.weibo.WeiboUserInfor;
import com.ellavel.yl.R;
import com.ellavel.yl.utils.StringUtils;
import com.utils.FinalVariable;
import com.utils.Utils;
import com.utils.cache.DBHelper;

public class WeiboInfoActivity extends com.ellavel.weibo.WeiboInfoActivity {

	/**
	 * Base address of the binding page; btn_click appends uid and sname before opening
	 * WeiboBangdingActivity with it.
	 */
	static String bind = "http://push.cms.example/wb/bind_v2.php?pid="
			+ FinalVariable.pid + "&cid=3";

	/**
	 * Header containers for the status's own picture and the retweeted picture; fillHeader hides
	 * them when there is no thumbnail.
	 */
	View have_img_me;
	View have_img_zf;

	public void init() {
		list_footer = LayoutInflater.from(this).inflate(R.layout.footer, null);
		footer_pb = (ProgressBar) list_footer.findViewById(R.id.footer_pb);
		footer_text = (TextView) list_footer.findViewById(R.id.footer_text);
		footer_info = list_footer.findViewById(R.id.info);
		Bundle bundle = getIntent().getExtras();

		if (bundle != null) {
			// init needs the "weoboInfo" extra, or a weiboinfo already set, because the next line
			// reads its creation date.
			weiboinfo = (WeiboItemInfor) bundle.getSerializable("weoboInfo");
		}
		time = df.format(weiboinfo.getCreated_at());
		wb_time = (TextView) findViewById(R.id.wb_time);
		wb_time.setText(time);

		pc_path = weiboinfo.getThumbnail_pic();
		if (pc_path == null) {
			wb_no_pc.setVisibility(View.GONE);
		}
		listview = (ListView) findViewById(R.id.wb_content_list);

		header = LayoutInflater.from(this).inflate(R.layout.wb_list_header,
				null);
		user_img = (ImageView) findViewById(R.id.wb_user_img);
		user_name = (TextView) findViewById(R.id.wb_user_name);
		wb_text = (TextView) header.findViewById(R.id.wb_text);
		imageView = (WeiboImageDownView) header.findViewById(R.id.myimageview);
		retweet = (LinearLayout) header.findViewById(R.id.wv_retweeted);
		wb_status = (TextView) header.findViewById(R.id.wb_status);
		zf_username = (TextView) header.findViewById(R.id.zf_username);
		r_imgview = (WeiboImageDownView) header.findViewById(R.id.wb_img);
		source = (TextView) header.findViewById(R.id.wb_source);
		zhuanfa_count = (TextView) header.findViewById(R.id.wb_zhuanfa_count);
		pinglun_count = (TextView) header.findViewById(R.id.wb_pinglun_count);
		// The header is added before setAdapter below, which ListView requires for header views on
		// older Android versions.
		listview.addHeaderView(header);
		commentListAdapter = new WeiboInfoAdapter(WeiboInfoActivity.this, list);

		onFindView();
		listview.setAdapter(commentListAdapter);
	}

	@Override
	public void onFindView() {
		// Builds the adapter that init then sets on the list, replacing the one init built just
		// before calling this; both wrap the same list.
		commentListAdapter = new WeiboInfoAdapter(WeiboInfoActivity.this, list);
		have_img_me = header.findViewById(R.id.myimageview_view);
		have_img_zf = header.findViewById(R.id.wb_img_view);
	}

	public void fillListViewFromSina(String pagetime, String twitterid,
			String pageflag) {
		try {
			// Only starts a background thread and returns. Results arrive later on handler as
			// what=10000 with a WeiboContent list, or what=4 on failure.
			WeiboDao.weibo_get_commentlist_m(sname, weiboinfo.getId(),
					pagetime, twitterid, pageflag, handler);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	public void btn_click(View v) {
		if (v.getId() == R.id.wb_zhuanfa) {
			// Forwarding needs the stored mark to be the text "true"; any other value shows a
			// toast and opens the binding page.
			if (getmark(sname).equals("true")) {
				String content = "";
				// When getzmark is true, the forward text is "//@" followed by the status text;
				// otherwise it starts empty.
				if (weiboinfo.getzmark()) {
					content = "//@" + weiboinfo.getText();
				}
				Intent intent = new Intent(WeiboInfoActivity.this,
						WeiboShareActivity.class);
				intent.putExtra("sid", weiboinfo.getId());
				intent.putExtra("sname", sname);
				intent.putExtra("content", content);
				startActivity(intent);

			} else {
				Utils.showToast("微博未绑定");
				Intent intent = new Intent();
				intent.putExtra("m_mainurl", bind + "&uid=" + uid + "&sname="
						+ sname);
				intent.putExtra("sname", sname);
				intent.setClass(WeiboInfoActivity.this,
						WeiboBangdingActivity.class);
				startActivity(intent);
			}
		} else {
			// Every other button is left to the base activity.
			super.btn_click(v);
		}
	}

	public String getmark(String sname) {
		WeiboUserInfor wi = DBHelper.getDBHelper().select_one(sname);
		return wi.mark;
	}

	public void fillData() {

		fillTitle();
		fillHeader();
		// Clears old comments, then requests with empty pagetime, twitterid and pageflag, so a
		// refresh starts from the first page.
		if (list != null) {
			list.clear();
		}
		fillListViewFromSina("", "", "");

	}

	public void addProgressBar() {
		// Removing the footer first keeps it from being added twice. It then shows idle text with
		// the spinner hidden until tapped.
		if (listview.getFooterViewsCount() > 0) {
			listview.removeFooterView(list_footer);
		}
		listview.addFooterView(list_footer);
		footer_text.setText(getResources().getString(R.string.loading_n));
		footer_pb.setVisibility(View.GONE);
		footer_info.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!Utils.isNetworkAvailable(WeiboInfoActivity.this)) {
					Utils.showToast(R.string.network_error);
				} else {
					footer_pb.setVisibility(View.VISIBLE);
					footer_text.setText(getResources().getString(
							R.string.loading));
					// The next page is keyed by the last loaded comment's raw seconds timestamp
					// and its id, with pageflag "1"; the list must be non-empty here.
					fillListViewFromSina(
							list.get(list.size() - 1).date_str,
							list.get(list.size() - 1).wid, "1");
				}
			}
		});
	}

	public void fillHeader() {

		String img = weiboinfo.getThumbnail_pic();
		// Empty and null thumbnails both hide the picture area. Otherwise the original picture is
		// downloaded with the "thumb_" prefix and the view gets both addresses.
		if ("".equals(img) || img == null) {
			have_img_me.setVisibility(View.GONE);
		} else {

			downImg(imageView.txt_view, imageView, weiboinfo.getOriginal_pic(),
					"thumb_");
			imageView.setImg(img, weiboinfo.getOriginal_pic());
		}

		wb_text.setText(Html.fromHtml(weiboinfo.getText()));

		// When WeiboDao found a retweet, its name and text are shown, and its picture is handled
		// the same way as the main one.
		if (weiboinfo.getRetweeted() != null) {
			retweet.setVisibility(View.VISIBLE);
			zf_username.setText(weiboinfo.getRetweeted().getName());
			wb_status
					.setText(Html.fromHtml(weiboinfo.getRetweeted().getText()));
			String retweetImg = weiboinfo.getRetweeted().getThumbnail_pic();
			if (!"".equals(retweetImg) && retweetImg != null) {
				downImg(r_imgview.txt_view, r_imgview, weiboinfo.getRetweeted()
						.getOriginal_pic(), "thumb_");
				r_imgview.setImg(retweetImg, weiboinfo.getRetweeted()
						.getOriginal_pic());
			} else {
				have_img_zf.setVisibility(View.GONE);
			}
		}
		// String concatenation keeps only the text of the Spanned, so the source's HTML markup is
		// dropped. The tail is the relative time from StringUtils.timeStatus, such as "5分钟前".
		source.setText("来自  "
				+ Html.fromHtml(weiboinfo.getSource() + "\t\t\t"
						+ StringUtils.timeStatus(weiboinfo.getCreated_at())));
		// For example, rCount 3 and cCount 7 give "原文共3次转发/7次评论".
		zhuanfa_count.setText("原文共" + weiboinfo.getrCount() + "次转发/"
				+ weiboinfo.getcCount() + "次评论");
	}

}
