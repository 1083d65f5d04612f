package com.galsario.remote;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;

import com.galsario.remote.bean.AudioFormatBean;
import com.galsario.remote.bean.BenchmarkBean;
import com.galsario.remote.bean.ServerBean;
import com.galsario.remote.bean.ServerInfoBean;
import com.galsario.remote.bean.SessionDataBean;
import com.galsario.remote.bean.XFStatusBean;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.internal.ClassTracker;
import org.robolectric.internal.ShadowProvider;
import org.robolectric.util.ReflectionHelpers;

import java.security.MessageDigest;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

/**
 * Stand-in for the native client libiris-jni, the streamers (the PCs' servers) it reaches and the
 * jingle sign-in service. A run registers streamers and accounts, drives what the streamers do
 * (drop a connection, send a cursor shape, go off line) and reads back what the app sent.
 * Blocking calls end on close, stop and reset (and when their thread is interrupted).
 */
@Implements(JNILib.class)
public class ShadowJNILib {
	public static final int CURSOR_HEADER = 76;
	private static final int FRAME_MS = 33;
	private static final int OPEN = Integer.MIN_VALUE;
	private static final Object L = new Object();

	/** A PC with the streamer. Any streamer answers at its address; one with a jid also through its account. */
	public static class Streamer {
		public String address, uid, name, password, jid;
		public int port, osType, width, height, version, netDevType = 0;
		public int sampleRate = 44100, channels = 2, frameSize = 1024, desktopColor = 0xFF3A6EA5;
		public byte[] hwAddr;
		public volatile Bitmap desktop;
		public volatile boolean busy;
		private volatile boolean online = true;

		public boolean isOnline() {
			return online;
		}

		/** Switches the PC on or off; the signed-in account reports the change as an item. */
		public void setOnline(boolean on) {
			synchronized (L) {
				online = on;
				if (jid != null && signedIn != null && accounts.get(signedIn).contains(this))
					queueItem(this, true);
				L.notifyAll();
			}
		}
	}

	/** A wake-on-LAN magic packet with the address, port and hardware address the app handed over. */
	public static class Packet {
		public final String address;
		public final int port;
		public final byte[] hwAddr, data;

		Packet(String address, int port, byte[] hwAddr, byte[] data) {
			this.address = address; this.port = port; this.hwAddr = hwAddr; this.data = data;
		}
	}

	private static class Session {
		Streamer streamer;
		boolean wan, video, audio;
		int width, height, end = OPEN, frames, buffers, lastFrames, samples;
		int fpsMin, fpsMax, fpsSum, bpsMin, bpsMax;
		long bpsSum, lastAt = System.nanoTime();
	}

	private static final List<Streamer> streamers = new ArrayList<>();
	private static final Map<String, List<Streamer>> accounts = new HashMap<>();
	private static final Map<String, String> passwords = new HashMap<>();
	private static final Map<Integer, Integer> options = new HashMap<>();
	private static final List<String> sent = new ArrayList<>();
	private static final List<Packet> packets = new ArrayList<>();
	private static final List<Thread> takers = new ArrayList<>();
	private static final ArrayDeque<Consumer<ServerBean>> items = new ArrayDeque<>();
	private static final ArrayDeque<XFStatusBean> statuses = new ArrayDeque<>();
	private static final ArrayDeque<byte[]> cursors = new ArrayDeque<>();
	private static final ArrayDeque<int[]> hotspots = new ArrayDeque<>();
	private static String signedIn;
	private static Session session;
	private static byte[] channel = new byte[0];
	private static boolean closed;
	private static int gen, readCancel;

	// ---- for test runs ----

	public static Streamer addStreamer(String address, int port, String uid, String name, String password,
			int osType, int width, int height, int version, byte[] hwAddr, String jid) {
		Streamer s = new Streamer();
		s.address = address; s.port = port; s.uid = uid; s.name = name; s.password = password;
		s.osType = osType; s.width = width; s.height = height; s.version = version; s.hwAddr = hwAddr; s.jid = jid;
		synchronized (L) {
			streamers.add(s);
		}
		return s;
	}

	public static void addAccount(String email, String password, Streamer... wan) {
		synchronized (L) {
			accounts.put(email, Arrays.asList(wan));
			passwords.put(email, password);
		}
	}

	/** The open session loses its connection: the status wait answers -2. */
	public static void dropConnection() {
		endSession(-2);
	}

