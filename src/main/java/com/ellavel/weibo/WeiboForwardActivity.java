/*
 * Forward screen: pre-fills the text from the "content" extra, and on commit sends a "forward"
 * action to the weibo api with the account's sname and stored userid, the post id "sid" and the
 * edited text. WeiboDao.send closes the screen only when the forward succeeds.
 */
package com.ellavel.weibo;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.ellavel.yl.R;
import com.utils.cache.DBHelper;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * Forwards the post "sid" for the account "sname" (layout wb_zhuanfa), starting from the text "content".
 */
public class WeiboForwardActivity extends Activity implements View.OnClickListener {
	public EditText content;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.wb_zhuanfa);
		findView();
	}

	public void findView() {
		content = (EditText) findViewById(R.id.wb_zhuanfa_content);
		content.setText(getIntent().getStringExtra("content"));
		findViewById(R.id.wb_commit).setOnClickListener(this);
		findViewById(R.id.pinglun_fanhui).setOnClickListener(this);
	}

	public void onClick(View v) {
		// The back button is the only other view wired to this listener; every other click is
		// treated as commit.
		if (v.getId() == R.id.pinglun_fanhui) {
			finish();
			return;
		}
		String sname = getIntent().getStringExtra("sname");
		List<NameValuePair> p = new ArrayList<NameValuePair>();
		p.add(new BasicNameValuePair("action", "forward"));
		p.add(new BasicNameValuePair("sname", sname));
		// Reads userid directly from select_one's result, so an account for sname is expected to
		// be stored already.
		p.add(new BasicNameValuePair("userid", DBHelper.getDBHelper().select_one(sname).userid));
		p.add(new BasicNameValuePair("sid", getIntent().getStringExtra("sid")));
		p.add(new BasicNameValuePair("content", content.getText().toString()));
		// On failure the screen stays open with its text, so the user can send again.
		WeiboDao.send(this, p, R.string.forward_success);
	}
}
