package com.mivilin.ignition.android.rc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import com.mivilin.ignition.android.AppDriver;
import com.mivilin.ignition.android.Controller;
import com.mivilin.ignition.android.net.asynctask.HostRemoteControlTask;
import com.mivilin.ignition.android.preference.Host;
import com.mivilin.ignition.android.rc.ui.RemoteScreenController;
import com.mivilin.ignition.android.rc.ui.RemoteScreenData;
import com.mivilin.ignition.android.rc.ui.ScreenView;
import com.mivilin.ignition.android.ui.dialog.NotificationError;
import com.mivilin.ignition.android.ui.dialog.NotificationIdleImminent;
import com.mivilin.ignition.android.ui.fragment.DialogFragmentComboKeys;
import com.mivilin.ignition.android.ui.fragment.DialogFragmentExitRC;
import com.mivilin.ignition.android.ui.fragment.FragmentComputerList;
import com.mivilin.ignitioneu.android.MainPagerProxy;
import com.mivilin.ignitioneu.android.R;
import com.mivilin.ignitioneu.android.RemoteControlProxy;
import com.mivilin.ignitioneu.android.SettingsProxy;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioTrack;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.Duration;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;
import javax.microedition.khronos.opengles.GL11Ext;

import rcserver.RcServer;

/**
 * Remote-control sessions from the start: sign in, tap a computer, and work in the session screen
 * against the stand-in remote computer (stubs/java/rcserver), which reports what it receives.
 */
@RunWith(RobolectricTestRunner.class)
public class RemoteControlTest {
	/**
	 * Account script for AppDriver.account, with one session and one computer named DESK.
	 * backOffersTheComputerList checks that name on the reloaded row.
	 */
	private static final String ACCOUNT = "email rc@mail.example\npassword pw\nsession S1\nprofile 1 0 1 Me\n"
			+ "computer 7\nname DESK\ngroup 1 Office\nprofile 1\nstate 1\nbuild 4210\nos windows\nlogin none\n";
	/** the remote screen: wider than the view, so that fit and 1:1 differ; two texture tiles */
	private static final int W = 512, H = 256;
	/**
	 * Milliseconds that expect lets the host wait for each line.
	 */
	private static final long WAIT = 10000;

	/**
	 * Same pixels as the host serves, kept so that rgb565 can compute what each texel should hold.
	 */
	private final int[] image = new int[W * H];
	private RcServer host;
	private MainPagerProxy main;
	private Intent rcIntent;
	/**
	 * Kept so that endSession can pause and destroy the activity that start built.
	 */
	private ActivityController<RemoteControlProxy> session;
	private RemoteControlProxy rc;

	@Before
	public void startHost() throws Exception {
		// Red is x*7, green y*3 and blue x^y, each cut to 8 bits, so neighbouring pixels and both
		// tiles differ. For example, (3, 4) gives red 21, green 12 and blue 7.
		for (int y = 0; y < H; y++)
			for (int x = 0; x < W; x++)
				image[y * W + x] = (x * 7 & 0xFF) << 16 | (y * 3 & 0xFF) << 8 | ((x ^ y) & 0xFF);
		// A new server binds port 443 for each test, which is why stopHost must close the previous
		// one first.
		host = new RcServer("target/stubs-tls.p12", "changeit", W, H, image);
	}

	@After
	public void stopHost() throws Exception {
		// rc is null when no session screen was built, as in refusedSessionShowsAnError, and it is
		// destroyed when the test already ran endSession itself.
		if (rc != null && !rc.isDestroyed()) {
			// Finishing first satisfies endSession's isFinishing precondition, and endSession then
			// waits for the connection task to end before the host goes away.
			rc.finish();
			endSession();
		}
		// Closes the listening socket and the last session socket, which frees port 443 for the
		// next test's host.
		host.close();
	}

	@Test
	public void sessionShowsTheImageAndSendsTypedTextAndTaps() throws Exception {
		start();
		// Checks one texel in the first tile, one in the second (x 300) and the last pixel.
		// Together these confirm the bottom-up delta rows landed right way up in both tiles.
		drawUntil(() -> texel(3, 4) == rgb565(3, 4) && texel(300, 200) == rgb565(300, 200)
				&& texel(W - 1, H - 1) == rgb565(W - 1, H - 1));

		View relayer = rc.findViewById(R.id.inputConnectionRelayer);
		// The relayer's input connection turns committed text into key events. The H and i arrive
		// as characters 72 and 105 with no virtual key.
		relayer.onCreateInputConnection(new EditorInfo()).commitText("Hi", 1);
		expect("key down vk=0 char=72 mods=0x100");
		expect("key down vk=0 char=105 mods=0x100");

		// The host reports the down and up at 256,128, the pointer position, not at the touch
		// point 160,100.
		tapScreen();
		expect("mouse down x=256 y=128 button=1");
		expect("mouse up x=256 y=128 button=1");
	}

