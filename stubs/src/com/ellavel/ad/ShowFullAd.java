// Stand-in for the ad SDK's full-screen splash ad (com.ellavel.ad, not in the sources): there is
// never an ad, so hasFullAd and isclick stay false and the splash moves on by itself.
package com.ellavel.ad;

import android.os.AsyncTask;
import android.view.View;
import android.widget.ImageView;

public class ShowFullAd extends AsyncTask<View, Void, Void> {
	public boolean hasFullAd = false;
	public boolean isclick = false;

	public ShowFullAd(ImageView iv) {
	}

	@Override
	protected Void doInBackground(View... params) {
		return null;
	}
}
