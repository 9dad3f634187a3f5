/*
 * Background service that keeps a push connection alive. Each start with a non-null intent runs
 * connect on a new thread, and only one connect runs at a time. With a live ClientPushService,
 * connect sends a heartbeat. Otherwise it asks the fixed HOST for a server address through
 * initLine when none is stored, or reconnects to the stored one. Replies from either path reach
 * onReceive, which switches servers or rebroadcasts push payloads to NioPushReceiver.
 */
package com.ellavel.yl.push.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.Log;

import com.ellavel.app.ShareApplication;
import com.utils.cache.PerfHelper;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.util.Calendar;
import java.util.Date;

public class NioPushServer extends Service implements PushListener{
	public final static String ACTION = "com.ellavel.push.server";
	public final static String ACTION_RECEIVE = "com.ellavel.push.action_recevie";
	public final static String HOST = "android.push.example";
	public static final String P_APP_PUSH_SERVER_TIME = "p_push_server_time";
	public static final String P_APP_PUSH_SERVER_PORT = "p_push_server_port";
	public static final String P_APP_PUSH_SERVER_IP = "p_push_server_ip";

	public final static int port = 21114;
	public boolean isconnect = false;
	ClientPushService cps = null;
	public Context context;

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		int r = 0;
		if (intent == null) {
			r = super.onStartCommand(intent, flags, startId);
		} else {
				startServer();
				r = super.onStartCommand(intent, flags, startId);
		}
		return r;
	}

	boolean iserror,isload;
	

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	private int beatCount, errortime;

	@Override
	public void onError() {
		iserror = true;
	}

	public void startServer() {
		new Thread() {
			public void run() {
				// isload is checked and set under the service lock, so a second start while a
				// connect is running returns at once; finally clears the flag even when connect
				// throws.
				synchronized (NioPushServer.this) {
				if (isload) {
					if(ShareApplication.debug)
					Log.i("pushserver","推送启动..._stop");
					return;
				} else {
					if(ShareApplication.debug)
					Log.i("pushserver","推送启动..._new begin");
					isload = true;
				}
				}
				try {
					connect();
				} catch (Exception e) {
					e.printStackTrace();
				}finally{
					isload=false;
				}
			};
		}.start();

	}

	public void connect() throws Exception {
		String deviceID = Settings.Secure.getString(getContentResolver(),
				Settings.Secure.ANDROID_ID);
		try {

			// When there is no live connection, control continues to the setup below; any
			// exception raised here only sets iserror.
			if (cps == null || cps.getSocket() == null
					|| !cps.getSocket().isConnected()) {
				cps.getSocket().close();
			}else{
					String cmd = CmdDefine.CLIENT_BEAT_PACKET_CMD + "~"
							+ deviceID + "~" + getTimeinfo();
					cps.send(cmd);
					beatCount++;
					// Every tenth heartbeat closes the connection, which makes the reader thread
					// fail and call onError, and a later start opens a fresh one; at beatCount 10,
					// 10 % 10 == 0, so it closes and resets to 0.
					if (beatCount % 10 == 0) {
						if (cps.getSocket() != null) {
							try {
								cps.in.close();
								cps.isHeartbeat = true;
								cps.out.close();
								cps.getSocket().close();
							} catch (Exception e) {
								e.printStackTrace();
							}

						}
						beatCount = 0;
					}

					return;
			
			}
		} catch (Exception e) {
			iserror = true;
		}

		// An empty stored port means no server has been assigned yet, so the address is requested
		// from HOST; both iserror cases reconnect to the stored address, and the flag is only
		// cleared first.
		if ("".equals(PerfHelper.getStringData(P_APP_PUSH_SERVER_PORT))) {
			initLine(deviceID);
		} else {
			if (iserror) {
				iserror = false;
				reConnect(deviceID);
			} else {
				reConnect(deviceID);
			}

		}
	}

	public void reConnect(String deviceID) {
		try {
			cps = new ClientPushService(
					PerfHelper.getStringData(P_APP_PUSH_SERVER_IP),
					PerfHelper.getStringData(P_APP_PUSH_SERVER_PORT));
			cps.setListener(this);
			cps.start();
			String cmd = CmdDefine.CLIENT_BEAT_PACKET_CMD + "~" + deviceID
					+ "~" + getTimeinfo();
			cps.send(cmd);
		} catch (Exception e) {
			// A failed connect or send clears the stored address, so a later connect goes back
			// through initLine.
			PerfHelper.setInfo(P_APP_PUSH_SERVER_IP, "");
			PerfHelper.setInfo(P_APP_PUSH_SERVER_PORT, "");
			startServer();
			e.printStackTrace();
		}
	}

	/**
	 * Returns the time value stored from the last PUSH_CMD message, or the current time in
	 * milliseconds when none is stored yet.
	 */
	public static String getTimeinfo() {
		String oldtime = PerfHelper.getStringData(P_APP_PUSH_SERVER_TIME);
		if ("".equals(oldtime))
			return new Date().getTime() + "";
		else
			return oldtime;

	}

	public void initLine(String deviceID) throws Exception {
		if(ShareApplication.debug)
		Log.i("pushserver","reconnect");
		InetAddress address = InetAddress.getByName(HOST);
		Socket socket = new Socket(address.getHostAddress(), port);
		try {
		DataOutputStream out = new DataOutputStream(socket.getOutputStream());
		String cmd = CmdDefine.ADD_USER_SUCCESS_CMD + "~" + deviceID + "~"
				+ getTimeinfo();
		byte[] request = cmd.getBytes();
		// Reads time out after 10 seconds; shutdownOutput marks the end of the request before one
		// reply of up to 1024 bytes is read and handled by onReceive.
		socket.setSoTimeout(10 * 1000);
		out.write(request, 0, request.length);
		out.flush();
		socket.shutdownOutput();
		DataInputStream in = new DataInputStream(socket.getInputStream());
		byte[] reply = new byte[1024];
		int len = in.read(reply);
		String s = new String(reply, 0, len, CmdDefine.enc);
		onReceive(s);
		in.close();
		out.close();
		} finally {
		socket.close();
		}
	}

	@Override
			public void onReceive(String s) throws Exception {
		isconnect = true;
		if(ShareApplication.debug)
		Log.i("pushserver","收到:" + s);
		// Messages are fields joined by "~" with the command code first. "5001~host~port" replaces
		// the connection and stores the address, and "1003~payload~time" broadcasts the payload to
		// this package and stores the time for getTimeinfo; other codes are ignored.
		String params[] = s.split("~");
		int cmd = Integer.parseInt(params[0]);
		switch (cmd) {
		case CmdDefine.CLIENT_CHANGE_SERVER:
			if (cps != null && cps.getSocket() != null) {
				try {
					cps.in.close();
					cps.out.close();
					cps.getSocket().close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			cps = new ClientPushService(params[1], params[2]);
			cps.setListener(this);
			cps.start();
			String deviceID = Settings.Secure.getString(getContentResolver(),
					Settings.Secure.ANDROID_ID);
			String cm = CmdDefine.CLIENT_BEAT_PACKET_CMD + "~" + deviceID + "~"
					+ getTimeinfo();
			cps.send(cm);
			PerfHelper.setInfo(P_APP_PUSH_SERVER_IP, params[1]);
			PerfHelper.setInfo(P_APP_PUSH_SERVER_PORT, params[2]);
			break;
		case CmdDefine.PUSH_CMD:
			Intent i = new Intent();
			i.setAction(ACTION_RECEIVE);
			i.setPackage(getPackageName());
			i.putExtra("push", params[1]);
			PerfHelper.setInfo(P_APP_PUSH_SERVER_TIME, params[2]);
			sendBroadcast(i);
			break;
		default:
			break;
		}
	}

	/**
	 * Schedules a wake-up alarm that broadcasts to NioPushReceiver at once and then every 180000
	 * ms (3 * 60 * 1000); the broadcast has no action, so the receiver starts the service each
	 * time.
	 */
	public static void setrep(Context context) {
		Intent intent = new Intent();
		intent.setClass(context, NioPushReceiver.class);
		PendingIntent pd = PendingIntent.getBroadcast(context, 0, intent, 0);
		Calendar calendar = Calendar.getInstance(); // 表示现在系统时间。
		calendar.setTimeInMillis(System.currentTimeMillis()); // 设置成当前时间
		calendar.add(Calendar.SECOND, (1));
		long triggerTime = SystemClock.elapsedRealtime();
		long repeat = 3 * 60 * 1000;
		AlarmManager am = (AlarmManager) context
				.getSystemService(Context.ALARM_SERVICE);
		am.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, triggerTime,
				repeat, pd);

	}
}
