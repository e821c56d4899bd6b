/*
 * Wraps a fatal error message at the fatal-error priority and builds a NotificationFatalError,
 * which finishes the activity when it closes.
 */
package com.mivilin.ignition.android.ui.dialog;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;

import com.mivilin.ignition.android.Constants;

public class NotificationFatalErrorData extends NotificationData {
    private static final long serialVersionUID = 3161233692500914895L;

    private String message;

    public NotificationFatalErrorData(final String errorMessage) {
        super(Constants.NOTIF_FATALERROR_PRIORITY);
        this.message = errorMessage;
    }

    @Override
    public NotificationDialog dialogFactory(final Context context, final Handler handler) {
        // The context is cast to Activity, so a caller must pass an Activity or this throws
        // ClassCastException; NotificationHandler passes its FragmentActivity.
        return new NotificationFatalError(this, context, handler, (Activity) context, message);
    }

    @Override
    public boolean equals(final Object object) {
        // Same message-based equality as the non-fatal variant, so an identical fatal text is not
        // queued twice.
        return (object instanceof NotificationFatalErrorData && (message != null ? message
                .equals(((NotificationFatalErrorData) object).message)
                : ((NotificationFatalErrorData) object).message == null));
    }

    @Override
    public int hashCode() {
        return message != null ? message.hashCode() : 0;
    }
}
