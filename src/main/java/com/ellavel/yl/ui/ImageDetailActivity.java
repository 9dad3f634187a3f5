/*
 * Adds edge-tap paging to the base image viewer. onBeginCreate caches half the screen width, and
 * update attaches a touch listener to mPager that compares each finger lift against that midpoint.
 */
package com.ellavel.yl.ui;

import android.view.MotionEvent;
import android.view.View;

import com.ellavel.ui.AbsImageDetailActivity;
import com.ellavel.yl.R;
import com.utils.cache.PerfHelper;

public class ImageDetailActivity extends AbsImageDetailActivity {
	double halfScreenWidth = 0;

	@Override
	public void onBeginCreate() {
		super.onBeginCreate();
		// With a stored phone_w of 1080, this holds 540.
		halfScreenWidth = PerfHelper.getIntData(PerfHelper.phone_w) / 2;
	}

	@Override
	public void update() {
		super.update();
		mPager.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_UP:
					int halfpicWidth = 70; 
					// Lifting at x 400 gives 540 - 400 = 140, past the 70 px margin, so on the
					// last picture it fires the next button. Lifting at x 700 gives -160, so on
					// the first picture it fires the previous button.
					if (halfScreenWidth - event.getX() > halfpicWidth
							&& pics.size() - 1 == currents) {
						// next
						but_click(findViewById(R.id.draw_next));
					} else if (halfScreenWidth - event.getX() < -halfpicWidth
							&& currents == 0) {
						// pre
						but_click(findViewById(R.id.draw_previous));
					}
					break;
				case MotionEvent.ACTION_DOWN:
					break;
				}
				// Returning false lets the pager still handle the touch itself, so swiping keeps
				// working.
				return false;
			}
		});
	}

}
