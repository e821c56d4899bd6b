/*
 * Builds the settings dialog: it fills the title, button captions and info texts through the
 * controller's localization handler, shows the full version string, and reveals the first-time
 * user flow info text and button when that flow is enabled. Button clicks come back to onClick in
 * this fragment. The two delete buttons only raise a confirmation notification carrying a task
 * constant, and the flow button hands off to the hosting main pager proxy's screen. The fragment
 * dismisses itself at attach time if the library flag is false, and its window style follows the
 * controller's reported screen size.
 */
package com.mivilin.ignition.android.ui.fragment;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.mivilin.ignition.android.Constants;
import com.mivilin.ignition.android.Controller;
import com.mivilin.ignition.android.ui.dialog.NotificationConfirmData;
import com.mivilin.ignition.messages.Messages;
import com.mivilin.ignitioneu.android.MainPagerProxy;
import com.mivilin.ignitioneu.android.R;

public class DialogFragmentMainSettings extends DialogFragment
                                        implements View.OnClickListener {


    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Dismissing here, before any view exists, closes the dialog when the library flag is
        // false.
        if (!Controller.getInstance().isLibraryLoadedFlag()) {
            dismiss();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Large and extra-large screens get the windowed dialog style and every other known size
        // the full-screen style; with an undefined size no style is set and the DialogFragment
        // default applies.
        if(Controller.getInstance().getScreenSize() == Configuration.SCREENLAYOUT_SIZE_LARGE ||
                Controller.getInstance().getScreenSize() == Configuration.SCREENLAYOUT_SIZE_XLARGE) {
            setStyle(DialogFragment.STYLE_NO_FRAME, R.style.wndDialog);
        }
        else if(Controller.getInstance().getScreenSize() != Configuration.SCREENLAYOUT_SIZE_UNDEFINED) {
            setStyle(DialogFragment.STYLE_NO_FRAME, R.style.dialogFullScreen);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        /* inflate the main layout for the dialog */
        View view = inflater.inflate(R.layout.dlg_login_data_clear, container, false);

        if(Controller.getInstance() != null) {
            // Localization runs before any text below is set from the localization handler.
            Controller.getInstance().runLocalization();
        }
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Title
        TextView title = (TextView)view.findViewById(R.id.textSettingsTitle);
        // Typed as TextView so the same variable can hold each Button in turn.
        TextView button = null;
        TextView infoText = null;
        String version;

        Controller.getInstance().getLocalizationHandler().setTextForView(title, Messages.LMSG_SETTINGS);

        button = (Button)view.findViewById(R.id.btnSettingsDelMiviLinLogin);
        button.setOnClickListener(this);
        Controller.getInstance().getLocalizationHandler().setTextForView(button, Messages.LMSG_DELETE_MIVILIN_LOGIN);

        button = (Button)view.findViewById(R.id.btnSettingsDelAllLogins);
        button.setOnClickListener(this);
        Controller.getInstance().getLocalizationHandler().setTextForView(button, Messages.LMSG_DELETE_ALL_LOGINS);

        infoText = (TextView)view.findViewById(R.id.textSettingsDelAllLoginsInfo);
        Controller.getInstance().getLocalizationHandler().setTextForView(infoText, Messages.LMSG_DELETE_ALL_LOGINS_INFOTEXT);

        infoText = (TextView)view.findViewById(R.id.textSettingsDelMiviLinLoginInfo);
        Controller.getInstance().getLocalizationHandler().setTextForView(infoText, Messages.LMSG_DELETE_MIVILIN_LOGIN_INFOTEXT);

        infoText = (TextView)view.findViewById(R.id.textSettingsVersion);

        // Built from the raw message plus the full version name; if the message were "Version" and
        // the name "2.1", the text would read "Version: 2.1".
        version = Controller.getInstance().getLocalizationHandler().getRawMessage(Messages.LMSG_VERSION);
        version += ": " + Controller.getInstance().getFullVersionName();
        infoText.setText(version);

        // When the flow is disabled, these views keep the layout's visibility and get no click
        // listener, so onClick never receives that button's id.
        if (Controller.getInstance().firstTimeUserFlowEnabled()) {
            infoText = (TextView)view.findViewById(R.id.textSettingsFirstTimeFlow);
            infoText.setVisibility(View.VISIBLE);
            Controller.getInstance().getLocalizationHandler().setTextForView(infoText, Messages.LMSG_FIRSTTIMEFLOW_INFOTEXT);

            button = (Button)view.findViewById(R.id.btnSettingsFirstTimeFlow);
            button.setVisibility(View.VISIBLE);
            button.setOnClickListener(this);
            Controller.getInstance().getLocalizationHandler().setTextForView(button, Messages.LMSG_FIRSTTIMEFLOW_BUTTON);
        }

        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
    }


    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btnSettingsDelMiviLinLogin : {
                // Nothing is deleted here; the notification carries the confirmation text and the
                // task constant for whatever handles the confirmed task.
                Controller.getInstance().showNotification(new NotificationConfirmData(Messages.LMSG_DELETE_MIVILIN_LOGIN_CONFIRM_TEXT, Constants.TASK_DELETE_MIVILIN_LOGIN));
                break;
            }

            case R.id.btnSettingsDelAllLogins : {
                Controller.getInstance().showNotification(new NotificationConfirmData(Messages.LMSG_DELETE_ALL_LOGIN_DETAILS_CONFIRM_TEXT, Constants.TASK_DELETE_ALL_LOGIN));
                break;
            }

            case R.id.btnSettingsFirstTimeFlow : {
                FragmentActivity activity = getActivity();
                // The flow starts only when the hosting activity is a MainPagerProxy; otherwise
                // the click does nothing.
                if (activity != null && activity instanceof MainPagerProxy) {
                    ((MainPagerProxy)activity).getRealScreen().startFirstTimeUserFlow();
                }
                break;
            }
        }
    }
}
