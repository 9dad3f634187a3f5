/*
 * Covers the picture screens: part 2 of MainActivity with its sight groups, laugh waterfall and
 * micro-read cards, plus SightFragment and ReadFragment on their own. It also covers the
 * FunnyFragment waterfall with its FunnyItemFragment group viewer, and ImageDetailActivity. The
 * field a is the activity every helper clicks and reads, and part2, viewer and several tests
 * replace it, so each step acts on the latest screen. Helpers save, share and collect through
 * buttons, then check the file, started intent or table row each leaves. Some tests hold the
 * server's answer by synchronizing on cms(), or route a request to a local socket, to control the
 * order in which pages arrive.
 */
package com.ellavel.yl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static com.ellavel.yl.TestSupport.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import com.ellavel.app.ShareApplication;
import com.ellavel.apptime.AppTimeStatisticsService;
import com.ellavel.entity.PicItem;
import com.ellavel.weibo.WeibofenxiangActivity;
import com.ellavel.yl.fragment.FunnyFragment;
import com.ellavel.yl.fragment.PicListFragment;
import com.ellavel.yl.fragment.ReadFragment;
import com.ellavel.yl.fragment.SightFragment;
import com.ellavel.yl.ui.FunnyItemFragment;
import com.ellavel.yl.ui.ImageDetailActivity;
import com.ellavel.yl.ui.MainActivity;
import com.ellavel.yl.ui.view.CustomGallery;
import com.utils.FileUtils;
import com.utils.Urls;
import com.utils.cache.PerfHelper;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.function.Supplier;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PicturesTest {
	/**
	 * Activity under test; click, shows, saves, shares and waterfall all look up views in it.
	 */
	Activity a;

	@Before
	public void up() {
		TestSupport.cms();
	}

	void click(int id) {
		a.findViewById(id).performClick();
	}

	void shows(int id, String t) {
		// The failure message carries the text last seen, as expected != actual.
		assertTrue(t + " != " + text(a, id), TestSupport.waitFor(() -> t.equals(text(a, id))));
	}

	/** Waits for the bitmap of a picture path, saves it with the download button: file and toast. */
	void saves(int button, String path) {
		assertTrue(TestSupport.waitFor(() -> ShareApplication.mImageWorker.mImageCache.getBitmapFromMemCache(Urls.main + path) != null));
		click(button);
		toast(R.string.draw_load_imagesuccess);
		// The saved file is named by converPathToName under image/, and a non-zero length shows
		// bytes were written.
		assertTrue(FileUtils.getFile("image/" + FileUtils.converPathToName(path)).length() > 0);
	}

	/** Share button, then the dialog's item: the intent started for WeibofenxiangActivity. */
	Intent shares(int button, int item) {
		// Dialog item 0 gives sname sina and item 1 gives qq, as the tests below check.
		click(button);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
		return next(a, WeibofenxiangActivity.class);
	}

	/** MainActivity as the app starts it, tile 2, then tab `tab` of part 2. */
	void part2(int tab) {
		// Built with no intent, as the launcher does after the splash.
		a = Robolectric.buildActivity(MainActivity.class).setup().get();
		click(R.id.main_part2);
		assertTrue(TestSupport.waitFor(() -> a.findViewById(R.id.second_items) != null));
		ViewGroup tabs = a.findViewById(R.id.second_items);
		assertEquals(3, tabs.getChildCount());
		// Tab 0 is the one already selected, so only the other tabs are clicked.
		if (tab > 0) tabs.getChildAt(tab).performClick();
		TestSupport.waitFor(() -> true);
	}

	/** Two columns of n pictures, item k in column k%2, each as high as its width_height scaled to phone_w/2-2; returns the columns' parent. */
	View waterfall(Supplier<List<PicItem>> items, int n) {
		View d = a.getWindow().getDecorView();
		assertTrue(TestSupport.waitFor(() -> d.findViewWithTag(n - 1) != null));
		// Three parents up from the image tagged 0 is the view holding both columns.
		ViewGroup c = (ViewGroup) d.findViewWithTag(0).getParent().getParent().getParent();
		ViewGroup c0 = (ViewGroup) c.getChildAt(0), c1 = (ViewGroup) c.getChildAt(1);
		assertEquals(2, c.getChildCount());
		assertEquals(n, c0.getChildCount() + c1.getChildCount());
		// Column width: a phone_w of 540 gives 540 / 2 - 2 = 268.
		int w = PerfHelper.getIntData(PerfHelper.phone_w) / 2 - 2;
		for (int k = 0; k < n; k++) {
			// Item k sits in column k % 2 at row k / 2; item 5 is row 2 of the right column.
			View item = (k % 2 == 0 ? c0 : c1).getChildAt(k / 2);
			ImageView iv = item.findViewById(R.id.draw_image_item);
			// Read through the supplier at each check, so the list the fragment holds at that
			// moment is used.
			PicItem p = items.get().get(k);
			assertEquals(k, iv.getTag());
			assertEquals(p.title, ((TextView) item.findViewById(R.id.draw_text)).getText().toString());
			String[] wh = p.other.split("_");
			// Height is height * w / width with integer division: other 400_300 and w 268 give 300
			// * 268 / 400 = 201.
			assertEquals(Integer.parseInt(wh[1]) * w / Integer.parseInt(wh[0]), iv.getLayoutParams().height);
		}
		return (View) c.getParent();
	}

	/** The footer loads the last 2 of 12 pictures and goes. */
	View loadsMore(Supplier<List<PicItem>> items) {
		// Ten pictures show first with the loading footer visible; clicking it adds the last two
		// and hides it.
		View f = waterfall(items, 10), more = f.findViewById(R.id.loading_layout);
		assertEquals(View.VISIBLE, more.getVisibility());
		more.performClick();
		waterfall(items, 12);
		assertTrue(TestSupport.waitFor(() -> more.getVisibility() == View.GONE));
		return f;
	}

	/** Opens the viewer, then recreates it as on rotation: its picture pages come back from the saved state. */
	void viewer(Intent i, String title) {
		ActivityController<FunnyItemFragment> c = Robolectric.buildActivity(FunnyItemFragment.class, i).setup();
		a = c.get();
		shows(R.id.shh_item_count, "1/4");
		// Recreation must bring back the same group at its first picture.
		a = c.recreate().get();
		shows(R.id.shh_item_count, "1/4");
		shows(R.id.sight_title, title);
	}

	/** FunnyItemFragment opened the way FunnyFragment opens it, on the laugh group at `current`. */
	void viewer(int current, String title) throws Exception {
		// draw_items is filled with the first ten laugh rows before launch, as FunnyFragment does,
		// because the intent carries only type and position.
		ShareApplication.draw_items = FunnyFragment.getPicListByNet(Urls.draw_list, "laugh", 0, 10, true).list;
		viewer(new Intent(ShareApplication.app, FunnyItemFragment.class).putExtra("type", "laugh").putExtra("current", current), title);
	}

	static void drag(View v, int from, int to) {
		// Four events along y 100: down at from, moves to the midpoint and to, then up, each 30 ms
		// after the last. drag(p, 250, 60) sends x 250, 155, 60, 60, a leftward swipe.
		long t = SystemClock.uptimeMillis();
		for (int[] e : new int[][] { { MotionEvent.ACTION_DOWN, from }, { MotionEvent.ACTION_MOVE, (from + to) / 2 },
				{ MotionEvent.ACTION_MOVE, to }, { MotionEvent.ACTION_UP, to } })
			v.dispatchTouchEvent(MotionEvent.obtain(t, t += 30, e[0], e[1], 100, 0));
	}

	@Test
	public void part2SightShowsAGroupSavesSharesAndMovesOn() {
		part2(0);
		shows(R.id.shh_item_count, "1/4");
		shows(R.id.sight_title, "山间晨雾");
		// The first picture of the first sight group is saved.
		saves(R.id.shh_download_btn, "/img/p5001_1.png");
		Intent i = shares(R.id.shh_share_btn, 0);
		assertEquals("sina", i.getStringExtra("sname"));
		// The share text is the title and the content, each led by two spaces, and shareURL is the
		// picture path without Urls.main.
		assertEquals("  山间晨雾  薄雾漫过山脊。", i.getStringExtra("shortID"));
		assertEquals("/img/p5001_1.png", i.getStringExtra("shareURL"));
		CustomGallery g = a.findViewById(R.id.customgallery);
		MotionEvent tap = MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 100, 100, 0);
		g.onSingleTapUp(tap); // hides the overlays
		g.onSingleTapUp(tap); // and shows them again
		assertEquals(View.VISIBLE, a.findViewById(R.id.sight_point_bar).getVisibility());
		// Next moves to the following group, not to the following picture.
		click(R.id.shh_next_btn);
		shows(R.id.sight_title, "海边日落");
	}

	@Test
	public void sightPagingLoadsTheNextPageAfterGroup8AndStopsAtBothEnds() {
		part2(0);
		shows(R.id.sight_title, "山间晨雾");
		// Before the first group, prev only toasts.
		click(R.id.shh_prev_btn);
		toast(R.string.no_more_picture);
		String[] t = { "海边日落", "古镇小巷", "秋日银杏", "雪后故宫", "草原牧歌", "江南烟雨", "沙漠驼铃", "星空露营", "梯田春色" };
		for (int k = 0; k < t.length; k++) {
			int n = requests("type", "sight", "offset", "8").size();
			click(R.id.shh_next_btn);
			shows(R.id.sight_title, t[k]);
			// Page 1 holds 8 groups: only the move from group 8 to group 9 asks for offset 8.
			assertEquals("page 2 asked on the move to group " + (k + 2), k == 7, requests("type", "sight", "offset", "8").size() > n);
		}
		// Group 10 is the last; next toasts, and prev still returns to group 9.
		click(R.id.shh_next_btn);
		toast(R.string.no_more_picture);
		click(R.id.shh_prev_btn);
		shows(R.id.sight_title, "星空露营");
	}

	@Test
	public void laughWaterfallLoadsMoreAndItsDetailPagerMovesThroughThePictures() throws Exception {
		PicListFragment.getPicListByNet(Urls.draw_list, "laugh", 0, 4, true); // 4 cached rows first: tag 9 is the network's page
		part2(1);
		PicListFragment f = (PicListFragment) ((FragmentActivity) a).getSupportFragmentManager().findFragmentById(R.id.secondscroll);
		// Picture 12, tag 11, opens the detail screen, and the fragment's own list is shared
		// through draw_items.
		loadsMore(() -> f.allpics).findViewWithTag(11).performClick();
		Intent i = next(a, ImageDetailActivity.class);
		assertSame(f.allpics, ShareApplication.draw_items);
		a = Robolectric.buildActivity(ImageDetailActivity.class, i).setup().get();
		// The detail counter is one-based: index 11 of 12 reads 12/12, and next past it only
		// toasts.
		shows(R.id.item_index, "12/12");
		shows(R.id.title_name, "理想与现实");
		click(R.id.draw_next);
		toast(R.string.no_more_picture);
		click(R.id.draw_previous);
		shows(R.id.item_index, "11/12");
		shows(R.id.title_name, "考试前夜");
		// The favourite button toggles a listitempicfa row for the shown picture, 6011: added with
		// collect_success, removed with cancel_collect.
		click(R.id.draw_fav);
		toast(R.string.collect_success);
		assertEquals(1, rows("listitempicfa", "nid=?", "6011"));
		click(R.id.draw_fav);
		toast(R.string.cancel_collect);
		assertEquals(0, rows("listitempicfa", "nid=?", "6011"));
	}

	/** A SightFragment of type added to the FragmentActivity a; a's view lookups reach the first one added. */
	SightFragment sight(String type) {
		SightFragment f = SightFragment.newInstance(type);
		((FragmentActivity) a).getSupportFragmentManager().beginTransaction().add(android.R.id.content, f).commit();
		return f;
	}

	@Test
	public void sightKeepsTheLatestGroupAndEachFragmentItsOwnPictures() throws Exception {
		// A plain FragmentActivity hosts the fragment, with no MainActivity around it.
		a = Robolectric.buildActivity(FragmentActivity.class).setup().get();
		SightFragment s = sight("sight");
		shows(R.id.sight_title, "山间晨雾");
		// Requests for the next group go to a local socket that sends no reply yet; the
		// five-second timeout bounds each accept.
		ServerSocket hold = new ServerSocket(0);
		hold.setSoTimeout(5000);
		String port = System.getProperty("http.proxyPort");
		System.setProperty("http.proxyPort", "" + hold.getLocalPort());
		Socket old;
		try {
			// Connections whose first line lacks drawcontent are closed; the drawcontent request
			// is kept in old without a reply.
			click(R.id.shh_next_btn);
			while (!new BufferedReader(new InputStreamReader((old = hold.accept()).getInputStream())).readLine().contains("drawcontent")) old.close();
		} finally {
			// The proxy is restored before the second next, so that group loads normally.
			System.setProperty("http.proxyPort", port);
			hold.close();
		}
		// The second next overtakes the held request and shows group 3.
		click(R.id.shh_next_btn);
		shows(R.id.sight_title, "古镇小巷");
		// The held request answers only after group 3 is shown; the share title staying 古镇小巷
		// proves the late group is dropped.
		old.getOutputStream().write("HTTP/1.0 200 OK\r\n\r\n<pics><pic><title>old</title><icon>/o.png</icon></pic></pics>".getBytes());
		old.close(); // the older group answers last
		Thread.sleep(500);
		assertEquals("古镇小巷", shares(R.id.shh_share_btn, 0).getStringExtra("title"));
		// A second SightFragment, of type laugh, shows its own group, while the share button found
		// through a still belongs to the first fragment and keeps its title.
		SightFragment l = sight("laugh");
		assertTrue(TestSupport.waitFor(() -> l.getView() != null && "猫咪的表情".equals(((TextView) l.getView().findViewById(R.id.sight_title)).getText().toString())));
		assertEquals("古镇小巷", shares(R.id.shh_share_btn, 0).getStringExtra("title"));
		// Prev walks back through s's own groups to the first, whose point bar still has one child
		// per picture.
		click(R.id.shh_prev_btn);
		shows(R.id.sight_title, "海边日落");
		click(R.id.shh_prev_btn);
		shows(R.id.shh_item_count, "1/4");
		assertEquals(4, ((ViewGroup) s.getView().findViewById(R.id.sight_point_bar)).getChildCount());
	}

	@Test
	public void sightPagesOnAfterAShortCacheAndStopsAtAnExactPageEnd() throws Exception {
		PicListFragment.getPicListByNet(Urls.list_url, "sight", 0, 3, true); // 3 cached rows
		a = Robolectric.buildActivity(FragmentActivity.class).setup().get();
		int n = requests("type", "sight").size();
		synchronized (TestSupport.cms()) { // the network's full page comes after the cached rows show
			sight("sight");
			// Waiting for the new sight request inside the block shows the fetch has started while
			// its answer is still held.
			assertTrue(TestSupport.waitFor(() -> requests("type", "sight").size() > n));
			TestSupport.waitFor(() -> true);
		}
		// Nine sight groups are reachable with next, so paging goes on past the three cached rows.
		for (String t : new String[] { "山间晨雾", "海边日落", "古镇小巷", "秋日银杏", "雪后故宫", "草原牧歌", "江南烟雨", "沙漠驼铃", "星空露营" }) {
			if (!t.equals("山间晨雾")) click(R.id.shh_next_btn);
			shows(R.id.sight_title, t);
		}
		a = Robolectric.buildActivity(FragmentActivity.class).setup().get();
		sight("wenzhang"); // 8 groups: the page after them is empty
		// The counter reads 1/0 on a wenzhang group.
		shows(R.id.shh_item_count, "1/0");
		// Seven moves reach group 8, the last of page 1.
		for (int k = 0; k < 7; k++) click(R.id.shh_next_btn);
		int m = requests("type", "wenzhang", "offset", "8").size();
		click(R.id.shh_next_btn);
		toast(R.string.no_more_picture);
		click(R.id.shh_next_btn);
		toast(R.string.no_more_picture);
		// The empty offset 8 page is asked for once; the second next only toasts.
		assertEquals(m + 1, requests("type", "wenzhang", "offset", "8").size());
	}

	/**
	 * Title on card i, taken from a view the adapter builds afresh.
	 */
	static String card(CustomGallery g, int i) {
		return ((TextView) g.getAdapter().getView(i, null, g).findViewById(R.id.read_item_title)).getText().toString();
	}

	/**
	 * Both events are a down at (100, 100); the tests fling with vx 1000 on the first card to show
	 * refresh_data and with -1000 on the last to show loadmore_data.
	 */
	static void fling(CustomGallery g, float vx) {
		MotionEvent e = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 100, 0);
		g.onFling(e, e, vx, 0);
	}

	@Test
	public void microReadCardsRefreshAtTheFirstAndLoadMoreAtTheLast() {
		part2(2);
		CustomGallery g = a.findViewById(R.id.read_custom_gallery);
		View refresh = a.findViewById(R.id.refresh_data), more = a.findViewById(R.id.loadmore_data);
		// The first micro-read page has 8 cards.
		assertTrue(TestSupport.waitFor(() -> g.getAdapter() != null && g.getAdapter().getCount() == 8));
		assertEquals("人生如茶", card(g, 0));
		fling(g, 1000);
		assertEquals(View.VISIBLE, refresh.getVisibility());
		Object old = g.getAdapter();
		refresh.performClick();
		// Refresh sets a new adapter, again holding 8 cards.
		assertTrue(TestSupport.waitFor(() -> g.getAdapter() != old && g.getAdapter().getCount() == 8));
		g.setSelection(7);
		assertTrue(TestSupport.waitFor(() -> g.getSelectedItemPosition() == 7));
		TestSupport.waitFor(() -> true);
		fling(g, -1000);
		assertEquals(View.VISIBLE, more.getVisibility());
		more.performClick();
		// Load more swaps in an adapter holding only the next page's 2 cards, rather than
		// appending them.
		assertTrue(TestSupport.waitFor(() -> g.getAdapter().getCount() == 2));
		assertEquals("知足", card(g, 0));
		more.performClick();
		// Offsets grow by 8 per page, 0, 8 and then 16; the empty third page gives the no-more
		// toast and hides the loading view.
		assertTrue(TestSupport.waitFor(() -> requests("type", "microread", "offset", "16").size() > 0));
		assertTrue(TestSupport.waitFor(() -> "无更多数据".equals(ShadowToast.getTextOfLatestToast())));
		assertEquals(View.GONE, ((View) g.getParent()).findViewById(R.id.loading).getVisibility());
	}

	@Test
	public void readFragmentsOfTwoTypesKeepTheirOwnCards() {
		CustomGallery[] g = new CustomGallery[2];
		String[] type = { "microread", "laugh" };
		for (int k = 0; k < 2; k++) {
			FragmentActivity f = Robolectric.buildActivity(FragmentActivity.class).setup().get();
			f.getSupportFragmentManager().beginTransaction().add(android.R.id.content, ReadFragment.newInstance(type[k])).commit();
			assertTrue(TestSupport.waitFor(() -> f.findViewById(R.id.read_custom_gallery) != null));
			g[k] = f.findViewById(R.id.read_custom_gallery);
		}
		assertTrue(TestSupport.waitFor(() -> g[0].getAdapter() != null && g[1].getAdapter() != null
				&& "人生如茶".equals(card(g[0], 0)) && "猫咪的表情".equals(card(g[1], 0))));
	}

	@Test
	public void groupViewerPagesMovesBetweenGroupsSavesAndShares() throws Exception {
		viewer(0, "猫咪的表情");
		// The viewer title comes from the laugh type.
		assertEquals(ShareApplication.app.getString(R.string.painting_title_laugh), text(a, R.id.funny_title));
		ViewPager p = a.findViewById(R.id.pager);
		assertEquals(4, p.getAdapter().getCount());
		// Jumping to page index 3 reads 4/4.
		p.setCurrentItem(3, false);
		shows(R.id.shh_item_count, "4/4");
		assertEquals("猫咪睡着了。", text(a, R.id.sight_content));
		// A leftward drag from the last picture moves on to the next group.
		drag(p, 250, 60);
		shows(R.id.sight_title, "狗狗等开饭");
		// Share item 1 gives qq and the first picture of the shown group.
		Intent i = shares(R.id.shh_share_btn, 1);
		assertEquals("qq", i.getStringExtra("sname"));
		assertEquals("/img/p6002_1.png", i.getStringExtra("shareURL"));
		click(R.id.shh_prev_btn);
		shows(R.id.sight_title, "猫咪的表情");
		// The first group has no earlier one, so prev only toasts.
		click(R.id.shh_prev_btn);
		toast(R.string.no_more_picture);
		saves(R.id.shh_download_btn, "/img/p6001_1.png");
	}

	@Test
	public void collectTogglesTheGroupInListitempicfaAndIsReadBackFromIt() throws Exception {
		viewer(1, "狗狗等开饭");
		// Collect adds a listitempicfa row for the shown group's nid; after moving away and back,
		// the same button removes it, so its state is read back from the table.
		click(R.id.shh_collect_btn);
		toast(R.string.collect_success);
		assertEquals(1, rows("listitempicfa", "nid=?", "6002"));
		click(R.id.shh_next_btn);
		shows(R.id.sight_title, "孩子的作业");
		click(R.id.shh_prev_btn);
		shows(R.id.sight_title, "狗狗等开饭");
		click(R.id.shh_collect_btn);
		toast(R.string.cancel_collect);
		assertEquals(0, rows("listitempicfa", "nid=?", "6002"));
	}

	@Test
	public void funnyFragmentInAFragmentActivityShowsItsWaterfallAndOpensTheViewer() throws Exception {
		FunnyFragment.getPicListByNet(Urls.draw_list, "laugh", 0, 4, true); // 4 cached rows first: tag 9 is the network's page
		a = Robolectric.buildActivity(FragmentActivity.class).setup().get();
		FunnyFragment f = FunnyFragment.newInstance("laugh");
		((FragmentActivity) a).getSupportFragmentManager().beginTransaction().add(android.R.id.content, f).commit();
		// Tag 2 is the third picture; the viewer gets current 2 and the fragment's list through
		// draw_items.
		loadsMore(() -> f.allpics).findViewWithTag(2).performClick();
		Intent i = next(a, FunnyItemFragment.class);
		assertEquals(2, i.getIntExtra("current", -1));
		assertSame(f.allpics, ShareApplication.draw_items);
		viewer(i, "孩子的作业");
	}

	@Test
	public void getMyHeightScalesWidthHeightAndFallsBackTo200() {
		PicListFragment p = new PicListFragment();
		FunnyFragment f = new FunnyFragment();
		// 400_300 at width 538 gives 300 * 538 / 400 = 403.5, cut to 403.
		assertEquals(403, p.getMyHeight("400_300", 538));
		assertEquals(403, f.getMyHeight("400_300", 538));
		// A missing height, a zero width, a non-number and null all fall back to 200.
		for (String bad : new String[] { "400", "0_300", "a_300", null }) {
			assertEquals(200, p.getMyHeight(bad, 538));
			assertEquals(200, f.getMyHeight(bad, 538));
		}
	}

	@Test
	public void groupMovesRecordSessionsThatTheServiceReportsAndDrops() throws Exception {
		ShareApplication.draw_items = FunnyFragment.getPicListByNet(Urls.draw_list, "laugh", 0, 10, true).list;
		synchronized (TestSupport.cms()) { // the server holds its answer: prev is tapped before the group loads
			a = Robolectric.buildActivity(FunnyItemFragment.class, new Intent().putExtra("current", 0)).setup().get();
			click(R.id.shh_prev_btn);
		}
		// Prev on the first group toasts even before it has loaded, and the group shows once the
		// answer is let go.
		toast(R.string.no_more_picture);
		shows(R.id.sight_title, "猫咪的表情");
		click(R.id.shh_next_btn);
		shows(R.id.sight_title, "狗狗等开饭");
		click(R.id.shh_prev_btn);
		shows(R.id.sight_title, "猫咪的表情");
		// Each move between groups records one session: leaving 6001 and then 6002 gives two
		// apptime rows.
		assertEquals(2, rows("apptime", null));
		int from = requests("action", "apptime").size();
		// One start of the service sends every row in a single apptime request and deletes them.
		Robolectric.buildService(AppTimeStatisticsService.class).create().startCommand(0, 1);
		assertTrue(TestSupport.waitFor(() -> rows("apptime", null) == 0));
		assertEquals(from + 1, requests("action", "apptime").size());
		JSONArray d = new JSONArray(last("action", "apptime").get("data"));
		assertEquals(2, d.length());
		for (int k = 0; k < 2; k++) {
			JSONObject s = d.getJSONObject(k);
			// Sessions keep the order they were recorded in, each with kind article, mode net and
			// a start no later than its end.
			assertEquals(k == 0 ? "6001" : "6002", s.getString("id"));
			assertEquals("article", s.getString("kind"));
			assertEquals("net", s.getString("mode"));
			assertTrue(s.getLong("start") <= s.getLong("end"));
		}
	}
}
