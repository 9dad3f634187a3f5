/*
 * Watches every touch that reaches the pager. On finger down it records x and resets the velocity
 * tracker. On finger up it measures the horizontal drag, and if the drag is longer than the touch
 * slop and pulls past the first or last page, it calls OnPagerMostListener with the page, the last
 * scroll offset and the x velocity. In every case the event then goes on to the normal ViewPager
 * handling.
 */
package com.ellavel.yl.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.ViewConfiguration;

/**
 * The support ViewPager, plus a listener told when a drag pulls past the first or the last page.
 */
public class ViewPager extends android.support.v4.view.ViewPager {
	public interface OnPagerMostListener {
		/** deltaX = lift x - down x: above 0 pulls toward the previous page, below 0 the next. */
		void onTargetPage(int currentPage, float pageOffset, int velocity, int deltaX);
	}

	OnPagerMostListener most;
	/**
	 * One tracker serves the whole life of the view and is cleared at each down, so the velocity
	 * covers only the current gesture.
	 */
	VelocityTracker tracker = VelocityTracker.obtain();
	float downX, offset;
	int slop;

	public ViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
		slop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	public void setOnPagerMostListener(OnPagerMostListener l) {
		most = l;
	}

	@Override
	protected void onPageScrolled(int position, float positionOffset, int offsetPixels) {
		// The last scrolled fraction is kept so it can be passed as pageOffset when an end is
		// pulled.
		offset = positionOffset;
		super.onPageScrolled(position, positionOffset, offsetPixels);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			downX = ev.getX();
			tracker.clear();
		}
		tracker.addMovement(ev);
		// The adapter check prevents getCount from being called when no adapter is set.
		if (ev.getAction() == MotionEvent.ACTION_UP && most != null && getAdapter() != null) {
			int deltaX = (int) (ev.getX() - downX), cur = getCurrentItem();
			// A unit of 1000 gives the velocity in pixels per second.
			tracker.computeCurrentVelocity(1000);
			// Example: on page 0 with a slop of 16, a 40 px drag to the right (deltaX 40) is
			// reported, while a 10 px drag or a drag to the left is not. With a single page, both
			// ends match.
			if (Math.abs(deltaX) > slop && (cur == 0 && deltaX > 0
					|| cur == getAdapter().getCount() - 1 && deltaX < 0)) {
				most.onTargetPage(cur, offset, (int) tracker.getXVelocity(), deltaX);
			}
		}
		return super.dispatchTouchEvent(ev);
	}
}
