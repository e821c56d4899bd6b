import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.TreeMap;

/**
 * Builds res/raw/messages from the plain list of messages, as IGNAMessages reads it: a
 * little-endian int32 with the unpacked size, then that data LZF-packed. Unpacked it holds the
 * number of named submaps (0: the default submap alone carries the English texts), then the
 * default submap: an int32 size (not read), an int32 count and count NUL-terminated UTF-8 strings,
 * string N being message N. The LZF stream uses literal runs only (up to 32 bytes each).
 *
 * Usage: java tools/MakeMessages.java src/main/messages/messages.txt src/main/res/raw/messages
 */
public class MakeMessages {

	public static void main(String[] args) throws IOException {
		// "id<TAB>text" lines; blank lines and lines starting with # are skipped
		TreeMap<Integer, String> texts = new TreeMap<Integer, String>();
		for (String line : Files.readAllLines(Paths.get(args[0]), StandardCharsets.UTF_8)) {
			if (line.isEmpty() || line.startsWith("#"))
				continue;
			int tab = line.indexOf('\t');
			int id = Integer.parseInt(line.substring(0, tab));
			if (texts.put(id, line.substring(tab + 1)) != null)
				throw new IllegalArgumentException("Message " + id + " is listed twice");
		}

		// ids without a line get an empty string, so string N stays message N
		int count = texts.lastKey() + 1;
		ByteArrayOutputStream strings = new ByteArrayOutputStream();
		for (int i = 0; i < count; i++) {
			byte[] text = texts.getOrDefault(i, "").getBytes(StandardCharsets.UTF_8);
			strings.write(text, 0, text.length);
			strings.write(0);
		}

		ByteBuffer data = ByteBuffer.allocate(12 + strings.size()).order(ByteOrder.LITTLE_ENDIAN);
		data.putInt(0);
		data.putInt(4 + strings.size());
		data.putInt(count);
		data.put(strings.toByteArray());
		byte[] plain = data.array();

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(plain.length).array());
		// a control byte below 32 is a literal run of that value + 1 bytes
		for (int i = 0; i < plain.length; i += 32) {
			int n = Math.min(32, plain.length - i);
			out.write(n - 1);
			out.write(plain, i, n);
		}
		Files.write(Paths.get(args[1]), out.toByteArray());
	}
}
