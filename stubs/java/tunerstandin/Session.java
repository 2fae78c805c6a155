/*
 * Stand-in for the USB tuner's vendor middleware (not the vendor's code): one named session of a
 * manager. It answers the text commands the app sends: its source (a device row of the air, or a
 * recording file), the services that a scan, a stored scan or a preset gave it, playback,
 * properties, recording, snapshots and programme queries. Every answer is computed from the air
 * and the commands received so far; events go out through the manager's thread.
 */
package tunerstandin;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

final class Session {

	/** Time the tuner takes to try one multiplex during a scan, in ms. */
	private static final long SCAN_STEP = 150;
	/** The present programme before the first look at it. */
	private static final Air.Event UNKNOWN = new Air.Event();

	private final Middleware m;
	private final String name;
	Object window;
	/** What the open source receives: the manager's air for a device, the file itself for a file. */
	private Air src;
	private int device = -1;
	private String file;
	private final List<Air.Service> services = new ArrayList<Air.Service>();
	private int current = -1, audio, subtitle = -1, scan;
	private boolean playing, paused;
	/** File playback: the position in ms at the moment playback last ran from (0 while it does not run). */
	private long position, runningSince;
	private Air.Event present;
	private String recordPath;
	private long recordStart;
	private Air.Service recorded;
	private final Map<String, String> properties = new HashMap<String, String>();

	Session(Middleware m, String name) {
		this.m = m;
		this.name = name;
		src = m.air;
		properties.put("mute", "0");
		properties.put("audiomode", "Stereo");
		properties.put("subtitle", "1");
	}

	private static String[] ok(Object value) {
		return Middleware.reply("", value);
	}

	private static String[] fail(String label) {
		return Middleware.reply(label, "");
	}

	private void post(String event, Object args, String data) {
		m.post(name, event + "\t" + args, data);
	}

	String[] execute(List<String> t) {
		String what = t.size() > 1 ? t.get(1) : "";
		switch (t.get(0)) {
		case "open":
			return what.equals("device") ? openDevice(Integer.parseInt(t.get(2)))
					: what.equals("file") ? openFile(Middleware.rest(t, 2)) : fail("CI_ENOTIMPL");
		case "close":
			close();
			return ok("");
		case "wait":
			return what.equals("device") && device < 0 ? fail("CI_EUNEXPECTED") : ok("");
		case "play":
			return play();
		case "pause":
		case "resume":
			if (!playing) {
				return fail("CI_EUNEXPECTED");
			}
			run(false);
			paused = t.get(0).equals("pause");
			run(true);
			return ok("");
		case "stop":
			if (what.equals("record")) {
				return stopRecord();
			}
			stopPlaying();
			position = 0;
			return ok("");
		case "select":
			return select(what, Integer.parseInt(t.get(2)));
		case "set":
			return set(what, Middleware.rest(t, 2));
		case "get":
			return get(what);
		case "show":
			return show(what, t);
		case "load":
			return load(what);
		case "startscan":
			return startScan(t);
		case "stopscan":
			scan++;
			return ok("");
		case "storescan":
			return storeScan(Middleware.rest(t, 1));
		case "restorescan":
			try {
				Air stored = Air.read(Middleware.rest(t, 1));
				setServices(stored.services);
				return ok("");
			} catch (IOException e) {
				return fail("CI_EFAIL");
			}
		case "start":
			return what.equals("record") ? startRecord(Middleware.rest(t, 2)) : fail("CI_ENOTIMPL");
		case "snapshot":
			return decoding() ? bitmap(Middleware.rest(t, 2), "CIPL_MSS_FileSaveEnd") : fail("CI_EFAIL");
		case "thumbnail":
			return file != null && service() != null ? bitmap(file + ".bmp", "CIPL_MSS_ThumbnailBmpMem") : fail("CI_EFAIL");
		default:
			return fail("CI_ENOTIMPL");
		}
	}

	private String[] openDevice(int row) {
		if (row < 0 || row >= m.air.devices.size() || m.air.devices.get(row)[5].equals("fail")) {
			post("CIPL_TVC_InitialEnd", 1, "");
			return fail("CI_EINVALIDARG");
		}
		close();
		device = row;
		src = m.air;
		String[] d = m.air.devices.get(row);
		post("CIPL_TVC_InitialEnd", 0, "");
		post("CIPL_TVC_SDBatteryChanged", d[2] + "\t" + d[3], "");
		return ok("");
	}

