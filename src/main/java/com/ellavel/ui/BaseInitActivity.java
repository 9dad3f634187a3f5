/*
 * Splash-screen base: onCreate makes sure a per-install user id is stored, then hands control to
 * the subclass's begin_StartActivity after 1.5 seconds.
 */
package com.ellavel.ui;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.view.Window;

import com.utils.cache.PerfHelper;

import java.util.UUID;

/**
 * Splash base: stores the user id (ShareApplication stores the screen width), then calls begin_StartActivity after a
 * short splash. The subclass sets its own content view.
 */
public abstract class BaseInitActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// Only when no id is stored yet: a random UUID with its dashes removed (32 hex
		// characters), so later launches keep the same id.
		if ("".equals(PerfHelper.getStringData("set_user"))) {
			PerfHelper.setInfo("set_user", UUID.randomUUID().toString().replace("-", ""));
		}
		new Handler().postDelayed(new Runnable() {
			public void run() {
				// Skips the hand-off if the user already left during the splash.
				if (!isFinishing()) {
					begin_StartActivity();
				}
			}
		}, 1500);
	}

	public abstract void begin_StartActivity();
}
