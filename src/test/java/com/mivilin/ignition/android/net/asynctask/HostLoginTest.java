/*
 * Each test signs in with an account description naming one computer and the kind of login it
 * calls for. It then taps that computer's row to start a HostLoginTask and answers each prompt
 * fragment the task shows, in turn. Finally it waits until the remote-control task started for
 * that same login has finished. The helpers are used in a fixed order: tap() first, so the task
 * exists and can be returned, then the prompts, then waitForSession() with that task. Each test
 * uses its own computer number.
 */
package com.mivilin.ignition.android.net.asynctask;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.AsyncTask;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.mivilin.ignition.android.AppDriver;
import com.mivilin.ignition.android.Controller;
import com.mivilin.ignition.android.preference.DomainOption;
import com.mivilin.ignition.android.ui.dialog.NotificationError;
import com.mivilin.ignition.android.ui.fragment.DialogClearHostCredentials;
import com.mivilin.ignition.android.ui.fragment.DialogFragmentChangePassword;
import com.mivilin.ignition.android.ui.fragment.FragmentComputerDetails;
import com.mivilin.ignition.android.ui.fragment.FragmentHostLogin;
import com.mivilin.ignition.android.ui.fragment.FragmentPasscode;
import com.mivilin.ignition.android.ui.fragment.FragmentRSA;
import com.mivilin.ignitioneu.android.MainPagerProxy;
import com.mivilin.ignitioneu.android.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Logging in to a computer from the computer list (HostLoginTask through the native stand-in),
 * with each prompt that the computer's login calls for, up to message 410 that starts remote control;
 * a saved login, and its clearing in the computer's details.
 */
@RunWith(RobolectricTestRunner.class)
public class HostLoginTest {
	/**
	 * Appended after each test's computer line, so every computer has the same group and profile;
	 * the test's login lines follow.
	 */
	private static final String COMPUTER = "\ngroup 1 Office\nprofile 1\n";

	@Test
	public void accessCodeStartsRemoteControl() throws Exception {
		// The access-code computer asks only for the code, which has its own field and button
		// rather than the user name and password that login() fills.
		MainPagerProxy app = AppDriver.signIn("computer 102" + COMPUTER + "login code\naccesscode 4711");
		HostLoginTask task = tap(app);
		View v = AppDriver.prompt(app, FragmentHostLogin.class).getView();
		((EditText) v.findViewById(R.id.txt_host_accesscode)).setText("4711");
		v.findViewById(R.id.host_login_access_button).performClick();
		waitForSession(task);
	}

	@Test
	public void passcodeLettersAreAskedAfterThePassword() throws Exception {
		MainPagerProxy app = AppDriver.signIn("computer 103" + COMPUTER
				+ "login passcode\nuser studio\npassword s-pass\npasscode ABCDEF");
		HostLoginTask task = tap(app);
		login(AppDriver.prompt(app, FragmentHostLogin.class).getView(), "studio", "s-pass", false);
		View v = AppDriver.prompt(app, FragmentPasscode.class).getView();
		// the stand-in asks the letters at every second place: mask *-*-*-
		assertEquals(View.GONE, v.findViewById(R.id.passletter_7).getVisibility());
		assertFalse(v.findViewById(R.id.passletter_2).isEnabled());
		((EditText) v.findViewById(R.id.passcodeRelayer)).append("ACE");
		// The letters typed into the relay field, A, C and E, are places 1, 3 and 5 of ABCDEF.
		v.findViewById(R.id.btnOkPasscode).performClick();
		waitForSession(task);
	}

