// Stand-in replacement of the fleet server for tests and runs (not the real server): its data, read from fleet.data.
package fleetserver;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

final class FleetData {
	static final class User { String login, pwd, guid, biscuit; int region; final Map<String, String> co = new LinkedHashMap<>(); }
	static final class Vehicle { int id; String lab, drv, drvId, dcn, dem, rg; boolean hg; final List<Point> pts = new ArrayList<>(); }
	static final class Point { long t; double la, lo, spd; Double pst, road; int ev = 1; String head, pto, place; int[] harsh; }
	static final class Poi { int id, oid, type, act; double la, lo; long t; String name, addr, cname, cnum, note; }
	static final class Alert { int id, vid, type, pid, dur; long t; boolean conf; String name, des, com; Double spd, pst, road; }
	static final class Group { int id, parent; String name; List<Integer> vids; }
	static final class Journey {
		final List<Point> pts = new ArrayList<>();
		boolean open;
		int idle;
		long idleMs;
		double km, max;
		final int[] harsh = new int[3];
		long start() { return pts.get(0).t; }
		long end() { return pts.get(pts.size() - 1).t; }
		int dur() { return (int) ((end() - start()) / 60000); }
	}

	long lag, t0;
	final Map<String, String> company = new LinkedHashMap<>(), cparam = new LinkedHashMap<>(), aws = new LinkedHashMap<>();
	String minVer = "AN-1.0", offline;
	final List<User> users = new ArrayList<>();
	final TreeMap<Integer, Vehicle> vehicles = new TreeMap<>();
	final List<Group> groups = new ArrayList<>();
	final TreeMap<Integer, String[]> poiTypes = new TreeMap<>();
	final List<Poi> pois = new ArrayList<>();
	final List<Poi> streets = new ArrayList<>();
	final List<Alert> alerts = new ArrayList<>();

	long now() { return System.currentTimeMillis() - lag; }

