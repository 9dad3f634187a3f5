/*
 * Base for settings screens: onCreate sets the set_main_activity layout, then runs initdata() to
 * fill data and findview() to bind the list and adapter to it.
 */
package com.ellavel.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.Window;
import android.widget.ListView;

import com.ellavel.setting.SetListAdapter;
import com.ellavel.yl.R;

/**
 * Settings list screen: sets set_main_activity, then initdata() fills data and findview() binds
 * the list.
 */
public abstract class AbsSettingActivity extends Activity {
	public Object[][] data;
	public ListView listView;
	public SetListAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The window feature has to be requested before setContentView; once content is set it can
		// no longer be added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.set_main_activity);
		// Runs first so data is ready when findview() builds the adapter.
		initdata();
		findview();
	}

	public void initdata() {
	}

	public abstract void findview();
}
