/*
 * Exercises SettingActivity's six rows and the screens they open: text size, favourites, account
 * sharing, feedback, about, and the clear-cache action. setUp routes HTTP through
 * TestSupport.cms(). A test builds the settings screen, clicks a row through row() to collect the
 * started intent, and builds the target activity from that intent. Data is written straight into
 * DBHelper tables and read back with DataSource.count. Feedback submissions are checked in the
 * server's request log.
 */
package com.ellavel.yl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.ellavel.yl.TestSupport.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;
import com.ellavel.app.ShareApplication;
import com.ellavel.dao.DataSource;
import com.ellavel.entity.Listitem;
import com.ellavel.entity.PicItem;
import com.ellavel.setting.FeedBack;
import com.ellavel.setting.TextSize;
import com.ellavel.weibo.WeiboGuanliActivity;
import com.ellavel.yl.ui.ArticleActivity;
import com.ellavel.yl.ui.FavoritesActivity;
import com.ellavel.yl.ui.FunnyItemFragment;
import com.ellavel.yl.ui.SettingActivity;
import com.ellavel.yl.ui.SettingsVersion;
import com.utils.FileUtils;
import com.utils.cache.DBHelper;
import com.utils.cache.PerfHelper;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.Map;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
	/**
	 * Cached list tables that clearing the cache must empty; the favourites table "listitemfa" is
	 * checked separately as kept.
	 */
	static final String[] CACHES = { "listitemarticle", "listitemhead", "listitempic" };

	@Before
	public void setUp() {
		TestSupport.cms();
	}

	static SettingActivity settings() {
		return Robolectric.buildActivity(SettingActivity.class).setup().get();
	}

	/**
	 * Clicks with a null view and returns the activity the row started, or null when it started
	 * none, as the clear-cache row does.
	 */
	static Intent row(SettingActivity a, int i) {
		((ListView) a.findViewById(R.id.set_main_ListView)).performItemClick(null, i, i);
		return shadowOf(a).getNextStartedActivity();
	}

	/**
	 * Sets the fields the lists and tables need, all under cid "news", and returns the same object
	 * so it can be passed straight on.
	 */
	static <T extends Listitem> T item(T li, String nid) {
		li.nid = nid;
		li.cid = "news";
		li.title = "标题" + nid;
		return li;
	}

	/**
	 * Depth-first search returning the first TextView whose whole text equals s, or null.
	 */
	static View withText(View v, String s) {
		if (v instanceof TextView && s.equals(((TextView) v).getText().toString())) return v;
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			View f = withText(((ViewGroup) v).getChildAt(i), s);
			if (f != null) return f;
		}
		return null;
	}

	@Test
	public void rowsOpenTheirScreensAndClearCacheEmptiesImagesAndCachedLists() {
		SettingActivity a = settings();
		ListView l = a.findViewById(R.id.set_main_ListView);
		String[] titles = { "文章字号", "我的收藏", "分享设置", "用户反馈", "关于我们", "清除缓存" };
		Class<?>[] screens = { TextSize.class, FavoritesActivity.class, WeiboGuanliActivity.class, FeedBack.class,
				SettingsVersion.class };
		for (int i = 0; i < 6; i++) {
			assertEquals(titles[i], ((TextView) l.getAdapter().getView(i, null, l).findViewById(R.id.setting_txt_size)).getText().toString());
			// Only the first five rows open a screen; the sixth, clear cache, is checked below.
			if (i < 5) assertEquals(screens[i].getName(), row(a, i).getComponent().getClassName());
		}
		String u = "http://cms.example/img/settings_cache.png";
		ImageView iv = new ImageView(a);
		// Loading through the shared image worker fills both the memory cache and the "cache"
		// directory, giving the clear action something to remove.
		ShareApplication.mImageWorker.loadImage(u, iv);
		assertTrue(TestSupport.waitFor(() -> iv.getDrawable() != null));
		assertTrue(FileUtils.getFile("cache").list().length > 0);
		DBHelper db = DBHelper.getDBHelper();
		for (String t : CACHES) db.insertObject(item(new PicItem(), "1001"), t);
		db.insertObject(item(new Listitem(), "1001"), "listitemfa");
		// Clear cache starts no activity and reports only by toast.
		assertNull(row(a, 5));
		toast(R.string.clear_cache_complete);
		assertNull(ShareApplication.mImageWorker.mImageCache.getBitmapFromMemCache(u));
		assertEquals(0, FileUtils.getFile("cache").list().length);
		for (String t : CACHES) assertEquals(t, 0, DataSource.count(t, null));
		assertEquals("favourites are kept", 1, DataSource.count("listitemfa", null));
	}

	@Test
	public void chosenTextSizeIsStoredAndSetsTheArticleBodyFont() {
		TextSize t = Robolectric.buildActivity(TextSize.class, row(settings(), 0)).setup().get();
		// "middle" is checked while no size has been chosen yet.
		assertTrue(((RadioButton) t.findViewById(R.id.middle)).isChecked());
		t.findViewById(R.id.big).performClick();
		// Choosing "big" stores 20 under "textsize", the value the article CSS must then use.
		assertEquals(20, PerfHelper.getIntData("textsize"));
		// A fresh TextSize without an intent must read the stored choice back.
		t = Robolectric.buildActivity(TextSize.class).setup().get();
		assertTrue(((RadioButton) t.findViewById(R.id.big)).isChecked());
		ArticleActivity art = article(0, item(new Listitem(), "1001"));
		assertTrue(TestSupport.waitFor(() -> body(art.findViewById(R.id.article_webview)).contains("font-size:20px")));
	}

	@Test
	public void favouritesOpenAndDeleteArticlesAndOpenPicturesInTheGroupViewer() {
		DBHelper db = DBHelper.getDBHelper();
		db.insertObject(item(new Listitem(), "1001"), "listitemfa");
		db.insertObject(item(new Listitem(), "1002"), "listitemfa");
		db.insertObject(item(new PicItem(), "3001"), "listitempicfa");
		FavoritesActivity a = Robolectric.buildActivity(FavoritesActivity.class, row(settings(), 1)).setup().get();
		View root = a.getWindow().getDecorView();
		ListView l = list(a);
		// Positions passed to performItemClick and getItemAtPosition count header views, so data
		// row 0 is at h.
		int h = l.getHeaderViewsCount();
		assertEquals(2, rows(l));
		l.performItemClick(null, h, h);
		Intent open = next(a, ArticleActivity.class);
		assertEquals("1001", ((Listitem) open.getSerializableExtra("item")).nid);
		assertTrue(TestSupport.waitFor(() -> l.getChildCount() > h));
		// Child views cover only visible rows, so the child index is the position minus the first
		// visible position.
		View r = l.getChildAt(h - l.getFirstVisiblePosition());
		long t = SystemClock.uptimeMillis();
		// DOWN, then one second of looper time, then UP at the same point forms a long press,
		// which must open nothing and show a delete confirmation.
		l.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 20, r.getTop() + 5, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		l.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 20, r.getTop() + 5, 0));
		shadowOf(Looper.getMainLooper()).idle();
		assertNull("a long press opens nothing", shadowOf(a).getNextStartedActivity());
		// Confirming deletes "1001", so one favourite remains and "1002" moves up to the first
		// data row.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		TestSupport.waitFor(() -> !ShadowAlertDialog.getLatestAlertDialog().isShowing());
		assertEquals(1, DataSource.count("listitemfa", null));
		assertEquals("1002", ((Listitem) l.getItemAtPosition(h)).nid);
		// The "图片" tab switches the screen to the picture favourites.
		withText(root, "图片").performClick();
		assertTrue(TestSupport.waitFor(() -> a.findViewById(R.id.draw_image_item) != null));
		a.findViewById(R.id.draw_image_item).performClick();
		Intent v = next(a, FunnyItemFragment.class);
		// The viewer gets the index in "current" and reads the pictures from
		// ShareApplication.draw_items.
		assertEquals(0, v.getIntExtra("current", -1));
		assertEquals("3001", ShareApplication.draw_items.get(0).nid);
	}

	@Test
	public void feedbackChecksMessageAndEmailThenSendsAndKeepsTheTextOnFailure() throws Exception {
		// Counting earlier feedback requests first means the final check counts only the one this
		// test sends.
		long before = requests("action", "feedback").size();
		FeedBack f = Robolectric.buildActivity(FeedBack.class, row(settings(), 3)).setup().get();
		EditText msg = f.findViewById(R.id.suggest_info), mail = f.findViewById(R.id.qq_info);
		View send = f.findViewById(R.id.send);
		// An empty message must be refused before the e-mail is looked at.
		send.performClick();
		toast(R.string.feed_back_data_not_null);
		// Characters that have meaning in form encoding check that content reaches the server
		// unchanged.
		msg.setText("希望增加夜间模式 a&b=c+d%");
		mail.setText("reader@");
		send.performClick();
		toast(R.string.regular_email_fail);
		mail.setText("reader@example.com");
		String port = System.getProperty("http.proxyPort");
		// A port that was just closed refuses connections, so routing the proxy there makes the
		// send fail; finally restores the proxy so later requests reach CmsServer.
		ServerSocket dead = new ServerSocket(0);
		dead.close();
		System.setProperty("http.proxyPort", "" + dead.getLocalPort());
		try {
			send.performClick();
			toast(R.string.send_failure);
		} finally {
			System.setProperty("http.proxyPort", port);
		}
		// A failed send keeps the screen open, so the user's text is not lost.
		assertFalse(f.isFinishing());
		send.performClick();
		toast(R.string.send_success);
		assertTrue(f.isFinishing());
		assertEquals(before + 1, requests("action", "feedback").size());
		Map<String, String> r = last("action", "feedback");
		assertEquals("希望增加夜间模式 a&b=c+d%", r.get("content"));
		assertEquals("reader@example.com", r.get("email"));
	}

	@Test
	public void aboutShowsTheInstalledVersion() throws Exception {
		SettingsVersion v = Robolectric.buildActivity(SettingsVersion.class, row(settings(), 4)).setup().get();
		String name = v.getPackageManager().getPackageInfo(v.getPackageName(), 0).versionName;
		assertFalse(name.isEmpty());
		assertEquals("当前版本：" + name, ((TextView) v.findViewById(R.id.version_code)).getText().toString());
	}
}
