/*
 * Wraps a native connection-controller handle and serves as its Java-side listener. The
 * constructor creates the native object, passes it device properties and the stored device
 * credentials, and keeps the returned pointer, which the native calls acting on this controller
 * then receive. Background work runs as BaseAsyncTask subclasses registered by task ID in a
 * synchronized map. Start methods create and store a task, optionally show a progress bar keyed by
 * its ID, then execute it, while lookups by class and fragment tag stop duplicates. Native
 * callbacks such as onError, getEmailCode and getPrintedCode are first offered to the newest
 * running extra-security task, and Parcel support carries only the native pointer.
 */
package com.mivilin.ignition.android.net;

import android.os.AsyncTask;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.app.Fragment;

import com.mivilin.ignition.android.Constants;
import com.mivilin.ignition.android.Controller;
import com.mivilin.ignition.android.nativeif.INativeInterfaceListener;
import com.mivilin.ignition.android.net.asynctask.BaseAsyncTask;
import com.mivilin.ignition.android.net.asynctask.BaseAsyncTaskWithExtraSecurity;
import com.mivilin.ignition.android.net.asynctask.CLSTask;
import com.mivilin.ignition.android.net.asynctask.HostLoginTask;
import com.mivilin.ignition.android.net.asynctask.LoadHostDetails;
import com.mivilin.ignition.android.net.asynctask.LoadHostList;
import com.mivilin.ignition.android.net.asynctask.LoadProfileList;
import com.mivilin.ignition.android.net.asynctask.PeriodicPingTask;
import com.mivilin.ignition.android.net.asynctask.WOLStatusChecker;
import com.mivilin.ignition.android.preference.ComputerList;
import com.mivilin.ignition.android.preference.DeviceProperties;
import com.mivilin.ignition.android.preference.Host;
import com.mivilin.ignition.android.preference.LMIFile;
import com.mivilin.ignition.android.preference.LMIPrefs;
import com.mivilin.ignition.android.preference.ProfileList;
import com.mivilin.ignition.android.ui.adapter.IWOLStatusListener;
import com.mivilin.ignition.android.ui.component.WebView4CLS;
import com.mivilin.ignition.android.ui.screen.MainPagerActivity;
import com.mivilin.ignition.android.util.FileLogger;
import com.mivilin.ignition.messages.Messages;
import com.mivilin.ignitioneu.android.MainPagerProxy;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;

/**
 * This class is the Java peer of the native corresponding object, wraps some server communication
 * related data and methods.
 */
public class ConnectionController implements Parcelable, INativeInterfaceListener {

    private static FileLogger.Logger logger = FileLogger.getLogger(ConnectionController.class.getSimpleName());

    /**
     * Rebuilds an instance from a parcel that holds only the native pointer, through the Parcel
     * constructor below.
     */
    public static final Parcelable.Creator<ConnectionController> CREATOR = new Parcelable.Creator<ConnectionController>() {
        @Override
        public ConnectionController createFromParcel(Parcel in) {
            return new ConnectionController(in);
        }

        @Override
        public ConnectionController[] newArray(int size) {
            return new ConnectionController[size];
        }
    };

    /**
     * Handle to the native peer, from createNativeConnectionController or read back from a Parcel;
     * it is passed to the IgnitionLib calls and to every task constructor so they act on the same
     * native object.
     */
    private long ptrConnectionControllerNative;

    /**
     * Package-private, but the accessors below read and write it under this object's monitor.
     */
    ProfileList  profileList;

    /**
     * The volatile login strings are also accessed through synchronized methods; getters turn a
     * null value into "" except getLoginParams, which returns the field as is.
     */
    private volatile String siteUserName = "";
    private volatile String siteUserPassword = "";
    private volatile String siteSessionId = "";
    private volatile String loginParams = "";
    /**
     * Has no initializer, so it is null until set; getSitePasswordTicket still reports "" in that
     * case.
     */
    private volatile String sitePasswordTicket;
    private volatile boolean isLoginRemember = false;
    /**
     * Running and pending tasks keyed by their task ID. It is only assigned in the no-argument
     * constructor, so an instance built from a Parcel keeps it null, which is why every accessor
     * checks for null first.
     */
    Map<Long, BaseAsyncTask> activeTasks;
    /**
     * Connection state compared with Constants.CONNECTION_STATE_* values; read and written only
     * under this object's monitor, and LogoutTask sets it to disconnected from its background
     * thread.
     */
    private int state;

    /**
     * Capacity of one: offer never blocks and drops the new value while one is still queued.
     */
    private ArrayBlockingQueue<String> hostPersonalPassword = new ArrayBlockingQueue<String>(1);
    /**
     * Replaced on each startPeriodicPing; it is never put in activeTasks, so shutDown and
     * cancelSiteLogins do not reach it.
     */
    private PeriodicPingTask activePingTask;
    /**
     * Reused for new hosts until its status becomes FINISHED, then replaced by
     * addHostToWolWatchList.
     */
    private WOLStatusChecker activeWOLStatusChecker;
    public static int CLS_AUTOLOGIN_NONE = -1;
    public static int CLS_AUTOLOGIN_DISPLAYED_DEFAULTON = 0;
    public static int CLS_AUTOLOGIN_DISPLAYED_DEFAULTOFF = 1;
    public static int CLS_AUTOLOGIN_NOTDISPLAYED_DEFAULTON = 2;
    public static int CLS_AUTOLOGIN_NOTDISPLAYED_DEFAULTOFF = 3;

