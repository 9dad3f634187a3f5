/*
 * Drives the launch path and the main screen. InitActivity must start two services and then
 * MainActivity. MainActivity's tile buttons swap fragments inside R.id.content, its list tabs page
 * through rows with a footer, and its rows show read state and survive a lost network. setUp calls
 * cms() and keeps the application for resources, preferences and started services. Fragment
 * lookups go through shown, which first drains the main looper so committed transactions are
 * applied.
 */
package com.ellavel.yl;

import static com.ellavel.yl.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import com.ellavel.app.ShareApplication;
import com.ellavel.apptime.AppTimeStatisticsService;
import com.ellavel.entity.Listitem;
import com.ellavel.yl.fragment.PartFragment;
import com.ellavel.yl.fragment.TestWeiboListFragment;
import com.ellavel.yl.fragment.TopPostFragment;
import com.ellavel.yl.fragment.YiLinListFragment;
import com.ellavel.yl.push.service.NioPushServer;
import com.ellavel.yl.ui.*;
import com.utils.cache.DBHelper;
import com.utils.cache.PerfHelper;
import java.net.ServerSocket;
import java.util.*;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
	Application app;

	@Before
	public void setUp() {
		TestSupport.cms();
		app = RuntimeEnvironment.getApplication();
	}

	/**
	 * Builds MainActivity from the given intent, or with none, and waits until the content
	 * fragment has its view, so callers can search inside it.
	 */
	MainActivity main(Intent i) {
		MainActivity m = Robolectric.buildActivity(MainActivity.class, i).setup().get();
		TestSupport.waitFor(() -> shown(m) != null && shown(m).getView() != null);
		return m;
	}

	static Fragment shown(MainActivity m) {
		// Idling runs posted work, such as fragment commits from tile clicks, before the lookup.
		shadowOf(Looper.getMainLooper()).idle();
		return m.getSupportFragmentManager().findFragmentById(R.id.content);
	}

	static List<String> titles(ListView l) {
		List<String> t = new ArrayList<String>();
		// Header and footer rows are skipped: with one header, 15 items and one footer, getCount
		// is 17 and i runs from 1 to 15.
		for (int i = l.getHeaderViewsCount(); i < l.getCount() - l.getFooterViewsCount(); i++)
			t.add(((Listitem) l.getItemAtPosition(i)).title);
		return t;
	}

	@Test
	public void launcherGoesOnToMainWhichShowsPart1RowsAndCachesTheWelcome() {
		// Cleared first, so the uid prefix checked below can only come from this launch.
		ShareApplication.mainurl = "";
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		assertEquals(InitActivity.class.getName(), launch.getComponent().getClassName());
		Activity init = Robolectric.buildActivity(InitActivity.class, launch).setup().get();
		// InitActivity finishes itself once it has started MainActivity; its intent is then
		// replayed to build that activity.
		assertTrue(TestSupport.waitFor(init::isFinishing));
		Intent i = next(init, MainActivity.class);
		String user = PerfHelper.getStringData("set_user");
		assertFalse(user.isEmpty());
		assertTrue(ShareApplication.mainurl, ShareApplication.mainurl.startsWith("&uid=" + user + "&"));
		Set<String> services = new HashSet<String>();
		// Drains every service started so far; exactly the push server and the time statistics
		// service are expected.
		for (Intent s; (s = shadowOf(app).getNextStartedService()) != null;) services.add(s.getComponent().getClassName());
		assertEquals(new HashSet<String>(Arrays.asList(NioPushServer.class.getName(), AppTimeStatisticsService.class.getName())), services);
		MainActivity m = main(i);
		assertTrue(shown(m) instanceof YiLinListFragment);
		assertEquals("城市里的一盏灯", titles(list(m)).get(0));
		// At least one news list request carried the stored user id.
		assertTrue(requests("type", "news", "uid", user).size() > 0);
		// the welcome MainActivity fetched shows on the next splash
		assertTrue(TestSupport.waitFor(() -> com.utils.FileUtils.isFileExist("image/" + PerfHelper.getStringData("welcome_bg"))));
		// A second splash shows the description saved along with that welcome image.
		Activity again = Robolectric.buildActivity(InitActivity.class, launch).setup().get();
		assertEquals("读一篇好文章，遇见更好的自己", ((TextView) again.findViewById(R.id.des)).getText().toString());
	}

	@Test
	public void tilesSwapFragmentsPart4AsksForBindingAndButtonsWork() {
		MainActivity m = main(null);
		Fragment part1 = shown(m);
		View refresh = m.findViewById(R.id.reflush_btn);
		assertEquals(View.GONE, refresh.getVisibility());
		m.findViewById(R.id.main_part2).performClick();
		assertTrue(shown(m) instanceof PartFragment);
		// Counted before the part3 click, so the wait below proves TopPostFragment made its own
		// talk_home request; the refresh button then makes another.
		long n0 = requests("sa", "talk_home").size();
		m.findViewById(R.id.main_part3).performClick();
		assertTrue(shown(m) instanceof TopPostFragment);
		assertEquals(View.VISIBLE, refresh.getVisibility());
		assertTrue(TestSupport.waitFor(() -> requests("sa", "talk_home").size() > n0));
		long n = requests("sa", "talk_home").size();
		refresh.performClick();
		assertTrue(TestSupport.waitFor(() -> requests("sa", "talk_home").size() > n));
		m.findViewById(R.id.main_part4).performClick();
		// With no bound account, part4 only shows a dialog and the shown fragment stays
		// TopPostFragment.
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(d != null && d.isShowing());
		assertTrue(shown(m) instanceof TopPostFragment);
		m.findViewById(R.id.main_part1).performClick();
		// Going back to part1 brings the same fragment instance, not a new one, and hides refresh
		// again.
		assertSame(part1, shown(m));
		assertEquals(View.GONE, refresh.getVisibility());
		// Once qq is bound, part4 opens the weibo list.
		bind("qq");
		m.findViewById(R.id.main_part4).performClick();
		assertTrue(shown(m) instanceof TestWeiboListFragment);
		m.findViewById(R.id.setting_btn).performClick();
		next(m, SettingActivity.class);
	}

	@Test
	public void tabsLoadTheirOwnRowsAndTheFooterFollowsFullPages() {
		MainActivity m = main(null);
		ViewGroup tabs = (ViewGroup) shown(m).getView().findViewById(R.id.second_items);
		assertEquals(3, tabs.getChildCount());
		assertEquals("新刊", ((TextView) tabs.getChildAt(0)).getText().toString());
		ListView l = list(m);
		// The first tab's first page fills 15 rows and keeps a load-more footer as the last
		// adapter position.
		assertEquals(15, titles(l).size());
		assertEquals(1, l.getFooterViewsCount());
		// Clicking the footer view adds 5 rows; because 5 falls short of a full 15, the footer is
		// removed.
		l.getAdapter().getView(l.getCount() - 1, null, l).performClick();
		assertTrue(TestSupport.waitFor(() -> titles(l).size() == 20));
		assertEquals("心里的光", titles(l).get(19));
		assertEquals(0, l.getFooterViewsCount());
		// Tab 1 shows its own 12 rows; that is fewer than 15, so no footer is added.
		tabs.getChildAt(1).performClick();
		assertTrue(TestSupport.waitFor(() -> l.getAdapter() != null && titles(l).size() > 0));
		assertEquals("狐狸与葡萄", titles(l).get(0));
		assertEquals(12, titles(l).size());
		assertEquals(0, l.getFooterViewsCount());
	}

	@Test
	public void readRowsShowReadAndATapOpensTheArticleAndPullRefreshes() {
		// The read row is inserted before MainActivity builds its list, so row two, nid 1002, is
		// drawn in the read colour.
		DBHelper.getDBHelper().getWritableDatabase().execSQL("insert into readitem(nid) values(?)", new Object[] { "1002" });
		MainActivity m = main(null);
		ListView l = list(m);
		int h = l.getHeaderViewsCount();
		int read = app.getResources().getColor(R.color.listitem_title_read);
		// The two colours must differ, or the row checks would prove nothing.
		assertNotEquals(read, app.getResources().getColor(R.color.listitem_title_un));
		assertEquals(app.getResources().getColor(R.color.listitem_title_un), color(l, h));
		assertEquals(read, color(l, h + 1));
		// Adapter position h + 2 is item index 2, nid 1003, and ShareApplication.items holds all
		// 15 rows for the article screen.
		l.performItemClick(l.getAdapter().getView(h + 2, null, l), h + 2, h + 2);
		Intent a = next(m, ArticleActivity.class);
		assertEquals(2, a.getIntExtra("current_index", -1));
		assertEquals("1003", ((Listitem) a.getSerializableExtra("item")).nid);
		assertEquals(15, ShareApplication.items.size());
		long n = requests("type", "news").size();
		// A pull sets the pull_refresh_news preference and sends a new news request.
		pull(l);
		assertTrue(TestSupport.waitFor(() -> !PerfHelper.getStringData("pull_refresh_news").isEmpty()));
		assertTrue(requests("type", "news").size() > n);
	}

	static int color(ListView l, int pos) {
		return ((TextView) l.getAdapter().getView(pos, null, l).findViewById(R.id.item_title)).getCurrentTextColor();
	}

	@Test
	public void withoutNetworkCachedRowsStayAndAnUncachedTabSaysNoData() throws Exception {
		// A first run fills the cache with part1's rows.
		list(main(null));
		String port = System.getProperty("http.proxyPort");
		// A free port is taken and released at once, so http.proxyPort points at a port nothing
		// listens on and requests through the proxy cannot connect; the previous value is restored
		// in finally.
		try (ServerSocket s = new ServerSocket(0)) {
			System.setProperty("http.proxyPort", "" + s.getLocalPort());
		}
		try {
			MainActivity m = main(null);
			ListView l = list(m);
			// The cached 15 rows still show, along with the network error toast.
			assertEquals(15, titles(l).size());
			toast(R.string.network_error);
			// Tab 2 was never fetched, so with no cache and no network it shows no_data in the
			// loading view and no filled list.
			View root = shown(m).getView();
			((ViewGroup) root.findViewById(R.id.second_items)).getChildAt(2).performClick();
			TextView loading = (TextView) root.findViewById(R.id.loading);
			assertTrue(TestSupport.waitFor(() -> app.getString(R.string.no_data).equals(loading.getText().toString())));
			assertNull(TestSupport.filledList(root));
			assertEquals(View.VISIBLE, loading.getVisibility());
		} finally {
			System.setProperty("http.proxyPort", port);
		}
	}
}
