/*
 * Opens one SQLite database, creates its tables from R.array.app_sql, and maps rows to objects by
 * reflection. Each public non-static String or int field is read from, or written to, the column
 * with its name. Reads page through results with an offset and a count, and writes insert whole
 * objects. One helper is shared and is rebuilt only when the application object changes.
 */
package com.utils.cache;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.ellavel.app.ShareApplication;
import com.ellavel.weibo.WeiboUserInfor;
import com.ellavel.yl.R;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

/**
 * The app's database. The schema is R.array.app_sql; rows map to the public String and int fields
 * of a class, one column per field of the same name.
 */
public class DBHelper extends SQLiteOpenHelper {
	private static DBHelper helper;
	private final Context context;

	private DBHelper(Context context) {
		// The version is 1 and onUpgrade is empty, so statements added to app_sql reach only
		// databases created from then on.
		super(context, "yl.db", null, 1);
		this.context = context;
	}

	public static synchronized DBHelper getDBHelper() {
		// The helper is rebuilt when ShareApplication.app is a different object from the context
		// it was built with, so it never outlives that application.
		if (helper == null || helper.context != ShareApplication.app) {
			helper = new DBHelper(ShareApplication.app);
		}
		return helper;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// Statements run in array order, so a table must come before anything that refers to it.
		for (String sql : context.getResources().getStringArray(R.array.app_sql)) {
			db.execSQL(sql);
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	/**
	 * c selects the fields read from each element, so every element must have those fields.
	 */
	public void insert(List list, String table, Class<?> c) {
		SQLiteDatabase db = getWritableDatabase();
		// The whole list is one transaction. An exception midway skips setTransactionSuccessful
		// and rolls back every row. A failed row makes insert return -1 rather than throw, so that
		// row is skipped while the others commit.
		db.beginTransaction();
		try {
			for (Object o : list) {
				db.insert(table, null, values(o, c));
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	public void insertObject(Object o, String table) {
		// The object's runtime class is used, so public fields declared in a subclass are written
		// too.
		getWritableDatabase().insert(table, null, values(o, o.getClass()));
	}

	public void delete_fav(String table, String where, String[] args) {
		getWritableDatabase().delete(table, where, args);
	}

	/** Rows of table matching the SQL fragment where (null = all), page `page` of `count` rows. */
	public ArrayList select(String table, Class<?> c, String where, int page, int count) {
		return select(table, c, where, null, page, count);
	}

	/** As select, with the values of the where's '?' placeholders in args. */
	public ArrayList select(String table, Class<?> c, String where, String[] args, int page, int count) {
		ArrayList list = new ArrayList();
		// The limit is "offset,count" with offset page*count; e.g. page 2 of 10 reads rows 20 to
		// 29, and page 0 of 1 reads the first row.
		Cursor cur = getReadableDatabase().query(table, null, where, args, null, null, null,
				page * count + "," + count);
		try {
			while (cur.moveToNext()) {
				// The class needs a public no-argument constructor, and any reflection failure is
				// rethrown as a RuntimeException.
				Object o = c.newInstance();
				for (Field f : fields(c)) {
					int i = cur.getColumnIndex(f.getName());
					// A field with no matching column keeps its default value, and a column with
					// no matching field is ignored.
					if (i < 0) {
						continue;
					}
					if (f.getType() == int.class) {
						f.setInt(o, cur.getInt(i));
					} else {
						// A NULL column sets the String field to null.
						f.set(o, cur.getString(i));
					}
				}
				list.add(o);
			}
		} catch (Exception e) {
			throw new RuntimeException(e);
		} finally {
			// The cursor is closed even when mapping throws.
			cur.close();
		}
		return list;
	}

	public List select_col(String table, Class<?> c, String where, int page, int count) {
		return select(table, c, where, page, count);
	}

	/** The first matching row, or null. */
	public Object select_Obj_1(String table, Class<?> c, String where) {
		List l = select(table, c, where, 0, 1);
		return l.isEmpty() ? null : l.get(0);
	}

	/** The account row of sname; an unbound one (mark "false", userid null) when there is none. */
	public WeiboUserInfor select_one(String sname) {
		// The name is passed as a bound argument, so quotes in it need no escaping.
		List l = select("accounts", WeiboUserInfor.class, "sname=?", new String[] { sname }, 0, 1);
		if (!l.isEmpty()) {
			return (WeiboUserInfor) l.get(0);
		}
		// The fallback object is not stored, and its mark "false" makes select_wb_bindmark report
		// unbound.
		WeiboUserInfor w = new WeiboUserInfor();
		w.sname = sname;
		w.mark = "false";
		return w;
	}

	public boolean select_wb_bindmark(String sname) {
		// Only the exact string "true" counts as bound, so a mark of null or "TRUE" reads as
		// unbound.
		return "true".equals(select_one(sname).mark);
	}

	private static List<Field> fields(Class<?> c) {
		List<Field> l = new ArrayList<Field>();
		for (Field f : c.getFields()) {
			// Static fields and fields of other types, such as long or Date, are left out of both
			// reads and writes.
			if (!Modifier.isStatic(f.getModifiers()) && (f.getType() == String.class || f.getType() == int.class)) {
				l.add(f);
			}
		}
		return l;
	}

	private static ContentValues values(Object o, Class<?> c) {
		ContentValues cv = new ContentValues();
		try {
			for (Field f : fields(c)) {
				if (f.getType() == int.class) {
					cv.put(f.getName(), f.getInt(o));
				} else {
					// A null String field is stored as NULL.
					cv.put(f.getName(), (String) f.get(o));
				}
			}
		} catch (IllegalAccessException e) {
			throw new RuntimeException(e);
		}
		return cv;
	}
}
