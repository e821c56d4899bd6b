/*
 * Callback for reporting that the progress with a given id was cancelled.
 */
package com.mivilin.ignition.android.ui.fragment;

public interface IDialogFragmentProgressListener {
    public void onProgressCancel(long _id);
}