    /**
     * Initializes native connection controller and internal native reference storage
     * It also sets up device specific data from DeviceProperties to native counterpart
     */
    public ConnectionController() {

        // The native object must exist before setDeviceProperties, which needs its pointer;
        // passing this lets native code call back into the listener methods.
        this.ptrConnectionControllerNative = IgnitionLib.createNativeConnectionController(this);
      // Same preference keys that getDeviceID, getDevicePassword and setDeviceCredentials use.
      String lmiDevID = (String) Controller.getInstance().getPreference("logindeviceid");
      String lmiDevPWD = (String) Controller.getInstance().getPreference("logindevicepassword");
      byte[] deviceKeylocale = Controller.getInstance().getDeviceKeyLocale();
      IgnitionLib.setDeviceProperties(
          this.ptrConnectionControllerNative,
          DeviceProperties.getSystemName(),
          DeviceProperties.getAndroidAPILevel(),
          DeviceProperties.getDeviceName(),
          DeviceProperties.getDeviceModel(),
          DeviceProperties.getDeviceSerial(),
          DeviceProperties.getTotalMemory(),
          DeviceProperties.getTotalStorage(),
          DeviceProperties.getTotalInternalStorage(),
          DeviceProperties.getTotalExternalStorage(),
          DeviceProperties.getDeviceCPUFreq(),
          DeviceProperties.getDeviceWifiMac(),
          DeviceProperties.getImei(),
          DeviceProperties.getImsi(),
          DeviceProperties.getOperatorName(),
          DeviceProperties.getMccMnc(),
          lmiDevID,
          lmiDevPWD,
          deviceKeylocale
      );

        // Single map operations are synchronized, but iterating the views still needs a lock on
        // the map itself, as findRunningActiveTask takes.
        activeTasks = Collections.synchronizedMap(new HashMap<Long, BaseAsyncTask>());
    }

    public ConnectionController(Parcel source){
        // Only the pointer is restored; state, credentials and activeTasks keep their defaults in
        // the new instance.
        this.ptrConnectionControllerNative = source.readLong();

        // Rebinds the existing native object to this new Java instance so its callbacks arrive
        // here.
        IgnitionLib.setConnectionControllerJava(ptrConnectionControllerNative, this);
    }

    public void reInitialize(){
        // default preinited server url
        reInitialize(0);
    }

    public void reInitialize(int index_of_connection){
        // Uses the CLS WS server URL regardless of the index passed.
        reInitializeConditionally(index_of_connection, IgnitionLib.getCLSWSServerURL());
    }

    public void reInitializeConditionallyForCLSWS(){
        reInitializeConditionally(0, IgnitionLib.getCLSWSServerURL());
    }

    public void reInitializeConditionallyForCLSAPI(){
        reInitializeConditionally(0, IgnitionLib.getCLSAPIServerURL());
    }

    public void reInitializeConditionally(String url){
        reInitializeConditionally(0, url);
    }

    /**
     * If the url is null or doesn't start with the current main site host,
     * calls logout from current server and
     * creates a new server connection and sets it as default for this object.
     * @param index_of_connection
     * @param url - full path of the server
     */
    public void reInitializeConditionally(int index_of_connection, String url){
        // Example: if urlNow is "Host.One" and url is "host.one/path", the lowercased prefix
        // matches and nothing happens; with url "other.host" the old connection is logged out and
        // replaced.
        String urlNow = IgnitionLib.getMainSiteHost(ptrConnectionControllerNative, index_of_connection);
        // A null url always forces a new connection, while a null urlNow with a non-null url
        // leaves the current connection untouched.
        if(url == null || (urlNow != null && !url.toLowerCase().startsWith(urlNow.toLowerCase())) ) {
            // Waits up to about two seconds for the disconnect and clears cookies before the
            // connection is replaced.
            logout(true, true);
            IgnitionLib.createNewServerConnection(ptrConnectionControllerNative, index_of_connection, url);
        }
    }

    @Deprecated
    public long getNativeCCNptr(){
        return ptrConnectionControllerNative;
    }

    public void storeActiveTask(BaseAsyncTask task){
        // A null task or an ID already present is ignored, so the first task stored under an ID is
        // kept.
        if(activeTasks != null && task != null && ! activeTasks.containsKey(task.getTaskID())) {
            activeTasks.put(task.getTaskID(), task);
        }
    }

    public BaseAsyncTask getActiveTask(long taskID){
        return activeTasks != null ? activeTasks.get(taskID) : null;
    }

    public void removeActiveTask(long taskID){
        if(activeTasks != null){
            activeTasks.remove(taskID);
        }
    }

