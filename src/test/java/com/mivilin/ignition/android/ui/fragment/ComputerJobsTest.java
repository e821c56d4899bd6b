/*
 * Robolectric tests that sign in with one computer's account data and then drive that computer's
 * row in the list. One test checks that clicking an offline row starts the icon animation and ends
 * with the row showing no "(Offline)" suffix. The other checks that the detail icon opens
 * FragmentComputerDetails filled from the account fields. Both tests use the COMPUTER tail and the
 * text and date helpers, which read labels and format account timestamps through the app's own
 * formatter.
 */
package com.mivilin.ignition.android.ui.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.AnimationDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.mivilin.ignition.android.AppDriver;
import com.mivilin.ignition.android.util.Util;
import com.mivilin.ignitioneu.android.MainPagerProxy;
import com.mivilin.ignitioneu.android.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;

/** The computer list's jobs on one computer: wake on LAN, its details. */
@RunWith(RobolectricTestRunner.class)
public class ComputerJobsTest {
	/**
	 * Group and profile lines added after each test's own fields. The string starts with a newline
	 * so that the preceding field line ends there: "description Front desk" + COMPUTER yields
	 * "description Front desk\ngroup 1 Office\nprofile 1\n".
	 */
	private static final String COMPUTER = "\ngroup 1 Office\nprofile 1\n";

	@Test
	public void wakeOnLanTurnsTheRowOnline() throws Exception {
		MainPagerProxy app = AppDriver.signIn("computer 201\ndescription Front desk" + COMPUTER + "state 0\nwol 2\n");
		View row = AppDriver.row(app);
		assertEquals("Front desk (Offline)", text(row, R.id.lblhostname));
		row.performClick();
		assertTrue(((ImageView) ((View) row.getParent()).findViewById(R.id.icon)).getDrawable() instanceof AnimationDrawable);
		// The label is looked up again through the activity and polled with waitFor, not asserted
		// once, because the row changes some time after the click.
		AppDriver.waitFor(() -> text(app.findViewById(R.id.layoutHLHostInner), R.id.lblhostname).equals("Front desk"));
	}

	@Test
	public void detailsShowTheComputersData() throws Exception {
		MainPagerProxy app = AppDriver.signIn("computer 202\nname OFFICE-PC\ndescription Office desktop" + COMPUTER
				+ "ip 192.0.2.10\nlastonline 2024-05-02 08:15:00\nlastused 2024-05-01 17:40:00\n"
				+ "expires 2030-01-01 00:00:00\nsubscription 1\n");
		AppDriver.row(app).findViewById(R.id.detailicon).performClick();
		View v = AppDriver.prompt(app, FragmentComputerDetails.class).getView();
		assertEquals("OFFICE-PC", text(v, R.id.hl_hostname));
		assertEquals("Online", text(v, R.id.hi_hoststatus));
		assertEquals("192.0.2.10", text(v, R.id.hi_hostip));
		assertEquals(date(app, "2024-05-02 08:15:00"), text(v, R.id.hi_hostsLastOnline));
		assertEquals(date(app, "2024-05-01 17:40:00"), text(v, R.id.hi_hostsLastUsed));
		assertEquals("MiviLin Pro Trial", text(v, R.id.hi_subscription));
		assertEquals(date(app, "2030-01-01 00:00:00"), text(v, R.id.hi_renewalDate));
	}

	/** A date of the account data as the app shows it */
	private static String date(MainPagerProxy app, String data) throws Exception {
		// Parses the account value with the pattern the data uses and formats it with
		// Util.dateToString, so the expected text comes from the app's own formatter rather than a
		// fixed string. A value that does not match yyyy-MM-dd HH:mm:ss throws ParseException and
		// fails the test.
		return Util.dateToString(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(data), app);
	}

	private static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}
}
