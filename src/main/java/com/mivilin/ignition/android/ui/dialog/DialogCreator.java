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
		// The proxy from the Controller is passed as the dialog's Context.
		return new IGNAProgressDialog(Controller.getInstance().getProxy(), theme, indeterminate);
	}
	
    /**
     * Sets the properties of the progress bar dialog depending on its type ID.
     * 
     */
    public static void switchDialogProperties(IGNAProgressDialog mProgressBar, int idDIalog) {
        // Each known id sets a message and a cancelable flag and stores the id on the dialog.
        // Pairs 1/2, 5/6 and 7/8 share a message and differ only in cancelability. Cases 3 and 7
        // are identical.
        switch (idDIalog) {
        case Constants.DLG_PROGRESS_RECEIVEHOSTLIST:
        	mProgressBar.setMessage(Controller.getInstance().getLocalizationHandler().getRawMessage(Messages.LMSG_RETRIEVING_COMPUTER_LIST));
            mProgressBar.setProgressBarCancelable(true, idDIalog);
			break;
        case Constants.DLG_PROGRESS_RECEIVEHOSTLIST_NO_CANCEL:
            mProgressBar.setMessage(Controller.getInstance().getLocalizationHandler().getRawMessage(Messages.LMSG_RETRIEVING_COMPUTER_LIST));
            mProgressBar.setProgressBarCancelable(false, idDIalog);
            break;
        case Constants.DLG_PROGRESS_LOGIN2LMI:
            mProgressBar.setMessage(Controller.getInstance().getLocalizationHandler().getRawMessage(Messages.LMSG_PLEASEWAIT));
            mProgressBar.setProgressBarCancelable(true, idDIalog);
            break;
        case Constants.DLG_PROGRESS_LOGIN2HOST:
            mProgressBar.setMessage(Controller.getInstance().getLocalizationHandler().getRawMessage(Messages.LMSG_CONNECT2REMOTEHOST));
            mProgressBar.setProgressBarCancelable(false, idDIalog);
            break;
		
        case Constants.DLG_PROGRESS_RETRIEVEHOSTINFORMATION:
        	mProgressBar.setMessage(Controller.getInstance().getLocalizationHandler().getRawMessage(Messages.LMSG_RETRIEVING_HOST_INFORMATION));
            mProgressBar.setProgressBarCancelable(true, idDIalog);
            break;
        case Constants.DLG_PROGRESS_RETRIEVEHOSTINFORMATION_NO_CANCELABLE:
        	mProgressBar.setMessage(Controller.getInstance().getLocalizationHandler().getRawMessage(Messages.LMSG_RETRIEVING_HOST_INFORMATION));
            mProgressBar.setProgressBarCancelable(false, idDIalog);
            break;
        case Constants.DLG_PROGRESS_PLEASE_WAIT:
            mProgressBar.setMessage(Controller.getInstance().getLocalizationHandler().getRawMessage(Messages.LMSG_PLEASEWAIT));
            mProgressBar.setProgressBarCancelable(true, idDIalog);
            break;
        case Constants.DLG_PROGRESS_PLEASE_WAIT_NO_CANCELABLE:
            mProgressBar.setMessage(Controller.getInstance().getLocalizationHandler().getRawMessage(Messages.LMSG_PLEASEWAIT));
            mProgressBar.setProgressBarCancelable(false, idDIalog);
            break;
        case Constants.DLG_PROGRESS_UPDATING:
            // This is the only case with a fixed English text instead of a localized message.
            mProgressBar.setMessage("Downloading update...");
            mProgressBar.setProgressBarCancelable(false, idDIalog);
            break;
		case Constants.DLG_PROGRESS_INDETERMINATE_PLEASE_WAIT:
            mProgressBar.setMessage(Controller.getInstance().getLocalizationHandler().getRawMessage(Messages.LMSG_PLEASEWAIT));
            mProgressBar.setProgressBarCancelable(false, idDIalog);
            break;
        case Constants.DLG_PROGRESS_RECEIVEPROFILELIST:
            mProgressBar.setMessage(Controller.getInstance().getLocalizationHandler().getRawMessage(Messages.LMSG_RETRIEVING_PROFILE_LIST));
            mProgressBar.setProgressBarCancelable(true, idDIalog);
            break;
        // An unknown id changes nothing: the message, the cancelable flag and the stored dialog ID
        // keep their previous values.
        default:
            break;
		}
    }
    
}
