/*
 * Drives the push path from end to end under Robolectric. setUp starts a PushServer on port 21114
 * and starts the NioPushServer service. It then waits until the service has stored the port it
 * connected to. Each test pushes messages and checks the shadow NotificationManager, the "push"
 * table and the broadcasts sent. The tests share static state with the app through PerfHelper, the
 * database and NioPushReceiver, so setUp clears what must not carry over and tearDown stops the
 * server. The last test drives ClientPushService directly against a bare ServerSocket.
 */
package com.ellavel.yl;

import static com.ellavel.yl.TestSupport.body;
import static com.ellavel.yl.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.webkit.WebView;
import com.ellavel.push.pushinfo;
import com.ellavel.yl.push.service.ClientPushService;
import com.ellavel.yl.push.service.NioPushReceiver;
import com.ellavel.yl.push.service.NioPushServer;
import com.ellavel.yl.push.service.PushListener;
import com.ellavel.yl.ui.ArticleActivity;
import com.utils.cache.DBHelper;
import com.utils.cache.PerfHelper;
import java.net.ServerSocket;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;
import stubs.PushServer;

@RunWith(RobolectricTestRunner.class)
public class PushTest {
	PushServer push;
	ShadowNotificationManager nm;

	@Before
	public void setUp() {
		push = PushServer.start(21114);
		Application app = RuntimeEnvironment.getApplication();
		NioPushReceiver.m_NotificationManager = null; // a static kept from an earlier test's app
		nm = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
		// Only create and onStartCommand (flags 0, start id 1) are run; the controller is not
		// kept, so the service is never destroyed here and its connection lasts until tearDown
		// stops the server.
		Robolectric.buildService(NioPushServer.class, new Intent(app, NioPushServer.class)).create().startCommand(0, 1);
		// The service is on this test's server before the test goes on, so it can't reach the next one's.
		waitFor(() -> !"".equals(PerfHelper.getStringData(NioPushServer.P_APP_PUSH_SERVER_PORT)));
	}

	@After
	public void tearDown() {
		push.stop();
	}

	@Test
	public void pushedMessageBecomesANotificationThatOpensItsArticle() {
		TestSupport.cms();
		// Arguments are pid, message text and article nid; pid "10" is the one the app shows, as
		// the next test contrasts with "11".
		push.push("10", "今日推荐：城市里的一盏灯", "1001");
		assertTrue(waitFor(() -> nm.size() == 1));
		Notification n = nm.getAllNotifications().get(0);
		String app = RuntimeEnvironment.getApplication().getString(R.string.app_name);
		// The title is the app name followed by a fixed suffix, while the text is the pushed
		// message unchanged.
		assertEquals(app + "推送信息", shadowOf(n).getContentTitle().toString());
		assertEquals("今日推荐：城市里的一盏灯", shadowOf(n).getContentText().toString());
		assertEquals("1001", stored().get(0).nid);
		// The notification's PendingIntent carries the intent that opens the article; building
		// ArticleActivity from it and finding the nid in the WebView body checks the whole tap
		// path.
		Intent open = shadowOf(n.contentIntent).getSavedIntent();
		assertEquals(ArticleActivity.class.getName(), open.getComponent().getClassName());
		WebView wv = (WebView) Robolectric.buildActivity(ArticleActivity.class, open).setup().get().findViewById(R.id.article_webview);
		assertTrue(waitFor(() -> body(wv).contains("编号 1001")));
	}

	@Test
	public void anotherPidOrSwitchedOffShowsNothing() throws Exception {
		push.push("11", "别的应用", "1002");
		// The push with pid "11" must produce no notification, so once any notification appears,
		// the only one must be the "本应用" push.
		push.push("10", "本应用", "1003");
		assertTrue(waitFor(() -> nm.size() > 0));
		assertEquals("本应用", shadowOf(nm.getAllNotifications().get(0)).getContentText().toString());
		// With push_switcher set to true, a push still arrives and is broadcast but must be
		// neither shown nor stored.
		PerfHelper.setInfo("push_switcher", true);
		push.push("10", "关闭时的推送", "1004");
		// One broadcast per push, the ignored pid included, so three means the switched-off push
		// has reached the receiver before the counts are checked.
		assertTrue(waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().size() == 3));
		// The sleep and the idle let any late handling of that third broadcast run, so a wrongly
		// made notification or row would show in the counts below.
		Thread.sleep(100);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, nm.size());
		assertEquals(1, stored().size());
	}

	@Test
	public void aClosedConnectionEndsTheReaderAndAWifilessChangeReconnects() throws Exception {
		ServerSocket ss = new ServerSocket(0);
		boolean[] err = new boolean[1];
		ClientPushService c = new ClientPushService("127.0.0.1", "" + ss.getLocalPort());
		c.setListener(new PushListener() {
			public void onReceive(String s) {}
			public void onError() { err[0] = true; }
		});
		c.start();
		// Closing the accepted socket at once gives the client end of stream; its reader must
		// report onError and end, and join waits at most 5 s for that.
		ss.accept().close();
		c.join(5000);
		ss.close();
		assertFalse(c.isAlive());
		assertTrue(err[0]);
		Application app = RuntimeEnvironment.getApplication();
		// Clearing the Wi-Fi network info makes the connectivity broadcast a change without Wi-Fi,
		// on which the receiver must start NioPushServer again.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setNetworkInfo(ConnectivityManager.TYPE_WIFI, null);
		new NioPushReceiver().onReceive(app, new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		assertEquals(NioPushServer.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
	}

	private static List<pushinfo> stored() {
		// Reads at most 10 rows of the "push" table from offset 0, with no condition.
		return DBHelper.getDBHelper().select("push", pushinfo.class, null, 0, 10);
	}
}
