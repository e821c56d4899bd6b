/*
 * Stand-in for the web service's sign-in page. On a device the WebView shows that page and the user
 * types an e-mail and a password into it; Robolectric's WebView loads no page. This plays the page's
 * part: it checks what the user typed against the account of the native stand-in's data file (the
 * file named by the system property ignition.stub.data) and finishes on the redirect URL that the
 * app watches for, <sign-in page>/done, carrying the account's session id and e-mail (and autologin=1 when
 * the page's "remember me" is ticked) for good credentials and an error ticket otherwise. The page that
 * finished loading is handed to the WebView's own client, after the WebView has moved to it.
 */
package signin;

import android.webkit.WebView;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.net.URLEncoder;
import java.nio.file.Files;

public final class SignInPage {
	private SignInPage() {
	}

	/** Submits the sign-in form of the page that the WebView shows, with "remember me" ticked or not. */
	public static void submit(WebView webView, String email, String password, boolean remember) throws IOException {
		String page = webView.getUrl();
		String accountEmail = null, accountPassword = null, session = null;
		for (String line : Files.readAllLines(new File(System.getProperty("ignition.stub.data")).toPath())) {
			String[] kv = line.trim().split("\\s+", 2);
			if (kv.length < 2)
				continue;
			if (kv[0].equals("email") && accountEmail == null)
				accountEmail = kv[1];
			else if (kv[0].equals("password") && accountPassword == null)
				accountPassword = kv[1];
			else if (kv[0].equals("session") && session == null)
				session = kv[1];
			else if (kv[0].equals("computer"))
				break;
		}
		boolean good = email.equalsIgnoreCase(accountEmail) && password.equals(accountPassword) && session != null;
		String done = page.substring(0, page.indexOf('?')) + "/done?" + (good
				? "loginsessionid=" + URLEncoder.encode(session, "UTF-8") + "&email=" + URLEncoder.encode(email, "UTF-8")
						+ (remember ? "&autologin=1" : "")
				: "lmierrorticket=" + URLEncoder.encode("BADLOGIN-" + Long.toHexString(System.nanoTime()), "UTF-8"));
		navigate(webView, page, done);
		webView.getWebViewClient().onPageStarted(webView, page, null);
		webView.getWebViewClient().onPageFinished(webView, done);
	}

	/**
	 * Moves the WebView to the redirect URL, as the form's submission does on a device, so that the sign-in page
	 * stands behind it in the history. Robolectric's WebView records no page that it is told to load, so the page
	 * shown is recorded first; its history is reached through its shadow, which is on the tests' class path.
	 */
	private static void navigate(WebView webView, String page, String done) throws IOException {
		try {
			Object shadow = Class.forName("org.robolectric.shadow.api.Shadow").getMethod("extract", Object.class)
					.invoke(null, webView);
			Method push = shadow.getClass().getMethod("pushEntryToHistory", String.class);
			push.invoke(shadow, page);
			push.invoke(shadow, done);
		} catch (ReflectiveOperationException e) {
			throw new IOException(e);
		}
	}
}
