// Stand-in replacement of the fleet server for tests and runs (not the real server): journeys, reports, score cards
// and dashboards, computed from the vehicles' tracks in fleet.data.
package fleetserver;

import static fleetserver.FleetServer.NS_I;
import static fleetserver.FleetServer.el;
import static fleetserver.FleetServer.num;
import static fleetserver.FleetServer.xsd;

import fleetserver.FleetData.Journey;
import fleetserver.FleetData.Point;
import fleetserver.FleetData.User;
import fleetserver.FleetData.Vehicle;

import java.time.DayOfWeek;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import org.w3c.dom.Element;

final class FleetReports {
	static final String NS_A = " xmlns:a=\"http://schemas.datacontract.org/2004/07/System\"";
	// Score card kind -> item tag; dashboard kind -> {root, total tag, vehicle-count tag}.
	static final Map<String, String> ITEM = new LinkedHashMap<>();
	static final Map<String, String[]> DASH = new LinkedHashMap<>();
	static {
		String[] k = { "dist", "RepItmDistTrav", "DshDistTrav", "DistTravDistTrav", "DistTravVehMount", "idl", "RepItmVehIdl", "DshVehIdl", "VehIdlVehIdl", "VehIdlVehMount",
				"spdvl", "RepItmSpdVl", "DshSpdVl", "v", "nv", "drvsafety", "RepItmDrvSafety", "DshDrvSafety", "v", "nv", "harshdrv", "RepItmHarshDrv", "DshHarshDrv", "cnts", "nv",
				"hspd", "RepItmHiSpd", "DshHiSpd", "cnts", "nv", "spdsvr", "RepItmSpdSvr", "DshSpdSvr", "cnts", "nv", "eng", "RepItmEOnOff", "EOnOff", "EOnOffEOn", "EOnOffVehMount" };
		for (int i = 0; i < k.length; i += 5) {
			ITEM.put(k[i], k[i + 1]);
			DASH.put(k[i], new String[] { k[i + 2], k[i + 3], k[i + 4] });
		}
	}

	static final class Stats {
		final List<Journey> jrs = new ArrayList<>();
		int on, idle, std, stops, spdvl;
		double km, max;
		final int[] svr = new int[3], hs = new int[3], harsh = new int[3];
		int score() { return Math.max(0, 100 - 5 * (spdvl + harsh[0] + harsh[1] + harsh[2])); }
	}

	private final FleetData _data;
	private final FleetServer _server;

	FleetReports(FleetData data, FleetServer server) {
		_data = data;
		_server = server;
	}

