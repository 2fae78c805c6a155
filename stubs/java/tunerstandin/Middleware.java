/*
 * Stand-in for the USB tuner's vendor middleware, the Cipl manager library (not the vendor's
 * code). stubs/native/CiplJni.c forwards each native method of com.soldalio.cipl.Cipl to the
 * static method of the same name here. An instance is one manager: its environment, its named
 * sessions, the air it receives (the file named by the system property cipl.air) and the callback
 * that gets its events, which are delivered from the stand-in's own thread.
 */
package tunerstandin;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.soldalio.cipl.CiplEventCallback;

public final class Middleware {

	static final int SOK = 0, EFAIL = 0x80004005, EHANDLE = 0x80004006, EINVALIDARG = 0x80070057;

	/** The thread that delivers every event and runs the scans and the clock. */
	static final ScheduledExecutorService thread = Executors.newSingleThreadScheduledExecutor(r -> {
		Thread t = new Thread(r, "cipl-standin");
		t.setDaemon(true);
		return t;
	});
	private static final Map<Long, String> libraries = new HashMap<Long, String>();
	private static final Map<Long, Middleware> managers = new HashMap<Long, Middleware>();
	private static long lastHandle;

	final Air air;
	private final String library;
	private final Map<String, String> env = new HashMap<String, String>();
	private final Map<String, Session> sessions = new LinkedHashMap<String, Session>();
	private final ScheduledFuture<?> clock;
	private Object callback;
	private String current;
	private int managerId;

	private Middleware(String library, Air air) {
		this.library = library;
		this.air = air;
		clock = thread.scheduleWithFixedDelay(() -> {
			synchronized (this) {
				for (Session s : sessions.values()) {
					s.tick();
				}
			}
		}, 1, 1, TimeUnit.SECONDS);
	}

	private static synchronized Middleware manager(long handle) {
		return managers.get(handle);
	}

	public static synchronized long NLoadLibrary(String libraryPathName) {
		if (libraryPathName == null || libraryPathName.isEmpty()) {
			return 0;
		}
		libraries.put(++lastHandle, libraryPathName);
		return lastHandle;
	}

	public static synchronized int NFreeLibrary(long handle) {
		return libraries.remove(handle) != null ? SOK : EHANDLE;
	}

	public static long NCreateManager(long libraryHandle) {
		String library;
		synchronized (Middleware.class) {
			library = libraries.get(libraryHandle);
		}
		if (library == null) {
			return 0;
		}
		Air air = new Air();
		String path = System.getProperty("cipl.air");
		try {
			if (path != null) {
				air = Air.read(path);
			}
		} catch (IOException | RuntimeException e) {
			System.err.println("tuner stand-in: cannot read the air file " + path + ": " + e);
		}
		synchronized (Middleware.class) {
			managers.put(++lastHandle, new Middleware(library, air));
			return lastHandle;
		}
	}

	public static int NOpenManager(long handle, int mgrId, int chipId) {
		Middleware m = manager(handle);
		if (m == null) {
			return EHANDLE;
		}
		synchronized (m) {
			m.managerId = mgrId;
		}
		return SOK;
	}

	public static int NDestroyManager(long handle) {
		Middleware m;
		synchronized (Middleware.class) {
			m = managers.remove(handle);
		}
		if (m == null) {
			return EHANDLE;
		}
		synchronized (m) {
			m.clock.cancel(false);
			for (Session s : m.sessions.values()) {
				s.close();
			}
			m.sessions.clear();
			m.callback = null;
		}
		return SOK;
	}

	public static int NSetEventCallback(long handle, CiplEventCallback callback) {
		Middleware m = manager(handle);
		if (m == null) {
			return EHANDLE;
		}
		synchronized (m) {
			m.callback = callback;
		}
		return SOK;
	}

	public static int NSetMgrEnv(long handle, String name, String value) {
		Middleware m = manager(handle);
		if (m == null) {
			return EHANDLE;
		}
		synchronized (m) {
			m.env.put(name, value);
		}
		return SOK;
	}

	public static String NGetMgrEnv(long handle, String name) {
		Middleware m = manager(handle);
		if (m == null) {
			return null;
		}
		synchronized (m) {
			return m.env.get(name);
		}
	}

	public static int NCreateSession(long handle, String name, int flags) {
		Middleware m = manager(handle);
		if (m == null) {
			return EHANDLE;
		}
		synchronized (m) {
			if (name == null || name.isEmpty() || m.sessions.containsKey(name)) {
				return EINVALIDARG;
			}
			m.sessions.put(name, new Session(m, name));
		}
		return SOK;
	}