    /**
     * Filter activeTasks to not cancelled tasks with the matching className, and optionally with the matching
     * parentFragmentTag.
     * If theLastOne is true and multiple tasks remain, the newest (with the highest id) will be returned!
     * If the parentFragmentTag is null, the parentFragmentTag is not used in the filtering.
     * Note, that if the className can't be resolved, the result will be always empty, because
     * the exception thrown by Class.forName is ignored.
     *
     * @param theLastOne true - theLastOne, false - the first filtered task
     * @param parentFragmentTag the (optional, if null) filtered task tag
     * @param className the filtered task class name.
     * @return The filtered task what retrieved from activeTasks, null if nothing matches.
     */
    public BaseAsyncTask findRunningActiveTask(boolean theLastOne, String parentFragmentTag,
                                               String className){
        // The loop stops at the first match when theLastOne is false; otherwise it scans
        // everything and keeps the match with the highest ID. HashMap iteration order is not ID
        // order, so "first" means first in that order, not lowest ID.
        BaseAsyncTask r = null;
        // Locking the synchronized map is required while iterating its values view.
        if(activeTasks != null) synchronized (activeTasks) {
            BaseAsyncTask at;
            Iterator<BaseAsyncTask> iterator = activeTasks.values().iterator();
            // Starting at Long.MIN_VALUE makes any matching task win the first comparison.
            long lastID = Long.MIN_VALUE;
            while ((r == null || theLastOne) && iterator.hasNext()) {
                at = iterator.next();
                if(!at.isCancelled()){
                    String tag = at.getParentFragmentTag();
                    if(parentFragmentTag == null || parentFragmentTag.equals(tag)) {
                        try {
                            // Class.forName runs per task; an unknown class name throws, and the
                            // exception is swallowed, so nothing ever matches.
                            if(Class.forName(className).isInstance(at)) {
                                if(at.getTaskID() > lastID) {
                                    r = at;
                                    lastID = at.getTaskID();
                                }
                            }
                        } catch (Exception e){
                            /* ignored */
                        }
                    }
                }
            }
        }
        return r;
    }

    public boolean hasRunningActiveTask(String parentFragmentTag, String className) {
        // Passing false lets the scan stop at the first match, which is enough for a yes-or-no
        // answer.
        BaseAsyncTask at = findRunningActiveTask(false, parentFragmentTag, className);
        return at != null;
    }

    public void removeActiveTask(BaseAsyncTask task){
        if(task != null){
            removeActiveTask(task.getTaskID());
        }
    }

    @Override
    public synchronized String getSiteUserName() {
        return siteUserName == null ? "" : siteUserName;
    }
    public synchronized void setSiteUserName(String _siteUserName) {
        this.siteUserName = _siteUserName;
    }
    @Override
    public synchronized String getSiteUserPassword() {
        return siteUserPassword == null ? "" : siteUserPassword;
    }
    public synchronized void setSiteUserPassword(String _siteUserPassword) {
        this.siteUserPassword = _siteUserPassword;
    }

    @Override
    public synchronized String getSiteSessionId() {
        return siteSessionId == null ? "" : siteSessionId;
    }

    public synchronized void setSiteSessionId(String _siteSessionId) {
        this.siteSessionId = _siteSessionId;
    }

    @Override
    public synchronized String getLoginParams() {
        // Unlike the other getters this can return null if null was set.
        return loginParams;
    }

    public synchronized void setLoginParams(String _loginParams) {
        this.loginParams = _loginParams;
    }

    @Override
    public synchronized String getSitePasswordTicket() {
        return sitePasswordTicket == null ? "" : sitePasswordTicket;
    }

    public synchronized void setSitePasswordTicket(String sitePasswordTicket) {
        this.sitePasswordTicket = sitePasswordTicket;
    }

    public synchronized boolean isLoginRemember() {
        return isLoginRemember;
    }

    public synchronized void setLoginRemember(boolean isLoginRemember) {
        this.isLoginRemember = isLoginRemember;
    }

    public synchronized ProfileList getProfileList() {
        return profileList;
    }

    public synchronized void setProfileList(ProfileList profileList) {
        this.profileList = profileList;
    }

    public synchronized void setHostPersonalPassword(String passcodeletters) {
        // Nothing is stored if a previous value is still waiting in the queue.
        this.hostPersonalPassword.offer(passcodeletters);
    }

    public void logout(boolean _wait, boolean _clear_cookies) {
        if (FileLogger.FULL_LOG_ENABLED)
            logger.i("-= logout =-");

        // Only a connected controller is logged out; any other state returns at once without
        // touching cookies.
        if (getConnectionState() == Constants.CONNECTION_STATE_CONNECTED) {
            if (_clear_cookies) {
                WebView4CLS.removeAllCookies(true);
            }
            // The state change happens later, on the task's background thread, when LogoutTask
            // finishes the native logout.
            new LogoutTask().execute(ptrConnectionControllerNative);
            if (_wait) {
                int counter = 0;
                // Polls 20 times at 100 ms, so it waits at most about two seconds and returns
                // whether or not the state reached disconnected.
                while (counter < 20 && getConnectionState() != Constants.CONNECTION_STATE_DISCONNECTED) {
                    try {Thread.sleep(100);} catch (Exception e){/*Nothing to do*/}
                    counter++;
                }
            }
        }
    }

