/*
 * Wraps a profile picker in a DialogFragment. newInstance packs the profile list and the current
 * profile id into the fragment arguments, and onCreate reads them back. onCreateDialog then builds
 * the picker from them and registers this fragment as its listener. A chosen profile id leaves as
 * a broadcast, not a direct call.
 */
package com.mivilin.ignition.android.ui.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.mivilin.ignition.android.Controller;
import com.mivilin.ignition.android.preference.ProfileList;
import com.mivilin.ignition.android.ui.dialog.DialogProfileSelect;

public class DialogFragmentProfileSelect extends DialogFragment implements DialogProfileSelect.OnLMIProfileSelectionListener {

    private ProfileList profileList;
    private long currentProfileID;

    /**
     * Keeping the values in the arguments lets the framework restore them when it recreates the
     * fragment.
     */
    public static DialogFragmentProfileSelect newInstance(ProfileList profileList, long currentProfileID) {
        DialogFragmentProfileSelect frag = new DialogFragmentProfileSelect();
        Bundle args = new Bundle();
        args.putParcelable("profileList", profileList);
        args.putLong("currentProfileID", currentProfileID);
        frag.setArguments(args);
        return frag;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        if (!Controller.getInstance().isLibraryLoadedFlag()) {
            dismiss();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        // Without arguments the list stays null and the current id stays 0.
        if (args != null) {
            profileList = args.getParcelable("profileList");
            currentProfileID = args.getLong("currentProfileID");
        }

    }

    @Override
    public Dialog onCreateDialog (Bundle savedInstanceState) {
        // The superclass dialog is discarded; the returned picker becomes the fragment's dialog.
        super.onCreateDialog(savedInstanceState);


        if(Controller.getInstance() != null) {
            Controller.getInstance().runLocalization();
        }

        DialogProfileSelect dlg = new DialogProfileSelect(Controller.getInstance().getContext());
        dlg.setSelectableProfiles(profileList, currentProfileID);
        dlg.setOnLMIProfileSelectionListener(this);

        return dlg;
    }

    @Override
    public void onLMIProfileSelected(long profileID) {
        Intent intent = new Intent();
        intent.setAction("com.mivilin.ignition.android.PROFILE_SELECTED");
        intent.putExtra("profileID", profileID);
        // Sent through the controller's context with the id as a long extra under "profileID"; any
        // receiver registered for this action gets it.
        Controller.getInstance().getContext().sendBroadcast(intent);
    }

}
