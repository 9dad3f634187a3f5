/*
 * Shared helpers for the Robolectric tests. cms() starts one CmsServer lazily and routes plain
 * HTTP to it as a proxy, and requests() calls it too, so the log always comes from that server.
 * waitFor alternates advancing the paused main looper with real sleeps, so both background threads
 * and main-thread callbacks progress. The other helpers find filled lists, read the request log,
 * toasts and started activities, open activities the way the app does, and seed the database.
 */
package com.ellavel.yl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;
import com.ellavel.app.ShareApplication;
import com.ellavel.entity.Listitem;
import com.ellavel.yl.ui.ArticleActivity;
import com.utils.cache.DBHelper;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;
import stubs.CmsServer;

/** Starts the CMS replacement once per class loader and points the JVM's proxy at it; polls the paused main looper; helpers the tests share. */
public final class TestSupport {
	/**
	 * Static, so one server serves every test that runs in the same class loader.
	 */
	public static CmsServer cms;

	public static synchronized CmsServer cms() {
		if (cms == null) {
			// Port 0 takes any free port; the real one is read back through port().
			cms = CmsServer.start(0);
			System.setProperty("http.proxyHost", "127.0.0.1");
			System.setProperty("http.proxyPort", String.valueOf(cms.port()));
			// An empty exclusion list stops local hosts from bypassing the proxy, so requests to
			// them also reach the server.
			System.setProperty("http.nonProxyHosts", "");
		}
		return cms;
	}

	/**
	 * At most 400 rounds of 25 ms looper time plus a 25 ms real sleep, about 10 s in all; it
	 * returns false on timeout or interrupt instead of throwing, so callers assert on the result.
	 */
	public static boolean waitFor(BooleanSupplier done) {
		for (int i = 0; i < 400; i++) {
			// The looper runs first, so callbacks already posted are handled before the condition
			// is checked.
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

	/** The requests so far whose parameters hold the key, value pairs kv. */
	public static List<Map<String, String>> requests(String... kv) {
		List<Map<String, String>> l = new ArrayList<Map<String, String>>();
		// Server threads append to the list while tests read it, so the scan holds its lock.
		synchronized (cms().requests) {
			next: for (Map<String, String> r : cms().requests) {
				// kv alternates key and value: ("action", "share") keeps requests whose "action"
				// is "share"; a missing key gives null and fails the match.
				for (int i = 0; i < kv.length; i += 2) if (!kv[i + 1].equals(r.get(kv[i]))) continue next;
				l.add(r);
			}
		}
		return l;
	}

	public static Map<String, String> last(String... kv) {
		List<Map<String, String>> l = requests(kv);
		assertFalse("no request " + Arrays.toString(kv), l.isEmpty());
		// The latest matching request, since the log is in arrival order.
		return l.get(l.size() - 1);
	}

	/** Waits until the latest toast is string res, then clears the toasts. */
	public static void toast(int res) {
		String t = ShareApplication.app.getString(res);
		assertTrue(t, waitFor(() -> t.equals(ShadowToast.getTextOfLatestToast())));
		// Clearing the toasts keeps a later call from matching this toast again.
		ShadowToast.reset();
	}

	/** Whether a toast of string res has shown. */
	public static boolean showed(int res) {
		return ShadowToast.showedToast(ShareApplication.app.getString(res));
	}

	public static String text(Activity a, int id) {
		View v = a.findViewById(id);
		// Null when the view is absent; a view that is not a TextView throws ClassCastException.
		return v == null ? null : ((TextView) v).getText().toString();
	}

	/** The activity a asked to start, which must be c. */
	public static Intent next(Activity a, Class<?> c) {
		Intent i = shadowOf(a).getNextStartedActivity();
		assertNotNull("nothing started, expected " + c.getSimpleName(), i);
		assertEquals(c.getName(), i.getComponent().getClassName());
		return i;
	}

	/** Clicks view id in from and starts the activity it asked for, which must be c. */
	public static <T extends Activity> T open(Activity from, int id, Class<T> c) {
		from.findViewById(id).performClick();
		return Robolectric.buildActivity(c, next(from, c)).setup().get();
	}

	/** As YiLinListFragment opens it: the list in ShareApplication.items, the row and its index. */
	public static ArticleActivity article(int index, Listitem... items) {
		// Replaces the shared list the article screen pages through, so index must be valid within
		// items.
		ShareApplication.items = new ArrayList<Listitem>(Arrays.asList(items));
		return Robolectric.buildActivity(ArticleActivity.class, new Intent(ShareApplication.app, ArticleActivity.class)
				.putExtra("current_index", index).putExtra("item", items[index])).setup().get();
	}

	public static String body(WebView w) {
		ShadowWebView.LoadDataWithBaseURL d = shadowOf(w).getLastLoadDataWithBaseURL();
		// Gives "" when nothing was loaded, so contains() checks fail instead of throwing.
		return d == null ? "" : d.data;
	}

	/** A bound account: userid sname_u7, username sname+"reader". */
	public static void bind(String sname) {
		// Values follow the table's columns: sname, userid, username and a "true" mark, the fields
		// WeiboTest reads back through select_one.
		DBHelper.getDBHelper().getWritableDatabase().execSQL("insert into accounts values(?,?,?,?)",
				new Object[] { sname, sname + "_u7", sname + "reader", "true" });
	}

	public static ListView list(Activity a) {
		waitFor(() -> filledList(a.getWindow().getDecorView()) != null);
		// Returns null if no filled list appeared before waitFor gave up.
		return filledList(a.getWindow().getDecorView());
	}

	public static int rows(ListView l) {
		// An adapter of 17 with one header and one footer gives 15 data rows.
		return l.getCount() - l.getHeaderViewsCount() - l.getFooterViewsCount();
	}

	public static long rows(String table, String where, String... args) {
		return DatabaseUtils.queryNumEntries(DBHelper.getDBHelper().getReadableDatabase(), table, where, args);
	}

	public static void clickFooter(ListView l) {
		// The footer is the adapter's last position; a fresh view is built for it and its "info"
		// child clicked, which runs that child's own listener.
		l.getAdapter().getView(l.getCount() - 1, null, l).findViewById(R.id.info).performClick();
	}

	/** Pulls the list down from its top and lets go. */
	public static void pull(ListView l) {
		long t = SystemClock.uptimeMillis();
		for (int act : new int[] { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP })
			l.onTouchEvent(MotionEvent.obtain(t, t, act, 10, act == MotionEvent.ACTION_DOWN ? 5 : 900, 0));
	}

	private TestSupport() {}
}
