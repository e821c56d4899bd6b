/*
 * Shows a two-button dialog from the create-folder layout with a fixed title and localized OK and
 * Cancel labels. Both buttons share one click handler, which only closes the dialog.
 */
package com.mivilin.ignition.android.ui.fragment;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.mivilin.ignition.android.Controller;
import com.mivilin.ignition.messages.Messages;
import com.mivilin.ignitioneu.android.R;

/**
 * The Dialog for creating new folder at the current directory.
 */
public class DialogFMCreateNewFolder extends DialogFragment implements View.OnClickListener
{
    /**
     * Public constant key. Nothing in this class reads arguments under it.
     */
    public static final String ARGKEY_FM_CREATE_NEW_FOLDER_ID = "DialogFMCreateNewFolder";

    /* (non-Javadoc)
     * @see android.support.v4.app.DialogFragment#onCreate(android.os.Bundle)
     */
    @Override
    public void onCreate( Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );
    }

    /* (non-Javadoc)
     * @see android.support.v4.app.DialogFragment#onSaveInstanceState(android.os.Bundle)
     */
    @Override
    public void onSaveInstanceState( Bundle args )
    {
        super.onSaveInstanceState( args );
    }

    /* (non-Javadoc)
     * @see android.support.v4.app.DialogFragment#onCreateView(android.view.LayoutInflater, android.view.ViewGroup, android.os.Bundle)
     */
    @Override
    public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState )
    {
        // Inflated with no parent, so the root element's layout parameters are not resolved
        // against a container.
        View v = inflater.inflate( R.layout.dlg_fm_create_new_folder, null );
        // The title is a fixed literal, while the button labels below come from the localization
        // handler.
        getDialog().setTitle( "_Create new folder:" );
        Button okButton = (Button) v.findViewById( R.id.btn_create_new_folder_ok );
        okButton.setText( Controller.getInstance().getLocalizationHandler().getRawMessage( Messages.LMSG_OK ) );
        okButton.setOnClickListener( this );
        Button cancelButton = (Button) v.findViewById( R.id.btn_create_new_folder_cancel );
        cancelButton.setText( Controller.getInstance().getLocalizationHandler().getRawMessage( Messages.LMSG_CANCEL ) );
        cancelButton.setOnClickListener( this );
        return v;
    }

    /* (non-Javadoc)
     * @see android.support.v4.app.DialogFragment#onStart()
     */
    @Override
    public void onStart()
    {
        super.onStart();
    }

    /* (non-Javadoc)
     * @see android.view.View.OnClickListener#onClick(android.view.View)
     */
    @Override
    public void onClick( View v )
    {
        // Both buttons end up here. No button id is checked, and either one just closes the
        // dialog.
        dismiss();
    }
}