	public static int NDestroySession(long handle, String name) {
		Middleware m = manager(handle);
		if (m == null) {
			return EHANDLE;
		}
		synchronized (m) {
			Session s = m.sessions.remove(name);
			if (s == null) {
				return EINVALIDARG;
			}
			s.close();
		}
		return SOK;
	}

	public static int NSetWindow(long handle, String sessionName, Object window) {
		Middleware m = manager(handle);
		if (m == null) {
			return EHANDLE;
		}
		synchronized (m) {
			Session s = m.sessions.get(sessionName);
			if (s == null) {
				return EINVALIDARG;
			}
			s.window = window;
		}
		return SOK;
	}

	/** [0] the result label ("" for success), [1] the value or table (rows '\n', cells '\t'), [2] "". */
	public static String[] NExecute(long handle, String sessionName, String commandString) {
		Middleware m = manager(handle);
		if (m == null) {
			return reply("CI_EHANDLE", "");
		}
		synchronized (m) {
			return m.execute(sessionName, commandString);
		}
	}

	private String[] execute(String sessionName, String command) {
		List<String> t = new ArrayList<String>();
		Matcher words = Pattern.compile("\"([^\"]*)\"|(\\S+)").matcher(command == null ? "" : command);
		while (words.find()) {
			t.add(words.group(1) != null ? words.group(1) : words.group(2));
		}
		try {
			if (t.get(0).equals("show") && t.get(1).equals("device")) {
				return reply("", devices());
			}
			if (sessionName == null) {
				// The manager answers these; other commands go to the session it has selected.
				if (t.get(0).equals("select") && t.get(1).equals("session")) {
					if (!sessions.containsKey(t.get(2))) {
						return reply("CI_EINVALIDARG", "");
					}
					current = t.get(2);
					return reply("", "");
				}
				if (t.get(0).equals("wait") && t.contains("manager")) {
					return reply(air.devices.isEmpty() ? "CI_EFAIL" : "", "");
				}
				sessionName = current;
			}
			Session s = sessions.get(sessionName);
			return s == null ? reply("CI_EINVALIDARG", "") : s.execute(t);
		} catch (RuntimeException e) {
			// A missing or malformed argument.
			return reply("CI_EINVALIDARG", "");
		}
	}

	static String[] reply(String label, Object value) {
		return new String[] { label, String.valueOf(value), "" };
	}

	static String rest(List<String> t, int from) {
		return String.join(" ", t.subList(from, t.size()));
	}

	/** One row per device and frontend: index, name, version, battery, frontend. */
	String devices() {
		StringBuilder b = new StringBuilder();
		for (int i = 0; i < air.devices.size(); i++) {
			String[] d = air.devices.get(i);
			b.append(i).append('\t').append(d[0]).append('\t').append(d[4]).append('\t').append(d[2]).append('\t')
					.append(d[1]).append('\n');
		}
		return b.toString();
	}

	/** Library, manager, sessions, devices and expiry (the air's licence record; none without it). */
	String license() {
		return library + "\tmanager " + managerId + "\tsessions " + sessions.size() + "\tdevices " + air.devices.size()
				+ "\tExpire:" + (air.license == null ? "----/--/--" : air.license) + "\n";
	}

	/** Queues notification {session, "EVENT\targs", data} for the callback's eventCallback. */
	void post(String session, String event, String data) {
		String[] notification = { session, event, data };
		thread.execute(() -> deliver("eventCallback", new Class<?>[] { String[].class }, (Object) notification));
	}

	/** Queues a subtitle plane (ARGB, type 1) for the callback's subtitleCallback; null clears it. */
	void subtitle(int[] pixels, int width, int height) {
		thread.execute(() -> deliver("subtitleCallback",
				new Class<?>[] { int[].class, int.class, int.class, int.class, boolean.class },
				pixels, width, height, 1, pixels != null));
	}

	private void deliver(String name, Class<?>[] types, Object... args) {
		Object target;
		synchronized (this) {
			target = callback;
		}
		if (target == null) {
			return;
		}
		try {
			Method method = target.getClass().getMethod(name, types);
			method.setAccessible(true);
			method.invoke(target, args);
		} catch (NoSuchMethodException e) {
			// A callback without this method does not take these notifications.
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
