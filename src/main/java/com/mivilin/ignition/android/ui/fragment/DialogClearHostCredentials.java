/*
 * Asks whether to clear the saved login details of one host, carrying the Host and the tag of the
 * calling fragment in its arguments bundle. The clear button briefly points the "SelectedHost"
 * preference at this dialog's host, removes five login-related preferences, and then restores the
 * previous selection. It then looks up the parent fragment by tag through BaseAsyncTask and asks
 * it to refresh its host details. Cancel only closes the dialog, and so does clear, once its work
 * is done.
 */
package com.mivilin.ignition.android.ui.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.mivilin.ignition.android.Controller;
import com.mivilin.ignition.android.net.asynctask.BaseAsyncTask;
import com.mivilin.ignition.android.preference.Host;
import com.mivilin.ignition.android.util.FileLogger;
import com.mivilin.ignition.messages.Messages;
import com.mivilin.ignitioneu.android.R;

/**
 * Dialog used for clearing the user name and password for one host. 
 */
public class DialogClearHostCredentials extends DialogFragment implements View.OnClickListener
{
    /**
     * Used only to log when the fragment found under the parent tag cannot be treated as a
     * FragmentComputerDetails.
     */
    private static FileLogger.Logger logger = FileLogger.getLogger( "DialogClearHostCredentials" );

    /**
     * Bundle key for the Host, stored as a Serializable by setHost and read back in onClick.
     */
    private static final String KEY_HOST = "HOST";

    /**
     * If the controller reports that its library is not loaded, the dialog dismisses itself while
     * attaching instead of being shown.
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

    /**
     * The arguments bundle must be attached before setHost, because setHost writes into
     * getArguments(); with the calls swapped it would hit a null bundle. The parent tag is then
     * put into the same bundle object that is already attached.
     */
    public static DialogClearHostCredentials newInstance( final Host _host, final String parentFragmentTag )
    {
        DialogClearHostCredentials resultDlg = new DialogClearHostCredentials();
        Bundle args = new Bundle();
        resultDlg.setArguments( args );
        resultDlg.setHost( _host );
        args.putString( "parentFragmentTag", parentFragmentTag );
        return resultDlg;
    }

    /* (non-Javadoc)
     * @see android.support.v4.app.DialogFragment#onCreate(android.os.Bundle)
     */
    @Override
    public void onCreate( Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );
    }

    /**
     * Precondition: arguments must already be set, as newInstance does; otherwise getArguments()
     * returns null and this call fails.
     */
    public void setHost( Host _host )
    {
        getArguments().putSerializable( KEY_HOST, _host );
    }

    /* (non-Javadoc)
     * @see android.support.v4.app.DialogFragment#onCreateView(android.view.LayoutInflater, android.view.ViewGroup, android.os.Bundle)
     */
    @Override
    public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState )
    {
        View v = inflater.inflate( R.layout.dlg_clear_host_crendentials, container );
        TextView messageText = (TextView) v.findViewById( R.id.textMessage );
        messageText.setText( Controller.getInstance().getLocalizationHandler().getRawMessage( Messages.LMSG_DIALOG_CLEARCREDENTIALS_DESCONECOMPUTER ) );
        getDialog().setTitle( Controller.getInstance().getLocalizationHandler().getRawMessage( Messages.LMSG_COMPUTERDETAILS_CLEARLOGINDETAILSTITLE ) );
        ( (TextView) getDialog().findViewById( android.R.id.title ) ).setSingleLine( false );
        Button btn;
        btn = (Button) v.findViewById( R.id.btnClearUserNameAndPwd );
        // Each button is labelled and wired only if the layout contains it, so a layout without
        // one of them does not cause a null dereference.
        if( btn != null )
        {
            btn.setText( Controller.getInstance().getLocalizationHandler().getRawMessage( Messages.LMSG_DIALOG_CLEARCREDENTIALS_BUTTONCLEAR ) );
            btn.setOnClickListener( this );
        }
        btn = (Button) v.findViewById( R.id.btnCancel );
        if( btn != null )
        {
            btn.setText( Controller.getInstance().getLocalizationHandler().getRawMessage( Messages.LMSG_DIALOG_CLEARCREDENTIALS_BUTTONCANCEL ) );
            btn.setOnClickListener( this );
        }
        return v;
    }

    /* (non-Javadoc)
     * @see android.support.v4.app.DialogFragment#onResume()
     */
    @Override
    public void onResume()
    {
        super.onResume();

    }

    /* (non-Javadoc)
     * @see android.view.View.OnClickListener#onClick(android.view.View)
     */
    @Override
    public void onClick( View v )
    {
        switch( v.getId() )
        {
            case R.id.btnClearUserNameAndPwd:
            {
                Bundle args = getArguments();
                if( args != null )
                {
                    Controller controller = Controller.getInstance();
                    // temporarily select the host so its stored credentials can be removed
                    String oldHost = (String) controller.getPreference( "SelectedHost" );
                    // The five removals below act on whichever host is selected at that moment, so
                    // this switch must come before them.
                    controller.setPreference( "SelectedHost", ( (Host) args.getSerializable( KEY_HOST ) ).hostId );
                    controller.removePreference( "hostloginname" );
                    controller.removePreference( "hostloginpassword" );
                    controller.removePreference( "hostlogincryptedcred" );
                    controller.removePreference( "hostloginremember" );
                    controller.removePreference( "hostdomain" );
                    // Restores the selection the user had before. It is skipped if any call above
                    // throws, leaving the cleared host selected.
                    controller.setPreference( "SelectedHost", oldHost );
                    String parentFragmentTag = args.getString( "parentFragmentTag" );
                    try
                    {
                        // The parent is found in BaseAsyncTask's listener registry by tag. A null
                        // result or a different type throws inside the try, and that is only
                        // logged.
                        FragmentComputerDetails parentFragment = (FragmentComputerDetails) BaseAsyncTask.getITaskListener( parentFragmentTag );
                        parentFragment.updateHostDetails();
                    }
                    catch( Exception e )
                    {
                        logger.e( "Found fragment doesn't seem to bee a FragmentComputerDeails!" );
                    }
                }
                // Dismisses even when there are no arguments and nothing was cleared.
                dismiss();
                break;
            }
            case R.id.btnCancel:
            {
                dismiss();
                break;
            }

        }
    }
}
