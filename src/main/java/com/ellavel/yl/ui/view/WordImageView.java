/*
 * Draws the image as usual, then its content description as centred white text along the bottom.
 */
package com.ellavel.yl.ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * A toolbar button of part_bar: its placeholder picture with its content description written
 * under it, so that each button shows its word.
 */
public class WordImageView extends ImageView {
	Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public WordImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		paint.setColor(Color.WHITE);
		paint.setTextAlign(Paint.Align.CENTER);
		// Scaling by scaledDensity makes the 11 follow the user's font size setting, as sp units
		// do.
		paint.setTextSize(11 * getResources().getDisplayMetrics().scaledDensity);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// The baseline sits the descent plus 2 px above the bottom, so letters that hang below the
		// line stay inside. Because of String.valueOf, a null description is drawn as "null".
		canvas.drawText(String.valueOf(getContentDescription()), getWidth() / 2f, getHeight() - paint.descent() - 2, paint);
	}
}
