/*
 * Error dialog whose closing ends the activity: pressing close and cancelling both dismiss it and
 * call finish on the stored activity. The message is kept across re-creation in the saved bundle.
 * When the fragment is rebuilt through the empty constructor, the activity reference is taken from
 * getActivity.
 */
package com.mivilin.ignition.android.ui.dialog;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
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

public class NotificationFatalError extends NotificationDialog implements View.OnClickListener {

    private static final String SAVED_MESSAGE = "NotificationFatalError:message";

    private Activity act;

    private String message;

    /**
     * Used on re-creation; act and message stay null until onCreate fills them.
     */
    public NotificationFatalError() {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        if (savedInstanceState != null) {
            message = savedInstanceState.getString(SAVED_MESSAGE);
        }
        // Only a re-created fragment reaches this with act still null; one built by the factory
        // keeps the activity it was given.
        if (act == null) {
            act = getActivity();
        }
    }

    @Override
    public void onSaveInstanceState(final Bundle viewState) {
        super.onSaveInstanceState(viewState);

        viewState.putString(SAVED_MESSAGE, message);
    }

    NotificationFatalError(final NotificationData notificationData, final Context context, final Handler handler,
            final Activity act, final String message) {
        super(notificationData, context, handler, Constants.NOTIF_FATALERROR_ID);
        // The activity that is finished when this dialog closes; a re-created fragment takes it in onCreate.
        this.act = act;
        this.message = message;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);

        final View resultView;

        resultView = inflater.inflate(R.layout.dlg_error, container);
        TextView messageLabel = (TextView) resultView.findViewById(R.id.ErrorDialogText);
        messageLabel.setText(message);

        final Button okButton;

        okButton = (Button) resultView.findViewById(R.id.ErrorDialogButton);
        Controller.getInstance().getLocalizationHandler().setTextForView(okButton, Messages.LMSG_CLOSE);
        okButton.setOnClickListener(this);

        // A cancel, such as a back press, does not pass through onClick, so this listener repeats
        // the finish step; without it the activity would stay open after a cancel.
        getDialog().setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(final DialogInterface dialog) {
                dismiss();
                act.finish();
            }
        });

        return resultView;
    }

    @Override
    public void onClick(final View view) {
        // Dismisses first, then finishes the activity set in the constructor or in onCreate.
        dismiss();
        act.finish();
    }
}
