/*
 * Stand-in for the AdMob SDK's install-referrer receiver, which no registry serves.
 * It keeps the last referrer it was handed and sends nothing anywhere.
 */
package com.google.ads;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class InstallReceiver extends BroadcastReceiver {
    /** The last referrer handed to any instance; a stand-in's record in place of a report. */
    public static volatile String lastReferrer;

    @Override
    public void onReceive(Context context, Intent intent) {
        lastReferrer = intent.getStringExtra("referrer");
    }
}
