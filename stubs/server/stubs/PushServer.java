// Stands in for the push server at android.push.example:21114 (stubs/hosts maps it to 127.0.0.1).
// The push protocol: "1001~device~time" on the bootstrap port is answered
// "5001~127.0.0.1~<long port>"; on the long connection it takes "5002~device~time" heartbeats and
// sends "1003~<json>~<time>" for each message given (kept until a client is connected).
package stubs;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingDeque;

import static java.nio.charset.StandardCharsets.UTF_8;

public class PushServer {
	final List<Socket> clients = new CopyOnWriteArrayList<Socket>();
	final LinkedBlockingDeque<String> queue = new LinkedBlockingDeque<String>();
	ServerSocket boot, longConnection;
	volatile boolean stopped;

	public static PushServer start(int port) {
		PushServer s = new PushServer();
		try {
			InetAddress lo = InetAddress.getByName("127.0.0.1");
			s.boot = new ServerSocket(port, 50, lo);
			s.longConnection = new ServerSocket(0, 50, lo);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		s.thread(() -> {
			while (!s.stopped) {
				try (Socket c = s.boot.accept()) {
					c.setSoTimeout(10000);
					String in = s.read(c.getInputStream());
					if (in != null && in.startsWith("1001~"))
						c.getOutputStream().write(("5001~127.0.0.1~" + s.longConnection.getLocalPort()).getBytes(UTF_8));
				} catch (IOException e) {
				}
			}
		});
		s.thread(() -> {
			while (!s.stopped) {
				try {
					Socket c = s.longConnection.accept();
					s.clients.add(c);
					s.thread(() -> {
						try {
							while (s.read(c.getInputStream()) != null) ;
						} catch (IOException e) {
						}
						s.drop(c);
					});
				} catch (IOException e) {
				}
			}
		});
		s.thread(() -> { // one message at a time, apart, since the client takes each read as one message
			while (!s.stopped) {
				try {
					String m = s.queue.take();
					while (s.clients.isEmpty()) Thread.sleep(100);
					boolean sent = false;
					for (Socket c : s.clients) {
						try {
							c.getOutputStream().write(m.getBytes(UTF_8));
							c.getOutputStream().flush();
							sent = true;
						} catch (IOException e) {
							s.drop(c);
						}
					}
					if (!sent) s.queue.putFirst(m);
					Thread.sleep(300);
				} catch (InterruptedException e) {
					return;
				}
			}
		});
		return s;
	}

	void thread(Runnable r) {
		Thread t = new Thread(r, "push");
		t.setDaemon(true);
		t.start();
	}

	String read(InputStream in) throws IOException {
		byte[] b = new byte[1024];
		int n = in.read(b);
		if (n < 0) return null;
		return new String(b, 0, n, UTF_8);
	}

	void drop(Socket c) {
		clients.remove(c);
		try {
			c.close();
		} catch (IOException e) {
		}
	}

	public int port() {
		return boot.getLocalPort();
	}

	/** Queues one push; aid "" or "0" means no article. */
	public void push(String pid, String msg, String aid) {
		String date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
		String json = CmsServer.json("pid", pid, "msg", msg, "aid", aid, "pushdate", date).replace("~", "");
		queue.add("1003~" + json + "~" + System.currentTimeMillis());
	}

	public void stop() {
		stopped = true;
		for (Socket c : clients) drop(c);
		try {
			boot.close();
			longConnection.close();
		} catch (IOException e) {
		}
	}

	/** Each argument or standard-input line is "pid<TAB>msg<TAB>aid" (or just msg: pid 10, no article). */
	public static void main(String[] a) throws Exception {
		PushServer s = start(21114);
		System.out.println("PushServer on 127.0.0.1:" + s.port());
		for (String l : a) s.line(l);
		BufferedReader r = new BufferedReader(new InputStreamReader(System.in, UTF_8));
		for (String l; (l = r.readLine()) != null; ) s.line(l);
		Thread.sleep(Long.MAX_VALUE);
	}

	void line(String l) {
		String[] f = l.split("\t");
		if (f.length >= 3) push(f[0], f[1], f[2]);
		else if (!l.isEmpty()) push("10", l, "0");
	}
}
