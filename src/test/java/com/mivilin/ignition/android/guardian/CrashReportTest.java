/*
 * Drives the crash path from start to end. A recording default handler is installed before the app
 * starts, an uncaught exception on a worker thread must then finish the main screen and start
 * GuardianProxy, and a second crash while that report is pending must reach the recorder. The same
 * report intent is then opened twice: first it sends to a CrashLogServer, then, with
 * SaveCrashdumpsToSDCard set, it writes the crash log and the dump file.
 */
package com.mivilin.ignition.android.guardian;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.mivilin.ignition.android.AppDriver;
import com.mivilin.ignition.android.Controller;
import com.mivilin.ignitioneu.android.GuardianProxy;
import com.mivilin.ignitioneu.android.MainPagerProxy;
import com.mivilin.ignitioneu.android.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import crashlog.CrashLogServer;

/** The crash report: an uncaught exception opens the report, which is sent or saved. */
@RunWith(RobolectricTestRunner.class)
public class CrashReportTest {

	@Test
	public void crashOpensTheReportWhichIsSentOrSaved() throws Exception {
		// Kept so that the JVM-wide default handler can be put back after the second crash, before
		// any assertion could fail and leave the recorder installed.
		Thread.UncaughtExceptionHandler old = Thread.getDefaultUncaughtExceptionHandler();
		List<String> handedOn = new CopyOnWriteArrayList<>();
		// Installed before AppDriver.start, so any handler the app installs while starting finds
		// this recorder as the handler that was there before.
		Thread.setDefaultUncaughtExceptionHandler((t, e) -> handedOn.add(e.toString()));
		AppDriver.account("email a@mail.example\npassword pw\n");
		MainPagerProxy main = AppDriver.start();
		// Takes the tutorial's intent out of the queue, so the next started activity read below is
		// the crash report.
		shadowOf(main).getNextStartedActivity(); // the tutorial
		String boom = new IllegalStateException("boom").toString();
		Thread worker = new Thread(() -> {
			throw new IllegalStateException("boom");
		});
		worker.start();
		worker.join(10000);
		Intent report = shadowOf(main).getNextStartedActivity();
		assertEquals(GuardianProxy.class.getName(), report.getComponent().getClassName());
		assertTrue(main.isFinishing());

		// while a report is open, a further crash goes on to the handler that was there before
		String again = new IllegalStateException("again").toString();
		worker = new Thread(() -> {
			throw new IllegalStateException("again");
		});
		worker.start();
		worker.join(10000);
		Thread.setDefaultUncaughtExceptionHandler(old);
		assertTrue(handedOn.toString(), handedOn.contains(again));

		// OK sends the report and the dump, then closes
		GuardianProxy guardian = open(report);
		try (CrashLogServer server = new CrashLogServer(443, "target/stubs-tls.p12")) {
			AppDriver.dialogView(guardian, R.id.confirmDialogButtonOK).performClick();
			AppDriver.idleUntil(guardian::isFinishing);
			// The server files each dump under 0x plus the hexadecimal hashCode of the exception's
			// toString, so the key is rebuilt from an equal exception.
			String dump = server.dump("0x" + Integer.toHexString(boom.hashCode()));
			assertTrue(dump, dump != null && dump.contains("Exception: " + boom + "\r\n"));
		}

		// with "save crash dumps" set, the files are written instead
		Controller.getInstance().setPreference("SaveCrashdumpsToSDCard", true);
		guardian = open(report);
		// ISO-8859-1 maps every byte to exactly one char, so the tag search works whatever bytes
		// surround it.
		String saved = new String(Files.readAllBytes(new File(GuardianActivity.mostRecentCrashlog()).toPath()), "ISO-8859-1");
		assertTrue(saved, saved.contains("<exception>" + boom + "</exception>"));
		assertTrue(new File(GuardianActivity.mostRecentDumpfile()).length() > 0);
		AppDriver.dialogView(guardian, R.id.ErrorDialogButton).performClick();
		AppDriver.idle();
		assertTrue(guardian.isFinishing());
	}

	private static GuardianProxy open(Intent report) throws Exception {
		GuardianProxy guardian = Robolectric.buildActivity(GuardianProxy.class, report).setup().get();
		AppDriver.idle();
		return guardian;
	}
}
