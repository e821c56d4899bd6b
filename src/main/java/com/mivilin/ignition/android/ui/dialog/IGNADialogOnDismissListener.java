package com.mivilin.ignition.android.ui.dialog;

/**
 * Receives the NotificationData of the dismissed dialog, which may be null.
 */
public interface IGNADialogOnDismissListener {
	/**
	 * Called by a BaseDialog when the dialog is dismissed
	 */
	void onDismiss(NotificationData notificationDataKey);
}
