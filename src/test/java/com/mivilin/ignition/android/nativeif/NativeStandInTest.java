package com.mivilin.ignition.android.nativeif;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.mivilin.ignition.android.Controller;
import com.mivilin.ignition.android.net.ConnectionController;
import com.mivilin.ignition.android.net.IgnitionLib;
import com.mivilin.ignition.android.preference.ComputerList;
import com.mivilin.ignition.android.preference.Host;
import com.mivilin.ignition.android.preference.ProfileList;
import com.mivilin.ignition.android.rc.RADib;
import com.mivilin.ignition.android.util.Util;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;

/**
 * Tests of the native stand-in (stubs/native) through the app's own Java code, each on input it
 * makes itself.
 */
@RunWith(RobolectricTestRunner.class)
public class NativeStandInTest {

	private static final String DATA =
			"email user@mail.example\npassword right-pass\nattempts 3\n"
			+ "profile 7 0 1 Own\nprofile 8 0 0 Other\n"
			+ "computer 11\nname DESK\ndescription Desk PC\ngroup 1 Office\nprofile 7\nstate 1\nbuild 4210\nwol 0\n"
			+ "computer 12\nname LAPTOP\ngroup 2 Home\nprofile 7\nstate 0\nwol 2\nlastonline 2024-01-01 00:00:00\n"
			+ "computer 13\nname ELSEWHERE\ngroup 1 Office\nprofile 8\n";

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private ConnectionController cc;
	private long ptr;

	@Before
	public void setUp() throws Exception {
		// as MainPagerActivity's static block does
		System.loadLibrary("ignition");
		File data = tmp.newFile("account.txt");
		Files.write(data.toPath(), DATA.getBytes("UTF-8"));
		System.setProperty("ignition.stub.data", data.getPath());
		Controller.getInstance().setVersionStrings(RuntimeEnvironment.getApplication());
		cc = new ConnectionController();
		ptr = cc.getNativeCCNptr();
	}

	@Test
	public void buffersAreFilledAndCopied() {
		ByteBuffer a = Util.allocateByteBuffer(64);
		ByteBuffer b = Util.allocateByteBuffer(64);
		assertTrue(a.isDirect());
		// called as (buffer, offset, length, value), like MemoryManager does
		assertTrue(NativeInterface.fillByteBufferWithByte(a, 4, 8, (byte) 7));
		assertTrue(NativeInterface.fillByteBufferWithInt(a, 16, 2, 0x01020304));
		assertFalse(NativeInterface.fillByteBufferWithByte(a, 60, 8, (byte) 1));
		assertTrue(NativeInterface.copy(a, 0, b, 8, 24));
		assertEquals(0, b.get(11));
		assertEquals(7, b.get(12));
		assertEquals(7, b.get(19));
		assertEquals(0, b.get(20));
		assertEquals(0x01020304, b.getInt(24));
		assertEquals(0x01020304, b.getInt(28));
		Util.freeByteBuffer(a);
		Util.freeByteBuffer(b);
		assertEquals(0, a.limit());
	}

	@Test
	public void dibPixelsBecomeRgb565Texture() {
		// a 4x2 32-bit bottom-up DIB header
		ByteBuffer header = ByteBuffer.allocateDirect(40).order(ByteOrder.LITTLE_ENDIAN);
		header.putInt(0, 40).putInt(4, 4).putInt(8, 2).putShort(12, (short) 1).putShort(14, (short) 32);
		RADib dib = RADib.getInstance();
		dib.loadDib(header);
		assertTrue(dib.isReady());
		dib.put(40 + 4 + 2, (byte) 255);      // bottom row, x 1: red (B, G, R, x)
		dib.put(40 + 16 + 1, (byte) 255);     // top row, x 0: green
		ByteBuffer tile = Util.allocateByteBuffer(2 * 256 * 256);
		dib.convertRect(tile, 0, 0, 4, 2, 256, 0);
		assertEquals((short) 0x07E0, tile.getShort(0));
		assertEquals((short) 0xF800, tile.getShort(2 * (256 + 1)));
		assertEquals(0, tile.getShort(2 * 256));
		Util.freeByteBuffer(tile);
		dib.reset();
	}

