package com.mivilin.ignition.android;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.os.Debug;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Surface;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import biz.source_code.base64Coder.Base64Coder;

import com.mivilin.ignition.android.net.ConnectionController;
import com.mivilin.ignition.android.net.IgnitionLib;
import com.mivilin.ignition.android.net.asynctask.HostRemoteControlTask;
import com.mivilin.ignition.android.preference.Host;
import com.mivilin.ignition.android.preference.LMIPrefs;
import com.mivilin.ignition.android.preference.Preferences;
import com.mivilin.ignition.android.rc.net.CircularByteBuffer;
import com.mivilin.ignition.android.rc.sound.VolumeObserver;
import com.mivilin.ignition.android.rc.thread.RefreshWorker;
import com.mivilin.ignition.android.rc.thread.RenderingTimer;
import com.mivilin.ignition.android.rc.util.WorkaroundManager;
import com.mivilin.ignition.android.ui.component.WebView4CLS;
import com.mivilin.ignition.android.ui.dialog.BaseDialog;
import com.mivilin.ignition.android.ui.dialog.NotificationData;
import com.mivilin.ignition.android.ui.fragment.FragmentCLS;
import com.mivilin.ignition.android.ui.input.ClipboardController;
import com.mivilin.ignition.android.ui.screen.ActivityBase;
import com.mivilin.ignition.android.ui.screen.MainPagerActivity;
import com.mivilin.ignition.android.ui.screen.ScreenUtil;
import com.mivilin.ignition.android.util.FileLogger;
import com.mivilin.ignition.android.util.Util;
import com.mivilin.ignition.messages.LocalizationHandler;
import com.mivilin.ignition.messages.Messages;
import com.mivilin.ignitioneu.android.GuardianProxy;
import com.mivilin.ignitioneu.android.R;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

public class Controller extends ControllerBase {
    private boolean emulatorUsed = false;

    // Guard for loading the appropriate library
    private boolean libraryLoaded = false;

    // Set once the computer list library is loaded
    private boolean computerListLibraryLoaded = false;

    public void setLibraryLoadedFlag() {
        // Set-only flag. It goes back to false only when a new Controller is created after
        // clearInstance().
        libraryLoaded = true;
    }

    public boolean isLibraryLoadedFlag() {
        return libraryLoaded;
    }

    public void setComputerListLibraryLoadedFlag() {
        computerListLibraryLoaded = true;
    }

    public boolean isComputerListLibraryLoadedFlag() {
        return computerListLibraryLoaded;
    }

    /**
     * Singleton pattern.
     */
    private Controller() {
    }

    public static synchronized Controller getInstance()    // get the instance of the Controller
    {
        // Creation is guarded by the class lock. After clearInstance() the next call builds a
        // fresh Controller with all fields reset.
        if (instance == null) {
            instance = new Controller();
        }
        return instance;
    }

    public static synchronized void clearInstance() {
        if (FileLogger.FULL_LOG_ENABLED)
            logger.i("Controller diminished " + instance + "");
        // Holders of the old reference keep using the old Controller; only getInstance() sees the
        // change.
        instance = null;
    }

    /**
     * This method clears all singleton
     */
    public static void clearSingletons() {
        // Only these three singletons are cleared. RefreshWorker and RenderingTimer are cleared in
        // clearSessionRelatedSettings().
        Controller.clearInstance();
        LMIPrefs.clearInstance();
        Preferences.clearInstance();
    }

    public MainPagerActivity getMainPagerActivity() {
        // null unless main is a MainPagerActivity.
        MainPagerActivity res = null;
        if (main instanceof MainPagerActivity) {
            res = (MainPagerActivity) main;
        }
        return res;
    }

    /**
     * This method returns the HostRemoteControlTask - the class responsible for the remote control
     * background task implementation.
     *
     * @return The remote controller task.
     */
    public HostRemoteControlTask getRemoteControllerTask() {
        return remoteControllerTask;
    }

    /**
     * This method returns the running state of pc connection.
     *
     * @return True if pc connection is set up, and running, otherwise false.
     */
    public boolean isHostConnectionRunning() {
        // Requires startHostRemCtrlConnection() to have run; otherwise remoteControllerTask is
        // null.
        return remoteControllerTask.isHostConnectionRunning();
    }

    /**
     * This method creates and executes the remote controller task.
     *
     *@param _rcParams Execution parameters, such as remote control parameters and socket socket option settings
     * to execute the task properly. The parameters specified by this parameter can not be null.
     * @param parentFragmentTag
     * @param taskId
     * @return Always true.
     */
    public boolean startHostRemCtrlConnection(HashMap<String, String> _rcParams, String parentFragmentTag, long taskId) {
        // Replaces the stored task reference. stopHostConnection() and the getters below then act
        // only on this newest task.
        remoteControllerTask = new HostRemoteControlTask(_rcParams, parentFragmentTag, taskId);
        remoteControllerTask.executeProperly("");
		return true;
    }

    /**
     * This method stops the HostRemoteControlTask.
     * Stopping the HostRemoteControlTask disconnects the connection to host.
     *
     * @param force TRUE if the running task may be interrupted.
     */
    public synchronized void stopHostConnection(boolean force) {
        // Does nothing before the first task is started.
        if (remoteControllerTask != null) {
            remoteControllerTask.cancel(force);
        }
    }