	/** The streamer sends a cursor shape: a 76-byte header, then the image bytes. */
	public static void sendCursor(int hotspotX, int hotspotY, byte[] image) {
		byte[] data = new byte[CURSOR_HEADER + image.length];
		System.arraycopy(image, 0, data, CURSOR_HEADER, image.length);
		synchronized (L) {
			cursors.add(data);
			hotspots.add(new int[] { hotspotX, hotspotY });
			L.notifyAll();
		}
	}

	/** Every connect (with the size asked for), input, option and size call in order, e.g. "connect 1024 768", "mouse 5 10 20 0". */
	public static List<String> sent() {
		synchronized (L) { return new ArrayList<>(sent); }
	}

	/** The recorded calls of one kind, e.g. sent("option"). */
	public static List<String> sent(String kind) {
		List<String> r = new ArrayList<>();
		for (String s : sent())
			if (s.startsWith(kind + " "))
				r.add(s);
		return r;
	}

	/** The last value set for an option key, -1 when never set. */
	public static int option(int key) {
		synchronized (L) {
			Integer v = options.get(key);
			return v == null ? -1 : v;
		}
	}

	public static List<Packet> wakePackets() {
		synchronized (L) { return new ArrayList<>(packets); }
	}

	public static boolean sessionOpen() {
		synchronized (L) { return session != null && session.end == OPEN; }
	}

	/** The streamer of the last connect, null before any. */
	public static Streamer sessionStreamer() {
		synchronized (L) { return session == null ? null : session.streamer; }
	}

	/** Audio buffers the last session delivered. */
	public static int audioBuffersSent() {
		synchronized (L) { return session == null ? 0 : session.buffers; }
	}

	/** The e-mail of the signed-in account, null when none. */
	public static String signedIn() {
		synchronized (L) { return signedIn; }
	}

	/**
	 * Waits until every queued item and status has been taken and each reader that took one has
	 * come back for the next (so what it posted is on the main looper). False on timeout.
	 */
	public static boolean awaitQuiet(long timeoutMs) throws InterruptedException {
		synchronized (L) {
			for (long left = timeoutMs; !items.isEmpty() || !statuses.isEmpty()
					|| takers.removeIf(t -> !t.isAlive()) || !takers.isEmpty(); left -= 20) {
				if (left <= 0)
					return false;
				L.wait(20);
			}
			return true;
		}
	}

	@Resetter
	public static void reset() {
		synchronized (L) {
			streamers.clear(); accounts.clear(); passwords.clear(); options.clear(); sent.clear();
			packets.clear(); takers.clear(); items.clear(); statuses.clear(); cursors.clear(); hotspots.clear();
			signedIn = null; session = null; channel = new byte[0]; closed = false;
			gen++;
			L.notifyAll();
		}
	}

	/** Runs reset after each test; named in META-INF/services/org.robolectric.internal.ShadowProvider. */
	public static class Provider implements ShadowProvider {
		@Override
		public void reset(ClassTracker tracker) {
			ShadowJNILib.reset();
		}

		@Override
		public String[] getProvidedPackageNames() {
			return new String[0];
		}

		@Override
		public Collection<Map.Entry<String, String>> getShadows() {
			return Collections.emptyList();
		}
	}

	// ---- helpers ----

	private static void record(String kind, Object... args) {
		StringBuilder sb = new StringBuilder(kind);
		for (Object a : args)
			sb.append(' ').append(a);
		synchronized (L) {
			sent.add(sb.toString());
		}
	}

	/** Items reach the app only while the client is open. */
	private static void queue(Consumer<ServerBean> item) {
		if (!closed)
			items.add(item);
		L.notifyAll();
	}

	private static void queueItem(Streamer s, boolean wan) {
		boolean on = s.online;
		queue(b -> {
			b.setMacName(s.name);
			b.setMacUid(s.uid);
			b.setMacIP(s.address);
			b.setMacPort(s.port);
			b.setMacHWAddr(s.hwAddr == null ? null : s.hwAddr.clone());
			b.setMacNetDevType(s.netDevType);
			b.setMacOnline(on);
			if (wan)
				b.setMacJid(s.jid);
		});
	}

	private static Streamer reach(String ip, int port) {
		for (Streamer s : streamers)
			if (s.online && s.address.equals(ip) && s.port == port)
				return s;
		return null;
	}

	private static void endSession(int code) {
		synchronized (L) {
			if (session != null && session.end == OPEN)
				session.end = code;
			L.notifyAll();
		}
	}

