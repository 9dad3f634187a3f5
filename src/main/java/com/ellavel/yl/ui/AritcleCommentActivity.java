/*
 * Lets the user write a comment on the article whose id arrives in the "id" extra and post it to
 * the server. A text watcher keeps a remaining-length counter up to date. On send, the code picks
 * the stored Sina or QQ account, or a fixed name when binding is not required, and calls send on a
 * worker thread. send reports the result to mHandler, which updates the views on the main thread.
 */
package com.ellavel.yl.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.ellavel.dao.ClientInfo;
import com.ellavel.weibo.WeiboGuanliActivity;
import com.ellavel.weibo.WeiboUserInfor;
import com.ellavel.yl.R;
import com.utils.Urls;
import com.utils.Utils;
import com.utils.cache.DBHelper;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class AritcleCommentActivity extends Activity {
	public final static String TAG = "CommentActivity";
	public EditText mEditText;
	public ImageView mBtnSend;
	public String mArticleId;
	public DBHelper db;

	public TextView zishu_textView;
	/**
	 * This is the budget in weighted units: every character above code 127 counts twice, and the
	 * counter shows half of what is left.
	 */
	public int num = 280;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_comment);
		// This replaces the field default of true and must be set before any send click reads it.
		mCommentNeedBind=getResources().getBoolean(R.bool.comment_need_bind);
		init();
	}

	private boolean mCommentNeedBind=true;
	
	public void init() {
		mArticleId = getIntent().getStringExtra("id");
		db = DBHelper.getDBHelper();
		initLayout();
	}

	public void initLayout() {
		mEditText = (EditText) findViewById(R.id.comment_article);
		mBtnSend = (ImageView) findViewById(R.id.send_btn);
		zishu_textView = (TextView) findViewById(R.id.zishu_textView);
		mEditText.addTextChangedListener(new TextWatcher() {
			public CharSequence temp;
			public int selectionStart;
			public int selectionEnd;

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				temp = s;
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Example: "ab你" weighs 3 + 1 = 4, so 276 is left and the label shows 138. Integer
				// division means that a remainder of 1 or -1 already shows 0 in red.
				int number = num - getCharacterNum(mEditText.getText().toString());
				zishu_textView.setText("" + number / 2); // 这里设置到TextView中
				if (number / 2 <= 0) {
					zishu_textView.setTextColor(getResources().getColor(
							R.color.red));
				} else {
					zishu_textView.setTextColor(getResources().getColor(
							R.color.black));
				}
				selectionStart = mEditText.getSelectionStart();
				selectionEnd = mEditText.getSelectionEnd();
			}
		});
	}

	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.comment_back) {
			this.finish();
		} else if (id == R.id.send_btn) {
			// The Sina record is preferred. A missing user id, or one stored as the text "null",
			// falls back to the QQ record.
			info = db.select_one("sina");
			if (info.userid == null || "null".equals(info.userid))
				info = db.select_one("qq");
			final String content = mEditText.getText().toString();
			if (TextUtils.isEmpty(content)) {
				Toast.makeText(this, R.string.data_not_null, Toast.LENGTH_SHORT).show();
				return;
			} else if (info != null && info.userid != null
					&& !"null".equals(info.userid)) {
				new Thread() {
					public void run() {
						send(mArticleId, info.username, content, mHandler);
					};
				}.start();
				Utils.showToast(R.string.setting_account_load);
			} else {
				// With no bound account, the comment_need_bind resource decides whether to open
				// account binding or to post under a fixed default name.
				if(mCommentNeedBind){
					Intent intent = new Intent();
					intent.setClass(this, WeiboGuanliActivity.class);
					startActivity(intent);
					Utils.showToast("请先绑定新浪或者腾讯微博，再进行评论");
					return;
				}else{
					new Thread() {
						public void run() {
							send(mArticleId, "意林网友", content, mHandler);
						};
					}.start();
				}
			}
		}
	}

	WeiboUserInfor info;
	/**
	 * This handler is built with the activity on the main thread, so handleMessage may touch
	 * views. What 1 clears the input after success and what 2 reports failure. It does not read
	 * msg.obj.
	 */
	public Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				mEditText.setText("");
				Utils.showToast(R.string.send_success);
				break;
			case 2:
				Utils.showToast(R.string.send_failure);
				break;
			}
		}
	};

	/**
	 * This call blocks, so it runs on a worker thread. A reply code of "1" gives what 1. Any other
	 * code, or any exception from the request or the JSON parsing, gives 2, so exactly one message
	 * is always sent.
	 */
	public void send(String id, String username, String comment, Handler mHandler) {
		List<NameValuePair> param = new ArrayList<NameValuePair>();
		param.add(new BasicNameValuePair("action", "wzpl"));
		param.add(new BasicNameValuePair("id", id));
		param.add(new BasicNameValuePair("username", username));
		param.add(new BasicNameValuePair("content", comment));
		String str = "";
		Message msg = new Message();
		try {
			String json = ClientInfo.getinfo(Urls.main+"/api_v2.php", param);
			JSONObject jo = new JSONObject(json);
			if (jo.getString("code").equals("1")) {
				str = jo.getString("msg");
				msg.what = 1;
			} else {
				str = jo.getString("msg");
				msg.what = 2;
			}
		} catch (Exception e) {
			msg.what = 2;
		}
		msg.obj = str;
		mHandler.sendMessage(msg);

	}
	
	public static int getCharacterNum(final String content){
		// The weighted length is the plain length plus one for each character counted by
		// getChineseNum. Null or empty input gives 0.
		return null==content||"".equals(content)?0:content.length()+getChineseNum(content);
	}
	
	/**
	 * 返回字符串中的中文字符个数
	 */
	public static int getChineseNum(String s)
	{
		int num = 0;
		char[] myChar = s.toCharArray();
		for (int i = 0; i < myChar.length; i++)
		{
		// The byte cast keeps the low 8 bits and sign-extends them on the way back, so only codes
		// 0 to 127 come through unchanged. Every other character is counted.
		if ((char)(byte)myChar[i] != myChar[i])
		{
		num++;
		}
		}
		return num;
	}
}
