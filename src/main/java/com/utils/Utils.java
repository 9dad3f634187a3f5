/*
 * Sends toasts and dialog dismissal to the main looper through one shared Handler, and checks
 * connectivity. One progress dialog at a time is tracked in a static field.
 */
package com.utils;

import android.app.ProgressDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.ellavel.app.ShareApplication;

/**
 * Toasts and the progress dialog, usable from any thread (they run on the main looper).
 */
public class Utils {
	/**
	 * The Handler is bound to the main looper, so work posted from background threads runs on the
	 * UI thread.
	 */
	private static final Handler main = new Handler(Looper.getMainLooper());
	private static ProgressDialog dialog;

	public static void showToast(int resId) {
		showToast(ShareApplication.app.getString(resId));
	}

	public static void showToast(final String text) {
		main.post(new Runnable() {
			public void run() {
				Toast.makeText(ShareApplication.app, text, Toast.LENGTH_SHORT).show();
			}
		});
	}

	public static void showProcessDialog(Context context, String msg) {
		// Unlike the other calls, this one runs on the calling thread, so it must be called on the
		// main thread. A second call replaces the tracked dialog, so only the latest one is
		// dismissed.
		dialog = ProgressDialog.show(context, null, msg);
	}

	public static void dismissProcessDialog() {
		main.post(new Runnable() {
			public void run() {
				// The null check makes a dismiss with no dialog, or a second dismiss, do nothing.
				if (dialog != null) {
					dialog.dismiss();
					dialog = null;
				}
			}
		});
	}

	public static boolean isNetworkAvailable(Context context) {
		NetworkInfo ni = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE))
				.getActiveNetworkInfo();
		// With no active network the info is null, which counts as unavailable.
		return ni != null && ni.isConnected();
	}
}
