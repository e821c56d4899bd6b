/*
 * Reports a one-time install event to Google Analytics from a background Runnable, after a startup
 * delay. Each loop pass reads the "AnalyticsInstallReported" preference through the Controller
 * singleton. When the device is online, the pass opens a tracker session if none is open yet and
 * sends the event. The preference is set only when the dispatch succeeds, so a failed send is
 * retried on the next pass. The session is stopped once the loop ends.
 */
package com.mivilin.ignition.android.net;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;
import com.mivilin.ignition.android.Controller;
import com.mivilin.ignition.android.util.FileLogger;

/**
 * run() sleeps on the calling thread: 5 s at the start, plus 60 s at the end of each loop pass
 * that gets past the Controller check, so it belongs on a background thread.
 */
public class AnalyticsHandler implements Runnable {
    private static final FileLogger.Logger logger = FileLogger.getLogger(AnalyticsHandler.class.getSimpleName());

    private static final String UAID = "UA-00000000-0";
    private static final String INSTALLED_CATEGORY = "";
    private static final String INSTALLED_ACTION = "IgnitionAndroidInstalled";
    private static final int VALUE = 1;
    /**
     * Delays in milliseconds: the startup wait, the pause after an online pass (taken twice) and
     * the wait between passes.
     */
    private static final long INIT_INTERVAL = 5000;
    private static final int SEND_GAP = 1000;
    private static final int RETRY_INTERVAL = 60000;

    @Override
    public void run() {
        try { // wait a bit
            Thread.sleep(AnalyticsHandler.INIT_INTERVAL);
        } catch (InterruptedException e) {
            // can be safely ignored
        }
        GoogleAnalyticsTracker analyticsTracker = null;
        boolean needReportSend = true;
        // retry while the install event could not be dispatched
        while (needReportSend) {
            // Cleared first, so the loop ends unless an online pass tries to send and the dispatch
            // fails. When offline the flag stays false and the loop exits after the retry sleep.
            needReportSend = false;
            // Without a package name or preferences nothing can be read or stored, so the loop
            // stops at once and skips the retry sleep.
            if (Controller.getInstance().getPackageName() == null || Controller.getInstance().getPreferences() == null) {
                break;
            }
            Boolean installReported = (Boolean) Controller.getInstance().getPreference("AnalyticsInstallReported");
            // only report while online
            if (NetUtil.checkNetworkConnection(Controller.getInstance().getApplicationContext())) {
                // The session is started at most once per run and reused on later passes.
                if (analyticsTracker == null) {
                    analyticsTracker = GoogleAnalyticsTracker.getInstance();
                    analyticsTracker.startNewSession(AnalyticsHandler.UAID, Controller.getInstance().getApplicationContext());
                }

                if (!installReported) {
                    needReportSend = true;
                    analyticsTracker.trackEvent(AnalyticsHandler.INSTALLED_CATEGORY, AnalyticsHandler.INSTALLED_ACTION,
                            Controller.getInstance().getVersionLabel(), AnalyticsHandler.VALUE);
                    // Marking the preference only after a successful dispatch keeps the event
                    // pending for the next pass when sending fails.
                    if (analyticsTracker.dispatch()) {
                        Controller.getInstance().setPreference("AnalyticsInstallReported", true);
                        if (FileLogger.FULL_LOG_ENABLED) {
                            logger.r("Google Analytics: IgnitionAndroidInstalled reported");
                        }
                        needReportSend = false;
                    }
                }
                // The two SEND_GAP sleeps add a 2 s pause after each online pass, before the 60 s
                // retry wait.
                try {
                    Thread.sleep(AnalyticsHandler.SEND_GAP);
                } catch (InterruptedException e) {
                    // can be safely ignored
                }
                try {
                    Thread.sleep(AnalyticsHandler.SEND_GAP);
                } catch (InterruptedException e) {
                    // can be safely ignored
                }
            }
            try {
                Thread.sleep(AnalyticsHandler.RETRY_INTERVAL);
            } catch (InterruptedException e) {
                // can be safely ignored
            }
        }
        // The tracker is still null when no online pass happened, so there is no session to stop.
        if (analyticsTracker != null) { // stop
            analyticsTracker.stopSession();
        }
    }

}
