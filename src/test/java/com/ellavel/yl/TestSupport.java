package com.ellavel.yl;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import java.time.Duration;
import java.util.function.BooleanSupplier;
import stubs.CmsServer;

/** Starts the CMS replacement once per class loader and points the JVM's proxy at it; polls the paused main looper. */
public final class TestSupport {
	public static CmsServer cms;

	public static synchronized CmsServer cms() {
		if (cms == null) {
			cms = CmsServer.start(0);
			System.setProperty("http.proxyHost", "127.0.0.1");
			System.setProperty("http.proxyPort", String.valueOf(cms.port()));
			System.setProperty("http.nonProxyHosts", "");
		}
		return cms;
	}

	public static boolean waitFor(BooleanSupplier done) {
		for (int i = 0; i < 400; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(25));
			if (done.getAsBoolean()) return true;
			try { Thread.sleep(25); } catch (InterruptedException e) { return false; }
		}
		return false;
	}

	/** The first ListView under v that holds rows of its own (headers and footers aside), or null. */
	public static ListView filledList(View v) {
		if (v instanceof ListView) {
			ListView l = (ListView) v;
			if (l.isShown() && l.getAdapter() != null
					&& l.getAdapter().getCount() > l.getHeaderViewsCount() + l.getFooterViewsCount()) return l;
		}
		if (v instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++) {
				ListView l = filledList(g.getChildAt(i));
				if (l != null) return l;
			}
		}
		return null;
	}

	private TestSupport() {}
}
