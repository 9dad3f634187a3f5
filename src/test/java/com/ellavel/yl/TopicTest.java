/*
 * Covers the topic part of the app: the topic of the day in MainActivity, past topics in
 * OldPostActivity, and a topic's comments in CommentActivity with paging, both orders, voting and
 * writing. Rows are read through row(), which skips header views. Paging is checked in the
 * server's "commentlist" requests, whose offset and order type last() joins. Every check waits on
 * the list or the log first, because loading happens off the main thread.
 */
package com.ellavel.yl;

import static com.ellavel.yl.TestSupport.*;
import static org.junit.Assert.*;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import com.ellavel.entity.Listitem;
import com.ellavel.yl.dao.Transaction;
import com.ellavel.yl.entity.Comment;
import com.ellavel.yl.ui.CommentActivity;
import com.ellavel.yl.ui.MainActivity;
import com.ellavel.yl.ui.OldPostActivity;
import com.ellavel.yl.ui.TopCommentActivity;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class TopicTest {
	@Before
	public void cms() {
		TestSupport.cms();
	}

	static Object row(ListView l, int i) {
		// i counts data rows only; header views are added to reach the adapter position.
		return l.getItemAtPosition(l.getHeaderViewsCount() + i);
	}

	/** As TopPostFragment opens it: the topic id as "ID". */
	static CommentActivity comments(String id) {
		return Robolectric.buildActivity(CommentActivity.class, new Intent().putExtra("ID", id)).setup().get();
	}

	/** Rows sorted by up votes (or by time), highest first. */
	static boolean sorted(ListView l, boolean votes) {
		for (int i = 1; i < rows(l); i++) {
			Comment a = (Comment) row(l, i - 1), b = (Comment) row(l, i);
			if (votes ? a.mUpTimes < b.mUpTimes : a.mTime.compareTo(b.mTime) < 0) return false;
		}
		return true;
	}

	static String last() {
		java.util.Map<String, String> r = TestSupport.last("action", "commentlist");
		// Gives "offset/ordertype"; after the by-time button the first page is "0/1" and the next
		// "15/1".
		return r.get("offset") + "/" + r.get("ordertype");
	}

	/** Part 3 shows the topic of the day; its refresh button loads it again. */
	@Test
	public void topicOfTheDayAndRefresh() throws Exception {
		// The count is read before the screen loads so the header's total can be compared with it.
		String n = Transaction.getCommentCount("4001");
		MainActivity m = Robolectric.buildActivity(MainActivity.class).setup().get();
		m.findViewById(R.id.main_part3).performClick();
		assertTrue(waitFor(() -> "你最想感谢的人是谁？".equals(text(m, R.id.top_head_title))));
		assertEquals("说说那个曾经帮助过你的人。", text(m, R.id.top_head_content));
		assertEquals(n, text(m, R.id.top_head_total));
		((TextView) m.findViewById(R.id.top_head_title)).setText("");
		m.findViewById(R.id.reflush_btn).performClick();
		assertTrue(waitFor(() -> "你最想感谢的人是谁？".equals(text(m, R.id.top_head_title))));
	}

	/** Past topics, a second page from the footer, pull to refresh back to the first; one list after a recreation. */
	@Test
	public void pastTopics() {
		ActivityController<OldPostActivity> c = Robolectric.buildActivity(OldPostActivity.class).setup();
		OldPostActivity a = c.get();
		View d = a.getWindow().getDecorView();
		// A footer means more pages exist, so it is waited for with the rows.
		assertTrue(waitFor(() -> TestSupport.filledList(d) != null && TestSupport.filledList(d).getFooterViewsCount() == 1));
		ListView l = TestSupport.filledList(d);
		assertEquals(15, rows(l));
		assertEquals("童年最难忘的游戏", ((Listitem) row(l, 0)).title);
		clickFooter(l);
		// The second page brings 20 rows and removes the footer, since it had fewer than a full
		// page.
		assertTrue(waitFor(() -> rows(l) == 20 && l.getFooterViewsCount() == 0));
		assertEquals("新年愿望", ((Listitem) row(l, 19)).title);
		pull(l);
		// Pulling down reloads only the first page, and the footer comes back.
		assertTrue(waitFor(() -> rows(l) == 15 && l.getFooterViewsCount() == 1));
		View r = c.recreate().get().findViewById(R.id.content);
		// After recreation the content holds exactly one child, so the old list is not added a
		// second time.
		assertEquals(1, ((ViewGroup) r).getChildCount());
		assertTrue(waitFor(() -> TestSupport.filledList(r) != null));
	}

	/** Topic comments by votes, then by time; the footer after a full page loads the next in the same order. */
	@Test
	public void topicCommentsInBothOrders() throws Exception {
		CommentActivity c = comments("4001");
		ListView l = c.findViewById(R.id.comment_list);
		assertTrue(waitFor(() -> rows(l) == 15 && l.getFooterViewsCount() == 1));
		assertTrue(sorted(l, true));
		assertFalse(sorted(l, false));
		c.findViewById(R.id.order_by_time).performClick();
		assertTrue(waitFor(() -> rows(l) == 15 && sorted(l, false)));
		assertEquals("0/1", last());
		int n = requests("action", "commentlist").size();
		clickFooter(l);
		// Polls up to about 3 s for the next page's request to appear in the log.
		for (int i = 0; i < 300 && requests("action", "commentlist").size() == n; i++) Thread.sleep(10);
		Thread.sleep(300); // the page is read while the main looper waits: the rows change only with a notify
		// ListView throws on layout when its adapter's count changes without a notify, so the two
		// counts must still agree here.
		assertEquals(l.getCount(), l.getAdapter().getCount());
		assertTrue(waitFor(() -> rows(l) > 15 && l.getFooterViewsCount() == 0));
		assertTrue(sorted(l, false));
		assertEquals("15/1", last());
		CommentActivity e = comments("4102"); // no comments yet
		toast(R.string.no_comment_data);
		// The loading view must be hidden even when the result is empty.
		assertEquals(View.GONE, e.findViewById(R.id.loading).getVisibility());
	}

	/** A tapped row opens its vote bar; an up vote raises its count. */
	@Test
	public void voteRaisesTheCount() {
		CommentActivity c = comments("4001");
		ListView l = c.findViewById(R.id.comment_list);
		int h = l.getHeaderViewsCount();
		assertTrue(waitFor(() -> l.getChildCount() > h + 1));
		Comment cm = (Comment) row(l, 0);
		int up = cm.mUpTimes;
		// The child for the first data row, found as in SettingsTest.
		View v = l.getChildAt(h - l.getFirstVisiblePosition());
		l.performItemClick(v, h, 0);
		assertEquals(View.VISIBLE, v.findViewById(R.id.comment_up_down).getVisibility());
		v.findViewById(R.id.comment_up).performClick();
		// The row is read again from the list because it may be rebound; both the success toast
		// and a count of up plus one must appear.
		assertTrue(waitFor(() -> showed(R.string.send_success)
				&& ("" + (up + 1)).equals(((TextView) l.getChildAt(h - l.getFirstVisiblePosition())
						.findViewById(R.id.comment_total_up)).getText().toString())));
		// The vote request names the comment by its mUid as "cid".
		assertTrue(requests("action", "top.comment", "cid", cm.mUid).size() > 0);
	}

	/** A comment written in TopCommentActivity shows in that topic's comments. */
	@Test
	public void topicCommentReachesTheList() {
		// An account is bound first so the comment screen can send.
		bind("sina");
		TopCommentActivity w = open(comments("4003"), R.id.comment_reply, TopCommentActivity.class);
		w.mEditText.setText("感谢每一个读者");
		w.findViewById(R.id.send_btn).performClick();
		// A successful send clears the edit box.
		assertTrue(waitFor(() -> w.mEditText.length() == 0 && showed(R.string.send_success)));
		CommentActivity c = comments("4003");
		ListView l = c.findViewById(R.id.comment_list);
		assertTrue(waitFor(() -> rows(l) > 0));
		assertEquals("感谢每一个读者", ((Comment) row(l, 0)).mContent);
	}
}
