/*
 * Shows a dialog warning that an idle remote session is about to disconnect, with a Disconnect
 * button whose label counts down the remaining seconds and a button to stay connected. The
 * countdown runs by reposting a runnable to the dialog's Handler once a second. Each run
 * recomputes the remaining time from the wall clock and dismisses the dialog when it reaches zero.
 * The shared dismissed flag, cleared in onStart and set in onStop, stops and resumes that loop
 * with the fragment's visibility.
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
import com.mivilin.ignition.android.rc.net.Sender;
import com.mivilin.ignition.android.rc.ui.RemoteScreenController;
import com.mivilin.ignition.messages.Messages;
import com.mivilin.ignitioneu.android.R;

public class NotificationIdleImminent extends NotificationDialog implements View.OnClickListener
{
    private RemoteScreenController controller;
    /**
     * Wall-clock start of the countdown in milliseconds, reset each time the view is created.
     */
    private long    startingTime;
    private long    secondsLeft = 0;
    private String  disconnectString;
    /**
     * Set in onStop so any pending runnable stops rescheduling, and cleared in onStart to restart
     * the loop.
     */
    private boolean dismissed;

    public NotificationIdleImminent()
    {
    }

    NotificationIdleImminent(NotificationData _data, Context _context, Handler _handler, long _computerId, long _secondsLeft)
    {
        super(_data, _context, _handler, Constants.NOTIF_IDLEIMMINENT_ID);
        controller = RemoteScreenController.getInstance(_computerId);
        secondsLeft = _secondsLeft;
        // The stored value is one more than passed in, so a value of 30 shows 31 on the first
        // label and the dialog closes 31 seconds later.
        secondsLeft++;
        disconnectString = Controller.getInstance().getTextByMsgID(Messages.LMSG_IDLEIMINENT_DISCONNECT);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // A re-created fragment has no constructor arguments; the controller is a singleton.
        if (controller == null)
            controller = RemoteScreenController.getInstance(0);
        if (disconnectString == null)
            disconnectString = Controller.getInstance().getTextByMsgID(Messages.LMSG_IDLEIMINENT_DISCONNECT);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        View resultView = inflater.inflate(R.layout.dlg_idleimminent, container);
        startingTime = System.currentTimeMillis();

        Button btn = (Button) resultView.findViewById(R.id.disconnect);
        // The localized text carries a "---" placeholder that is replaced by the remaining second
        // count.
        String secondLeft = disconnectString.replace("---", Long.valueOf(secondsLeft).toString());
        btn.setText(secondLeft);

        btn = (Button) resultView.findViewById(R.id.dontdisconnect);
        Controller.getInstance().setTextForView(btn, Messages.LMSG_IDLEIMINENT_DONTDISCONNECT);

        TextView text = (TextView) resultView.findViewById(R.id.message);
        Controller.getInstance().setTextForView(text, Messages.LMSG_IDLEIMINENT_MESSAGE);

        int[] id = { R.id.disconnect,
                     R.id.dontdisconnect };

        // find views
        for (int i = id.length - 1; i >= 0; i--)
        {
            View view = resultView.findViewById(id[i]);
            if (view != null)
                view.setOnClickListener(this);
        }
        // Starts the one-second loop; it keeps running only while a Handler is available.
        updateIDLE_IMMINENT();
        return resultView;
    }

    private void setDisconnectButtonLabel(long _rem)
    {
        View disconnect = null;
        // Before the view exists or after it is destroyed there is no button to update, so the
        // label is skipped.
        if (getView() != null)
            disconnect = getView().findViewById(R.id.disconnect);
        if ((disconnect != null)
            && disconnect instanceof Button)
        {
            String secondLeft = disconnectString.replace("---", Long.valueOf(_rem).toString());
            ((Button) disconnect).setText(secondLeft);
        }
    }

    public boolean updateStatus()
    {
        // Whole seconds elapsed are subtracted: with secondsLeft 31 and 1500 ms elapsed, 1500 /
        // 1000 is 1 and rem is 30; at 31000 ms rem is 0 and the dialog dismisses.
        long rem = secondsLeft - (System.currentTimeMillis() - startingTime) / 1000;
        if (rem <= 0)
            dismiss();
        else
            setDisconnectButtonLabel(rem);
        // The return value tells the loop whether to post another tick.
        return (rem > 0);
    }

    /** Called when a button was clicked */
    public void onClick(View view)
    {
        // The dialog closes before either action runs, whichever button was pressed.
        dismiss();

        // process pressed button
        switch (view.getId())
        {
            case R.id.disconnect:
                // immediately disconnect
                controller.applyExitMode();
                break;

            case R.id.dontdisconnect:
                // postpone idle mode
                Sender.runOnSenderThread(new Runnable() {
                    @Override
                    public void run()
                    {
                        // Network sends happen on the sender thread rather than the UI thread.
                        Sender.sendIdlePostpone();
                    }
                });
                break;

            default:
                break;
        }
    }

    private void updateIDLE_IMMINENT()
    {
        Handler handler = getHandler();
        if (handler != null
            && !dismissed)
        {
            // When updateStatus has dismissed the dialog, nothing is posted, which ends the loop.
            if (updateStatus())
            {
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run()
                    {
                        updateIDLE_IMMINENT();
                    }
                }, 1000l);
            }
        }
    }

    @Override
    public void onStart()
    {
        super.onStart();
        // The loop started in onCreateView already covers the first start; this branch resumes it
        // only after an onStop, keeping the original startingTime.
        if (dismissed)
        {
            dismissed = false;
            updateIDLE_IMMINENT();
        }
    }

    @Override
    public void onStop()
    {
        super.onStop();
        dismissed = true;
    }
}