    public synchronized void disconnect(){
        if (FileLogger.FULL_LOG_ENABLED)
            logger.i("-= disconnect =-");
        // Only cancels site-login tasks; it does not log out or change the connection state.
        cancelSiteLogins();
    }

    public int getConnectionState() {
        synchronized (this) {
            return this.state;
        }
    }

    public void setConnectionState(int value) {
        synchronized (this) {
            this.state = value;
        }
    }

    @Deprecated
    public int forgotPassword(String email) {
        return IgnitionLib.forgotPassword(ptrConnectionControllerNative, email);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Only the pointer is written, so both sides of the parcel share one native object.
        dest.writeLong(ptrConnectionControllerNative);
    }

    /**
     * Cancels all active tasks.
     */
    public void shutDown(){

        if (FileLogger.FULL_LOG_ENABLED)
            logger.i("Connection shuting down.");

        BaseAsyncTask at;
        // Tasks are cancelled with interruption but left in the map; the ping task and the WOL
        // checker are not in the map and keep running.
        if (activeTasks == null) return;
        for (Map.Entry<Long, BaseAsyncTask> entry: activeTasks.entrySet()){
            at = entry.getValue();
            at.cancel(true);
        }
    }

    /**
     * This method is called when an unexpected error occurs
     *
     * @param errorCode the error code
     */
    @Override
    public void onError(int errorCode, String details) {
        onError(errorCode, details, null);
    }

    /**
     * This method is called when an unexpected error occurs
     *
     * @param errorCode the error code
     */
    @Override
    public void onError(int errorCode, String details, String dErrorTicket) {
        if (FileLogger.FULL_LOG_ENABLED) {
          // Logs the code in decimal and hex, then the details and error ticket.
          logger.e("Server connection error : " + errorCode + " ( 0x" + Integer.toHexString(errorCode) + " )");
            logger.e("                details : "+details);
            logger.e("                dErrorTicket : "+dErrorTicket);
        }
        // give the chance for forwarding the error to the running task
        boolean handled = false;
        // Takes the newest non-cancelled extra-security task from any fragment, so errors reach
        // the most recently started one.
        BaseAsyncTaskWithExtraSecurity task = (BaseAsyncTaskWithExtraSecurity) findRunningActiveTask(true, null, BaseAsyncTaskWithExtraSecurity.class.getName());

        // A not-logged-in error is never forwarded to a task; it always falls through to the
        // switch below.
        if (!handled && task != null && errorCode != Constants.LMIIGNERROR_NOT_LOGGED_IN) {
            handled = task.handleError(errorCode, details, dErrorTicket);
        }

        if(!handled) {
            Controller controller = Controller.getInstance();
            String message;
            // handle error by self
            switch (errorCode) {
                case Constants.LMIIGNERROR_NOT_LOGGED_IN:
                    // The login fragment replacement and error message happen only when a visible
                    // pager page has a tag; otherwise this error is dropped silently.
                    String currentFragmentTagInPager = "";

                    // Retrieve the currently visible page fragment tag in MainPagerActivity:
                    // currentFragmentTagInPager stays "", if no MainPagerActivity or no page fragment exists
                    if (controller.getBaseActivityProxy() != null &&
                            controller.getBaseActivityProxy() instanceof MainPagerProxy) {
                        MainPagerActivity act = ((MainPagerProxy) controller.getBaseActivityProxy()).getRealScreen();
                        if (act != null) {
                            Fragment currentPageFragment = act.getCurrentPageFragment();
                            if (currentPageFragment != null) {
                                currentFragmentTagInPager = currentPageFragment.getTag();
                            }
                        }
                    }
                    if (!currentFragmentTagInPager.equals("")) {
                        // Swaps in the site login fragment for the current page before reporting
                        // the network error.
                        controller.replaceSiteLoginFragment(false, currentFragmentTagInPager);
                        message = controller.getLocalizationHandler().getRawMessage(Messages.LMSG_ERROR_NETWORK);
                        Controller.getInstance().handleError(message, dErrorTicket);
                    }
                    break;
                case Constants.LMIIGNERROR_INTERNAL_SERVER_ERROR:
                    // Shows the localized internal-error login message together with the error
                    // ticket.
                    message = Controller.getInstance().getLocalizationHandler().getRawMessage(Messages.LMSG_ERROR_LOGINFAILED_INTERNALERROR_MESSAGE);
                    Controller.getInstance().handleError(message, dErrorTicket);
                    break;
                // Any other unhandled code is ignored here.
                default:
                    break;
            }
        }
    }

    /**
     * Returns if the parameter passed is a global (application-level) error code or not.
     * @param error_code
     * @return true if the parameter is a global error code, false otherwise.
     */
    public static boolean isGlobalErrorCode(int error_code) {
        // Matches exactly the two codes that onError handles itself.
        return (error_code == Constants.LMIIGNERROR_INTERNAL_SERVER_ERROR || error_code == Constants.LMIIGNERROR_NOT_LOGGED_IN);
    }

