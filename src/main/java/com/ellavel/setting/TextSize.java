/*
 * onCreate checks the radio button of the stored size and sizes the sample; each button click
 * stores and shows its size at once, with no save step. stored is static, so the article screen
 * reads the same value.
 */
package com.ellavel.setting;

import android.app.Activity;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.view.Window;
import android.widget.RadioButton;
import android.widget.TextView;

import com.ellavel.yl.R;
import com.utils.cache.PerfHelper;

/**
 * Article text size: small 14, middle 17 (default), big 20, stored in pref "textsize" and shown
 * on a sample text.
 */
public class TextSize extends Activity {
	TextView text;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.st_textsize);
		text = (TextView) findViewById(R.id.text);
		int size = stored();
		((RadioButton) findViewById(size == 14 ? R.id.samll : size == 20 ? R.id.big : R.id.middle)).setChecked(true);
		show(size);
	}

	/** The stored size, 17 (middle) when none is stored yet. */
	public static int stored() {
		int size = PerfHelper.getIntData("textsize");
		// A stored 0 is read as unset and mapped to 17.
		return size == 0 ? 17 : size;
	}

	/** XML onClick of the three choices. */
	public void onClick(View v) {
		// Any view other than samll or big selects 17.
		int size = v.getId() == R.id.samll ? 14 : v.getId() == R.id.big ? 20 : 17;
		PerfHelper.setInfo("textsize", size);
		show(size);
	}

	// The article web view takes the size as CSS px, which are dips on screen.
	void show(int size) {
		text.setTextSize(TypedValue.COMPLEX_UNIT_DIP, size);
	}
}
