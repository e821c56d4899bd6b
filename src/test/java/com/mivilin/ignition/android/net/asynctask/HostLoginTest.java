package com.mivilin.ignition.android.net.asynctask;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.os.AsyncTask;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.mivilin.ignition.android.AppDriver;
import com.mivilin.ignition.android.Controller;
import com.mivilin.ignition.android.preference.DomainOption;
import com.mivilin.ignition.android.ui.dialog.NotificationError;
import com.mivilin.ignition.android.ui.fragment.DialogFragmentChangePassword;
import com.mivilin.ignition.android.ui.fragment.FragmentHostLogin;
import com.mivilin.ignition.android.ui.fragment.FragmentPasscode;
import com.mivilin.ignition.android.ui.fragment.FragmentRSA;
import com.mivilin.ignitioneu.android.MainPagerProxy;
import com.mivilin.ignitioneu.android.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

/**
 * Logging in to a computer from the computer list (HostLoginTask through the native stand-in),
 * with each prompt that the computer's login calls for, up to message 410 that starts remote control.
 */
@RunWith(RobolectricTestRunner.class)
public class HostLoginTest {
	@Test
	public void passwordAndDomainStartRemoteControl() throws Exception {
		MainPagerProxy app = signIn(101,
				"login windows\nuser admin\npassword office-pass\ndomain CORP Corporate network\ndomain LAB Test lab");
		HostLoginTask task = tap(app);
		View v = prompt(app, FragmentHostLogin.class).getView();
		((Spinner) v.findViewById(R.id.spinner_domain)).setSelection(1);
		login(v, "admin", "office-pass", false);
		waitForSession(task);
		assertEquals("LAB", task.getHostDomain());
	}

	@Test
	public void accessCodeStartsRemoteControl() throws Exception {
		MainPagerProxy app = signIn(102, "login code\naccesscode 4711");
		HostLoginTask task = tap(app);
		View v = prompt(app, FragmentHostLogin.class).getView();
		((EditText) v.findViewById(R.id.txt_host_accesscode)).setText("4711");
		v.findViewById(R.id.host_login_access_button).performClick();
		waitForSession(task);
	}

	@Test
	public void passcodeLettersAreAskedAfterThePassword() throws Exception {
		MainPagerProxy app = signIn(103, "login passcode\nuser studio\npassword s-pass\npasscode ABCDEF");
		HostLoginTask task = tap(app);
		login(prompt(app, FragmentHostLogin.class).getView(), "studio", "s-pass", false);
		View v = prompt(app, FragmentPasscode.class).getView();
		// the stand-in asks the letters at every second place: mask *-*-*-
		assertEquals(View.GONE, v.findViewById(R.id.passletter_7).getVisibility());
		assertFalse(v.findViewById(R.id.passletter_2).isEnabled());
		((EditText) v.findViewById(R.id.passcodeRelayer)).append("ACE");
		v.findViewById(R.id.btnOkPasscode).performClick();
		waitForSession(task);
	}

	@Test
	public void securIdAsksANewPinAndTheNextTokencode() throws Exception {
		MainPagerProxy app = signIn(104, "login general\nuser ops\npassword ops-pass\nsecurid jdoe - 123456");
		HostLoginTask task = tap(app);
		login(prompt(app, FragmentHostLogin.class).getView(), "ops", "ops-pass", false);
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
		v = rsa(app, R.id.rsa_Q1_main);
		((EditText) v.findViewById(R.id.rsaq1_edittext)).setText("123456");
		v.findViewById(R.id.btnLoginRSAQ1dialog).performClick();
		waitForSession(task);
	}

	@Test
	public void expiredPasswordIsChangedBeforeTheSession() throws Exception {
		MainPagerProxy app = signIn(105, "login general\nuser clerk\npassword old-pass\npwexpired 1");
		HostLoginTask task = tap(app);
		login(prompt(app, FragmentHostLogin.class).getView(), "clerk", "old-pass", false);
		View v = prompt(app, DialogFragmentChangePassword.class).getView();
		((EditText) v.findViewById(R.id.inputOldPassword)).setText("old-pass");
		((EditText) v.findViewById(R.id.inputNewPassword)).setText("new-pass");
		((EditText) v.findViewById(R.id.inputConfirmNewPassword)).setText("new-pass");
		v.findViewById(R.id.btnChangePass).performClick();
		waitForSession(task);
	}

