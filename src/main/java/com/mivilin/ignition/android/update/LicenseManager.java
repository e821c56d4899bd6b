package com.mivilin.ignition.android.update;

import com.mivilin.ignition.android.Constants;
import com.mivilin.ignition.android.Controller;
import com.mivilin.ignition.android.ui.AppStartSequence;

/**
 * Works out the application state (full, disabled or trial) and stores it in the
 * AppState preference. No licence is verified on the device, so a state that was never
 * determined becomes the trial state; a stored state is kept.
 */
public class LicenseManager {
    private static LicenseManager instance;

    private LicenseManager() {
    }

    public static synchronized LicenseManager getInstance() {
        if (instance == null)
            instance = new LicenseManager();
        return instance;
    }

    /**
     * Determines the app state and calls back appStateDetermined() once.
     */
    public void determineAppState(AppStartSequence callback) {
        Controller controller = Controller.getInstance();
        if ((Integer) controller.getPreference(Constants.KEY_APP_STATE) == Constants.APP_STATE_UNDEFINED) {
            controller.setPreference(Constants.KEY_APP_STATE, Constants.APP_STATE_TRIAL_45);
        }
        callback.appStateDetermined();
    }
}
