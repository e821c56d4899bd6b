/*
 * Shows a server-sent message box whose buttons are built at runtime from parallel id and label
 * arrays, and sends the chosen button id back over the sender thread. With no buttons it shows a
 * single local Close button that sends nothing. For two message ids a "show this notification"
 * checkbox appears. Its state is written to a boolean preference on any click and mirrored into a
 * matching CheckBoxPreference on the settings screen, if that screen is open.
 */
package com.mivilin.ignition.android.ui.dialog;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.mivilin.ignition.android.Constants;
import com.mivilin.ignition.android.Controller;
import com.mivilin.ignition.android.rc.net.Sender;
import com.mivilin.ignition.android.rc.ui.RemoteScreenController;
import com.mivilin.ignition.android.ui.screen.SettingsScreen;
import com.mivilin.ignition.messages.Messages;
import com.mivilin.ignitioneu.android.R;

public class NotificationMessageBox extends NotificationDialog implements View.OnClickListener
{
        public static final int NOTIFICATION_WIDTH = 240;

        private String   message;
        /**
         * Parallel to buttonLabel: index i gives the id sent back and the text shown for button i.
         */
        private int[]    buttonID;
        private String[] buttonLabel;
        /**
         * Preference key tied to the checkbox; non-null only for the two message ids below, and it
         * decides whether the checkbox is shown and saved.
         */
        private String   checkboxPreference;
        private CheckBox checkBox;

        public NotificationMessageBox()
        {
        }

        NotificationMessageBox(NotificationData data, Context context, Handler handler, int messageID, String message, int[] buttonID, String[] buttonLabel)
        {
        super(data, context, handler, messageID);

        this.message = message;
        this.buttonID = buttonID;
        this.buttonLabel = buttonLabel;
        switch (messageID)
        {
        case Constants.MESSAGE_ID_KEY_LOCK_NOTIFICATION:
            checkboxPreference = "KeyLockNotification";
            break;
        case Constants.MESSAGE_ID_SCREEN_BLANK_NOTIFICATION:
            checkboxPreference = "ScreenBlankNotification";
            break;
        default:
            checkboxPreference = null;
            break;
        }
    }

        @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
        {
            // Inflate view
            getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
            View resultView = inflater.inflate(R.layout.dlg_notification, container);

            // create buttons
            if (buttonID == null || buttonLabel == null || buttonID.length != buttonLabel.length)
            {
                // The view is inflated first but is not returned when the arrays are missing or
                // their lengths differ.
                return null;
            }

            final int buttonNum = buttonID.length;
            final int[] myIDs = buttonID;
            final String[] myLabels = buttonLabel;

            LinearLayout ll = (LinearLayout) resultView.findViewById(R.id.notficationButtonLayout);
            if (ll != null)
            {
                // The weight sum equals the button count and each button gets weight 1, so three
                // buttons take a third of the row each.
                ll.setWeightSum(buttonNum);
            }
            if (buttonNum == 0)
            {
               Button button = new Button(resultView.getContext());
               // Integer.MAX_VALUE marks the local Close button; onClick checks it to skip the
               // reply.
               button.setId(Integer.MAX_VALUE);
               button.setWidth(240);
               Controller.getInstance().setTextForView(button, Messages.LMSG_NOTIFICATION_DISMISS);
               // A 32 dp minimum converted to pixels: at 320 dpi this is 32 * 320 / 160 = 64 px,
               // at 160 dpi it is 32 px.
               int min_width_and_height = (int) ((32 * Controller.getInstance().getDensityDpi() / 160.0f));
               button.setMinimumHeight(min_width_and_height);
               button.setMinimumWidth(min_width_and_height);
               button.setBackgroundResource(R.drawable.button_black_s);
               Controller.getInstance().setTextForView(button, Messages.LMSG_CLOSE);
               button.setTextColor(Color.WHITE);
               button.setTypeface(Typeface.SANS_SERIF, Typeface.BOLD);
               button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
               button.setGravity(Gravity.CENTER);
               ll.addView(button);
               ll.setGravity(Gravity.CENTER);
               button.setOnClickListener(this);

            } else
            {

                Button[] buttons = new Button[buttonNum];
                Context context = resultView.getContext();
                // create buttons
                for (int i = 0; i < buttonNum; i++)
                {
                    Button button = new Button(context);

                    LayoutParams buttonLp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                    button.setLayoutParams(buttonLp);

                    // setup button
                    button.setId(myIDs[i]);
                    button.setText(myLabels[i]);
                    buttonLp.weight = 1.0f;
                    int min_width_and_height = (int) ((32 * Controller.getInstance().getDensityDpi() / 160.0f));
                    button.setMinimumHeight(min_width_and_height);
                    button.setMinimumWidth(min_width_and_height);
                    button.setBackgroundResource(R.drawable.button_black_s);
                    button.setTextColor(Color.WHITE);
                    button.setTypeface(Typeface.SANS_SERIF, Typeface.BOLD);
                    button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);

                    // Every button after the first gets a 10-pixel left gap from its neighbour.
                    if (i > 0)
                    {
                        buttonLp.leftMargin = 10;
                    }
                    ll.addView(button, buttonLp);

                    // add event listener
                    button.setOnClickListener(this);

                    // add to view
                    buttons[i] = button;
                }
            }

            TextView textMsg = (TextView) resultView.findViewById(R.id.notficationMessage);
            if (textMsg != null)
            {
               textMsg.setText(message);
            }
            if (checkboxPreference != null)
            {
               checkBox = (CheckBox) resultView.findViewById(R.id.notificationCheckbox);
               checkBox.setVisibility(View.VISIBLE);
               // The box starts checked, so closing without unticking stores true for the
               // preference.
               checkBox.setChecked(true);
            }

            return resultView;
        }

        /** {@inheritDoc} */
    @Override
    public void onClick(View button)
    {
        if (checkboxPreference != null)
        {
            // The checkbox state is saved whichever button was pressed, before the dialog closes.
            Controller.getInstance().setPreference(checkboxPreference, checkBox.isChecked());
            SettingsScreen settingsScreen = RemoteScreenController.getInstance(0).getSettingsScreen();

            if (settingsScreen != null && settingsScreen.getPreferenceScreen() != null)
            {
                // Scans the open settings screen's items for the preference with the same key so
                // its visible checkbox matches the stored value.
                ListAdapter la = settingsScreen.getPreferenceScreen().getRootAdapter();
                if (la != null)
                {
                    for (int i = 0; i < la.getCount(); ++i)
                    {
                        Object o = la.getItem(i);
                        if (o instanceof Preference && ((Preference) o).getKey() != null && ((Preference) o).getKey().equals(checkboxPreference))
                        {
                            ((CheckBoxPreference) o).setChecked(checkBox.isChecked());
                        }
                    }
                }
            }
        }
        // The dialog closes before the answer is sent.
        dismiss();
        final int buttonID = button.getId();
        if (buttonID != Integer.MAX_VALUE)
          Sender.runOnSenderThread(new Runnable() {
              @Override
              public void run()
              {
                  // The reply pairs this dialog's message id with the pressed button id, sent from
                  // the sender thread.
                  Sender.sendMsgBoxAnswer(messageID(), buttonID);
              }
          });
    }
        @Override
        public void onResume()
        {
                super.onResume();
                // The checkbox label is set here rather than in onCreateView, so it is refreshed
                // each time the dialog resumes.
                if (checkBox != null)
                checkBox.setText(Controller.getInstance().getRawMessage(Messages.LMSG_SHOW_THIS_NOTIFICATION));
    }
}