	@Test
	public void refusedPasswordShowsTheBadLoginErrorAndAsksAgain() throws Exception {
		MainPagerProxy app = signIn(106, "login general\nuser lab\npassword lab-pass");
		tap(app);
		FragmentHostLogin first = prompt(app, FragmentHostLogin.class);
		login(first.getView(), "lab", "wrong", false);
		waitFor(() -> AppDriver.fragment(app, NotificationError.class) != null
				&& AppDriver.fragment(app, FragmentHostLogin.class) != first);
		View error = AppDriver.fragment(app, NotificationError.class).getView();
		assertEquals(Controller.getInstance().getRawMessage(191), ((TextView) error.findViewById(R.id.ErrorDialogText)).getText());
		prompt(app, FragmentHostLogin.class);
	}

	@Test
	public void rememberedLoginLogsInWithoutAsking() throws Exception {
		MainPagerProxy app = signIn(107, "login general\nuser kiosk\npassword k-pass");
		HostLoginTask task = tap(app);
		login(prompt(app, FragmentHostLogin.class).getView(), "kiosk", "k-pass", true);
		waitForSession(task);
		HostLoginTask again = tap(app);
		waitFor(() -> {
			assertNull(AppDriver.fragment(app, FragmentHostLogin.class));
			return again.getStatus() == AsyncTask.Status.FINISHED;
		});
		waitForSession(again);
		assertEquals("", again.getHostPassword());
	}

	@Test
	public void rememberedDomainIsSelectedAgain() throws Exception {
		MainPagerProxy app = signIn(108, "savelogin 1\n"
				+ "login windows\nuser admin\npassword b-pass\ndomain CORP Corporate network\ndomain LAB Test lab");
		HostLoginTask task = tap(app);
		View v = prompt(app, FragmentHostLogin.class).getView();
		((Spinner) v.findViewById(R.id.spinner_domain)).setSelection(1);
		login(v, "admin", "b-pass", true);
		waitForSession(task);
		// this computer's saved login fills the prompt instead of logging in by itself
		HostLoginTask again = tap(app);
		v = prompt(app, FragmentHostLogin.class).getView();
		assertEquals("LAB", ((DomainOption) ((Spinner) v.findViewById(R.id.spinner_domain)).getSelectedItem()).getName());
		v.findViewById(R.id.host_login_button).performClick();
		waitForSession(again);
	}

	/** Types the user name and password, ticks "remember" if asked, and logs in */
	private static void login(View v, String user, String password, boolean remember) {
		((EditText) v.findViewById(R.id.txt_host_username)).setText(user);
		((EditText) v.findViewById(R.id.txt_host_password)).setText(password);
		if (remember) {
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
		waitFor(() -> Controller.getInstance().getRemoteControllerTask() != null
				&& Controller.getInstance().getRemoteControllerTask().taskId == task.getTaskID()
				&& Controller.getInstance().getRemoteControllerTask().getStatus() == AsyncTask.Status.FINISHED);
		assertEquals(task.getHost().hostId, Controller.getInstance().getRemoteControllerTask().getHostID());
		assertEquals("rc.invalid", task.getRCParams().get("MMHOST"));
	}

	/** The shown FragmentRSA once it shows the given group */
	private static View rsa(MainPagerProxy app, int group) throws Exception {
		waitFor(() -> {
			FragmentRSA f = AppDriver.fragment(app, FragmentRSA.class);
			return f != null && f.isResumed() && f.getView().findViewById(group).getVisibility() == View.VISIBLE;
		});
		return AppDriver.fragment(app, FragmentRSA.class).getView();
	}

	private static <T extends Fragment> T prompt(MainPagerProxy app, Class<T> type) throws Exception {
		waitFor(() -> AppDriver.fragment(app, type) != null && AppDriver.fragment(app, type).isResumed());
		return AppDriver.fragment(app, type);
	}

	/** Taps the computer's row in the list; returns the login task that the tap started */
	private static HostLoginTask tap(MainPagerProxy app) throws Exception {
		waitFor(() -> app.findViewById(R.id.layoutHLHostInner) != null);
		app.findViewById(R.id.layoutHLHostInner).performClick();
		return (HostLoginTask) Controller.getInstance().getConnectionController().findRunningActiveTask(true, null,
				HostLoginTask.class.getName());
	}

	/** Signs in to an account whose list holds one computer with the given login lines (stubs/native/account.txt) */
	private static MainPagerProxy signIn(long id, String login) throws Exception {
		AppDriver.account("email u@mail.example\npassword pw\nsession S1\nrchost rc.invalid\nprofile 1 0 1 Me\n"
				+ "computer " + id + "\ngroup 1 Office\nprofile 1\n" + login + "\n");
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