    @Override
    public void UnexpectedResponse(String txt){
        if (FileLogger.FULL_LOG_ENABLED)
            logger.e("UnexpectedResponse");
    };

    @Override
    public void QueryDidFinish(){
        if (FileLogger.FULL_LOG_ENABLED)
            logger.i("QueryDidFinish");
    };

    @Override
    public void QueryWillStart(){
        if (FileLogger.FULL_LOG_ENABLED)
            logger.i("QueryWillStart");
    };

    @Override
    public String getEmailCode(){
        if (FileLogger.FULL_LOG_ENABLED)
            logger.i("getEmailCode");

        String returnCode = "";
        // Returns "" when no extra-security task is running; otherwise the newest one supplies the
        // code.
        BaseAsyncTaskWithExtraSecurity task = (BaseAsyncTaskWithExtraSecurity) findRunningActiveTask(true, null, BaseAsyncTaskWithExtraSecurity.class.getName());
        if (task != null) {
            returnCode = task.getEmailCode();
        }
        return returnCode;
    };

    @Override
    public String getPrintedCode(){
        if (FileLogger.FULL_LOG_ENABLED)
            logger.i("getPrintedCode");

        String returnCode = "";
        // Same lookup as getEmailCode, returning the printed code from the newest extra-security
        // task.
        BaseAsyncTaskWithExtraSecurity task = (BaseAsyncTaskWithExtraSecurity) findRunningActiveTask(true, null, BaseAsyncTaskWithExtraSecurity.class.getName());
        if (task != null) {
            returnCode = task.getPrintedCode();
        }
        return returnCode;
    };

    @Override
    public boolean Phase(int phase){
        if (FileLogger.FULL_LOG_ENABLED)
            logger.e("Phase");
        return true;
    };

    @Override
    public void deleteTicket(){
        if (FileLogger.FULL_LOG_ENABLED)
            logger.e("deleteTicket");
    };


    @Override
    public void deleteCredential(long credID){
        if (FileLogger.FULL_LOG_ENABLED)
            logger.e("deleteCredential: "+credID);
    };

     @Override
    public void updateDeviceSettings(long newDeviceSettings){
        if (FileLogger.FULL_LOG_ENABLED)
            logger.e("updateDeviceSettings: "+newDeviceSettings);
    };

    @Override
    public synchronized String getDeviceID() {
        // Reads the value stored by setDeviceCredentials, not a field of this object.
        return (String)Controller.getInstance().getPreference("logindeviceid");
    }

    @Override
    public synchronized String getDevicePassword() {
        return (String)Controller.getInstance().getPreference("logindevicepassword");
    }

    public synchronized byte[] getDeviceKeyLocal() {
        return Controller.getInstance().getDeviceKeyLocale();
    }

    public void clearSiteLoginCredentials() {
        if (FileLogger.LOG_ENABLED) {
            logger.i("clearSiteLoginCredentials");
        }
        // Removes only the site login keys; device credentials and any stored legacy password
        // stay.
        Controller.getInstance().removePreference("loginpassticket");
        Controller.getInstance().removePreference("loginremember");
        Controller.getInstance().removePreference("loginname");
    }

    public void setSiteLoginCredentials(String _siteUserName, String _passTicket) {
        if (FileLogger.LOG_ENABLED) {
            logger.i("setSiteLoginCredentials: siteUserName:"+_siteUserName);
        }
        Controller controller = Controller.getInstance();
        controller.setPreference("loginname", _siteUserName);
        controller.setPreference("loginpassticket", _passTicket);
        // Stores the current isLoginRemember field, so setLoginRemember must be called first for
        // the intended value.
        controller.setPreference("loginremember", isLoginRemember);
        // Store legacy password, if it exist
        String siteLoginPass = (String) controller.getPreference("loginpassword");
        // A value beginning with "!" is left as is; any other value is passed to
        // encryptAndStoreLegacySitePassword.
        if (!siteLoginPass.startsWith("!")) {
            controller.getPreferences().encryptAndStoreLegacySitePassword(siteLoginPass);
        }
    }

    @Override
    public void setDeviceCredentials(String _deviceID, String _devicePassword) {
        if (FileLogger.LOG_ENABLED) {
            logger.i("setDeviceCredentials: deviceID:"+_deviceID);
        }
        // These keys feed the constructor of the next instance and getDeviceID and
        // getDevicePassword.
        Controller.getInstance().setPreference("logindeviceid", _deviceID);
        Controller.getInstance().setPreference("logindevicepassword", _devicePassword);
    }

    /**
     * Cancels all running CLSTask instances.
     */
    private void cancelSiteLogins() {
        if (activeTasks == null) return;
        // Cancels with interruption only CLSTask instances; other tasks keep running and stay in
        // the map.
        for (Map.Entry<Long, BaseAsyncTask> entry: activeTasks.entrySet()){
            if (entry.getValue() instanceof CLSTask) {
                ((CLSTask)entry.getValue()).cancel(true);
            }
        }
    }

