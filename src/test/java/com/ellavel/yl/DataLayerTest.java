/*
 * Checks the cache tables that list and picture fetches fill, with no screen involved. Rows
 * fetched through Transaction.getJsonData and PicListFragment.getPicListByNet are read back
 * through DataSource by cid and page. The favourite and readitem tables are checked after the
 * article favourite button is clicked. Each test calls cms() before its first fetch.
 */
package com.ellavel.yl;

import static com.ellavel.yl.TestSupport.*;
import static org.junit.Assert.*;

import android.database.DatabaseUtils;
import com.ellavel.dao.DataSource;
import com.ellavel.entity.*;
import com.ellavel.yl.dao.Transaction;
import com.ellavel.yl.fragment.PicListFragment;
import com.utils.Urls;
import com.utils.cache.DBHelper;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DataLayerTest {
	/**
	 * Data.list holds untyped elements, so rows are cast to Listitem; i counts within the returned
	 * page, not the whole table.
	 */
	static Listitem at(Data d, int i) {
		return (Listitem) d.list.get(i);
	}

	/**
	 * Returns 1 when a readitem row has nid equal to the item's n_mark and 0 when none does;
	 * quotes in n_mark are doubled so they stay inside the SQL literal.
	 */
	static long read(Listitem li) { // YiLinListFragment's read-state lookup
		return DataSource.count("readitem", "nid='" + String.valueOf(li.n_mark).replace("'", "''") + "'");
	}

	@Test
	public void cachedRowsComeBackPagedPerCid() throws Exception {
		cms();
		Transaction.getJsonData(Urls.list_url, "gushi", 0, 10, true, null);
		Transaction.getJsonData(Urls.list_url, "gushi", 1, 10, false, null);
		Transaction.getJsonData(Urls.list_url, "wenzhang", 0, 10, true, null);
		// list_fromDB takes cid, page and page size: page 2 of size 5 starts at row 10, so p2
		// holds the rows after the first ten, led by 2011 and 2012.
		Data p0 = DataSource.list_fromDB("gushi", 0, 5), p2 = DataSource.list_fromDB("gushi", 2, 5);
		assertEquals(5, p0.list.size());
		assertEquals(Arrays.asList("2011", "2012"), Arrays.asList(at(p2, 0).nid, at(p2, 1).nid));
		Listitem a = at(p0, 0);
		assertEquals("2001|gushi|狐狸与葡萄|/img/t2001.png|/img/2001.png|2001", String.join("|", a.nid, a.cid, a.title, a.icon, a.other, a.n_mark));
		// obj comes from listitemhead, which has no gushi row yet.
		assertNull(p0.obj);
		Transaction.getJsonData(Urls.list_url, "gushi", 0, 10, true, null); // a refresh replaces only its own cid
		// The refresh leaves only the ten gushi rows of its own page, while the eight wenzhang
		// rows stay.
		assertEquals(10, DataSource.list_fromDB("gushi", 0, 50).list.size());
		assertEquals(8, DataSource.list_fromDB("wenzhang", 0, 50).list.size());
		// A cid carrying a quote and an OR clause matches nothing, so the value is compared as one
		// whole string.
		assertEquals(0, DataSource.list_fromDB("gushi' OR '1'='1", 0, 50).list.size());
		// The fetched item is reused under a new nid; list_fromDB then returns this head row as
		// obj on any page.
		a.nid = "h";
		DBHelper.getDBHelper().insertObject(a, "listitemhead");
		assertEquals("h", ((Listitem) DataSource.list_fromDB("gushi", 1, 5).obj).nid);
		// Twelve laugh pictures: page 2 of size 5 starts at row 10, leaving 6011 and the row after
		// it; other holds width_height with width 300.
		PicListFragment.getPicListByNet(Urls.draw_list, "laugh", 0, 12, true);
		List<PicItem> pics = DataSource.getPicListDataByDB("listitempic", "laugh", 2, 5, PicItem.class).list;
		assertEquals(2, pics.size());
		assertEquals("6011", pics.get(0).nid);
		assertTrue(pics.get(0).other.matches("300_\\d+"));
	}

	@Test
	public void favouritesPrefixAndReadMark() throws Exception {
		cms();
		Data d = Transaction.getJsonData(Urls.list_url, "wenzhang", 0, 3, true, null);
		// Showing the article at index 1 and clicking its favourite button gives only that item a
		// readitem row and a listitemfa row.
		article(1, (Listitem[]) d.list.toArray(new Listitem[0])).findViewById(R.id.article_favorite_btn).performClick();
		assertEquals(1, read(at(d, 1)));
		assertEquals(0, read(at(d, 0)));
		// The AbsFavoritesActivity prefix makes list_fromDB read the named favourites table rather
		// than rows of a cid.
		Data fav = DataSource.list_fromDB("AbsFavoritesActivitylistitemfa", 0, 10);
		assertEquals(1, fav.list.size());
		assertEquals(at(d, 1).title, at(fav, 0).title);
		assertNull(fav.obj);
		DBHelper db = DBHelper.getDBHelper();
		PicItem p = (PicItem) PicListFragment.getPicListByNet(Urls.draw_list, "laugh", 0, 2, true).list.get(1);
		db.insertObject(p, "listitempicfa"); // as FunnyItemFragment collects
		// An empty URL with refresh false and the prefixed table name reads the picture favourites
		// back; the width_height in other survives the round trip.
		List<?> pf = PicListFragment.getPicListByNet("", "AbsFavoritesActivitylistitempicfa", 0, 1000, false).list;
		assertEquals(p.other, ((PicItem) pf.get(0)).other);
		assertNotNull(db.select_Obj_1("listitempicfa", PicItem.class, "nid=" + DatabaseUtils.sqlEscapeString(p.nid)));
		// Removing the one favourite by its bound nid leaves the prefixed read empty.
		db.delete_fav("listitemfa", "nid=?", new String[] { at(d, 1).nid });
		assertTrue(DataSource.list_fromDB("AbsFavoritesActivitylistitemfa", 0, 10).list.isEmpty());
	}
}