	@Test
	public void toolbarSendsKeysSpecialKeysAndCombos() throws Exception {
		start();
		tap(R.id.imgBtnKeyboard);
		AppDriver.idleUntil(() -> rc.findViewById(R.id.topToolBar).getVisibility() == View.VISIBLE);
		tap(R.id.tbtnKeyCtrl);
		// Ctrl and Alt act as held modifiers: only a down is sent for each, and they stay down for
		// the keys that follow.
		expect("key down vk=17");
		tap(R.id.tbtnKeyAlt);
		expect("key down vk=18");
		tap(R.id.tbtnSpecKeys);
		assertEquals(View.VISIBLE, rc.findViewById(R.id.SpecKeyPanelScrollView).getVisibility());
		tap(R.id.btnF05);
		// The function key goes out as a down and up pair that carries the modifier mask of the
		// held keys.
		expect("key down vk=116 char=0 mods=0x1c0");
		expect("key up vk=116 char=0 mods=0x1c0");
		// Del with Ctrl and Alt held is Ctrl-Alt-Del
		tap(R.id.btnDEL);
		expect("special 1");

		tap(R.id.imgBtnSpecKeys);
		AppDriver.idleUntil(() -> fragment(DialogFragmentComboKeys.class) != null);
		// The combo dialog sends its combination as a special packet rather than as separate keys.
		fragment(DialogFragmentComboKeys.class).getView().findViewById(R.id.btnAlttab).performClick();
		expect("special 4");
	}

	@Test
	public void mouseButtonMakesTapsRightClicks() throws Exception {
		start();
		// With the mouse button on, the same tap as in the first test comes out with button 2
		// instead of 1.
		tap(R.id.imgBtnMouse);
		tapScreen();
		expect("mouse down x=256 y=128 button=2");
		expect("mouse up x=256 y=128 button=2");
	}

	@Test
	public void zoomButtonSwitchesBetweenOneToOneAndFit() throws Exception {
		start();
		ScreenView view = screenView();
		// The fit scale shows the whole 512 x 256 screen in the view, bounded by the tighter of
		// the two ratios. Since W is twice H, a roughly square view is bounded by its width.
		float fit = Math.min((float) view.getWidth() / W, (float) view.getHeight() / H);
		float before = view.renderer.getScale();
		// Two taps must each change the scale, and each result must be either 1:1 or fit. So the
		// button toggles between the two whatever the starting scale was.
		for (int i = 0; i < 2; i++) {
			tap(R.id.imgBtnZoom);
			float scale = view.renderer.getScale();
			assertNotEquals(before, scale, 0.001f);
			assertEquals(scale == 1f ? 1f : fit, scale, 0.001f);
			// The button is shown as selected exactly when the scale is 1:1.
			assertEquals(scale == 1f, rc.findViewById(R.id.imgBtnZoom).isSelected());
			before = scale;
		}
	}

	@Test
	public void settingsAreSentToTheComputer() throws Exception {
		start();
		SettingsProxy settings = openSettings();
		((ListPreference) settings.findPreference("ColorQuality")).setValue("25");
		AppDriver.idle();
		expect("special 25");
		((CheckBoxPreference) settings.findPreference("ScreenBlank")).setChecked(true);
		AppDriver.idle();
		expect("onthefly 2 1");
		assertEquals(25, Controller.getInstance().getPreference("ColorQuality"));
	}

	@Test
	public void eachMonitorKeepsItsOwnResolution() throws Exception {
		host.setMonitors(1, "Left", "Right");
		host.setResolutions(1024, 768, 1280, 1024);
		start();
		// Waits until the host's monitor list, with the second monitor current, has reached the
		// remote screen. Only then is the resolution stored for index 1.
		AppDriver.idleUntil(() -> RemoteScreenController.getInstance(0).getRemoteScreen().getMonitorIndex() == 1);
		SettingsProxy settings = openSettings();
		((ListPreference) settings.findPreference("Resolution")).setValue("1024x768");
		AppDriver.idle();
		expect("setscreen 1024x768");
		// stored for the second monitor and read back under the same name; the first keeps its own
		assertEquals("1024x768", Controller.getInstance().getPreference("Resolution_1"));
		assertEquals("", Controller.getInstance().getPreference("Resolution"));
	}

