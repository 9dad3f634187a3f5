/*
 * Thin helpers over DBHelper and ClientInfo: count and delete work on any table by a where clause,
 * list_fromDB chooses between a favourites table and the cached article and head tables, and
 * getXmlPicDataByNet downloads one page of a picture group and reads it with a pull parser.
 */
package com.ellavel.dao;

import android.database.DatabaseUtils;
import android.util.Xml;

import com.ellavel.entity.Data;
import com.ellavel.entity.Listitem;
import com.ellavel.entity.PicListItem;
import com.utils.cache.DBHelper;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;

/**
 * Cached rows from the database and the picture-group XML from the network.
 */
public class DataSource {
	/** Prefix of a type that names a local table (the favourites) instead of a cid. */
	static final String FAV = "AbsFavoritesActivity";

	/**
	 * where may be null to count every row; args fill its ? placeholders in order.
	 */
	public static long count(String table, String where, String... args) {
		return DatabaseUtils.queryNumEntries(DBHelper.getDBHelper().getReadableDatabase(), table, where, args);
	}

	public static void delete(String table, String where, String[] args) {
		DBHelper.getDBHelper().delete_fav(table, where, args);
	}

	/** Page `page` of the cached rows with cid = type. */
	public static Data getPicListDataByDB(String table, String type, int page, int count, Class<?> c) {
		Data d = new Data();
		d.list = DBHelper.getDBHelper().select(table, c, "cid=?", new String[] { type }, page, count);
		return d;
	}

	/**
	 * Cached articles of cid = type, with the head row of that cid as obj (null when none). A type
	 * "AbsFavoritesActivity<table>" pages through all rows of that table.
	 */
	public static Data list_fromDB(String type, int page, int count) {
		DBHelper db = DBHelper.getDBHelper();
		Data d = new Data();
		if (type.startsWith(FAV)) {
			// Example: type "AbsFavoritesActivitylistitemfa" reads table listitemfa with no
			// filter.
			d.list = db.select(type.substring(FAV.length()), Listitem.class, null, null, page, count);
			return d;
		}
		String[] args = new String[] { type };
		d.list = db.select("listitemarticle", Listitem.class, "cid=?", args, page, count);
		// The head is looked up for every page, so each Data of this cid carries the same obj.
		List head = db.select("listitemhead", Listitem.class, "cid=?", args, 0, 1);
		d.obj = head.isEmpty() ? null : head.get(0);
		return d;
	}

	/**
	 * The pictures of group id: &lt;pics&gt;&lt;pic&gt;&lt;title/&gt;&lt;des/&gt;&lt;icon/&gt;&lt;/pic&gt;...&lt;/pics&gt;.
	 */
	public static List<PicListItem> getXmlPicDataByNet(String url, String id, int page, int count) throws Exception {
		// offset is page times count: page 2 with count 15 asks for items from offset 30.
		String xml = ClientInfo.getinfo(url + id + "&offset=" + page * count + "&count=" + count, null);
		XmlPullParser p = Xml.newPullParser();
		p.setInput(new StringReader(xml));
		List<PicListItem> pics = new ArrayList<PicListItem>();
		PicListItem pic = null;
		for (int e = p.getEventType(); e != XmlPullParser.END_DOCUMENT; e = p.next()) {
			String name = p.getName();
			if (e == XmlPullParser.START_TAG) {
				if ("pic".equals(name)) {
					pic = new PicListItem();
				} else if (pic != null && "title".equals(name)) {
					pic.title = p.nextText();
				} else if (pic != null && "des".equals(name)) {
					pic.des = p.nextText();
				} else if (pic != null && "icon".equals(name)) {
					pic.icon = p.nextText();
				}
			} else if (e == XmlPullParser.END_TAG && "pic".equals(name)) {
				// A pic element is added when it closes, even if it had no title, des or icon.
				pics.add(pic);
				pic = null;
			}
		}
		return pics;
	}
}
