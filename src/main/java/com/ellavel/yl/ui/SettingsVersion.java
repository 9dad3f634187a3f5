/*
 * Shows the installed versionName, read from the package manager, on a screen with no title bar.
 */
package com.ellavel.yl.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.Window;
import android.widget.TextView;

import com.ellavel.yl.R;

/** About screen: the installed version; the contact lines are in the layout. */
public class SettingsVersion extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// A window feature must be requested before setContentView, because requesting one after
		// the content is set throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.st_version);
		// If the lookup fails, the error is only logged and the text stays as the layout sets it.
		try {
			((TextView) findViewById(R.id.version_code)).setText("当前版本："
					+ getPackageManager().getPackageInfo(getPackageName(), 0).versionName);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
