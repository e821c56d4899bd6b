/*
 * Forwards each received broadcast to a single IdleResponseReceiver and routes any exception it
 * throws to GuardianInterface.handleException.
 */
package com.mivilin.ignitioneu.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.mivilin.ignition.android.guardian.GuardianInterface;
import com.mivilin.ignition.android.ui.dialog.IdleResponseReceiver;

public class IdleResponseReceiverProxy extends BroadcastReceiver {

    /**
     * Created once per proxy instance and reused for every onReceive call on it.
     */
    private IdleResponseReceiver realReceiver = new IdleResponseReceiver();
    
    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            realReceiver.onReceive(context, intent);
        } catch(Exception e) {
            GuardianInterface.handleException(e);
        }
    }
}
