// Stand-in replacement of the fleet server for tests and runs (not the real server): answers the app's calls
// (notes/api.md) from stubs/fleet.data, and stands in for the S3 store and the distance-matrix service too.
package fleetserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import fleetserver.FleetData.Alert;
import fleetserver.FleetData.Poi;
import fleetserver.FleetData.Point;
import fleetserver.FleetData.User;
import fleetserver.FleetData.Vehicle;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.Statement;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.Executors;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public final class FleetServer {
	public static final int PORT = 18765;
	static final String NS_I = " xmlns:i=\"http://www.w3.org/2001/XMLSchema-instance\"";
	static final String NS_S = " xmlns=\"http://schemas.microsoft.com/2003/10/Serialization/\"";
	private static FleetServer _instance;

	private HttpServer _server;
	FleetData _data;
	private FleetReports _reports;
	private final List<Map<String, String>> _stops = new ArrayList<>(), _addedPois = new ArrayList<>(), _pushRegs = new ArrayList<>();
	private final Map<String, byte[]> _objects = new LinkedHashMap<>();

	// One HTTP server a JVM: a start from another class loader (e.g. another Robolectric sandbox) takes it over.
	public static synchronized FleetServer start() throws IOException {
		if (_instance == null) {
			FleetServer s = new FleetServer();
			s.reset();
			Object running = System.getProperties().get("fleetserver.http");
			if (running instanceof HttpServer) {
				s._server = (HttpServer) running;
				s._server.removeContext("/");
			} else {
				// Another process holding the port (a parallel test run) is waited for, ten minutes at most.
				for (int i = 0; s._server == null; i++) {
					try {
						s._server = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 50);
					} catch (java.net.BindException e) {
						if (i == 600) throw e;
						try { Thread.sleep(1000); } catch (InterruptedException ie) { throw e; }
					}
				}
				s._server.setExecutor(Executors.newCachedThreadPool(r -> {
					Thread t = new Thread(r, "fleet-server");
					t.setDaemon(true);
					return t;
				}));
				s._server.start();
				System.getProperties().put("fleetserver.http", s._server);
			}
			s._server.createContext("/", s::handle);
			_instance = s;
		}
		return _instance;
	}

	public static void main(String[] args) throws Exception {
		start();
		System.out.println("Fleet server stand-in on http://127.0.0.1:" + PORT);
		Thread.currentThread().join();
	}

	public void stop() {
		synchronized (FleetServer.class) {
			_server.stop(0);
			System.getProperties().remove("fleetserver.http");
			_instance = null;
		}
	}

	// Reloads the data file (times count again from now) and forgets everything the app sent.
	public synchronized void reset() throws IOException {
		_data = new FleetData(Paths.get(System.getProperty("fleet.data", "stubs/fleet.data")));
		if (System.getProperty("fleet.minver") != null) _data.minVer = System.getProperty("fleet.minver");
		_reports = new FleetReports(_data, this);
		_stops.clear();
		_addedPois.clear();
		_pushRegs.clear();
		_objects.clear();
	}

	public synchronized void setLowestClientVersion(String version) { _data.minVer = version; }

	// A message takes the server offline: every secure call is answered 503 with it; null brings it back.
	public synchronized void setOffline(String message) { _data.offline = message; }

	// Gives every user a new biscuit, so calls made with the old one get FM-AUTH: FAIL.
	public synchronized void invalidateSessions() { for (User u : _data.users) u.biscuit = UUID.randomUUID().toString().replace("-", ""); }

	public synchronized boolean isAlertConfirmed(int alertId) { for (Alert a : _data.alerts) if (a.id == alertId) return a.conf; return false; }

	public synchronized List<Map<String, String>> getStops() { return new ArrayList<>(_stops); }

	public synchronized List<Map<String, String>> getAddedPois() { return new ArrayList<>(_addedPois); }

	public synchronized List<Map<String, String>> getPushRegistrations() { return new ArrayList<>(_pushRegs); }

	public synchronized Map<String, byte[]> getObjects() { return new LinkedHashMap<>(_objects); }

	private void handle(HttpExchange ex) throws IOException {
		try {
			byte[] body = ex.getRequestBody().readAllBytes();
			String path = ex.getRequestURI().getPath();
			Map<String, String> q = new HashMap<>();
			if (ex.getRequestURI().getRawQuery() != null) {
				for (String kv : ex.getRequestURI().getRawQuery().split("&")) {
					int eq = kv.indexOf('=');
					if (eq > 0) q.put(kv.substring(0, eq), URLDecoder.decode(kv.substring(eq + 1), "UTF-8"));
				}
			}
			synchronized (this) {
				if (path.startsWith("/eu/") || path.startsWith("/us/")) api(ex, path.startsWith("/eu/") ? 0 : 1, path.substring(4), q, body);
				else if (path.startsWith("/distancematrix")) send(ex, 200, null, distances(q));
				else s3(ex, body);
			}
		} catch (Exception e) {
			e.printStackTrace();
			send(ex, 500, null, "<error>" + esc(String.valueOf(e)) + "</error>");
		}
	}

	private void api(HttpExchange ex, int region, String sub, Map<String, String> q, byte[] body) throws Exception {
		long now = _data.now();
		if (sub.equals("login")) {
			send(ex, 200, null, login(region, xml(body), now));
			return;
		}
		if (_data.offline != null) {
			send(ex, 503, "text/plain; charset=utf-8", _data.offline);
			return;
		}
		User u = null;
		for (User c : _data.users) if (c.biscuit.equals(q.get("bt"))) u = c;
		if (u == null || u.region != region || q.get("ts") == null || !sha1Hex(u.guid + q.get("ts")).equals(q.get("cs"))) {
			send(ex, 200, "FAIL", "<string" + NS_S + ">Authorisation failed</string>");
			return;
		}
		if (q.get("vn") != null && older(q.get("vn"), _data.minVer)) {
			send(ex, 200, "UPGRADE", "<string" + NS_S + ">Upgrade required</string>");
			return;
		}
		String r = sub.startsWith("scard/") || sub.startsWith("dash/") || sub.startsWith("rpt/") || sub.equals("jrnys") || sub.equals("jrny")
				? _reports.answer(sub, u, q, body.length > 0 ? xml(body) : null, now) : answer(sub, u, q, body, now);
		if (r == null) send(ex, 404, null, "<error>Unknown path</error>");
		else send(ex, 200, "OK", r);
	}

	private String answer(String sub, User u, Map<String, String> q, byte[] body, long now) throws Exception {
		StringBuilder b = new StringBuilder();
		switch (sub) {
			case "vehs":
				b.append("<ArrayOfvehicle").append(NS_I).append('>');
				for (Vehicle v : _data.vehicles.values()) {
					b.append("<vehicle>");
					el(b, "id", v.id);
					el(b, "lab", v.lab);
					el(b, "drvName", v.drv);
					el(b, "drvId", v.drvId);
					el(b, "dcn", v.dcn);
					el(b, "dem", v.dem);
					el(b, "hg", v.hg);
					b.append("</vehicle>");
				}
				return b.append("</ArrayOfvehicle>").toString();
			case "pos": {
				List<Point> pts = new ArrayList<>();
				List<Vehicle> vs = new ArrayList<>();
				NodeList ids = xml(body).getElementsByTagName("int");
				for (int i = 0; i < ids.getLength(); i++) {
					Vehicle v = _data.vehicles.get(Integer.parseInt(ids.item(i).getTextContent().trim()));
					Point p = v == null ? null : _data.last(v, now);
					if (p != null) {
						vs.add(v);
						pts.add(p);
					}
				}
				return positions(vs, pts);
			}
			case "vhgroups":
				group(b, 0);
				return b.toString();
			case "cparam":
				b.append("<CoPara").append(NS_I).append('>');
				for (Map.Entry<String, String> e : _data.cparam.entrySet()) el(b, e.getKey(), u.co.getOrDefault(e.getKey(), e.getValue()));
				return b.append("</CoPara>").toString();
			case "alts/max": case "alts": {
				int n = q.containsKey("n") ? Integer.parseInt(q.get("n")) : Integer.MAX_VALUE;
				long from = now - Long.parseLong(q.getOrDefault("d", "1")) * 86400000L;
				List<Alert> list = new ArrayList<>();
				for (Alert a : _data.alerts) if (a.t >= from && a.t <= now) list.add(a);
				list.sort((x, y) -> Long.compare(y.t, x.t));
				b.append("<ArrayOfAlert").append(NS_I).append('>');
				for (Alert a : list.subList(0, Math.min(n, list.size()))) alert(b, a);
				return b.append("</ArrayOfAlert>").toString();
			}
			case "alts/checkunconf": {
				Alert newest = null;
				for (Alert a : _data.alerts) if (!a.conf && a.t <= now && (newest == null || a.t > newest.t)) newest = a;
				return newest == null ? "<string" + NS_S + "/>" : "<string" + NS_S + ">" + ts(newest.t) + "</string>";
			}
			case "alt/conf": {
				Alert a = alert(Integer.parseInt(q.get("aid")));
				String text = xml(body).getTextContent();
				if (a != null) {
					a.conf = true;
					a.com = text.equals("null") ? null : text;
				}
				return bool(a != null);
			}
			case "malts/cfm": {
				String s = xml(body).getTextContent();
				int at = s.lastIndexOf('@');
				List<Alert> found = new ArrayList<>();
				boolean ok = true;
				for (String id : (at < 0 ? s : s.substring(0, at)).split("[,;|]")) {
					if (id.trim().isEmpty()) continue;
					Alert a = id.trim().matches("\\d+") ? alert(Integer.parseInt(id.trim())) : null;
					ok &= a != null;
					if (a != null) found.add(a);
				}
				ok &= !found.isEmpty();
				if (ok) for (Alert a : found) a.conf = true;
				return bool(ok);
			}
			case "geo/rev": {
				String addr = _data.address(Double.parseDouble(q.get("la").replace(',', '.')), Double.parseDouble(q.get("lo").replace(',', '.')), 25);
				return addr == null ? "<string" + NS_S + "/>" : "<string" + NS_S + ">" + esc(addr) + "</string>";
			}
			case "nrveh": return nearVehicles(q, now);
			case "gstop": {
				Map<String, String> m = leaves(xml(body));
				Vehicle v = m.get("void") == null ? null : _data.vehicles.get(Integer.parseInt(m.get("void")));
				boolean ok = v != null && v.hg && m.get("lt") != null && m.get("ln") != null;
				if (ok) _stops.add(m);
				return bool(ok);
			}
			case "chkpoidbstat":
				return "<PoiDbStatus><AmazonBucket>" + esc(_data.aws.get("bucket")) + "</AmazonBucket><FileName>" + esc(_data.aws.get("file"))
						+ "</FileName><status>AVAILABLE</status></PoiDbStatus>";
			case "poidelta": return poiDelta(q.get("st"), now);
			case "addapoi": {
				Element r = xml(body);
				Map<String, String> m = leaves(r);
				Poi p = new Poi();
				p.name = text(r, "name");
				if (p.name == null || p.name.trim().isEmpty() || m.get("lt") == null || m.get("ln") == null) return bool(false);
				for (Poi o : _data.pois) p.id = Math.max(p.id, o.id + 1);
				p.oid = p.id;
				Element type = (Element) r.getElementsByTagName("type").item(0);
				p.type = type == null || text(type, "id") == null ? -1 : Integer.parseInt(text(type, "id"));
				p.la = Double.parseDouble(m.get("lt"));
				p.lo = Double.parseDouble(m.get("ln"));
				p.addr = text(r, "addr");
				p.cname = nullText(text(r, "cname"));
				p.cnum = nullText(text(r, "cnum"));
				p.note = text(r, "note");
				p.t = now;
				p.act = 10;
				_data.pois.add(p);
				_addedPois.add(m);
				return bool(true);
			}
			case "pushreg": {
				Map<String, String> m = body.length == 0 ? null : leaves(xml(body));
				boolean ok = m != null && u.biscuit.equals(m.get("biscuit")) && m.get("regid") != null && m.get("devid") != null;
				if (ok) _pushRegs.add(m);
				return bool(ok);
			}
			case "awsk": return "<string" + NS_S + ">" + esc(_data.aws.get("key")) + "</string>";
			case "signcstring": {
				String sig = hmac(text(xml(body), "cs"));
				return "<string" + NS_S + ">" + esc(URLEncoder.encode(sig, "UTF-8")) + "</string>";
			}
			default: return null;
		}
	}

	private String login(int region, Element r, long now) {
		String login = text(r, "login"), pwd = text(r, "pwd");
		User u = null;
		for (User c : _data.users) if (c.login.equalsIgnoreCase(login == null ? "" : login.trim())) u = c;
		if (u == null || !u.pwd.equals(pwd) || u.region != region) return "<loginresp><result>FAIL</result></loginresp>";
		if (older(text(r, "clver"), _data.minVer)) return "<loginresp><result>UPGRADE</result></loginresp>";
		StringBuilder b = new StringBuilder("<loginresp").append(NS_I).append('>');
		el(b, "result", "SUCCESS");
		el(b, "login", u.login);
		el(b, "name", u.co.get("name"));
		el(b, "biscuit", u.biscuit);
		el(b, "guid", u.guid);
		el(b, "utc", xsd(now));
		el(b, "tzonename", u.co.get("tz"));
		for (String k : new String[] { "dst", "ccode", "dunit", "sunit", "km2mil", "cunit", "datef" }) el(b, k, u.co.get(k));
		return b.append("</loginresp>").toString();
	}

	String positions(List<Vehicle> vs, List<Point> pts) {
		StringBuilder b = new StringBuilder("<ArrayOfposition").append(NS_I).append(" xmlns:a=\"http://schemas.microsoft.com/2003/10/Serialization/Arrays\">");
		for (int i = 0; i < pts.size(); i++) {
			Point p = pts.get(i);
			b.append("<position>");
			el(b, "vid", vs.get(i).id);
			el(b, "event", p.ev);
			el(b, "lpt", xsd(p.t));
			el(b, "la", num(p.la, 6));
			el(b, "lo", num(p.lo, 6));
			String addr = _data.address(p.la, p.lo, 1);
			el(b, "add", addr == null ? "" : addr);
			el(b, "spd", num(p.spd, 1));
			el(b, "head", p.head);
			if (p.pto == null) b.append("<ptos/>");
			else el(b.append("<ptos>"), "a:string", p.pto).append("</ptos>");
			el(b, "roadSpd", p.road == null ? null : num(p.road, 1));
			el(b, "pstSpd", p.pst == null ? null : num(p.pst, 1));
			el(b, "place", _data.place(p));
			b.append("</position>");
		}
		return b.append("</ArrayOfposition>").toString();
	}

	private void group(StringBuilder b, int parent) {
		for (FleetData.Group g : _data.groups) {
			if (g.parent != parent) continue;
			b.append("<vgroup>");
			el(b, "id", g.id);
			el(b, "name", g.name);
			b.append("<vids>");
			for (int id : g.vids) el(b, "int", id);
			b.append("</vids><subgroups>");
			group(b, g.id);
			b.append("</subgroups></vgroup>");
			if (parent == 0) return;
		}
	}

	private Alert alert(int id) {
		for (Alert a : _data.alerts) if (a.id == id) return a;
		return null;
	}

	private void alert(StringBuilder b, Alert a) {
		Vehicle v = _data.vehicles.get(a.vid);
		Point near = null;
		for (Point p : v.pts) if (near == null || Math.abs(p.t - a.t) < Math.abs(near.t - a.t)) near = p;
		Poi place = null;
		for (Poi p : _data.pois) if (p.id == a.pid) place = p;
		double la = place != null ? place.la : near.la, lo = place != null ? place.lo : near.lo;
		b.append("<Alert>");
		el(b, "aid", a.id);
		el(b, "vid", a.vid);
		el(b, "vname", v.lab);
		el(b, "aname", a.name);
		el(b, "atype", a.type);
		el(b, "pid", a.pid);
		el(b, "des", a.des);
		el(b, "lat", num(la, 6));
		el(b, "lon", num(lo, 6));
		el(b, "add", place != null ? place.addr : _data.address(la, lo, 1));
		el(b, "spd", num(a.spd != null ? a.spd : near.spd, 0));
		el(b, "head", near.head);
		el(b, "time", xsd(a.t));
		el(b, "dur", a.dur);
		el(b, "iscon", a.conf);
		el(b, "com", a.com);
		el(b, "pstSpd", a.pst != null ? num(a.pst, 0) : near.pst == null ? null : num(near.pst, 0));
		el(b, "roadSpd", a.road != null ? num(a.road, 0) : near.road == null ? null : num(near.road, 0));
		b.append("</Alert>");
	}

	private String nearVehicles(Map<String, String> q, long now) {
		double rd = Double.parseDouble(q.get("rd").replace(',', '.')), lt = Double.parseDouble(q.get("lt").replace(',', '.')), ln = Double.parseDouble(q.get("ln").replace(',', '.'));
		int n = Integer.parseInt(q.getOrDefault("n", "10"));
		boolean cg = "1".equals(q.get("cg")), go = "1".equals(q.get("go"));
		TreeMap<Double, Vehicle> near = new TreeMap<>();
		for (Vehicle v : _data.vehicles.values()) {
			Point p = _data.last(v, now);
			if (p == null || (go && !v.hg)) continue;
			double d = FleetData.km(lt, ln, p.la, p.lo);
			if (d <= rd) near.put(d + v.id * 1e-9, v);
		}
		StringBuilder b = new StringBuilder("<ArrayOfmnrveh").append(NS_I).append('>');
		for (Map.Entry<Double, Vehicle> e : near.entrySet()) {
			if (n-- <= 0) break;
			Vehicle v = e.getValue();
			Point p = _data.last(v, now);
			String place = _data.place(p);
			b.append("<mnrveh>");
			el(b, "void", v.id);
			el(b, "lt", num(p.la, 6));
			el(b, "ln", num(p.lo, 6));
			el(b, "lb", v.lab);
			el(b, "rg", v.rg);
			el(b, "dc", place != null ? place : _data.address(p.la, p.lo, 1));
			el(b, "dt", xsd(p.t));
			el(b, "dist", cg ? num(e.getKey() * 1000, 1) : null);
			el(b, "dn", v.drv);
			el(b, "dcn", v.dcn);
			el(b, "ev", p.ev);
			el(b, "hd", p.head);
			b.append("</mnrveh>");
		}
		return b.append("</ArrayOfmnrveh>").toString();
	}

	private String poiDelta(String st, long now) {
		long from = Instant.from(DateTimeFormatter.ofPattern("yyyyMMddHHmmss").withZone(ZoneOffset.UTC).parse(st)).toEpochMilli();
		List<Poi> list = new ArrayList<>();
		long newest = now;
		for (Poi p : _data.pois) {
			if (p.t / 1000 * 1000 >= from && p.t <= now) {
				list.add(p);
				newest = list.size() == 1 ? p.t : Math.max(newest, p.t);
			}
		}
		StringBuilder b = new StringBuilder("<poichanges").append(NS_I).append('>');
		el(b, "timestamp", xsd(newest));
		for (Poi p : list) {
			b.append("<Poi>");
			el(b, "id", p.id);
			el(b, "oid", p.oid);
			el(b.append("<type>"), "id", p.type).append("</type>");
			el(b, "lt", num(p.la, 6));
			el(b, "ln", num(p.lo, 6));
			el(b, "name", p.name);
			el(b, "addr", p.addr);
			el(b, "cname", p.cname);
			el(b, "cnum", p.cnum);
			el(b, "note", p.note);
			el(b, "action", p.act);
			el(b, "polygon", null);
			b.append("</Poi>");
		}
		return b.append("</poichanges>").toString();
	}

	// The places database the app downloads, in the schema CPoiDbHelper reads.
	private byte[] poiDb(long now) throws Exception {
		File f = File.createTempFile("poi", ".db");
		try {
			try (Connection c = new org.sqlite.JDBC().connect("jdbc:sqlite:" + f.getPath(), new Properties()); Statement s = c.createStatement()) {
				s.executeUpdate("CREATE TABLE android_metadata (locale TEXT)");
				s.executeUpdate("INSERT INTO android_metadata VALUES ('en_US')");
				s.executeUpdate("CREATE TABLE POI (poi_id INTEGER PRIMARY KEY, object_id INTEGER, name TEXT, address TEXT, contact_name TEXT, "
						+ "contact_number TEXT, notes TEXT, type INTEGER, geoData TEXT, latt REAL, long REAL)");
				s.executeUpdate("CREATE TABLE POI_TYPE (_id INTEGER PRIMARY KEY, name TEXT, avatar TEXT)");
				s.executeUpdate("CREATE TABLE LAST_POI_SYNC (timestamp TEXT)");
				s.executeUpdate("PRAGMA user_version = 1");
				try (PreparedStatement p = c.prepareStatement("INSERT INTO POI_TYPE VALUES (?, ?, ?)")) {
					for (Map.Entry<Integer, String[]> e : _data.poiTypes.entrySet()) {
						p.setInt(1, e.getKey());
						p.setString(2, e.getValue()[0]);
						p.setString(3, e.getValue()[1]);
						p.executeUpdate();
					}
				}
				try (PreparedStatement p = c.prepareStatement("INSERT INTO POI VALUES (?, ?, ?, ?, ?, ?, ?, ?, NULL, ?, ?)")) {
					for (Poi o : _data.pois) {
						if (o.t > now ? o.act == 0 || o.act == 10 : o.act == 2) continue;
						Object[] v = { o.id, o.oid, o.name, o.addr, o.cname, o.cnum, o.note, o.type, o.la, o.lo };
						for (int i = 0; i < v.length; i++) p.setObject(i + 1, v[i]);
						p.executeUpdate();
					}
				}
				try (PreparedStatement p = c.prepareStatement("INSERT INTO LAST_POI_SYNC VALUES (?)")) {
					p.setString(1, ts(now));
					p.executeUpdate();
				}
			}
			return Files.readAllBytes(f.toPath());
		} finally {
			f.delete();
		}
	}

	/**
	 * Checks only the Signature Version 2 header form, signed over the method, Content-MD5,
	 * Content-Type, Date, the x-amz- headers and the raw path. S3 also takes Signature Version 4
	 * and presigned query strings, and puts subresources such as ?acl into the signed resource. It
	 * also refuses a request whose time is more than fifteen minutes off. This method does none of
	 * these things.
	 */
	private void s3(HttpExchange ex, byte[] body) throws Exception {
		String raw = ex.getRequestURI().getRawPath(), auth = ex.getRequestHeaders().getFirst("Authorization");
		String key = raw.substring(1), method = ex.getRequestMethod();
		StringBuilder s = new StringBuilder(method).append('\n').append(header(ex, "Content-MD5")).append('\n').append(header(ex, "Content-Type")).append('\n');
		TreeMap<String, String> amz = new TreeMap<>();
		for (Map.Entry<String, List<String>> e : ex.getRequestHeaders().entrySet()) {
			String k = e.getKey().toLowerCase(Locale.ROOT);
			if (k.startsWith("x-amz-")) amz.put(k, String.join(",", e.getValue()).trim());
		}
		s.append(amz.containsKey("x-amz-date") ? "" : header(ex, "Date")).append('\n');
		for (Map.Entry<String, String> e : amz.entrySet()) s.append(e.getKey()).append(':').append(e.getValue()).append('\n');
		s.append(raw);
		if (auth == null || !auth.equals("AWS " + _data.aws.get("key") + ":" + hmac(s.toString()))) {
			send(ex, 403, "application/xml", "<Error><Code>SignatureDoesNotMatch</Code><Message>The request signature does not match</Message></Error>");
			return;
		}
		String name = URLDecoder.decode(key.replace("+", "%2B"), "UTF-8");
		// A PUT is stored without comparing Content-MD5 to the body, where S3 rejects a mismatch
		// with BadDigest. The object is held only in memory until reset.
		if (method.equals("PUT")) {
			_objects.put(name, body);
			ex.getResponseHeaders().set("ETag", "\"" + hex(MessageDigest.getInstance("MD5").digest(body)).toLowerCase(Locale.ROOT) + "\"");
			ex.sendResponseHeaders(200, -1);
			ex.close();
			return;
		}
		// Every method other than PUT, DELETE included, reads the object here, where S3 would
		// delete it on a DELETE.
		byte[] data = name.equals(_data.aws.get("bucket") + "/" + _data.aws.get("file")) ? poiDb(_data.now()) : _objects.get(name);
		// A name with no slash, such as a bare bucket, gives an empty 200 body here, where S3
		// answers a bucket GET with an XML list of its keys.
		if (data == null && name.indexOf('/') < 0 && !name.isEmpty()) data = new byte[0];
		if (data == null) {
			send(ex, 404, "application/xml", "<Error><Code>NoSuchKey</Code><Message>The specified key does not exist.</Message></Error>");
			return;
		}
		ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
		ex.getResponseHeaders().set("ETag", "\"" + hex(MessageDigest.getInstance("MD5").digest(data)).toLowerCase(Locale.ROOT) + "\"");
		// Last-Modified is the time of this read here, while S3 reports the time the object was
		// stored.
		ex.getResponseHeaders().set("Last-Modified", DateTimeFormatter.RFC_1123_DATE_TIME.format(Instant.now().atZone(ZoneOffset.UTC)));
		boolean head = method.equals("HEAD");
		// A Range header is ignored and the whole object goes back with 200, where S3 answers a
		// range with 206 and only those bytes.
		ex.sendResponseHeaders(200, head ? -1 : data.length == 0 ? -1 : data.length);
		if (!head) ex.getResponseBody().write(data);
		ex.close();
	}

	/**
	 * Each element is the great-circle distance between two "lat,lng" pairs, with a duration at a
	 * fixed 12.5 m/s, so 750 m counts as one minute. The Google Distance Matrix service instead
	 * measures routes along roads, accepts addresses as well, honours its mode, units and key
	 * parameters, and names the origin and destination addresses. Here a point that is not two
	 * numbers gives NOT_FOUND, and every parameter but origins and destinations is ignored.
	 */
	private String distances(Map<String, String> q) {
		String[] dest = q.getOrDefault("destinations", "").split("\\|");
		StringBuilder b = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><DistanceMatrixResponse><status>OK</status>");
		for (String o : q.getOrDefault("origins", "").split("\\|")) {
			b.append("<row>");
			for (String d : dest) {
				double m;
				try {
					double[] a = FleetData.ll(o), c = FleetData.ll(d);
					m = FleetData.km(a[0], a[1], c[0], c[1]) * 1000;
				} catch (RuntimeException e) {
					b.append("<element><status>NOT_FOUND</status></element>");
					continue;
				}
				b.append("<element><status>OK</status><duration><value>").append(Math.round(m / 12.5)).append("</value><text>")
						.append(Math.round(m / 750)).append(" mins</text></duration><distance><value>").append(Math.round(m))
						.append("</value><text>").append(num(m / 1000, 1)).append(" km</text></distance></element>");
			}
			b.append("</row>");
		}
		return b.append("</DistanceMatrixResponse>").toString();
	}

	private static void send(HttpExchange ex, int status, String authOrType, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		boolean type = authOrType != null && authOrType.contains("/");
		ex.getResponseHeaders().set("Content-Type", type ? authOrType : "text/xml; charset=utf-8");
		if (authOrType != null && !type) ex.getResponseHeaders().set("FM-AUTH", authOrType);
		ex.sendResponseHeaders(status, bytes.length);
		ex.getResponseBody().write(bytes);
		ex.close();
	}

	private static String header(HttpExchange ex, String name) {
		String v = ex.getRequestHeaders().getFirst(name);
		return v == null ? "" : v.trim();
	}

	private String hmac(String data) throws Exception {
		Mac mac = Mac.getInstance("HmacSHA1");
		mac.init(new SecretKeySpec(_data.aws.get("secret").getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
		return Base64.getEncoder().encodeToString(mac.doFinal(data.getBytes(StandardCharsets.UTF_8)));
	}

	static String sha1Hex(String s) throws Exception {
		return hex(MessageDigest.getInstance("SHA-1").digest(s.getBytes(StandardCharsets.UTF_8)));
	}

	static String hex(byte[] b) {
		StringBuilder s = new StringBuilder();
		for (byte x : b) s.append(String.format("%02X", x));
		return s.toString();
	}

	// True when version a (e.g. AN-1.2) is below version b.
	static boolean older(String a, String b) {
		String[] x = (a == null ? "0" : a.replaceAll("^[^0-9]*", "")).split("\\."), y = b.replaceAll("^[^0-9]*", "").split("\\.");
		for (int i = 0; i < Math.max(x.length, y.length); i++) {
			int p = i < x.length && x[i].matches("\\d+") ? Integer.parseInt(x[i]) : 0, r = i < y.length && y[i].matches("\\d+") ? Integer.parseInt(y[i]) : 0;
			if (p != r) return p < r;
		}
		return false;
	}

	static Element xml(byte[] body) throws Exception {
		return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(body)).getDocumentElement();
	}

	// Text of the first element with that name (prefix ignored), null when missing or nil.
	static String text(Element r, String tag) {
		NodeList l = r.getElementsByTagName("*");
		for (int i = 0; i < l.getLength(); i++) {
			Element e = (Element) l.item(i);
			if (e.getTagName().replaceAll("^.*:", "").equals(tag)) return "true".equals(e.getAttribute("i:nil")) ? null : e.getTextContent();
		}
		return null;
	}

	static Map<String, String> leaves(Element r) {
		Map<String, String> m = new LinkedHashMap<>();
		NodeList l = r.getElementsByTagName("*");
		for (int i = 0; i < l.getLength(); i++) {
			Element e = (Element) l.item(i);
			if (e.getElementsByTagName("*").getLength() == 0) m.putIfAbsent(e.getTagName().replaceAll("^.*:", ""), "true".equals(e.getAttribute("i:nil")) ? null : e.getTextContent());
		}
		return Collections.unmodifiableMap(m);
	}

	private static String nullText(String s) { return s == null || s.equals("null") ? null : s; }

	static String bool(boolean b) { return "<boolean" + NS_S + ">" + b + "</boolean>"; }

	static StringBuilder el(StringBuilder b, String tag, Object v) {
		if (v == null) return b.append('<').append(tag).append(" i:nil=\"true\"/>");
		return b.append('<').append(tag).append('>').append(esc(String.valueOf(v))).append("</").append(tag).append('>');
	}

	static String esc(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&apos;");
	}

	static String num(double v, int decimals) {
		return java.math.BigDecimal.valueOf(v).setScale(decimals, java.math.RoundingMode.HALF_UP).stripTrailingZeros().toPlainString();
	}

	static String xsd(long t) { return DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss'Z'").withZone(ZoneOffset.UTC).format(Instant.ofEpochMilli(t)); }

	static String ts(long t) { return DateTimeFormatter.ofPattern("yyyyMMddHHmmss").withZone(ZoneOffset.UTC).format(Instant.ofEpochMilli(t)); }
}
