/*
 * Stand-in for the remote computer of a remote-control session. The app opens TLS to the host named
 * in the session parameters, on port 443 (HostRemoteControlTask); this server listens there on
 * 127.0.0.1 and speaks the host's side of the protocol of rc/net: it answers the options handshake,
 * then shows an image given to it as the screen info, a 32-bit bottom-up screen init and one screen
 * delta of the whole image, with a cursor and the pointer position. It sends heartbeats, an
 * idle-imminent warning and the computer's clipboard text when told to, and streams an Ogg Vorbis
 * file given to it once the app starts the sound. Each packet it receives (keys, mouse, special
 * keys, clipboard, settings, sound control) is printed as one line and kept, so that a caller can
 * wait for it.
 */
package rcserver;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.Deflater;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;

public final class RcServer implements Closeable {
	private static final int CONTROL = 1, RCTL = 0x5243544C, SOUND = 0x42987612, CLIPBOARD = 0x434C4950;
	private static final long HEARTBEAT_MILLIS = 5000;

	private final SSLServerSocket server;
	private final int width, height;
	private final int[] rgb;
	private final List<String> received = new ArrayList<String>();
	private volatile File ogg;
	private volatile int[] resolutions = {};
	private volatile String[] monitors;
	private volatile int monitor;
	private volatile boolean refusing;
	private volatile Socket socket;
	private volatile OutputStream out;