	FleetData(Path file) throws IOException {
		for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
			line = line.trim();
			if (line.isEmpty() || line.startsWith("#")) continue;
			int sp = line.indexOf(' ');
			String kind = line.substring(0, sp);
			Map<String, String> f = new LinkedHashMap<>();
			for (String part : line.substring(sp + 1).split(";")) {
				int eq = part.indexOf('=');
				if (eq > 0) f.put(part.substring(0, eq).trim(), part.substring(eq + 1).trim());
			}
			load(kind, f);
		}
		for (Vehicle v : vehicles.values()) {
			v.pts.sort((a, b) -> Long.compare(a.t, b.t));
			for (int i = 0; i < v.pts.size(); i++) {
				Point p = v.pts.get(i);
				if (p.head != null) continue;
				Point a = v.pts.get(Math.max(0, i - 1)), b = i > 0 ? p : v.pts.get(Math.min(i + 1, v.pts.size() - 1));
				p.head = a.la == b.la && a.lo == b.lo ? (i > 0 ? v.pts.get(i - 1).head : "N") : compass(bearing(a.la, a.lo, b.la, b.lo));
			}
		}
	}

	private void load(String kind, Map<String, String> f) {
		switch (kind) {
			case "company": {
				company.putAll(f);
				// Saturday to Monday the clock runs back to Friday's time of day: the app's 24 h windows leave weekends out (wkn=0).
				ZonedDateTime z = ZonedDateTime.now(ZoneId.of(f.get("zone")));
				int d = (z.getDayOfWeek().getValue() + 2) % 7;
				lag = Duration.between(z.minusDays(Integer.getInteger("fleet.shiftdays", d < 4 ? d : 0)), z).toMillis();
				t0 = now() / 60000 * 60000;
				break;
			}
			case "cparam": cparam.putAll(f); break;
			case "aws": aws.putAll(f); break;
			case "client": minVer = f.get("minver"); offline = f.get("offline"); break;
			case "user": {
				User u = new User();
				u.login = f.remove("login");
				u.pwd = f.remove("pwd");
				u.region = Integer.parseInt(f.remove("region"));
				u.guid = f.remove("guid");
				u.biscuit = f.remove("biscuit");
				u.co.putAll(company);
				u.co.putAll(f);
				users.add(u);
				break;
			}
			case "vehicle": vehicle(f); break;
			case "vehicles": {
				int from = Integer.parseInt(f.get("from")), to = Integer.parseInt(f.get("to"));
				double[] home = ll(f.get("home")), dest = ll(f.get("dest"));
				double grid = Double.parseDouble(f.get("grid"));
				int days = Integer.parseInt(f.get("days")), at = Integer.parseInt(f.get("at")), len = Integer.parseInt(f.get("len"));
				for (int n = from; n <= to; n++) {
					Map<String, String> g = new LinkedHashMap<>();
					for (Map.Entry<String, String> e : f.entrySet()) g.put(e.getKey(), e.getValue().replace("{n}", String.valueOf(n)));
					g.put("id", String.valueOf(n));
					Vehicle v = vehicle(g);
					int i = n - from;
					double[] a = { home[0] + (i % 12) * grid, home[1] + (i / 12) * grid }, b = { a[0] + dest[0], a[1] + dest[1] };
					for (int d = 0; d < days; d++) {
						long out = at - d * 1440L + i % 45;
						trip(v, out, len, a, b, g);
						trip(v, out + len + 180, len, b, a, g);
					}
				}
				break;
			}
			case "trip": trip(vehicles.get(Integer.parseInt(f.get("v"))), Long.parseLong(f.get("at")), Integer.parseInt(f.get("len")), ll(f.get("from")), ll(f.get("to")), f); break;
			case "pt": {
				Point p = new Point();
				p.t = t0 + Long.parseLong(f.get("t")) * 60000;
				p.la = Double.parseDouble(f.get("lat"));
				p.lo = Double.parseDouble(f.get("lon"));
				p.spd = Double.parseDouble(f.getOrDefault("spd", "0"));
				p.pst = dbl(f.get("pst"));
				p.road = dbl(f.get("road"));
				p.ev = Integer.parseInt(f.getOrDefault("ev", "1"));
				p.head = f.get("head");
				p.pto = f.get("pto");
				p.place = f.get("place");
				p.harsh = ints(f.get("harsh"));
				vehicles.get(Integer.parseInt(f.get("v"))).pts.add(p);
				break;
			}
			case "group": {
				Group g = new Group();
				g.id = Integer.parseInt(f.get("id"));
				g.parent = Integer.parseInt(f.getOrDefault("parent", "0"));
				g.name = f.get("name");
				g.vids = new ArrayList<>();
				for (String r : f.getOrDefault("vids", "").split(",")) {
					if (r.isEmpty()) continue;
					String[] ab = r.split("-");
					for (int n = Integer.parseInt(ab[0]); n <= Integer.parseInt(ab[ab.length - 1]); n++) g.vids.add(n);
				}
				groups.add(g);
				break;
			}
			case "poitype": poiTypes.put(Integer.parseInt(f.get("id")), new String[] { f.get("name"), f.get("avatar") }); break;
			case "poi": case "street": {
				Poi p = new Poi();
				p.id = Integer.parseInt(f.getOrDefault("id", "0"));
				p.oid = Integer.parseInt(f.getOrDefault("oid", "0"));
				p.type = Integer.parseInt(f.getOrDefault("type", "-1"));
				p.act = Integer.parseInt(f.getOrDefault("act", "0"));
				p.t = t0 + Long.parseLong(f.getOrDefault("t", "-20000")) * 60000;
				p.la = Double.parseDouble(f.get("lat"));
				p.lo = Double.parseDouble(f.get("lon"));
				p.name = f.get("name");
				p.addr = f.get("addr");
				p.cname = f.get("cname");
				p.cnum = f.get("cnum");
				p.note = f.get("note");
				(kind.equals("poi") ? pois : streets).add(p);
				break;
			}
			case "alert": {
				Alert a = new Alert();
				a.id = Integer.parseInt(f.get("id"));
				a.vid = Integer.parseInt(f.get("v"));
				a.type = Integer.parseInt(f.get("type"));
				a.pid = Integer.parseInt(f.getOrDefault("place", "0"));
				a.dur = Integer.parseInt(f.getOrDefault("dur", "0"));
				a.t = t0 + Long.parseLong(f.get("t")) * 60000;
				a.conf = Boolean.parseBoolean(f.get("conf"));
				a.name = f.get("name");
				a.des = f.getOrDefault("des", a.name);
				a.com = f.get("com");
				a.spd = dbl(f.get("spd"));
				a.pst = dbl(f.get("pst"));
				a.road = dbl(f.get("road"));
				alerts.add(a);
				break;
			}
			default: throw new IllegalArgumentException("Unknown line kind " + kind);
		}
	}

	private Vehicle vehicle(Map<String, String> f) {
		Vehicle v = new Vehicle();
		v.id = Integer.parseInt(f.get("id"));
		v.lab = f.get("lab");
		v.drv = f.get("drv");
		v.drvId = f.get("drvId");
		v.dcn = f.get("dcn");
		v.dem = f.get("dem");
		v.rg = f.get("rg");
		v.hg = Boolean.parseBoolean(f.get("hg"));
		vehicles.put(v.id, v);
		return v;
	}

	// Start event, one position per speed (moving along the line in proportion to speed), stop event.
	private void trip(Vehicle v, long at, int len, double[] from, double[] to, Map<String, String> f) {
		String[] spd = f.get("spd").split(","), pst = f.getOrDefault("pst", "").split(","), road = f.getOrDefault("road", "").split(",");
		double total = 0, cum = 0;
		for (String s : spd) total += Double.parseDouble(s);
		int n = spd.length;
		for (int k = -1; k <= n; k++) {
			Point p = new Point();
			double s = k < 0 || k == n ? 0 : Double.parseDouble(spd[k]);
			cum += s;
			double fr = total > 0 ? cum / total : 0;
			p.t = t0 + at * 60000 + (long) len * 60000 * (k + 1) / (n + 1);
			p.la = from[0] + (to[0] - from[0]) * fr;
			p.lo = from[1] + (to[1] - from[1]) * fr;
			p.spd = s;
			int j = Math.max(0, Math.min(k, n - 1));
			p.pst = dbl(pst[Math.min(j, pst.length - 1)]);
			p.road = road[0].isEmpty() ? p.pst : dbl(road[Math.min(j, road.length - 1)]);
			p.ev = k < 0 ? 18 : k == n ? 19 : 1;
			p.pto = k < 0 || k == n ? null : f.get("pto");
			if (k < 0) p.harsh = ints(f.get("harsh"));
			v.pts.add(p);
		}
	}

	// Journeys from a start event to the next stop event, using only the points reported by now.
	List<Journey> journeys(Vehicle v, long now) {
		List<Journey> list = new ArrayList<>();
		Journey j = null;
		for (Point p : v.pts) {
			if (p.t > now) break;
			if (p.ev == 18) {
				j = new Journey();
				j.open = true;
				list.add(j);
			}
			if (j == null) continue;
			if (!j.pts.isEmpty()) {
				Point q = j.pts.get(j.pts.size() - 1);
				j.km += km(q.la, q.lo, p.la, p.lo);
				if (q.spd == 0 && p.spd == 0) j.idle = (int) ((j.idleMs += p.t - q.t) / 60000);
			}
			j.pts.add(p);
			j.max = Math.max(j.max, p.spd);
			if (p.harsh != null) for (int i = 0; i < 3; i++) j.harsh[i] += p.harsh[i];
			if (p.ev == 19) {
				j.open = false;
				j = null;
			}
		}
		return list;
	}

	Point last(Vehicle v, long now) {
		Point r = null;
		for (Point p : v.pts) if (p.t <= now) r = p;
		return r;
	}

	// The nearest place or street within maxKm.
	Poi nearest(List<Poi> list, double la, double lo, double maxKm) {
		Poi r = null;
		double best = maxKm;
		for (Poi p : list) {
			double d = km(la, lo, p.la, p.lo);
			if (d <= best && p.act != 2) {
				best = d;
				r = p;
			}
		}
		return r;
	}

	String address(double la, double lo, double maxKm) {
		List<Poi> all = new ArrayList<>(pois);
		all.addAll(streets);
		Poi p = nearest(all, la, lo, maxKm);
		return p == null ? null : p.addr;
	}

	String place(Point p) {
		Poi poi = nearest(pois, p.la, p.lo, 0.3);
		return p.place != null ? p.place : poi == null ? null : poi.name;
	}

	static double km(double la1, double lo1, double la2, double lo2) {
		double dla = Math.toRadians(la2 - la1), dlo = Math.toRadians(lo2 - lo1);
		double a = Math.pow(Math.sin(dla / 2), 2) + Math.cos(Math.toRadians(la1)) * Math.cos(Math.toRadians(la2)) * Math.pow(Math.sin(dlo / 2), 2);
		return 6371.0 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
	}

	static double bearing(double la1, double lo1, double la2, double lo2) {
		double y = Math.sin(Math.toRadians(lo2 - lo1)) * Math.cos(Math.toRadians(la2));
		double x = Math.cos(Math.toRadians(la1)) * Math.sin(Math.toRadians(la2)) - Math.sin(Math.toRadians(la1)) * Math.cos(Math.toRadians(la2)) * Math.cos(Math.toRadians(lo2 - lo1));
		return Math.toDegrees(Math.atan2(y, x));
	}

	static String compass(double deg) {
		return new String[] { "N", "NE", "E", "SE", "S", "SW", "W", "NW" }[(int) Math.round((deg % 360 + 360) % 360 / 45) % 8];
	}

	static double[] ll(String s) {
		String[] p = s.split(",");
		return new double[] { Double.parseDouble(p[0].trim()), Double.parseDouble(p[1].trim()) };
	}

	static Double dbl(String s) {
		return s == null || s.isEmpty() ? null : Double.valueOf(s);
	}

	static int[] ints(String s) {
		if (s == null) return null;
		String[] p = s.split(",");
		return new int[] { Integer.parseInt(p[0]), Integer.parseInt(p[1]), Integer.parseInt(p[2]) };
	}
}
