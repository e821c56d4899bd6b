/*
 * Dialog fragment that shows one error message with a localized close button. Pressing the button
 * only dismisses it, and the message survives fragment re-creation through the saved-state bundle.
 */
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
import com.mivilin.ignition.messages.Messages;
import com.mivilin.ignitioneu.android.R;

public class NotificationError extends NotificationDialog implements View.OnClickListener {

    /**
     * Bundle key under which the message is saved and read back across re-creation.
     */
    private static final String SAVED_MESSAGE = "NotificationError:message";

    private String message;

    /**
     * The system uses this empty constructor when it re-creates the fragment; message stays null
     * until onCreate reads it from the saved bundle.
     */
    public NotificationError() {
    }

    NotificationError(final NotificationData notificationData, final Context context, final Handler handler,
            final String msg) {
        super(notificationData, context, handler, Constants.NOTIF_ERROR_ID);
        this.message = msg;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // A null bundle means a fresh fragment built by the four-argument constructor, which has
        // already set the message.
        if (savedInstanceState != null) {
            message = savedInstanceState.getString(SAVED_MESSAGE);
        }
    }

    @Override
    public void onSaveInstanceState(final Bundle viewState) {
        super.onSaveInstanceState(viewState);

        viewState.putString(SAVED_MESSAGE, message);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        // Must run before the dialog's content view is set, which happens only after onCreateView
        // returns.
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);

        final View resultView;

        // attachToRoot is false because the dialog fragment attaches the returned view itself.
        resultView = inflater.inflate(R.layout.dlg_error, container, false);
        TextView messageLabel = (TextView) resultView.findViewById(R.id.ErrorDialogText);
        messageLabel.setText(message);

        final Button okButton;

        okButton = (Button) resultView.findViewById(R.id.ErrorDialogButton);
        Controller.getInstance().setTextForView(okButton, Messages.LMSG_CLOSE);
        okButton.setOnClickListener(this);

        return resultView;
    }

    @Override
    public void onClick(final View view) {
        dismiss();
    }
}
