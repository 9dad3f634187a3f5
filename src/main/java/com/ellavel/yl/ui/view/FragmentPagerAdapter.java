/*
 * Gives this package its own FragmentPagerAdapter name and passes the FragmentManager to the
 * support adapter. Subclasses still supply getItem and getCount.
 */
package com.ellavel.yl.ui.view;

import android.support.v4.app.FragmentManager;

/**
 * The support FragmentPagerAdapter, for this package's ViewPager.
 */
public abstract class FragmentPagerAdapter extends android.support.v4.app.FragmentPagerAdapter {
	public FragmentPagerAdapter(FragmentManager fm) {
		super(fm);
	}
}
