/*
 * Runs once when the process starts, before any activity or service is created, so those can read
 * the statics set here. It publishes itself as app, copies the URL strings and the pid from string
 * resources into Urls and FinalVariable, creates the one shared ImageWorker and saves the screen
 * width in PerfHelper.
 */
package com.ellavel.app;

import android.app.Application;

import com.ellavel.entity.Listitem;
import com.ellavel.entity.PicItem;
import com.ellavel.yl.R;
import com.utils.FinalVariable;
import com.utils.Urls;
import com.utils.cache.ImageWorker;
import com.utils.cache.PerfHelper;

import java.util.List;

/**
 * Holds the state screens share and sets up the addresses and the image loader at start.
 */
public class ShareApplication extends Application {
	/** The current article list; the article screen pages through it. */
	public static List<Listitem> items;
	/** The current picture groups; the picture viewers page through them. */
	public static List<PicItem> draw_items;
	/** Appended to every request URL (set by InitActivity; starts with "&"). */
	public static String mainurl = "";
	public static ImageWorker mImageWorker;
	public static boolean debug;
	public static ShareApplication app;

	@Override
	public void onCreate() {
		super.onCreate();
		app = this;
		Urls.main = getString(R.string.main_url);
		Urls.list_url = getString(R.string.list_url);
		Urls.draw_list = getString(R.string.draw_list);
		Urls.draw_content_url = getString(R.string.draw_content_url);
		FinalVariable.pid = getString(R.string.main_pid);
		mImageWorker = new ImageWorker();
		PerfHelper.setInfo(PerfHelper.phone_w, getResources().getDisplayMetrics().widthPixels);
	}
}
