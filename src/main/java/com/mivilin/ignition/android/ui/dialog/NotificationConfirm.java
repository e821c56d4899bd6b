package com.mivilin.ignition.android.ui.dialog;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.mivilin.ignition.android.Constants;
import com.mivilin.ignition.android.Controller;
import com.mivilin.ignition.android.util.FileLogger;
import com.mivilin.ignition.messages.Messages;
import com.mivilin.ignitioneu.android.R;

/**
 * A confirmation dialog; its OK and Cancel buttons pass task IDs to Controller.handleTask.
 */
public class NotificationConfirm extends NotificationDialog implements View.OnClickListener {

	/**
	 * Bundle keys; onSaveInstanceState and onCreate must use the same ones.
	 */
	private static final String SAVED_MESSAGE_ID = "NotificationConfirm:messageID";
	private static final String SAVED_OK_MESSAGE = "NotificationConfirm:okMessage";
	private static final String SAVED_CANCEL_MESSAGE = "NotificationConfirm:cancelMessage";
	private static final String SAVED_TASK_ID = "NotificationConfirm:taskID";
	private static final String SAVED_TASK_ID_CANCEL = "NotificationConfirm:taskIDCancel";

	private static FileLogger.Logger logger = FileLogger.getLogger("NotificationConfirm");

	private Button ButtonOK;
	private Button ButtonCancel;
	private TextView messageTextView;

	// this is the task what is to be performed when user presses the OK button
	private int taskID;

	// this task will be run when cancel button is pressed
	private int taskIDCancel = 0;
	
	private int messageID;
	private int okMessage;
	private int cancelMessage;
	
	public NotificationConfirm() {
		super();
	}
	/**
	 * @param notificationData the data this dialog is linked with
	 * @param ctx
	 * @param handler
	 * @param TaskIDforOKbutton
	 * @param messageID
	 */
	NotificationConfirm(NotificationData notificationData, Context ctx, Handler handler, int TaskIDforOKbutton, int messageID) {
		super(notificationData, ctx, handler, Constants.NOTIF_CONFIRM_ID);
		this.taskID = TaskIDforOKbutton;
		this.messageID = messageID;
		// Default button texts. The 8-argument constructor overwrites them afterwards.
		this.okMessage = Messages.LMSG_YES;
		this.cancelMessage = Messages.LMSG_CANCEL;

	}
	
	/*
	 * (non-Javadoc)
	 * @see com.mivilin.ignition.android.ui.dialog.NotificationDialog#onCreate(android.os.Bundle)
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		if (savedInstanceState != null) {
			// Required after a restart: the no-arg constructor leaves all of these at 0, and the
			// saved values replace that.
			messageID = savedInstanceState.getInt(SAVED_MESSAGE_ID);
			okMessage = savedInstanceState.getInt(SAVED_OK_MESSAGE);
			cancelMessage = savedInstanceState.getInt(SAVED_CANCEL_MESSAGE);
			taskID = savedInstanceState.getInt(SAVED_TASK_ID);
			taskIDCancel = savedInstanceState.getInt(SAVED_TASK_ID_CANCEL);
		}
	}
	
	/* (non-Javadoc)
	 * @see com.mivilin.ignition.android.ui.dialog.NotificationDialog#onSaveInstanceState(android.os.Bundle)
	 */
	@Override
	public void onSaveInstanceState(Bundle saveInstanceState){
		super.onSaveInstanceState(saveInstanceState);
		saveInstanceState.putInt(SAVED_MESSAGE_ID, messageID);
		saveInstanceState.putInt(SAVED_OK_MESSAGE, okMessage);
		saveInstanceState.putInt(SAVED_CANCEL_MESSAGE, cancelMessage);
		saveInstanceState.putInt(SAVED_TASK_ID, taskID);
		saveInstanceState.putInt(SAVED_TASK_ID_CANCEL, taskIDCancel);
	}
	
	
	/**
	 * 
	 * @param notificationData the data this dialog is linked with
	 * @param ctx
	 * @param handler
	 * @param TaskIDforOKbutton
	 * @param messageID
	 * @param TaskIDforCancelButton
	 */
	public NotificationConfirm(NotificationData notificationData, Context ctx, Handler handler, int TaskIDforOKbutton, int messageID, int TaskIDforCancelButton) {
		// The constructors chain, and each later step overwrites the previous defaults, so the
		// assignment order decides the final values.
		this(notificationData, ctx, handler, TaskIDforOKbutton, messageID);
		this.taskIDCancel = TaskIDforCancelButton;
		
	}
	/**
	 * 
	 * @param notificationData the data this dialog is linked with
	 * @param ctx
	 * @param handler
	 * @param TaskIDforOKbutton
	 * @param messageID
	 * @param TaskIDforCancelButton
	 * @param okMessage Message ID representing the text of the OK button
	 * @param cancelMessage Message ID representing the text of the Cancel button
	 */
	public NotificationConfirm(NotificationData notificationData, Context ctx, Handler handler, int TaskIDforOKbutton, int messageID, int TaskIDforCancelButton, int okMessage, int cancelMessage) {
		this(notificationData, ctx, handler, TaskIDforOKbutton, messageID, TaskIDforCancelButton);
		this.okMessage = okMessage;
		this.cancelMessage = cancelMessage;
		
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// getDialog() already exists at this point, and the feature is requested before any
		// content is inflated into it.
		this.getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		View v = inflater.inflate(R.layout.dlg_confirm, container, false);
		
		ButtonOK = (Button) v.findViewById(R.id.confirmDialogButtonOK);
		ButtonCancel = (Button) v.findViewById(R.id.confirmDialogButtonCancel);
		messageTextView = (TextView) v.findViewById(R.id.confirmDialogMessage);
		ButtonOK.setOnClickListener(this);
		ButtonCancel.setOnClickListener(this);
		
		return v;
	}
	/* (non-Javadoc)
	 * @see android.support.v4.app.Fragment#onResume()
	 */
	@Override
	public void onResume() {
		super.onResume();
		// Texts are set on every resume, so they follow the current localization.
		if (ButtonOK != null)
			ButtonOK.setText(Controller.getInstance().getRawMessage(okMessage));
		if (ButtonCancel != null) {
			ButtonCancel.setText(Controller.getInstance().getRawMessage(cancelMessage));
		}
		if (messageTextView != null)
			messageTextView.setText(Controller.getInstance().getRawMessage(messageID));
	}
	public void onClick(View v) {
		// The dialog is dismissed before any task runs.
		this.dismiss();
		if (v == ButtonOK) {
			// OK always runs taskID.
			Controller.getInstance().handleTask(taskID);
		}
		// The cancel task runs only when its ID is positive. The default of 0 means there is no
		// cancel task.
		if ((v == ButtonCancel) && (taskIDCancel > 0)) {
			Controller.getInstance().handleTask(taskIDCancel);
		}
	}

}