	@Test
	public void securIdAsksANewPinAndTheNextTokencode() throws Exception {
		MainPagerProxy app = AppDriver.signIn("computer 104" + COMPUTER
				+ "login general\nuser ops\npassword ops-pass\nsecurid jdoe - 123456");
		HostLoginTask task = tap(app);
		login(AppDriver.prompt(app, FragmentHostLogin.class).getView(), "ops", "ops-pass", false);
		// One FragmentRSA shows one group of views at a time, so rsa() waits for each group before
		// it is filled. The steps are user name and tokencode, an OK/Cancel step, the new PIN
		// twice, a message, and last a fresh tokencode.
		View v = rsa(app, R.id.rsa_Q2_main);
		((EditText) v.findViewById(R.id.rsaq2_first_edittext)).setText("jdoe");
		((EditText) v.findViewById(R.id.rsaq2_second_edittext)).setText("123456");
		v.findViewById(R.id.btnLoginRSAQ2dialog).performClick();
		rsa(app, R.id.rsa_OKCANCEL_main).findViewById(R.id.btnOkRSAdialog).performClick();
		v = rsa(app, R.id.rsa_Q2P_main);
		((EditText) v.findViewById(R.id.rsaq2p_first_edittext)).setText("2468");
		((EditText) v.findViewById(R.id.rsaq2p_second_edittext)).setText("2468");
		v.findViewById(R.id.btnLoginRSAQ2Pdialog).performClick();
		v = rsa(app, R.id.rsa_OK_main);
		assertEquals("PIN accepted.", ((TextView) v.findViewById(R.id.txt_rsaok_dialog_message)).getText().toString());
		v.findViewById(R.id.btnOk2RSAdialog).performClick();
		// After the new PIN is accepted, a tokencode is asked once more before the session starts.
		v = rsa(app, R.id.rsa_Q1_main);
		((EditText) v.findViewById(R.id.rsaq1_edittext)).setText("123456");
		v.findViewById(R.id.btnLoginRSAQ1dialog).performClick();
		waitForSession(task);
	}

	@Test
	public void expiredPasswordIsChangedBeforeTheSession() throws Exception {
		MainPagerProxy app = AppDriver.signIn("computer 105" + COMPUTER
				+ "login general\nuser clerk\npassword old-pass\npwexpired 1");
		HostLoginTask task = tap(app);
		login(AppDriver.prompt(app, FragmentHostLogin.class).getView(), "clerk", "old-pass", false);
		// The change-password dialog follows the refused old password, and the session is awaited
		// only after the change is submitted.
		View v = AppDriver.prompt(app, DialogFragmentChangePassword.class).getView();
		((EditText) v.findViewById(R.id.inputOldPassword)).setText("old-pass");
		((EditText) v.findViewById(R.id.inputNewPassword)).setText("new-pass");
		((EditText) v.findViewById(R.id.inputConfirmNewPassword)).setText("new-pass");
		v.findViewById(R.id.btnChangePass).performClick();
		waitForSession(task);
	}

	@Test
	public void refusedPasswordShowsTheBadLoginErrorAndAsksAgain() throws Exception {
		MainPagerProxy app = AppDriver.signIn("computer 106" + COMPUTER
				+ "login general\nuser lab\npassword lab-pass");
		tap(app);
		FragmentHostLogin first = AppDriver.prompt(app, FragmentHostLogin.class);
		login(first.getView(), "lab", "wrong", false);
		// Waits for both the error and a login prompt other than first, so the prompt then checked
		// is a new one and not the one already answered.
		AppDriver.waitFor(() -> AppDriver.fragment(app, NotificationError.class) != null
				&& AppDriver.fragment(app, FragmentHostLogin.class) != first);
		View error = AppDriver.fragment(app, NotificationError.class).getView();
		// The error text must be the app's raw message 191.
		assertEquals(Controller.getInstance().getRawMessage(191), ((TextView) error.findViewById(R.id.ErrorDialogText)).getText());
		AppDriver.prompt(app, FragmentHostLogin.class);
	}

	@Test
	public void rememberedLoginLogsInWithoutAsking() throws Exception {
		MainPagerProxy app = AppDriver.signIn("computer 107" + COMPUTER
				+ "login general\nuser kiosk\npassword k-pass");
		HostLoginTask task = tap(app);
		login(AppDriver.prompt(app, FragmentHostLogin.class).getView(), "kiosk", "k-pass", true);
		waitForSession(task);
		HostLoginTask again = tap(app);
		// The null check runs on every poll until the second task finishes, so a login prompt
		// shown at any moment fails the test.
		AppDriver.waitFor(() -> {
			assertNull(AppDriver.fragment(app, FragmentHostLogin.class));
			return again.getStatus() == AsyncTask.Status.FINISHED;
		});
		waitForSession(again);
		// The login remembered from the first session runs without a password held in the task.
		assertEquals("", again.getHostPassword());

		// cleared in the computer's details, the login is asked again
		AppDriver.row(app).findViewById(R.id.detailicon).performClick();
		// The clear button is enabled only while a login is saved, as the asserts before and after
		// the clearing show.
		View clear = AppDriver.prompt(app, FragmentComputerDetails.class).getView().findViewById(R.id.hi_btnClearUserNamePwd);
		assertTrue(clear.isEnabled());
		clear.performClick();
		AppDriver.waitFor(() -> AppDriver.fragment(app, DialogClearHostCredentials.class) != null);
		AppDriver.fragment(app, DialogClearHostCredentials.class).getView().findViewById(R.id.btnClearUserNameAndPwd).performClick();
		assertFalse(clear.isEnabled());
		// A back key down and up closes the details, so the row can be tapped again.
		app.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		app.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		tap(app);
		// With the saved login cleared, the prompt must show again.
		AppDriver.prompt(app, FragmentHostLogin.class);
	}

