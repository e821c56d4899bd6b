/*
 * Shows the details of one remote computer in a pager page: its status image, name, IP, dates,
 * subscription, and whether login credentials are saved. The host lives in the fragment arguments
 * under KEY_CURRENT_HOST, where setHost writes it and getHost reads it, so it survives fragment
 * recreation. On resume, a host without an IP starts a LoadHostDetails task through the
 * ConnectionController, tagged with this fragment's tag. onTaskSuccess then stores the returned
 * host and redraws through updateHostDetails. updateToConfiguration spreads three horizontal
 * columns by layout weight on screens larger than normal, and the clear-credentials button opens a
 * dialog fragment.
 */
package com.mivilin.ignition.android.ui.fragment;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mivilin.ignition.android.Constants;
import com.mivilin.ignition.android.Controller;
import com.mivilin.ignition.android.net.ConnectionController;
import com.mivilin.ignition.android.net.asynctask.BaseAsyncTask;
import com.mivilin.ignition.android.net.asynctask.ITaskListener;
import com.mivilin.ignition.android.net.asynctask.LoadHostDetails;
import com.mivilin.ignition.android.preference.Host;
import com.mivilin.ignition.android.util.FileLogger;
import com.mivilin.ignition.android.util.Util;
import com.mivilin.ignition.messages.LocalizationHandler;
import com.mivilin.ignition.messages.Messages;
import com.mivilin.ignitioneu.android.R;

import java.util.Date;

public class FragmentComputerDetails extends CustomFragmentForPager implements View.OnClickListener, ITaskListener
{
    /**
     * Shared by every instance; each log call below is guarded by FileLogger.FULL_LOG_ENABLED, so
     * nothing is written unless full logging is on.
     */
    private static FileLogger.Logger logger = FileLogger.getLogger(FragmentComputerDetails.class.getSimpleName());

    /**
     * Key for the {@link com.mivilin.ignition.android.preference.Host} object saved to the arguments
     */
    public static final String KEY_CURRENT_HOST = "HOST";

    /**
     * Left spacer column of the layout. It is null until onCreateView runs, which is why
     * updateToConfiguration checks all three column views first.
     */
    View left = null;

    /**
     * Middle column holding the host information. It receives the largest layout weight in
     * updateToConfiguration.
     */
    View content = null;

    /**
     * Right spacer column, always given the same weight as the left one so the content stays
     * centred.
     */
    View right = null;

