/*
 * Turns broadcasts into push-service actions and notifications. A broadcast with no action, such
 * as the repeating alarm set by NioPushServer.setrep, starts NioPushServer to connect or send a
 * heartbeat. A connectivity change that leaves Wi-Fi or mobile data connected does the same, and
 * any other action schedules that alarm. ACTION_RECEIVE broadcasts carry a JSON push that is
 * parsed into a pushinfo and passed to sendMessage, which stores it and posts a notification
 * through the setNoti methods. The static NotificationManager is set in sendMessage and must be
 * non-null before setNotiType runs.
 */
package com.ellavel.yl.push.service;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;

import com.ellavel.app.ShareApplication;
import com.ellavel.entity.Listitem;
import com.ellavel.push.pushinfo;
import com.ellavel.yl.R;
import com.utils.FinalVariable;
import com.utils.cache.DBHelper;
import com.utils.cache.PerfHelper;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class NioPushReceiver extends BroadcastReceiver {
	/**
	 * Used as both the notification id and the PendingIntent request code, and incremented after
	 * each post, so every push gets its own notification instead of replacing the last (first
	 * 1000, then 1001).
	 */
	public static int TO_DO_TASK = 1000;
	public static NotificationManager m_NotificationManager = null;
	public final static String taskName = "AbsMainActivity";
	Context context;

	@Override
	public void onReceive(Context context, Intent intent) {
		this.context = context;
		
		if(intent==null||intent.getAction()==null){
			Intent g = new Intent(context, NioPushServer.class);
			g.setAction(NioPushServer.ACTION);
			context.startService(g);
			return;
		}
		String action = intent.getAction();
		if (NioPushServer.ACTION_RECEIVE.equals(action)) {
			// Pushes are handled only while the push_switcher preference reads false; otherwise
			// they are dropped.
			if (!PerfHelper.getBooleanData("push_switcher")) {
				try {
					JSONObject js = new JSONObject(intent.getStringExtra("push"));
					// A push whose pid differs from FinalVariable.pid is ignored; a malformed
					// payload or missing key throws and is only logged.
					if(!FinalVariable.pid.equals(js.getString("pid"))){
						return;
					}
						pushinfo pi = new pushinfo();
						pi.info = js.getString("msg");
						pi.nid = js.getString("aid");
						pi.pushdate=js.getString("pushdate");
						sendMessage(pi);
					
				} catch (Exception e) {
					
					e.printStackTrace();
				}
			}

		} else if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
			ConnectivityManager manager = (ConnectivityManager) context
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo wifiInfo = manager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
			NetworkInfo.State wifiState = wifiInfo == null ? null : wifiInfo.getState();
			NetworkInfo mobileInfo = manager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
			NetworkInfo.State mobileState = mobileInfo == null ? null : mobileInfo.getState();
			if ((wifiState != null&&NetworkInfo.State.CONNECTED == wifiState)||
					(mobileState != null&&NetworkInfo.State.CONNECTED == mobileState)) {
			// 网络切换
			Intent g = new Intent(context, NioPushServer.class);
			g.setAction(NioPushServer.ACTION);
			context.startService(g);
		} 
		}else {
			NioPushServer.setrep(context);
		}
	}

	public void sendMessage(pushinfo pi) throws Exception {
		// Every push is stored in the push table, even one with a blank message that posts no
		// notification.
		DBHelper.getDBHelper().insertObject(pi, "push");
		if (pi.info != null && !"".equals(pi.info.trim())) {
			Listitem item = new Listitem();
			item.nid = pi.nid;
			item.title = pi.info;
			item.getMark();
			Intent intent=null;
			// An nid that is null, empty or "0" opens the activity named by push_main; any other
			// nid opens push_article with the item as an extra and as the only entry of
			// ShareApplication.items.
			if(null==item.nid||"".equals(item.nid) ||"0".equals(item.nid)){
				// 用户自定义修改Actvity
				Class c = null;
				try {
					c = Class.forName(context.getResources().getString(R.string.push_main));
				} catch (ClassNotFoundException e) {
					e.printStackTrace();
				}

				intent = new Intent(context,c);
			}else{
				// 用户自定义修改Actvity
				Class c = null;
				try {
					c = Class.forName(context.getResources().getString(R.string.push_article));
				} catch (ClassNotFoundException e) {
					e.printStackTrace();
				}

				intent = new Intent(context,c);
				List<Listitem> lis=new ArrayList<Listitem>();
				lis.add(item);
				ShareApplication.items=lis;
				intent.putExtra("item", item);
				intent.putExtra("ID", item.nid);
			}
			intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
			if (m_NotificationManager == null) {
				m_NotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			}

			NioPushReceiver.setNotiActivity(NioPushReceiver.taskName,
					NioPushReceiver.TO_DO_TASK, R.drawable.ic_launcher, context.getResources().getString(R.string.app_name)
							+ "推送信息", pi.info, intent, context,false);
			NioPushReceiver.TO_DO_TASK++;
		}

	}

	 public static void setNotiActivity(String taskName, int taskId, int iconid,
				String title, String message, Class<? extends Activity> nextActivity,
				Context context,boolean isNoti) {
			Intent nextIntent = new Intent(context, nextActivity);
			nextIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			setNotiActivity(taskName, taskId, iconid, title, message, nextIntent,
					context,isNoti);
		}

	 /**
	  * FLAG_CANCEL_CURRENT replaces any pending intent with the same request code, so the extras
	  * of the newest intent are the ones delivered.
	  */
	 public static void setNotiActivity(String taskName, int taskId, int iconid,
				String title, String message, Intent nextIntent, Context context,boolean isNoti) {
			// The PendingIntent to launch our activity if the user selects this
			// notification
			PendingIntent contentIntent = PendingIntent.getActivity(context, taskId,
					nextIntent, PendingIntent.FLAG_CANCEL_CURRENT);
			setNotiType(taskName, taskId, iconid, title, message, contentIntent,
					context,isNoti);

		}

	 public static void setNotiType(String taskName, int taskId, int iconid,
				String title, String message, PendingIntent contentIntent,
				Context context,boolean isNoti) {
			// construct the Notification object.
			Notification myNoti = new Notification();
			 myNoti.icon = iconid;
			 myNoti.tickerText=message;
			 // Auto-cancel removes the notification when it is tapped; the sound is the app's raw
			 // push_beep resource.
			 myNoti.flags=Notification.FLAG_AUTO_CANCEL;
			 myNoti.audioStreamType=Notification.STREAM_DEFAULT;
			 myNoti.sound=Uri.parse("android.resource://" + context.getPackageName() + "/raw/push_beep"); //使用自定义声音
			 myNoti.setLatestEventInfo(context, title, message, contentIntent);
			 m_NotificationManager.notify(taskId, myNoti);
		}
}
