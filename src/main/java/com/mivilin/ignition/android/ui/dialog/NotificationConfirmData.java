package com.mivilin.ignition.android.ui.dialog;

import android.content.Context;
import android.os.Handler;

import com.mivilin.ignition.messages.Messages;

/**
 * Serializable data from which a NotificationConfirm dialog is built.
 */
public class NotificationConfirmData extends NotificationData {
	

	private static final long serialVersionUID = -8294873618252654884L;
	
	private int messageID;
	private int taskIDforOK;
	private int taskIDforCANCEL;
	private int okTextID;
	private int cancelTextID;
	
	/**
	 * Construct the data used to create a NotificationConfirm dialog with the default OK and Cancel texts and no cancel task.
	 * @param messageID The message to be shown in the dialog
	 * @param taskIDforOK The task ID to perform on OK
	 */
	public NotificationConfirmData(int messageID, int taskIDforOK) {
		// Cancel task 0 means none. The text IDs are the same defaults that NotificationConfirm
		// uses.
		this(messageID, taskIDforOK, 0, Messages.LMSG_YES, Messages.LMSG_CANCEL);
	}
	/**
	 * Construct the data used to create a NotificationConfirm dialog which can execute specific tasks when clicked on an OK or Cancel button.
	 * @param messageID The message to be shown in the dialog
	 * @param taskIDforOK The task ID to perform on OK
	 * @param taskIDforCANCEL The  task ID to perform on cancel
	 * @param okTextID The message ID to show on the OK button
	 * @param cancelTextID The message ID to show on the Cancel button
	 */
	public NotificationConfirmData(int messageID, int taskIDforOK, int taskIDforCANCEL, int okTextID, int cancelTextID) {
	
		super(50);
		this.messageID = messageID;
		this.taskIDforOK = taskIDforOK;
		this.taskIDforCANCEL = taskIDforCANCEL;
		this.okTextID = okTextID;
		this.cancelTextID = cancelTextID;

	}
	
	@Override
	public NotificationDialog dialogFactory(Context ctx, Handler handler) {
		// Passing this links the dialog to its data, and the dialog hands that data back on
		// dismiss.
		return new NotificationConfirm(this, ctx, handler, taskIDforOK, messageID, taskIDforCANCEL, okTextID, cancelTextID);
	}
	
	@Override
	public boolean equals(Object rhs) {
		// Only messageID is compared, so two instances with the same message are equal even if
		// their tasks or texts differ.
		return ((rhs instanceof NotificationConfirmData)&&(this.messageID == ((NotificationConfirmData) rhs).messageID));
	}
	@Override
	public int hashCode() {
		// Matches equals: instances that are equal share a messageID and therefore a hash.
		return messageID;
	}
}
