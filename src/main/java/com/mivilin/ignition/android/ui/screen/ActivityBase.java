package com.mivilin.ignition.android.ui.screen;

import android.os.Bundle;
import android.os.Handler;
import android.view.View;

import com.mivilin.ignition.android.ui.dialog.NotificationHandler;

/**
 * @brief class ActivityBase is an abstract base class for top level activities.
 *        It tracks the saved and finished state of the activity.
 * 
 */
public abstract class ActivityBase
{
    // Save activity state.
    private boolean saved = false;

    /**
     * Indicator to check if the activity is finished or not.
     */
    private boolean finished = false;

    /**
     * NotificationHandler object that supervises the display of additional
     * notifications for the user.
     */
    protected NotificationHandler notificationHandler;

    /**
     * Defines the abstract function to get a Handler in the UI thread.
     * 
     * @return a Handler in the UI thread.
     */
    protected abstract Handler getHandler();

    /**
     * Defines the abstract function to send message in UI thread.
     * 
     * @param what the message number.
     * @param namedArgument the message argument.
     */
    public abstract void messageToUIThread(final int what, final Object namedArgument);

    /**
     * Defines the abstract function to send a task toward the UI thread.
     * 
     * @param taskID the task ID.
     * @param view the view the task relates to.
     */
    public abstract void sleepInThreadAndSendTaskToUIThread(final int taskID, final View view);

    /**
     * The default ignores the message; subclasses override it to report errors.
     */
    public void handleError(String strMessage)
    {
    };

    public void startFirstTimeUserFlow()
    {
    };

    public void onPause()
    {
        // notificationHandler must be assigned by the subclass before the first pause, because it
        // is used here without a null check.
        notificationHandler.onActivityPause();
    }

    public void onSaveInstanceState(Bundle outState)
    {
        // Stays true until onStart, onResume or onRestoreInstanceState runs, so isInSavedState can tell callers that
        // the state has already been saved.
        saved = true;
    }

    public boolean isInSavedState()
    {
        return saved;
    }

    public void onRestoreInstanceState(Bundle savedInstanceState)
    {
        // A restore clears both flags, so a recreated activity starts out neither saved nor
        // finished.
        saved = false;
        finished = false;
    }

    public void onStart()
    {
        saved = false;
    }

    /**
     * Called when an activity may be interacting with the user.
     */
    public void onResume()
    {
        saved = false;
    }

    /**
     * Called when the activity has been resumed; notifies the notification
     * handler.
     */
    public void onPostResume()
    {
        // This has the same precondition as onPause: notificationHandler must already be set.
        notificationHandler.onActivityResume();
    }

    /**
     * Marks the activity as finished.
     */
    public void finish()
    {
        // Only records the flag. isFinished reads it, and only onRestoreInstanceState clears it
        // again.
        finished = true;
    }

    /**
     * 
     * @return whether the activity been finished, or not.
     */
    public boolean isFinished()
    {
        return finished;
    }
}
