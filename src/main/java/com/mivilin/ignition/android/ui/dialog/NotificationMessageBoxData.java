/*
 * Carries the text, button ids and labels of a server message box and builds the matching
 * NotificationMessageBox dialog from them.
 */
package com.mivilin.ignition.android.ui.dialog;

import android.content.Context;
import android.os.Handler;

import com.mivilin.ignition.android.Constants;

public class NotificationMessageBoxData extends NotificationData
{
    private static final long  serialVersionUID = 8080812354176972567L;

    private String  message;
    private int[]   buttonIDs;
    private String[] buttonLabels;
    private int messageID;

    public NotificationMessageBoxData(int messageID, String message, int[] ids, String[] labels)
    {
        // Priority rises with the button count: two buttons give NOTIF_MESSAGEBOX_PRIORITY + 2.
        super(ids.length + Constants.NOTIF_MESSAGEBOX_PRIORITY);
        this.message = message;
        buttonIDs = ids;
        buttonLabels = labels;
        this.messageID = messageID;
    }

    @Override
    public NotificationDialog dialogFactory(Context context, Handler handler)
    {
        return new NotificationMessageBox(this, context, handler, messageID, message, buttonIDs, buttonLabels);
    }

    @Override
    public boolean equals(Object rhs)
    {
        // Equality depends only on the message text, so an instance with a null message equals no
        // instance, itself included.
        return (rhs instanceof NotificationMessageBoxData) && (message!=null ? message.equals(((NotificationMessageBoxData) rhs).message) : false);
    }

    @Override
    public int hashCode()
    {
        return message != null ? message.hashCode() : 0;
    }
}
