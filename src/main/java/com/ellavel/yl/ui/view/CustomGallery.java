/*
 * Lets an optional OnGestureDetector hear taps, long presses and fling directions, each before
 * Gallery handles the event as usual. With no detector set, it acts as a plain Gallery.
 */
package com.ellavel.yl.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.Gallery;

/**
 * A Gallery that reports taps, long presses and the direction of every fling, also at either end.
 */
public class CustomGallery extends Gallery {
	public interface OnGestureDetector {
		void onSingleTapUp(MotionEvent e);

		void onLongPress(MotionEvent e);

		/** left is true for a fling toward the previous (left) item. */
		void isLeft(boolean left);
	}

	OnGestureDetector detector;

	public CustomGallery(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setOnGestureDetector(OnGestureDetector d) {
		detector = d;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		if (detector != null) {
			// A positive velocityX means the finger moved right, so isLeft(true) means a move
			// toward the previous item.
			detector.isLeft(velocityX > 0);
		}
		// The default handling still runs after the listener, so the gallery flings as normal.
		return super.onFling(e1, e2, velocityX, velocityY);
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		if (detector != null) {
			detector.onSingleTapUp(e);
		}
		return super.onSingleTapUp(e);
	}

	@Override
	public void onLongPress(MotionEvent e) {
		if (detector != null) {
			detector.onLongPress(e);
		}
		super.onLongPress(e);
	}
}
