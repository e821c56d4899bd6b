/*
 * Runs the app start in stages: look up workarounds, determine the app state through the license
 * manager, then start analytics reporting and check the stored state. Each stage hands this object
 * to a manager, and the next public method carries the sequence on.
 */
package com.mivilin.ignition.android.ui;

import com.mivilin.ignition.android.Constants;
import com.mivilin.ignition.android.Controller;
import com.mivilin.ignition.android.net.AnalyticsHandler;
import com.mivilin.ignition.android.ui.dialog.NotificationFatalErrorData;
import com.mivilin.ignition.android.update.LicenseManager;
import com.mivilin.ignition.android.util.FileLogger;

import java.util.Calendar;

public class AppStartSequence implements Runnable {
	
	/**
	 * Shared by all instances; debug lines are written only when FULL_LOG_ENABLED is set.
	 */
	private static FileLogger.Logger logger = FileLogger.getLogger(AppStartSequence.class.getSimpleName());
	
	public void run() {
		if (FileLogger.FULL_LOG_ENABLED) {
			logger.d("Start workaround lookup");
		}
		Controller.getInstance().getWorkaroundMgr().determineWorkarounds(this);
	}

	public void workaroundsDetermined() {
		if (FileLogger.FULL_LOG_ENABLED) {
			logger.d("Workarounds are determined");
		}
		LicenseManager.getInstance().determineAppState(this);
	}

	public void appStateDetermined() {
		if (FileLogger.FULL_LOG_ENABLED) {
			logger.d("App state are determined");
		}
		new Thread(new AnalyticsHandler()).start();
		// start reporting to analytics server
		Controller controller = Controller.getInstance();
		// The stored preference is unboxed to int, so a null value throws NullPointerException
		// here.
		int appState = (Integer) controller.getPreference("AppState");
		boolean isTrialExpired = false;
		boolean isDisabled = false;
		// 2: trial, 1: disabled
		if (appState == 2) {
			// Trial expiry is checked only for state 2; any state other than 1 or 2 leaves both
			// flags false.
			isTrialExpired = controller.isTrialTimeExpired();
		} else if (appState == 1) {
			isDisabled = true;
		}
		if (controller.isFreeVersion()) {
			Calendar c = Calendar.getInstance();
			// Calendar.after returns false unless the argument is a Calendar set earlier than now.
			if (c.after(Constants.EXPIRATION_DATE)) {
				controller
						.showNotification(new NotificationFatalErrorData(
								controller
										.getLocalizationHandler()
										.getRawMessage(157)));
			}
		}
		final boolean firstRun = (Boolean) controller
				.getPreference("FirstRun");
	}
}
