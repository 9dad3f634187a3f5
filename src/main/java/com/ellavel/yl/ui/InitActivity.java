/*
 * Splash screen that shows a cached welcome picture and a full-screen ad, then moves to
 * MainActivity. Both exits, begin_StartActivity and onResume after an ad click, do the same work:
 * they build the shared ShareApplication.mainurl query suffix, start the push and time-statistics
 * services, open MainActivity with the init animation and finish this screen.
 */
package com.ellavel.yl.ui;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.ellavel.ad.ShowFullAd;
import com.ellavel.app.ShareApplication;
import com.ellavel.apptime.AppTimeStatisticsService;
import com.ellavel.entity.Data;
import com.ellavel.yl.push.service.NioPushServer;
import com.ellavel.ui.BaseInitActivity;
import com.ellavel.yl.R;
import com.utils.FileUtils;
import com.utils.FinalVariable;
import com.utils.JniUtils;
import com.utils.Utils;
import com.utils.cache.DBHelper;
import com.utils.cache.PerfHelper;

import java.io.IOException;
import java.net.URLEncoder;

public class InitActivity extends BaseInitActivity {
	Data startData;
	ShowFullAd fullAd;
	Data data = null;
	DBHelper db = DBHelper.getDBHelper();

	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			// A message with what 4 abandons start-up with a network error toast; any other
			// message continues through begin_StartActivity.
			if (msg.what == 4) {
				finish();
				Utils.showToast(R.string.network_error);
			} else {
				begin_StartActivity();
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.init_ui);
		ImageView init_bg = (ImageView) findViewById(R.id.init_bg);

		TextView des = (TextView) findViewById(R.id.des);
		String init_icon = PerfHelper.getStringData("welcome_bg");
		String init_TEXT = PerfHelper.getStringData("welcome_desc");
		// The picture and caption are the ones MainActivity.initWelcome saved on an earlier run.
		// They are used only when the name is set, the file exists under image/ and a user id is
		// stored, so a first launch keeps the layout's default image.
		if (!"".equals(init_icon) && FileUtils.isFileExist("image/" + init_icon) && !"".equals(PerfHelper.getStringData("set_user"))) {
			try {
				init_bg.setImageDrawable(FileUtils.getImageSd(init_icon));
				des.setText(init_TEXT);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		fullAd = new ShowFullAd(init_bg);
		// The ad task is given the background view; its hasFullAd and isclick flags later decide
		// which exit path runs.
		fullAd.execute(new View[0]);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Returning here after the user followed the ad is the only exit for that case, because
		// begin_StartActivity bails out whenever isclick is set.
		if (fullAd.isclick) {
			ShareApplication.mainurl = "&uid="
					+ PerfHelper.getStringData("set_user") + "&e="
					+ JniUtils.getkey() + "&platform=a&pid="
					+ FinalVariable.pid + "&mobile="
					+ URLEncoder.encode(Build.MODEL);
			startService(new Intent(this, AppTimeStatisticsService.class));
			Intent i = new Intent();
			i.setClass(this, MainActivity.class);
			startActivity(i);
			startService(new Intent(this, NioPushServer.class));
			overridePendingTransition(R.anim.init_in, R.anim.init_out);
			finish();
		}
	}

	@Override
	public void begin_StartActivity() {
		// While an ad is shown or was clicked, navigation is left to onResume, so a start-up
		// message cannot open MainActivity underneath the ad.
		if (fullAd.hasFullAd || fullAd.isclick) {
			return;
		} else {
			// The device model is URL-encoded, so a name such as "Galaxy Nexus" is sent as
			// Galaxy+Nexus and cannot break the query string.
			ShareApplication.mainurl = "&uid=" + PerfHelper.getStringData("set_user") + "&e=" + JniUtils.getkey() + "&platform=a&pid=" + FinalVariable.pid + "&mobile=" + URLEncoder.encode(Build.MODEL);
			startService(new Intent(this, NioPushServer.class));
			startService(new Intent(this, AppTimeStatisticsService.class));
			Intent i = new Intent();
			i.setClass(this, MainActivity.class);
			startActivity(i);
			// The transition is set right after startActivity, where Android applies it to this
			// switch.
			overridePendingTransition(R.anim.init_in, R.anim.init_out);
			finish();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}
}
