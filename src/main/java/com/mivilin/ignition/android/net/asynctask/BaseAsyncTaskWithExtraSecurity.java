/*
 * Adds extra-security code prompts to the base task. The background thread asks the UI thread,
 * through the controller, to show a code dialog, then blocks on the single-slot queue until the
 * entered code is offered back. handleError keeps a wrong-code message for the next prompt of the
 * same type. On a lockout or out-of-codes error it replaces the login fragment and shows a
 * localized error. After a lockout, the next prompt returns an empty code without showing a
 * dialog.
 */
package com.mivilin.ignition.android.net.asynctask;

import android.os.Bundle;

import com.mivilin.ignition.android.Constants;
import com.mivilin.ignition.android.Controller;
import com.mivilin.ignition.android.util.FileLogger;
import com.mivilin.ignition.messages.Messages;

public class BaseAsyncTaskWithExtraSecurity extends BaseAsyncTask {
	static FileLogger.Logger logger = FileLogger.getLogger(BaseAsyncTaskWithExtraSecurity.class.getSimpleName());
	private String extraSecurityMessage;
	/**
	 * Type of the previous prompt; the stored error message is shown only when the new prompt has
	 * the same type.
	 */
	private String lastExtraSecurityType = null;
	private String extraSecurityType = "";
	/**
	 * Set by the lockout error. It makes the next code request return an empty code at once and
	 * clears itself.
	 */
	private boolean nextExtraSecurityFailed = false;
	
	public BaseAsyncTaskWithExtraSecurity(String pParentFragmentTag){
		super(pParentFragmentTag);		
	}

	public BaseAsyncTaskWithExtraSecurity(){
		this(null);		
	}

	/**
	 * The queue is cleared first, so the take below waits for an answer to this dialog rather than
	 * a stale value. The bundle carries the parent tag and the task ID as reference. An interrupt
	 * returns an empty code.
	 */
	public String getEmailCode() {
		String returnCode = "";
		
		if (nextExtraSecurityFailed) {
			nextExtraSecurityFailed = false;
		} else {
			clearQueue();
			Controller controller = Controller.getInstance();
			extraSecurityType = "email";
			Bundle params = new Bundle();
			// The first prompt of a type shows no error text, and so does a prompt after a type
			// switch. A repeat after a wrong-code error shows the stored message.
			params.putString("extraSecurityMessage", extraSecurityType.equals(lastExtraSecurityType) ? extraSecurityMessage : "");
			params.putString("parentFragmentTag", parentFragmentTag);
			params.putLong("referenceID", getTaskID());
			params.putString("extra_security_type", extraSecurityType);
			controller.messageToUIThread(Constants.TASK_SHOW_LOCAL_EXTRA_SECURITY_DIALOG, params);
			try {
				returnCode = (String) takeFromQueue();
			} catch (InterruptedException e) {
				if (FileLogger.FULL_LOG_ENABLED) {
					logger.e(e.getMessage());
				}
			}
			lastExtraSecurityType = extraSecurityType;
		}
		return returnCode;
	}
	
	/**
	 * Same flow as getEmailCode, with type "printed" and a direct take from the queue.
	 */
	public String getPrintedCode() {
		String returnCode = "";
		
		if (nextExtraSecurityFailed) {
			nextExtraSecurityFailed = false;
		} else {
			clearQueue();
			Controller controller = Controller.getInstance();
			extraSecurityType = "printed";
			Bundle params = new Bundle();
			params.putString("extraSecurityMessage", extraSecurityType.equals(lastExtraSecurityType) ? extraSecurityMessage : "");
			params.putString("parentFragmentTag", parentFragmentTag);
			params.putLong("referenceID", getTaskID());
			params.putString("extra_security_type", extraSecurityType);
			controller.messageToUIThread(Constants.TASK_SHOW_LOCAL_EXTRA_SECURITY_DIALOG, params);
			try {
				returnCode = (String) blockingQueue.take();
			} catch (InterruptedException e) {
				if (FileLogger.FULL_LOG_ENABLED) {
					logger.e(e.getMessage());
				}
			}
			lastExtraSecurityType = extraSecurityType;
		}
		return returnCode;
	}

	/**
	 * Returns true for the three extra-security error IDs handled here and false for every other
	 * ID.
	 */
	public boolean handleError(int errorID, String dError, String dErrorTicket) {
		Controller controller = Controller.getInstance();
		switch (errorID) {
		case Constants.LMIIGNERROR_IGNITION_WRONG_CODE:
			extraSecurityMessage = dError;
			return true;
		case Constants.LMIIGNERROR_IGNITION_WRONG_CODE_CAPTCHA_NEEDED:
			nextExtraSecurityFailed = true;
			controller.replaceSiteLoginFragment(true, parentFragmentTag);
			String captchaNeededMessage = controller.getLocalizationHandler().getRawMessage(Messages.LMSG_ERROR_INCORRECT_EXTRASECURITY_CODE_USER_LOCKED);
			// The localized text's %s is replaced with the current prompt type, for example
			// "email".
			captchaNeededMessage = captchaNeededMessage.replace("%s", extraSecurityType);
			controller.handleError(captchaNeededMessage);
			controller.setPreference("CLSForceCaptcha", true);
			return true;
		case Constants.LMIIGNERROR_IGNITION_OUT_OF_CODES:
			controller.replaceSiteLoginFragment(true, parentFragmentTag);
			String outOfCodesMessage = Controller.getInstance().getLocalizationHandler().getRawMessage(Messages.LMSG_ERROR_INCORRECT_EXTRASECURITY_OUT_OF_CODES);
			outOfCodesMessage = outOfCodesMessage.replace("%s", extraSecurityType);
			controller.handleError(outOfCodesMessage);
			return true;
		}
		return false;
	}
	
}
