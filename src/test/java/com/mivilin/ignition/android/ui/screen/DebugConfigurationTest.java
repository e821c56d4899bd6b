/*
 * Robolectric tests of the diagnostics screen and the feedback menu. The first test taps home
 * eight times to turn full logging on, opens DebugConfigurationProxy from the recorded intent and
 * clicks preferences through click. It checks their effect on Controller's preferences and
 * workaround manager, then passes the screen's result back to the main activity and expects
 * sign-in at the new server. The second test starts with logging off and checks that feedback
 * changes from a mailto view to a send with the log file once four taps have turned logging on.
 * FileLogger's static flags are read and written directly by both tests.
 */
package com.mivilin.ignition.android.ui.screen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.mivilin.ignition.android.AppDriver;
import com.mivilin.ignition.android.Controller;
import com.mivilin.ignition.android.util.FileLogger;
import com.mivilin.ignitioneu.android.DebugConfigurationProxy;
import com.mivilin.ignitioneu.android.MainPagerProxy;
import com.mivilin.ignitioneu.android.R;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

/** The diagnostics screen, reached by the logo taps, and feedback. */
@RunWith(RobolectricTestRunner.class)
public class DebugConfigurationTest {

	/** The log goes to external storage, mounted as on a device before the app's first class loads. */
	@BeforeClass
	public static void mountExternalStorage() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	@Test
	public void logoTapsOpenDiagnosticsWhosePreferencesTakeEffect() throws Exception {
		AppDriver.account("email a@mail.example\npassword pw\n");
		MainPagerProxy main = AppDriver.start();
		// Consumes the tutorial intent recorded at start, so the next getNextStartedActivity call
		// returns the diagnostics request.
		shadowOf(main).getNextStartedActivity(); // the tutorial
		for (int i = 0; i < 8; i++)
			shadowOf(main).clickMenuItem(android.R.id.home);
		AppDriver.idle();
		assertTrue(FileLogger.FULL_LOG_ENABLED);
		AppDriver.menu(main, R.id.host_list_menu_item_debugconf);
		Intent request = shadowOf(main).getNextStartedActivity();
		// The main activity is told it lost focus while the diagnostics activity is built, and
		// regains focus at the end after the result is delivered.
		main.onWindowFocusChanged(false);
		PreferenceActivity debug = Robolectric.buildActivity(DebugConfigurationProxy.class, request).setup().get();
		AppDriver.idle();
		Controller c = Controller.getInstance();

		// workarounds and the debug log; Reset restores the defaults without forcing them
		click(debug, "DebugLogEnabled");
		click(debug, "novbo");
		// Checking the box stores Boolean true. Clicking novbo forces that workaround on.
		assertEquals(true, c.getPreference("DebugLogEnabled"));
		assertTrue(c.getWorkaroundMgr().isForced("novbo"));
		assertEquals(true, c.getWorkaroundMgr().getWorkaround("novbo"));
		// Reset sets the stored flag back to false and the workaround is no longer forced. The
		// checkbox on screen is unchecked as well.
		click(debug, "reset_config");
		assertEquals(false, c.getPreference("DebugLogEnabled"));
		assertFalse(c.getWorkaroundMgr().isForced("novbo"));
		assertFalse(((CheckBoxPreference) debug.findPreference("DebugLogEnabled")).isChecked());

		// the e-mail chooser with the log attached
		click(debug, "send_logs");
		// The started intent wraps the mail intent in EXTRA_INTENT, and its stream must be a file
		// URI pointing to FileLogger's file.
		Intent mail = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertEquals("file://" + FileLogger.getFileName(), mail.getParcelableExtra(Intent.EXTRA_STREAM).toString());

		// A known deviceid is written first, so the empty value read after the dialog's positive
		// button shows that wipe_device_info cleared it.
		c.setPreference("deviceid", "D1");
		click(debug, "wipe_device_info");
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppDriver.idle();
		assertEquals("", c.getPreference("deviceid"));

		// a new server sends the app back to sign-in there
		EditTextPreference url = (EditTextPreference) click(debug, "DebugCLSConnectionURL");
		url.getEditText().setText("signin.example");
		((AlertDialog) url.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppDriver.idle();
		debug.finish();
		// Passes the result code and intent that the finished diagnostics activity set to main
		// directly, since Robolectric builds the two activities separately.
		shadowOf(main).receiveResult(request, shadowOf(debug).getResultCode(), shadowOf(debug).getResultIntent());
		AppDriver.idle();
		main.onWindowFocusChanged(true);
		// String.valueOf turns a missing sign-in page into "null", so polling continues instead of
		// throwing.
		AppDriver.idleUntil(() -> String.valueOf(AppDriver.signInPage(main)).startsWith("https://signin.example/"));
	}

	@Test
	public void feedbackAttachesTheLogWhenLoggingIsOn() throws Exception {
		FileLogger.LOG_ENABLED = FileLogger.FULL_LOG_ENABLED = false; // as in a new process
		AppDriver.account("email a@mail.example\npassword pw\nsession S1\nprofile 1 0 1 Me\n"
				+ "computer 5\nname DESK\ngroup 1 Office\nprofile 1\n");
		MainPagerProxy main = AppDriver.start();
		shadowOf(main).getNextStartedActivity(); // the tutorial
		AppDriver.signIn(main, "a@mail.example", "pw", false);
		AppDriver.menu(main, R.id.host_list_menu_item_feedback);
		Intent mail = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_VIEW, mail.getAction());
		// With logging off, feedback is a mailto ACTION_VIEW carrying the address and subject in
		// its data, with no attachment.
		assertTrue(mail.getDataString(), mail.getDataString().startsWith("mailto:feedback@mail.example?subject="));

		for (int i = 0; i < 4; i++)
			shadowOf(main).clickMenuItem(android.R.id.home);
		assertTrue(FileLogger.LOG_ENABLED);
		// the user leaves the app and comes back, which the log records
		InstrumentationRegistry.getInstrumentation().callActivityOnPause(main);
		InstrumentationRegistry.getInstrumentation().callActivityOnResume(main);
		AppDriver.menu(main, R.id.host_list_menu_item_feedback);
		mail = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		// Now that logging is on, feedback becomes ACTION_SEND with the log file attached.
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertEquals("file://" + FileLogger.getFileName(), mail.getParcelableExtra(Intent.EXTRA_STREAM).toString());
	}

	/**
	 * Walks the activity's list adapter and clicks the first item that is a Preference with this
	 * key, skipping any other items. It idles so that the click's dialog or effect completes, then
	 * returns the preference, so a caller can cast it, as with the URL's EditTextPreference. An
	 * unknown key throws an AssertionError naming the key.
	 */
	private static Preference click(PreferenceActivity a, String key) throws Exception {
		ListView list = a.getListView();
		ListAdapter adapter = list.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			Object item = adapter.getItem(i);
			if (item instanceof Preference && key.equals(((Preference) item).getKey())) {
				list.performItemClick(null, i, adapter.getItemId(i));
				AppDriver.idle();
				return (Preference) item;
			}
		}
		throw new AssertionError(key);
	}
}