	private String[] openFile(String path) {
		Air recording;
		try {
			recording = Air.read(path);
		} catch (IOException e) {
			return fail("CI_EFAIL");
		}
		close();
		file = path;
		src = recording;
		setServices(recording.services);
		post("CIPL_TVC_InitialEnd", 0, "");
		// A file starts on its first service.
		return services.isEmpty() ? ok("") : select("service", 0);
	}

	void close() {
		if (recordPath != null) {
			stopRecord();
		}
		stopPlaying();
		scan++;
		if (file != null) {
			services.clear();
		}
		device = -1;
		file = null;
		current = -1;
		position = 0;
	}

	private void setServices(List<Air.Service> list) {
		stopPlaying();
		scan++;
		services.clear();
		services.addAll(list);
		current = -1;
	}

	private Air.Service service() {
		return current >= 0 && current < services.size() ? services.get(current) : null;
	}

	/** The signal level 0..4 of the current service's multiplex; a file always plays. */
	private int level() {
		Air.Service s = service();
		Air.Mux x = s == null ? null : src.mux(s.freq);
		return file != null ? 4 : x == null ? 0 : x.signal;
	}

	/** Whether pictures and sound come out: playing, with a signal, and not scrambled. */
	private boolean decoding() {
		return playing && level() > 0 && !service().scrambled;
	}

	private String[] select(String what, int n) {
		Air.Service s = service();
		if (what.equals("service")) {
			if (device < 0 && file == null) {
				return fail("CI_EUNEXPECTED");
			}
			if (n < -2 || n >= services.size()) {
				return fail("CI_EINVALIDARG");
			}
			// -1 pauses the live tuner and -2 closes it: both stop the service here.
			stopPlaying();
			if (n < 0) {
				return ok("");
			}
			current = n;
			audio = 0;
			subtitle = -1;
			post("CIPL_TVC_ServiceChanging", n, "");
			post("CIPL_TVC_ServiceChanged", n, "");
			if (file == null) {
				post("CIPL_TVC_SignalChanged", (level() > 0 ? 0 : 1) + "\t" + level(), "");
				if (level() > 0) {
					// The tuned multiplex brings its programme guide.
					post("CIPL_PGD_ProgramUpdate", n, "");
				}
			}
			return ok("");
		}
		String[] tracks = s == null ? new String[0] : what.equals("audio") ? s.audio : s.subtitles;
		if (n >= tracks.length || n < (what.equals("audio") ? 0 : -1)) {
			return fail("CI_EINVALIDARG");
		}
		if (what.equals("audio")) {
			audio = n;
		} else {
			subtitle = n;
			showSubtitle();
		}
		return ok("");
	}

	private String[] play() {
		Air.Service s = service();
		if (s == null) {
			return fail("CI_EUNEXPECTED");
		}
		if (file != null && position >= src.duration) {
			position = 0;
		}
		playing = true;
		paused = false;
		run(true);
		if (file == null) {
			post("CIPL_TVC_SignalChanged", (level() > 0 ? 0 : 1) + "\t" + level(), "");
			signalInfo();
			present = UNKNOWN;
			tick();
		}
		if (decoding()) {
			if (s.width > 0) {
				post("CIPL_MPL_VideoSrcChanged", s.width + "\t" + s.height, "");
				post("CIPL_MPL_VideoInfoReady", current, "");
				post("CIPL_MPL_FirstVideoFrame", current, "");
			}
			post("CIPL_MPL_FirstAudioFrame", current, "");
			if (s.subtitles.length > 0) {
				post("CIPL_TVC_SubtitleChanged", s.subtitles.length, "");
			}
		}
		return ok("");
	}

	private void stopPlaying() {
		if (playing && subtitle >= 0) {
			m.subtitle(null, 0, 0);
		}
		run(false);
		playing = false;
		paused = false;
	}

	/** Starts or stops the file clock; the position runs while playing and not paused. */
	private void run(boolean on) {
		position = position();
		runningSince = on && playing && !paused && file != null ? System.currentTimeMillis() : 0;
	}

	private long position() {
		return runningSince == 0 ? position : Math.min(src.duration, position + System.currentTimeMillis() - runningSince);
	}

	/** Once a second: a file playing to its end; the live service's present programme changing. */
	void tick() {
		if (file != null && playing && position() >= src.duration) {
			stopPlaying();
			post("CIPL_MPL_CurrFileEOF", src.duration, "");
		} else if (file == null && playing) {
			signalInfo();
			List<Air.Event> now = src.events(service().sid, System.currentTimeMillis(), System.currentTimeMillis() + 1);
			Air.Event e = now.isEmpty() ? null : now.get(0);
			if (e != present) {
				present = e;
				post("CIPL_TVC_StreamTimeGet", 0, Air.format(System.currentTimeMillis(), "yyyy/MM/dd HH:mm:ss"));
				post("CIPL_PGD_ProgramUpdate", current, "");
				parental();
			}
		}
	}

