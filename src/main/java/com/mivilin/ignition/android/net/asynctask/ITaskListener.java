package com.mivilin.ignition.android.net.asynctask;

/**
 * Task callbacks. The taskID tells the listener which task is reporting.
 */
public interface ITaskListener {
    /**
     * Task returned successfully. Error code is 0, if no error. 
     * @param taskID
     */
    public void onTaskSuccess(long taskID, Object... result);
    /**
     * Task failed. Error code is other than 0 if error happened.
     * @param taskID
     * @param error
     */
    public void onTaskFailed(long taskID, Object... error);
    /**
     * Update for progress.
     * @param taskID
     * @param progress
     */
    public void onTaskUpdate(long taskID, int progress);
}
