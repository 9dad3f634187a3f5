// Stand-in for the ad SDK's in-list ad (com.ellavel.ad, not in the sources): there is never an ad,
// so no ad row is added to the adapter's list.
package com.ellavel.ad;

import android.app.Activity;

public class ClientShowAd {
	public boolean fixed_isclick = false;

	public void showAdFIXED(Activity ctx, int pos, AdAdapter adapter, String s) {
		adapter.setHasAd(false);
	}
}
