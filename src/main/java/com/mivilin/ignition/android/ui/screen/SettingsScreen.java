/*
 * Builds and runs the settings screen of a remote-control session. Each changed preference is
 * stored and, for most host-related keys, also sent to the host. onCreate checks the library flag
 * and the connection controller, then fetches the shared RemoteScreenController. The hierarchy
 * builder and the change handler read resolutions, monitors, sessions and sound state from that
 * controller. createPreferenceHierarchy fills the screen from stored preferences and localized
 * texts, and handlePreferenceChange dispatches on the preference key. The resolution and monitor
 * lists are kept in fields so the controller can refresh their entries later without rebuilding
 * the screen.
 */
package com.mivilin.ignition.android.ui.screen;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceScreen;
import android.view.KeyEvent;

import com.mivilin.ignition.android.Constants;
import com.mivilin.ignition.android.Controller;
import com.mivilin.ignition.android.net.asynctask.HostRemoteControlTask;
import com.mivilin.ignition.android.preference.PreferenceInterface;
import com.mivilin.ignition.android.rc.net.Protocol;
import com.mivilin.ignition.android.rc.net.Sender;
import com.mivilin.ignition.android.rc.sound.ISoundTransferClient;
import com.mivilin.ignition.android.rc.ui.RemoteScreenController;
import com.mivilin.ignition.android.ui.component.VolumePreference;
import com.mivilin.ignition.android.util.FileLogger;
import com.mivilin.ignition.messages.Messages;
import com.mivilin.ignitioneu.android.R;

import java.util.ArrayList;

/**
 * class for the settings screen
 */
public class SettingsScreen extends SettingsScreenBase {

    /** Defines trace tag for this class. */
    private static FileLogger.Logger logger = FileLogger.getLogger(SettingsScreen.class.getSimpleName());

    /**
     * Shared remote-screen controller, set in onCreate only when startup checks pass; it stays
     * null if the screen finishes early, which is why onDestroy checks it before notifying.
     */
    private RemoteScreenController controller;
    /**
     * Created in createPreferenceHierarchy and kept so resolutionsShouldBeUpdated can refill its
     * entries in place; null until the hierarchy is built.
     */
    ListPreference resolutions;
    /**
     * Same role as resolutions, but for the monitor list, refreshed through
     * monitorsShouldBeUpdated.
     */
    ListPreference monitors;

    /**
     * single constructor
     */
    public SettingsScreen(Context context, PreferenceInterface proxy) {
        // The base class receives the context and proxy; this class reads both the context and the
        // inherited preference manager when building the hierarchy.
        super(context, proxy);
    }

    /**
     * Called when the activity is first created. This is where you should do
     * all of your normal static set up: create views, bind data to lists, and
     * perform one-time initialization.
     * Note: Always be sure to call the super class.
     * We will do the superclass initialization inside, if library is loaded
     * @see android.app.Activity#onCreate(android.os.Bundle)
     */
    @Override
    public final void onCreate(final Bundle savedInstanceState) {
        // The flag is checked before each log call so the message string is not built when full
        // logging is off.
        if (FileLogger.FULL_LOG_ENABLED) {
            logger.d("onCreate()");
        }
        //if library not loaded yet or some object are null we should immediately close this activity!
        //if helper object for settings is not available -> close
        if (!Controller.getInstance().isLibraryLoadedFlag()) {
            // Without the native library nothing can be shown, so the screen finishes and
            // super.onCreate is deliberately not reached.
            finish();
        } else {
            // The hosting Activity is finished only when the connection controller is missing and
            // the context really is an Activity. With a missing controller and a non-Activity
            // context, the else branch still runs and fetches the remote-screen controller.
            if (Controller.getInstance().getConnectionController() == null &&
                    context instanceof Activity) {
                if (FileLogger.FULL_LOG_ENABLED) {
                    logger.i("ConnectionController is NULL!!");
                }
                ((Activity) context).finish();
            } else {
                // Index 0L selects the same controller instance that handlePreferenceChange and
                // the sound code fetch directly, so all of them share one remote screen.
                controller = RemoteScreenController.getInstance(0L);
                // Registers this screen with the controller so it can call
                // resolutionsShouldBeUpdated or monitorsShouldBeUpdated when the host reports new
                // lists.
                controller.settingsScreenCreated(this);
            }
            // Runs after controller is assigned because building the hierarchy in the base class
            // dereferences controller for resolution, monitor and session lists.
            super.onCreate(savedInstanceState);
        }
   }