	/** The status and tuning of the live service's multiplex, reported on play and then once a second. */
	private void signalInfo() {
		Air.Service s = service();
		Air.Mux x = src.mux(s.freq);
		post("CIPL_TVC_SignalInfo", level(), (level() > 0 ? "Locked" : "No signal") + ";Level:" + level() + "/4"
				+ ";Frequency:" + s.freq + "KHz;VersionInfo:" + m.air.devices.get(device)[4] + "||"
				+ (x == null ? "" : x.tuning + ";Quality:" + x.signal * 25));
	}

	/** Blocks the present programme while its rating is over the age set in parentalage (0 is off). */
	private void parental() {
		int age = Integer.parseInt(properties.getOrDefault("parentalage", "0"));
		int rating = present == null ? 0 : present.rating;
		post(age > 0 && rating > age ? "CIPL_TVC_ParentalBlock" : "CIPL_TVC_ParentalPass", rating, "");
	}

	/** A 720x576 ARGB subtitle plane with a bar in a colour of the chosen track, or a clear. */
	private void showSubtitle() {
		if (!decoding() || subtitle < 0 || properties.get("subtitle").equals("0")) {
			m.subtitle(null, 0, 0);
			return;
		}
		int w = 720, h = 576;
		int[] pixels = new int[w * h];
		for (int y = h * 4 / 5; y < h * 9 / 10; y++) {
			for (int x = w / 5; x < w * 4 / 5; x++) {
				pixels[y * w + x] = subtitle % 2 == 0 ? 0xFFFFFFFF : 0xFFFFFF00;
			}
		}
		m.subtitle(pixels, w, h);
	}

	private String[] set(String property, String value) {
		properties.put(property, value);
		if (property.equals("position") && file != null) {
			runningSince = 0;
			position = Math.max(0, Math.min(src.duration, Long.parseLong(value)));
			run(true);
		} else if (property.equals("parentalage") && playing && file == null) {
			parental();
		} else if (property.equals("subtitle")) {
			showSubtitle();
		}
		return ok("");
	}

	private String[] get(String property) {
		Air.Service s = service();
		switch (property) {
		case "nservice":
			return ok(services.size());
		case "origin":
			return ok(device >= 0 ? "living" : file != null ? "file" : "");
		case "duration":
			return ok(file == null ? 0 : src.duration);
		case "position":
			return ok(file == null ? 0 : position());
		case "caudio":
			return ok(audio);
		case "csubtitle":
			return ok(subtitle);
		case "cdevice":
			return ok(device);
		case "videoinfo":
			// pid, width, height, display width, display height, width/height ratio
			return ok(decoding() && s.width > 0 ? s.vpid + "\n" + s.width + "\n" + s.height + "\n" + s.width + "\n"
					+ s.height + "\n" + (float) s.width / s.height : "");
		}
		String value = properties.get(property);
		return value == null ? fail("CI_EPROPIDUNSUPPORTED") : ok(value);
	}

	private String[] show(String what, List<String> t) {
		StringBuilder b = new StringBuilder();
		Air.Service s = service();
		switch (what) {
		case "service":
			for (int i = 0; i < services.size(); i++) {
				if (t.size() < 3 || i == Integer.parseInt(t.get(2))) {
					b.append(serviceRow(i));
				}
			}
			return t.size() > 2 && b.length() == 0 ? fail("CI_EINVALIDARG") : ok(b);
		case "programpresent":
		case "programfollow":
		case "programex":
			return programmes(what, t);
		case "audio":
		case "subtitle":
			for (String track : s == null ? new String[0] : what.equals("audio") ? s.audio : s.subtitles) {
				b.append(track).append('\n');
			}
			return ok(b);
		case "country":
		case "region":
			for (String[] c : m.air.countries) {
				if (what.equals("country") || c[0].equals(t.get(2))) {
					b.append(String.join("\t", c)).append('\n');
				}
			}
			return b.length() == 0 ? fail("CI_EINVALIDARG") : ok(b);
		case "license":
			return ok(m.license());
		default:
			return fail("CI_ENOTIMPL");
		}
	}

