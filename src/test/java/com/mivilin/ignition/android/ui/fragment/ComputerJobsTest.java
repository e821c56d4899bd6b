package com.mivilin.ignition.android.ui.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.AnimationDrawable;
import android.os.AsyncTask;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.mivilin.ignition.android.AppDriver;
import com.mivilin.ignition.android.Controller;
import com.mivilin.ignition.android.util.Util;
import com.mivilin.ignitioneu.android.MainPagerProxy;
import com.mivilin.ignitioneu.android.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.text.SimpleDateFormat;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

/** The computer list's jobs on one computer: wake on LAN, its details, clearing its saved login. */
@RunWith(RobolectricTestRunner.class)
public class ComputerJobsTest {
	private static final String COMPUTER = "\ngroup 1 Office\nprofile 1\n";

	@Test
	public void wakeOnLanTurnsTheRowOnline() throws Exception {
		MainPagerProxy app = signIn("computer 201\ndescription Front desk" + COMPUTER + "state 0\nwol 2\n");
		View row = row(app);
		assertEquals("Front desk (Offline)", text(row, R.id.lblhostname));
		row.performClick();
		assertTrue(((ImageView) ((View) row.getParent()).findViewById(R.id.icon)).getDrawable() instanceof AnimationDrawable);
		waitFor(() -> text(app.findViewById(R.id.layoutHLHostInner), R.id.lblhostname).equals("Front desk"));
	}

	@Test
	public void detailsShowTheComputersData() throws Exception {
		MainPagerProxy app = signIn("computer 202\nname OFFICE-PC\ndescription Office desktop" + COMPUTER
				+ "ip 192.0.2.10\nlastonline 2024-05-02 08:15:00\nlastused 2024-05-01 17:40:00\n"
				+ "expires 2030-01-01 00:00:00\nsubscription 1\n");
		row(app).findViewById(R.id.detailicon).performClick();
		View v = details(app).getView();
		assertEquals("OFFICE-PC", text(v, R.id.hl_hostname));
		assertEquals("Online", text(v, R.id.hi_hoststatus));
		assertEquals("192.0.2.10", text(v, R.id.hi_hostip));
		assertEquals(date(app, "2024-05-02 08:15:00"), text(v, R.id.hi_hostsLastOnline));
		assertEquals(date(app, "2024-05-01 17:40:00"), text(v, R.id.hi_hostsLastUsed));
		assertEquals("MiviLin Pro Trial", text(v, R.id.hi_subscription));
		assertEquals(date(app, "2030-01-01 00:00:00"), text(v, R.id.hi_renewalDate));
	}

	@Test
	public void clearingTheSavedLoginAsksItAgain() throws Exception {
		MainPagerProxy app = signIn("computer 203\ndescription Kiosk" + COMPUTER + "ip 192.0.2.12\n"
				+ "login general\nuser kiosk\npassword k-pass\n");
		row(app).performClick();
		View v = prompt(app).getView();
		((EditText) v.findViewById(R.id.txt_host_username)).setText("kiosk");
		((EditText) v.findViewById(R.id.txt_host_password)).setText("k-pass");
		v.findViewById(R.id.remember_host_login).performClick();
		v.findViewById(R.id.host_login_button).performClick();
		// the login ends in the start of remote control, which ends as its host name resolves nowhere
		waitFor(() -> Controller.getInstance().getRemoteControllerTask() != null
				&& Controller.getInstance().getRemoteControllerTask().getStatus() == AsyncTask.Status.FINISHED);

		row(app).findViewById(R.id.detailicon).performClick();
		View clear = details(app).getView().findViewById(R.id.hi_btnClearUserNamePwd);
		assertTrue(clear.isEnabled());
		clear.performClick();
		waitFor(() -> AppDriver.fragment(app, DialogClearHostCredentials.class) != null);
		AppDriver.fragment(app, DialogClearHostCredentials.class).getView().findViewById(R.id.btnClearUserNameAndPwd).performClick();
		assertFalse(clear.isEnabled());
		// back to the list: the next login asks again
		app.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		app.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		row(app).performClick();
		prompt(app);
	}

	private static FragmentComputerDetails details(MainPagerProxy app) throws Exception {
		waitFor(() -> AppDriver.fragment(app, FragmentComputerDetails.class) != null
				&& AppDriver.fragment(app, FragmentComputerDetails.class).isResumed());
		return AppDriver.fragment(app, FragmentComputerDetails.class);
	}

	private static FragmentHostLogin prompt(MainPagerProxy app) throws Exception {
		waitFor(() -> AppDriver.fragment(app, FragmentHostLogin.class) != null
				&& AppDriver.fragment(app, FragmentHostLogin.class).isResumed());
		return AppDriver.fragment(app, FragmentHostLogin.class);
	}

	/** A date of the account data as the app shows it */
	private static String date(MainPagerProxy app, String data) throws Exception {
		return Util.dateToString(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(data), app);
	}

	private static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	/** The list's row of the computer, once the list shows it */
	private static View row(MainPagerProxy app) throws Exception {
		waitFor(() -> app.findViewById(R.id.layoutHLHostInner) != null);
		return app.findViewById(R.id.layoutHLHostInner);
	}

	/** Signs in to an account whose list holds the given computer (stubs/native/account.txt) */
	private static MainPagerProxy signIn(String computer) throws Exception {
		AppDriver.account("email u@mail.example\npassword pw\nsession S1\nrchost rc.invalid\nprofile 1 0 1 Me\n"
				+ computer + "\n");
		MainPagerProxy app = AppDriver.start();
		AppDriver.submitSignIn(app, "u@mail.example", "pw");
		return app;
	}

	/** Waits while the app's clock runs, as its delayed work needs (the list's reload on focus: 500 ms) */
	private static void waitFor(Callable<Boolean> condition) throws Exception {
		AppDriver.idleUntil(() -> {
			ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
			return condition.call();
		});
	}
}
