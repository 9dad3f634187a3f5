/*
 * Opens HomeActivity after cms() and checks its picture gallery and article list, then follows
 * each way off the screen. The part3 tile leads to MainActivity on its TopPostFragment, an article
 * row to ArticleActivity and a gallery picture to ImageDetailActivity. Each started intent is
 * taken with next and its extras are checked against the clicked position.
 */
package com.ellavel.yl;

import static org.junit.Assert.*;
import static com.ellavel.yl.TestSupport.next;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;
import com.ellavel.entity.Listitem;
import com.ellavel.yl.fragment.TopPostFragment;
import com.ellavel.yl.ui.*;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HomeTest {
	@Test
	public void homeShowsTilesAndItemsAndOpensMainArticleAndPicture() {
		TestSupport.cms();
		Activity h = Robolectric.buildActivity(HomeActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), HomeActivity.class)).setup().get();
		AdapterView<?> pics = (AdapterView<?>) h.findViewById(R.id.top_Gallery), arts = (AdapterView<?>) h.findViewById(R.id.home_content);
		// Both adapters arrive after the activity is set up, so counts are read only once both
		// exist.
		assertTrue(TestSupport.waitFor(() -> pics.getAdapter() != null && arts.getAdapter() != null));
		assertEquals(3, pics.getCount());
		assertEquals(3, arts.getCount());
		// The row view built for position 1 is reused below as the clicked view.
		View row = arts.getAdapter().getView(1, null, arts);
		assertEquals("父亲的旧自行车", ((TextView) row.findViewById(R.id.head_item_title)).getText().toString());
		assertTrue(h.findViewById(R.id.main_part4).isShown());

		h.findViewById(R.id.main_part3).performClick();
		Intent i = next(h, MainActivity.class);
		MainActivity m = Robolectric.buildActivity(MainActivity.class, i).setup().get();
		assertTrue(MainScreenTest.shown(m) instanceof TopPostFragment);
		assertEquals(View.VISIBLE, m.findViewById(R.id.reflush_btn).getVisibility());

		// Position and id 1 reach ArticleActivity as current_index 1 with the second item, nid
		// 1002.
		arts.performItemClick(row, 1, 1);
		Intent a = next(h, ArticleActivity.class);
		assertEquals("1002", ((Listitem) a.getSerializableExtra("item")).nid);
		assertEquals(1, a.getIntExtra("current_index", -1));

		// The whole picture list goes with the intent as current_items, and current_index names
		// the clicked picture.
		pics.performItemClick(pics.getAdapter().getView(2, null, pics), 2, 2);
		Intent p = next(h, ImageDetailActivity.class);
		assertEquals(2, p.getIntExtra("current_index", -1));
		assertEquals("海边日落", ((Listitem) ((List<?>) p.getSerializableExtra("current_items")).get(2)).title);
	}
}
