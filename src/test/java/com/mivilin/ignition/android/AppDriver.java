package com.mivilin.ignition.android;

import static org.robolectric.Shadows.shadowOf;

import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import com.mivilin.ignition.android.net.IgnitionLib;
import com.mivilin.ignition.android.preference.Preferences;
import com.mivilin.ignition.android.ui.component.WebView4CLS;
import com.mivilin.ignition.android.ui.fragment.FragmentCLS;
import com.mivilin.ignition.android.ui.fragment.FragmentComputerList;
import com.mivilin.ignitioneu.android.MainPagerProxy;
import com.mivilin.ignitioneu.android.R;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import signin.SignInPage;

/**
 * Drives the app as a user would, for the job tests: the account data of the native stand-in, the
 * start from the launcher activity, waiting for the app's own threads, and signing in.
 */
public final class AppDriver {
	private AppDriver() {
	}

	/** Makes the given text the account data of the native stand-in. */
	public static File account(String data) throws IOException {
		File file = File.createTempFile("account", ".txt");
		file.deleteOnExit();
		Files.write(file.toPath(), data.getBytes("UTF-8"));
		System.setProperty("ignition.stub.data", file.getPath());
		return file;
	}

	private static ActivityController<MainPagerProxy> running;

	/** Starts the app as in a new process: the app's singletons and session values of an earlier start are dropped. */
	public static MainPagerProxy start() throws Exception {
		Controller.clearSingletons();
		Field session = Preferences.class.getDeclaredField("mSessionParameters");
		session.setAccessible(true);
		((Map<?, ?>) session.get(null)).clear();
		// what MainPagerActivity's static initializer does in a new process; here the class is loaded
		System.loadLibrary("ignition");
		IgnitionLib.initialize();
		Controller.getInstance().setLibraryLoadedFlag();
		running = Robolectric.buildActivity(MainPagerProxy.class).setup();
		idle();
		return running.get();
	}

	/** Closes the app as Back on its first page does, then starts it again; the preferences stay. */
	public static MainPagerProxy restart() throws Exception {
		running.get().finish();
		running.pause().stop().destroy();
		idle();
		return start();
	}

	/** Runs the main looper while the app's background threads work, for a short while. */
	public static void idle() throws Exception {
		for (int i = 0; i < 10; i++) {
			ShadowLooper.idleMainLooper();
			Thread.sleep(20);
		}
	}

	/** Runs the main looper until the condition holds; fails after 10 s. */
	public static void idleUntil(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		while (!condition.call()) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out waiting for the app");
			ShadowLooper.idleMainLooper();
			Thread.sleep(20);
		}
	}

	/** Waits while the app's clock runs, as its delayed work needs (the list's reload on focus: 500 ms) */
	public static void waitFor(Callable<Boolean> condition) throws Exception {
		idleUntil(() -> {
			ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
			return condition.call();
		});
	}

	/** The first resumed fragment of the given class, searched through child fragments too. */
	public static <T extends Fragment> T fragment(FragmentActivity activity, Class<T> type) {
		return find(activity.getSupportFragmentManager(), type);
	}

	/** Waits for a fragment of the given class (a prompt, a page) to be resumed, and returns it. */
	public static <T extends Fragment> T prompt(MainPagerProxy app, Class<T> type) throws Exception {
		waitFor(() -> fragment(app, type) != null && fragment(app, type).isResumed());
		return fragment(app, type);
	}

	private static <T extends Fragment> T find(FragmentManager manager, Class<T> type) {
		if (manager.getFragments() == null)
			return null;
		for (Fragment f : manager.getFragments()) {
			if (f == null || !f.isAdded())
				continue;
			if (type.isInstance(f))
				return type.cast(f);
			T child = find(f.getChildFragmentManager(), type);
			if (child != null)
				return child;
		}
		return null;
	}

	/** Types the e-mail and password into the sign-in page and submits it. */
	public static void submitSignIn(MainPagerProxy activity, String email, String password) throws Exception {
		submitSignIn(activity, email, password, false);
	}

	/** The same, with the page's "remember me" ticked or not. */
	public static void submitSignIn(MainPagerProxy activity, String email, String password, boolean remember)
			throws Exception {
		FragmentCLS cls = fragment(activity, FragmentCLS.class);
		WebView4CLS webView = (WebView4CLS) cls.getView().findViewById(R.id.cls_webview);
		SignInPage.submit(webView, email, password, remember);
		idle();
	}

	/** The address of the sign-in page when the page is loaded and shown, else null. */
	public static String signInPage(MainPagerProxy activity) {
		FragmentCLS cls = fragment(activity, FragmentCLS.class);
		View webView = cls == null || cls.getView() == null ? null : cls.getView().findViewById(R.id.cls_webview);
		return webView != null && webView.getVisibility() == View.VISIBLE ? ((WebView4CLS) webView).getUrl() : null;
	}

	/**
	 * Signs in to an account whose list holds the given computer lines (stubs/native/account.txt); the
	 * account's remote-control host name resolves nowhere.
	 */
	public static MainPagerProxy signIn(String computer) throws Exception {
		account("email u@mail.example\npassword pw\nsession S1\nrchost rc.invalid\nprofile 1 0 1 Me\n" + computer + "\n");
		MainPagerProxy app = start();
		submitSignIn(app, "u@mail.example", "pw");
		return app;
	}

	/** Signs in through the sign-in page and waits for the computer list to show its computers. */
	public static FragmentComputerList signIn(MainPagerProxy activity, String email, String password, boolean remember)
			throws Exception {
		submitSignIn(activity, email, password, remember);
		idleUntil(() -> list(activity) != null);
		return list(activity);
	}

	private static FragmentComputerList list(MainPagerProxy activity) {
		FragmentComputerList list = fragment(activity, FragmentComputerList.class);
		return list != null && list.getView().findViewById(R.id.lblhostname) != null ? list : null;
	}

	/** The computer list's rows as shown, top to bottom: group names and computer names. */
	public static List<String> rows(FragmentComputerList list) {
		ViewGroup view = (ViewGroup) list.getView().findViewById(R.id.list_of_computers);
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < view.getChildCount(); i++) {
			TextView group = (TextView) view.getChildAt(i).findViewById(R.id.lbl_host_group_name);
			TextView name = (TextView) view.getChildAt(i).findViewById(R.id.lblhostname);
			rows.add((group != null ? group : name).getText().toString());
		}
		return rows;
	}

	/** The list's (first) computer row, once the list shows it. */
	public static View row(MainPagerProxy app) throws Exception {
		waitFor(() -> app.findViewById(R.id.layoutHLHostInner) != null);
		return app.findViewById(R.id.layoutHLHostInner);
	}

	/** Picks the item of the options menu, which must be shown. */
	public static void menu(MainPagerProxy activity, int itemId) throws Exception {
		activity.invalidateOptionsMenu();
		idle();
		MenuItem item = shadowOf(activity).getOptionsMenu().findItem(itemId);
		if (item == null || !item.isVisible())
			throw new AssertionError("menu item not shown: " + activity.getResources().getResourceEntryName(itemId));
		activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item);
		idle();
	}

	/** The view with the given id in a dialog that is shown, or null. */
	@SuppressWarnings("unchecked")
	public static <T extends View> T dialogView(FragmentActivity activity, int id) {
		for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
			if (f instanceof DialogFragment && ((DialogFragment) f).getDialog() != null
					&& ((DialogFragment) f).getDialog().isShowing()) {
				View v = ((DialogFragment) f).getDialog().findViewById(id);
				if (v != null)
					return (T) v;
			}
		}
		return null;
	}
}
