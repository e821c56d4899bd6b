/*
 * Robolectric tests of sign-in against account data written by AppDriver.account. They cover wrong
 * passwords, remembered logins across AppDriver.restart, the extra-security code page, the
 * settings dialog's delete-login buttons and logging out. Expected error texts are Controller raw
 * messages looked up by id with their placeholders filled in, so they follow the app's message
 * table. The helpers poll with idleUntil until a dialog view or fragment exists, then read or
 * click it. codePage also waits for a new, resumed FragmentExtraSecurity instance, so a refused
 * code shows up as the page being asked again.
 */
package com.mivilin.ignition.android.ui.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.mivilin.ignition.android.AppDriver;
import com.mivilin.ignition.android.Controller;
import com.mivilin.ignitioneu.android.MainPagerProxy;
import com.mivilin.ignitioneu.android.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

/** Signing in to the account (with its extra-security code), the settings dialog's logins, logging out. */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {
	private static final String EMAIL = "a@mail.example";
	/**
	 * The extra-security tests insert a security line right after the session line using replace.
	 * Server is the only computer in profile 2.
	 */
	private static final String ACCOUNT = "email a@mail.example\npassword pw\nattempts 3\nsession S1\n"
			+ "profile 1 0 1 Me\nprofile 2 0 0 Team\n"
			+ "computer 5\ndescription Desk\ngroup 1 Office\nprofile 1\nstate 1\n"
			+ "computer 6\ndescription Laptop\ngroup 2 Home\nprofile 1\nstate 0\n"
			+ "computer 7\ndescription Server\ngroup 2 Home\nprofile 2\nstate 1\n";

	private static String message(int id) {
		// Returns the raw message text from the controller singleton, so callers substitute
		// %ERRORCODE or %s themselves.
		return Controller.getInstance().getRawMessage(id);
	}

	private static String errorShown(MainPagerProxy app) throws Exception {
		// Waits until the error dialog's text view exists, then reads its text; if the dialog
		// never appears, only idleUntil can fail the test.
		AppDriver.idleUntil(() -> AppDriver.dialogView(app, R.id.ErrorDialogText) != null);
		return ((TextView) AppDriver.dialogView(app, R.id.ErrorDialogText)).getText().toString();
	}

	@Test
	public void signInShowsComputerList() throws Exception {
		AppDriver.account(ACCOUNT);
		MainPagerProxy app = AppDriver.start();
		assertNotNull(AppDriver.signInPage(app));
		AppDriver.signIn(app, EMAIL, "pw", false);
		// After AppDriver.signIn returns, no FragmentCLS fragment may remain.
		assertNull(AppDriver.fragment(app, FragmentCLS.class));
	}

	@Test
	public void wrongPasswordShowsThePagesErrorTicket() throws Exception {
		AppDriver.account(ACCOUNT);
		MainPagerProxy app = AppDriver.start();
		AppDriver.submitSignIn(app, EMAIL, "wrong");
		String shown = errorShown(app);
		// Only the start is compared: a leading newline and message 19 with %ERRORCODE replaced by
		// "BADLOGIN-"; whatever follows is not checked. The shown text is passed as the assertion
		// message so that a failure prints it.
		assertTrue(shown, shown.startsWith("\n" + message(19).replace("%ERRORCODE", "BADLOGIN-")));
		assertNull(AppDriver.fragment(app, FragmentComputerList.class));
		// after Close the sign-in page is back, not the no-network alert, and takes the right password
		AppDriver.dialogView(app, R.id.ErrorDialogButton).performClick();
		AppDriver.idle();
		assertNotNull(AppDriver.signInPage(app));
		assertEquals(View.INVISIBLE, app.findViewById(R.id.cls_no_net_alert).getVisibility());
		AppDriver.signIn(app, EMAIL, "pw", false);
	}

	@Test
	public void rememberedLoginSignsInOnTheNextStart() throws Exception {
		AppDriver.account(ACCOUNT);
		AppDriver.signIn(AppDriver.start(), EMAIL, "pw", false);
		// The first sign-in passes false as its last argument, so the restart must show the
		// sign-in page. The second passes true, and the next restart goes straight to the computer
		// list.
		MainPagerProxy next = AppDriver.restart();
		AppDriver.idleUntil(() -> AppDriver.signInPage(next) != null);
		AppDriver.signIn(next, EMAIL, "pw", true);
		MainPagerProxy remembered = AppDriver.restart();
		AppDriver.idleUntil(() -> AppDriver.fragment(remembered, FragmentComputerList.class) != null);
	}

	@Test
	public void changedPasswordStopsTheRememberedLogin() throws Exception {
		File data = AppDriver.account(ACCOUNT);
		AppDriver.signIn(AppDriver.start(), EMAIL, "pw", true);
		// The password in the account file is changed after a remembered sign-in. The automatic
		// sign-in on restart must then show message 116 with 2 for %s, followed by the sign-in
		// page.
		Files.write(data.toPath(), ACCOUNT.replace("password pw", "password new").getBytes("UTF-8"));
		MainPagerProxy next = AppDriver.restart();
		assertEquals(message(116).replace("%s", "2"), errorShown(next));
		AppDriver.idleUntil(() -> AppDriver.signInPage(next) != null);
		assertNull(AppDriver.fragment(next, FragmentComputerList.class));
	}

	private static FragmentExtraSecurity codePage(MainPagerProxy app, FragmentExtraSecurity before) throws Exception {
		// Polls until there is a FragmentExtraSecurity that is not `before` and is resumed; when
		// before is null, any resumed page qualifies. The page is then looked up once more and
		// returned.
		AppDriver.idleUntil(() -> {
			FragmentExtraSecurity f = AppDriver.fragment(app, FragmentExtraSecurity.class);
			return f != null && f != before && f.isResumed();
		});
		return AppDriver.fragment(app, FragmentExtraSecurity.class);
	}

	private static void enterCode(FragmentExtraSecurity page, String code) throws Exception {
		((EditText) page.getView().findViewById(R.id.txt_extra_security_code)).setText(code);
		page.getView().findViewById(R.id.btnOkExtraSecurityDialog).performClick();
		AppDriver.idle();
	}

	@Test
	public void extraSecurityCodeIsAskedAndAWrongOneRefused() throws Exception {
		// The inserted security line carries the code ABCD-1234; the code accepted later is
		// ABCD1234, which is the same code without its hyphen.
		AppDriver.account(ACCOUNT.replace("session S1", "session S1\nsecurity email ABCD-1234"));
		MainPagerProxy app = AppDriver.start();
		AppDriver.submitSignIn(app, EMAIL, "pw");
		FragmentExtraSecurity page = codePage(app, null);
		assertEquals(message(22),
				((TextView) page.getView().findViewById(R.id.txt_extra_security_dialog_message)).getText().toString());
		EditText code = (EditText) page.getView().findViewById(R.id.txt_extra_security_code);
		Button ok = (Button) page.getView().findViewById(R.id.btnOkExtraSecurityDialog);
		code.setText("ABCD123");
		// A seven-character entry leaves OK disabled. ABCD1235 differs from the right code only in
		// its last digit and is refused.
		assertFalse(ok.isEnabled());
		enterCode(page, "ABCD1235");
		// refused: the code is asked again
		page = codePage(app, page);
		assertNull(AppDriver.fragment(app, FragmentComputerList.class));
		// The right code on the page that was asked again leads to the computer list.
		enterCode(page, "ABCD1234");
		AppDriver.idleUntil(() -> AppDriver.fragment(app, FragmentComputerList.class) != null);
	}

	@Test
	public void thirdWrongCodeEndsTheSignInAndAsksForACaptcha() throws Exception {
		AppDriver.account(ACCOUNT.replace("session S1", "session S1\nsecurity email ABCD-1234"));
		MainPagerProxy app = AppDriver.start();
		AppDriver.submitSignIn(app, EMAIL, "pw");
		FragmentExtraSecurity page = null;
		// Each pass waits for a new code page, the first one with before null, and sends the wrong
		// code. After the third refusal the test expects message 193 with "email" for %s, then a
		// sign-in page address containing captcha=1.
		for (int i = 0; i < 3; i++)
			enterCode(page = codePage(app, page), "ABCD1235");
		assertEquals(message(193).replace("%s", "email"), errorShown(app));
		AppDriver.idleUntil(() -> AppDriver.signInPage(app) != null);
		assertTrue(AppDriver.signInPage(app).contains("captcha=1"));
	}

	private static void confirm(MainPagerProxy app, int button, int question) throws Exception {
		// Waits for the settings button and clicks it, waits for the confirm dialog, checks that
		// its text is message `question`, presses OK and idles. The deletion is therefore handled
		// before the caller asserts.
		AppDriver.idleUntil(() -> AppDriver.dialogView(app, button) != null);
		AppDriver.dialogView(app, button).performClick();
		AppDriver.idleUntil(() -> AppDriver.dialogView(app, R.id.confirmDialogMessage) != null);
		assertEquals(message(question),
				((TextView) AppDriver.dialogView(app, R.id.confirmDialogMessage)).getText().toString());
		AppDriver.dialogView(app, R.id.confirmDialogButtonOK).performClick();
		AppDriver.idle();
	}

	@Test
	public void settingsDeletesMyAccountLogin() throws Exception {
		AppDriver.account(ACCOUNT);
		MainPagerProxy app = AppDriver.start();
		AppDriver.signIn(app, EMAIL, "pw", true);
		AppDriver.menu(app, R.id.host_list_menu_item_settings);
		// Message 88 must be the question asked before this login is deleted.
		confirm(app, R.id.btnSettingsDelMiviLinLogin, 88);
		// no sign-in by itself on the next start, and the e-mail is not filled in
		MainPagerProxy next = AppDriver.restart();
		AppDriver.idleUntil(() -> AppDriver.signInPage(next) != null);
		// The next start's sign-in page address must end with an empty email parameter.
		assertTrue(AppDriver.signInPage(next).endsWith("email="));
	}

	@Test
	public void settingsDeletesAllLoginsWithTheComputersSavedLogins() throws Exception {
		AppDriver.account(ACCOUNT);
		MainPagerProxy app = AppDriver.start();
		AppDriver.signIn(app, EMAIL, "pw", true);
		// a computer's saved login, as the computer login stores it
		Controller c = Controller.getInstance();
		c.setPreference("SelectedHost", "5");
		c.setPreference("hostloginname", "admin");
		// Reading the value back before the delete proves it was stored, so the empty string read
		// afterwards shows that the delete cleared it.
		assertEquals("admin", c.getPreference("hostloginname"));
		AppDriver.menu(app, R.id.host_list_menu_item_settings);
		confirm(app, R.id.btnSettingsDelAllLogins, 140);
		// After deleting all logins, both hostloginname and loginpassticket read as empty strings.
		assertEquals("", c.getPreference("hostloginname"));
		assertEquals("", c.getPreference("loginpassticket"));
	}

	@Test
	public void logOutGoesBackToTheSignInPageAndStaysThere() throws Exception {
		AppDriver.account(ACCOUNT);
		MainPagerProxy app = AppDriver.start();
		AppDriver.signIn(app, EMAIL, "pw", true);
		AppDriver.menu(app, R.id.host_list_menu_item_logout);
		AppDriver.idleUntil(() -> AppDriver.signInPage(app) != null);
		assertNull(AppDriver.fragment(app, FragmentComputerList.class));
		// The sign-in used true, yet after logging out the restart must still stop at the sign-in
		// page.
		MainPagerProxy next = AppDriver.restart();
		AppDriver.idleUntil(() -> AppDriver.signInPage(next) != null);
	}
}