    public Long connectToHost(long _host_id, int _trackingType, boolean _autoLogin, String _parentFragmentTag) {
        // Fetches a fresh host list from native code to find the host; an unknown ID gives null,
        // so the call returns -1.
        Host host = getComputerList().getHostByID(_host_id);
        return connectToHost(host,_trackingType,_autoLogin,_parentFragmentTag);
    }

    public Long connectToHost(Host _host){
        // Passes a null fragment tag, so no login task is created and only the selected host is
        // updated; the result is -1.
        return connectToHost(_host, Constants.LMIIGNTRACKING_TYPE_RC,
                (Boolean)(Controller.getInstance().getPreference(
                    "hostloginremember")), null);
    }

    public Long connectToHost(Host _host, int _trackingType, boolean _autologin, String _parentFragmentTag) {
        // Returns the new task's ID, or -1 when no task was started.
        long result = -1;
        if (FileLogger.FULL_LOG_ENABLED)
            logger.i(
                "connectToHost() HostId: " + (_host != null ? _host.getHostId() : null) +
                "; trackingType: " + _trackingType +
                "; autologin: " + _autologin +
                "; parentFragmentTag: " + _parentFragmentTag
            );
        if (_host != null) {
            // The selected host is stored even when no login task ends up starting.
            LMIPrefs.getInstance().setSelectedHost(_host);

            HostLoginTask newHostLoginTask = null;
            if (_parentFragmentTag != null) {
                // Prevents a second host login for the same fragment while one is still running.
                HostLoginTask existingHostLoginTask = (HostLoginTask)findRunningActiveTask(true, _parentFragmentTag, HostLoginTask.class.getName());
                if (existingHostLoginTask == null) {
                    newHostLoginTask = new HostLoginTask(ptrConnectionControllerNative, _host, _trackingType, _autologin, _parentFragmentTag);
                    // The progress bar is keyed by the task ID before the task executes, so the
                    // task can close it by that ID.
                    Controller.getInstance().showLocalProgressBar(false, Constants.DLG_PROGRESS_LOGIN2HOST, _parentFragmentTag, newHostLoginTask.getTaskID());
                } else {
                    logger.w("A host login task to the same list seems to be already started.");
                }
            }

            if (newHostLoginTask != null) {
                // Stored before execute so callbacks during the run can find it in activeTasks.
                storeActiveTask(newHostLoginTask);
                newHostLoginTask.execute();
                result = newHostLoginTask.getTaskID();
            }
        }
        return result;
    }

    public ComputerList getComputerList(){
        // A new list is filled by the native side on each call; nothing is cached here.
        ComputerList computerList = new ComputerList();
        IgnitionLib.getComputerList(ptrConnectionControllerNative, computerList);
        return computerList;
    }

    public ComputerList getCurrentComputerList(){
        ComputerList computerList = new ComputerList();
        IgnitionLib.getCurrentComputerList(ptrConnectionControllerNative, computerList);
        return computerList;
    }

    public synchronized long getActualProfileId() {
        return IgnitionLib.getActualProfileID(ptrConnectionControllerNative);
    }

    public long initLoadHostList(long profileID, String parentFragmentTag, boolean silent){
        if (FileLogger.FULL_LOG_ENABLED)
            logger.i("initLoadHostList(ProfileID: "+profileID + ", parentFragmentTag: "+parentFragmentTag+")");

        // Creates and registers the task but does not run it; startLoadHostList executes it
        // afterwards.
        LoadHostList newLoadHostList = new LoadHostList(ptrConnectionControllerNative, parentFragmentTag, profileID, silent);
        long taskID = newLoadHostList.getTaskID();

        storeActiveTask(newLoadHostList);

        return taskID;
    }

    public long startLoadHostList(long profileID, String parentFragmentTag, boolean forced, boolean isSilent) {
        if (FileLogger.FULL_LOG_ENABLED)
            logger.i("startLoadHostList(ProfileID: "+profileID + ", parentFragmentTag: parentFragmentTag)");

        long result = -1;
        // forced skips the duplicate check, so two host-list loads can then run for the same
        // fragment tag.
        if (!hasRunningActiveTask(parentFragmentTag, LoadHostList.class.getName()) || forced) {
            long taskID  = initLoadHostList(profileID, parentFragmentTag, isSilent);
            if (!isSilent) {
                Controller.getInstance().showLocalProgressBar(false, Constants.DLG_PROGRESS_RECEIVEHOSTLIST, parentFragmentTag, taskID);
            }

            // run new task
            LoadHostList newLoadHostList = (LoadHostList) getActiveTask(taskID);
            newLoadHostList.execute();
            result = taskID;
        } else {
            if (FileLogger.FULL_LOG_ENABLED) {
                logger.i("New LoadHostList task isn't started because the parent fragment alrady has a running one!");
            }
        }
        return result;
    }

    public long initHostDetails(Host host, String parentFragmentTag) {
        if (FileLogger.FULL_LOG_ENABLED)
            logger.i("initLoadHostDetails(host: " + host.getHostId() + ")");

        // No duplicate check here: each call registers another details task.
        LoadHostDetails newLoadHostDetails = new LoadHostDetails(ptrConnectionControllerNative, host, parentFragmentTag);

        storeActiveTask(newLoadHostDetails);

        return newLoadHostDetails.getTaskID();
    }

