/*
 * Offers two key combinations plus Cancel in a dialog with no title, labelling and sending them
 * differently depending on whether the remote host is a Mac. mIsMAC is read from the remote
 * controller task only when the hosting activity is a BaseActivityProxy. For a non-Mac host each
 * combination button sends one special action. For a Mac host it sends raw key press and release
 * sequences; the second button types a backtick through the activity's key handler, framed by a
 * Cmd press and release unless the Cmd toggle is checked. Every click, Cancel included, closes the
 * dialog.
 */
package com.mivilin.ignition.android.ui.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ToggleButton;

import com.mivilin.ignition.android.BaseActivityProxy;
import com.mivilin.ignition.android.Controller;
import com.mivilin.ignition.android.rc.net.Protocol;
import com.mivilin.ignition.android.rc.net.Sender;
import com.mivilin.ignition.messages.LocalizationHandler;
import com.mivilin.ignition.messages.Messages;
import com.mivilin.ignitioneu.android.R;
import com.mivilin.ignitioneu.android.RemoteControlProxy;

/**
 * Dialog to contain extra input buttons for features not available on the virtual keyboard of Android.
 *
 */
public class DialogFragmentComboKeys extends DialogFragment implements View.OnClickListener
{
    /**
     * Stays false unless onAttach finds a BaseActivityProxy, so other activities get the non-Mac
     * labels and actions.
     */
    boolean mIsMAC = false;

    /**
     * Closes the dialog at once if the library is not loaded, and in that case the host type is
     * not queried.
     */
    @Override
    public void onAttach( Activity activity )
    {
        super.onAttach( activity );
        if( !Controller.getInstance().isLibraryLoadedFlag() )
        {
            dismiss();
        }
        else if( activity instanceof BaseActivityProxy )
        {
            mIsMAC = Controller.getInstance().getRemoteControllerTask().isHostMac();
        }
    }

    @Override
    public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState )
    {
        View resultView = inflater.inflate( R.layout.dlg_keycombos, container );
        if( Controller.getInstance() != null )
        {
            Controller.getInstance().runLocalization();
        }

        // Removes the dialog's title bar.
        getDialog().requestWindowFeature( Window.FEATURE_NO_TITLE );
        LocalizationHandler localizer = Controller.getInstance().getLocalizationHandler();
        Button btn = (Button) resultView.findViewById( R.id.btnCombocancel );
        btn.setText( localizer.getRawMessage( Messages.LMSG_CANCEL ) );
        btn.setOnClickListener( this );
        btn = (Button) resultView.findViewById( R.id.btnAlttab );
        // The labels depend on mIsMAC, which onAttach set before the view was created.
        btn.setText( mIsMAC ? "Cmd-Tab" : "Alt-Tab" );
        btn.setOnClickListener( this );
        btn = (Button) resultView.findViewById( R.id.btnCtrlaltdel );
        btn.setText( mIsMAC ? "Cmd-`" : "Ctrl-Alt-Del" );
        btn.setOnClickListener( this );

        return resultView;
    }

    @Override
    public void onClick( View v )
    {
        switch( v.getId() )
        {
            case R.id.btnAlttab:
            {
                // For a Mac host, the two keys are pressed and released in nested order, with Tab
                // inside the Cmd hold.
                if( mIsMAC )
                {
                    // Cmd down, Tab down, Tab up, Cmd up
                    Sender.sendKeyAction( Protocol.INPUT_KEY_PRESS, Protocol.VK_LWIN, 0, 0 );
                    Sender.sendKeyAction( Protocol.INPUT_KEY_PRESS, Protocol.VK_TAB, 0, 0 );
                    Sender.sendKeyAction( Protocol.INPUT_KEY_RELEASE, Protocol.VK_TAB, 0, 0 );
                    Sender.sendKeyAction( Protocol.INPUT_KEY_RELEASE, Protocol.VK_LWIN, 0, 0 );
                }
                else
                {
                    Sender.sendSpecialAction( Protocol.RCPK_SPEC_ALTTAB );
                }
                break;
            }
            case R.id.btnCtrlaltdel:
            {
                if( mIsMAC )
                {
                    // The Cmd toggle is looked up in this fragment's view. If it is absent, it
                    // counts as unchecked.
                    ToggleButton cmdToggle = (ToggleButton) this.getView().findViewById( R.id.tbtnCmd );
                    boolean isChecked = false;
                    if( cmdToggle != null )
                    {
                        isChecked = cmdToggle.isChecked();
                    }
                    // When the toggle is checked, no Cmd press or release is sent around the
                    // backtick.
                    if( !isChecked )
                    {
                        Sender.sendKeyAction( Protocol.INPUT_KEY_PRESS, Protocol.VK_LWIN, 0, 256 );
                    }
                    // The hosting activity must be a RemoteControlProxy. Any other activity makes
                    // this cast throw.
                    RemoteControlProxy act = ( (RemoteControlProxy) getActivity() );
                    act.getRealScreen().getKeyHandler().commitText( "`", 0 );
                    if( !isChecked )
                    {
                        Sender.sendKeyAction( Protocol.INPUT_KEY_RELEASE, Protocol.VK_LWIN, 0, 256 );
                    }
                }
                else
                {
                    Sender.sendSpecialAction( Protocol.RCPK_SPEC_CTRLALTDEL );
                }
                break;
            }
        }
        // Reached after every click, including Cancel, which has no case of its own.
        dismiss();
    }
}