	/**
	 * Listens on 127.0.0.1:443 with the key of the given PKCS12 key store and shows the given image
	 * (width x height pixels, 0xRRGGBB, top row first).
	 */
	public RcServer(String keyStore, String password, int width, int height, int[] rgb) throws Exception {
		KeyStore ks = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(keyStore)) {
			ks.load(in, password.toCharArray());
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, password.toCharArray());
		SSLContext tls = SSLContext.getInstance("TLS");
		tls.init(kmf.getKeyManagers(), null, null);
		server = (SSLServerSocket) tls.getServerSocketFactory().createServerSocket(443, 1, InetAddress.getByName("127.0.0.1"));
		this.width = width;
		this.height = height;
		this.rgb = rgb;
		thread("rc accept", () -> {
			while (true) {
				Socket s = server.accept();
				thread("rc session", () -> {
					try (Socket c = s) {
						serve(c);
					}
				});
			}
		});
	}

	/** The Ogg Vorbis file streamed as the computer's sound once the app starts it. */
	public void setOgg(File ogg) {
		this.ogg = ogg;
	}

	/** Further resolutions offered besides the image's own, as width, height pairs. */
	public void setResolutions(int... widthHeight) {
		resolutions = widthHeight;
	}

	/** The computer's monitors (two or more are listed to the app) and the one shown. */
	public void setMonitors(int current, String... names) {
		monitor = current;
		monitors = names;
	}

	/** Answers the app's connection options with FAIL and no message, then hangs up. */
	public void refuseSessions() {
		refusing = true;
	}

	/** Warns the app that the session ends after the given seconds without input. */
	public void sendIdleImminent(int seconds) throws IOException {
		send(RCTL, packet(128, 4).putInt(seconds));
	}

	/** Hands the app the computer's clipboard text: uncompressed UTF-16LE, ended by a double NUL. */
	public void sendClipboard(String text) throws IOException {
		byte[] data = (text + "\0").getBytes(StandardCharsets.UTF_16LE);
		send(CLIPBOARD, packet(203, 16 + data.length).putInt(data.length).putInt(data.length).putInt(0).putInt(13).put(data));
	}

	/**
	 * Waits up to the given time for a received line starting with the prefix and takes it from the
	 * kept ones; null when none came.
	 */
	public String await(String prefix, long millis) throws InterruptedException {
		long end = System.currentTimeMillis() + millis;
		synchronized (received) {
			while (true) {
				for (int i = 0; i < received.size(); i++)
					if (received.get(i).startsWith(prefix))
						return received.remove(i);
				long left = end - System.currentTimeMillis();
				if (left <= 0)
					return null;
				received.wait(left);
			}
		}
	}

	@Override
	public void close() throws IOException {
		server.close();
		Socket s = socket;
		if (s != null)
			s.close();
	}

	private void thread(String name, Task task) {
		Thread t = new Thread(() -> {
			try {
				task.run();
			} catch (Exception e) {
				if (!server.isClosed() && !(e instanceof EOFException))
					System.out.println("rcserver: " + name + " ended: " + e);
			}
		}, name);
		t.setDaemon(true);
		t.start();
	}

	private interface Task {
		void run() throws Exception;
	}

	private void log(String line) {
		System.out.println("rcserver: " + line);
		synchronized (received) {
			received.add(line);
			received.notifyAll();
		}
	}

	/** One session: the text handshake, then binary frames both ways until the app closes. */
	private void serve(Socket s) throws IOException {
		socket = s;
		DataInputStream in = new DataInputStream(s.getInputStream());
		out = s.getOutputStream();
		StringBuilder options = new StringBuilder();
		for (String line = readLine(in); !line.isEmpty(); line = readLine(in))
			options.append(line).append('\n');
		log("options " + options.toString().replace('\n', ' ').trim());
		// read/write session; no binary data until the app's first frame
		out.write((refusing ? "FAIL\n\n\n" : "CONNTYPE\nRW\n\nOK\n\n\n").getBytes(StandardCharsets.US_ASCII));
		out.flush();
		if (refusing)
			return;
		Map<Integer, ByteArrayOutputStream> channels = new HashMap<Integer, ByteArrayOutputStream>();
		boolean shown = false;
		while (true) {
			int channel = Integer.reverseBytes(in.readInt());
			byte[] payload = new byte[Integer.reverseBytes(in.readInt())];
			in.readFully(payload);
			if (!shown) {
				shown = true;
				showScreen();
				thread("rc heartbeat", () -> {
					while (!s.isClosed()) {
						Thread.sleep(HEARTBEAT_MILLIS);
						send(CONTROL, packet(5, 0));
					}
				});
			}
			ByteArrayOutputStream pending = channels.computeIfAbsent(channel, c -> new ByteArrayOutputStream());
			pending.write(payload);
			ByteBuffer b = ByteBuffer.wrap(pending.toByteArray()).order(ByteOrder.LITTLE_ENDIAN);
			while (b.remaining() >= 8 && b.remaining() >= b.getInt(b.position() + 4)) {
				int size = b.getInt(b.position() + 4);
				received(b.slice().order(ByteOrder.LITTLE_ENDIAN), size);
				b.position(b.position() + size);
			}
			pending.reset();
			pending.write(b.array(), b.position(), b.remaining());
		}
	}

	private static String readLine(InputStream in) throws IOException {
		StringBuilder line = new StringBuilder();
		for (int c = in.read(); c != '\n'; c = in.read()) {
			if (c < 0)
				throw new IOException("closed");
			line.append((char) c);
		}
		return line.toString();
	}

	/** Handles one packet from the app: p holds it from its id on. */
	private void received(ByteBuffer p, int size) throws IOException {
		int id = p.getInt(0);
		switch (id) {
		case 301:
			log("key " + (p.getInt(8) == 1 ? "down" : "up") + " vk=" + p.getInt(12) + " char=" + p.getInt(16)
					+ " mods=0x" + Integer.toHexString(p.getInt(20)));
			break;
		case 302:
			String[] events = { "move", "down", "up", "?", "wheel" };
			int event = p.getInt(16);
			log("mouse " + (event >= 0 && event < 5 ? events[event] : "" + event) + " x=" + p.getInt(8) + " y="
					+ p.getInt(12) + " button=" + p.getInt(20));
			break;
		case 305:
			log("special " + p.getInt(8));
			break;
		case 306:
			log("setscreen " + p.getInt(12) + "x" + p.getInt(16));
			break;
		case 315:
			log("onthefly " + p.getInt(8) + " " + p.getInt(12));
			break;
		case 316:
			log("idle postpone");
			break;
		case 202:
			byte[] text = new byte[size - 24];
			p.position(24);
			p.get(text);
			log("clipboard " + new String(text, StandardCharsets.UTF_8));
			break;
		case 501:
			log("sound getprefs");
			sendSoundPrefs();
			break;
		case 510:
			log("sound start " + p.getInt(8) + " " + p.getInt(12));
			streamSound();
			break;
		case 5:
		case 2:
			break; // the app's heartbeat and channel resume
		default:
			log("packet " + id + " size " + size);
		}
	}

	/** Screen info (and monitors), the DIB header, the whole image as one delta, a cursor, the pointer. */
	private void showScreen() throws IOException {
		int[] res = resolutions;
		ByteBuffer info = packet(101, 24 + 4 * res.length).putInt(width).putInt(height).putInt(0).putInt(0).putInt(0)
				.putInt(res.length / 2);
		for (int r : res)
			info.putInt(r);
		send(RCTL, info);
		String[] names = monitors;
		if (names != null) {
			ByteBuffer m = packet(125, 16 + 264 * names.length).putLong(monitor).putInt(names.length).putInt(0);
			for (int i = 0; i < names.length; i++) {
				m.putLong(i);
				for (int k = 0; k < 128; k++)
					m.putChar(k < names[i].length() ? names[i].charAt(k) : 0);
			}
			send(RCTL, m);
		}
		// BITMAPINFOHEADER: 32 bits, BI_RGB, positive height (bottom-up rows); LZF as literal runs
		ByteBuffer bih = ByteBuffer.allocate(40).order(ByteOrder.LITTLE_ENDIAN).putInt(40).putInt(width).putInt(height)
				.putShort((short) 1).putShort((short) 32).putInt(0).putInt(width * height * 4);
		ByteArrayOutputStream lzf = new ByteArrayOutputStream();
		for (int i = 0; i < 40; i += 32) {
			int n = Math.min(32, 40 - i);
			lzf.write(n - 1);
			lzf.write(bih.array(), i, n);
		}
		send(RCTL, packet(102, 12 + lzf.size()).putInt(lzf.size()).putInt(40).putInt(1).put(lzf.toByteArray()));
		// delta rows from the bottom up, each as "copy c ints" commands of B,G,R,0 pixels
		ByteArrayOutputStream delta = new ByteArrayOutputStream();
		for (int y = height - 1; y >= 0; y--)
			for (int x = 0; x < width; x += 255) {
				int c = Math.min(255, width - x);
				delta.write(13);
				delta.write(c);
				for (int i = x; i < x + c; i++) {
					int v = rgb[y * width + i];
					delta.write(v);
					delta.write(v >> 8);
					delta.write(v >> 16);
					delta.write(0);
				}
			}
		send(RCTL, packet(104, 32 + delta.size()).putInt(delta.size()).putInt(delta.size()).putInt(0).putInt(0)
				.putInt(width).putInt(height).putInt(0).putInt(0).put(delta.toByteArray()));
		// an 8 x 8 arrow: black on and below the diagonal, the rest the transparent key colour
		byte[] cursor = new byte[8 * 8 * 3];
		for (int y = 0; y < 8; y++)
			for (int x = 0; x < 8; x++) {
				int o = ((7 - y) * 8 + x) * 3;
				if (x > y) {
					cursor[o] = (byte) 234;
					cursor[o + 1] = (byte) 239;
					cursor[o + 2] = (byte) 190;
				}
			}
		Deflater zip = new Deflater();
		zip.setInput(cursor);
		zip.finish();
		byte[] z = new byte[cursor.length + 64];
		int zn = zip.deflate(z);
		send(RCTL, packet(103, 24 + zn).putInt(8).putInt(8).putInt(0).putInt(0).putInt(zn).putInt(cursor.length).put(z, 0, zn));
		send(RCTL, packet(111, 8).putInt(width / 2).putInt(height / 2));
	}

	/** The sound parameters of the Ogg file (acked, type 1), then the go-ahead (type 0). */
	private void sendSoundPrefs() throws IOException {
		int[] format = oggFormat();
		if (format == null)
			return;
		ByteBuffer acked = packet(502, 1652);
		acked.putInt(8, 1).putInt(1640, format[0]).putInt(1644, format[1]).putInt(1648, 16).putInt(1652, -1)
				.putInt(1656, 64000);
		acked.position(acked.capacity());
		send(SOUND, acked);
		send(SOUND, packet(502, 4).putInt(0));
	}

	/** Stream init with the file's format, the file in data packets, and the end. */
	private void streamSound() throws IOException {
		int[] format = oggFormat();
		if (format == null)
			return;
		byte[] data = Files.readAllBytes(ogg.toPath());
		send(SOUND, packet(503, 16).putInt(format[0]).putInt(format[1]).putInt(16).putInt(0));
		for (int i = 0; i < data.length; i += 4096) {
			int n = Math.min(4096, data.length - i);
			send(SOUND, packet(504, n).put(data, i, n));
		}
		send(SOUND, packet(505, 0));
	}

	/** Channels and sample rate from the Vorbis identification header, or null without a file. */
	private int[] oggFormat() throws IOException {
		File f = ogg;
		if (f == null)
			return null;
		byte[] d = Files.readAllBytes(f.toPath());
		for (int i = 0; i + 16 < d.length; i++)
			if (d[i] == 1 && new String(d, i + 1, 6, StandardCharsets.US_ASCII).equals("vorbis"))
				return new int[] { d[i + 11] & 0xFF, ByteBuffer.wrap(d, i + 12, 4).order(ByteOrder.LITTLE_ENDIAN).getInt() };
		return null;
	}

	/** A packet buffer positioned after its id and size (the size counts the 8 header bytes). */
	private static ByteBuffer packet(int id, int body) {
		return ByteBuffer.allocate(8 + body).order(ByteOrder.LITTLE_ENDIAN).putInt(id).putInt(8 + body);
	}

	/** Sends the packet in one frame of the channel. */
	private void send(int channel, ByteBuffer p) throws IOException {
		ByteBuffer frame = ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).putInt(channel).putInt(p.position());
		OutputStream o = out;
		synchronized (this) {
			o.write(frame.array());
			o.write(p.array(), 0, p.position());
			o.flush();
		}
	}
}