	String answer(String sub, User u, Map<String, String> q, Element body, long now) {
		ZoneId zone = ZoneId.of(u.co.get("zone"));
		boolean wkn = !"0".equals(q.get("wkn"));
		Vehicle v = q.get("v") == null ? null : _data.vehicles.get(Integer.parseInt(q.get("v")));
		StringBuilder b = new StringBuilder();
		if (sub.equals("jrny")) {
			long st = time(FleetServer.text(body, "start"), ZoneOffset.UTC) - 1000, en = time(FleetServer.text(body, "stop"), ZoneOffset.UTC) + 1000;
			List<Vehicle> vs = new ArrayList<>();
			List<Point> pts = new ArrayList<>();
			if (v != null) for (Point p : v.pts) if (p.t >= st && p.t <= en && p.t <= now) {
				vs.add(v);
				pts.add(p);
			}
			return _server.positions(vs, pts);
		}
		long st = time(q.get("st"), zone), en = time(q.get("en"), zone);
		if (sub.equals("jrnys")) {
			b.append("<ArrayOfjourney").append(NS_I).append('>');
			if (v != null) for (Journey j : stats(u, v, st, en, wkn, now).jrs) {
				if (j.open) continue;
				b.append("<journey>");
				el(b, "start", xsd(j.start()));
				el(b, "stop", xsd(j.end()));
				el(b, "dur", j.dur());
				el(b, "dst", num(j.km, 2));
				el(b, "idl", j.idle);
				b.append("</journey>");
			}
			return b.append("</ArrayOfjourney>").toString();
		}
		if (sub.equals("rpt/journey")) {
			Stats s = v == null ? new Stats() : stats(u, v, st, en, wkn, now);
			b.append("<jourrep").append(NS_I).append('>');
			el(b, "tot_idl", s.idle);
			el(b, "tot_drv", s.on - s.idle);
			el(b, "tot_dis", num(s.km, 1));
			el(b, "tot_std", s.std);
			b.append("<jourrepdets>");
			for (Journey j : s.jrs) {
				Point a = j.pts.get(0), z = j.pts.get(j.pts.size() - 1);
				b.append("<jourrepdet>");
				el(b, "str_time", xsd(a.t));
				end(b, "str", a);
				el(b, "end_time", j.open ? "0001-01-01T00:00:00Z" : xsd(z.t));
				end(b, "end", z);
				el(b, "dis", num(j.km, 1));
				el(b, "dur", j.dur());
				b.append("</jourrepdet>");
			}
			return b.append("</jourrepdets></jourrep>").toString();
		}
		if (sub.equals("rpt/summary")) {
			TreeSet<Integer> ids = new TreeSet<>();
			collect(Integer.parseInt(q.get("u")), ids);
			Stats t = new Stats();
			StringBuilder vs = new StringBuilder();
			for (int id : ids) {
				Vehicle w = _data.vehicles.get(id);
				if (w == null) continue;
				Stats s = stats(u, w, st, en, wkn, now);
				t.on += s.on;
				t.idle += s.idle;
				t.std += s.std;
				t.stops += s.stops;
				t.km += s.km;
				vs.append("<sumrepveh>");
				el(vs, "lab", w.lab);
				el(vs, "eng", hm(s.on));
				el(vs, "drv", hm(s.on - s.idle));
				el(vs, "idl", hm(s.idle));
				el(vs, "std", hm(s.std));
				el(vs, "dis", s.jrs.isEmpty() ? "" : num(s.km, 1));
				el(vs, "spd", s.jrs.isEmpty() ? "" : num(s.max, 0));
				el(vs, "stop", s.stops);
				el(vs, "driver", w.drv);
				el(vs, "driverId", w.drvId);
				vs.append("</sumrepveh>");
			}
			b.append("<sumrep").append(NS_I).append('>');
			el(b, "tot_idl", hm(t.idle));
			el(b, "tot_drv", hm(t.on - t.idle));
			el(b, "tot_stop", t.stops);
			el(b, "tot_std", hm(t.std));
			el(b, "tot_dis", num(t.km, 1));
			el(b, "tot_eng", hm(t.on));
			return b.append("<sumrepvehs>").append(vs).append("</sumrepvehs></sumrep>").toString();
		}
		String kind = sub.substring(sub.indexOf('/') + 1).replace("speed", "hspd");
		if (!ITEM.containsKey(kind)) return null;
		int win = (int) ((Math.min(en, now) - st) / 60000);
		Map<Vehicle, Stats> all = new LinkedHashMap<>();
		for (Vehicle w : _data.vehicles.values()) all.put(w, stats(u, w, st, en, wkn, now));
		if (sub.startsWith("scard/")) {
			Stats s = v == null ? new Stats() : all.get(v);
			int rank = 1, max = 0;
			for (Stats o : all.values()) {
				rank += value(kind, o) > value(kind, s) ? 1 : 0;
				max = Math.max(max, value(kind, o));
			}
			item(b, kind, v == null ? "" : v.lab, s, rank, pct(kind, s, max, win), v == null || (kind.equals("drvsafety") && s.jrs.isEmpty()), win, true);
			return b.toString();
		}
		String[] d = DASH.get(kind);
		List<Map.Entry<Vehicle, Stats>> act = new ArrayList<>();
		Stats t = new Stats();
		int total = 0, max = 0;
		for (Map.Entry<Vehicle, Stats> e : all.entrySet()) {
			Stats s = e.getValue();
			if (s.jrs.isEmpty()) continue;
			act.add(e);
			total += kind.equals("dist") ? 0 : value(kind, s);
			t.km += s.km;
			max = Math.max(max, value(kind, s));
			for (int i = 0; i < 3; i++) {
				t.harsh[i] += s.harsh[i];
				t.hs[i] += s.hs[i];
				t.svr[i] += s.svr[i];
			}
		}
		if (kind.equals("dist")) total = (int) Math.round(t.km);
		// Worst first: the highest figures, but the lowest safety scores.
		int order = kind.equals("drvsafety") ? -1 : 1;
		act.sort((x, y) -> order * (value(kind, y.getValue()) - value(kind, x.getValue())));
		b.append('<').append(d[0]).append(NS_A).append('>');
		if (kind.equals("eng")) {
			el(b, d[2], act.size());
			el(b, d[1], total);
			b.append("<LstRepItmEOnOff>");
		} else {
			if (d[1].equals("cnts")) triple(b, kind.equals("harshdrv") ? t.harsh : kind.equals("hspd") ? t.hs : t.svr);
			else el(b, d[1], total);
			el(b, d[2], act.size());
			b.append("<items>");
		}
		int ct = Integer.parseInt(q.getOrDefault("ct", "10"));
		for (int i = 0; i < Math.min(ct, act.size()); i++) {
			Stats s = act.get(i).getValue();
			int rank = 1;
			for (Map.Entry<Vehicle, Stats> o : act) rank += value(kind, o.getValue()) > value(kind, s) ? 1 : 0;
			item(b, kind, act.get(i).getKey().lab, s, rank, pct(kind, s, max, win), false, win, false);
		}
		return b.append(kind.equals("eng") ? "</LstRepItmEOnOff>" : "</items>").append("</").append(d[0]).append('>').toString();
	}

	private void end(StringBuilder b, String pre, Point p) {
		el(b, pre + "_latt", num(p.la, 6));
		el(b, pre + "_long", num(p.lo, 6));
		String addr = _data.address(p.la, p.lo, 1), place = _data.place(p);
		el(b, pre + "_add", addr == null ? "" : addr);
		el(b, pre + "_poi", place == null ? "" : place);
	}