	/** Waits on the lock (0: until notified); false when interrupted, the interrupt kept. */
	private static boolean pause(long ms) {
		try {
			L.wait(ms);
			return true;
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			return false;
		}
	}

	/** Paces a call: waits out ms whatever wakes the lock meanwhile; false when interrupted. */
	private static boolean pace(long ms) {
		long until = System.currentTimeMillis() + ms;
		for (long left = ms; left > 0; left = until - System.currentTimeMillis())
			if (!pause(left))
				return false;
		return true;
	}

	/** Paces one frame; the streamer, or null once the video or the session stops. */
	private static Streamer frame() {
		synchronized (L) {
			int g = gen;
			Session s = session;
			if (s == null || s.end != OPEN || !s.video || !pace(FRAME_MS) || g != gen || s.end != OPEN || !s.video)
				return null;
			s.frames++;
			return s.streamer;
		}
	}

	// ---- the client library ----

	@Implementation
	protected static void nativeClientInit() {
		synchronized (L) {
			closed = false;
		}
	}

	@Implementation
	protected static void nativeClientClose(boolean fullClose) {
		synchronized (L) {
			closed = true;
			items.clear();
			L.notifyAll();
		}
	}

	/** ip is WifiInfo's address (first octet in the low byte): the streamers on its /24 answer. */
	@Implementation
	protected static void nativeProbeServer(long ip, int flag) {
		String net = (ip & 0xff) + "." + ((ip >> 8) & 0xff) + "." + ((ip >> 16) & 0xff) + ".";
		synchronized (L) {
			for (Streamer s : streamers)
				if (s.online && s.address.startsWith(net))
					queueItem(s, false);
		}
	}

	/** Blocks until an item is queued (true); false once the client is closed. */
	@Implementation
	protected static boolean nativeGetServerItem(ServerBean bean) {
		Consumer<ServerBean> item;
		synchronized (L) {
			int g = gen;
			boolean up = true;
			takers.remove(Thread.currentThread());
			L.notifyAll();
			while (items.isEmpty() && !closed && g == gen && up)
				up = pause(0);
			if (closed || g != gen || !up)
				return false;
			item = items.poll();
			takers.add(Thread.currentThread());
		}
		item.accept(bean);
		return true;
	}

	@Implementation
	protected static ServerBean[] nativeHandshakeServer(ServerBean[] beans, int ftype) {
		List<ServerBean> found = new ArrayList<>();
		synchronized (L) {
			for (ServerBean b : beans) {
				Streamer s = reach(b.getMacIP(), b.getMacPort());
				if (s == null)
					continue;
				ServerBean r = new ServerBean();
				r.setMacUid(s.uid);
				r.setMacIP(s.address);
				r.setMacPort(s.port);
				r.setMacHWAddr(s.hwAddr == null ? null : s.hwAddr.clone());
				r.setMacNetDevType(s.netDevType);
				found.add(r);
			}
		}
		return found.toArray(new ServerBean[0]);
	}

	/** 0 connected, 1 wrong password, 2 busy, 3 nothing answers. WAN rows go by jid through the signed-in account. */
	@Implementation
	protected static int nativeConnectToServer(ServerBean bean, byte[] sha1, boolean clientNative) throws Exception {
		record("connect", bean.getWidth(), bean.getHeight());
		synchronized (L) {
			boolean wan = bean.getMacWorkType() == 2 && bean.getMacJid() != null;
			Streamer s = null;
			if (!wan)
				s = reach(bean.getMacIP(), bean.getMacPort());
			else if (signedIn != null)
				for (Streamer w : accounts.get(signedIn))
					if (w.online && bean.getMacJid().equals(w.jid))
						s = w;
			if (s == null)
				return 3;
			if (s.busy)
				return 2;
			if (sha1 == null || !Arrays.equals(MessageDigest.getInstance("SHA-1").digest(s.password.getBytes()), sha1))
				return 1;
			endSession(0);
			session = new Session();
			session.streamer = s;
			session.wan = wan;
			session.width = bean.getWidth() > 0 ? bean.getWidth() : s.width;
			session.height = bean.getHeight() > 0 ? bean.getHeight() : s.height;
			return 0;
		}
	}

	@Implementation
	protected static void nativeGetServerInfo(ServerInfoBean bean) {
		synchronized (L) {
			if (session == null)
				return;
			bean.setWidth(session.width);
			bean.setHeight(session.height);
			bean.setType(session.streamer.osType);
			bean.setVersion(session.streamer.version);
		}
	}

	@Implementation
	protected static void nativeSessionStop(boolean fullClose) {
		endSession(0);
	}

