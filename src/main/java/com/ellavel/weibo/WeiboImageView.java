/*
 * Holds a weibo picture's thumbnail and big image URLs and loads one of them into its image view
 * through the shared image worker. setImg always starts on the thumbnail, and each tap toggles
 * between the two when a big URL exists.
 */
package com.ellavel.weibo;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.ellavel.app.ShareApplication;
import com.ellavel.yl.R;

/**
 * A weibo picture: shows the thumbnail; a tap swaps to the big picture and back.
 */
public class WeiboImageView extends FrameLayout implements View.OnClickListener {
	public ImageView txt_view;
	public boolean isThumb = true;
	String thumb, big;

	public WeiboImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater.from(context).inflate(R.layout.wb_imageview, this);
		txt_view = (ImageView) findViewById(R.id.wb_myimageview_img);
		setOnClickListener(this);
	}

	/**
	 * isThumb is reset so a reused view always starts on the thumbnail, whatever it showed before.
	 */
	public void setImg(String thumb, String big) {
		this.thumb = thumb;
		this.big = big;
		isThumb = true;
		ShareApplication.mImageWorker.loadImage(thumb, txt_view);
	}

	public void onClick(View v) {
		// Without a big URL, taps do nothing and the thumbnail stays.
		if (big == null || "".equals(big)) {
			return;
		}
		// Toggles, so taps alternate big, thumbnail, big, and so on.
		isThumb = !isThumb;
		ShareApplication.mImageWorker.loadImage(isThumb ? thumb : big, txt_view);
	}
}