    /**
     * Exposes the screen built by the base class from createPreferenceHierarchy.
     */
    public PreferenceScreen getPreferenceScreen() {
        return preferenceScreen;
    }

    /**
     * when the activity is destroyed, then notify the controller
     * @see android.app.Activity#onDestroy()
     */
    @Override
    public final void onDestroy() {
        if (FileLogger.FULL_LOG_ENABLED) {
            logger.d("onCreate()");
        }
        // The controller is told only after the base teardown, and only if onCreate got far enough
        // to obtain it.
        super.onDestroy();
        if (controller != null)
            controller.settingsScreenDestroyed();
    }


    /**
     * Applies one preference change, identified by key, with the new value as a string. Integer
     * keys are parsed with Integer.parseInt, so a non-numeric value throws. Boolean keys use
     * Boolean.parseBoolean, which yields false for anything but "true". Keys not listed here are
     * ignored.
     */
    @Override
    protected void handlePreferenceChange(String key, String value) {

        // Color quality is stored and sent only when it differs from the stored value, so picking
        // the current entry again sends nothing.
        if ("ColorQuality".equals(key)) {
            int valueInt = Integer.parseInt(value);
            if (valueInt != (Integer) Controller.getInstance().getPreference("ColorQuality")) {
                Controller.getInstance().setPreference("ColorQuality", valueInt);
                // The parsed color value itself is sent as the special-action code.
                Sender.sendSpecialAction(valueInt);
            }
        } else if ("NetworkSpeed".equals(key)) {
                // Network speed is always stored, but the host hears about it only for a fixed
                // speed; the automatic setting is kept locally.
                int valueInt = Integer.parseInt(value);
                //store the preference
                Controller.getInstance().setPreference("NetworkSpeed", valueInt);

                // send the request to the host only for a non-zero value
                if (valueInt != Constants.NETWORK_SPEED_AUTO) {
                    Sender.sendSpecialAction(valueInt);
                }
        } else if ("Resolution".equals(key)) {
            // The value has the form width x height, for example "1280x1024": splitPos is 4, w is
            // 1280 and h is 1024.
            String newResolution = value;
            final  int splitPos = newResolution.indexOf('x');
            final int w = Integer.parseInt(newResolution.substring(0, splitPos));
            final int h = Integer.parseInt(newResolution.substring(splitPos + 1, newResolution.length()));
            if (FileLogger.FULL_LOG_ENABLED) {
                logger.d("Res. change from " + controller.getRemoteScreen().getRemoteWidth() + "x" + controller.getRemoteScreen().getRemoteHeight() + " to " + w + "x" + h);
            }
            // A request goes out only when the picked size differs from the current remote size in
            // either dimension.
            if (w != controller.getRemoteScreen().getRemoteWidth() || h != controller.getRemoteScreen().getRemoteHeight()) {
                String prefKey = "Resolution";
                // Resolution is remembered per monitor: index 0 uses the plain key, while index 2
                // stores under "Resolution_2".
                int monitorIndex = controller.getRemoteScreen().getMonitorIndex();
                if (monitorIndex > 0) {
                    prefKey += "_" + monitorIndex;
                }
                Controller.getInstance().setPreference(prefKey, value);
                // The remote screen is marked uninitialized before the change request is queued,
                // so it waits for the host to deliver the new size.
                controller.setRemoteScreenInitialized(false);
                // w and h are final locals so the anonymous Runnable can capture them; the send
                // runs on the sender thread rather than the UI thread.
                Sender.runOnSenderThread(new Runnable() {
                    public void run() {
                        Sender.sendScreenChangeEvent(w, h);
                    }
                });
            }
            // Monitor
        } else if ("Monitor".equals(key)) {
            // Monitor entries are the display strings from the controller, and the chosen value is
            // matched back to its position to find the monitor id.
            String[] res_monitorList = controller.getRemoteScreen().getMonitorList();
            int oldindex = controller.getRemoteScreen().getMonitorIndex();
            // Nothing happens when the selected text equals the current monitor's text.
            if (!value.equals(res_monitorList[oldindex])) {
                // If no entry matches the value, newindex stays 0 and the first monitor's id is
                // requested.
                int newindex = 0;

                for (int i = 0; i < res_monitorList.length; i++) {
                    if (value.equals(res_monitorList[i])) {
                        if (FileLogger.FULL_LOG_ENABLED) {
                            logger.d("Monitor change from " + res_monitorList[oldindex] + " ID:" + controller.getRemoteScreen().getMonitorId(oldindex) + " to " + res_monitorList[i] + " ID:" + controller.getRemoteScreen().getMonitorId(i));
                        }
                        newindex = i;
                        break;
                    }
                }
                // Use preference
                Controller.getInstance().setPreference("Monitor", value);
                controller.setRemoteScreenInitialized(false);
                // The id is read now, on the calling thread, and captured as a final for the
                // sender-thread Runnable.
                final long monitorId = controller.getRemoteScreen().getMonitorId(newindex);
                Sender.runOnSenderThread(new Runnable() {
                    public void run() {
                        // The boolean argument is passed as true for every monitor change made
                        // from this screen.
                        Sender.sendRequestMonitorChange(monitorId, true);
                    }
                });
            }
        } else if ("WTS".equals(key)) {
            // Session names and session ids are parallel arrays: the name at position i belongs to
            // the id at the same position.
            String[] sessionList = controller.getRemoteScreen().getWTSInfo();
            int sessionIDList[] = controller.getRemoteScreen().getWTSSessionID();
            int oldIndex = controller.getRemoteScreen().getSelectedWTSindex();
            // Like the monitor case, the change is skipped when the current session is picked
            // again; an unmatched name falls back to index 0.
            if (!value.equals(sessionList[oldIndex])) {
                int newIndex = 0;

                for (int i = 0; i < sessionList.length; i++) {
                    if (value.equals(sessionList[i])) {
                        if (FileLogger.FULL_LOG_ENABLED) {
                            logger.d("WTS change from " + sessionList[oldIndex] + " to " + sessionList[i]);
                        }
                        newIndex = i;
                        break;
                    }
                }
                Controller.getInstance().setPreference("WTS", value);
                controller.setRemoteScreenInitialized(false);
                // The id is taken from the parallel id array at the matched index and captured for
                // the Runnable.
                final int sessionId = sessionIDList[newIndex];
                Sender.runOnSenderThread(new Runnable() {
                    public void run() {
                        Sender.sendRequestSessionChange(sessionId);
                    }
                });
            }
        } else if ("ScrollMode".equals(key)) {
            // Scroll mode is stored and applied to the local remote screen at once; nothing is
            // sent to the host.
            int valueInt = Integer.parseInt(value);
            Controller.getInstance().setPreference("ScrollMode", valueInt);
            controller.getRemoteScreen().setScrollMode(valueInt);
        } else if ("ShowHints".equals(key)) {
            boolean valueBoolean = Boolean.parseBoolean(value);
            Controller.getInstance().setPreference("ShowHints", valueBoolean);
        } else if ("ScreenBlank".equals(key) || "KeyLock".equals(key)) {
            // Screen blanking and keyboard lock share one path: the flag is stored under its own
            // key, then sent as an on-the-fly item.
            boolean valueBoolean = Boolean.parseBoolean(value);
            if ("ScreenBlank".equals(key)) {
                Controller.getInstance().setPreference("ScreenBlank", valueBoolean);
            } else if ("KeyLock".equals(key)) {
                Controller.getInstance().setPreference("KeyLock", valueBoolean);
            }
            // The checkbox state becomes 1 for on and 0 for off.
            final int toggle = valueBoolean ? 1 : 0;
            // Any key other than ScreenBlank reaching this line is KeyLock, so it maps to the
            // input-block item.
            final int itemID = "ScreenBlank".equals(key) ? Protocol.RC_ONTHEFLY_SCREENBLANK : Protocol.RC_ONTHEFLY_INPUTBLOCK;
            Sender.runOnSenderThread(new Runnable() {
                public void run() {
                    Sender.sendOnTheFlyItem(itemID, toggle);
                }
            });
        } else if ("KeyLockNotification".equals(key)) {
            // Notification flags are stored locally only.
            boolean valueBoolean = Boolean.parseBoolean(value);
            Controller.getInstance().setPreference("KeyLockNotification", valueBoolean);
        } else if ("ScreenBlankNotification".equals(key)) {
            boolean valueBoolean = Boolean.parseBoolean(value);
            Controller.getInstance().setPreference("ScreenBlankNotification", valueBoolean);
        } else if ("LeaveBehavior".equals(key)) {
            // After storing the leave behavior, AlwaysUse is derived from it: close or
            // back-to-list turns it on, always-ask turns it off, and any other value leaves it as
            // it was.
            int valueInt = Integer.parseInt(value);
            Controller.getInstance().setPreference("LeaveBehavior", valueInt);
            if (valueInt == Constants.LEAVE_CLOSE ||
                    valueInt == Constants.LEAVE_COMPUTER_LIST)
            {
                Controller.getInstance().setPreference("AlwaysUse", true);
            }
            if (valueInt == Constants.LEAVE_ALWAYS_ASK) {
                Controller.getInstance().setPreference("AlwaysUse", false);
            }
        } else if ("HostVolume".equals(key)) {
            // The volume is stored even when no sound client exists.
            int valueInt = Integer.parseInt(value);
            Controller.getInstance().setPreference("HostVolume", valueInt);

            ISoundTransferClient soundTransferClient = RemoteScreenController.getInstance(0L).getSoundClient();
            if (soundTransferClient != null) {
                // Make sure the sound transfer is running when the volume is above zero.
                if (valueInt > 0) {
                    // A volume above zero starts the sound transfer first, so raising the volume
                    // from 0 to, say, 40 both starts the stream and applies the level. Zero only
                    // sets the level.
                    soundTransferClient.start();
                }

                soundTransferClient.setInputVolumeOnHost(valueInt);
            }
        } else if ("RemoteSoundQuality".equals(key)) {
            // The stored quality is mapped to a bandwidth value for the sound client.
            int valueInt = Integer.parseInt(value);
            Controller.getInstance().setPreference("RemoteSoundQuality", valueInt);

            // low / medium / high quality -> bandwidth
            switch (valueInt) {
                // Low maps to 32000, medium to 64000 and high to 128000; unknown values leave the
                // bandwidth unchanged.
                case Constants.REMOTESOUND_QUALITY_LOW:
                    RemoteScreenController.getInstance( 0L ).getSoundClient().setBandwidth( 32000 );
                    break;
                case Constants.REMOTESOUND_QUALITY_MEDIUM:
                    RemoteScreenController.getInstance( 0L ).getSoundClient().setBandwidth( 64000 );
                    break;
                case Constants.REMOTESOUND_QUALITY_HIGH:
                    RemoteScreenController.getInstance( 0L ).getSoundClient().setBandwidth( 128000 );
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Builds the whole preference tree from current stored values and controller state. Computer
     * settings and global settings are always present, and a notifications category is added only
     * for non-Mac hosts. Each preference key matches a branch in handlePreferenceChange.
     */
    @Override
    protected PreferenceScreen createPreferenceHierarchy() {
        // With no remote-control task the host is treated as non-Mac, so the Windows-only entries
        // are shown.
        HostRemoteControlTask hTask = Controller.getInstance().getRemoteControllerTask();
        boolean hostIsMac = (hTask != null) ? hTask.isHostMac() : false;
        if (FileLogger.FULL_LOG_ENABLED) {
            logger.d("createPreferenceHierarchy");
        }

        // Get the current root:
        PreferenceScreen root = preferenceManager.createPreferenceScreen(context);

        // Categories are added to root before their children, so each child attaches to a category
        // already in the screen.
        PreferenceCategory prefCatComputerSettings = new PreferenceCategory(context);
        prefCatComputerSettings.setTitle(Controller.getInstance().getTextByMsgID(Messages.LMSG_COMPUTER_SETTINGS));
        root.addPreference(prefCatComputerSettings);

        // Color quality:
        Integer actualColorQuality = (Integer) Controller.getInstance().getPreference("ColorQuality");

        // ListPreference stores its value as a string, so the stored Integer is written back with
        // + "" and parsed again on change.
        ListPreference colorQuality = new ListPreference(context);
        colorQuality.setKey("ColorQuality");

        // The six labels pair by position with the entries of R.array.colorquality_values, so
        // their order must match that array.
        String[] colorQualityList = new String[6];
        colorQualityList[0] = Controller.getInstance().getTextByMsgID(Messages.LMSG_AUTO);
        colorQualityList[1] = Controller.getInstance().getTextByMsgID(Messages.LMSG_GRAYSCALE);
        colorQualityList[2] = Controller.getInstance().getTextByMsgID(Messages.LMSG_LOW_QUALITY);
        colorQualityList[3] = Controller.getInstance().getTextByMsgID(Messages.LMSG_MEDIUM_QUALITY);
        colorQualityList[4] = Controller.getInstance().getTextByMsgID(Messages.LMSG_JPEG_QUALITY);
        colorQualityList[5] = Controller.getInstance().getTextByMsgID(Messages.LMSG_HIGH_QUALITY);

        colorQuality.setEntries(colorQualityList);
        // Entry values come from a resource array while the labels come from the message table.
        colorQuality.setEntryValues(R.array.colorquality_values);
        String color_quality = Controller.getInstance().getTextByMsgID(Messages.LMSG_COLOR_QUALITY);
        colorQuality.setDialogTitle(color_quality);
        colorQuality.setTitle(color_quality);
        // A value not found in the entry values leaves no entry selected in the dialog.
        colorQuality.setValue(actualColorQuality + "");
        prefCatComputerSettings.addPreference(colorQuality);

        //resolution
        resolutions = new ListPreference(context);
        // The resolution preference is added only when the controller reports at least one
        // resolution.
        updateResolutions(resolutions, prefCatComputerSettings);

        //monitor
        monitors = new ListPreference(context);
        // The monitor preference is added only when more than one monitor exists, so
        // single-monitor hosts show no choice.
        updateMonitors(monitors, prefCatComputerSettings);

        // The session chooser is offered only for non-Mac hosts.
        if (!hostIsMac) {
            // WTS Session
            ListPreference wts = new ListPreference(context);
            wts.setKey("WTS");
            wts.setDialogTitle(Controller.getInstance().getTextByMsgID(Messages.LMSG_SETTINGS_WTS));
            wts.setTitle(Controller.getInstance().getTextByMsgID(Messages.LMSG_SETTINGS_WTS));
            String[] session_list = controller.getRemoteScreen().getWTSInfo();

            // A session list with a single entry offers no choice, so the preference is left out.
            if (session_list != null && session_list.length > 1) {
                int oldSelection = controller.getRemoteScreen().getSelectedWTSindex();
                wts.setEntries(session_list);
                wts.setEntryValues(session_list);
                // The stored selection index from the controller marks the current session.
                wts.setValueIndex(oldSelection);
                prefCatComputerSettings.addPreference(wts);
            }
        }

        // Network speed:
        Integer actuallNetworkSpeed = (Integer) Controller.getInstance().getPreference("NetworkSpeed");

        ListPreference netQuality = new ListPreference(context);
        netQuality.setKey("NetworkSpeed");

        // Three labels pair by position with R.array.netspeed_values; the first is the automatic
        // setting that handlePreferenceChange does not send.
        String[] netQualityList = new String[3];
        netQualityList[0] = Controller.getInstance().getTextByMsgID(Messages.LMSG_AUTO);
        netQualityList[1] = Controller.getInstance().getTextByMsgID(Messages.LMSG_NETWORK_SPEED_LOW);
        netQualityList[2] = Controller.getInstance().getTextByMsgID(Messages.LMSG_NETWORK_SPEED_FAST);

        netQuality.setEntries(netQualityList);
        netQuality.setEntryValues(R.array.netspeed_values);
        netQuality.setDialogTitle(Controller.getInstance().getTextByMsgID(Messages.LMSG_NETWORK_SPEED));
        netQuality.setTitle(Controller.getInstance().getTextByMsgID(Messages.LMSG_NETWORK_SPEED));
        netQuality.setValue(actuallNetworkSpeed + "");
        prefCatComputerSettings.addPreference(netQuality);

        if (!hostIsMac) {
            // ScreenBlank
            Boolean actualScreenBlank = (Boolean) Controller.getInstance().getPreference("ScreenBlank");
            CheckBoxPreference screenBlank = new CheckBoxPreference(context);
            screenBlank.setKey("ScreenBlank");
            screenBlank.setTitle(Controller.getInstance().getTextByMsgID(Messages.LMSG_BLANK_SCREEN));
            // A missing stored flag shows as unchecked.
            if (actualScreenBlank == null)
                actualScreenBlank = new Boolean(false);
            screenBlank.setChecked(actualScreenBlank);
            prefCatComputerSettings.addPreference(screenBlank);
            // Key Lock
            Boolean actualKeyLock = (Boolean) Controller.getInstance().getPreference("KeyLock");
            CheckBoxPreference keyLock = new CheckBoxPreference(context);
            keyLock.setKey("KeyLock");
            keyLock.setTitle(Controller.getInstance().getTextByMsgID(Messages.LMSG_LOCK_KEYBOARD));
            if (actualKeyLock == null)
                actualKeyLock = new Boolean(false);
            keyLock.setChecked(actualKeyLock);
            prefCatComputerSettings.addPreference(keyLock);

            //RemoteSound
            if( RemoteScreenController.getInstance(0L).getSoundClient().isRemoteSoundSupported() ) {
                VolumePreference hostVolume = new VolumePreference(context);
                hostVolume.setKey( "HostVolume" );
                hostVolume.setTitle( Controller.getInstance().getTextByMsgID( Messages.LMSG_HOST_VOLUME ));
                prefCatComputerSettings.addPreference(hostVolume);

                // The quality labels run low, medium, high to line up with
                // R.array.remotesound_quality_values.
                Integer actualRemoteSoundQuality = (Integer) Controller.getInstance().getPreference("RemoteSoundQuality");
                ListPreference remoteSoundQuality = new ListPreference(context);
                remoteSoundQuality.setKey("RemoteSoundQuality");
                String[] remoteSoundQualityList = new String[3];
                remoteSoundQualityList[0] = Controller.getInstance().getTextByMsgID(Messages.LMSG_LOW_QUALITY);
                remoteSoundQualityList[1] = Controller.getInstance().getTextByMsgID(Messages.LMSG_MEDIUM_QUALITY);
                remoteSoundQualityList[2] = Controller.getInstance().getTextByMsgID(Messages.LMSG_HIGH_QUALITY);
                remoteSoundQuality.setEntries(remoteSoundQualityList);
                remoteSoundQuality.setEntryValues(R.array.remotesound_quality_values);
                remoteSoundQuality.setDialogTitle(Controller.getInstance().getTextByMsgID(Messages.LMSG_REMOTE_SOUND_QUALITY));
                remoteSoundQuality.setTitle(Controller.getInstance().getTextByMsgID(Messages.LMSG_REMOTE_SOUND_QUALITY));
                remoteSoundQuality.setValue(actualRemoteSoundQuality + "");
                prefCatComputerSettings.addPreference(remoteSoundQuality);
            }
        }

        PreferenceCategory prefCatGlobalSettings = new PreferenceCategory(context);
        prefCatGlobalSettings.setTitle(Controller.getInstance().getTextByMsgID(Messages.LMSG_GLOBAL_SETTINGS));
        root.addPreference(prefCatGlobalSettings);

        // ScrollMode
        Integer actualScrollMode = (Integer) Controller.getInstance().getPreference("ScrollMode");
        ListPreference scrollMode = new ListPreference(context);
        scrollMode.setKey("ScrollMode");

        // The list starts with two modes; the direct-mouse mode is appended last only when
        // allowed.
        ArrayList<String> collectScrollModes = new ArrayList<String>(3);
        collectScrollModes.add(Controller.getInstance().getTextByMsgID(Messages.LMSG_SCREEN_MOVES));
        collectScrollModes.add(Controller.getInstance().getTextByMsgID(Messages.LMSG_MOUSE_MOVES));
        if (Controller.getInstance().isMouseDirectModeAllowed()) {
            collectScrollModes.add(Controller.getInstance().getTextByMsgID(Messages.LMSG_MOUSE_DIRECT));
        }

        // Labels pair with R.array.scrollmode_values by position, so the optional third mode must
        // stay at the end for the first two values to keep matching.
        String[] scrollModes = collectScrollModes.toArray(new String[collectScrollModes.size()]);
           scrollMode.setEntries(scrollModes);
        scrollMode.setEntryValues(R.array.scrollmode_values);
        scrollMode.setDialogTitle(Controller.getInstance().getTextByMsgID(Messages.LMSG_SCROLL_MODE));
        scrollMode.setTitle(Controller.getInstance().getTextByMsgID(Messages.LMSG_SCROLL_MODE));
        scrollMode.setValue(actualScrollMode + "");
        prefCatGlobalSettings.addPreference(scrollMode);

        // ShowHints
        Boolean actualShowHints = (Boolean) Controller.getInstance().getPreference("ShowHints");
        CheckBoxPreference showHints = new CheckBoxPreference(context);
        showHints.setKey("ShowHints");
        showHints.setTitle(Controller.getInstance().getTextByMsgID(Messages.LMSG_SHOW_HINTS));
        if (actualShowHints == null)
            actualShowHints = new Boolean(true);
        showHints.setChecked(actualShowHints);
        prefCatGlobalSettings.addPreference(showHints);

        if (!hostIsMac) {
            // Notification options exist only for non-Mac hosts, matching the blanking and lock
            // settings they relate to.
            PreferenceCategory prefCatNotifSettings = new PreferenceCategory(context);
            prefCatNotifSettings.setTitle(Controller.getInstance().getTextByMsgID(Messages.LMSG_NOTIFICATIONS));
            root.addPreference(prefCatNotifSettings);

            // ScreenBlankNotification
            Boolean actualScreenBlankNotification = (Boolean) Controller.getInstance().getPreference("ScreenBlankNotification");
            CheckBoxPreference screenBlankNf = new CheckBoxPreference(context);
            screenBlankNf.setKey("ScreenBlankNotification");
            screenBlankNf.setTitle(Controller.getInstance().getTextByMsgID(Messages.LMSG_SCREEN_BLANK_NOTIFICATION));
            screenBlankNf.setChecked(actualScreenBlankNotification);
            prefCatNotifSettings.addPreference(screenBlankNf);

            // KeyLockNotification
            Boolean actualKeyLockNotification = (Boolean) Controller.getInstance().getPreference("KeyLockNotification");
            CheckBoxPreference keyLockNf = new CheckBoxPreference(context);
            keyLockNf.setKey("KeyLockNotification");
            keyLockNf.setTitle(Controller.getInstance().getTextByMsgID(Messages.LMSG_KEYBOARD_LOCKED_NOTIFICATION));
            keyLockNf.setChecked(actualKeyLockNotification);
            prefCatNotifSettings.addPreference(keyLockNf);
        }
        //LeaveBehavior
        Integer actualLeaveAction = (Integer) Controller.getInstance().getPreference("LeaveBehavior");
        ListPreference leaveAction = new ListPreference(context);
        leaveAction.setKey("LeaveBehavior");

        // Labels follow the order always ask, back to list, exit, matching R.array.leaverc_values.
        String[] leaveActionList = new String[3];
        leaveActionList[0] = Controller.getInstance().getTextByMsgID(Messages.LMSG_ALWAYS_ASK);
        leaveActionList[1] = Controller.getInstance().getTextByMsgID(Messages.LMSG_BACK_TO_COMPUTER_LIST);
        leaveActionList[2] = Controller.getInstance().getTextByMsgID(Messages.LMSG_EXIT_PROGRAM);

        leaveAction.setEntries(leaveActionList);
        leaveAction.setEntryValues(R.array.leaverc_values);
        leaveAction.setDialogTitle(Controller.getInstance().getTextByMsgID(Messages.LMSG_EXIT_MODE));
        leaveAction.setTitle(Controller.getInstance().getTextByMsgID(Messages.LMSG_EXIT_MODE));
        leaveAction.setValue(actualLeaveAction + "");
        prefCatGlobalSettings.addPreference(leaveAction);

        return root;
    }


    /**
     * @see android.app.Activity#onResume()
     */
    @Override
    public void onResume() {
        super.onResume();
        if (FileLogger.FULL_LOG_ENABLED) {
            logger.d("onResume()");
        }
    }

    /**
     * Delegates to the base class; final keeps subclasses from changing key handling.
     */
    final public boolean onKeyDown(int keyCode, KeyEvent event) {
        return super.onKeyDown(keyCode, event);
    }

    // Helper functions
    private void updateResolutions(ListPreference resolutionPref, PreferenceCategory pfCatToAdd) {
        resolutionPref.setKey("Resolution");
        resolutionPref.setDialogTitle(Controller.getInstance().getTextByMsgID( Messages.LMSG_RESOLUTION ));
        resolutionPref.setTitle(Controller.getInstance().getTextByMsgID( Messages.LMSG_RESOLUTION ));

        String[] res_list = controller.getRemoteScreen().getResolutionList();
        if (res_list != null && res_list.length > 0) {
            int current_res_index = controller.getRemoteScreen().getResolutionIndex();
            resolutionPref.setEntries(res_list);
            resolutionPref.setEntryValues(res_list);
            // The controller's resolution index selects the current entry among the strings just
            // set.
            resolutionPref.setValueIndex(current_res_index);
            if (pfCatToAdd != null) {
                pfCatToAdd.addPreference(resolutionPref);
            }
        }
    }

    /**
     * Same pattern as updateResolutions for monitors, but requires at least two entries, so one
     * monitor leaves the preference unchanged and unadded.
     */
    private void updateMonitors(ListPreference listPref, PreferenceCategory pfCatToAdd) {
        listPref.setKey("Monitor");
        listPref.setDialogTitle(Controller.getInstance().getTextByMsgID(Messages.LMSG_MONITORS));
        listPref.setTitle(Controller.getInstance().getTextByMsgID(Messages.LMSG_MONITORS));
        String[] res_monitorList = controller.getRemoteScreen().getMonitorList();

        if (res_monitorList != null && res_monitorList.length > 1) {
            int current_mon_index = controller.getRemoteScreen().getMonitorIndex();
            listPref.setEntries(res_monitorList);
            listPref.setEntryValues(res_monitorList);
            listPref.setValueIndex(current_mon_index);
            if (pfCatToAdd != null) {
                pfCatToAdd.addPreference(listPref);
            }
        }
    }

    /**
     * Called once the controller has new resolutions; it does nothing before
     * createPreferenceHierarchy has created the preference.
     */
    public void resolutionsShouldBeUpdated() {
        if (resolutions != null) {
            updateResolutions(resolutions, null);
        }
    }

    /**
     * Refreshes monitor entries in place, and is likewise a no-op before the hierarchy exists.
     */
    public void monitorsShouldBeUpdated() {
        if (monitors != null) {
            updateMonitors(monitors, null);
        }
    }
}