	@Test
	public void computerListComesFromTheDataFile() {
		cc.setSiteUserName("USER@mail.example");
		cc.setSiteUserPassword("right-pass");
		assertEquals(0, IgnitionLib.doSiteLogin(ptr));
		ProfileList profiles = new ProfileList();
		assertEquals(0, IgnitionLib.getProfileList(ptr, profiles));
		assertEquals(2, profiles.getProfiles().size());
		long profile = profiles.getMainAccountHolder().getID();
		assertEquals(7, profile);
		assertEquals(0, IgnitionLib.setActualProfile(ptr, profile));

		ComputerList list = new ComputerList();
		assertEquals(0, IgnitionLib.getComputerList(ptr, list));
		assertEquals(2, list.size());
		Host desk = list.getHostByID(11);
		assertEquals("DESK", desk.hostName);
		assertEquals("Desk PC", desk.hostDescription);
		assertEquals("Office", desk.groupName);
		assertEquals(Host.STATE_ONLINE, desk.getHostStatus());
		assertEquals(Host.STATE_OFFLINE, list.getHostByID(12).getHostStatus());
		assertArrayEquals(new long[] { 12 }, list.getWOLableHostIDs());
		assertEquals(0, IgnitionLib.updateWoLReadyHosts(ptr, list.getWOLableHostIDs(), list));
		assertTrue(list.getHostByID(12).isWOLReady());

		// a woken computer reports online
		assertEquals(0, cc.wakeUpHost(12));
		assertArrayEquals(new long[] { 12 }, IgnitionLib.wolAreHostOnline(ptr, new long[] { 12 }));
		assertEquals(Host.STATE_ONLINE, cc.getComputerList().getHostByID(12).getHostStatus());
	}

	@Test
	public void wrongPasswordIsRefused() {
		cc.setSiteUserName("user@mail.example");
		cc.setSiteUserPassword("wrong-pass");
		// FragmentCLS.onTaskFailed: 50 with "DETAILS:<attempts left>"
		assertEquals(50, IgnitionLib.doSiteLogin(ptr));
		assertEquals("DETAILS:2", IgnitionLib.getErrorDetails(ptr));
		assertEquals(5, IgnitionLib.getProfileList(ptr, new ProfileList()));
	}

	@Test
	public void oggVorbisIsDecodedToPcm() throws Exception {
		// 0.5 s of 441 Hz, mono, 22050 Hz, written by the test-only tool built beside the library
		File ogg = tmp.newFile("tone.ogg");
		Process p = new ProcessBuilder(tool("oggtone").getPath(), ogg.getPath(), "22050", "1", "11025", "441").start();
		assertEquals(0, p.waitFor());
		byte[] bytes = Files.readAllBytes(ogg.toPath());

		String pkg = "com.mivilin.ignition.android.rc.sound.playback.";
		Class<?> decoderClass = Class.forName(pkg + "OggVorbisDecoder");
		Class<?> setterClass = Class.forName(pkg + "OggVorbisDecoder$FormatSetter");
		Constructor<?> ctor = decoderClass.getDeclaredConstructor();
		ctor.setAccessible(true);
		final Object decoder = ctor.newInstance();
		final int[] format = new int[3];
		Object setter = Proxy.newProxyInstance(setterClass.getClassLoader(), new Class<?>[] { setterClass }, (proxy, m, args) -> {
			for (int i = 0; i < 3; i++) {
				format[i] = (Integer) args[i];
			}
			return null;
		});
		method(decoderClass, "setFormatSetter", setterClass).invoke(decoder, setter);
		// readCallback waits until a whole 256-byte piece has come, as from a live stream: 256
		// bytes of padding let the reader reach the end of the file
		ByteBuffer in = ByteBuffer.allocateDirect(bytes.length + 256);
		in.put(bytes).position(in.limit()).flip();
		method(decoderClass, "streamOgg", ByteBuffer.class).invoke(decoder, in);

		final Method streamPCM = method(decoderClass, "streamPCM", byte[].class, int.class);
		final ByteArrayOutputStream pcm = new ByteArrayOutputStream();
		// the decoder waits for more input after the last page, so reading stops at 0.5 s or 20 s
		final long end = System.currentTimeMillis() + 20000;
		Thread worker = new Thread(() -> {
			byte[] chunk = new byte[8192];
			try {
				while (pcm.size() < 22050 && System.currentTimeMillis() < end) {
					int n = (Integer) streamPCM.invoke(decoder, chunk, 1);
					pcm.write(chunk, 0, n);
				}
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		worker.start();
		worker.join(21000);
		// an interrupt ends the wait for input: readCallback then reads nothing
		worker.interrupt();
		worker.join();
		method(decoderClass, "dispose").invoke(decoder);

		assertArrayEquals(new int[] { 22050, 16, 1 }, format);
		assertEquals(22050, pcm.size());
		ByteBuffer samples = ByteBuffer.wrap(pcm.toByteArray()).order(ByteOrder.LITTLE_ENDIAN);
		int crossings = 0;
		for (int i = 1; i < 11025; i++) {
			if ((samples.getShort(2 * i - 2) < 0) != (samples.getShort(2 * i) < 0)) {
				crossings++;
			}
		}
		assertTrue("zero crossings: " + crossings, crossings > 430 && crossings < 452);
	}

	private static Method method(Class<?> c, String name, Class<?>... types) throws Exception {
		Method m = c.getDeclaredMethod(name, types);
		m.setAccessible(true);
		return m;
	}

	/** A file built beside the native library, found on java.library.path */
	private static File tool(String name) {
		for (String dir : System.getProperty("java.library.path").split(File.pathSeparator)) {
			File f = new File(dir, name);
			if (f.canExecute()) {
				return f;
			}
		}
		throw new AssertionError(name + " not found on java.library.path");
	}
}
