/*
 * Stand-in for the crash-report service at crashlog.example, which can't be had here. It serves
 * HTTPS with the given PKCS12 key store (password changeit) on the loopback address and takes the
 * two steps Guardian posts, each a multipart/form-data body:
 * - /ws/host/crashMetadata.aspx, the report (part MetadataFile): prints it and answers "OK", a
 *   FINGERPRINT (the exception code of the report's crashed thread) and UPLOAD:1 while no dump of
 *   that crash is on file (else UPLOAD:0), and opens a session with a Set-Cookie;
 * - /ws/host/crashDumpfile.aspx, the report and the dump (part DumpFile) with that session's
 *   cookie: prints the dump and files it under the session's fingerprint.
 */
package crashlog;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class CrashLogServer implements AutoCloseable {
	private static final Pattern EXCEPTION_CODE = Pattern.compile("<exceptioncode>([^<]*)</exceptioncode>");
	private static final Pattern PART_NAME = Pattern.compile("name=\"([^\"]*)\"");

	private final ServerSocket server;
	/** Session cookie → fingerprint of the crash reported in that session */
	private final Map<String, String> sessions = new HashMap<String, String>();
	/** Fingerprint → dump */
	private final Map<String, String> dumps = new HashMap<String, String>();

	public CrashLogServer(int port, String keyStore) throws Exception {
		KeyStore ks = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(keyStore)) {
			ks.load(in, "changeit".toCharArray());
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, "changeit".toCharArray());
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(), null, null);
		server = ssl.getServerSocketFactory().createServerSocket(port, 10, InetAddress.getLoopbackAddress());
		Thread accept = new Thread(this::serve, "crashlog");
		accept.setDaemon(true);
		accept.start();
	}

	/** The dump filed for the crash with this fingerprint, or null */
	public synchronized String dump(String fingerprint) {
		return dumps.get(fingerprint);
	}

	@Override
	public void close() throws IOException {
		server.close();
	}

	private void serve() {
		while (!server.isClosed()) {
			try (Socket s = server.accept()) {
				InputStream in = s.getInputStream();
				String[] request = line(in).split(" ");
				Map<String, String> headers = new HashMap<String, String>();
				for (String h = line(in); !h.isEmpty(); h = line(in))
					headers.put(h.substring(0, h.indexOf(':')).trim().toLowerCase(), h.substring(h.indexOf(':') + 1).trim());
				Map<String, String> parts = parts(headers.get("content-type"), body(in, headers));
				String[] answer = request[1].equals("/ws/host/crashMetadata.aspx") ? metadata(parts.get("MetadataFile"))
						: request[1].equals("/ws/host/crashDumpfile.aspx") ? dumpfile(headers.get("cookie"), parts.get("DumpFile"))
						: new String[] { "ERROR\nunknown path", null };
				byte[] text = answer[0].getBytes(StandardCharsets.UTF_8);
				OutputStream out = s.getOutputStream();
				out.write(("HTTP/1.1 200 OK\r\nContent-Type: text/plain\r\nContent-Length: " + text.length + "\r\n"
						+ (answer[1] == null ? "" : "Set-Cookie: " + answer[1] + "\r\n") + "Connection: close\r\n\r\n")
						.getBytes(StandardCharsets.ISO_8859_1));
				out.write(text);
				out.flush();
			} catch (IOException | RuntimeException e) {
				if (!server.isClosed())
					e.printStackTrace();
			}
		}
	}

	/** @return the answer text and the session cookie to set, if any */
	private synchronized String[] metadata(String report) {
		System.out.println("crash report:\n" + report);
		Matcher m = EXCEPTION_CODE.matcher(report == null ? "" : report);
		if (!m.find())
			return new String[] { "ERROR\nno exception code", null };
		String session = "crashlog=" + UUID.randomUUID();
		sessions.put(session, m.group(1));
		return new String[] { "OK\nFINGERPRINT:" + m.group(1) + "\nUPLOAD:" + (dumps.containsKey(m.group(1)) ? 0 : 1), session };
	}

	private synchronized String[] dumpfile(String cookie, String dump) {
		String fingerprint = sessions.remove(cookie);
		if (fingerprint == null || dump == null)
			return new String[] { "ERROR\nno session or no dump", null };
		System.out.println("crash dump " + fingerprint + ":\n" + dump);
		dumps.put(fingerprint, dump);
		return new String[] { "OK", null };
	}

	/** The body, sent in chunks as the app sends it */
	private static byte[] body(InputStream in, Map<String, String> headers) throws IOException {
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		if ("chunked".equalsIgnoreCase(headers.get("transfer-encoding"))) {
			for (int n = Integer.parseInt(line(in).split(";")[0].trim(), 16); n > 0; n = Integer.parseInt(line(in).split(";")[0].trim(), 16)) {
				body.write(in.readNBytes(n));
				line(in);
			}
			while (!line(in).isEmpty()) {
				// trailers
			}
		}
		return body.toByteArray();
	}

	/** The parts of a multipart/form-data body, by name */
	private static Map<String, String> parts(String type, byte[] body) {
		Map<String, String> parts = new HashMap<String, String>();
		int b = type == null ? -1 : type.indexOf("boundary=");
		if (b < 0)
			return parts;
		String delimiter = "\r\n--" + type.substring(b + "boundary=".length());
		for (String part : ("\r\n" + new String(body, StandardCharsets.UTF_8)).split(Pattern.quote(delimiter))) {
			int head = part.indexOf("\r\n\r\n");
			Matcher name = PART_NAME.matcher(part);
			if (head > 0 && name.find() && name.start() < head)
				parts.put(name.group(1), part.substring(head + 4));
		}
		return parts;
	}

	private static String line(InputStream in) throws IOException {
		ByteArrayOutputStream line = new ByteArrayOutputStream();
		for (int c = in.read(); c != '\n'; c = in.read()) {
			if (c < 0)
				throw new IOException("connection closed");
			if (c != '\r')
				line.write(c);
		}
		return line.toString(StandardCharsets.ISO_8859_1);
	}
}
