package com.mivilin.ignition.android.ui.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.mivilin.ignition.android.Controller;
import com.mivilin.ignitioneu.android.GuardianProxy;

/**
 * Base dialog class from which every dialog should be derived. A BaseDialog instance
 *  should be ready to show after its constructor has finished.
 */
public class BaseDialog extends DialogFragment implements DialogInterface.OnDismissListener {

	/**
	 * Bundle key for notificationData; onSaveInstanceState writes it and onCreate reads it back,
	 * so both must use this same key.
	 */
	private static final String SAVED_NOTIFICATION_DATA = "BaseDialog:NotifData";
	
	private NotificationData notificationData;
	private IGNADialogOnDismissListener dismissListener;
	
	/**
	 * Default constructor to be used when restoring a dialog state from a bundle after an Activity restart.
	 */
	public BaseDialog() {
		super();
	}
	/**
	 * constructor
	 * @param notificationData the data this dialog is linked with
	 */
	public BaseDialog(NotificationData notificationData) {
		super();
		this.notificationData = notificationData;
	}
	/* (non-Javadoc)
	 * @see android.support.v4.app.DialogFragment#onAttach(android.app.Activity)
	 */
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		//dismiss dialog that was attempted to be shown while the library was not loaded
		if (!(Controller.getInstance().isLibraryLoadedFlag()) && !(Controller.getInstance().getProxy() instanceof GuardianProxy)) {
			// Dialogs backed by a GuardianProxy are exempt and stay open even while the library
			// flag is still unset.
			dismiss();
		}
	}

	/* (non-Javadoc)
	 * @see android.support.v4.app.DialogFragment#onCreate(android.os.Bundle)
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (savedInstanceState != null) {
			// The restored value replaces whatever a constructor set. This matters after a
			// restart, where the no-arg constructor leaves notificationData null.
			notificationData = (NotificationData) savedInstanceState.getSerializable(SAVED_NOTIFICATION_DATA);
		}
	}
	/* (non-Javadoc)
	 * @see android.support.v4.app.Fragment#onResume()
	 */
	@Override
	public void onResume() {
		super.onResume();
	}
	public void setTitle(CharSequence title) {
		// A null or empty title is ignored and the previous title stays. The call also does
		// nothing while the fragment has no dialog yet.
		if ((title != null) && (!title.equals(""))) {
			Dialog dlg = getDialog();
			if (dlg != null) {
				dlg.setTitle(title);
			}
		}
	}
	public void setTitle(int msgID) {
		String text = Controller.getInstance().getLocalizationHandler().getRawMessage(msgID);
		setTitle(text);
	}
	
	public void setVolumeControlStream(int StreamType) {
		Dialog dlg = getDialog();
		if (dlg != null) {
			dlg.setVolumeControlStream(StreamType);
		}
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		return super.onCreateDialog(savedInstanceState);
	}
	
	/* (non-Javadoc)
	 * @see android.support.v4.app.DialogFragment#onSaveInstanceState(android.os.Bundle)
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Stores null when the dialog was built with the no-arg constructor and never restored.
		outState.putSerializable(SAVED_NOTIFICATION_DATA, notificationData);
	}
	/**
	 * Restores the state of the underlying dialog, if there is one.
	 */
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		Dialog d = getDialog();
		if (d != null) {
			// Skipped while the fragment has no dialog, for example before onCreateDialog has run.
			getDialog().onRestoreInstanceState(savedInstanceState);
		}
	}
	/**
	 * @return true if the dialog is not visible
	 */
	boolean isDismissed() {
		// Also true before the dialog is first shown, since only visibility is tested.
		return !isVisible();
	}
	/**
	 * Sets the dismiss listener callback.
	 * @param listener
	 */
	public void setOnDismissListener(IGNADialogOnDismissListener listener) {
		this.dismissListener = listener;
	}
	/* (non-Javadoc)
	 * @see android.content.DialogInterface.OnDismissListener#onDismiss(android.content.DialogInterface)
	 */
	@Override
	public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);
		if (dismissListener != null) {
			// The listener receives notificationData as it is, which can be null.
			dismissListener.onDismiss(notificationData);
		}
	}
	
}
