// Stands in for the app's web servers (cms.example, api.example, push.cms.example,
// push.cms.newsapp.example, yl.cms.newsapp.example): one local HTTP server reached as the JVM's
// HTTP proxy, answering by path and `action` whatever the host, from stubs/server/seed.txt.
// What clients post (comments, votes, shares, forwards) is kept in memory and shows in later answers.
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import javax.imageio.ImageIO;

import static java.nio.charset.StandardCharsets.UTF_8;

public class CmsServer {
	/** A comment (on = article/topic id; id = its uid) or a microblog status / status comment. */
	static class Entry {
		String on, id, name, text, date;
		long ts;
		int up, down, reposts;
		boolean pic;
		Entry re;
	}

	static final String HOST = "http://cms.example";
	/** Every request received, in order: its query and form parameters plus "_method" and "_path". */
	public final List<Map<String, String>> requests = Collections.synchronizedList(new ArrayList<Map<String, String>>());
	final Map<String, List<String[]>> lists = new HashMap<String, List<String[]>>();
	final Map<String, String[]> rows = new HashMap<String, String[]>(); // id -> {id, title, content, type}
	final Map<String, List<String[]>> pics = new HashMap<String, List<String[]>>(); // group id -> {des, icon}
	final List<String> home = new ArrayList<String>();
	final List<Entry> comments = new ArrayList<Entry>(), statuses = new ArrayList<Entry>(), wcomments = new ArrayList<Entry>();
	final long now = System.currentTimeMillis() / 1000;
	String welcome = "";
	int next = 90000;
	HttpServer http;
	ExecutorService pool;

