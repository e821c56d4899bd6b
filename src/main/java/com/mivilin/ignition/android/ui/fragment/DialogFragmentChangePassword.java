/*
 * Collects the old, new and confirmed password for an active HostLoginTask, found in the
 * connection controller by the task id passed through the arguments. The OK button is enabled only
 * while all three fields are non-empty and the new and confirmation texts are equal. Enter, D-pad
 * center, the IME done action and the OK button all go through nextOrDone, which finishes only
 * while OK is enabled. The result is held in the finished and cancelled flags, and onDismiss hands
 * it to the task: the three texts on a finish, cancelChangePassword on a cancel, and nothing if
 * finished was never set.
 */
package com.mivilin.ignition.android.ui.fragment;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mivilin.ignition.android.Controller;
import com.mivilin.ignition.android.net.asynctask.HostLoginTask;
import com.mivilin.ignition.android.util.FileLogger;
import com.mivilin.ignition.messages.Messages;
import com.mivilin.ignitioneu.android.R;

/**
 * The Dialog for entering the old, new and confirmed new password.
 */
public class DialogFragmentChangePassword extends DialogFragment implements TextWatcher, View.OnKeyListener, TextView.OnEditorActionListener, View.OnClickListener
{
    private static FileLogger.Logger logger = FileLogger.getLogger("DialogFragmentChangePassword");

    private Button buttonOk;
    private EditText oldPass;
    private EditText newPass;
    private EditText confirmPass;
    /**
     * Set by the cancel paths and by done, and read only in onDismiss. A dismiss with finished
     * still false reports nothing to the task.
     */
    boolean cancelled = false;
    boolean finished = false;
    /**
     * Three columns of the layout. They stay null until onCreateView finds them, and
     * updateToConfiguration does nothing while any of them is null.
     */
    View left = null;
    View content = null;
    View right = null;
    /**
     * Key used to look up the HostLoginTask in the connection controller, both on clicks and on
     * dismiss.
     */
    long taskID;
    String parentFragmentTag;

    /**
     * Column positions inside each row of the localization table built in onCreateView.
     */
    static final int RESOURCEID_INDEX = 0;
    static final int RAWTEXTID_INDEX = 1;

    /**
     * Creates a new instance of the dialog
     * 
     * @param parentFragmentTag
     * @param taskID
     * @return the new dialog
     */
    public static DialogFragmentChangePassword newInstance(String parentFragmentTag, long taskID)
    {
        DialogFragmentChangePassword frag = new DialogFragmentChangePassword();
        Bundle args = new Bundle();
        // The task id travels under "referenceID", and onCreate reads it back into taskID from
        // there.
        args.putString("parentFragmentTag", parentFragmentTag);
        args.putLong("referenceID", taskID);
        frag.setArguments(args);
        return frag;
    }