    /**
     * Creates a FragmentComputerDetails with the necessary arguments.
     *
     * @param _host A Host instance that is displayed on this FragmentComputerDetails
     * @return The newly created FragmentComputerDetails instance
     */
    public static FragmentComputerDetails newInstance(Host _host) {

        // A null host leaves the bundle empty, so getHost returns null and onResume will start a
        // details load with a null host.
        FragmentComputerDetails fragment = new FragmentComputerDetails();
        Bundle args = new Bundle();

        if (_host != null) {
            args.putSerializable(KEY_CURRENT_HOST, _host);
        }

        // Arguments are set before the fragment is attached, so onCreate can always call
        // getArguments without a null check.
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * Constructor
     */
    public FragmentComputerDetails()
    {
    }


    /**
     * Restores the host from the arguments, which the framework keeps across recreation such as
     * rotation.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        if (FileLogger.FULL_LOG_ENABLED) {
            logger.i("onCreate()");
        }

        // setHost ignores null, and isVisible is false this early, so this only rewrites the same
        // argument and never touches the UI.
        setHost((Host) getArguments().getSerializable(KEY_CURRENT_HOST));
    }

    @Override
    public void onAttach(Activity activity)
    {
        // Only delegates to super; no state is captured from the activity.
        super.onAttach(activity);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        if (FileLogger.FULL_LOG_ENABLED) {
            logger.i("onCreateView(...)");
        }

        // This page contributes no items to the options menu.
        setHasOptionsMenu(false);

        // Inflate the layout for this fragment
        View resultView = inflater.inflate(R.layout.screen_host_info, container, false);

        // The three column views are cached here so later configuration changes can change their
        // weights without looking them up again.
        left = resultView.findViewById(R.id.hostinfoLeftSpace);
        content = resultView.findViewById(R.id.hostinfoContent);
        right = resultView.findViewById(R.id.hostinfoRightSpace);
        // register the click listener on the buttons of the layout
        resultView.findViewById(R.id.hi_btnRemoteControl).setOnClickListener(this);

        // This listener is registered again in updateHostDetails, which also disables the button
        // unless the host is online.
        resultView.findViewById(R.id.hi_btnLoginDetails).setOnClickListener(this);

        View view = resultView.findViewById(R.id.hi_btnClearUserNamePwd);
        if (view != null) { // not present on every layout
            view.setOnClickListener(this);
        }

        // Applies the column weights for the current orientation at creation time, because
        // onConfigurationChanged only fires for later changes.
        updateToConfiguration(getResources().getConfiguration());

        return resultView;
    }

    @Override
    public void onStart()
    {
        // Only delegates to super; the loading logic lives in onResume.
        super.onStart();
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // if the computer list activity was not loaded we have to remove this fragment from the stack because can't display it
        if (!Controller.getInstance().isComputerListLibraryLoadedFlag()) {
            // Removing the fragment here means none of the loading or UI filling below runs for
            // it.
            Controller.getInstance().removeFragment(this);
        } else {

            // check if the LoadHostDetails is started in this fragment (for example during rotation)
            boolean already_started = Controller.getInstance().getConnectionController().hasRunningActiveTask(getTag(), LoadHostDetails.class.getName());

            // When a load for this tag is already running, nothing is done here; its result
            // reaches onTaskSuccess and refreshes the UI there.
            if (!already_started) {
                // Read from the arguments, so it is null when newInstance received no host.
                Host host = getHost();

                // check if we have to load the host details (the host object is non-null and full)
                if (host == null || host.hostIp == null || host.hostIp.length() < 1) {
                    // The fragment tag identifies which fragment the task and its progress bar
                    // belong to. For example, a host whose hostIp is "" is reloaded rather than
                    // displayed.
                    Controller.getInstance().getConnectionController().startLoadHostDetails(host, getTag(), true);
                }
                else {
                    // The host already carries an IP, so it is shown as is without a network round
                    // trip.
                    updateHostDetails(); // without load of host details
                }
            }
        }
    }

    /**
     * Same removal path that onResume uses when the computer list is not loaded.
     */
    public void dismiss()
    {
        Controller.getInstance().removeFragment(this);
    }

    @Override
    public void onPause()
    {
        // Only delegates to super; any running LoadHostDetails task is left running.
        super.onPause();
    }

    @Override
    public void onStop()
    {
        super.onStop();
    }

    /**
     * Stores the host into the arguments, creating a bundle if there is none. A null host is
     * ignored, so the previously stored host stays in place.
     */
    public void setHost(Host host) {

        if (host != null) {
            Bundle args = getArguments();
            if (args == null) {
                args = new Bundle();
                setArguments(args);
            }

            args.putSerializable(KEY_CURRENT_HOST, host);

            // if fragment already displayed (on the screen), then we need to refresh all data into the UI elements
            if (isVisible()) {
                updateHostDetails(host);
            }
        }
    }

    /**
     * Returns null when there are no arguments or no host was ever stored.
     */
    public Host getHost() {

        Host result = null;

        // try to take the host from arguments
        Bundle args = getArguments();
        if (args != null) {
            result = (Host) args.getSerializable(KEY_CURRENT_HOST);
        }

        return result;
    }

    /**
     * Displays the needed messages
     */
    public void updateHostDetails()
    {
        // Uses the host from the arguments, which may be null; the overload then leaves the UI
        // untouched.
        updateHostDetails(getHost());
    }

    /**
     * Fills every label and value view from the given host. It does nothing beyond a log line when
     * the view is not created yet, and nothing at all when the host or the status image view is
     * null.
     */
    public void updateHostDetails(Host selectedHost)
    {
        // try to get a view object to modify
        View rootView = getView();

        if (rootView == null) {
            if (FileLogger.FULL_LOG_ENABLED) {
                logger.w("Can't update the host details because the fragment view not created yet !");
            }
        } else {

            ImageView imageView = (ImageView) rootView.findViewById(R.id.hl_imgPC);

            if (selectedHost != null && imageView != null) {
                // Each known status picks its drawable. Status value 2 is matched as a literal and
                // shows the expired image, and any unlisted value falls back to the offline image.
                switch (selectedHost.hostStatus) {
                    case Constants.HOST_OFFLINE:
                        imageView.setImageResource(R.drawable.normal_computer_offline);
                        break;
                    case Constants.HOST_ONLINE:
                        imageView.setImageResource(R.drawable.normal_computer);
                        break;
                    case 2:
                        imageView.setImageResource(R.drawable.normal_computer_expired);
                        break;
                    case Constants.HOST_BANNED:
                        imageView.setImageResource(R.drawable.normal_computer_banned);
                        break;
                    case Constants.HOST_DELETED:
                        imageView.setImageResource(R.drawable.normal_computer_deleted);
                        break;
                    default:
                        imageView.setImageResource(R.drawable.normal_computer_offline);
                        break;
                }

                // Button and label texts come from the localization handler each time, so a
                // refresh also picks up the current language.
                LocalizationHandler localizationHandler = Controller.getInstance().getLocalizationHandler();

                Button btnRemoteCtrl = (Button) rootView.findViewById(R.id.hi_btnRemoteControl);
                localizationHandler.setTextForView(btnRemoteCtrl, Messages.LMSG_REMOTE_CONTROL);

                Button btnLoginDetails = (Button) rootView.findViewById(R.id.hi_btnLoginDetails);
                localizationHandler.setTextForView(btnLoginDetails, Messages.LMSG_LOGIN_DETAILS);

                // check if the login details are set
                Controller controller = Controller.getInstance();
                // The SelectedHost preference is switched to this host's id only while
                // hostloginname is read, then restored. The read therefore happens with this host
                // selected, and the previous selection is left as it was.
                String oldHostID = (String) controller.getPreference("SelectedHost");
                controller.setPreference("SelectedHost", getHost().hostId);
                String hostUsername = (String) controller.getPreference("hostloginname");
                controller.setPreference("SelectedHost", oldHostID);
                // A non-empty saved user name counts as saved credentials; null or "" counts as
                // none.
                boolean hasSavedCredentials = (hostUsername != null && hostUsername.length() > 0);

                Button btnClearUserPwd = (Button) rootView.findViewById(R.id.hi_btnClearUserNamePwd);
                if (btnClearUserPwd != null) { // not present on every layout
                    btnClearUserPwd.setText(localizationHandler.getRawMessage(Messages.LMSG_COMPUTERDETAILS_CLEARLOGINDETAILSTITLE));
                    // Clearing is offered only when there is something to clear.
                    btnClearUserPwd.setEnabled(hasSavedCredentials);
                }

                TextView tv = (TextView) rootView.findViewById(R.id.hi_textBottomInfo);
                if (tv != null) { // not present on every layout
                    tv.setText(hasSavedCredentials ? localizationHandler.getRawMessage(Messages.LMSG_COMPUTERDETAILS_DEFAULTLABEL)
                            : localizationHandler.getRawMessage(Messages.LMSG_COMPUTERDETAILS_NODEFAULT));
                }

                TextView hostStatusLabel = (TextView) rootView.findViewById(R.id.hi_hoststatus_label);
                localizationHandler.setTextForView(hostStatusLabel, Messages.LMSG_STATUS);

                TextView hostIpLabel = (TextView) rootView.findViewById(R.id.hi_hostip_label);
                localizationHandler.setTextForView(hostIpLabel, Messages.LMSG_IP_ADDRESS);

                TextView lastOnlineLabel = (TextView) rootView.findViewById(R.id.hi_hostsLastOnline_label);
                // An online host labels its date as online-since; every other status uses
                // last-online.
                if (selectedHost != null && selectedHost.hostStatus == Constants.HOST_ONLINE) {
                    localizationHandler.setTextForView(lastOnlineLabel, Messages.LMSG_ONLINE_SINCE);
                } else {
                    localizationHandler.setTextForView(lastOnlineLabel, Messages.LMSG_LAST_ONLINE);
                }

                TextView lastUsedLabel = (TextView) rootView.findViewById(R.id.hi_hostsLastUsed_label);
                localizationHandler.setTextForView(lastUsedLabel, Messages.LMSG_LAST_USED)  ;

                TextView tv5 = (TextView) rootView.findViewById(R.id.hi_subscription_label);
                // Message ids 24 and 93 are passed as bare numbers rather than named Messages
                // constants.
                localizationHandler.setTextForView(tv5, 24);

                TextView tv6 = (TextView) rootView.findViewById(R.id.hi_renewalDate_label);
                localizationHandler.setTextForView(tv6, 93);

                // get the smaller layout with the titles
                View headerView = getView().findViewById(R.id.hlACTopPanel);
                TextView hostNameView = (TextView) headerView.findViewById(R.id.hl_hostname);
                TextView hostDescView = (TextView) headerView.findViewById(R.id.hl_hostdesc);

                // All remaining fields, including the enable state of both action buttons, are
                // updated only when both title views exist in the layout.
                if (hostNameView != null && hostDescView != null) {
                    // A null name or description hides its view instead of showing empty text.
                    if (selectedHost.hostName == null) {
                        hostNameView.setVisibility(View.GONE);
                    } else {
                        hostNameView.setVisibility(View.VISIBLE);
                        hostNameView.setText(selectedHost.hostName);
                    }
                    if (selectedHost.hostDescription == null) {
                        hostDescView.setVisibility(View.GONE);
                    } else {
                        hostDescView.setVisibility(View.VISIBLE);
                        hostDescView.setText(selectedHost.hostDescription);
                    }

                    if (selectedHost.hostName != null && selectedHost.hostDescription != null) {
                        // When the name and description match ignoring case, for example "Office"
                        // and "office", only the description is shown.
                        if (selectedHost.hostName.equalsIgnoreCase(selectedHost.hostDescription)){
                            hostNameView.setVisibility(View.GONE);
                        }
                    }
                    // disable the Remote Control button if the host is not online
                    if (selectedHost.hostStatus == Constants.HOST_ONLINE) {
                        btnRemoteCtrl.setOnClickListener(this);
                        btnRemoteCtrl.setEnabled(true);
                    } else {
                        btnRemoteCtrl.setEnabled(false);
                    }

                    //display the host status
                    ((TextView) getView().findViewById(R.id.hi_hoststatus)).setText("" + selectedHost.hostStatusString);

                    //display the host ip
                    ((TextView) getView().findViewById(R.id.hi_hostip)).setText(selectedHost.hostIp);

                    // Dates are millisecond timestamps, and any value of 0 or less is shown as
                    // "-". For example, lastOnline 0 gives "-", while a positive value is
                    // formatted by Util.dateToString with the activity.
                    String lastOnlineDate = "-";
                    if (selectedHost.lastOnline > 0) {
                        lastOnlineDate = Util.dateToString( new Date(selectedHost.lastOnline), getActivity() );
                    }

                    //display the "hosts last online" date
                    ((TextView) getView().findViewById(R.id.hi_hostsLastOnline)).setText(lastOnlineDate);

                    String lastUsedDate = "-";
                    if (selectedHost.lastUsed > 0) {
                        lastUsedDate = Util.dateToString( new Date(selectedHost.lastUsed), getActivity() );
                    }

                    //display the host last used date
                    ((TextView) getView().findViewById(R.id.hi_hostsLastUsed)).setText(lastUsedDate);

                    //display the host subscription type
                    ((TextView) getView().findViewById(R.id.hi_subscription)).setText("" + selectedHost.serviceTypeString);

                    // The same rule applies to the licence expiry: a non-positive licenseExpires
                    // shows "-".
                    String expireDate = "-";
                    if (selectedHost.licenseExpires > 0) {
                        expireDate = Util.dateToString( new Date(selectedHost.licenseExpires), getActivity() );
                    }


                    //display the host renewal date
                    ((TextView) getView().findViewById(R.id.hi_renewalDate)).setText(expireDate);

                    // The Login Details button follows the same online-only rule as Remote
                    // Control.
                    if (selectedHost.hostStatus == Constants.HOST_ONLINE) {
                        btnLoginDetails.setOnClickListener(this);
                        btnLoginDetails.setEnabled(true);
                    } else {
                        btnLoginDetails.setEnabled(false);
                    }
                }
            }
        }
    }

    @Override
    public void onClick(View v)
    {
        // Only the clear-credentials button is handled here; clicks from other views fall through
        // without effect.
        switch(v.getId()) {
        case R.id.hi_btnClearUserNamePwd:
            // Looking the dialog up by its tag reuses an instance that already exists, for example
            // after rotation, instead of stacking a second one.
            DialogClearHostCredentials clearCredentialsDialog = (DialogClearHostCredentials) getFragmentManager().findFragmentByTag("dlgClearHostCredential");
            if (clearCredentialsDialog == null) {
                // The dialog gets this fragment's tag together with the host.
                clearCredentialsDialog = DialogClearHostCredentials.newInstance(getHost(), getTag());
            } else {
                clearCredentialsDialog.setHost(getHost());
            }

            // show or update the dialog
            clearCredentialsDialog.show(getFragmentManager(), "dlgClearHostCredential");

            break;

        }
    }

    /**
     * Called when a task started for this fragment finishes. referenceID identifies the task in
     * the ConnectionController's active list.
     */
    @Override
    public void onTaskSuccess(long referenceID, Object... params)
    {
        if (FileLogger.FULL_LOG_ENABLED) {
            logger.i("onTaskSuccess(" + referenceID + ", " + params + ")");
        }

        final ConnectionController cc = Controller.getInstance().getConnectionController();
        BaseAsyncTask task = cc.getActiveTask(referenceID);

        // remove the progress bar shown for this task
        Controller.getInstance().hideLocalProgressBar(getTag(), referenceID);

        // if we have a successful load of host details, then we have to modify this fragment
        if (task instanceof LoadHostDetails && params != null && params.length == 1) {
            Host newHost = (Host) params[0];

            setHost(newHost); // refreshes the UI fields if the fragment is visible
            // setHost redraws only while visible; this call redraws whenever the view exists, even
            // if the fragment is not on screen.
            updateHostDetails(newHost);
        }

        // The task is removed from the active list last, after its result has been used.
        cc.removeActiveTask(task);
    }

    /**
     * Failure leaves the displayed data as it was; it only hides the progress bar and forgets the
     * task.
     */
    @Override
    public void onTaskFailed(long referenceID, Object... params)
    {
        if (FileLogger.FULL_LOG_ENABLED) {
            logger.i("onTaskFailed(" + referenceID + ", " + params + ")");
        }

        final ConnectionController cc = Controller.getInstance().getConnectionController();
        BaseAsyncTask task = cc.getActiveTask(referenceID);

        // remove the progress bar shown for this task
        Controller.getInstance().hideLocalProgressBar(getTag(), referenceID);

        cc.removeActiveTask(task);
    }

    @Override
    public void onTaskUpdate(long referenceID, int progress)
    {
        // there is no use of this method on this UI
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        // Re-applies the column weights for the new orientation on the existing views.
        updateToConfiguration(newConfig);
    }


    /**
     * Sets the relative widths of the three columns. Each gets width 0 and a weight, so for
     * 25/50/25 the content takes 50 of 100 parts, half the row.
     */
    private void updateToConfiguration(final Configuration configuration) {
        if (left != null && content != null && right != null) {
            // The size bucket comes from the Controller, while the orientation comes from the
            // passed configuration.
            int screenSize = Controller.getInstance().getScreenSize();
            switch(screenSize) {
            case Configuration.SCREENLAYOUT_SIZE_SMALL:
            // Small and normal screens keep the weights from the inflated layout.
            case Configuration.SCREENLAYOUT_SIZE_NORMAL:
                // Needed for phone configuration
                break;
            case Configuration.SCREENLAYOUT_SIZE_LARGE:
                if (configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    // Large landscape gives 25/50/25; large portrait below gives 10/80/10.
                    left.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 25));
                    content.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 50));
                    right.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 25));
                } else if (configuration.orientation == Configuration.ORIENTATION_PORTRAIT) {
                    left.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 10));
                    content.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 80));
                    right.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 10));
                }
                break;
            // Any other size bucket gets 5/90/5 in portrait; in landscape the layout's own weights
            // stay in place.
            default:
                if (configuration.orientation == Configuration.ORIENTATION_PORTRAIT) {
                    left.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 5));
                    content.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 90));
                    right.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 5));
                }
                break;
            }
        }
    }
}