	/** Blocks until the session is stopped (0) or its connection drops (-2). */
	@Implementation
	protected static int nativeSessionStatusWait() {
		synchronized (L) {
			int g = gen;
			Session s = session;
			boolean up = true;
			if (s == null)
				return 0;
			while (s.end == OPEN && g == gen && up)
				up = pause(0);
			return g == gen && up ? s.end : 0;
		}
	}

	@Implementation
	protected static void nativeVideoStart() {
		synchronized (L) {
			if (session != null)
				session.video = true;
		}
	}

	@Implementation
	protected static void nativeVideoStop() {
		synchronized (L) {
			if (session != null)
				session.video = false;
			L.notifyAll();
		}
	}

	/** One frame of the streamer's desktop (its picture, or its colour); -1 once the video or the session stops. */
	@Implementation
	protected static int nativeVideoGetBitmap(Bitmap bitmap) {
		Streamer st = frame();
		if (st == null)
			return -1;
		Bitmap picture = st.desktop;
		if (picture == null)
			bitmap.eraseColor(st.desktopColor);
		else
			new Canvas(bitmap).drawBitmap(picture, null, new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight()), null);
		return 0;
	}

	/** GL path: a texture update (2) per frame, -1 once the video stops. */
	@Implementation
	protected static int nativePollVideoRenderGL2() {
		return frame() == null ? -1 : 2;
	}

	@Implementation
	protected static void nativeAudioInit(AudioFormatBean bean) {
		synchronized (L) {
			if (session == null)
				return;
			bean.setFrameSize(session.streamer.frameSize);
			bean.setChannels(session.streamer.channels);
			bean.setSampleRate(session.streamer.sampleRate);
		}
	}

	@Implementation
	protected static void nativeAudioStart() {
		synchronized (L) {
			if (session != null)
				session.audio = true;
			L.notifyAll();
		}
	}

	@Implementation
	protected static void nativeAudioStop() {
		synchronized (L) {
			if (session != null)
				session.audio = false;
		}
	}

	/** One buffer of the streamer's sound (silence), paced; waits while audio is stopped; false once the session ends. */
	@Implementation
	protected static boolean nativeAudioGetShortArray(short[] array, long len) {
		synchronized (L) {
			int g = gen;
			Session s = session;
			boolean up = true;
			while (s != null && s.end == OPEN && !s.audio && g == gen && up)
				up = pause(0);
			if (s == null || s.end != OPEN || g != gen || !up)
				return false;
			Streamer st = s.streamer;
			if (!pace(Math.max(1, len * 1000 / Math.max(1, st.channels) / Math.max(1, st.sampleRate))) || s.end != OPEN || g != gen)
				return false;
			Arrays.fill(array, 0, (int) Math.min(len, array.length), (short) 0);
			s.buffers++;
			return true;
		}
	}

	/** Blocks until the streamer sends a cursor shape; false when the session ends, or on null (which ends a waiting read). */
	@Implementation
	protected static boolean nativeSessionDataRead(SessionDataBean bean) {
		synchronized (L) {
			if (bean == null) {
				readCancel++;
				L.notifyAll();
				return false;
			}
			int g = gen, c = readCancel;
			Session s = session;
			boolean up = true;
			while (s != null && s.end == OPEN && cursors.isEmpty() && g == gen && c == readCancel && up)
				up = pause(0);
			if (s == null || s.end != OPEN || g != gen || c != readCancel || !up)
				return false;
			channel = cursors.poll();
			int[] hot = hotspots.poll();
			// the native side sets these fields directly
			ReflectionHelpers.setField(bean, "hotspotx", hot[0]);
			ReflectionHelpers.setField(bean, "hotspoty", hot[1]);
			ReflectionHelpers.setField(bean, "datasize", channel.length);
			return true;
		}
	}

	@Implementation
	protected static int nativeGetDataChannel(byte[] data, long len) {
		synchronized (L) {
			int n = (int) Math.min(Math.min(len, data.length), channel.length);
			System.arraycopy(channel, 0, data, 0, n);
			return n;
		}
	}

	/** Frames and bytes per second since the last call, with min/avg/max over the session. */
	@Implementation
	protected static void nativeGetBenchmark(BenchmarkBean bean, int period) {
		synchronized (L) {
			Session s = session;
			if (s == null || period <= 0)
				return;
			long now = System.nanoTime();
			int fps = (int) ((s.frames - s.lastFrames) * 1000000000L / Math.max(1, now - s.lastAt));
			s.lastAt = now;
			int bps = fps * s.width * s.height * 2;
			s.lastFrames = s.frames;
			s.fpsMin = s.samples == 0 ? fps : Math.min(s.fpsMin, fps);
			s.bpsMin = s.samples == 0 ? bps : Math.min(s.bpsMin, bps);
			s.fpsMax = Math.max(s.fpsMax, fps);
			s.bpsMax = Math.max(s.bpsMax, bps);
			s.fpsSum += fps;
			s.bpsSum += bps;
			s.samples++;
			bean.m_fps = fps; bean.m_fps_min = s.fpsMin; bean.m_fps_max = s.fpsMax; bean.m_fps_avg = s.fpsSum / s.samples;
			bean.m_bps = bps; bean.m_bps_min = s.bpsMin; bean.m_bps_max = s.bpsMax; bean.m_bps_avg = (int) (s.bpsSum / s.samples);
			bean.m_conn_type = s.wan ? 3 : 0;
		}
	}

	/** Sends the magic packet (6 x 0xFF, then the hardware address 16 times); the PC with that address wakes. */
	@Implementation
	protected static boolean nativeWakeOnLAN(String address, byte[] hwAddr, int port) {
		if (hwAddr == null || hwAddr.length != 6)
			return false;
		byte[] p = new byte[6 + 16 * 6];
		Arrays.fill(p, 0, 6, (byte) 0xFF);
		for (int i = 0; i < 16; i++)
			System.arraycopy(hwAddr, 0, p, 6 + i * 6, 6);
		synchronized (L) {
			packets.add(new Packet(address, port, hwAddr.clone(), p));
			for (Streamer s : streamers)
				if (Arrays.equals(s.hwAddr, hwAddr) && !s.online)
					s.setOnline(true);
		}
		return true;
	}

	// ---- the jingle sign-in service ----

	@Implementation
	protected static void nativeJingleLogin(String email, String password) {
		synchronized (L) {
			statuses.add(new XFStatusBean(1, 0));
			statuses.add(new XFStatusBean(2, 0));
			if (password == null || !password.equals(passwords.get(email))) {
				statuses.add(new XFStatusBean(4, 4));
			} else {
				signedIn = email;
				statuses.add(new XFStatusBean(3, 0));
				for (Streamer s : accounts.get(email))
					queueItem(s, true);
			}
			L.notifyAll();
		}
	}

	@Implementation
	protected static void nativeJingleLogout() {
		synchronized (L) {
			signedIn = null;
			statuses.add(new XFStatusBean(7, 0));
			queue(b -> b.setMacJid("CLEAN_ALL"));
		}
	}

	/** Blocks until a status is queued; status 0 once option 7 is set to 0. */
	@Implementation
	protected static XFStatusBean nativeGetJingleStatus() {
		synchronized (L) {
			int g = gen;
			boolean up = true;
			takers.remove(Thread.currentThread());
			L.notifyAll();
			while (statuses.isEmpty() && option(7) != 0 && g == gen && up)
				up = pause(0);
			if (g != gen || option(7) == 0 || !up)
				return new XFStatusBean();
			takers.add(Thread.currentThread());
			return statuses.poll();
		}
	}

	// ---- input, options and sizes: recorded in order ----

	@Implementation
	protected static void nativeSetOption(int key, int value) {
		synchronized (L) {
			options.put(key, value);
			record("option", key, value);
			L.notifyAll();
		}
	}

	@Implementation protected static void nativeSendMouseEvent(int x, int y, int button, int action) { record("mouse", x, y, button, action); }
	@Implementation protected static void nativeSendKeyboardEvent(int code, int action) { record("key", code, action); }
	@Implementation protected static void nativeEventLoop(int width, int height, int nCodeType) { record("event", width, height, nCodeType); }
	@Implementation protected static void nativeOnZoom(float zoom, float x, float y) { record("zoom", zoom, x, y); }
	@Implementation protected static void nativeOnPan(float x, float y) { record("pan", x, y); }
	@Implementation protected static void nativeVideoSetSurfaceSize(int w, int h) { record("surfaceSize", w, h); }
	@Implementation protected static void nativeSetRealVideoSize(int normalW, int normalH, int pinchW, int pinchH) { record("realVideoSize", normalW, normalH, pinchW, pinchH); }
	@Implementation protected static void nativeWindowSizeChanged(int vw, int vh, int xPos, int yPos) { record("windowSize", vw, vh, xPos, yPos); }
}
