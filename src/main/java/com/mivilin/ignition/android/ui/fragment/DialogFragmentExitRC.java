/*
 * Asks whether leaving the remote screen should return to the computer list or exit the program,
 * with an "always use" checkbox that starts from the "AlwaysUse" preference. Unchecking the box
 * stores false right away. A checked state is saved only when an exit button is clicked. On an
 * exit click with the box checked, the chosen behaviour is saved under "LeaveBehavior" before
 * RemoteScreenController carries it out. Button and checkbox labels are set in onResume, so they
 * are reapplied each time the dialog resumes.
 */
package com.mivilin.ignition.android.ui.fragment;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.mivilin.ignition.android.Constants;
import com.mivilin.ignition.android.Controller;
import com.mivilin.ignition.android.rc.ui.RemoteScreenController;
import com.mivilin.ignition.messages.LocalizationHandler;
import com.mivilin.ignition.messages.Messages;
import com.mivilin.ignitioneu.android.R;

/**
 * Dialog to ask the user how to exit from the remote screen.
 *
 */
public class DialogFragmentExitRC extends DialogFragment implements CompoundButton.OnCheckedChangeListener, View.OnClickListener
{

    /**
     * Closes the dialog at once when the controller reports its library as not loaded.
     */
    @Override
    public void onAttach( Activity activity )
    {
        super.onAttach( activity );
        if( !Controller.getInstance().isLibraryLoadedFlag() )
        {
            dismiss();
        }
    }

    @Override
    public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState )
    {
        View resultView = inflater.inflate( R.layout.dlg_exitrc, container );
        if( Controller.getInstance() != null )
        {
            Controller.getInstance().runLocalization();
        }

        getDialog().requestWindowFeature( Window.FEATURE_NO_TITLE );
        View view = resultView.findViewById( R.id.btnExitToHostList );
        view.setOnClickListener( this );
        view = resultView.findViewById( R.id.btnExitToHomeScreen );
        view.setOnClickListener( this );

        // load the always use preferences
        boolean alwaysUse = ( (Boolean) Controller.getInstance().getPreference( "AlwaysUse" ) ).booleanValue();

        // The preference read above must hold a Boolean; a missing value would fail when it is
        // unboxed.
        CheckBox alwaysUseCB = (CheckBox) resultView.findViewById( R.id.chkboxAlwaysUse );
        // The listener is attached before setChecked. Loading true calls onCheckedChanged with
        // true, which stores nothing, so the preference is not rewritten just by opening the
        // dialog.
        alwaysUseCB.setOnCheckedChangeListener( this );
        alwaysUseCB.setChecked( alwaysUse );

        return resultView;
    }

    // OnKey listener for a dialog
    public boolean onKey( DialogInterface dialog, int keyCode, KeyEvent event )
    {
        // Acts only on key-up. Back closes the dialog and is reported as handled. Space flips the
        // checkbox when it has focus but still returns false.
        boolean isHandled = false;
        if( event.getAction() == KeyEvent.ACTION_UP )
        {
            switch( keyCode )
            {
                case KeyEvent.KEYCODE_BACK:
                {
                    dialog.dismiss();
                    isHandled = true;
                    break;
                }
                case KeyEvent.KEYCODE_SPACE:
                {
                    View v = getDialog().getCurrentFocus();
                    if( v != null )
                    {
                        if( v.getId() == R.id.chkboxAlwaysUse )
                        {
                            boolean isChecked = ( (CheckBox) v ).isChecked();
                            ( (CheckBox) v ).setChecked( !isChecked );
                        }
                    }
                    break;
                }
            }
            
        }
        return isHandled;
    }

    /* (non-Javadoc)
     * @see android.widget.CompoundButton.OnCheckedChangeListener#onCheckedChanged(android.widget.CompoundButton, boolean)
     */
    @Override
    public void onCheckedChanged( CompoundButton buttonView, boolean isChecked )
    {
        // Only a cleared box is saved here. A checked state waits for onClick, which saves it
        // together with the leave behaviour.
        if( !isChecked )
        {
            // store the cleared always use option right away
            Controller.getInstance().setPreference( "AlwaysUse", isChecked );
        }

    }

    /* (non-Javadoc)
     * @see android.view.View.OnClickListener#onClick(android.view.View)
     */
    @Override
    public void onClick( View view )
    {
        // The checkbox reference is taken before dismiss, so it can still be read after the dialog
        // closes.
        CheckBox alwaysUseCB = (CheckBox) getView().findViewById( R.id.chkboxAlwaysUse );
        switch( view.getId() )
        {
            case R.id.btnExitToHomeScreen:
            {
                dismiss();
                if( alwaysUseCB.isChecked() )
                {
                    // "LeaveBehavior" is written only while the box is checked. Otherwise the
                    // earlier stored value stays.
                    Controller.getInstance().setPreference( "LeaveBehavior", Constants.LEAVE_CLOSE );
                }
                RemoteScreenController.getInstance( 0L ).exitIgnition();
                break;
            }
            case R.id.btnExitToHostList:
            {
                dismiss();
                if( alwaysUseCB.isChecked() )
                {
                    // Same rule as the home-screen branch, but storing the computer-list behaviour
                    // before returning to the list.
                    Controller.getInstance().setPreference( "LeaveBehavior", Constants.LEAVE_COMPUTER_LIST );
                }
                RemoteScreenController.getInstance( 0L ).returnToComputerList();
                break;
            }
        }

        // Runs for every click and saves the box's final state, which is how a checked box gets
        // persisted.
        Controller.getInstance().setPreference( "AlwaysUse", alwaysUseCB.isChecked() );
    }

    /* (non-Javadoc)
     * @see android.support.v4.app.Fragment#onResume()
     */
    @Override
    public void onResume()
    {
        super.onResume();
        // Labels are assigned on each resume, so they follow the localization handler's current
        // messages.
        LocalizationHandler localizer = Controller.getInstance().getLocalizationHandler();
        TextView tv = (TextView) getView().findViewById( R.id.btnExitToHostList );
        tv.setText( localizer.getRawMessage( Messages.LMSG_BACK_TO_COMPUTER_LIST ) );
        tv = (TextView) getView().findViewById( R.id.btnExitToHomeScreen );
        tv.setText( localizer.getRawMessage( Messages.LMSG_EXIT_PROGRAM ) );
        tv = (TextView) getView().findViewById( R.id.chkboxAlwaysUse );
        tv.setText( localizer.getRawMessage( Messages.LMSG_ALWAYS_USE ) );
    }
}
