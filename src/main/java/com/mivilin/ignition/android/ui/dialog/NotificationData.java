/*
 * Abstract description of one pending notification: a subclass fixes its priority and builds the
 * dialog that shows it. NotificationHandler queues these objects by priority, removes duplicates
 * through equals, and saves them into a Parcel with writeSerializable.
 */
package com.mivilin.ignition.android.ui.dialog;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import com.mivilin.ignition.android.Controller;
import com.mivilin.ignitioneu.android.MainPagerProxy;

import java.io.Serializable;

public abstract class NotificationData implements Serializable, Comparable<NotificationData> {

    private static final long serialVersionUID = 2105939554548376824L;

    private boolean fragmentCreationDisallowed;

    /**
     * Only compareTo reads this; a larger value sorts earlier.
     */
    private final int priority;

    protected NotificationData(final int priority) {
        this.priority = priority;
    }

    abstract NotificationDialog dialogFactory(final Context context, final Handler handler);

    /**
     * Allows a NotificationData subclass to return a system level notification, rather than a NotificationDialog
     */
    public Notification notificationFactory() {
        // A null result sends NotificationHandler down the dialog path, so only a subclass that
        // overrides this method skips the dialog queue.
        return null;
    }

    /**
     * NotificationHandler passes this id to NotificationManager.notify along with
     * notificationFactory's result.
     */
    public int notificationId() {
        return 0;
    }

    protected PendingIntent notificationIntent() {
        final Intent intent = new Intent(Controller.getInstance().getContext(), MainPagerProxy.class);
        return PendingIntent.getActivity(Controller.getInstance().getContext(), 0, intent,
                0);
    }

    public boolean isFragmentCreationDisallowed() {
        return fragmentCreationDisallowed;
    }

    public void setFragmentCreationDisallowed(final boolean fragmentCreationDisallowed) {
        this.fragmentCreationDisallowed = fragmentCreationDisallowed;
    }

    /**
     * Reverses numeric order, because a PriorityQueue's head is its smallest element and the
     * highest priority must come out first. Priority 5 against 3 gives -1, so 5 is polled before
     * 3; equal priorities give 0.
     */
    @Override
    public int compareTo(final NotificationData rhs) {
        int ret;

        if (priority < rhs.priority) {
            ret = 1;
        } else if (priority > rhs.priority) {
            ret = -1;
        } else {
            ret = 0;
        }

        return ret;
    }
}