    public void hostLogoutForLib(final long hostID) {
        Thread hostLogoutThread = new Thread() {
            @Override
            public void run() {
                try {
                    IgnitionLib.hostLogout(
                            Controller.getInstance()
                                    .getConnectionController()
                                    .getNativeCCNptr(),
                            hostID
                    );
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        // The logout runs on its own thread, so this method returns before the logout finishes.
        hostLogoutThread.start();
    }

    public CircularByteBuffer getSendBuffer() {
        // Like isHostConnectionRunning(), this needs a started remote control task.
        return remoteControllerTask.getSendBuffer();
    }

    public boolean isWindowFocused() {
        // Reports focused when no MainPagerActivity is connected.
        boolean result = true;

        MainPagerActivity mpa = getMainPagerActivity();
        if (mpa != null) {
            result = mpa.isWindowFocused();
        }

        return result;
    }

    public boolean isHardwareKeyboardUsed() {
        boolean result = true;
        Configuration config = null;
        Resources res = getResources();

        if (res != null) {
            config = res.getConfiguration();
        }

        int keyboard = config != null ? config.keyboard : Configuration.KEYBOARD_UNDEFINED;
        // When the configuration is unavailable the defaults are KEYBOARD_UNDEFINED and hidden, so
        // the method returns false.
        int hwkbhidden = config != null ? config.hardKeyboardHidden : Configuration.HARDKEYBOARDHIDDEN_YES;
        boolean available = !((keyboard == Configuration.KEYBOARD_NOKEYS) || (keyboard == Configuration.KEYBOARD_UNDEFINED));

        // Needs both a real keyboard type and an unhidden keyboard. isHardkeyboardPresent() checks
        // only the type.
        return available && (hwkbhidden == Configuration.HARDKEYBOARDHIDDEN_NO);
    }

    public Activity getProxy() {
        return proxy;
    }

    /**
     * This method returns true if proxy is available in the Controller, otherwise false.
     *
     * @return True if Proxy is available.
     */
    public boolean hasProxy() {
        return getProxy() != null;
    }

    /**
     * This method returns the BaseActivityProxy if it is available, or null.
     *
     * @return The BaseActivityProxy or null.
     */
    public BaseActivityProxy getBaseActivityProxy() {
        // null when the proxy is missing or is not a BaseActivityProxy.
        return getProxy() instanceof BaseActivityProxy ? (BaseActivityProxy) getProxy() : null;
    }

    /**
     * This method returns true if the BaseActivityProxy is available in the Controller,
     * otherwise false.
     *
     * @return True if BaseActivityProxy is available.
     */
    public boolean hasBaseActivityProxy() {
        return getBaseActivityProxy() != null;
    }

    /**
     * Return the support fragment manager if the BaseActivityProxy is available.
     */
    public FragmentManager getFragmentManager() {
        FragmentManager fragmentManager = null;
        if (hasBaseActivityProxy()) {
            fragmentManager = getBaseActivityProxy().getSupportFragmentManager();
        }
        return fragmentManager;
    }

    /**
     * Sets the language for localisation.
     *
     * @param lang - Language setting.
     */
    public void setLocalizationLanguage(String lang) {
        // Needs both a connected context and a handler; otherwise the language is not changed.
        if (context == null || localizationHandler == null) {
            if (FileLogger.FULL_LOG_ENABLED)
                logger.e("Localisation language cannot be set to lang=" + lang);
        } else {
            localizationHandler.setLocalisationLanguage(lang);
            if (FileLogger.FULL_LOG_ENABLED)
                logger.d("Localisation language set to lang=" + lang);
        }
    }

    /**
     * Returns the raw message of the message with the given id
     *
     * @param msgID - The message id of the required message.
     * @return The message with the given id.
     */
    public String getRawMessage(int msgID) {
        // Returns "" when either the context or the handler is missing.
        String rawMessage = "";
        if (context == null || localizationHandler == null) {
            if (FileLogger.FULL_LOG_ENABLED)
                logger.e("getRawMessage - context or localizationHandler is null!");
        } else {
            rawMessage = localizationHandler.getRawMessage(msgID);
        }
        return rawMessage;
    }

    public static FileLogger.Logger getPublicLogger() {
        return publicLogger;
    }

    public boolean getLoginTypeAndStartLogin(Activity _callerActivity, String _hostID, int _trackingType, boolean _autoLogin, String _parentFragmentTag) {
        ConnectionController lmiConnectionController = getConnectionController();
        // The host ID must be a decimal number; Long.valueOf throws NumberFormatException
        // otherwise. The method returns true whatever the connection outcome.
        lmiConnectionController.connectToHost(Long.valueOf(_hostID), _trackingType, _autoLogin, _parentFragmentTag);

        return true;
    }

    public void showNotification(NotificationData data) {
        if (main != null) {
            messageToUIThread(Constants.TASK_NOTIFICATION, data);
        }
    }

    /**
     * Returns the one and only instance of the current activity's ConnectionController
     *
     * @return
     */
    public ConnectionController getConnectionController() {
        // The one-argument-free form always creates the controller if it is missing, so callers
        // never get null from it.
        return getConnectionController(true);
    }

    /**
     * Returns CC class instance. If CC initiation required then param must be true, false else
     *
     * @param create_if_not_found true, if CC should be initiated if not yet existing
     * @return
     */
    public ConnectionController getConnectionController(boolean create_if_not_found) {
        return getConnectionController(create_if_not_found, false);
    }

    /**
     * Returns CC class instance. If CC initiation required then create_if_not_found param must
     * be true, false else
     *
     * @param create_if_not_found true, if CC should be initiated if not yet existing
     * @param force_reinitialization_if_already_exists true if existing instance should be reinitialized
     * @return
     */
    public ConnectionController getConnectionController(
            boolean create_if_not_found, boolean force_reinitialization_if_already_exists) {
        // With no existing instance one is created only when create_if_not_found is true;
        // otherwise null is returned. An existing instance is reinitialized only on request, and a
        // newly created one never is.
        if (lmiConnection == null) {
            if (create_if_not_found) {
                initiateBrandNewConnectionController();
            }
        } else {
            if (force_reinitialization_if_already_exists)
                reInitiateExistingConnectionController();
        }
        return lmiConnection;
    }

    private void initiateBrandNewConnectionController() {
        lmiConnection = new ConnectionController();
    }

    public void reInitiateExistingConnectionController() {
        if (lmiConnection != null) {
            lmiConnection.reInitialize();
        }
    }

    public void handleError(String message, String dErrorTicket) {
        // A null or empty ticket leaves the message unchanged.
        if (dErrorTicket != null && dErrorTicket.length() > 0){
            // The localized message 19 is appended before the ticket is inserted. replace()
            // substitutes every %ERRORCODE in the whole string, including any in the original
            // message.
            message = message + "\n" + getLocalizationHandler().getRawMessage(Messages.LMSG_ERROR_LOGINFAILED_ERRORCODE_MESSAGE);
            message = message.replace("%ERRORCODE", dErrorTicket);
        }
        handleError(message);
    }

    public void handleError(String message) {
        // Errors are dropped, and only logged, when no main activity is connected.
        if (main != null) {
            main.handleError(message);
        } else {
            if (FileLogger.FULL_LOG_ENABLED)
                logger.e("Controller couldn't handle error message:" + message);
        }
    }

    public void handleError(int stringID) {
        String errorMsg;

        if (context != null) {
            errorMsg = localizationHandler.getRawMessage(stringID);
            // An empty or null localized text shows nothing.
            if (errorMsg != null && !errorMsg.equals("")) {
                handleError(errorMsg);
            }
        }
    }

    private void clearSiteLoginInputFields() {
        // Requires a MainPagerActivity to be connected. Only a FragmentCLS page is reloaded.
        Fragment siteFragment = getMainPagerActivity().getCurrentPageFragment();
        if (siteFragment != null && siteFragment instanceof FragmentCLS) {
            ((FragmentCLS) siteFragment).reload(true, false, false, "clearSiteLoginInputFields()");
        }
    }

    public void handleTask(int taskID) {
        switch (taskID) {
            case Constants.TASK_DELETE_ALL_LOGIN:
            case Constants.TASK_DELETE_MIVILIN_LOGIN:
                removePreference("loginname");
                removePreference("loginpassticket");
                removePreference("loginremember");
                // Both tasks clear the stored login name, ticket and remember flag, cookies and
                // the site login fields. Only 219 also wipes the account preferences.
                if(taskID == Constants.TASK_DELETE_ALL_LOGIN){
                    // also wipe the account preferences
                    wipeAccountPrefs();
                }
                WebView4CLS.removeAllCookies(true);
                clearSiteLoginInputFields();
                break;
            case Constants.TASK_SHOW_WIRELESS_SETTINGS:
                if (context != null) {
                    // Below API 11 the wireless settings screen opens; from 11 on the general
                    // settings screen opens.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
                        context.startActivity(new Intent(android.provider.Settings.ACTION_WIRELESS_SETTINGS));
                    } else {
                        context.startActivity(new Intent(android.provider.Settings.ACTION_SETTINGS));
                    }
                    if (FileLogger.FULL_LOG_ENABLED) logger.i("Show wireless settings");
                }
                break;
            case Constants.TASK_GUARDIAN_CLOSE:
                if (context != null) {
                    context.finish();
                }
                break;
            case Constants.TASK_GUARDIAN_SEND:
                // Only a context of this type is sent on. Any other context is ignored.
                if (context != null && context instanceof GuardianProxy) {
                    ((GuardianProxy) context).sendToGuardian();
                }
                break;
            case Constants.TASK_RESET_DEVICEPWTICKET:
                Controller.getInstance().removePreference("logindeviceid");
                Controller.getInstance().removePreference("logindevicepassword");
                break;
            default:
                break;
        }
    }

    public void setVersionStrings(Context ctx) {
        // Runs only while no version name is known. If getPackageInfo fails, versionName stays
        // null and the next call tries again.
        if (versionName == null) {
            packageName = ctx.getPackageName();
            PackageManager pm = ctx.getPackageManager();

            PackageInfo pi = null;

            try {
                pi = pm.getPackageInfo(packageName, 0);
            } catch (PackageManager.NameNotFoundException ex) {
                ex.printStackTrace();
            }

            if (pi != null) {
                versionName = pi.versionName;
                versionCode = pi.versionCode;
            }

            // no activity context yet: keep the given one as service context
            if (context == null) {
                serviceContext = ctx;
            }
        }
    }

    /**
     * Connects the proxy and the main activity to the Controller.
     *
     * @param proxy Android environment proxy class.
     * @param main  Activity or Service.
     */
    public synchronized void setConnectedActivity(FragmentActivity proxy, ActivityBase main) {
        setConnectedProxy(proxy);
        setConnectedActivity(main);
    }

    public synchronized void setConnectedProxy(FragmentActivity proxy) {
        this.proxy = proxy;
    }

    public void reCreate_LocalizationHandler() {
        localizationHandler = null;
        localizationHandler = new LocalizationHandler(proxy);
    }

    public synchronized void setConnectedActivity(ActivityBase main) {
        // main is assigned before anything else, so messageToUIThread() and the null checks on
        // main see the new activity even if the proxy is null.
        this.main = main;

        // The context, localization handler and volume observer are rebuilt only when the proxy
        // differs from the current context. Reconnecting the same proxy keeps them. A new proxy
        // always gets a fresh VolumeObserver but keeps an existing LocalizationHandler.
        if (proxy != null) {
            // if the proxy changes, update lazy initialized members
            if (context != proxy) {
                setContext(proxy);

                // only initialize localization handler if not yet initialized
                if (localizationHandler == null) {
                    localizationHandler = new LocalizationHandler(proxy);
                }
                volumeObserver = new VolumeObserver(proxy);
            }

            PackageManager pm = proxy.getPackageManager();
            String packageName = proxy.getPackageName();

            if (FileLogger.FULL_LOG_ENABLED) logger.i("Package name: " + packageName);

            // freeVersion is recomputed on every connect from the package name. Only the two names
            // tested here count as free. getFullVersionName() relies on this flag.
            if (packageName.equals("com.mivilin.ignitioneubeta.android") || packageName.equals("com.mivilin.ignition.android")) {
                freeVersion = true;
            } else {
                freeVersion = false;
            }

            // versionLabel is assigned only for these three package names. Any other name keeps
            // the previous value, which may still be null. getVersionLabel() turns null into "".
            if (packageName.equals("com.mivilin.ignitionpro.android")) {
                versionLabel = "US";
            } else if (packageName.equals("com.mivilin.ignitioneu.android")) {
                versionLabel = "EU";
            } else if (packageName.equals("com.mivilin.ignitionbiglobe.android")) {
                versionLabel = "Biglobe";
            }

            PackageInfo pi = null;

            try {
                pi = pm.getPackageInfo(packageName, 0);
            } catch (PackageManager.NameNotFoundException ex) {
                ex.printStackTrace();
            }

            if (pi != null) {
                versionName = pi.versionName;
                versionCode = pi.versionCode;
            }
            this.packageName = proxy.getPackageName();

        } else {
            volumeObserver = null;
        }

        // Rebuilt on every call with whatever context is current. When proxy is null this is the
        // previous context, which may be null.
        workaroundMgr = new WorkaroundManager(context);

        // A clipboard controller exists only while a main activity is connected. Disconnecting
        // with null drops it, and getClipboardController() then returns null.
        if(main != null)
            clipboardController = new ClipboardController();
        else{
            clipboardController = null;
        }
    }

    public String getFullVersionName() {
        // The suffix is added only for free packages. For example, versionName "3.1" becomes "3.1
        // Beta". When versionName is null the result is "null Beta".
        return freeVersion ? versionName + " Beta" : versionName;
    }

    public String getVersionName() {
        return versionName;
    }

    public int getVersionCode() {
        return versionCode;
    }

    /**
     * Get the Android version in an integer value.
     *
     * @return Int version number.
     */
    public int getAndroidVersion() {
        int version = 0;
        try {
            // Reads SDK_INT by reflection. If that fails, the SDK string is parsed. If both fail
            // the result stays 0, which makes hasActionBar() and firstTimeUserFlowEnabled() return
            // false.
            Field SDKInt = Build.VERSION.class.getField("SDK_INT");
            version = SDKInt.getInt(Build.VERSION.class);
        } catch (IllegalAccessException | NoSuchFieldException e) {
            try {
                // SDK_INT field does not exists below API level 4
                version = Integer.parseInt(Build.VERSION.SDK);
            } catch (NumberFormatException ex) {
            }
        }
        return version;
    }

    public String getVersionLabel() {
        if (versionLabel == null) {
            versionLabel = "";
        }
        return versionLabel;
    }

    public void addSiteLoginFragment(Boolean isStayOnSiteLogin ){
        Bundle params = new Bundle();
        // isStayOnSiteLogin must not be null; booleanValue() is called on it.
        params.putBoolean("isStayOnSiteLogin", isStayOnSiteLogin.booleanValue());

        getInstance().messageToUIThread(
                Constants.TASK_ADD_SITE_LOGIN,
                params
        );
    }

    public void replaceSiteLoginFragment(Boolean isStayOnSiteLogin, String parentFragmentTag ){
        // Requires a BaseActivityProxy, since getFragmentManager() returns null without one.
        // Nothing is posted when the parent is missing or is already a FragmentCLS.
        Fragment parentFragment = getFragmentManager().findFragmentByTag(parentFragmentTag);
        if(parentFragment != null && !(parentFragment instanceof FragmentCLS)){
            Bundle params = new Bundle();
            params.putBoolean("isStayOnSiteLogin", isStayOnSiteLogin.booleanValue());
            params.putString("parentFragmentTag", parentFragmentTag);

            getInstance().messageToUIThread(
                    Constants.TASK_REPLACE_SITE_LOGIN,
                    params
            );
        }
    }

    public void removeFragment(Fragment fragment){
        messageToUIThread(
                Constants.TASK_REMOVE_FRAGMENT,
                fragment
        );
    }

    public void showProfileList() {
        if (main != null) {
            messageToUIThread(Constants.TASK_SHOW_PROFILES, null);
        }
    }

    /**
     * This method sets the text to the given view. The text is a localized message with a given message ID
     *
     * @param      v       A view which will contain the specified text.
     * @param      msgID   The ID of a message that will be used to set the view's text property.
     */
    public void setTextForView(TextView v, int msgID) {
        if (localizationHandler != null)
            localizationHandler.setTextForView(v, msgID);
    }

    public void rcEnded() {

    }

    /* ************************ Localisation functions ************************ */
    /**
     * This method sets the title for the given dialog. The title is a localized message with a given message ID
     *
     * @param      d       A dialog which will be contain the specified title.
     * @param      msgID   The ID of a message that will be used to set the dialog's title.
     */
    public void setTitleForDialog(Dialog d, int msgID) {
        if(localizationHandler != null)
            localizationHandler.setTitleForDialog(d, msgID);
    }

    /**
     * This method sets the title for the given dialog. The title is a localized message with a given message ID
     *
     * @param      d       A dialog which will be contain the specified title.
     * @param      msgID   The ID of a message that will be used to set the dialog's title.
     */
    public void setTitleForDialog(BaseDialog d, int msgID) {
        // The handler's presence only gates the call; the dialog resolves msgID itself.
        if(localizationHandler != null)
            d.setTitle(msgID);
    }

    /**
     * This method returns a target text which is localized text of the given id. If the localization handler does
     * not exist, the result text is an empty string.
     *
     * @param      msgID    A message id which will be used to get a localized text from the localization handler.
     * @return     Text		The localized text for msgID.
     */
    public String getTextByMsgID(int msgID) {
        // Returns "" rather than null when no localization handler exists.
        String msg = "";
        if (localizationHandler != null)
            msg = localizationHandler.getRawMessage(msgID);
        return msg;

    }

    /* ************************ getter/setter section ************************ */

    public void setEmulatorUsed(boolean b) { emulatorUsed = b; }
    public boolean isEmulatorUsed() { return emulatorUsed; }

    public int getScreenSize() {
        // 0 means the size has not been determined yet. It is computed only once a context exists;
        // until then 0 is returned and the lookup is retried on the next call.
        if (screenSize == Configuration.SCREENLAYOUT_SIZE_UNDEFINED && context != null) {
            determineScreenSize();
        }
        return screenSize;
    }

    //wrappers
    public void wipeAccountPrefs() {
        preferences.wipeAccountPrefs();
    }

    public Object getPreference(String key) {
        // Returns null when preferences are not loaded. removePreference(), wipeAccountPrefs() and
        // isPreferenceKeyExists() assume they are.
        return preferences != null ? preferences.getPreference(key) : null;
    }

    public void removePreference(String key) {
        preferences.removePreference(key);
    }

    /**
     * The selected host is emptied first. Then the session caches, the refresh worker and the
     * rendering timer singletons are cleared, so the next session starts them anew.
     */
    public void clearSessionRelatedSettings() {
        if (preferences != null) {
            // Selected host info must be emptied
            preferences.setPreference("SelectedHost", "");
        }
        // This will force session related client data cached for "session user" to be cleared on the next login into session.
        LMIPrefs.clearInstance();
        // Client shouldn't continue image refresh tasks
        RefreshWorker.clearInstance();
        // Stop performing the rendering task
        RenderingTimer.clearInstance();
    }

    public boolean isPreferenceKeyExists(String key) {
        return preferences.isKeyExists(key);
    }

    public void runGC() {
        Runtime.getRuntime().gc();
        System.gc();
    }

    public void logMemory() {
        // Log memory information
        long totalmem = Runtime.getRuntime().totalMemory() / 1024;
        // The runtime figures are bytes divided by 1024, for example 8388608 becomes 8192 KB.
        long freemem = Runtime.getRuntime().freeMemory() / 1024;
        long maxmem = Runtime.getRuntime().maxMemory() / 1024;

        // The context must be connected; it is used without a null check even when logging is
        // disabled.
        ActivityManager mgr = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo acMemInfo = new ActivityManager.MemoryInfo();
        mgr.getMemoryInfo(acMemInfo);
        Debug.MemoryInfo debugMemInfo = new Debug.MemoryInfo();
        Debug.getMemoryInfo(debugMemInfo);

        if (FileLogger.FULL_LOG_ENABLED) {
            logger.v("--== Process meminfo ==-- ");
            logger.v("Free/Total/Max mem.: " + freemem + " / " + totalmem + " / " + maxmem + " KB");
            logger.v("--== System meminfo ==-- ");
            logger.v("Activity manager meminfo, available: " + acMemInfo.availMem / 1024 + " KB");
            logger.v("Debug meminfo (Private dirty/Pss/Shared dirty):");
            logger.v("Dalvik " + debugMemInfo.dalvikPrivateDirty + " / " + debugMemInfo.dalvikPss + " / " + debugMemInfo.dalvikSharedDirty);
            logger.v("Native " + debugMemInfo.nativePrivateDirty + " / " + debugMemInfo.nativePss + " / " + debugMemInfo.nativeSharedDirty);
            logger.v("Other " + debugMemInfo.otherPrivateDirty + " / " + debugMemInfo.otherPss + " / " + debugMemInfo.otherSharedDirty);
            logger.v("Debug (Size/Allocated/Freed):");
            logger.v("Native heap " + Debug.getNativeHeapSize() / 1024 + " / " + Debug.getNativeHeapAllocatedSize() / 1024 + " / " + Debug.getNativeHeapFreeSize() / 1024 + " KB");
        }

    }

    /**
     * Show the progress bar.
     *
     * @param indeterminate True for indeterminated progress bar, False for determinated one.
     * @param properties    The properties of the new progress bar.
     * @param parentFragmentTag The progress bar owner's fragment tag.
     * @param referenceID   The fragment's reference ID which sent this request.
     */
    public void showLocalProgressBar(boolean indeterminate, int properties, String parentFragmentTag, long referenceID) {
        Bundle params = new Bundle();
        params.putBoolean("indeterminate", indeterminate);
        params.putInt("properties", properties);
        params.putString("parentFragmentTag", parentFragmentTag);
        params.putLong("referenceID", referenceID);

        messageToUIThread(Constants.TASK_SHOW_LOCALPROGRESS, params);
    }

    /**
     * Set new text to the actual progress bar.
     *
     * @param parentFragmentTag The progress bar owner's fragment tag.
     * @param referenceID   The fragment's reference ID which sent this request.
     *
     * @param progressBarText String to show in the actual progressbar text field.
     */
    public void updateLocalProgressBarText(String parentFragmentTag, long referenceID, String progressBarText) {
        Bundle params = new Bundle();
        params.putString("parentFragmentTag", parentFragmentTag);
        params.putLong("referenceID", referenceID);
        params.putString("progressBarText", progressBarText);

        messageToUIThread(Constants.TASK_UPDATE_LOCALPROGRESSBAR_TEXT, params);
    }

    /**
     * Set new value to the progress bar to visualize the loading progress.
     *
     * @param parentFragmentTag The progress bar owner's fragment tag.
     * @param referenceID   The fragment's reference ID which sent this request.
     *
     * @param progress The progress bar will visualize this progress.
     */
    public void updateLocalProgressBarValue(String parentFragmentTag, long referenceID, int progress) {
        Bundle params = new Bundle();
        params.putString("parentFragmentTag", parentFragmentTag);
        params.putLong("referenceID", referenceID);
        params.putInt("progress", progress);

        messageToUIThread(Constants.TASK_UPDATE_LOCALPROGRESSBAR_VALUE, params);
    }

    /**
     * Pause the actual progress bar.
     *
     * @param parentFragmentTag The progress bar owner's fragment tag.
     * @param referenceID   The fragment's reference ID which sent this request.
     */
    public void pauseLocalProgressBar(String parentFragmentTag, long referenceID) {
        Bundle params = new Bundle();
        params.putString("parentFragmentTag", parentFragmentTag);
        params.putLong("referenceID", referenceID);

        messageToUIThread(Constants.TASK_PAUSE_LOCALPROGRESS, params);
    }

    /**
     * Restore the actual progress bar.
     *
     * @param parentFragmentTag The progress bar owner's fragment tag.
     * @param referenceID   The fragment's reference ID which sent this request.
     */
    public void resumeLocalProgressBar(String parentFragmentTag, long referenceID) {
        Bundle params = new Bundle();
        params.putString("parentFragmentTag", parentFragmentTag);
        params.putLong("referenceID", referenceID);

        messageToUIThread(Constants.TASK_RESUME_LOCALPROGRESS, params);
    }

    /**
     * Close the actual progress bar.
     *
     * @param parentFragmentTag     The progress bar owner's fragment tag.
     * @param referenceID   The fragment's reference ID which sent this request.
     */
    public void hideLocalProgressBar( String parentFragmentTag, long referenceID) {
        if (FileLogger.FULL_LOG_ENABLED)
            logger.d("Sending message to the UI thread to close progress bar with parentFragmentTag: " + parentFragmentTag
                    + ", referenceID: " + referenceID);
        Bundle params = new Bundle();
        params.putString("parentFragmentTag", parentFragmentTag);
        params.putLong("referenceID", referenceID);

        messageToUIThread(Constants.TASK_HIDE_LOCALPROGRESS, params);
    }

    /**
     * This method send a specific message to the main Activity's message handler.
     *
     * @param messageID      Message ID.
     * @param messageContent The message content associated with the message ID.
     */
    public void messageToUIThread(int messageID, Object messageContent) {
        // Every UI message is dropped silently when no main activity is connected. The ID is
        // interpreted by main's handler.
        if (main != null)
            main.messageToUIThread(messageID, messageContent);
    }

    public Long getSelectedProfileID() {
        LMIPrefs prefs = LMIPrefs.getInstance();
        return prefs.getProfileId(prefs.getProfileIndex());
    }

    public String getPackageName() {
        return packageName;
    }

    public Locale getCurrentLocale() {
        // The activity context wins. The service context is used only when no activity is
        // connected, and null is returned when neither exists.
        return context != null ? context.getResources().getConfiguration().locale :
                serviceContext != null ? serviceContext.getResources().getConfiguration().locale : null;
    }

    public LocalizationHandler getLocalizationHandler() {
        // Created lazily only when a proxy exists, so this may still return null.
        if (localizationHandler == null && proxy != null) {
            localizationHandler = new LocalizationHandler(proxy);
        }
        return localizationHandler;
    }

    @Deprecated
    public VolumeObserver getVolumeObserver() {
        return volumeObserver;
    }

    public boolean hasActionBar() {
        return getAndroidVersion() >= Build.VERSION_CODES.HONEYCOMB;
    }

    public boolean hasAtLeastXLARGEScreen() {
        // Compares the SCREENLAYOUT_SIZE constants numerically. XLARGE is the largest, so only
        // XLARGE passes, and an undetermined size (0) fails.
        return getScreenSize() >= Configuration.SCREENLAYOUT_SIZE_XLARGE;
    }

    public boolean hasEnoughSpaceForSearchWidgetInActionBar() {
        return hasActionBar() && hasAtLeastXLARGEScreen();
    }

    public boolean isFreeVersion() {
        return freeVersion;
    }

    public boolean isTrialTimeExpired() {
        return false;
    }

    /**
     * Tells whether the daily checks should be done. Only the generic custom package performs them,
     * at most once a day; the date of the last check is stored in the preferences.
     *
     * @return boolean, Whether daily checks should be done, it may modify some data.
     */
    public boolean shouldPerformDailyChecks() {
        // Only this one package name performs daily checks. Every other package returns false and
        // never touches the stored date.
        if (!Controller.getInstance().getPackageName().equals("com.mivilin.ignition.acustom.generic")){
            return false;
        }

        boolean result = false;

        Date now = new Date();

        // A stored 0 means no daily check has run yet. In that case the last check is treated as
        // 86400000 ms (24 h) before now, so the first call counts as one day elapsed.
        long lastSavedDailyCheck = (Long) Controller.getInstance().getPreference("LastDailyCheckDate");
        Date lastDailyCheckDate;

        if (lastSavedDailyCheck == 0) {
            lastDailyCheckDate = new Date(now.getTime() - 86400000L);
        } else {
            lastDailyCheckDate = new Date(lastSavedDailyCheck);
        }

        // The new timestamp is saved only when the check is due. Calls within the same day keep
        // the old date and keep returning false.
        if (Util.getElapsedDays(now, lastDailyCheckDate) >= 1) {
            result = true;
            Controller.getInstance().setPreference("LastDailyCheckDate", now.getTime());
        }

        return result;
    }

    public WorkaroundManager getWorkaroundMgr() {
        return workaroundMgr;
    }

    public void determineScreenSize() {
        screenSize = ScreenUtil.getScreenSize(context);

        // Only LARGE and XLARGE change state. Small and normal screens leave
        // mouseDirectModeAllowed and the ScrollMode default unchanged, because nothing here resets
        // them to false.
        switch (screenSize) {
            case android.content.res.Configuration.SCREENLAYOUT_SIZE_SMALL:
            case android.content.res.Configuration.SCREENLAYOUT_SIZE_NORMAL:
                break;
            case android.content.res.Configuration.SCREENLAYOUT_SIZE_LARGE:
                setMouseDirectModeAllowed(true);
                break;
            case android.content.res.Configuration.SCREENLAYOUT_SIZE_XLARGE:
                setMouseDirectModeAllowed(true);
                break;
        }
    }

    private void setMouseDirectModeAllowed(boolean allowed) {
        mouseDirectModeAllowed = allowed;
        // Changes only the default for ScrollMode, 3 when allowed and 1 otherwise, so a value
        // already chosen by the user is kept. Requires preferences to be set.
        preferences.setDefaultValue("ScrollMode", allowed ? Constants.RC_MODE_MOUSE_DIRECT : Constants.RC_MODE_MOUSE_CENTER);
    }

    public boolean isMouseDirectModeAllowed() {
        return mouseDirectModeAllowed;
    }

    public void determineScreenDensity(DisplayMetrics disp) {
        Integer dpi = getDensityDpi();
        if (dpi != null) {
            // Only these exact dpi values are named. Any other value, such as 400 or 640, and a
            // null dpi are reported as "unknown".
            switch (dpi.intValue()) {
                case 120:
                    screenDensity = "LDPI";
                    break;
                case 160:
                    screenDensity = "MDPI";
                    break;
                case 213:
                    screenDensity = "TVDPI";
                    break;
                case 240:
                    screenDensity = "HDPI";
                    break;
                case 320:
                    screenDensity = "XHDPI";
                    break;
                case 480:
                    screenDensity = "XXHDPI";
                    break;
                default:
                    screenDensity = "unknown";
                    break;
            }
        } else {
            screenDensity = "unknown";
        }
    }

    public String getScreenDensity() {
        return screenDensity;
    }

    public Display getDisplay() {
        return ScreenUtil.getDisplay(context);
    }

    public DisplayMetrics getDisplayMetrics() {
        return ScreenUtil.getDisplayMetrics(context);
    }

    public Integer getDensityDpi() {
        return ScreenUtil.getDensityDpi(context);
    }

    public float getDensityDpiX() {
        return getDisplayMetrics().xdpi;
    }

    public float getDensityDpiY() {
        return getDisplayMetrics().ydpi;
    }

    public boolean isRotated() {
        boolean rotated = true;
        Display display = Controller.getInstance().getDisplay();

        try {
            // getRotation is looked up by reflection. ROTATION_90 and ROTATION_270 count as
            // rotated; ROTATION_0 and ROTATION_180 do not.
            Method getRotation = Display.class.getMethod("getRotation");
            int rotation = (Integer) (getRotation.invoke(display));
            rotated = (rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270);
        } catch (Exception e) {
            // getRotation is not available, fall back to the deprecated getOrientation
            rotated = (display.getOrientation() != Surface.ROTATION_0);
        }

        return rotated;
    }

    public String getInputMethodName() {
        // Needs a connected context. The setting may be null if no default input method is stored.
        return Settings.Secure.getString(context.getContentResolver(),
                Settings.Secure.DEFAULT_INPUT_METHOD);
    }

    /**
     * Tells if the device has a hardware keyboard.
     *
     * @return True: if has keyboard, False otherwise.
     */
    public boolean isHardkeyboardPresent() {
        int kType = context.getResources().getConfiguration().keyboard;
        // Only QWERTY and 12-key keyboards count, whether hidden or not. Needs a connected
        // context.
        return kType == Configuration.KEYBOARD_QWERTY || kType == Configuration.KEYBOARD_12KEY;
    }


    public boolean isActionBarSearchUsed() {
        return isTabletLayoutEnabled();
    }

    public ClipboardController getClipboardController(){
        return clipboardController;
    }

    public Preferences getPreferences() {
        return preferences;
    }

    public void exitIgnition() {
        // Needs a connected context.
        context.finish();
    }

    /**
     * Tells if the tablet layout is enabled. Tablet layout is enabled if
     * the screen size is large or xlarge and the sdk version is at least 11.
     * @return true if tablet layout is enabled
     */
    public boolean isTabletLayoutEnabled(){
        // Build.VERSION.SDK is parsed as an integer here, and HONEYCOMB is API 11. Only LARGE or
        // XLARGE screens qualify.
        return (Integer.parseInt(Build.VERSION.SDK) >= Build.VERSION_CODES.HONEYCOMB) && (Controller.getInstance().getScreenSize() == Configuration.SCREENLAYOUT_SIZE_LARGE
                || Controller.getInstance().getScreenSize() == Configuration.SCREENLAYOUT_SIZE_XLARGE);
    }

    /**
     * Tells if the dual panel is enabled.
     * @return true if dual panel is enabled.
     */
    public boolean isDualPanelEnabled(){
        // Reads the screenSize field directly rather than through getScreenSize(). This holds
        // because && evaluates isTabletLayoutEnabled() first, and that call fills the field
        // lazily. Reordering the operands could compare an unset 0.
        return isTabletLayoutEnabled() && screenSize == Configuration.SCREENLAYOUT_SIZE_XLARGE;
    }


    /**
     * Tells if the first time user flow mechanism of popping up dialogs one by one should be enabled
     */
    public boolean firstTimeUserFlowEnabled(){
        // True from API 4, and false when getAndroidVersion() could not determine the level (0).
        return getAndroidVersion() >= Build.VERSION_CODES.DONUT;
    }

    public void startFirstTimeUserFlow() {
        if (main != null)
            main.startFirstTimeUserFlow();
    }

    /**
     * Get the user (client) DeviceKeyLocal.
     * @return Device key local result in byte array format.
     */
    public byte[] getDeviceKeyLocale() {

        byte[] result = new byte[0];

        // With no main activity connected this returns an empty array, not null, and neither reads
        // nor creates a key.
        if(main == null) {
            return result;  // empty array
        }

        // The key is kept Base64-encoded in the preferences. The first call generates it natively
        // and stores it, and later calls decode the stored text.
        String dklBase64Encoded = (String)  getPreference("devicekeylocal");

        if(dklBase64Encoded != null && dklBase64Encoded.length() > 0){
            // Already stored, decode it:
            result = Base64Coder.decodeLines(dklBase64Encoded);
        } else{
            // First - time running, lets run an initialization:
            result = IgnitionLib.createDeviceKeyLocale();
            // If native creation returns null, nothing is stored and null is returned. The next
            // call will try to create the key again.
            if (result != null) {
                String encodedKey = Base64Coder.encodeLines(result);
                setPreference("devicekeylocal", encodedKey);
            }
        }
        return result;
    }

    /**
     * Initialize the headerView images and texts, with the help of the given host object.
     *
     * @param headerView           The main view (e.g. ListView) which contains the header RelativeLayout sub view.
     * @param host                 The host which contains the data to set to the header views.
     * @param isDetailHostScreen   TRUE if the backgroun did is detail host screen or host profile screen.
     */
    public static void initHostHeaderView(View headerView, Host host, boolean isDetailHostScreen) {
        initHostHeaderImage(headerView, host);
        initHostHeaderTexts(headerView, host, isDetailHostScreen);
    }

    /**
     * Initialize the headerView image, with the help of the given host object.
     *
     * @param headerView        The main view (e.g. ListView) which contains the header RelativeLayout sub view.
     * @param selectedHost      The host which contains the data to set to the header view.
     */
    public static void initHostHeaderImage(View headerView, Host selectedHost) {
        ImageView imageView = (ImageView) headerView.findViewById(R.id.hl_imgPC);

        // Does nothing if no host is given or the header layout lacks the image view.
        if (selectedHost != null && imageView != null) {
            // Status 0 and any unlisted status both use the offline image, so a new status code
            // falls back to it.
            switch (selectedHost.hostStatus) {
                case Host.STATE_OFFLINE:
                    imageView.setImageResource(R.drawable.normal_computer_offline);
                    break;
                case Host.STATE_ONLINE:
                    imageView.setImageResource(R.drawable.normal_computer);
                    break;
                case 2:
                    imageView.setImageResource(R.drawable.normal_computer_expired);
                    break;
                case Host.STATE_BANNED:
                    imageView.setImageResource(R.drawable.normal_computer_banned);
                    break;
                case Host.STATE_DELETED:
                    imageView.setImageResource(R.drawable.normal_computer_deleted);
                    break;
                default:
                    imageView.setImageResource(R.drawable.normal_computer_offline);
                    break;
            }
        }
    }

    /**
     * Initialize the headerView TextViews, with the help of the given host object.
     *
     * @param headerView           The main view (e.g. ListView) which contains the header RelativeLayout sub view.
     * @param selectedHost         The host which contains the data to set to the header view.
     * @param isDetailHostScreen   TRUE if the backgroun did is detail host screen or host profile screen.
     */
    public static void initHostHeaderTexts(View headerView, Host selectedHost,
                                                 boolean isDetailHostScreen) {
        // Does nothing unless both text views exist in the header, so a layout with only one of
        // them stays unchanged.
        if (headerView != null && selectedHost != null) {
            TextView hostNameView = (TextView) headerView.findViewById(R.id.hl_hostname);
            TextView hostDescView = (TextView) headerView.findViewById(R.id.hl_hostdesc);

            if (hostNameView != null && hostDescView != null) {
                // Show the host name view if there is a name and this is the detail host screen
                if (selectedHost.hostName != null && isDetailHostScreen) {
                    hostNameView.setVisibility(View.VISIBLE);
                    hostNameView.setText(selectedHost.hostName);
                } else {
                    hostNameView.setVisibility(View.GONE);
                }

                // Host description may be null
                if (selectedHost.hostDescription == null) {
                    hostDescView.setVisibility(View.GONE);
                } else {
                    hostDescView.setVisibility(View.VISIBLE);
                    hostDescView.setText(selectedHost.hostDescription);
                }

                // Hide the name if the host name and description is both there and is the same
                if (selectedHost.hostName != null && selectedHost.hostDescription != null
                        && selectedHost.hostName.equalsIgnoreCase(selectedHost.hostDescription)) {
                    hostNameView.setVisibility(View.GONE);
                }
            }
        }
    }

    public void onDialogsHidden() {
        if (main != null && main instanceof MainPagerActivity) {
            ((MainPagerActivity) main).onDialogsHidden();
        }
    }

    public void onDialogsShown() {
        if (main != null && main instanceof MainPagerActivity) {
            ((MainPagerActivity) main).onDialogsShown();
        }
    }

    public void runLocalization(){
        if (FileLogger.FULL_LOG_ENABLED)
            logger.d(" runLocalization() lang=" + getResources().getConfiguration().locale.getLanguage());

        // Uses the lazily created handler, which stays null while no proxy is connected.
        LocalizationHandler localizationHandler = Controller.getInstance().getLocalizationHandler();

        if (localizationHandler != null) {
            String saved_language = localizationHandler.getLanguage();
            if (saved_language != null && saved_language.length() > 0) {
                // Compared case-insensitively, so "en" and "EN" do not trigger a rebuild. A null
                // or empty saved language never rebuilds.
                if(!saved_language.equalsIgnoreCase(getResources().getConfiguration().locale.getLanguage())){
                    Controller.getInstance().reCreate_LocalizationHandler();
                }
            }
        }
    }

    private static FileLogger.Logger logger = FileLogger.getLogger("Controller");
    private static FileLogger.Logger publicLogger = FileLogger.getLogger("MiviLin");
    private static Controller instance;	// read only reference for singleton
    private int versionCode;
    private String versionName;
    private String versionLabel;
    private boolean freeVersion;
    private boolean mouseDirectModeAllowed;
    private String packageName = null;
    private int screenSize = 0;
    private String screenDensity;
    private String tempHostID;
    private Context serviceContext;
    private WorkaroundManager workaroundMgr;

    private volatile ActivityBase main;
    private volatile FragmentActivity proxy;
    private LocalizationHandler localizationHandler;

    private ConnectionController lmiConnection;
    private HostRemoteControlTask remoteControllerTask;
    private VolumeObserver volumeObserver;
    private ClipboardController clipboardController;
}
