/*
 * Robolectric tests for the article screen, its comment list and the comment composer, run through
 * helpers from TestSupport that open screens, wait for background work, count rows and look up
 * sent requests. Each test starts from TestSupport.cms(). Expected comment counts are read through
 * Transaction.getCommentCount at run time rather than written as fixed numbers.
 */
package com.ellavel.yl;

import static com.ellavel.yl.TestSupport.*;
import static org.junit.Assert.*;

import android.content.Intent;
import android.webkit.WebView;
import android.widget.ListView;
import com.ellavel.app.ShareApplication;
import com.ellavel.entity.Items;
import com.ellavel.entity.Listitem;
import com.ellavel.weibo.WeiboGuanliActivity;
import com.ellavel.weibo.WeibofenxiangActivity;
import com.ellavel.yl.dao.Transaction;
import com.ellavel.yl.ui.AritcleCommentActivity;
import com.ellavel.yl.ui.ArticleActivity;
import com.ellavel.yl.ui.ArticleCommentsActivity;
import com.utils.cache.PerfHelper;
import java.util.ArrayList;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ArticleTest {
	@Before
	public void cms() {
		TestSupport.cms();
	}

	static Listitem item(String nid) {
		Listitem i = new Listitem();
		// nid and cid get the same value. The icon is a relative path such as "/img/1001.png",
		// which the share check later expects back unchanged as "shareURL".
		i.nid = i.cid = nid;
		i.title = "t" + nid;
		i.icon = "/img/" + nid + ".png";
		i.getMark();
		return i;
	}

	/** An article opened from the list: its body at the chosen text size and its comment count. */
	@Test
	public void articleOpenedFromTheList() throws Exception {
		// The size is stored before the article opens, so the page body should carry
		// font-size:20px.
		PerfHelper.setInfo("textsize", 20);
		// The count is read before the screen opens, and waitFor then compares the screen's count
		// with it.
		String n = Transaction.getCommentCount("1001");
		// The screen opens at index 0 of two items, so next moves to 1002 and previous back to
		// 1001.
		ArticleActivity a = article(0, item("1001"), item("1002"));
		WebView web = a.findViewById(R.id.article_webview);
		assertTrue(waitFor(() -> body(web).contains("深夜的街角") && n.equals(text(a, R.id.comment_count))));
		assertTrue(body(web).contains("font-size:20px"));
		// Exactly one readitem row per opened article is expected.
		assertEquals(1, rows("readitem", "nid=?", "1001"));
		a.findViewById(R.id.article_next_btn).performClick();
		assertEquals("t1002", text(a, R.id.article_title_content));
		assertTrue(waitFor(() -> body(web).contains("那辆自行车")));
		assertEquals(1, rows("readitem", "nid=?", "1002"));
		a.findViewById(R.id.article_preve_btn).performClick();
		assertTrue(waitFor(() -> body(web).contains("深夜的街角")));
		// The button toggles: the first click adds a listitemfa row and the second removes it, and
		// both toasts are expected.
		a.findViewById(R.id.article_favorite_btn).performClick();
		assertEquals(1, rows("listitemfa", "nid=?", "1001"));
		a.findViewById(R.id.article_favorite_btn).performClick();
		assertEquals(0, rows("listitemfa", "nid=?", "1001"));
		assertTrue(waitFor(() -> showed(R.string.collect_success) && showed(R.string.cancel_collect)));
		// The share screen receives the raw relative icon; WeibofenxiangActivity adds Urls.main
		// itself.
		WeibofenxiangActivity s = open(a, R.id.article_share_btn, WeibofenxiangActivity.class);
		assertEquals("1001", s.getIntent().getStringExtra("aid"));
		assertEquals("/img/1001.png", s.getIntent().getStringExtra("shareURL"));
	}

	/** Previous before the first and next after the last article stay put. */
	@Test
	public void pagingStopsAtTheEnds() {
		// With a single item both buttons are at an end, so the title must not change.
		ArticleActivity a = article(0, item("1003"));
		a.findViewById(R.id.article_preve_btn).performClick();
		a.findViewById(R.id.article_next_btn).performClick();
		assertEquals("t1003", text(a, R.id.article_title_content));
	}

	static ArticleCommentsActivity comments(String nid) {
		ArticleActivity a = article(0, item(nid));
		// The test waits for the count before opening the comments, so the article has finished
		// loading first.
		waitFor(() -> text(a, R.id.comment_count).length() > 0);
		return open(a, R.id.article_comments_btn, ArticleCommentsActivity.class);
	}

	/** An article's comments: total, rows and the empty text. */
	@Test
	public void commentsOfAnArticle() throws Exception {
		String n = Transaction.getCommentCount("1001");
		ArticleCommentsActivity c = comments("1001");
		// comment_count shows the number followed by 条, and how_comments shows the same number in
		// parentheses.
		assertEquals(n + "条", text(c, R.id.comment_count));
		assertTrue(waitFor(() -> ("(" + n + ")").equals(text(c, R.id.how_comments))));
		ListView l = list(c);
		// The item rows follow the header views, so items are read from position h onward.
		int h = l.getHeaderViewsCount(), rows = rows(l);
		assertEquals(Integer.parseInt(n), rows);
		ArrayList<String> des = new ArrayList<String>();
		for (int i = 0; i < rows; i++)
			des.add(((Items) l.getItemAtPosition(h + i)).des);
		assertTrue(des.contains("深夜的灯最温暖。"));
		// Article 1005 is expected to have no comments, which gives the empty text and "(0)".
		ArticleCommentsActivity e = comments("1005");
		assertTrue(waitFor(() -> e.getString(R.string.no_data_comments).equals(text(e, R.id.loading))));
		assertEquals("(0)", text(e, R.id.how_comments));
		pull(l); // the first screen still refreshes its own article's comments
		// The latest commentlist request must carry id 1001, not 1005.
		assertTrue(waitFor(() -> "1001".equals(last("action", "commentlist").get("id"))));
	}

	/** With a bound QQ account (no Sina one) the comment is sent under its name. */
	@Test
	public void commentSentWithABoundAccount() throws Exception {
		// Only qq is bound, so the composer must use it, and the request is expected to carry
		// username qqreader.
		bind("qq");
		ShareApplication.mainurl = "&uid=u9"; // as InitActivity sets it
		// The count is read before sending, so exactly one more is expected afterwards.
		int before = Integer.parseInt(Transaction.getCommentCount("1004"));
		AritcleCommentActivity w = open(comments("1004"), R.id.article_comment_img, AritcleCommentActivity.class);
		w.mEditText.setText("好文章");
		w.findViewById(R.id.send_btn).performClick();
		// A success clears the field and shows send_success.
		assertTrue(waitFor(() -> w.mEditText.length() == 0 && showed(R.string.send_success)));
		assertEquals(before + 1, Integer.parseInt(Transaction.getCommentCount("1004")));
		// Exactly one wzpl request is expected, with uid u9 taken from mainurl and the path
		// /api_v2.php.
		assertEquals(1, requests("action", "wzpl", "username", "qqreader", "uid", "u9", "_path", "/api_v2.php").size());
	}

	/** The composer's rules: counter, empty input, no bound account, a failure reply. */
	@Test
	public void composerRules() {
		// null counts as 0, and the example counts "ab" as 2 and "中文" as 4, for 6 in all.
		assertEquals(0, AritcleCommentActivity.getCharacterNum(null));
		assertEquals(6, AritcleCommentActivity.getCharacterNum("ab中文"));
		AritcleCommentActivity w = Robolectric.buildActivity(AritcleCommentActivity.class,
				new Intent().putExtra("id", "1006")).setup().get();
		w.mEditText.setText("ab中文");
		// With 6 counted, the counter shows 137, which is 140 minus 6 / 2.
		assertEquals("137", text(w, R.id.zishu_textView));
		// 141 Chinese characters go over the limit, so the counter turns red.
		w.mEditText.setText(new String(new char[141]).replace('\0', '中'));
		assertEquals(w.getResources().getColor(R.color.red), w.zishu_textView.getCurrentTextColor());
		w.mEditText.setText("");
		// Empty text is refused with data_not_null before any account check.
		w.findViewById(R.id.send_btn).performClick();
		assertTrue(showed(R.string.data_not_null));
		w.mEditText.setText("无账号");
		// With no bound account the composer opens WeiboGuanliActivity and sends nothing, which
		// the last assertion checks.
		w.findViewById(R.id.send_btn).performClick();
		next(w, WeiboGuanliActivity.class);
		bind("sina");
		// Blank but non-empty text is still sent once sina is bound, and a failure reply keeps the
		// text in the field.
		w.mEditText.setText("  ");
		w.findViewById(R.id.send_btn).performClick();
		assertTrue(waitFor(() -> showed(R.string.send_failure)));
		assertEquals("  ", w.mEditText.getText().toString());
		// Exactly one wzpl request for 1006 shows that the two earlier attempts sent nothing.
		assertEquals(1, requests("action", "wzpl", "id", "1006").size());
		assertEquals(0, requests("action", "wzpl", "content", "无账号").size());
	}
}