	@Test
	public void switchButtonShowsTheNextMonitor() throws Exception {
		host.setMonitors(0, "Left", "Right");
		start();
		// Waits for both names from the host's monitor packet before switching, since the button
		// steps through that list.
		AppDriver.idleUntil(() -> RemoteScreenController.getInstance(0).getRemoteScreen().getMonitorList().length == 2);
		tap(R.id.imgBtnSwitchMonitor);
		// The host started on index 0, Left, so one tap moves to the next name.
		assertEquals("Right", Controller.getInstance().getPreference("Monitor"));
	}

	@Test
	public void refusedSessionShowsAnError() throws Exception {
		// The host answers the options handshake with FAIL and hangs up, so no session screen is
		// started and rc stays null.
		host.refuseSessions();
		tapComputer();
		AppDriver.idleUntil(() -> AppDriver.fragment(main, NotificationError.class) != null);
		View error = AppDriver.fragment(main, NotificationError.class).getView();
		// The error dialog shows the controller's raw message 109, compared as text.
		assertEquals(Controller.getInstance().getRawMessage(109), ((TextView) error.findViewById(R.id.ErrorDialogText)).getText());
	}

	@Test
	public void backOffersTheComputerList() throws Exception {
		// Counted before start, so that other tests' leftover threads do not affect the
		// comparison.
		long before = deltaThreads();
		start();
		// The delta thread exists only after the first screen delta has arrived.
		AppDriver.idleUntil(() -> deltaThreads() > before);
		back();
		AppDriver.idleUntil(() -> fragment(DialogFragmentExitRC.class) != null);
		fragment(DialogFragmentExitRC.class).getView().findViewById(R.id.btnExitToHostList).performClick();
		endSession();
		// Exiting to the list keeps the main screen, unlike exiting to the home screen in the next
		// test.
		assertFalse(main.isFinishing());
		// the session's screen delta thread ends with it
		AppDriver.idleUntil(() -> deltaThreads() <= before);
		// the list is loaded anew
		View row = AppDriver.row(main);
		assertTrue(row.isShown());
		assertEquals("DESK", ((Host) row.getTag()).hostName);
	}

	@Test
	public void backOffersToExitAndCanAlwaysDoSo() throws Exception {
		start();
		back();
		AppDriver.idleUntil(() -> fragment(DialogFragmentExitRC.class) != null);
		View dialog = fragment(DialogFragmentExitRC.class).getView();
		// Ticking the box first makes the chosen exit the stored default, as the two preferences
		// checked below show.
		dialog.findViewById(R.id.chkboxAlwaysUse).performClick();
		dialog.findViewById(R.id.btnExitToHomeScreen).performClick();
		endSession();
		assertTrue(main.isFinishing());
		assertEquals(2, Controller.getInstance().getPreference("LeaveBehavior"));
		assertEquals(true, Controller.getInstance().getPreference("AlwaysUse"));
	}

	@Test
	public void idleWarningIsAnsweredInTheDialogAndInTheNotification() throws Exception {
		start();
		host.sendIdleImminent(30);
		AppDriver.idleUntil(() -> fragment(NotificationIdleImminent.class) != null);
		fragment(NotificationIdleImminent.class).getView().findViewById(R.id.dontdisconnect).performClick();
		expect("idle postpone");

		// in the background the warning is a notification, answered through IdleResponseReceiverProxy
		session.pause();
		host.sendIdleImminent(30);
		NotificationManager nm = (NotificationManager) rc.getSystemService(Context.NOTIFICATION_SERVICE);
		// The notification is looked up under the id R.layout.notification_idleimminent.
		AppDriver.idleUntil(() -> shadowOf(nm).getNotification(R.layout.notification_idleimminent) != null);
		Notification n = shadowOf(nm).getNotification(R.layout.notification_idleimminent);
		// The remote views are inflated against rc to reach the disconnect button and click it as
		// the system would.
		n.contentView.apply(rc, null).findViewById(R.id.disconnect).performClick();
		AppDriver.idleUntil(() -> rc.isFinishing());
		// Once the session is finishing, the notification has been cancelled.
		assertNull(shadowOf(nm).getNotification(R.layout.notification_idleimminent));
		endSession();
	}