    public long startLoadHostDetails(Host host, String parentFragmentTag, boolean showProgressBar) {
        if (FileLogger.FULL_LOG_ENABLED)
            logger.i("startLoadHostDetails(host: " + host.getHostId() + ")");

        // The task is stored first so the progress bar and later lookups can use its ID.
        long taskID = initHostDetails(host, parentFragmentTag);
        if (showProgressBar) {
            Controller.getInstance().showLocalProgressBar(false, Constants.DLG_PROGRESS_RETRIEVEHOSTINFORMATION, parentFragmentTag, taskID);
        }

        // run new task
        LoadHostDetails newLoadHostDetails = (LoadHostDetails) getActiveTask(taskID);
        // Executes the task fetched back from the map by the ID initHostDetails returned.
        newLoadHostDetails.execute();

        return taskID;
    }

    public long initLoadProfileList(String parentFragmentTag) {
        if (FileLogger.FULL_LOG_ENABLED)
            logger.i("initLoadProfileList()");
        // Creates and registers the task without running it; startLoadProfileList executes it.
        LoadProfileList newLoadProfileList = new LoadProfileList(ptrConnectionControllerNative, parentFragmentTag);
        long taskID = newLoadProfileList.getTaskID();
        storeActiveTask(newLoadProfileList);

        return taskID;
    }

    public long startLoadProfileList(String parentFragmentTag) {
        if (FileLogger.FULL_LOG_ENABLED)
            logger.i("startLoadProfileList()");
        long result = -1L;
        // This start is skipped while a LoadProfileList task is running for the same tag.
        if (!hasRunningActiveTask(parentFragmentTag, LoadProfileList.class.getName())) {
            long taskID  = initLoadProfileList(parentFragmentTag);
            // The progress bar is always shown for this load.
            Controller.getInstance().showLocalProgressBar(false, Constants.DLG_PROGRESS_RECEIVEPROFILELIST, parentFragmentTag, taskID);

            LoadProfileList newLoadProfileList = (LoadProfileList)getActiveTask(taskID);
            // Executes the task fetched back from the map by the ID just registered.
            newLoadProfileList.execute();
            result = taskID;
        } else if (FileLogger.FULL_LOG_ENABLED) {
            logger.d("Not started, because it's already running !");
        }

        return result;
    }

    public void startPeriodicPing() {
        if (FileLogger.FULL_LOG_ENABLED)
            logger.i("startPeriodicPing()");

        // Stop the previous pings
        stopPeriodicPing();

        // Start a new one
        activePingTask = new PeriodicPingTask(ptrConnectionControllerNative);
        // Executed directly, without being stored in activeTasks.
        activePingTask.execute();
    }

    public void stopPeriodicPing() {
        if (FileLogger.FULL_LOG_ENABLED)
            logger.i("stopPeriodicPing()");
        if (activePingTask != null){
            // The reference is kept after cancellation; the next startPeriodicPing replaces it.
            activePingTask.cancel(true);
        }
    }


    public void addHostToWolWatchList(Host host, IWOLStatusListener listener) {


        // A checker that is pending or running is reused, and the listener passed in is then not
        // applied to it.
        if (activeWOLStatusChecker == null || activeWOLStatusChecker.getStatus() == AsyncTask.Status.FINISHED){
            activeWOLStatusChecker = new WOLStatusChecker(ptrConnectionControllerNative, listener);
        }

        // The host joins the checker's watch list before any execute, so a freshly created checker
        // starts with it.
        activeWOLStatusChecker.addHostToWatchList(host);

        // An AsyncTask can only be executed once, so only a pending checker is started; a running
        // one already polls its list.
        if (activeWOLStatusChecker.getStatus() != AsyncTask.Status.RUNNING) {
            activeWOLStatusChecker.execute();
        }
    }

    public void removeHostFromWolWatchList(Host host) {
        // Does nothing when no checker was ever created.
        if (activeWOLStatusChecker != null)
        {
            activeWOLStatusChecker.removeHostFromWolWatchList(host);
        }
    }


    public boolean isHostInWOLProgress(Host host) {
        boolean result = false;
        if (activeWOLStatusChecker != null) {
            // Reports false when no checker exists.
            result = activeWOLStatusChecker.isHostInWOLProgress(host);
        }
        return result;
    }


    public int wakeUpHost(long hostId) {
        // Returns the native result code unchanged.
        return IgnitionLib.wolWakeUpHost(ptrConnectionControllerNative, hostId);
    }