	private void collect(int group, TreeSet<Integer> ids) {
		for (FleetData.Group g : _data.groups) {
			if (g.id == group) ids.addAll(g.vids);
			if (g.parent == group && g.parent != g.id) collect(g.id, ids);
		}
	}

	// Journeys starting in [st, en] (weekdays only when wkn is false) and the figures computed from their points.
	Stats stats(User u, Vehicle v, long st, long en, boolean wkn, long now) {
		Stats s = new Stats();
		boolean mph = "mph".equalsIgnoreCase(u.co.get("sunit")), road = Boolean.parseBoolean(_data.cparam.get("UseRoadSpeed"));
		double f = mph ? 0.621371 : 1;
		double[] sv = mph ? new double[] { 5, 15 } : new double[] { 10, 25 }, hv = mph ? new double[] { 70, 80, 90 } : new double[] { 110, 130, 145 };
		ZoneId zone = ZoneId.of(u.co.get("zone"));
		Journey prev = null;
		for (Journey j : _data.journeys(v, now)) {
			DayOfWeek dow = Instant.ofEpochMilli(j.start()).atZone(zone).getDayOfWeek();
			if (j.start() < st || j.start() > en || (!wkn && (dow == DayOfWeek.SATURDAY || dow == DayOfWeek.SUNDAY))) continue;
			s.jrs.add(j);
			s.on += j.dur();
			s.idle += j.idle;
			s.km += j.km;
			s.max = Math.max(s.max, j.max);
			s.stops += j.open ? 0 : 1;
			if (prev != null) s.std += (int) ((j.start() - prev.end()) / 60000);
			prev = j;
			double ex = 0, hi = 0;
			for (int i = 0; i <= j.pts.size(); i++) {
				Point p = i < j.pts.size() ? j.pts.get(i) : null;
				Double lim = p == null ? null : road ? p.road : p.pst;
				double e = lim != null && p.spd > lim ? (p.spd - lim) * f : 0, h = p == null ? 0 : p.spd * f;
				if (e > 0) ex = Math.max(ex, e);
				else if (ex > 0) {
					s.spdvl++;
					s.svr[ex <= sv[0] ? 0 : ex <= sv[1] ? 1 : 2]++;
					ex = 0;
				}
				if (h >= hv[0]) hi = Math.max(hi, h);
				else if (hi > 0) {
					s.hs[hi < hv[1] ? 0 : hi < hv[2] ? 1 : 2]++;
					hi = 0;
				}
			}
			for (int i = 0; i < 3; i++) s.harsh[i] += j.harsh[i];
		}
		return s;
	}

	static int value(String kind, Stats s) {
		switch (kind) {
			case "dist": return (int) Math.round(s.km);
			case "idl": return s.idle;
			case "spdvl": return s.spdvl;
			case "drvsafety": return s.jrs.isEmpty() ? 0 : s.score();
			case "eng": return s.on;
			default: {
				int[] t = kind.equals("harshdrv") ? s.harsh : kind.equals("hspd") ? s.hs : s.svr;
				return t[0] + t[1] + t[2];
			}
		}
	}

	static float pct(String kind, Stats s, int max, int win) {
		if (kind.equals("eng")) return win > 0 ? Math.min(1f, s.on / (float) win) : 0;
		return max > 0 ? value(kind, s) / (float) max : 0;
	}

	private static void item(StringBuilder b, String kind, String lab, Stats s, int rank, float pct, boolean na, int win, boolean root) {
		String tag = ITEM.get(kind);
		b.append('<').append(tag).append(root && FleetReports.DASH.get(kind)[1].equals("cnts") ? NS_A : "").append('>');
		el(b, "lab", lab);
		if (kind.equals("eng")) {
			el(b, "on", s.on);
			el(b, "off", Math.max(0, win - s.on));
		} else if (DASH.get(kind)[1].equals("cnts")) triple(b, kind.equals("harshdrv") ? s.harsh : kind.equals("hspd") ? s.hs : s.svr);
		else el(b, "v", value(kind, s));
		el(b, "rank", rank);
		el(b, "pct", num(pct, 3));
		el(b, "na", na);
		b.append("</").append(tag).append('>');
	}

	private static void triple(StringBuilder b, int[] t) {
		b.append("<cnts>");
		for (int i = 0; i < 3; i++) el(b, "a:m_Item" + (i + 1), t[i]);
		b.append("</cnts>");
	}

	static String hm(int min) { return min / 60 + ":" + String.format("%02d", min % 60); }

	// Company-local yyyyMMddHHmmss (or an ISO date, with or without zone) to epoch milliseconds.
	static long time(String s, ZoneId zone) {
		s = s.trim();
		if (s.matches("\\d{14}")) return LocalDateTime.parse(s, DateTimeFormatter.ofPattern("yyyyMMddHHmmss")).atZone(zone).toInstant().toEpochMilli();
		if (s.matches(".*(Z|[+-]\\d\\d:\\d\\d)$")) return OffsetDateTime.parse(s).toInstant().toEpochMilli();
		return LocalDateTime.parse(s).atZone(zone).toInstant().toEpochMilli();
	}
}
