/*
 * Records a finished session as one apptime row: kind and mode come from the constructor, while
 * the id and both times come from up_end_time, which stores the times as millisecond strings.
 */
package com.ellavel.apptime;

import com.utils.cache.DBHelper;

import java.util.Date;

/**
 * One reading session of a kind ("article") and a mode ("net"); up_end_time stores it in table
 * apptime (times in ms) for AppTimeStatisticsService to report.
 */
public class SetApptime {
	String kind, mode;

	public SetApptime(Date start, String kind, String id, String openMode) {
		this.kind = kind;
		this.mode = openMode;
	}

	public void up_end_time(Date start, Date end, String id, String s) {
		DBHelper.getDBHelper().getWritableDatabase().execSQL(
				"INSERT INTO apptime (kind, aid, mode, starttime, endtime) VALUES (?, ?, ?, ?, ?)",
				new Object[] { kind, id, mode, String.valueOf(start.getTime()),
						String.valueOf(end.getTime()) });
	}
}
