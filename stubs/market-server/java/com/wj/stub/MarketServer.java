// Stand-in for the market server: answers the client's lists, details, comments, updates, push and APK downloads from market-data.txt.
package com.wj.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.Executors;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class MarketServer {
	static final String BASE = "http://localhost";
	static final String KEY = "com.wj.stub.MarketServer";

	static class App { String[] f; String id, kind, pname; int vercode, downloads; }

	private static HttpServer server;
	private static final Map<String, App> apps = new LinkedHashMap<String, App>();
	private static final List<String[]> kinds = new ArrayList<String[]>(), sections = new ArrayList<String[]>(), pushes = new ArrayList<String[]>();
	private static final Map<String, String[]> subjects = new LinkedHashMap<String, String[]>();
	private static final Map<String, List<String[]>> comments = new HashMap<String, List<String[]>>();
	private static final Map<String, Integer> stats = new HashMap<String, Integer>();
	private static final Map<String, byte[]> apks = new HashMap<String, byte[]>();
	private static String[] hotwords = {}, release;
	private static boolean pushOn = true;
	private static volatile int throttle;

	/** Starts the server on 127.0.0.1:80 once; a server left by another class loader (Robolectric sandbox) is stopped first. */
	public static synchronized HttpServer start() throws IOException {
		if (server != null && System.getProperties().get(KEY) == server) return server;
		Object old = System.getProperties().get(KEY);
		if (old instanceof HttpServer) ((HttpServer) old).stop(0);
		reset();
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 50);
		server.setExecutor(Executors.newCachedThreadPool(r -> { Thread t = new Thread(r, "market-server"); t.setDaemon(true); return t; }));
		server.createContext("/", MarketServer::handle);
		server.start();
		System.getProperties().put(KEY, server);
		return server;
	}

	public static synchronized void stop() {
		if (server == null) return;
		server.stop(0);
		System.getProperties().remove(KEY, server);
		server = null;
	}

	/** Reloads the data file and forgets stored comments, counts, push switches and the throttle. */
	public static synchronized void reset() throws IOException {
		apps.clear(); kinds.clear(); sections.clear(); pushes.clear(); subjects.clear(); comments.clear(); stats.clear(); apks.clear();
		pushOn = true; throttle = 0;
		BufferedReader r = new BufferedReader(new InputStreamReader(MarketServer.class.getResourceAsStream("/market-data.txt"), StandardCharsets.UTF_8));
		for (String line; (line = r.readLine()) != null;) {
			if (line.isEmpty() || line.startsWith("#")) continue;
			String[] f = line.split("\\|", -1);
			switch (f[0]) {
			case "kind": kinds.add(f); break;
			case "subject": subjects.put(f[1], f); break;
			case "section": sections.add(f); break;
			case "comment": comments.computeIfAbsent(f[1], k -> new ArrayList<String[]>()).add(f); break;
			case "hotwords": hotwords = f[1].split(","); break;
			case "push": pushes.add(f); break;
			case "release": release = f; break;
			case "app":
				App a = new App(); a.f = f; a.id = f[1]; a.kind = f[2]; a.pname = f[4];
				a.vercode = Integer.parseInt(f[6]); a.downloads = Integer.parseInt(f[10]);
				apps.put(a.id, a);
			}
		}
		r.close();
	}

	/** Install statistics: how often id was reported with type 2 (install clicked) or 3 (installed). */
	public static synchronized int statCount(String softId, String type) { Integer n = stats.get(softId + "/" + type); return n == null ? 0 : n; }

	/** Downloads of softId started at byte 0 since the last reset. */
	public static synchronized int downloadCount(String softId) { return statCount(softId, "dl"); }

	/** Comment texts of softId (31921 = feedback), newest first. */
	public static synchronized List<String> comments(String softId) {
		List<String> l = new ArrayList<String>();
		for (String[] c : sortedComments(softId)) l.add(c[6]);
		return l;
	}

	/** Switches all push messages off (push answers 404) or back to the data's choice. */
	public static synchronized void setPushActive(boolean on) { pushOn = on; }

	/** Marks push message id active or not; the newest active one is served. */
	public static synchronized void setPushActive(String id, boolean active) {
		for (String[] p : pushes) if (p[1].equals(id)) p[3] = active ? "1" : "0";
	}

	/** Limits APK downloads to bytesPerSecond (0 = unlimited). */
	public static void setThrottle(int bytesPerSecond) { throttle = bytesPerSecond; }

	/** The APK bytes served for softId, or null when the id is unknown. */
	public static synchronized byte[] apk(String softId) throws IOException {
		String pname; int vc;
		if (apps.containsKey(softId)) { pname = apps.get(softId).pname; vc = apps.get(softId).vercode; }
		else if (release != null && release[1].equals(softId)) { pname = release[2]; vc = Integer.parseInt(release[5]); }
		else return null;
		byte[] b = apks.get(softId);
		if (b == null) {
			// The package is generated rather than fetched. Android cannot install it because it
			// has no AndroidManifest.xml, only package.txt and classes.dex, and classes.dex is
			// filled with random bytes. Seeding Random with softId makes the filler (204800 to
			// 307199 bytes) the same after every reset(). The entry times are fixed too, so the
			// bytes and the ETag stay the same from run to run.
			Random rnd = new Random(Long.parseLong(softId));
			byte[] fill = new byte[200 * 1024 + rnd.nextInt(100 * 1024)];
			rnd.nextBytes(fill);
			ByteArrayOutputStream o = new ByteArrayOutputStream();
			ZipOutputStream z = new ZipOutputStream(o);
			ZipEntry e = new ZipEntry("package.txt"); e.setTimeLocal(LocalDateTime.of(2014, 1, 1, 0, 0)); z.putNextEntry(e);
			z.write(("package=" + pname + "\nversionCode=" + vc + "\n").getBytes(StandardCharsets.UTF_8));
			e = new ZipEntry("classes.dex"); e.setTimeLocal(LocalDateTime.of(2014, 1, 1, 0, 0)); z.putNextEntry(e);
			z.write(fill);
			z.close();
			apks.put(softId, b = o.toByteArray());
		}
		return b;
	}

	public static void main(String[] args) throws IOException {
		start();
		System.out.println("market server stand-in on http://127.0.0.1:80/");
	}

	// ---- requests ----

	static void handle(HttpExchange x) throws IOException {
		try {
			String path = x.getRequestURI().getRawPath();
			Map<String, String> q = query(x.getRequestURI().getRawQuery());
			if ("POST".equals(x.getRequestMethod())) q.putAll(query(new String(x.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1)));
			String a = q.get("a");
			if ((path.equals("/xml.asp") || path.equals("/api/")) && "4".equals(a)) download(x, q.get("id"));
			else synchronized (MarketServer.class) {
				if (path.startsWith("/img/") || path.startsWith("/up/")) image(x, path);
				else if (path.equals("/xml.asp") && "16".equals(a)) push(x);
				else if (path.equals("/api/") && ("1".equals(a) || "2".equals(a))) page(x, order("3", all()), q, 10);
				else if (path.equals("/show.asp") && "3".equals(a)) showPage(x, apps.get(q.get("id")));
				else route(x, path, q);
			}
		} catch (IOException e) {
			// the client went away, e.g. a paused download
		} catch (RuntimeException e) {
			e.printStackTrace();
			try { send(x, 500, "text/plain; charset=utf-8", "error".getBytes()); } catch (IOException | RuntimeException ignored) { }
		} finally {
			x.close();
		}
	}

	static void route(HttpExchange x, String path, Map<String, String> q) throws IOException {
		switch (path) {
		case "/api/recommend.xml": recommend(x); break;
		case "/api/subjects.xml": subjectList(x, "4".equals(q.get("Recommend")) ? "banner" : "topic"); break;
		case "/api/subject.xml": page(x, subjectApps(q.get("s")), q, 10); break;
		case "/api/kinds.xml": kindMenu(x, q.get("type")); break;
		case "/api/kindlist.xml": kindList(x, q); break;
		case "/api/list.xml": page(x, order("hot".equals(q.get("sort")) ? "3" : "2", all()), q, 10); break;
		case "/api/info.xml": detail(x, apps.get(q.get("id"))); break;
		case "/api/related.xml": related(x, q); break;
		case "/api/comments.xml": commentList(x, q); break;
		case "/api/comment_add": commentAdd(x, q); break;
		case "/api/hotwords.txt": send(x, 200, "text/plain; charset=utf-8", (String.join("||", hotwords) + "||").getBytes(StandardCharsets.UTF_8)); break;
		case "/api/search.xml": search(x, q); break;
		case "/api/checkupdate.xml": checkUpdate(x, q); break;
		case "/api/selfupdate.xml": selfUpdate(x); break;
		case "/api/stat": stat(x, q); break;
		case "/api/banner.xml": bannerApps(x); break;
		case "/": send(x, 200, "text/html; charset=utf-8", "<html><body><h3>应用市场</h3><p>Market server stand-in.</p></body></html>".getBytes(StandardCharsets.UTF_8)); break;
		default: notFound(x);
		}
	}

	static List<App> all() { return new ArrayList<App>(apps.values()); }

	/** o = 2 newest (time, then softid, descending), 3 hot (downloads); anything else keeps the given order. */
	static List<App> order(String o, List<App> l) {
		if ("2".equals(o)) l.sort(Comparator.comparing((App a) -> a.f[9]).thenComparing(a -> Long.parseLong(a.id)).reversed());
		else if ("3".equals(o)) l.sort(Comparator.comparingInt((App a) -> a.downloads + statCount(a.id, "dl")).reversed());
		return l;
	}

	static List<App> subjectApps(String id) {
		List<App> l = new ArrayList<App>();
		String[] s = id == null ? null : subjects.get(id);
		if (s != null) for (String a : s[5].split(",")) if (apps.containsKey(a)) l.add(apps.get(a));
		return l;
	}

	static void kindList(HttpExchange x, Map<String, String> q) throws IOException {
		String c = q.get("c"), o = q.get("o");
		if (o != null && !o.isEmpty() && !o.equals("1") && !o.equals("2") && !o.equals("3")) { page(x, subjectApps(o), q, 10); return; }
		List<App> l = new ArrayList<App>();
		for (App a : apps.values()) if (c == null || a.kind.equals(c)) l.add(a);
		page(x, order(o, l), q, 10);
	}

	static void related(HttpExchange x, Map<String, String> q) throws IOException {
		App me = apps.get(q.get("id"));
		List<App> l = new ArrayList<App>();
		if (me != null) for (App a : apps.values()) if (a.kind.equals(me.kind) && a != me) l.add(a);
		page(x, order("3", l), q, 4);
	}

	static void search(HttpExchange x, Map<String, String> q) throws IOException {
		String k = q.get("key");
		k = k == null ? "" : dec(k, StandardCharsets.UTF_8, Charset.forName("GBK")).trim().toLowerCase();
		List<App> l = new ArrayList<App>();
		if (!k.isEmpty()) for (App a : apps.values()) if (a.f[3].toLowerCase().contains(k) || a.pname.toLowerCase().contains(k)) l.add(a);
		page(x, order("3", l), q, 10);
	}

	/** Form field pname = "pkg|versionCode||pkg|versionCode"; answers the known apps with a higher vercode. */
	static void checkUpdate(HttpExchange x, Map<String, String> q) throws IOException {
		List<App> l = new ArrayList<App>();
		String posted = q.get("pname") == null ? "" : dec(q.get("pname"), StandardCharsets.UTF_8, Charset.forName("GBK"));
		for (String e : posted.split("\\|\\|")) {
			String[] p = e.split("\\|");
			if (p.length < 2) continue;
			for (App a : apps.values())
				try { if (a.pname.equals(p[0].trim()) && a.vercode > Integer.parseInt(p[1].trim())) l.add(a); } catch (NumberFormatException ignored) { }
		}
		page(x, l, q, Math.max(l.size(), 1));
	}

	/** F-LIST page: count first, then the items of page p (1-based) with pagesize n. */
	static void page(HttpExchange x, List<App> l, Map<String, String> q, int defSize) throws IOException {
		int n = num(q.get("pagesize"), defSize), p = num(q.get("p"), 1);
		if (n < 1) n = defSize;
		if (p < 1) p = 1;
		int from = (int) Math.min((long) (p - 1) * n, l.size()), to = (int) Math.min((long) from + n, l.size());
		StringBuilder sb = head().append(el("count", l.size()));
		for (App a : l.subList(from, to)) item(sb, a, false, null);
		xml(x, sb);
	}

	static void item(StringBuilder sb, App a, boolean detail, String icon) {
		String[] f = a.f;
		sb.append("<kind>").append(el("softid", a.id)).append(el("title", f[3])).append(el("imgurl", icon != null ? icon : BASE + "/img/icon/" + a.id + ".png"))
				.append(el("size", f[7])).append(el("softVersion", f[5])).append(el("vercode", a.vercode)).append(el("pname", a.pname))
				.append(el("xingdeng", f[8])).append(el("language", "中文")).append(el("time", f[9]))
				.append(el("pl", comments.containsKey(a.id) ? comments.get(a.id).size() : 0));
		if (detail) {
			String shots = "";
			for (int i = 1; i <= 3; i++) shots += (i > 1 ? "," : "") + BASE + "/img/shot/" + a.id + "_" + i + ".png";
			sb.append(el("money", "免费")).append(el("system", "Android 2.2以上")).append(el("Content", f[11])).append(el("PreviewImg", shots));
		}
		sb.append("</kind>");
	}

	static void detail(HttpExchange x, App a) throws IOException {
		if (a == null) { notFound(x); return; }
		StringBuilder sb = head().append(el("count", 1));
		item(sb, a, true, null);
		xml(x, sb);
	}

	static void recommend(HttpExchange x) throws IOException {
		StringBuilder t = new StringBuilder(), c = new StringBuilder(), items = new StringBuilder();
		for (String[] s : sections) {
			int n = 0;
			for (String id : s[2].split(",")) {
				App a = apps.get(id);
				if (a == null) continue;
				n++;
				items.append("<kind>").append(el("softid", a.id)).append(el("title", a.f[3])).append(el("imgurl", BASE + "/img/icon/" + a.id + ".png"))
						.append(el("size", a.f[7])).append(el("xingdeng", a.f[8])).append(el("softVersion", a.f[5])).append(el("vercode", a.vercode))
						.append(el("pname", a.pname)).append(el("type", 1)).append("</kind>");
			}
			t.append(t.length() > 0 ? "," : "").append(s[1]);
			c.append(c.length() > 0 ? "," : "").append(n);
		}
		xml(x, head().append(el("kindtitle", t)).append(el("kindcount", c)).append(items));
	}

	/** F-KIND: topics with their topic image, or banners with their banner image. */
	static void subjectList(HttpExchange x, String flag) throws IOException {
		StringBuilder items = new StringBuilder();
		int n = 0;
		for (String[] s : subjects.values()) {
			if (!(("," + s[2] + ",").contains("," + flag + ","))) continue;
			n++;
			items.append("<kind>").append(el("kingid", s[1])).append(el("title", s[3])).append(el("imgurl", BASE + "/img/" + flag + "/" + s[1] + ".png"))
					.append(el("info", s[4])).append(el("kingcount", subjectApps(s[1]).size())).append("</kind>");
		}
		xml(x, head().append(el("count", n)).append(items));
	}

	/** F-KINDDTO: kinds of one type with their tag titles and tag (subject) ids. */
	static void kindMenu(HttpExchange x, String type) throws IOException {
		StringBuilder items = new StringBuilder();
		int n = 0;
		for (String[] k : kinds) {
			if (type != null && !type.equals(k[2])) continue;
			n++;
			StringBuilder tags = new StringBuilder(), ids = new StringBuilder();
			for (String t : k[4].split(",")) {
				String[] p = t.split(":");
				tags.append(tags.length() > 0 ? "," : "").append(p[0]);
				ids.append(ids.length() > 0 ? "," : "").append(p[1]);
			}
			items.append("<kind>").append(el("kindid", k[1])).append(el("title", k[3])).append(el("imgurl", BASE + "/img/kind/" + k[1] + ".png"))
					.append(el("tags", tags)).append(el("tagid", ids)).append("</kind>");
		}
		xml(x, head().append(el("count", n)).append(items));
	}

	static void bannerApps(HttpExchange x) throws IOException {
		List<App> l = new ArrayList<App>();
		List<String> img = new ArrayList<String>();
		for (String[] s : subjects.values())
			if (("," + s[2] + ",").contains(",banner,") && !subjectApps(s[1]).isEmpty()) { l.add(subjectApps(s[1]).get(0)); img.add(BASE + "/img/banner/" + s[1] + ".png"); }
		StringBuilder sb = head().append(el("count", l.size()));
		for (int i = 0; i < l.size(); i++) item(sb, l.get(i), false, img.get(i));
		xml(x, sb);
	}

	static List<String[]> sortedComments(String id) {
		List<String[]> l = new ArrayList<String[]>(comments.getOrDefault(id, Collections.<String[]>emptyList()));
		Collections.reverse(l); // later entries first among equal times
		l.sort(Comparator.comparing((String[] c) -> c[4]).reversed());
		return l;
	}

	static void commentList(HttpExchange x, Map<String, String> q) throws IOException {
		List<String[]> l = sortedComments(q.get("id") == null ? "" : q.get("id"));
		int n = num(q.get("pagesize"), 10), p = num(q.get("p"), 1);
		if (n < 1) n = 10;
		if (p < 1) p = 1;
		int from = (int) Math.min((long) (p - 1) * n, l.size()), to = (int) Math.min((long) from + n, l.size());
		StringBuilder sb = head().append(el("count", l.size()));
		for (String[] c : l.subList(from, to))
			sb.append("<CommenList>").append(el("UserName", c[2])).append(el("UserForm", c[3])).append(el("dateandtime", c[4]))
					.append(el("Graded", c[5])).append(el("Content", c[6])).append("</CommenList>");
		xml(x, sb);
	}

	/** Content arrives GB2312 percent-encoded (UTF-8 accepted too); id 31921 is feedback on the market itself. */
	static void commentAdd(HttpExchange x, Map<String, String> q) throws IOException {
		String id = q.get("id"), raw = q.get("Content");
		if (id == null || !(apps.containsKey(id) || release[1].equals(id))) { notFound(x); return; }
		String text = raw == null ? "" : dec(raw, Charset.forName("GBK"), StandardCharsets.UTF_8).trim();
		if (text.isEmpty()) { send(x, 400, "text/plain; charset=utf-8", "no content".getBytes()); return; }
		String now = new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date());
		comments.computeIfAbsent(id, k -> new ArrayList<String[]>()).add(new String[] { "comment", id, "网友", "Android", now, "0", text });
		send(x, 200, "text/plain; charset=utf-8", "ok".getBytes());
	}

	static void stat(HttpExchange x, Map<String, String> q) throws IOException {
		String id = q.get("id"), type = q.get("type") == null ? "" : dec(q.get("type"), StandardCharsets.UTF_8, StandardCharsets.UTF_8).replaceAll("[^0-9]", "");
		if (id == null || type.isEmpty() || !(apps.containsKey(id) || release[1].equals(id))) { notFound(x); return; }
		stats.merge(id + "/" + type, 1, Integer::sum);
		send(x, 200, "text/plain; charset=utf-8", "ok".getBytes());
	}

	/** The market's own release; the query (device info) is not needed. */
	static void selfUpdate(HttpExchange x) throws IOException {
		String[] r = release;
		xml(x, head().append(el("count", 1)).append("<kind>").append(el("softid", r[1])).append(el("title", r[3]))
				.append(el("imgurl", BASE + "/img/icon/" + r[1] + ".png")).append(el("size", r[6])).append(el("softVersion", r[4]))
				.append(el("vercode", r[5])).append(el("pname", r[2])).append(el("time", r[7])).append(el("Content", r[8].replace(";", "||")))
				.append(el("url", BASE + "/xml.asp?a=4&id=" + r[1])).append("</kind>"));
	}

	/** F-PUSH: the newest (highest id) active message; 404 when none. */
	static void push(HttpExchange x) throws IOException {
		String[] p = null;
		for (String[] m : pushes) if (pushOn && m[3].equals("1") && (p == null || Integer.parseInt(m[1]) > Integer.parseInt(p[1]))) p = m;
		App a = p == null ? null : apps.get(p[4]);
		if (a == null) { notFound(x); return; }
		xml(x, head().append("<kind>").append(el("id", p[1])).append(el("mode", p[2])).append(el("title", p[5])).append(el("info", p[6]))
				.append(el("updateTitle", p[7])).append(el("updateInfo", p[8])).append(el("imgurl", BASE + "/img/icon/" + a.id + ".png"))
				.append(el("dlurl", BASE + "/xml.asp?a=4&id=" + a.id)).append(el("pname", a.pname)).append(el("version", a.f[5]))
				.append(el("vercode", a.vercode)).append(el("size", a.f[7])).append(el("sysver", p[9])).append(el("titlecolor", p[10]))
				.append(el("infocolor", p[11])).append(el("bottomcolor", p[12])).append(el("next", p[13])).append("</kind>"));
	}

	static void showPage(HttpExchange x, App a) throws IOException {
		if (a == null) { notFound(x); return; }
		String html = "<html><head><meta charset=\"utf-8\"></head><body><h3>" + esc(a.f[3]) + "</h3><p>版本: " + esc(a.f[5]) + " 大小: " + esc(a.f[7])
				+ "</p>" + a.f[11] + "<p><a href=\"" + BASE + "/xml.asp?a=4&amp;id=" + a.id + "\">下载</a></p></body></html>";
		send(x, 200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
	}

	/** APK with ETag, Accept-Ranges, Content-Length and a byte range "from-" or "from-to" (206 / 416). */
	static void download(HttpExchange x, String id) throws IOException {
		byte[] b;
		synchronized (MarketServer.class) { b = id == null ? null : apk(id); }
		if (b == null) { notFound(x); return; }
		x.getResponseHeaders().set("ETag", "\"" + id + "-" + Integer.toHexString(java.util.Arrays.hashCode(b)) + "\"");
		x.getResponseHeaders().set("Accept-Ranges", "bytes");
		x.getResponseHeaders().set("Content-Type", "application/vnd.android.package-archive");
		long from = 0, to = b.length - 1;
		String range = x.getRequestHeaders().getFirst("Range");
		int code = 200;
		if (range != null && range.startsWith("bytes=")) {
			String[] r = range.substring(6).trim().split("-", -1);
			try {
				from = Long.parseLong(r[0]);
				if (!r[1].isEmpty()) to = Math.min(to, Long.parseLong(r[1]));
			} catch (NumberFormatException e) { from = 0; to = b.length - 1; }
			if (from >= b.length || from > to) {
				x.getResponseHeaders().set("Content-Range", "bytes */" + b.length);
				send(x, 416, "text/plain", new byte[0]);
				return;
			}
			code = 206;
			x.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + b.length);
		}
		long len = to - from + 1;
		if ("HEAD".equals(x.getRequestMethod())) {
			x.getResponseHeaders().set("Content-Length", String.valueOf(len));
			x.sendResponseHeaders(code, -1);
			return;
		}
		if (from == 0) synchronized (MarketServer.class) { stats.merge(id + "/dl", 1, Integer::sum); }
		x.sendResponseHeaders(code, len);
		OutputStream o = x.getResponseBody();
		for (long at = from; at <= to;) {
			int chunk = (int) Math.min(8192, to + 1 - at);
			if (throttle > 0) try { Thread.sleep(chunk * 1000L / throttle); } catch (InterruptedException e) { return; }
			o.write(b, (int) at, chunk);
			o.flush();
			at += chunk;
		}
	}

	/** A solid PNG whose colour follows the path; size by folder (banner 18:7, topic 110:50, screenshot 3:5, else icon). */
	static void image(HttpExchange x, String path) throws IOException {
		// Every path under /img/ or /up/ gets a 200 and a generated image, even a path that stands
		// for no file. The colour comes from the path's hashCode, and each channel has 0x40 or'ed
		// in, so none is below 64.
		int w = 72, h = 72, c = path.hashCode();
		if (path.startsWith("/img/banner/")) { w = 720; h = 280; }
		else if (path.startsWith("/img/topic/")) { w = 660; h = 300; }
		else if (path.startsWith("/img/shot/")) { w = 480; h = 800; }
		byte[] row = new byte[1 + w * 3];
		for (int i = 0; i < w; i++) { row[1 + 3 * i] = (byte) (c >> 16 | 0x40); row[2 + 3 * i] = (byte) (c >> 8 | 0x40); row[3 + 3 * i] = (byte) (c | 0x40); }
		ByteArrayOutputStream raw = new ByteArrayOutputStream();
		DeflaterOutputStream z = new DeflaterOutputStream(raw);
		for (int i = 0; i < h; i++) z.write(row);
		z.close();
		ByteArrayOutputStream o = new ByteArrayOutputStream();
		o.write(new byte[] { (byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10 });
		chunk(o, "IHDR", ByteBuffer.allocate(13).putInt(w).putInt(h).put((byte) 8).put((byte) 2).array());
		chunk(o, "IDAT", raw.toByteArray());
		chunk(o, "IEND", new byte[0]);
		send(x, 200, "image/png", o.toByteArray());
	}

	static void chunk(ByteArrayOutputStream o, String type, byte[] d) throws IOException {
		DataOutputStream out = new DataOutputStream(o);
		CRC32 crc = new CRC32();
		crc.update(type.getBytes(StandardCharsets.US_ASCII));
		crc.update(d);
		out.writeInt(d.length);
		out.writeBytes(type);
		out.write(d);
		out.writeInt((int) crc.getValue());
	}

	// ---- helpers ----

	static Map<String, String> query(String raw) {
		Map<String, String> q = new HashMap<String, String>();
		if (raw != null) for (String kv : raw.split("&")) {
			int i = kv.indexOf('=');
			if (i > 0) q.put(kv.substring(0, i), kv.substring(i + 1));
			else if (!kv.isEmpty()) q.put(kv, "");
		}
		return q;
	}

	/** Percent-decodes to bytes ("+" = space) and reads them as cs, or as fallback when they are not valid cs. */
	static String dec(String raw, Charset cs, Charset fallback) {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		for (int i = 0; i < raw.length(); i++) {
			char ch = raw.charAt(i);
			if (ch == '%' && i + 2 < raw.length() && Character.digit(raw.charAt(i + 1), 16) >= 0 && Character.digit(raw.charAt(i + 2), 16) >= 0) {
				b.write(Integer.parseInt(raw.substring(i + 1, i + 3), 16));
				i += 2;
			}
			else if (ch == '+') b.write(' ');
			else { byte[] u = String.valueOf(ch).getBytes(StandardCharsets.UTF_8); b.write(u, 0, u.length); }
		}
		try {
			return cs.newDecoder().onMalformedInput(CodingErrorAction.REPORT).onUnmappableCharacter(CodingErrorAction.REPORT).decode(ByteBuffer.wrap(b.toByteArray())).toString();
		} catch (CharacterCodingException e) {
			return new String(b.toByteArray(), fallback);
		}
	}

	static int num(String s, int def) {
		try { return Integer.parseInt(s.trim()); } catch (Exception e) { return def; }
	}

	static StringBuilder head() { return new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?><data>"); }

	static String el(String name, Object v) { return "<" + name + ">" + esc(String.valueOf(v)) + "</" + name + ">"; }

	static String esc(String s) { return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;"); }

	static void xml(HttpExchange x, StringBuilder sb) throws IOException {
		send(x, 200, "text/xml; charset=utf-8", sb.append("</data>").toString().getBytes(StandardCharsets.UTF_8));
	}

	static void notFound(HttpExchange x) throws IOException { send(x, 404, "text/plain; charset=utf-8", "not found".getBytes()); }

	static void send(HttpExchange x, int code, String type, byte[] body) throws IOException {
		x.getResponseHeaders().set("Content-Type", type);
		if ("HEAD".equals(x.getRequestMethod()) || body.length == 0) {
			x.getResponseHeaders().set("Content-Length", String.valueOf(body.length));
			x.sendResponseHeaders(code, -1);
		} else {
			x.sendResponseHeaders(code, body.length);
			x.getResponseBody().write(body);
		}
	}
}
