/*
 * Validates the two fields on the UI thread, then posts them from a worker thread and reports the
 * answer with a toast; the screen closes only on success, so a failed send keeps the typed text
 * for another try.
 */
package com.ellavel.setting;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.EditText;

import com.ellavel.dao.ClientInfo;
import com.ellavel.yl.R;
import com.utils.Utils;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

/**
 * Feedback: the message is required, the e-mail optional but checked when given; then both are
 * posted to suggest_url.
 */
public class FeedBack extends Activity implements View.OnClickListener {
	EditText suggest_info;
	EditText qq_info;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.st_feedback);
		suggest_info = (EditText) findViewById(R.id.suggest_info);
		qq_info = (EditText) findViewById(R.id.qq_info);
		findViewById(R.id.back).setOnClickListener(this);
		findViewById(R.id.send).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// Every other click is the send button, since only back and send are registered.
		if (v.getId() == R.id.back) {
			finish();
			return;
		}
		final String content = suggest_info.getText().toString().trim();
		final String email = qq_info.getText().toString().trim();
		if (content.length() == 0) {
			Utils.showToast(R.string.feed_back_data_not_null);
			return;
		}
		if (email.length() > 0 && !email.matches("[\\w.+-]+@[\\w-]+(\\.[\\w-]+)+")) {
			Utils.showToast(R.string.regular_email_fail);
			return;
		}
		final String url = getString(R.string.suggest_url);
		new Thread() {
			public void run() {
				boolean ok = false;
				try {
					List<NameValuePair> params = new ArrayList<NameValuePair>();
					params.add(new BasicNameValuePair("content", content));
					params.add(new BasicNameValuePair("email", email));
					// Success means the JSON answer has code 1; a missing code, a non-JSON body or
					// a network error all count as failure.
					ok = new JSONObject(ClientInfo.getinfo(url, params)).optInt("code") == 1;
				} catch (Exception e) {
					e.printStackTrace();
				}
				Utils.showToast(ok ? R.string.send_success : R.string.send_failure);
				if (ok)
					runOnUiThread(new Runnable() {
						public void run() {
							finish();
						}
					});
			}
		}.start();
	}
}