	/**
	 * Index, name, LCN, network id, source "frontend/channel/<kHz>KHz/band/<MHz>MHz/network/service
	 * id", type, access, detail, "VPID:n", "APID:n".
	 */
	private String serviceRow(int i) {
		Air.Service s = services.get(i);
		Air.Mux x = src.mux(s.freq);
		String frontend = x == null ? "" : x.frontend;
		int channel = x == null ? 0 : x.channel, network = x == null ? 0 : x.network;
		return i + "\t" + s.name + "\t" + s.lcn + "\t" + network + "\t" + frontend + "/" + channel + "/" + s.freq + "KHz/"
				+ (s.freq < 300000 ? "VHF" : "UHF") + "/" + (x == null ? 0 : x.bandwidth / 1000) + "MHz/" + network + "/"
				+ s.sid + "\t" + (s.radio ? "Digital Radio" : "Digital TV") + "\t" + (s.scrambled ? "Scrambled" : "Free")
				+ "\t" + frontend + " CH" + channel + "\tVPID:" + s.vpid + "\tAPID:" + s.apid + "\n";
	}

	/** Rows of title, description, start, end ("yyyy/MM/dd HH:mm:ss") and rating. */
	private String[] programmes(String what, List<String> t) {
		Air.Service s = services.get(Integer.parseInt(t.get(2)));
		long now = System.currentTimeMillis(), from = now, to = now + 1;
		List<Air.Event> on = src.events(s.sid, now, now + 1);
		if (what.equals("programfollow")) {
			from = on.isEmpty() ? now : on.get(0).end;
			to = Long.MAX_VALUE;
		} else if (what.equals("programex")) {
			// "2015-3-7" or "2015/03/07"
			String[] ymd = t.get(3).split("[-/]");
			Calendar day = Calendar.getInstance();
			day.clear();
			day.set(Integer.parseInt(ymd[0]), Integer.parseInt(ymd[1]) - 1, Integer.parseInt(ymd[2]));
			from = day.getTimeInMillis();
			day.add(Calendar.DAY_OF_MONTH, 1);
			to = day.getTimeInMillis();
		}
		StringBuilder b = new StringBuilder();
		for (Air.Event e : src.events(s.sid, from, to)) {
			if (what.equals("programfollow") && e.start < from) {
				continue;
			}
			b.append(e.title).append('\t').append(e.description).append('\t')
					.append(Air.format(e.start, "yyyy/MM/dd HH:mm:ss")).append('\t')
					.append(Air.format(e.end, "yyyy/MM/dd HH:mm:ss")).append('\t').append(e.rating).append('\n');
			if (!what.equals("programex")) {
				break;
			}
		}
		return ok(b);
	}

	/** "load preset <mode> <index>": the services of every multiplex of the open frontend; "load country". */
	private String[] load(String what) {
		if (what.equals("country")) {
			return m.air.countries.isEmpty() ? fail("CI_EFAIL") : ok("");
		}
		if (!what.equals("preset")) {
			return fail("CI_ENOTIMPL");
		}
		if (device < 0) {
			return fail("CI_EUNEXPECTED");
		}
		List<Air.Service> found = new ArrayList<Air.Service>();
		for (Air.Mux x : muxes(0, Integer.MAX_VALUE, false)) {
			found.addAll(servicesOn(src, x));
		}
		setServices(found);
		return ok("");
	}

	/** The multiplexes of the open device's frontend in [from, to] (kHz, or channel numbers), by frequency. */
	private List<Air.Mux> muxes(int from, int to, boolean channels) {
		List<Air.Mux> list = new ArrayList<Air.Mux>();
		for (Air.Mux x : src.muxes) {
			int at = channels ? x.channel : x.freq;
			if (x.frontend.equals(m.air.devices.get(device)[1]) && at >= from && at <= to) {
				list.add(x);
			}
		}
		list.sort((a, b) -> Integer.compare(a.freq, b.freq));
		return list;
	}

	private static List<Air.Service> servicesOn(Air air, Air.Mux x) {
		List<Air.Service> list = new ArrayList<Air.Service>();
		for (Air.Service s : air.services) {
			if (s.freq == x.freq) {
				list.add(s);
			}
		}
		return list;
	}