    public List<LMIFile> getFileList(long hostID, String path)
    {
        ArrayList<LMIFile> resultList = new ArrayList<LMIFile>();

        String[] rexts = {"", ".docx", ".doc", ".xls", ".png", ".jpg", "", ".jpeg", ".bmp", ".aif", ".mp3", ".wav", "", ".zip", ".avi", ".7z", ".mov", ".odt", ".flv", ".dmg", ".html", ".pdf", ".pps", ".exe", ".rar", ".txt", ".pages", ".key", ".numbers"};
        String[] rnamepieces = {"Pár", "Zoltán", "Bekre", "Pál", "Füty", "Imre", "Mezei", "Virág", "Kandisz", "Nóra", "Winch", "Eszter", "Zsíros", "B. Ödön", "Mikorka", "Kálmán", "Viz", "Elek", "Hát", "Izsák", "On", "Dóra", "Hugyo", "Zoltán", "Beszesz", "Elek", "Budipa", "Piroska", "Isz", "Ákos", "Beka", "Kálmán"};

        int rnamecount = rnamepieces.length;
        int rextcount = rexts.length;

        // Yields 0 to 39 entries, since Math.random is below 1.
        int randomFileCount = (int)Math.floor(40*Math.random());

        while(randomFileCount > 0)
        {
            // Each name joins two random pieces with "_" and appends a random extension; the empty
            // extension entries give names with no extension.
            String randomfilename = rnamepieces[(int)Math.floor(rnamecount*Math.random())] + "_" + rnamepieces[(int)Math.floor(rnamecount*Math.random())] + rexts[(int)Math.floor(rextcount*Math.random())];
            // Sizes range from 0 to 9,999,999 bytes.
            long randomFileSize = (long)(Math.random()*10000000);
            // Reuses the size as milliseconds since the epoch, so every date lies within the first
            // 10,000 seconds after it.
            Date randomDate = new Date(randomFileSize);
            // The file type is derived from the generated name, so it follows the chosen
            // extension.
            resultList.add(new LMIFile(LMIFile.determineFileType(randomfilename), randomfilename, randomFileSize, hostID, randomDate));
            randomFileCount--;
        }

        return resultList;
    }

    /**
     * Returns {@literal true} if the server connection is inited or {@literal false} if not inited.
     * @return {@literal true} if the server connection is inited or {@literal false} if not inited.
     */
    public boolean isServerURLInited() {
        // Checks connection index 0, the default that the other index-less overloads use.
        return isServerURLInited(0);
    }

    /**
     * Returns {@literal true} if the server connection is inited or {@literal false} if not inited.
     * @return {@literal true} if the server connection is inited or {@literal false} if not inited.
     */
    public boolean isServerURLInited(int indexOfConnection) {
        return IgnitionLib.isServerURLInited(ptrConnectionControllerNative, indexOfConnection);
    }

    public void dumpActiveTasks() {
        // Logs only when full logging is on; each line shows the ID, cancellation flag and the
        // task's toString.
        if(FileLogger.FULL_LOG_ENABLED) {
            if (activeTasks != null) {
                Iterator<BaseAsyncTask> iterator = activeTasks.values().iterator();
                while (iterator.hasNext()) {
                    BaseAsyncTask task = iterator.next();
                    logger.d("Task. ID: "+task.getTaskID()+" isCanceled: "+task.isCancelled()+"; "+task.toString());
                }

            }
        }
    }

    public String getMainSiteHost(){
        return getMainSiteHost(0);
    }

    public String getMainSiteHost(int indexOfConnection){
        // This is the host that reInitializeConditionally compares URLs against.
        return IgnitionLib.getMainSiteHost(ptrConnectionControllerNative, indexOfConnection);
    }

    public String getCLSRedirectURL(){
        return getCLSRedirectURL(0);
    }

    public String getCLSRedirectURL(int indexOfConnection){
        return IgnitionLib.getCLSRedirectURL(ptrConnectionControllerNative, indexOfConnection);
    }

    public String getCLSLoginURL(String _email, boolean _registration, String _lang, int _autologin_type, boolean _force_captcha) {
        return getCLSLoginURL(0, _email, _registration, _lang, _autologin_type, _force_captcha);
    }

    public String getCLSLoginURL(int indexOfConnection, String _email, boolean _registration, String _lang, int _autologin_type, boolean _force_captcha) {
        return IgnitionLib.getCLSLoginURL(ptrConnectionControllerNative, indexOfConnection, _email, _registration, _lang, _autologin_type, _force_captcha);
    }

    public String[] parseCLSLoginParameters(String _url) {
        return parseCLSLoginParameters(0, _url);
    }

    public String[] parseCLSLoginParameters(int indexOfConnection, String _url) {
        // The native call returns an untyped object that is cast to a string array here.
        return (String[])IgnitionLib.parseCLSLoginParameters(ptrConnectionControllerNative, indexOfConnection, _url);
    }

    /**
     * An inner, non-static class so it can reach stopPeriodicPing and setConnectionState of the
     * outer controller.
     */
    private class LogoutTask extends AsyncTask<Long, Void, Void> {

        @Override
        protected Void doInBackground(Long... params) {
            // Stops pinging first so no ping goes out on a connection that is being logged out.
            stopPeriodicPing();
            IgnitionLib.logout(params[0].longValue());
            // Set only after the native logout returns; logout's wait loop polls for this value.
            setConnectionState(Constants.CONNECTION_STATE_DISCONNECTED);
            return null;
        }
    }
}
