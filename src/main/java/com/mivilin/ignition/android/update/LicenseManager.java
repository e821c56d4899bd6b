package com.mivilin.ignition.android.update;

import com.mivilin.ignition.android.Constants;
import com.mivilin.ignition.android.Controller;
import com.mivilin.ignition.android.ui.AppStartSequence;
import com.mivilin.ignition.android.util.FileLogger;

/**
 * Works out the application state (full, disabled or trial) and stores it in the
 * AppState preference. No licence is verified on the device, so a state that was never
 * determined becomes the trial state; a stored state is kept.
 */
public class LicenseManager {
	private static FileLogger.Logger logger = FileLogger.getLogger(LicenseManager.class.getSimpleName());

	private static LicenseManager instance;

	private LicenseManager() {
	}

	public static synchronized LicenseManager getInstance() {
		if (instance == null)
			instance = new LicenseManager();
		return instance;
	}

	/**
	 * Determines the app state and calls back appStateDetermined() once, whatever happens.
	 */
	public void determineAppState(AppStartSequence callback) {
		try {
			Controller controller = Controller.getInstance();
			Integer appState = (Integer) controller.getPreference(Constants.KEY_APP_STATE);
			if (appState == null || appState == Constants.APP_STATE_UNDEFINED) {
				controller.setPreference(Constants.KEY_APP_STATE, Constants.APP_STATE_TRIAL_45);
			}
		} catch (RuntimeException e) {
			if (FileLogger.FULL_LOG_ENABLED) {
				logger.e("App state could not be determined", e);
			}
		} finally {
			callback.appStateDetermined();
		}
	}
}
