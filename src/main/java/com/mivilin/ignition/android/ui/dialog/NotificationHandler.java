/*
 * Shows notification dialogs one at a time from a priority queue. addNotification drops duplicates
 * by data equality and posts items that supply a system Notification straight to
 * NotificationManager. Other items go into the queue as data/dialog pairs, and a new pair takes
 * over the screen when the activity is resumed and it sorts first. Each shown dialog reports back
 * through onDismiss, which empties the active slot and shows the next item. As a Parcelable, the
 * handler saves queued and active items with their view state; a restored instance needs
 * initResources before any other call.
 */
package com.mivilin.ignition.android.ui.dialog;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;

import com.mivilin.ignition.android.guardian.GuardianInterface;
import com.mivilin.ignition.android.rc.ui.RemoteScreenController;
import com.mivilin.ignition.android.util.FileLogger;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.PriorityQueue;

/**
 * Class that is responsible for handling the notification dialogs.
 */
public class NotificationHandler implements Parcelable, IGNADialogOnDismissListener {
    
    private static FileLogger.Logger logger = FileLogger.getLogger("NotificationHandler");

    /**
     * Re-creates the handler from a Parcel; the result has no context, handler or queue until
     * initResources runs.
     */
    public static final Parcelable.Creator<NotificationHandler> CREATOR = new Parcelable.Creator<NotificationHandler>() {

        @Override
        public NotificationHandler createFromParcel(final Parcel in) {
            return new NotificationHandler(in);
        }

        @Override
        public NotificationHandler[] newArray(final int size) {
            return new NotificationHandler[size];
        }
    };

    private FragmentActivity context;
    private PriorityQueue<DataDialogPair> notificationQueue;
    /**
     * The item on screen; showNextNotification polls it out of the queue, so it is normally not
     * queued at the same time.
     */
    private DataDialogPair activeNotification = null;
    private Handler handler;

    /**
     * Volatile because the Runnable posted to handler in initResources also writes it.
     */
    private volatile boolean ignoreNextDismiss = false;
    
    /**
     * Starts true, so items added before onActivityResume are queued but not shown.
     */
    private boolean activityPaused = true;

    /**
     * Ordering, equality and hash all come from the data alone, so a pair matches another
     * whichever dialog instance it holds, or none.
     */
    private class DataDialogPair implements Comparable<DataDialogPair> {
        private NotificationData data;
        private NotificationDialog dialog;

        private DataDialogPair(final NotificationData data, final NotificationDialog dialog) {
            this.data = data;
            this.dialog = dialog;
        }

        @Override
        public int compareTo(final DataDialogPair rhs) {
            return data.compareTo(rhs.data);
        }

        @Override
        public boolean equals(final Object o) {
            return o instanceof DataDialogPair && data.equals(((DataDialogPair) o).data);
        }

        @Override
        public int hashCode() {
            return data.hashCode();
        }
    }
    

    private class DataViewStatePair {
        private NotificationData data;
        private Bundle viewState;

        private DataViewStatePair(final NotificationData data, final Bundle viewState) {
            this.data = data;
            this.viewState = viewState;
        }
    }


    /**
     * Reads in the order writeToParcel writes: a count, that many items, a 0/1 flag, then the
     * active item if the flag is set.
     */
    private NotificationHandler(final Parcel in) {
        int deserializableDialogCount = in.readInt();
        dialogsToDeserialize = new ArrayList<NotificationHandler.DataViewStatePair>(deserializableDialogCount);
        for (int i = 0; i < deserializableDialogCount; i++) {
            dialogsToDeserialize.add(readNextDialog(in));
        }

        boolean restoreActiveNotification = (in.readInt() > 0);

        if (restoreActiveNotification) {
            activeDialogToDeserialize = readNextDialog(in);
        }
    }

    private DataViewStatePair readNextDialog(final Parcel in) {
        NotificationData data = (NotificationData) in.readSerializable();
        Bundle viewState = in.readBundle();
        return new DataViewStatePair(data, viewState);
    }
    