	@Test
	public void rememberedDomainIsSelectedAgain() throws Exception {
		MainPagerProxy app = AppDriver.signIn("computer 108" + COMPUTER + "savelogin 1\n"
				+ "login windows\nuser admin\npassword b-pass\ndomain CORP Corporate network\ndomain LAB Test lab");
		HostLoginTask task = tap(app);
		View v = AppDriver.prompt(app, FragmentHostLogin.class).getView();
		((Spinner) v.findViewById(R.id.spinner_domain)).setSelection(1);
		// Index 1 is the second domain line, LAB; remember is ticked.
		login(v, "admin", "b-pass", true);
		waitForSession(task);
		assertEquals("LAB", task.getHostDomain());
		// this computer's saved login fills the prompt instead of logging in by itself
		HostLoginTask again = tap(app);
		v = AppDriver.prompt(app, FragmentHostLogin.class).getView();
		// The saved login pre-selects LAB, and logging in without typing anything still sends that
		// domain.
		assertEquals("LAB", ((DomainOption) ((Spinner) v.findViewById(R.id.spinner_domain)).getSelectedItem()).getName());
		v.findViewById(R.id.host_login_button).performClick();
		waitForSession(again);
		assertEquals("LAB", again.getHostDomain());
	}

	/** Types the user name and password, ticks "remember" if asked, and logs in */
	private static void login(View v, String user, String password, boolean remember) {
		((EditText) v.findViewById(R.id.txt_host_username)).setText(user);
		((EditText) v.findViewById(R.id.txt_host_password)).setText(password);
		if (remember) {
			// The remember box must be shown before it is ticked, so a prompt that hides it fails
			// here rather than logging in unsaved.
			assertEquals(View.VISIBLE, v.findViewById(R.id.remember_host_login).getVisibility());
			v.findViewById(R.id.remember_host_login).performClick();
		}
		v.findViewById(R.id.host_login_button).performClick();
	}

	/**
	 * Waits for message 410: the remote-control task started with the login's parameters, and ended
	 * (the account's remote-control host name resolves nowhere)
	 */
	private static void waitForSession(HostLoginTask task) throws Exception {
		// Matching the task id ties the finished remote-control task to this login, not an earlier
		// one such as the first session in rememberedLoginLogsInWithoutAsking.
		AppDriver.waitFor(() -> Controller.getInstance().getRemoteControllerTask() != null
				&& Controller.getInstance().getRemoteControllerTask().taskId == task.getTaskID()
				&& Controller.getInstance().getRemoteControllerTask().getStatus() == AsyncTask.Status.FINISHED);
		// The session must be for the computer this login was for, with MMHOST taken from the
		// account.
		assertEquals(task.getHost().hostId, Controller.getInstance().getRemoteControllerTask().getHostID());
		assertEquals("rc.invalid", task.getRCParams().get("MMHOST"));
	}

	/** The shown FragmentRSA once it shows the given group */
	private static View rsa(MainPagerProxy app, int group) throws Exception {
		AppDriver.waitFor(() -> {
			FragmentRSA f = AppDriver.fragment(app, FragmentRSA.class);
			// Also requires the fragment to be resumed, so a view from a fragment that is not in
			// front is not used.
			return f != null && f.isResumed() && f.getView().findViewById(group).getVisibility() == View.VISIBLE;
		});
		return AppDriver.fragment(app, FragmentRSA.class).getView();
	}

	/** Taps the computer's row in the list; returns the login task that the tap started */
	private static HostLoginTask tap(MainPagerProxy app) throws Exception {
		AppDriver.row(app).performClick();
		// The lookup follows the click at once, without idling, so it returns the task this click
		// started.
		return (HostLoginTask) Controller.getInstance().getConnectionController().findRunningActiveTask(true, null,
				HostLoginTask.class.getName());
	}
}
