/*
 * Holds the computer id and second count for an idle-imminent warning and builds either the in-app
 * countdown dialog or a system notification from them. The notification uses a custom RemoteViews
 * layout whose two buttons fire broadcast intents carrying the computer id. Below Honeycomb no
 * notification is built and null is returned. All instances compare equal to each other.
 */
package com.mivilin.ignition.android.ui.dialog;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.widget.RemoteViews;

import com.mivilin.ignition.android.Constants;
import com.mivilin.ignition.android.Controller;
import com.mivilin.ignition.messages.Messages;
import com.mivilin.ignitioneu.android.R;

public class NotificationIdleImminentData extends NotificationData
{
    private static final long serialVersionUID = 7699224243383654534L;

    /**
     * Passed to the dialog to pick its RemoteScreenController and put into both broadcast intents.
     */
    private long                     computerId = 0;
    /**
     * Taken as an int by the constructor and widened to long for the dialog.
     */
    private long                     secondsLeft = 0;

    public NotificationIdleImminentData(long computerId, int secondsLeft)
    {
        super(Constants.NOTIF_IDLEIMMINENT_PRIORITY);
        this.computerId = computerId;
        this.secondsLeft = secondsLeft;
    }

    @Override
    public NotificationDialog dialogFactory(Context context, Handler handler)
    {
        return new NotificationIdleImminent(this, context, handler, computerId, secondsLeft);
    }

    private PendingIntent makePendingIntent(String intentString)
    {
        Intent i = new Intent(intentString);
        i.putExtra("aaa", computerId);
        // Both intents use request code 0 and FLAG_UPDATE_CURRENT. Their actions differ, so getBroadcast keeps
        // them as separate PendingIntents. The "aaa" extra carries the computer id.
        return PendingIntent.getBroadcast(Controller.getInstance().getContext(), 0, i, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    private PendingIntent notificationDontDisconnectIntent()
    {
        return makePendingIntent("com.mivilin.ignition.android.DONTDISCONNECT");
    }

    private PendingIntent notificationDisconnectIntent()
    {
        return makePendingIntent("com.mivilin.ignition.android.DISCONNECT");
    }

    @Override
    public Notification notificationFactory()
    {
        Notification notif = null;
        if (Controller.getInstance().getAndroidVersion() >= android.os.Build.VERSION_CODES.HONEYCOMB)
        {
            notif = new Notification();
            RemoteViews contentView = new RemoteViews(Controller.getInstance().getContext().getPackageName(), R.layout.notification_idleimminent);
            contentView.setTextViewText(R.id.message, Controller.getInstance().getTextByMsgID(Messages.LMSG_IDLEIMINENT_DISCONNECT_SHORT));
            contentView.setTextViewText(R.id.disconnect, Controller.getInstance().getTextByMsgID(Messages.LMSG_YES));
            contentView.setTextViewText(R.id.dontdisconnect, Controller.getInstance().getTextByMsgID(Messages.LMSG_NO));
            notif.contentView = contentView;
            notif.icon = R.drawable.icon;

            // set the ticker view via reflection; failures are ignored
            try
            {
                java.lang.reflect.Field field = Notification.class.getField("tickerView");
                field.set(notif, contentView);
            }
            catch (Exception e)
            {
            }

            // The Yes button broadcasts the DISCONNECT action and the No button broadcasts
            // DONTDISCONNECT, matching the labels set above.
            contentView.setOnClickPendingIntent(R.id.disconnect, notificationDisconnectIntent());
            contentView.setOnClickPendingIntent(R.id.dontdisconnect, notificationDontDisconnectIntent());
        }
        return notif;
    }

    @Override
    public int notificationId()
    {
        // The id is the layout resource id, a fixed value shared by every instance of this class.
        return R.layout.notification_idleimminent;
    }

    @Override
    public boolean equals(Object rhs)
    {
        // Computer id and seconds are ignored, so any two instances are equal. The constant
        // hashCode below keeps that consistent with equals.
        return (rhs instanceof NotificationIdleImminentData);
    }

    @Override
    public int hashCode()
    {
        return 0;
    }
}
