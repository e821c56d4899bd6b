/*
 * Builds progress dialogs and then configures one by a numeric type. createProgressBarDialog makes
 * an IGNAProgressDialog that uses the controller's proxy as its Context. switchDialogProperties
 * then gives it a message and a cancelable flag chosen by the type. The type is also stored as the
 * dialog's ID. Callers create first and switch after, because the constructor's reset clears the
 * message, cancelability and ID.
 */
package com.mivilin.ignition.android.ui.dialog;

import com.mivilin.ignition.android.Controller;

/**
 * A static class for factory methods for various dialogs.
 */
public class DialogCreator {

    /**
     * Create the progressBar dialog.
     */	
	public static IGNAProgressDialog createProgressBarDialog(int theme, boolean indeterminate) {
		// The constructor calls reset(), so the returned dialog is hidden, has no message, cannot
		// be cancelled and has dialog ID 0 until switchDialogProperties runs.
		return new IGNAProgressDialog(Controller.getInstance().getProxy(), theme, indeterminate);
	}
	
    /**
     * Sets the properties of the progress bar dialog depending on its type ID.
     * 
     */
    public static void switchDialogProperties(IGNAProgressDialog mProgressBar, int idDIalog) {
        // Types come in pairs that share a message and differ only in cancelability. For example,
        // 1 and 2 both look up message 90, but 1 may be cancelled and 2 may not. Any value outside
        // 1 to 11 hits default and leaves the dialog exactly as it was.
        switch (idDIalog) {
        case 1:
        	mProgressBar.setMessage(Controller.getInstance().getLocalizationHandler().getRawMessage(90));
            // setProgressBarCancelable also records idDIalog as the dialog ID, which
            // onSaveInstanceState writes out and onRestoreInstanceState reapplies.
            mProgressBar.setProgressBarCancelable(true, idDIalog);
			break;
        case 2:
            mProgressBar.setMessage(Controller.getInstance().getLocalizationHandler().getRawMessage(90));
            mProgressBar.setProgressBarCancelable(false, idDIalog);
            break;
        case 3:
            mProgressBar.setMessage(Controller.getInstance().getLocalizationHandler().getRawMessage(143));
            mProgressBar.setProgressBarCancelable(true, idDIalog);
            break;
        case 4:
            mProgressBar.setMessage(Controller.getInstance().getLocalizationHandler().getRawMessage(224));
            mProgressBar.setProgressBarCancelable(false, idDIalog);
            break;
		
        case 5:
        	mProgressBar.setMessage(Controller.getInstance().getLocalizationHandler().getRawMessage(215));
            mProgressBar.setProgressBarCancelable(true, idDIalog);
            break;
        case 6:
        	mProgressBar.setMessage(Controller.getInstance().getLocalizationHandler().getRawMessage(215));
            mProgressBar.setProgressBarCancelable(false, idDIalog);
            break;
        case 7:
            mProgressBar.setMessage(Controller.getInstance().getLocalizationHandler().getRawMessage(143));
            mProgressBar.setProgressBarCancelable(true, idDIalog);
            break;
        case 8:
            mProgressBar.setMessage(Controller.getInstance().getLocalizationHandler().getRawMessage(143));
            mProgressBar.setProgressBarCancelable(false, idDIalog);
            break;
        case 9:
            // This case sets a fixed string instead of asking the localization handler, so the
            // text is the same in every language.
            mProgressBar.setMessage("Downloading update...");
            mProgressBar.setProgressBarCancelable(false, idDIalog);
            break;
		case 10:
            mProgressBar.setMessage(Controller.getInstance().getLocalizationHandler().getRawMessage(143));
            mProgressBar.setProgressBarCancelable(false, idDIalog);
            break;
        case 11:
            mProgressBar.setMessage(Controller.getInstance().getLocalizationHandler().getRawMessage(183));
            mProgressBar.setProgressBarCancelable(true, idDIalog);
            break;
        default:
            break;
		}
    }
    
}