	public static CmsServer start(int port) {
		CmsServer s = new CmsServer();
		try {
			s.load();
			s.http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		s.http.createContext("/", x -> {
			try {
				s.handle(x);
			} finally {
				x.close();
			}
		});
		s.pool = Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "cms");
			t.setDaemon(true);
			return t;
		});
		s.http.setExecutor(s.pool);
		s.http.start();
		return s;
	}

	public int port() {
		return http.getAddress().getPort();
	}

	public void stop() {
		http.stop(0);
		pool.shutdownNow();
	}

	public static void main(String[] a) {
		CmsServer s = start(a.length > 0 ? Integer.parseInt(a[0]) : 8089);
		System.out.println("CmsServer on 127.0.0.1:" + s.port());
	}

	void load() throws IOException {
		File f = new File(System.getProperty("user.dir")).getAbsoluteFile();
		while (f != null && !new File(f, "stubs/server/seed.txt").exists()) f = f.getParentFile();
		int ci = 0, wi = 0, wci = 0;
		for (String line : Files.readAllLines(new File(f, "stubs/server/seed.txt").toPath(), UTF_8)) {
			String[] c = line.split("\t", -1);
			if (line.startsWith("#") || c.length < 2) continue;
			if (c[0].equals("welcome")) welcome = c[1];
			else if (c[0].equals("L")) {
				String[] r = {c[2], c[3], c[4], c[1]};
				lists.computeIfAbsent(c[1], k -> new ArrayList<String[]>()).add(r);
				rows.put(c[2], r);
			} else if (c[0].equals("H")) home.add(c[1]);
			else if (c[0].equals("P")) {
				List<String[]> g = pics.computeIfAbsent(c[1], k -> new ArrayList<String[]>());
				g.add(new String[] { c[2], "/img/p" + c[1] + "_" + (g.size() + 1) + ".png" });
			}
			else if (c[0].equals("C")) {
				Entry e = entry(c[1], "" + (501 + ci), c[2], c[3], now - 3600 * ++ci);
				e.up = Integer.parseInt(c[4]);
				e.down = Integer.parseInt(c[5]);
				comments.add(e);
			} else if (c[0].equals("W")) {
				Entry e = entry(null, c[1], c[2], c[3], now - 5400 * ++wi);
				e.pic = c[4].equals("1");
				e.on = c[5]; // the retweeted (older) status, joined below
				statuses.add(e);
			} else if (c[0].equals("WC")) wcomments.add(entry(c[1], "" + (800001 + wci), c[2], c[3], now - 600 * ++wci));
		}
		for (Entry e : statuses) {
			e.re = find(statuses, e.on);
			if (e.re != null) e.re.reposts++;
		}
	}

	static Entry entry(String on, String id, String name, String text, long ts) {
		Entry e = new Entry();
		e.on = on;
		e.id = id;
		e.name = name;
		e.text = text;
		e.ts = ts;
		e.date = new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(ts * 1000));
		return e;
	}

	static Entry find(List<Entry> l, String id) {
		for (Entry e : l) if (e.id.equals(id)) return e;
		return null;
	}

	static List<Entry> on(List<Entry> l, String id) {
		List<Entry> r = new ArrayList<Entry>();
		for (Entry e : l) if (e.on.equals(id)) r.add(e);
		return r;
	}

	static void parse(String q, Map<String, String> p) {
		for (String kv : q.split("&")) {
			if (kv.isEmpty()) continue;
			int i = kv.indexOf('=');
			p.put(dec(i < 0 ? kv : kv.substring(0, i)), i < 0 ? "" : dec(kv.substring(i + 1)));
		}
	}

	static String dec(String s) {
		try {
			return URLDecoder.decode(s, "UTF-8");
		} catch (Exception e) {
			return s;
		}
	}

	static String enc(String s) {
		try {
			return URLEncoder.encode(s, "UTF-8");
		} catch (Exception e) {
			return s;
		}
	}

	void handle(HttpExchange x) throws IOException {
		URI u = x.getRequestURI(); // absolute ("http://host/p?q", proxy form) or "/p?q"
		String path = u.getRawPath() == null ? "/" : u.getRawPath(), q = u.getRawQuery() == null ? "" : u.getRawQuery();
		Map<String, String> p = new LinkedHashMap<String, String>();
		parse(q, p);
		if ("POST".equals(x.getRequestMethod())) parse(new String(x.getRequestBody().readAllBytes(), UTF_8), p);
		Map<String, String> rec = new LinkedHashMap<String, String>(p);
		rec.put("_method", x.getRequestMethod());
		rec.put("_path", path);
		requests.add(rec);
		String type = "application/json; charset=utf-8", a = p.getOrDefault("action", "");
		byte[] body;
		if (path.startsWith("/img/") || path.endsWith(".png") || path.endsWith(".jpg")) {
			body = png(path);
			type = "image/png";
		} else if (path.endsWith("/bind_v2.php")) {
			String sname = p.getOrDefault("sname", ""), uid = p.getOrDefault("uid", "");
			x.getResponseHeaders().set("Location", "http://push.cms.example/wb/callback?sname=" + enc(sname)
					+ "&userid=" + enc(sname + "_" + uid) + "&username=" + enc("reader" + uid));
			x.sendResponseHeaders(302, -1);
			return;
		} else if (path.endsWith("/wb/callback")) {
			body = "<html><body><p>绑定成功</p></body></html>".getBytes(UTF_8);
			type = "text/html; charset=utf-8";
		} else {
			synchronized (this) {
				body = api(a, p).getBytes(UTF_8);
			}
			if (a.equals("article")) type = "text/html; charset=utf-8";
			if (a.equals("drawcontent")) type = "text/xml; charset=utf-8";
		}
		x.getResponseHeaders().set("Content-Type", type);
		x.sendResponseHeaders(200, body.length);
		x.getResponseBody().write(body);
	}

	String api(String a, Map<String, String> p) {
		String id = p.getOrDefault("id", "");
		String[] r = rows.get(id);
		List<String> out = new ArrayList<String>();
		switch (a) {
		case "list":
		case "drawlist":
		case "talk_what":
			List<String[]> l = lists.getOrDefault(a.equals("talk_what") ? p.get("sa") : p.get("type"), new ArrayList<String[]>());
			for (String[] i : page(l, p, 10)) out.add(item(i));
			return list(out, "");
		case "commentlist":
			List<Entry> cl = on(comments, id);
			// ordertype 0: most up votes first (newest first among equals); otherwise newest first
			if ("0".equals(p.get("ordertype"))) cl.sort(Comparator.comparingInt((Entry e) -> -e.up));
			for (Entry e : page(cl, p, 15))
				out.add(json("uid", e.id, "name", e.name, "content", e.text, "adddate", e.date, "up_times", e.up, "down_times", e.down));
			return list(out, ",\"totals\":\"" + cl.size() + "\"");
		case "commentcount":
			return json("count", "" + on(comments, id).size());
		case "wzpl":
			if (p.getOrDefault("content", "").trim().isEmpty()) return json("code", "0", "msg", "内容不能为空");
			comments.add(0, entry(id, "" + next++, p.getOrDefault("username", ""), p.get("content"), System.currentTimeMillis() / 1000));
			return json("code", "1", "msg", "评论成功");
		case "top.comment":
			Entry c = find(comments, p.getOrDefault("cid", ""));
			if (c == null) return json("code", 0, "msg", "评论不存在");
			if ("1".equals(p.get("type"))) c.up++;
			else c.down++;
			return json("code", 1, "msg", "投票成功");
		case "welcome":
			return json("title", welcome, "icon", HOST + "/img/welcome.png");
		case "drawcontent":
			StringBuilder b = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?><pics>");
			for (String[] i : page(pics.getOrDefault(id, new ArrayList<String[]>()), p, 100))
				b.append("<pic><title>").append(xml(r[1])).append("</title><des>").append(xml(i[0]))
						.append("</des><icon>").append(i[1]).append("</icon></pic>");
			return b.append("</pics>").toString();
		case "article":
			return r == null ? "<p>没有找到这篇文章。</p>" : "<h3>" + xml(r[1]) + "</h3><p>" + xml(r[2]) + "</p><p>本文为示例文章，编号 " + id + "。</p>";
		case "home":
			for (String h : home) {
				String[] i = rows.get(h);
				out.add(json("id", h, "title", i[1], "icon", "/img/" + h + ".png", "des", i[2], "sugfrom",
						i[3].equals("sight") || i[3].equals("laugh") ? 1 : 0));
			}
			return "{\"list\":" + arr(out) + "}";
		case "weiboinfo":
			int from = "1".equals(p.get("pageflag")) ? from(statuses, p.get("lastid"), p.get("pagetime")) : 0;
			if (from >= statuses.size()) return json("code", 0, "msg", "没有更多了"); // no statuses: the app's "no more"
			for (Entry e : statuses.subList(from, Math.min(from + 15, statuses.size()))) out.add(status(e, true));
			return "{\"statuses\":" + arr(out) + "}";
		case "comments":
			List<Entry> wl = on(wcomments, p.getOrDefault("sid", ""));
			int f = "1".equals(p.get("pageflag")) ? from(wl, p.get("twitterid"), p.get("pagetime")) : 0;
			for (Entry e : wl.subList(f, Math.min(f + 15, wl.size())))
				out.add(json("id", e.id, "text", e.text, "timestamp", "" + e.ts, "nick", e.name, "head", HOST + "/img/h" + e.name.hashCode()));
			return "{\"data\":{\"info\":" + arr(out) + "}}";
		case "share":
		case "forward":
			Entry s = entry(null, "" + next++, p.getOrDefault("userid", ""), p.getOrDefault("content", ""), System.currentTimeMillis() / 1000);
			s.pic = !p.getOrDefault("pic", "").isEmpty();
			s.re = find(statuses, p.getOrDefault("sid", ""));
			if (s.re != null) s.re.reposts++;
			statuses.add(0, s);
			return json("code", 1);
		case "feedback":
		case "apptime":
			return json("code", 1);
		}
		return json("code", 0, "msg", "unknown action");
	}

	static int num(String s, int d) {
		try {
			return Integer.parseInt(s);
		} catch (Exception e) {
			return d;
		}
	}

	static <T> List<T> page(List<T> l, Map<String, String> p, int n) {
		int off = Math.max(0, num(p.get("offset"), 0)), end = off + Math.max(0, num(p.get("count"), n));
		return l.subList(Math.min(off, l.size()), Math.min(end, l.size()));
	}

	/** Where a "more" page starts: after the entry lastid, else at the first entry older than pagetime. */
	static int from(List<Entry> l, String lastid, String pagetime) {
		for (int i = 0; i < l.size(); i++) if (l.get(i).id.equals(lastid)) return i + 1;
		long t = 0;
		try {
			t = Long.parseLong(pagetime);
		} catch (Exception e) {
		}
		for (int i = 0; i < l.size(); i++) if (l.get(i).ts < t) return i;
		return l.size();
	}

	String item(String[] r) {
		String id = r[0], img = "/img/" + id + ".png";
		return json("id", id, "gid", id, "title", r[1], "content", r[2], "des", r[2], "img", img, "thumb", "/img/t" + id + ".png",
				"icon", img, "count", "" + on(comments, id).size(), "width", 300, "height", 200 + Math.abs(id.hashCode() % 4) * 50);
	}

	String status(Entry s, boolean top) {
		SimpleDateFormat f = new SimpleDateFormat("EEE MMM dd HH:mm:ss Z yyyy", Locale.US);
		f.setTimeZone(TimeZone.getTimeZone("GMT+08:00"));
		String uid = "u" + Math.abs(s.name.hashCode() % 100000);
		List<Object> kv = new ArrayList<Object>(java.util.Arrays.asList("created_at", f.format(new Date(s.ts * 1000)),
				"timestamp", "" + s.ts, "comments_count", "" + on(wcomments, s.id).size(), "reposts_count", "" + s.reposts,
				"id", s.id, "source", "网页", "text", s.text,
				"user", new StringBuilder(json("profile_image_url", HOST + "/img/" + uid, "name", s.name, "id", uid))));
		if (s.pic) {
			String u = HOST + "/img/wb" + s.id;
			kv.addAll(java.util.Arrays.asList("thumbnail_pic", u + "_s.png", "bmiddle_pic", u + "_m.png", "original_pic", u + "_o.png"));
		}
		if (top && s.re != null) kv.addAll(java.util.Arrays.asList("retweeted_status", new StringBuilder(status(s.re, false))));
		return json(kv.toArray());
	}

	/** A JSON object from key, value pairs: String values are quoted, others (numbers, StringBuilder of JSON) written raw. */
	static String json(Object... kv) {
		StringBuilder b = new StringBuilder("{");
		for (int i = 0; i < kv.length; i += 2) {
			b.append(i > 0 ? "," : "").append(quote((String) kv[i])).append(':');
			b.append(kv[i + 1] instanceof String ? quote((String) kv[i + 1]) : String.valueOf(kv[i + 1]));
		}
		return b.append('}').toString();
	}

	/** A list page; an empty one answers without "list", which the app reads as no (more) data. */
	static String list(List<String> out, String more) {
		return out.isEmpty() ? json("code", 0, "msg", "暂无数据") : "{\"list\":" + arr(out) + more + "}";
	}

	static String arr(List<String> l) {
		return "[" + String.join(",", l) + "]";
	}

	static String quote(String s) {
		StringBuilder b = new StringBuilder("\"");
		for (char c : s.toCharArray()) {
			if (c == '"' || c == '\\') b.append('\\').append(c);
			else if (c < 0x20) b.append(String.format("\\u%04x", (int) c));
			else b.append(c);
		}
		return b.append('"').toString();
	}

	static String xml(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	/** A small solid PNG whose colour depends on the path, so different pictures look different. */
	static byte[] png(String path) throws IOException {
		BufferedImage im = new BufferedImage(96, 64, BufferedImage.TYPE_INT_RGB);
		Color c = Color.getHSBColor((path.hashCode() & 0xff) / 255f, 0.5f, 0.8f);
		for (int y = 0; y < 64; y++) for (int x = 0; x < 96; x++) im.setRGB(x, y, c.getRGB());
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		ImageIO.write(im, "png", b);
		return b.toByteArray();
	}
}