	@Test
	public void soundIsPlayedThroughTheOggDecoder() throws Exception {
		File ogg = File.createTempFile("tone", ".ogg");
		ogg.deleteOnExit();
		// Builds the Ogg file with the oggtone tool. The test needs it to exit 0 within 20
		// seconds.
		Process p = new ProcessBuilder("target/lib/oggtone", ogg.getPath(), "22050", "1", "22050", "440").start();
		assertTrue(p.waitFor(20, TimeUnit.SECONDS));
		assertEquals(0, p.exitValue());
		host.setOgg(ogg);
		// the phone's music volume is up
		((AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE))
				.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
		AtomicInteger pcm = new AtomicInteger();
		AtomicInteger loud = new AtomicInteger();
		// Only tracks at 22050 Hz mono count, so other audio the app might play is ignored. pcm
		// sums bytes written, and loud keeps the largest absolute 16-bit little-endian sample.
		ShadowAudioTrack.addAudioDataListener((track, audio, format) -> {
			if (track.getSampleRate() == 22050 && track.getChannelCount() == 1) {
				pcm.addAndGet(audio.length);
				for (int i = 0; i + 1 < audio.length; i += 2)
					loud.set(Math.max(loud.get(), Math.abs((short) (audio[i] & 0xFF | audio[i + 1] << 8))));
			}
		});
		start();
		// The app asks for sound on start; the host answers the sound start packet by streaming
		// the whole file.
		expect("sound start 1 22050");
		// one second of 16-bit mono: all of it decoded and written, and not silence
		AppDriver.idleUntil(() -> pcm.get() >= 2 * 22050);
		// Equal, not just at least: one second at 22050 samples of 2 bytes is 44100 bytes, so
		// nothing is written twice or left over.
		assertEquals(2 * 22050, pcm.get());
		assertTrue(loud.get() > 1000);
	}

	@Test
	public void clipboardIsSharedBothWays() throws Exception {
		ClipboardManager clipboard = (ClipboardManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CLIPBOARD_SERVICE);
		clipboard.setText("copied on the phone");
		start();
		// The phone's clipboard text set before start is sent once the session begins.
		expect("clipboard copied on the phone");
		host.sendClipboard("copied on the computer");
		AppDriver.idleUntil(() -> "copied on the computer".equals(String.valueOf(clipboard.getText())));
	}

	/** Signs in from the start, taps the computer and opens the session screen that the app starts. */
	private void start() throws Exception {
		tapComputer();
		// getNextStartedActivity takes each intent off the queue, so other activities the main
		// screen starts are skipped until the remote-control one appears. The assignment keeps
		// that intent for building the session and for receiveResult.
		AppDriver.idleUntil(() -> (rcIntent = shadowOf(main).getNextStartedActivity()) != null
				&& rcIntent.getComponent().getClassName().equals(RemoteControlProxy.class.getName()));
		// setup takes the activity through create, start and resume. Robolectric only records the
		// started intent and does not launch it.
		session = Robolectric.buildActivity(RemoteControlProxy.class, rcIntent).setup();
		rc = session.get();
		// the screen init centres the pointer, which the app reports
		expect("mouse move x=256 y=128");
		AppDriver.idle();
	}

	private void tapComputer() throws Exception {
		AppDriver.account(ACCOUNT);
		main = AppDriver.start();
		AppDriver.submitSignIn(main, "rc@mail.example", "pw");
		AppDriver.idleUntil(() -> AppDriver.fragment(main, FragmentComputerList.class) != null);
		// the sign-in's progress dialog has closed: the main window has the focus again
		main.onWindowFocusChanged(true);
		AppDriver.row(main).performClick();
	}

	/**
	 * The system's part once the session screen finished: it is destroyed, its result goes to the
	 * main screen, which gets the focus back unless it finishes too; the connection task ends.
	 */
	private void endSession() throws Exception {
		assertTrue(rc.isFinishing());
		// Read before destroy so that the wait below follows the task of this session.
		HostRemoteControlTask task = Controller.getInstance().getRemoteControllerTask();
		session.destroy();
		// Hands rc's result code to the main screen as the answer to rcIntent, which the app
		// started.
		shadowOf(main).receiveResult(rcIntent, shadowOf(rc).getResultCode(), null);
		if (!main.isFinishing())
			main.onWindowFocusChanged(true);
		// Waits for the connection task to end, so no session thread outlives the test.
		AppDriver.idleUntil(() -> task.getStatus() == AsyncTask.Status.FINISHED);
	}

	private void expect(String line) throws InterruptedException {
		// The host removes the first kept line that starts with this prefix. So each call uses up
		// one line, two equal expectations need two received lines, and a shorter prefix such as
		// "key down vk=17" matches a longer line.
		assertNotNull("the computer did not receive: " + line, host.await(line, WAIT));
	}

