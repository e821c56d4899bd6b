/*
 * Robolectric tests of FragmentComputerList on a fixed account of five computers in three groups
 * across two profiles. signedIn writes ACCOUNT through AppDriver.account, starts the app and signs
 * in. rows turns the fragment's list into its displayed strings, group headers included, and each
 * test compares these strings in order. The refresh and profile tests change what the app sees
 * afterwards, by rewriting the file named by the ignition.stub.data system property or by picking
 * the other profile. They then poll with idleUntil until the rows match.
 */
package com.mivilin.ignition.android.ui.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.mivilin.ignition.android.AppDriver;
import com.mivilin.ignitioneu.android.MainPagerProxy;
import com.mivilin.ignitioneu.android.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

/** The computer list (groups, states, search, refresh) and the profile switch. */
@RunWith(RobolectricTestRunner.class)
public class ComputerListTest {
	/**
	 * Profile 1 holds computers 5 to 8 and profile 2 holds only computer 9. In the expected rows,
	 * state 0 shows as "(Offline)", state 1 has no suffix, state 2 shows "(Expired)" and state 3
	 * "(Banned)".
	 */
	private static final String ACCOUNT = "email a@mail.example\npassword pw\nsession S1\n"
			+ "profile 1 0 1 Me\nprofile 2 0 0 Team\n"
			+ "computer 5\ndescription Desk\ngroup 1 Office\nprofile 1\nstate 1\n"
			+ "computer 6\ndescription Laptop\ngroup 1 Office\nprofile 1\nstate 0\n"
			+ "computer 7\ndescription Attic\ngroup 2 Home\nprofile 1\nstate 2\n"
			+ "computer 8\ndescription Basement\ngroup 2 Home\nprofile 1\nstate 3\n"
			+ "computer 9\ndescription Server\ngroup 3 Lab\nprofile 2\nstate 1\n";

	private static MainPagerProxy signedIn() throws Exception {
		AppDriver.account(ACCOUNT);
		MainPagerProxy app = AppDriver.start();
		AppDriver.signIn(app, "a@mail.example", "pw", false);
		return app;
	}

	private static List<String> rows(MainPagerProxy app) {
		return AppDriver.rows(AppDriver.fragment(app, FragmentComputerList.class));
	}

	/**
	 * Only profile 1's four computers are listed, so the Lab group holding computer 9 is absent.
	 * Home sorts before Office, and Attic sorts before Basement.
	 */
	@Test
	public void listShowsGroupsAndStates() throws Exception {
		// groups by name; online computers first, then by name
		assertEquals(Arrays.asList("Home", "Attic (Expired)", "Basement (Banned)", "Office", "Desk", "Laptop (Offline)"),
				rows(signedIn()));
	}

	@Test
	public void searchFiltersAndItsClearIconHidesIt() throws Exception {
		MainPagerProxy app = signedIn();
		AppDriver.menu(app, R.id.host_list_menu_item_search_button);
		View bar = app.findViewById(R.id.searchBar);
		assertEquals(View.VISIBLE, bar.getVisibility());
		((EditText) bar.findViewById(R.id.hostFilterText)).setText("  LAP");
		// The filter "  LAP" has leading spaces and upper case yet matches Laptop, with its group
		// header kept. Idling lets the filter run before the rows are read.
		AppDriver.idle();
		assertEquals(Arrays.asList("Office", "Laptop (Offline)"), rows(app));
		bar.findViewById(R.id.imgHostSearchInputDelete).performClick();
		AppDriver.idle();
		// Clearing the filter both hides the bar and restores all six rows: two group headers plus
		// four computers.
		assertEquals(View.GONE, bar.getVisibility());
		assertEquals(6, rows(app).size());
	}

	@Test
	public void refreshShowsTheAccountsNewState() throws Exception {
		MainPagerProxy app = signedIn();
		File data = new File(System.getProperty("ignition.stub.data"));
		// Rewrites the account file the app reads: computer 6 goes from state 0 to 1, and Attic is
		// renamed Loft. Each replaced string occurs exactly once in ACCOUNT.
		Files.write(data.toPath(), ACCOUNT.replace("state 0", "state 1").replace("Attic", "Loft").getBytes("UTF-8"));
		AppDriver.menu(app, R.id.host_list_menu_item_refresh);
		// Loft now sorts after Basement, and Laptop loses its Offline suffix.
		List<String> expected = Arrays.asList("Home", "Basement (Banned)", "Loft (Expired)", "Office", "Desk", "Laptop");
		AppDriver.idleUntil(() -> rows(app).equals(expected));
	}

	@Test
	public void profilesListsTheProfilesAndPickingOneLoadsItsComputers() throws Exception {
		MainPagerProxy app = signedIn();
		AppDriver.menu(app, R.id.host_list_menu_item_profiles);
		// The profiles dialog appears only after the main looper runs, so its view is polled for
		// rather than read at once.
		AppDriver.idleUntil(() -> AppDriver.dialogView(app, R.id.rg_profiles) != null);
		TableLayout profiles = AppDriver.dialogView(app, R.id.rg_profiles);
		assertEquals(2, profiles.getChildCount());
		TableRow me = (TableRow) profiles.getChildAt(0), team = (TableRow) profiles.getChildAt(1);
		assertEquals("\u00a0Me", ((TextView) me.getChildAt(0)).getText().toString());
		assertEquals("\u00a0Team", ((TextView) team.getChildAt(0)).getText().toString());
		assertTrue(((RadioButton) me.getChildAt(1)).isChecked());
		assertFalse(((RadioButton) team.getChildAt(1)).isChecked());
		team.performClick();
		// Clicking the row itself switches the profile. The list then holds only profile 2's Lab
		// group and Server, and the dialog is closed.
		AppDriver.idleUntil(() -> rows(app).equals(Arrays.asList("Lab", "Server")));
		assertNull(AppDriver.dialogView(app, R.id.rg_profiles));
	}
}
