package com.mivilin.ignition.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.content.Intent;

import com.google.ads.InstallReceiver;
import com.google.android.apps.analytics.AnalyticsReceiver;
import com.mivilin.ignition.android.net.AnalyticsHandler;
import com.mivilin.ignition.android.ui.dialog.NotificationFatalError;
import com.mivilin.ignitioneu.android.MainPagerProxy;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The start sequence (workarounds, app state, analytics) and the install-referrer receiver. */
@RunWith(RobolectricTestRunner.class)
public class StartSequenceTest {

	@Test
	public void startStoresTrialStateAndReportsTheInstall() throws Exception {
		AppDriver.account("email a@mail.example\npassword pw\n");
		MainPagerProxy main = AppDriver.start();
		Controller c = Controller.getInstance();
		assertEquals(2, c.getPreference("AppState"));
		// the EU package is no free version: no expiry dialog
		assertNull(AppDriver.fragment(main, NotificationFatalError.class));
		// AnalyticsHandler waits 5 s before its first attempt; an interrupt only shortens the wait
		for (Thread t : Thread.getAllStackTraces().keySet())
			for (StackTraceElement e : t.getStackTrace())
				if (e.getClassName().equals(AnalyticsHandler.class.getName()))
					t.interrupt();
		AppDriver.idleUntil(() -> (Boolean) c.getPreference("AnalyticsInstallReported"));
	}

	@Test
	public void installReferrerIsDecodedAndHandedOn() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		app.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").setPackage(app.getPackageName())
				.putExtra("referrer", "utm_source%3Dshop%26utm_medium%3Dcpc"));
		AppDriver.idle();
		// the EU package goes to the ads SDK's receiver only
		assertEquals("utm_source=shop&utm_medium=cpc", InstallReceiver.lastReferrer);
		assertNull(AnalyticsReceiver.lastReferrer);
		// an install without a referrer is handed on with the fallback
		app.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").setPackage(app.getPackageName()));
		AppDriver.idle();
		assertEquals("exception", InstallReceiver.lastReferrer);
	}
}
