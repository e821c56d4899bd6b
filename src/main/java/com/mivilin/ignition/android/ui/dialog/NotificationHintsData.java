/*
 * Data for the hints notification: it uses the hints priority and builds a NotificationHints
 * dialog.
 */
package com.mivilin.ignition.android.ui.dialog;

import android.content.Context;
import android.os.Handler;

import com.mivilin.ignition.android.Constants;

public class NotificationHintsData extends NotificationData {
    private static final long serialVersionUID = 1014807588850049712L;
    
    public NotificationHintsData() {
        super(Constants.NOTIF_SHOWHINTS_PRIORITY);
    }
    
    @Override
    public NotificationDialog dialogFactory (final Context context, final Handler handler) {
        return new NotificationHints(this, context, handler);
    }
    
    @Override
    public boolean equals(final Object object) {
        // Every instance equals every other, so NotificationHandler never holds more than one
        // hints item; the constant hash keeps hashCode consistent with that.
        return object instanceof NotificationHintsData;
    }
    
    @Override
    public int hashCode() {
        return 0;
    }
}