	/**
	 * "startscan region <id> <country>", "startscan <from> <to> <bandwidth>" (kHz, or channel
	 * numbers below 1000; bandwidth in Hz, kHz or MHz) and "startscan file <path>". One progress
	 * event per multiplex tried, then the end; the services found replace the session's.
	 */
	private String[] startScan(List<String> t) {
		final List<Air.Mux> muxes;
		final boolean channels;
		int bandwidth = 0;
		if (t.get(1).equals("file")) {
			try {
				src = Air.read(Middleware.rest(t, 2));
			} catch (IOException e) {
				return fail("CI_EFAIL");
			}
			muxes = src.muxes;
			channels = false;
		} else if (device < 0) {
			return fail("CI_EUNEXPECTED");
		} else if (t.get(1).equals("region")) {
			muxes = muxes(0, Integer.MAX_VALUE, false);
			channels = false;
		} else {
			int from = Integer.parseInt(t.get(1)), to = Integer.parseInt(t.get(2));
			bandwidth = Integer.parseInt(t.get(3));
			bandwidth = bandwidth >= 1000000 ? bandwidth / 1000 : bandwidth < 100 ? bandwidth * 1000 : bandwidth;
			channels = to < 1000;
			muxes = muxes(from, to, channels);
		}
		setServices(new ArrayList<Air.Service>());
		final int generation = ++scan, kHz = bandwidth;
		final Air air = src;
		for (int i = 0; i <= muxes.size(); i++) {
			final int step = i;
			Middleware.thread.schedule(() -> {
				synchronized (m) {
					if (scan != generation) {
						return;
					}
					if (step == muxes.size()) {
						post("CIPL_TVC_ScanEnd", services.size(), "");
						return;
					}
					Air.Mux x = muxes.get(step);
					boolean tuned = x.signal > 0 && (kHz == 0 || kHz == x.bandwidth);
					if (tuned) {
						services.addAll(servicesOn(air, x));
					}
					post("CIPL_TVC_ScanProgress", tuned ? 0 : 1,
							(step + 1) * 100 / muxes.size() + "\t" + (channels ? x.channel : x.freq));
				}
			}, (i + 1) * SCAN_STEP, TimeUnit.MILLISECONDS);
		}
		return ok("");
	}

	/** Writes the services in the air format: their multiplexes, then the services. */
	private String[] storeScan(String path) {
		StringBuilder b = new StringBuilder("# scan stored by the tuner stand-in, in the air file format\n");
		for (Air.Service s : services) {
			Air.Mux x = src.mux(s.freq);
			if (x != null && b.indexOf(x.line) < 0) {
				b.append(x.line).append('\n');
			}
		}
		for (Air.Service s : services) {
			b.append(s.line).append('\n');
		}
		return write(path, b.toString()) ? ok("") : fail("CI_EACCESSDENIED");
	}

	private String[] startRecord(String path) {
		if (file != null || !playing || recordPath != null) {
			return fail("CI_EUNEXPECTED");
		}
		recordPath = path;
		recordStart = System.currentTimeMillis();
		recorded = service();
		if (!writeRecording()) {
			recordPath = null;
			return fail("CI_EACCESSDENIED");
		}
		post("CIPL_MRE_CreateNewFile", 0, path);
		return ok("");
	}

	private String[] stopRecord() {
		if (recordPath == null) {
			return fail("CI_EUNEXPECTED");
		}
		writeRecording();
		post("CIPL_MRE_FileFinished", System.currentTimeMillis() - recordStart, recordPath);
		recordPath = null;
		return ok("");
	}

	/** A recording is an air file of the service, its multiplex, its programmes so far and its length. */
	private boolean writeRecording() {
		Air.Service s = recorded;
		long now = System.currentTimeMillis();
		StringBuilder b = new StringBuilder("# recording made by the tuner stand-in, in the air file format\n");
		b.append("recording|").append(now - recordStart).append('\n');
		Air.Mux x = src.mux(s.freq);
		b.append(x == null ? "" : x.line + "\n").append(s.line).append('\n');
		for (Air.Event e : src.events(s.sid, recordStart, now + 1)) {
			b.append(e.line()).append('\n');
		}
		return write(recordPath, b.toString());
	}

	/** Writes a small 24-bit BMP in a colour of the service and reports its path. */
	private String[] bitmap(String path, String event) {
		int w = 64, h = 36, size = 54 + w * h * 3, rgb = 0x204060 + service().sid * 0x1F3D5B & 0xFFFFFF;
		ByteBuffer b = ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);
		b.put((byte) 'B').put((byte) 'M').putInt(size).putInt(0).putInt(54).putInt(40).putInt(w).putInt(h)
				.putShort((short) 1).putShort((short) 24).putInt(0).putInt(w * h * 3).putInt(2835).putInt(2835)
				.putInt(0).putInt(0);
		while (b.hasRemaining()) {
			b.put((byte) rgb).put((byte) (rgb >> 8)).put((byte) (rgb >> 16));
		}
		try {
			Files.write(Paths.get(path), b.array());
		} catch (IOException | RuntimeException e) {
			return fail("CI_EACCESSDENIED");
		}
		post(event, 0, path);
		return ok("");
	}

	private static boolean write(String path, String text) {
		try {
			Files.write(Paths.get(path), text.getBytes(StandardCharsets.UTF_8));
			return true;
		} catch (IOException | RuntimeException e) {
			return false;
		}
	}
}
