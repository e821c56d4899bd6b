/*
 * Handles the user's answer to an idle-timeout notification. onReceive reads the intent action and
 * the computer ID extra, then looks up that computer's RemoteScreenController. It either sends an
 * idle postpone or applies the controller's exit mode. In every case it then clears the idle
 * notification from the controller and from the system NotificationManager.
 */
package com.mivilin.ignition.android.ui.dialog;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.mivilin.ignition.android.Constants;
import com.mivilin.ignition.android.rc.net.Sender;
import com.mivilin.ignition.android.rc.ui.RemoteScreenController;
import com.mivilin.ignition.android.util.FileLogger;
import com.mivilin.ignitioneu.android.R;

public class IdleResponseReceiver {

    /** intent action value */
    static final String INTENT_DISCONNECT = "com.mivilin.ignition.android.DISCONNECT";

    /** intent action value */
    static final String INTENT_DONTDISCONNECT = "com.mivilin.ignition.android.DONTDISCONNECT";

    /** intent extra name for computerID */
    static final String KEY_COMPUTERID = "aaa";

    private static final FileLogger.Logger logger = FileLogger.getLogger("IdleResponseReceiver");

    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (FileLogger.FULL_LOG_ENABLED)
            logger.r("IDLE RESPONSE RECEIVED: " + action);

        // If the computer ID extra is missing, it defaults to 0, and that value is still used to
        // look up the controller.
        long computerID = intent.getLongExtra(KEY_COMPUTERID, 0);
        RemoteScreenController screenController = RemoteScreenController
                .getInstance(computerID);

        // An action that matches neither constant skips both branches but still removes the
        // notifications below.
        if (action.equals(INTENT_DONTDISCONNECT)) {
            Sender.sendIdlePostpone();
            if (FileLogger.FULL_LOG_ENABLED)
                logger.r("POSTPONE SENT");
        } else if (action.equals(INTENT_DISCONNECT)) {
            screenController.applyExitMode();
        }

        // remove the idle notification of the controller
        screenController.removeNotification(Constants.NOTIF_IDLEIMMINENT_ID);

        // remove the NotificationManager entry
        NotificationManager mgr = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // NotificationManager.cancel removes only a notification posted under this same ID, here
        // the layout resource ID.
        mgr.cancel(R.layout.notification_idleimminent);
    }
}
