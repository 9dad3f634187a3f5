/*
 * Covers weibo account binding and sharing. It manages accounts from settings, drives the bind
 * page's WebView callbacks, shares a picture, sends unbound users to binding first, and walks the
 * weibo tab from list to post, comments and forward. setUp routes HTTP to CmsServer and stores
 * user "u7", which appears in bind URLs and in the account names the server returns. Accounts are
 * seeded with bind() or bound through bindVia, which follows the server's redirect and hands it to
 * the page's WebViewClient the way a WebView would. Outgoing requests are checked in the server's
 * log.
 */
package com.ellavel.yl;

import static com.ellavel.yl.TestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import com.ellavel.weibo.WeiboBangdingActivity;
import com.ellavel.weibo.WeiboGuanliActivity;
import com.ellavel.weibo.WeiboItemInfor;
import com.ellavel.weibo.WeiboUserInfor;
import com.ellavel.weibo.WeibofenxiangActivity;
import com.ellavel.yl.fragment.TestWeiboListFragment;
import com.ellavel.yl.ui.FunnyItemFragment;
import com.ellavel.yl.ui.MainActivity;
import com.ellavel.yl.ui.SettingActivity;
import com.ellavel.yl.weibo.WeiboInfoActivity;
import com.ellavel.yl.weibo.WeiboShareActivity;
import com.ellavel.app.ShareApplication;
import com.ellavel.entity.PicItem;
import com.utils.cache.DBHelper;
import com.utils.cache.PerfHelper;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class WeiboTest {
	@Before
	public void setUp() {
		cms();
		// "u7" is the user that bind URLs carry ("&uid=u7") and that the server builds names from
		// ("qq_u7", "readeru7").
		PerfHelper.setInfo("set_user", "u7");
	}

	@Test
	public void settingsListAccountsBindThroughTheBindPageAndUnbind() throws Exception {
		Activity set = start(SettingActivity.class, null);
		((ListView) set.findViewById(R.id.set_main_ListView)).performItemClick(null, 2, 2);
		ActivityController<WeiboGuanliActivity> gc = Robolectric.buildActivity(WeiboGuanliActivity.class, next(set, WeiboGuanliActivity.class)).setup();
		ListView lv = (ListView) gc.get().findViewById(R.id.weiboguanli_list);
		// Three accounts are listed; row 1 is the "qq" account, as select_one("qq") confirms after
		// binding it.
		assertEquals(3, lv.getAdapter().getCount());
		assertEquals("未绑定", state(lv, 1));
		lv.performItemClick(null, 1, 1);
		bindVia(next(gc.get(), WeiboBangdingActivity.class));
		WeiboUserInfor u = DBHelper.getDBHelper().select_one("qq");
		assertEquals(Arrays.asList("qq_u7", "readeru7", "true"), Arrays.asList(u.userid, u.username, u.mark));
		// Pausing and resuming makes the screen re-read binding state from the database.
		gc.pause().resume();
		assertEquals("已绑定", state(lv, 1));
		assertEquals("未绑定", state(lv, 0));
		// Tapping a bound row asks before unbinding instead of opening the bind page.
		lv.performItemClick(null, 1, 1);
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(set.getString(R.string.shi_fou_qux_iao), shadowOf(d).getMessage().toString());
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Runs the main-thread work the confirmation posted before the row is read again.
		idle();
		assertEquals("未绑定", state(lv, 1));
		assertFalse(DBHelper.getDBHelper().select_wb_bindmark("qq"));
	}

	@Test
	public void bindPageWaitsForTheCallbackAndDecodesItsAccount() {
		WeiboBangdingActivity b = start(WeiboBangdingActivity.class, new Intent().putExtra("sname", "sina")
				.putExtra("m_mainurl", "http://push.cms.example/wb/bind_v2.php?pid=10&cid=3&uid=u7&sname=sina"));
		// A URL that is not the callback returns false, so the WebView loads it itself and the
		// page stays open.
		assertFalse(shadowOf(b.webview).getWebViewClient().shouldOverrideUrlLoading(b.webview, "http://push.cms.example/wb/login?to=callback"));
		assertFalse(b.isFinishing());
		// The callback query is percent-decoded with '+' as a space: "%2F" gives "s/9" and the
		// encoded name gives "小林 2". The account is then stored as bound and the page finishes.
		shadowOf(b.webview).getWebViewClient().onPageStarted(b.webview,
				"http://push.cms.example/wb/callback?username=%E5%B0%8F%E6%9E%97+2&sname=sina&userid=s%2F9", null);
		WeiboUserInfor u = DBHelper.getDBHelper().select_one("sina");
		assertEquals(Arrays.asList("s/9", "小林 2", "true"), Arrays.asList(u.userid, u.username, u.mark));
		assertTrue(b.isFinishing());
	}

	@Test
	public void pictureViewerSharesToBoundAccount() {
		bind("qq");
		PicItem p = new PicItem();
		p.nid = "6001";
		// The viewer reads the picture at "current" 0 from ShareApplication.draw_items.
		ShareApplication.draw_items = Arrays.asList(p);
		Activity v = start(FunnyItemFragment.class, new Intent().putExtra("type", "laugh").putExtra("current", 0));
		// Clicks until a dialog appears, because the button may do nothing until the picture has
		// loaded.
		assertTrue(waitFor(() -> {
			v.findViewById(R.id.shh_share_btn).performClick();
			return ShadowAlertDialog.getLatestAlertDialog() != null;
		}));
		// Item 1 leads to WeibofenxiangActivity for the "qq" account bound above, as the request's
		// userid shows.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		Activity s = start(WeibofenxiangActivity.class, next(v, WeibofenxiangActivity.class));
		s.findViewById(R.id.content_share).performClick();
		assertTrue(waitFor(s::isFinishing));
		assertEquals(s.getString(R.string.share_success), toast());
		Map<String, String> r = last("action", "share");
		assertEquals("POST", r.get("_method"));
		assertEquals("qq_u7", r.get("userid"));
		// The picture URL sent is built from nid "6001".
		assertEquals("http://cms.example/img/p6001_1.png", r.get("pic"));
		assertTrue(r.get("content").startsWith("猫咪的表情"));
	}

	@Test
	public void unboundAccountsGoToBindingFirst() throws Exception {
		Activity s = start(WeibofenxiangActivity.class, new Intent().putExtra("sname", "sina").putExtra("title", "t")
				.putExtra("shareURL", "/img/p6001_1.png"));
		// Counting share requests first lets the check below prove that no share was sent.
		int n = requests("action", "share").size();
		s.findViewById(R.id.content_share).performClick();
		// Unbound, the share is refused and the account manager opens while the share screen
		// stays.
		assertEquals("请先绑定微博", toast());
		next(s, WeiboGuanliActivity.class);
		assertFalse(s.isFinishing());
		// a post without picture whose retweet has none either (9002 forwards 9005)
		List<?> posts = (List<?>) TestWeiboListFragment.weilist_FromNet(TestWeiboListFragment.base_url, "yilinmag", "0&pageflag=0", "0").list;
		WeiboItemInfor post = null;
		// post stays null if "9002" is missing, which the header checks below would then expose.
		for (Object o : posts) if ("9002".equals(((WeiboItemInfor) o).getId())) post = (WeiboItemInfor) o;
		WeiboInfoActivity w = start(WeiboInfoActivity.class, new Intent().putExtra("sname", "qq").putExtra("weoboInfo", post));
		// No image view when neither the post nor its retweet has a picture.
		assertEquals(View.GONE, w.header.findViewById(R.id.myimageview_view).getVisibility());
		assertEquals("分享一句话：心里有光，路就不暗。", ((TextView) w.header.findViewById(R.id.wb_status)).getText().toString());
		w.findViewById(R.id.wb_zhuanfa).performClick();
		assertEquals("微博未绑定", toast());
		Intent b = next(w, WeiboBangdingActivity.class);
		// Forwarding unbound opens the bind page for "qq" with cid 3 and the stored user in its
		// URL.
		assertTrue(b.getStringExtra("m_mainurl").endsWith("&cid=3&uid=u7&sname=qq"));
		assertEquals(n, requests("action", "share").size());
		bind("qq"); // bound: forwarding the retweet starts from its quoted text
		w.findViewById(R.id.wb_zhuanfa).performClick();
		WeiboShareActivity f = start(WeiboShareActivity.class, next(w, WeiboShareActivity.class));
		// The forward text starts with "//@" and the quoted retweet text.
		assertEquals("//@转发：今天也要好好生活。", f.content.getText().toString());
	}

	@Test
	public void weiboTabListsPostsOpensOneWithCommentsAndForwardsIt() throws Exception {
		ActivityController<MainActivity> mc = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity m = mc.get();
		m.findViewById(R.id.main_part4).performClick();
		// With nothing bound, the weibo tab offers a choice; item 0 leads to binding "qq", the
		// sname the forward request carries.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		bindVia(next(m, WeiboBangdingActivity.class));
		// Pausing and resuming makes the tab reload for the newly bound account.
		mc.pause().resume();
		ListView[] lv = new ListView[1];
		// The fragment tag is the string given, read from the fragment's own view.
		assertTrue(waitFor(() -> (lv[0] = TestSupport.filledList(m.getSupportFragmentManager().findFragmentByTag("2131427506").getView())) != null));
		int first = rows(lv[0]);
		assertEquals(1, lv[0].getFooterViewsCount());
		clickFooter(lv[0]);
		assertTrue(waitFor(() -> rows(lv[0]) > first));
		int pos = -1;
		// Searches adapter positions, headers included, for post "9001"; pos stays -1 if it is
		// absent.
		for (int i = 0; i < lv[0].getAdapter().getCount(); i++) {
			Object o = lv[0].getAdapter().getItem(i);
			if (o instanceof WeiboItemInfor && "9001".equals(((WeiboItemInfor) o).getId())) pos = i;
		}
		lv[0].performItemClick(null, pos, pos);
		WeiboInfoActivity w = start(WeiboInfoActivity.class, next(m, WeiboInfoActivity.class));
		assertEquals("新一期杂志上市啦，欢迎阅读。", ((TextView) w.header.findViewById(R.id.wb_text)).getText().toString());
		// The first comment page holds 15 with a footer; the second adds 2 and removes the footer.
		assertTrue(waitFor(() -> w.list.size() == 15 && w.listview.getFooterViewsCount() == 1));
		w.list_footer.findViewById(R.id.info).performClick();
		assertTrue(waitFor(() -> w.list.size() == 17 && w.listview.getFooterViewsCount() == 0));
		assertEquals("已经买了！", w.list.get(0).content);
		w.findViewById(R.id.wb_zhuanfa).performClick();
		WeiboShareActivity f = start(WeiboShareActivity.class, next(w, WeiboShareActivity.class));
		f.content.setText("转发一下");
		f.findViewById(R.id.wb_commit).performClick();
		assertTrue(waitFor(f::isFinishing));
		assertEquals(f.getString(R.string.forward_success), toast());
		Map<String, String> r = last("action", "forward");
		// The forward request carries the post id, account, user id and the edited text.
		assertEquals(Arrays.asList("9001", "qq", "qq_u7", "转发一下"), Arrays.asList(r.get("sid"), r.get("sname"), r.get("userid"), r.get("content")));
	}

	/** Loads the bind page the way a WebView does: its redirect reaches the page's client. */
	private static void bindVia(Intent i) throws Exception {
		WeiboBangdingActivity b = start(WeiboBangdingActivity.class, i);
		String url = shadowOf(b.webview).getLastLoadedUrl();
		// The page must load the intent's m_mainurl unchanged.
		assertEquals(i.getStringExtra("m_mainurl"), url);
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		// With redirects off, the 302 status and its Location header can be read and handed on.
		c.setInstanceFollowRedirects(false);
		assertEquals(302, c.getResponseCode());
		// Returning true means the client handled the callback itself, after which the page
		// finishes and toasts success.
		assertTrue(shadowOf(b.webview).getWebViewClient().shouldOverrideUrlLoading(b.webview, c.getHeaderField("Location")));
		assertTrue(b.isFinishing());
		assertEquals(b.getString(R.string.account_binding_success), toast());
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static String toast() {
		// Idling first lets toasts posted to the main looper appear; with none shown the result is
		// null.
		idle();
		return ShadowToast.getTextOfLatestToast();
	}

	private static <T extends Activity> T start(Class<T> c, Intent i) {
		return Robolectric.buildActivity(c, i).setup().get();
	}

	private static String state(ListView lv, int row) {
		// A fresh row view is built for the position and its state text ("已绑定" or "未绑定") read.
		return ((TextView) lv.getAdapter().getView(row, null, lv).findViewById(R.id.st_weibo_xuanze)).getText().toString();
	}
}
