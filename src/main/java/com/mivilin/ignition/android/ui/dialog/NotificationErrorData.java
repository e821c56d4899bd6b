/*
 * Wraps an error message as a notification at the error priority and builds a NotificationError
 * dialog that carries that text.
 */
package com.mivilin.ignition.android.ui.dialog;

import android.content.Context;
import android.os.Handler;

import com.mivilin.ignition.android.Constants;

public class NotificationErrorData extends NotificationData {

    private static final long serialVersionUID = -7643651286523673971L;

    private String message;

    public NotificationErrorData(final String errorMessage) {
        super(Constants.NOTIF_ERROR_PRIORITY);
        this.message = errorMessage;
    }

    @Override
    public NotificationDialog dialogFactory(final Context context, final Handler handler) {
        return new NotificationError(this, context, handler, message);
    }

    @Override
    public boolean equals(final Object object) {
        // Two error notifications are equal when their messages match, and two null messages count
        // as equal. NotificationHandler therefore keeps only one entry per distinct text.
        return (object instanceof NotificationErrorData && (message != null ? message
                .equals(((NotificationErrorData) object).message)
                : ((NotificationErrorData) object).message == null));
    }

    @Override
    public int hashCode() {
        // Consistent with equals: a null message hashes to 0.
        return message != null ? message.hashCode() : 0;
    }
}
