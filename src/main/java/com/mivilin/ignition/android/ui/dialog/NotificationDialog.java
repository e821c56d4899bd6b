/*
 * Base dialog shown for a queued NotificationData. It keeps the Handler and a message id that
 * NotificationHandler.removeNotification matches to close one kind of dialog, and sends volume
 * keys to the music stream while shown.
 */
package com.mivilin.ignition.android.ui.dialog;

import android.content.Context;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;

public abstract class NotificationDialog extends BaseDialog {
    private Handler handler;

    private int messageID;

    /**
     * Empty constructor for recreation. The handler and message id stay unset (id 0) until the
     * setters are called.
     */
    public NotificationDialog() {
    }

    protected NotificationDialog(final NotificationData notificationData, final Context context,
            final Handler handler, final int messageID) {
        super(notificationData);

        this.handler = handler;
        this.messageID = messageID;
    }

    protected NotificationDialog(final NotificationData notificationData, final Context context,
            final Handler handler) {
        // Defaults the id to Integer.MAX_VALUE; subclasses pass their own distinct ids instead.
        this(notificationData, context, handler, Integer.MAX_VALUE);
    }

    public void setMessageID(final int messageID) {
        this.messageID = messageID;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
    }

    public int messageID() {
        return messageID;
    }

    protected Handler getHandler() {
        return handler;
    }

    public boolean onSearchRequested() {
        return false;
    }

    public void setHandler(final Handler handler) {
        this.handler = handler;
    }
}
