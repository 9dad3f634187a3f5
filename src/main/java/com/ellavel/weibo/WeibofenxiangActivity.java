/*
 * Shows a share screen with the title, the picture and an editable text filled from the intent,
 * and keeps a count of characters left. On the share button it picks a bound account and posts the
 * text and the picture URL through WeiboDao.send. When the "sname" extra is blank, the account is
 * the first name in WeiboGuanliActivity.snames that DBHelper reports as bound. With no bound
 * account it opens WeiboGuanliActivity instead of sending.
 */
package com.ellavel.weibo;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.ellavel.app.ShareApplication;
import com.ellavel.yl.R;
import com.utils.Urls;
import com.utils.Utils;
import com.utils.cache.DBHelper;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * Shares a picture or article (extras "sname", "title", "content", "shareURL") to a bound account
 * (layout aritcle_share). sname " " means the first bound of sina, qq, renren.
 */
public class WeibofenxiangActivity extends Activity implements View.OnClickListener {
	EditText text;
	TextView zishu;
	String pic;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.aritcle_share);
		Intent in = getIntent();
		pic = in.getStringExtra("shareURL");
		// A path starting with "/" gets Urls.main prepended, e.g. "/img/1001.png" becomes
		// Urls.main + "/img/1001.png". A full URL passes unchanged, and the same value is later
		// sent as "pic".
		if (pic != null && pic.startsWith("/")) {
			pic = Urls.main + pic;
		}
		((TextView) findViewById(R.id.wb_share_title)).setText(in.getStringExtra("title"));
		if (pic != null) {
			ShareApplication.mImageWorker.loadImage(pic, (ImageView) findViewById(R.id.wb_share_image));
		}
		zishu = (TextView) findViewById(R.id.zishu_textview);
		text = (EditText) findViewById(R.id.wb_zhuanfa_conmment);
		// The listener is added before the prefill below, so that setText already runs
		// afterTextChanged and the counter starts out correct.
		text.addTextChangedListener(new TextWatcher() {
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			public void afterTextChanged(Editable s) {
				// The counter shows 140 minus the length and goes negative past the limit; e.g.
				// 150 characters show -10.
				zishu.setText(String.valueOf(140 - s.length()));
			}
		});
		String t = in.getStringExtra("title"), c = in.getStringExtra("content");
		// The prefill is the title, then a space and the content when there is content; e.g. title
		// "A" with no content gives "A".
		text.setText((t == null ? "" : t) + (c == null ? "" : " " + c));
		findViewById(R.id.content_return).setOnClickListener(this);
		findViewById(R.id.content_share).setOnClickListener(this);
	}

	public void onClick(View v) {
		if (v.getId() == R.id.content_return) {
			finish();
			return;
		}
		String sname = getIntent().getStringExtra("sname");
		DBHelper db = DBHelper.getDBHelper();
		// For a blank name it starts from " " and takes the first bound name in list order. If
		// none is bound, " " itself goes on to the check below.
		if (sname == null || "".equals(sname.trim())) {
			sname = " ";
			for (String s : WeiboGuanliActivity.snames) {
				if (db.select_wb_bindmark(s)) {
					sname = s;
					break;
				}
			}
		}
		// This check covers both a given name and a chosen one. An unbound account shows a toast
		// and opens the binding screen, and nothing is sent.
		if (!db.select_wb_bindmark(sname)) {
			Utils.showToast("请先绑定微博");
			startActivity(new Intent(this, WeiboGuanliActivity.class));
			return;
		}
		List<NameValuePair> p = new ArrayList<NameValuePair>();
		p.add(new BasicNameValuePair("action", "share"));
		p.add(new BasicNameValuePair("sname", sname));
		// The bind check passed, so select_one returns the stored row and its userid goes with the
		// request.
		p.add(new BasicNameValuePair("userid", db.select_one(sname).userid));
		p.add(new BasicNameValuePair("content", text.getText().toString()));
		// pic is null when the intent had no "shareURL" extra.
		p.add(new BasicNameValuePair("pic", pic));
		WeiboDao.send(this, p, R.string.share_success);
	}
}