	private void tap(int id) throws Exception {
		rc.findViewById(id).performClick();
		// Runs what the click posted to the main looper before the caller checks the result.
		AppDriver.idle();
	}

	/** Live threads that hand screen deltas to the remote screen, one per session that had a delta */
	private static long deltaThreads() {
		// Matched by class-name suffix across all live threads of the JVM.
		return Thread.getAllStackTraces().keySet().stream()
				.filter(t -> t.getClass().getName().endsWith("$DeltaSubmitterThread")).count();
	}

	/** A finger down and up on the remote screen; the click goes out once the double-click time is over. */
	private void tapScreen() throws Exception {
		long t = SystemClock.uptimeMillis();
		// Both events share the down time t; the up comes 50 ms later at the same point, so it
		// reads as a tap and not a drag.
		rc.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 160, 100, 0));
		rc.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 160, 100, 0));
		// Moves the main looper's clock forward by 800 ms, so a click posted with a delay runs
		// before expect.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(800));
	}

	private void back() throws Exception {
		rc.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		rc.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		AppDriver.idle();
	}

	private SettingsProxy openSettings() throws Exception {
		tap(R.id.imgBtnSettings);
		Intent intent = shadowOf(rc).getNextStartedActivity();
		assertEquals(SettingsProxy.class.getName(), intent.getComponent().getClassName());
		// Built by hand from the captured intent, because Robolectric only records started
		// activities.
		return Robolectric.buildActivity(SettingsProxy.class, intent).setup().get();
	}

	private <T extends Fragment> T fragment(Class<T> type) {
		// Only fragments that already have a view count, so idleUntil keeps polling until a dialog
		// has been created.
		for (Fragment f : rc.getSupportFragmentManager().getFragments())
			if (type.isInstance(f) && f.getView() != null)
				return type.cast(f);
		return null;
	}

	private ScreenView screenView() {
		return (ScreenView) ((ViewGroup) rc.findViewById(R.id.remoteScreenFrame)).getChildAt(0);
	}

	/**
	 * Plays the GL thread, which Robolectric does not run: the surface as a device creates it (a
	 * 16-bit EGL config, which ScreenViewBase asks for), then frames with a GL that draws nothing,
	 * until the condition holds.
	 */
	private void drawUntil(Callable<Boolean> condition) throws Exception {
		// The proxy answers every call returning int with 0 and every call returning boolean with
		// false; all other calls get null.
		GL10 gl = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(),
				new Class<?>[] { GL10.class, GL11.class, GL11Ext.class },
				(proxy, method, args) -> method.getReturnType() == int.class ? (Object) 0
						: method.getReturnType() == boolean.class ? (Object) false : null);
		ScreenView view = screenView();
		// Sets the remote screen's buffer size to 16 before the surface is created.
		RemoteScreenController.getInstance(0).getRemoteScreen().setBufferSize(16);
		view.renderer.screen.surfaceCreated(gl);
		view.renderer.onSurfaceChanged(gl, view.getWidth(), view.getHeight());
		// Each poll draws one frame and then checks the condition, so uploads continue until the
		// tiles hold the image.
		AppDriver.idleUntil(() -> {
			view.renderer.onDrawFrame(gl);
			return condition.call();
		});
	}

	/** Pixel (x, y) of the remote screen in the texture tiles: 256 x 256 RGB565, tile 0 top left. */
	private static int texel(int x, int y) {
		RemoteScreenData screen = (RemoteScreenData) RemoteScreenController.getInstance(0).getRemoteScreen();
		// x / 256 picks the tile. For (300, 200), that is tile 1 at byte 2 * (200 * 256 + 44) =
		// 102488.
		ByteBuffer tile = screen.getTextureBuffer(x / 256);
		// duplicate keeps the shared buffer's position and order untouched. -1 when the tile is
		// not there yet never equals a 16-bit value, so the poll goes on.
		return tile == null ? -1 : tile.duplicate().order(ByteOrder.nativeOrder()).getShort(2 * (y * 256 + x % 256)) & 0xFFFF;
	}

	private int rgb565(int x, int y) {
		int v = image[y * W + x];
		// Keeps the top 5 bits of red, 6 of green and 5 of blue. For (3, 4), red 21, green 12 and
		// blue 7 give 2 << 11 | 3 << 5 | 0 = 0x1060.
		return (v >> 8 & 0xF800) | (v >> 5 & 0x07E0) | (v >> 3 & 0x1F);
	}
}