    /**
     * Closes the dialog straight away when the controller reports its library as not loaded.
     */
    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
        if (!Controller.getInstance().isLibraryLoadedFlag())
        {
            dismiss();
        }
    }

    /* (non-Javadoc)
     * @see android.support.v4.app.DialogFragment#onCreate(android.os.Bundle)
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        // Without arguments, taskID stays 0 and parentFragmentTag stays null.
        if (args != null)
        {
            parentFragmentTag = args.getString("parentFragmentTag");
            taskID = args.getLong("referenceID");
        }

        // Frameless black theme, so the dialog covers the screen rather than floating in a window
        // frame.
        setStyle(DialogFragment.STYLE_NO_FRAME, android.R.style.Theme_Black);
    }

    /* (non-Javadoc)
     * @see android.support.v4.app.Fragment#onCreateView(android.view.LayoutInflater, android.view.ViewGroup, android.os.Bundle)
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // inflate the view
        View v = inflater.inflate(R.layout.screen_change_password, container, false);

        // assure the localization
        Controller.getInstance().runLocalization();

        // init password fields
        oldPass = (EditText) v.findViewById(R.id.inputOldPassword);
        newPass = (EditText) v.findViewById(R.id.inputNewPassword);
        confirmPass = (EditText) v.findViewById(R.id.inputConfirmNewPassword);
        buttonOk = (Button) v.findViewById(R.id.btnChangePass);
        // OK starts disabled. The fields are cleared before the text watchers are added, so
        // clearing them does not call afterTextChanged.
        buttonOk.setEnabled(false);
        oldPass.setText("");
        newPass.setText("");
        confirmPass.setText("");
        oldPass.addTextChangedListener(this);
        newPass.addTextChangedListener(this);
        confirmPass.addTextChangedListener(this);
        // The same key listener is also put on the OK button, so pressing Enter while OK has focus
        // goes through nextOrDone as well.
        newPass.setOnKeyListener(this);
        oldPass.setOnKeyListener(this);
        confirmPass.setOnKeyListener(this);
        buttonOk.setOnKeyListener(this);
        oldPass.setOnEditorActionListener(this);
        newPass.setOnEditorActionListener(this);
        confirmPass.setOnEditorActionListener(this);

        // Each row pairs a view id with a localized message id, read through RESOURCEID_INDEX and
        // RAWTEXTID_INDEX.
        int[][] mLocalizedUIElements =
        {
            // resource id, raw text id
            { R.id.btnChangePass, Messages.LMSG_OK },
            { R.id.btnChangePassCancel, Messages.LMSG_CANCEL },
            { R.id.textChangePassTitle, Messages.LMSG_CHANGE_PASSWORD_TITLE },
            { R.id.textChangePassText, Messages.LMSG_CHANGE_PASSWORD_TEXT },
            { R.id.inputOldPassword, Messages.LMSG_CHANGE_PASSWORD_OLD_PASSWORD },
            { R.id.inputNewPassword, Messages.LMSG_CHANGE_PASSWORD_NEW_PASSWORD },
            { R.id.inputConfirmNewPassword, Messages.LMSG_CHANGE_PASSWORD_CONFIRM_NEW_PASSWORD } };

        // Assure the correct localization
        for (int[] element : mLocalizedUIElements)
        {
            View cv = v.findViewById(element[RESOURCEID_INDEX]);
            String text;
            text = Controller.getInstance().getLocalizationHandler().getRawMessage(element[RAWTEXTID_INDEX]);
            // EditText is tested first because it is a subclass of TextView, so the input fields
            // get a hint rather than text. Buttons are also TextViews and receive their label
            // through the TextView branch.
            if (cv instanceof EditText)
            {
                ((EditText) cv).setHint(text);
            }
            else if (cv instanceof TextView)
            {
                ((TextView) cv).setText(text);
            }
            else if (cv instanceof Button)
            {
                ((Button) cv).setText(text);
            }

        }

        // assure the buttons click handling
        int[] mOnClickHandledUIElements =
        { R.id.btnChangePass, R.id.btnChangePassCancel };

        // Only views found in the layout get the click listener, so a missing id is skipped rather
        // than dereferenced.
        for (int resID : mOnClickHandledUIElements)
        {
            View cv = v.findViewById(resID);
            if (cv != null) cv.setOnClickListener(this);
        }

        // set the focus
        View focusView = v.findViewById(R.id.inputOldPassword);
        // Focus starts in the old-password field.
        focusView.requestFocus();

        // update the screen's layout based on the orientation of the device
        Controller.getInstance().getScreenSize();
        left = v.findViewById(R.id.changePassLeftSpace);
        content = v.findViewById(R.id.changePassContent);
        right = v.findViewById(R.id.changePassRightSpace);
        // Applies the orientation layout once at creation, because onConfigurationChanged only
        // runs on later changes.
        updateToConfiguration(getResources().getConfiguration());

        return v;
    }

    /* (non-Javadoc)
     * @see android.support.v4.app.DialogFragment#onCancel(android.content.DialogInterface)
     */
    @Override
    public void onCancel(DialogInterface dialog)
    {
        // Cancelling, for example with Back, sets both flags so that the dismiss that follows
        // reports a cancel to the task.
        if (FileLogger.FULL_LOG_ENABLED) logger.i("onCancel()");
        cancelled = true;
        finished = true;

        super.onCancel(dialog);
    }

    /* (non-Javadoc)
     * @see android.support.v4.app.DialogFragment#onDismiss(android.content.DialogInterface)
     */
    @Override
    public void onDismiss(DialogInterface dialog)
    {
        if (FileLogger.FULL_LOG_ENABLED) logger.i("onDismiss()");
        super.onDismiss(dialog);

        // The task may no longer be active. A null result means there is nothing to notify.
        HostLoginTask task = (HostLoginTask) Controller.getInstance().getConnectionController().getActiveTask(taskID);
        if (task != null)
        {
            // if the dialog has finished then notify the listener
            if (finished)
            {
                if (!cancelled)
                {
                    // The field contents are read here at dismiss time, after the OK guard in
                    // nextOrDone has confirmed that the new and confirmation texts match.
                    task.setNewPasswords(oldPass.getEditableText().toString(), newPass.getEditableText().toString(), confirmPass.getEditableText().toString());
                }
                else
                {
                    task.cancelChangePassword();
                }
            }
        }
    }

    /**
     * Finishes the dialog if the OK button is enabled
     */
    private void nextOrDone()
    {
        // perform the action only if the button is currently enabled
        if (buttonOk.isEnabled())
        {
            // Passing true marks the result as a finish. cancelled is not touched, so onDismiss
            // sends the passwords.
            done(true);
        }
    }

    /**
     * Stores the finished state and dismisses the dialog
     */
    private void done(boolean finished)
    {
        // Sets the flag before dismissing, because onDismiss reads it.
        this.finished = finished;
        dismiss();
    }

    /**
     * Called when the screen has been changed and updates the position of the different UI elements.
     * 
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        // Re-runs the layout for the new orientation.
        updateToConfiguration(newConfig);
    }

    /**
     * Updates the layout of the dialog
     * 
     * @param configuration
     */
    private void updateToConfiguration(Configuration configuration)
    {
        // update the Layout based on the orientation of the device
        if (left != null && content != null && right != null)
        {
            // Small, normal and large screens keep the weights from the layout file. Only other
            // size classes reach the default branch.
            switch (Controller.getInstance().getScreenSize())
            {
                case Configuration.SCREENLAYOUT_SIZE_LARGE:
                case Configuration.SCREENLAYOUT_SIZE_NORMAL:
                case Configuration.SCREENLAYOUT_SIZE_SMALL:
                    break;
                default:
                {
                    LinearLayout.LayoutParams lp;
                    // Landscape uses weights 30/40/30, so the content takes 40 of 100 parts of the
                    // width, with a 25 pixel top margin.
                    if (configuration.orientation == Configuration.ORIENTATION_LANDSCAPE)
                    {
                        left.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 30));
                        lp = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 40);
                        lp.setMargins(0, 25, 0, 0);
                        content.setLayoutParams(lp);
                        right.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 30));
                    }
                    else
                        if (configuration.orientation == Configuration.ORIENTATION_PORTRAIT)
                        {
                            // Portrait uses weights 20/60/20, giving the content 60 of 100 parts,
                            // with a 350 pixel top margin. Any other orientation value leaves the
                            // current parameters unchanged.
                            left.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 20));
                            lp = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 60);
                            lp.setMargins(0, 350, 0, 0);
                            content.setLayoutParams(lp);
                            right.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 20));
                        }

                    break;
                }
            }
        }
    }

    /** (non-Javadoc)
     * @see android.text.TextWatcher#onTextChanged(java.lang.CharSequence, int, int, int)
     */
    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count)
    {
    }

    /** (non-Javadoc)
     * @see android.text.TextWatcher#beforeTextChanged(java.lang.CharSequence, int, int, int)
     */
    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after)
    {
    }

    /** (non-Javadoc)
     * @see android.text.TextWatcher#afterTextChanged(android.text.Editable)
     */
    @Override
    public void afterTextChanged(Editable s)
    {
        boolean showButton = false;
        // Example: old "a", new "xy", confirm "xy" enables OK; confirm "x" disables it; an empty
        // old field keeps it disabled whatever the other two contain.
        if (oldPass.length() >= 1 && newPass.length() >= 1 && confirmPass.length() >= 1)
        {
            showButton = newPass.getText().toString().equals(confirmPass.getText().toString());
        }

        buttonOk.setEnabled(showButton);
    }

    /**
     * Key listener
     * 
     * @param view
     *            - the view of the key
     * @param keyCode
     *            - the key highlighted
     * @param event
     *            - the key event
     */
    @Override
    public boolean onKey(View view, int keyCode, KeyEvent event)
    {
        boolean r = false;
        // Key-down events are ignored and return false. Enter or D-pad center is acted on and
        // consumed only on the following non-down event, and any other key returns false so it is
        // handled normally.
        switch (event.getAction())
        {
            case KeyEvent.ACTION_DOWN:
                break;
            default:
                switch (keyCode)
                {
                    case KeyEvent.KEYCODE_ENTER:
                    case KeyEvent.KEYCODE_DPAD_CENTER:
                        nextOrDone();
                        r = true;
                        break;
                    default:
                }
                break;
        }
        return r;
    }

    /** (non-Javadoc)
     * @see android.widget.TextView.OnEditorActionListener#onEditorAction(android.widget.TextView, int, android.view.KeyEvent)
     */
    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
    {
        boolean r = false;
        // IME_NULL is included alongside the done action so that an Enter reported this way also
        // attempts to finish.
        if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_NULL)
        {
            // perform the action defined before
            nextOrDone();
            r = true;
        }
        return r;
    }

    /** (non-Javadoc)
     * @see android.view.View.OnClickListener#onClick(android.view.View)
     */
    @Override
    public void onClick(View view)
    {
        // react only while the login task is active
        HostLoginTask task = (HostLoginTask) Controller.getInstance().getConnectionController().getActiveTask(taskID);
        // When no active task is found, neither button does anything and the dialog stays open.
        if (task != null)
        {
            switch (view.getId())
            {
                case R.id.btnChangePass:
                    nextOrDone();
                    break;

                case R.id.btnChangePassCancel:
                    // Both flags are set before dismiss so that onDismiss calls
                    // cancelChangePassword.
                    cancelled = true;
                    finished = true;
                    dismiss();
                    break;

                default:
            }
        }
    }
}
