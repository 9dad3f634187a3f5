// Stand-in for the ad SDK's list hook (com.ellavel.ad, not in the sources): an adapter that can hold an ad row.
package com.ellavel.ad;

import android.view.View;

public interface AdAdapter {
	void setHasAd(boolean flag);

	void setAdview(View v);

	void remove();
}
