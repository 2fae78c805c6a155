/*
 * Stand-in for the USB tuner's vendor middleware (not the vendor's code): the "air", what the
 * antenna receives, read from the text file that the system property cipl.air names. The format is
 * the stand-in's own and is described at the top of stubs/air/sample.air; stored scans and
 * recordings are written in the same format, so one reader serves all three.
 */
package tunerstandin;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

final class Air {

	static final class Mux {
		int freq, bandwidth, signal, channel, network;
		String frontend, tuning, line;
	}

	static final class Service {
		int freq, sid, lcn, vpid, width, height, apid;
		boolean radio, scrambled;
		String name, line;
		String[] audio, subtitles;
	}

	static final class Event {
		int sid, rating;
		long start, end;
		String title, description;

		String line() {
			return "event|" + sid + "|" + format(start, "yyyy/MM/dd HH:mm") + "|" + format(end, "yyyy/MM/dd HH:mm")
					+ "|" + title + "|" + description + "|" + rating;
		}
	}

	/** One row per device and frontend: name, frontend, battery, charging, version, "fail" or "". */
	final List<String[]> devices = new ArrayList<String[]>();
	final List<Mux> muxes = new ArrayList<Mux>();
	final List<Service> services = new ArrayList<Service>();
	final List<Event> events = new ArrayList<Event>();
	/** Region id, country code, country name. */
	final List<String[]> countries = new ArrayList<String[]>();
	/** The licence's expiry date (yyyy/MM/dd); null for none. */
	String license;
	/** Length of a recording in ms; 0 for the air itself. */
	long duration;

	static Air read(String path) throws IOException {
		Air air = new Air();
		Calendar today = Calendar.getInstance();
		for (String line : Files.readAllLines(Paths.get(path), StandardCharsets.UTF_8)) {
			line = line.trim();
			if (line.isEmpty() || line.startsWith("#")) {
				continue;
			}
			String[] c = line.split("\\|", -1);
			for (int i = 0; i < c.length; i++) {
				c[i] = c[i].trim();
			}
			switch (c[0]) {
			case "device":
				for (String frontend : c[2].split(",")) {
					air.devices.add(new String[] { c[1], frontend.trim(), c[3], c[4], c[5], c.length > 6 ? c[6] : "" });
				}
				break;
			case "mux":
				Mux x = new Mux();
				x.freq = Integer.parseInt(c[1]);
				x.bandwidth = Integer.parseInt(c[2]);
				x.frontend = c[3];
				x.signal = Integer.parseInt(c[4]);
				x.channel = Integer.parseInt(c[5]);
				x.network = Integer.parseInt(c[6]);
				x.tuning = c[7];
				x.line = line;
				air.muxes.add(x);
				break;
			case "service":
				Service s = new Service();
				s.freq = Integer.parseInt(c[1]);
				s.sid = Integer.parseInt(c[2]);
				s.name = c[3];
				s.lcn = Integer.parseInt(c[4]);
				s.radio = c[5].equals("radio");
				s.scrambled = c[6].equals("scrambled");
				if (c[7].contains("/")) {
					String[] video = c[7].split("[/x]");
					s.vpid = Integer.parseInt(video[0]);
					s.width = Integer.parseInt(video[1]);
					s.height = Integer.parseInt(video[2]);
				}
				s.apid = Integer.parseInt(c[8]);
				s.audio = c[9].split("\\s*,\\s*");
				s.subtitles = c[10].isEmpty() ? new String[0] : c[10].split("\\s*,\\s*");
				s.line = line;
				air.services.add(s);
				break;
			case "event":
				Event e = new Event();
				e.sid = Integer.parseInt(c[1]);
				e.start = time(c[2], today);
				e.end = time(c[3], today);
				e.title = c[4];
				e.description = c[5];
				e.rating = Integer.parseInt(c[6]);
				air.events.add(e);
				break;
			case "country":
				air.countries.add(new String[] { c[1], c[2], c[3] });
				break;
			case "license":
				air.license = c[1];
				break;
			case "recording":
				air.duration = Long.parseLong(c[1]);
				break;
			default:
				throw new IOException("unknown air line: " + line);
			}
		}
		air.events.sort((a, b) -> Long.compare(a.start, b.start));
		return air;
	}

	/** "yyyy/MM/dd HH:mm", or "<days from today> HH:mm". */
	private static long time(String text, Calendar today) throws IOException {
		try {
			if (text.contains("/")) {
				return new SimpleDateFormat("yyyy/MM/dd HH:mm").parse(text).getTime();
			}
			String[] p = text.split("[ :]+");
			Calendar c = (Calendar) today.clone();
			c.add(Calendar.DAY_OF_MONTH, Integer.parseInt(p[0]));
			c.set(Calendar.HOUR_OF_DAY, Integer.parseInt(p[1]));
			c.set(Calendar.MINUTE, Integer.parseInt(p[2]));
			c.set(Calendar.SECOND, 0);
			c.set(Calendar.MILLISECOND, 0);
			return c.getTimeInMillis();
		} catch (ParseException | RuntimeException e) {
			throw new IOException("bad time: " + text);
		}
	}

	static String format(long time, String pattern) {
		return new SimpleDateFormat(pattern).format(time);
	}

	Mux mux(int freq) {
		for (Mux x : muxes) {
			if (x.freq == freq) {
				return x;
			}
		}
		return null;
	}

	/** The service's events that overlap [from, to), in start order. */
	List<Event> events(int sid, long from, long to) {
		List<Event> list = new ArrayList<Event>();
		for (Event e : events) {
			if (e.sid == sid && e.start < to && e.end > from) {
				list.add(e);
			}
		}
		return list;
	}
}
