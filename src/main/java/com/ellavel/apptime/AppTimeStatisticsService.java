/*
 * Reports reading sessions in one pass off the main thread: report builds a JSON array from table
 * apptime, ClientInfo posts it, and the answer decides whether the rows are dropped. The rowid of
 * the last row read marks the batch, so rows inserted while the request is in flight survive the
 * delete and go out next time.
 */
package com.ellavel.apptime;

import android.app.Service;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.IBinder;

import com.ellavel.dao.ClientInfo;
import com.utils.Urls;
import com.utils.cache.DBHelper;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Started at launch: posts the recorded reading sessions (action=apptime) and deletes those sent
 * once the server answers code 1, then stops.
 */
public class AppTimeStatisticsService extends Service {
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		new Thread() {
			public void run() {
				try {
					report();
				} catch (Exception e) {
					e.printStackTrace();
				}
				stopSelf();
			}
		}.start();
		// Not sticky: if the process dies mid-report the service is not restarted, and the unsent
		// rows stay for the next start.
		return START_NOT_STICKY;
	}

	void report() throws Exception {
		SQLiteDatabase db = DBHelper.getDBHelper().getWritableDatabase();
		Cursor c = db.rawQuery(
				"SELECT rowid, kind, aid, mode, starttime, endtime FROM apptime ORDER BY rowid", null);
		JSONArray data = new JSONArray();
		String last = null;
		try {
			while (c.moveToNext()) {
				last = c.getString(0);
				data.put(new JSONObject().put("kind", c.getString(1)).put("id", c.getString(2))
						.put("mode", c.getString(3)).put("start", c.getString(4))
						.put("end", c.getString(5)));
			}
		} finally {
			c.close();
		}
		// An empty table sends nothing.
		if (last == null) {
			return;
		}
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("action", "apptime"));
		params.add(new BasicNameValuePair("data", data.toString()));
		// A missing or non-numeric code gives optInt 0 and counts as failure, so the rows are
		// kept.
		if (new JSONObject(ClientInfo.getinfo(Urls.main + "/api_v2.php", params)).optInt("code") == 1) {
			db.delete("apptime", "rowid <= ?", new String[] { last });
		}
	}
}
