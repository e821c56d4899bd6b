/*
 * Builds progress dialogs and configures them from a dialog ID. A caller first creates the dialog
 * with createProgressBarDialog, then passes it and one of the Constants dialog IDs to
 * switchDialogProperties. That call sets the message and whether the dialog can be cancelled, and
 * stores the ID on the dialog through setProgressBarCancelable. An unknown ID leaves the dialog
 * unchanged.
 */
package com.mivilin.ignition.android.ui.dialog;

import com.mivilin.ignition.android.Constants;
import com.mivilin.ignition.android.Controller;
import com.mivilin.ignition.messages.Messages;

/**
 * A static class for factory methods for various dialogs.
 */
public class DialogCreator {

    /**
     * Create the progressBar dialog.
     */	
	public static IGNAProgressDialog createProgressBarDialog(int theme, boolean indeterminate) {
		// The controller's proxy serves as the Context, and indeterminate selects which progress
		// layout the dialog's constructor inflates.
		return new IGNAProgressDialog(Controller.getInstance().getProxy(), theme, indeterminate);
	}
	
    /**
     * Sets the properties of the progress bar dialog depending on its type ID.
     * 
     */
    public static void switchDialogProperties(IGNAProgressDialog progressBar, int dialogId) {
        // Most IDs come in pairs that share a message and differ only in cancelability. For
        // example, RECEIVEHOSTLIST can be cancelled and RECEIVEHOSTLIST_NO_CANCEL cannot. Passing
        // dialogId along lets the dialog keep the ID in its saved instance state.
        switch (dialogId) {
        case Constants.DLG_PROGRESS_RECEIVEHOSTLIST:
        	progressBar.setMessage(Controller.getInstance().getLocalizationHandler().getRawMessage(Messages.LMSG_RETRIEVING_COMPUTER_LIST));
            progressBar.setProgressBarCancelable(true, dialogId);
			break;
        case Constants.DLG_PROGRESS_RECEIVEHOSTLIST_NO_CANCEL:
            progressBar.setMessage(Controller.getInstance().getLocalizationHandler().getRawMessage(Messages.LMSG_RETRIEVING_COMPUTER_LIST));
            progressBar.setProgressBarCancelable(false, dialogId);
            break;
        case Constants.DLG_PROGRESS_LOGIN2LMI:
            progressBar.setMessage(Controller.getInstance().getLocalizationHandler().getRawMessage(Messages.LMSG_PLEASEWAIT));
            progressBar.setProgressBarCancelable(true, dialogId);
            break;
        // Connecting to the remote host shows its own message and can never be cancelled.
        case Constants.DLG_PROGRESS_LOGIN2HOST:
            progressBar.setMessage(Controller.getInstance().getLocalizationHandler().getRawMessage(Messages.LMSG_CONNECT2REMOTEHOST));
            progressBar.setProgressBarCancelable(false, dialogId);
            break;
		
        case Constants.DLG_PROGRESS_RETRIEVEHOSTINFORMATION:
        	progressBar.setMessage(Controller.getInstance().getLocalizationHandler().getRawMessage(Messages.LMSG_RETRIEVING_HOST_INFORMATION));
            progressBar.setProgressBarCancelable(true, dialogId);
            break;
        case Constants.DLG_PROGRESS_RETRIEVEHOSTINFORMATION_NO_CANCELABLE:
        	progressBar.setMessage(Controller.getInstance().getLocalizationHandler().getRawMessage(Messages.LMSG_RETRIEVING_HOST_INFORMATION));
            progressBar.setProgressBarCancelable(false, dialogId);
            break;
        case Constants.DLG_PROGRESS_PLEASE_WAIT:
            progressBar.setMessage(Controller.getInstance().getLocalizationHandler().getRawMessage(Messages.LMSG_PLEASEWAIT));
            progressBar.setProgressBarCancelable(true, dialogId);
            break;
        case Constants.DLG_PROGRESS_PLEASE_WAIT_NO_CANCELABLE:
            progressBar.setMessage(Controller.getInstance().getLocalizationHandler().getRawMessage(Messages.LMSG_PLEASEWAIT));
            progressBar.setProgressBarCancelable(false, dialogId);
            break;
        case Constants.DLG_PROGRESS_UPDATING:
            // This is the only case whose text is a fixed English string rather than a localized
            // message.
            progressBar.setMessage("Downloading update...");
            progressBar.setProgressBarCancelable(false, dialogId);
            break;
		// The message and cancelability match PLEASE_WAIT_NO_CANCELABLE; only the ID stored on the
		// dialog differs.
		case Constants.DLG_PROGRESS_INDETERMINATE_PLEASE_WAIT:
            progressBar.setMessage(Controller.getInstance().getLocalizationHandler().getRawMessage(Messages.LMSG_PLEASEWAIT));
            progressBar.setProgressBarCancelable(false, dialogId);
            break;
        case Constants.DLG_PROGRESS_RECEIVEPROFILELIST:
            progressBar.setMessage(Controller.getInstance().getLocalizationHandler().getRawMessage(Messages.LMSG_RETRIEVING_PROFILE_LIST));
            progressBar.setProgressBarCancelable(true, dialogId);
            break;
        // With an unlisted ID, a freshly created dialog keeps its reset state: no message, not
        // cancelable and dialog ID 0.
        default:
            break;
		}
    }
    
}