    /**
     * Non-null only between parcel restoration and the first initResources, which uses it to
     * choose the restore branch.
     */
    private List<DataViewStatePair> dialogsToDeserialize;
    private DataViewStatePair activeDialogToDeserialize;

    
    /**
     * Must run on a restored handler before anything touches the queue. It may be called again
     * with a new activity to rebuild every dialog against that activity.
     */
    public final void initResources(final FragmentActivity context, final Handler handler) {
        this.context = context;
        this.handler = handler;
        
        if (dialogsToDeserialize != null) {
            // Restore path: the formerly active item goes in first, then the waiting ones, through
            // the private overload so their saved view state is applied. activityPaused is still
            // true here, so they are only queued.
            notificationQueue = new PriorityQueue<NotificationHandler.DataDialogPair>();

            if (activeDialogToDeserialize != null) {
                addNotification(activeDialogToDeserialize.data, activeDialogToDeserialize.viewState);
            }

            for (DataViewStatePair dataViewStatePair : dialogsToDeserialize) {
                addNotification(dataViewStatePair.data, dataViewStatePair.viewState);
            }

            dialogsToDeserialize = null;
        } else {
            // Rebind path: the old dialogs belong to the previous activity, so only their data is
            // kept, and re-adding each item builds a fresh dialog.
            PriorityQueue<DataDialogPair> oldQueue = notificationQueue;
            notificationQueue = new PriorityQueue<NotificationHandler.DataDialogPair>();

            if (activeNotification != null) {
                NotificationData activeNotificationData = activeNotification.data;
                activeNotification = null;
                // the pending dismissal of the previously shown dialog must not trigger showing the next one
                ignoreNextDismiss = true;

                addNotification(activeNotificationData);

                // Even with a zero delay, the reset runs later as a message on handler rather than
                // at once.
                handler.postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        ignoreNextDismiss = false;

                    }
                }, 0);
            }

            if (oldQueue != null) {
                for (DataDialogPair pair : oldQueue) {
                    addNotification(pair.data);
                }
            }
        }
    }

    @Override
    public void writeToParcel(final Parcel out, final int flags) {
        // Must match the order the Parcel constructor reads; the active item comes after the
        // queue.
        out.writeInt(notificationQueue.size());

        for (DataDialogPair pair : notificationQueue) {
            writeDialogPairToParcel(out, pair);
        }

        out.writeInt(activeNotification != null ? 1 : 0);

        if (activeNotification != null) {
            writeDialogPairToParcel(out, activeNotification);
        }
    }

    private void writeDialogPairToParcel(final Parcel out, final DataDialogPair pair) {
        out.writeSerializable(pair.data);

        // View state is taken only when the pair has a dialog with a live Dialog. Otherwise a null
        // Bundle is written, and on restore it leads to no state being applied.
        Bundle viewStateBundle = pair.dialog != null && pair.dialog.getDialog() != null ? pair.dialog.getDialog()
                .onSaveInstanceState() : null;

        out.writeBundle(viewStateBundle);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public NotificationHandler(final FragmentActivity context, final Handler handler) {
        initResources(context, handler);
    }

    /**
     * Returns early when equal data is already active or queued; these checks compare data, not
     * dialogs.
     */
    public synchronized void addNotification(final NotificationData notificationData) {
        if (activeNotification!=null && activeNotification.data.equals(notificationData))
        {
            return;
        }
        for (DataDialogPair dlgPair: notificationQueue){
        	if (dlgPair.data.equals(notificationData))
        	{
        		return;
        	}
        }
    	
        addNotification(notificationData, null);
    }

    private synchronized void addNotification(final NotificationData notificationData, final Bundle viewState) {

        if (notificationData != null) {
            // Any add clears the flag set by changeActiveNotification, so a later change is no
            // longer blocked.
            changingActiveNotification = false;
            
            Notification systemNotification = notificationData.notificationFactory();
            // While the remote screen is not in the foreground, an item with a system Notification
            // skips the queue entirely. It is posted under notificationId and never passes through
            // onDismiss.
            if (systemNotification != null
                    && !RemoteScreenController.getInstance(0).isRCinForeground()) {

                if (FileLogger.FULL_LOG_ENABLED) {
                    logger.e("IDLE IMMINENT SYSTEM NOTIFICATION");
                }
                NotificationManager notificationManager = (NotificationManager) context
                        .getSystemService(Context.NOTIFICATION_SERVICE);
                notificationManager.notify(notificationData.notificationId(), systemNotification);
            } else {
                NotificationDialog dialog = notificationData.dialogFactory(context, handler);

                if (viewState != null) {
                    dialog.onRestoreInstanceState(viewState);
                }

                if (dialog != null) {
                    DataDialogPair pair = new DataDialogPair(notificationData, dialog);

                    // Checked again here because the restore path calls this overload directly,
                    // without the public checks.
                    if (!notificationQueue.contains(pair)
                        && (activeNotification == null || !activeNotification.equals(pair))) {

                        notificationQueue.add(pair);

                        // only set active notification to new notification if the it has higher priority
                        if (!activityPaused && (activeNotification == null || pair.compareTo(activeNotification) < 0)) {
                            // Example: active priority 1 and new priority 3 give compareTo -1, so
                            // the new item takes over. Equal priorities give 0, and the new item
                            // waits.
                            updateActiveNotification();
                        }
                    }
                }
            }
        }
    }
    
    

    /**
     * Not synchronized itself, but both methods it calls are. With an item active it goes through
     * changeActiveNotification so the queue head can take over; otherwise it shows that head.
     */
    public void updateActiveNotification() {
        if (activeNotification != null) {
            changeActiveNotification();
        } else {
            showNextNotification();
        }


		
	}

	/**
	 * Matches on the dialog's messageID. An active match is only dismissed, and its onDismiss
	 * advances the queue. Queued entries are searched only when the active one does not match, and
	 * only the first match is removed.
	 */
	public synchronized void removeNotification(final int messageID) {
		
        final Iterator<DataDialogPair> iterator = notificationQueue.iterator();
        DataDialogPair pair;

        if (activeNotification != null && activeNotification.dialog != null
				&& (activeNotification.dialog.messageID() == messageID)) {
            try {
				activeNotification.dialog.dismiss();
			} catch (final IllegalStateException ex) {
				// The dismissal failed, so the item remains active.
				logger.e("Failed to close active notification dialog. It seems that the FragmentManager is in saved state! "
						+ ex.toString());
			}
            return;
        }

        while (iterator.hasNext()) {
            pair = iterator.next();
            // A pair whose dialog was dropped by invalidateDialogs has nothing to compare, so it
            // is never matched here.
            if ((pair != null) && (pair.dialog != null) && (pair.dialog.messageID() == messageID)) {
                iterator.remove();
                return;
            }
        }
    }

    public synchronized void removeAllNotifications() {
        // The active dialog is dismissed after the clear, so its onDismiss finds an empty queue
        // and shows nothing further.
        notificationQueue.clear();

        if (activeNotification != null && activeNotification.dialog != null) {
            activeNotification.dialog.dismiss();
        }
    }
    
    

    /**
     * Returns true only when it put a queued item on screen; it does nothing while an item is
     * already active.
     */
    private synchronized boolean showNextNotification() {
    	boolean otherNotifIsShown = false;
    	changingActiveNotification = false;
        if (activeNotification == null) {
            activeNotification = notificationQueue.poll();

            if (activeNotification != null) {
            	otherNotifIsShown = true;
                if (activeNotification.dialog == null) {
                    // Rebuilds a dialog that invalidateDialogs or a failed show left as null.
                    activeNotification.dialog = activeNotification.data.dialogFactory(context, handler);
                }

                activeNotification.dialog.setOnDismissListener(this);

                FragmentManager fm = context.getSupportFragmentManager();
                // Removes any fragment still registered under the shared tag, so two notification
                // dialogs never stack.
                Fragment dlgFragment = fm.findFragmentByTag("dlgNotification");
                try{
                	if (dlgFragment!=null){
                		fm.beginTransaction().remove(dlgFragment).commit();
                	}

                	activeNotification.dialog.show(fm, "dlgNotification");

                }
                catch(IllegalStateException e){
                	// Showing threw, so the item goes back to the queue without a dialog and the
                	// next attempt rebuilds it.
                	activeNotification.dialog = null;
                	notificationQueue.add(activeNotification);
                	activeNotification = null;
                	otherNotifIsShown = false;
                	
                }
            }
        }
        
        return otherNotifIsShown;
    }
    
    /**
     * True from the moment changeActiveNotification dismisses the active item until the next add
     * or show. It blocks a second change before the first dismissal has come back through
     * onDismiss.
     */
    private boolean changingActiveNotification;
    
    public synchronized void changeActiveNotification() {
        if (activeNotification!=null && !changingActiveNotification){
        	BaseDialog dialog = activeNotification.dialog;
        	
        	// Still open: dismiss and re-queue it, and onDismiss then shows the highest-priority
        	// item, possibly this one again. Already dismissed: drop it and show the next; an
        	// invalidated one is re-queued so its dialog is rebuilt.
        	if (dialog != null && !dialog.isDismissed()){
                try {
                    activeNotification.dialog.dismiss();

                    notificationQueue.add(activeNotification);
                    changingActiveNotification = true;
                } catch (final IllegalStateException ex) {
                    logger.e("Failed to close active notification dialog. It seems that the FragmentManager is still in saved state! "
                            + ex.toString());
                }
        	}
        	else{
        		if (dialog == null) {
        			notificationQueue.add(activeNotification);
        		}
        		activeNotification.dialog = null;
                activeNotification = null;
                showNextNotification();
        	}
        }
    }
    

    public void onConfigurationChanged() {
    }

    @Override
    public synchronized void onDismiss(final NotificationData notificationData) {
        try {
            // Reacts only to the active item's dialog, or to any dialog when nothing is active. A
            // dismissal flagged by initResources, or one whose dialog is still showing, only
            // clears the flag. Otherwise it empties the active slot and shows the next item; when
            // there is none, it calls RemoteScreenController instead.
            if (notificationData != null && (activeNotification == null || notificationData.equals(activeNotification.data))) {
                if (!ignoreNextDismiss && !isShowing()) {
                    if (activeNotification != null) {
                        activeNotification.dialog = null;
                        activeNotification = null;
                    }
                    boolean otherNotificationIsShown = showNextNotification();
                    
                    if (!otherNotificationIsShown){
                    	RemoteScreenController.getInstance(0).giveFocusToRelayerAndShowSoftKeyboardIfNeeded();
                    }
                    

                } else {
                    ignoreNextDismiss = false;
                }
            }
        } catch (Exception e) {
            // Any exception goes to GuardianInterface instead of escaping the dismiss callback.
            GuardianInterface.handleException(e);
        }
    }

    public boolean isShowing() {
        return activeNotification != null && activeNotification.dialog != null
                && activeNotification.dialog.getDialog() != null && activeNotification.dialog.getDialog().isShowing();
    }

    public boolean isQueued() {
        return activeNotification != null || !notificationQueue.isEmpty();
    }

    /**
     * Drops every dialog reference but keeps the data and queue order, since pairs compare by
     * data. showNextNotification rebuilds dialogs on demand, and changeActiveNotification
     * re-queues an active item that has lost its dialog.
     */
    public synchronized void invalidateDialogs() {
        Iterator<DataDialogPair> iterator = notificationQueue.iterator();

        while (iterator.hasNext()) {
            DataDialogPair pair = iterator.next();

            if (pair.dialog != null) {
                pair.dialog = null;
            }
        }

        if (activeNotification != null && activeNotification.dialog != null) {
            activeNotification.dialog = null;
        }
    }
    

    
    public void onActivityResume(){
    	activityPaused = false;
    	// Showing waits until here: a resume shows the queue head or, with an item already active,
    	// re-checks it through changeActiveNotification.
    	updateActiveNotification();
    }
    
    public void onActivityPause(){
    	// Only stops new items from being shown; the current dialog stays up.
    	activityPaused = true;
    }
}
