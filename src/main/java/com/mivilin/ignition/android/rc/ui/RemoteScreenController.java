package com.mivilin.ignition.android.rc.ui;

import android.app.Activity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageButton;

import com.mivilin.ignition.android.Constants;
import com.mivilin.ignition.android.Controller;
import com.mivilin.ignition.android.ControllerBase;
import com.mivilin.ignition.android.rc.net.IConnectionListener;
import com.mivilin.ignition.android.rc.net.IReceiverListener;
import com.mivilin.ignition.android.rc.net.IRefreshListener;
import com.mivilin.ignition.android.rc.net.Receiver;
import com.mivilin.ignition.android.rc.net.Sender;
import com.mivilin.ignition.android.rc.sound.ISoundTransferClient;
import com.mivilin.ignition.android.rc.sound.SoundTransferClient;
import com.mivilin.ignition.android.rc.sound.playback.PlaybackController;
import com.mivilin.ignition.android.rc.thread.RefreshWorker;
import com.mivilin.ignition.android.rc.thread.RenderingTimer;
import com.mivilin.ignition.android.rc.ui.input.AbstractKeyboardManager;
import com.mivilin.ignition.android.rc.ui.input.KeyboardManagerRC;
import com.mivilin.ignition.android.rc.ui.input.RemoteScreenKeyHandler;
import com.mivilin.ignition.android.rc.ui.mouse.MouseController;
import com.mivilin.ignition.android.ui.component.RemoteControlRelayer;
import com.mivilin.ignition.android.ui.dialog.NotificationData;
import com.mivilin.ignition.android.ui.screen.SettingsScreen;
import com.mivilin.ignition.android.util.FileLogger;
import com.mivilin.ignition.android.util.Util;
import com.mivilin.ignition.messages.Messages;
import com.mivilin.ignitioneu.android.R;

/**
 * Controlling class for the remote screen view.
 * 
 */
public class RemoteScreenController extends ControllerBase implements IRefreshListener, IReceiverListener {

    private boolean renderingNeeded = false;
    private boolean remoteScreenInitialized;
    private boolean frameBufferInitialized;
    private boolean softKeyboardForceState = false;
    private long softKeyboardForceStateValid = 0;
    private boolean ignoreFadeOut = false;
    private RemoteScreenData remoteScreen;
    private SettingsScreen settingsScreen;
    private RemoteControlActivity rcActivity;
    private static RemoteScreenController instance = null;
    private IScreenSurface screenSurface;
    private IConnectionListener connectionListener;
    private static FileLogger.Logger logger =
            FileLogger.getLogger("RemoteScreenController");

    KeyboardManagerRC keyboardManager;
    public MouseController mouseController;
    private ISoundTransferClient soundClient;

    private static final int KEYBOARD_OPENING_METHOD = 1;

    /**
     * Contains the size of the top toolbar which buttons may minimize or hide
     * the toolbar.
     */
    private int topToolbarSize = 0;

    private RemoteScreenController() {
        this.renderingNeeded = false;
        this.remoteScreen = new RemoteScreenData(this);
        this.connectionListener = new Receiver(this);
        this.keyboardManager = new KeyboardManagerRC(this);
        this.mouseController = new MouseController(this);
        this.soundClient = new SoundTransferClient();
    }

    public SettingsScreen getSettingsScreen() {
        return settingsScreen;
    }

    public void scaleFitToScreen() {
        // Blocks the calling thread, polling every 50 ms, until the activity and its GL view
        // exist. Interrupts are swallowed and do not end the wait.
        while (rcActivity == null || rcActivity.mGLView == null) {
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
            }
        }
        context.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Checked again on the UI thread because the activity or renderer may have changed
                // or may still be null by the time the runnable runs.
                if (rcActivity != null && rcActivity.mGLView != null
                        && rcActivity.mGLView.renderer != null) {
                    rcActivity.mGLView.renderer.scaleFitToScreen();
                }
            }
        });
    }

    /**
     * Called by the surface to register itself.
     * 
     * @param surface
     *            The registered surface.
     */
    public void registerScreenSurface(IScreenSurface surface) {
        guardInit();
        if (FileLogger.FULL_LOG_ENABLED) {
            logger.d(" - screen surface registered");
        }
        screenSurface = surface;
    }

    /**
     * Called by the surface to unregister itself.
     */
    public void unregisterScreenSurface() {
        guardClose();
        if (FileLogger.FULL_LOG_ENABLED) {
            logger.d(" - screen surface unregistered");
        }
        screenSurface = null;
    }

    /**
     * Returns the current screen surface.
     * 
     * @return The current screen surface.
     */
    public IScreenSurface getScreenSurface() {
        return screenSurface;
    }

    /**
     * Switches the monitors to the nth one.
     * 
     * @param step
     *            The direction of the custom switching of monitors.
     *            Negative value means switching to the previous
     *            monitor, while positive value means the switching
     *            to the next one.
     */
    public void swapMonitors(int step) {

        String[] customMonitorList = this.getRemoteScreen().getMonitorList();
        // if at least two monitors are available
        if (customMonitorList.length > 1) {
            int currentMonitor = this.getRemoteScreen().getMonitorIndex();
            currentMonitor += step;
            // Wrap-around cycles through every list entry. With a list of length 3, indexes 0, 1
            // and 2 are visited: from 2 with step +1 the index becomes 3, which is >= 3, so it
            // wraps to 0; from 0 with step -1 it becomes -1 and wraps to 2.
            if (currentMonitor >= customMonitorList.length) {
                currentMonitor = 0;
            } else if (currentMonitor < 0) {
                currentMonitor = customMonitorList.length - 1;
            }

            if (FileLogger.FULL_LOG_ENABLED) {
                logger.i("switching to monitor no. " + currentMonitor);
            }
            // set monitor to get
            setPreference("Monitor",
                    customMonitorList[currentMonitor]);
            // The flag is cleared before the change request is queued, so the refresh worker
            // treats the screen as uninitialized until the new monitor's frame buffer arrives.
            setRemoteScreenInitialized(false);
            // send request to server to send a new FB
            final long monitorId = this.getRemoteScreen().getMonitorId(currentMonitor);
            Sender.runOnSenderThread(new Runnable() {

                @Override
                public void run() {
                    Sender.sendRequestMonitorChange(monitorId, true);

                }
            });

        }
    }

    /**
     * Sets remote screen's initialized flag.
     * 
     * @param init
     *            Initialized: true, not initialized: false.
     */
    public synchronized void setRemoteScreenInitialized(boolean init) {

        if (FileLogger.FULL_LOG_ENABLED) {
            logger.d("setRemoteScreenInitialized:" + init);
        }
        this.remoteScreenInitialized = init;
        // Wakes the refresh worker so the new flag is acted on without waiting for another
        // trigger.
        RefreshWorker.getInstance().doWork();
    }

    /**
     * @return Returns the remote screen.
     * */
    public IRemoteScreen getRemoteScreen() {
        return remoteScreen;
    }

    /**
     * Initialize the remote screen based on the screen/resolution we want to
     * show
     */
    public synchronized void initRemoteScreen() {
        if (rcActivity != null) {
            rcActivity.messageToUIThread(Constants.TASK_INIT_RC, null);
        }
    }

    public void initRC() {
        // A new session starts with fade-out allowed again.
        ignoreFadeOut = false;
        if (screenSurface != null) {
            screenSurface.initRC();
        } else {
            if (FileLogger.FULL_LOG_ENABLED) {
                logger.w("initRC - surface is null!");
            }
        }
    }

    /**
     * Set the framebuffer initalized flag
     * 
     * @param init
     */
    public synchronized void setFrameBufferInitialized(boolean init) {

        if (FileLogger.FULL_LOG_ENABLED) {
            logger.d("setFrameBufferInitialized:" + init);
        }
        this.frameBufferInitialized = init;
    }

    public boolean isFrameBufferInitialized() {
        return this.frameBufferInitialized;
    }

    /**
     * Initialization for textures done when entering a RC session.
     */
    public boolean initTextures() {
        boolean ret = true;
        if (screenSurface != null) {
            screenSurface.initTextures();
            // Setting the flag also wakes the rendering timer; a first frame is then drawn
            // immediately. Returns false when no surface is registered.
            this.setRenderingNeeded(true);
            screenSurface.doRendering(0);
        } else {
            ret = false;
        }
        return ret;
    }

    public boolean isRemoteScreenInitialized() {
        return this.remoteScreenInitialized;
    }

    /**
     * Stops the rendering both in the surface and the Sender (renderingTimer).
     */
    public void stopRendering() {
        if (FileLogger.FULL_LOG_ENABLED) {
            logger.d("stopRendering called...");
        }
        // Timer and worker instances are cleared only when a surface exists.
        if (screenSurface != null) {
            screenSurface.stopRendering();
            // stop rendering in the sender
            RenderingTimer.clearInstance();
            RefreshWorker.clearInstance();
        } else {
            if (FileLogger.FULL_LOG_ENABLED) {
                logger.w("stopRenderCB - Surface is null!");
            }
        }
    }

    /**
     * Starts the rendering both in the surface and the Sender (renderingTimer).
     */
    public void startRendering() {
        if (FileLogger.FULL_LOG_ENABLED) {
            logger.d("startRendering called...");
        }
        if (screenSurface != null) {
            screenSurface.startRendering();
            // start rendering in the sender
            RenderingTimer.startInstance();
        } else {
            if (FileLogger.FULL_LOG_ENABLED) {
                logger.w("startRenderCB - Surface is null!");
            }
        }
    }

    /**
     * Starts to fade out the remote control UIs. (Bottom and top toolbar,
     * zoomer seekbar and spec keyboards user interfaces. The latter two are
     * disabled by default.)
     * 
     */
    public void rcUIFadeOut() {
        if (rcActivity != null && !ignoreFadeOut) {
            context.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // 1: fade out
                    rcActivity.rcUIFade(Constants.FADE_OUT);
                }
            });
        }
    }

    /**
     * Informs the RefreshWorker thread that we want UI and profile information
     * to be refreshed or use the timer
     */
    @Override
    public synchronized void refreshViewport() {
        RefreshWorker refreshWorker = RefreshWorker.getInstance();
        // When the worker thread is not alive, the refresh request is dropped.
        if (refreshWorker.isAlive()) {
            refreshWorker.doWork();
        }
    }

    public void refreshViewport(long delayMillis) {
        // The drawing delay is set before the worker is woken, so the refresh it triggers honours
        // the delay.
        RenderingTimer.getInstance().delayDrawing(delayMillis);
        refreshViewport();
    }

    /**
     * Shows the remote control UIs again, unless the mouse is over the visible
     * top toolbar, in which case the next fade out is ignored.
     */
    public void rcUIFadeIn() {

        if (rcActivity != null) {
            // The toolbar height is cached on first use. A height of 0, for example before layout,
            // leaves the cache empty so the next call reads it again.
            if (this.topToolbarSize == 0) {
                View topToolbar = context.findViewById(R.id.topToolBar);
                if (topToolbar != null) {
                    topToolbarSize = topToolbar.getHeight();
                }
            }
            IScreenSurface surface = this.getScreenSurface();
            // While the mouse is over the visible top toolbar, the UI is not faded in.
            // ignoreFadeOut is set so that the following rcUIFadeOut does nothing. initRC and the
            // else branch clear the flag again.
            if (surface != null && surface.getMouseLocalY() < topToolbarSize
                    && this.isTopToolbarVisible()) {
                ignoreFadeOut = true;
            } else {
                ignoreFadeOut = false;
                context.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // 0: do not fade
                        rcActivity.rcUIFade(Constants.FADE_IN);
                    }
                });
            }
        }
    }

    /**
     * Setter for internal rendering flag. (Should we render next time when
     * doWork is initiated?)
     * 
     * @param rn
     */
    public void setRenderingNeeded(boolean rn) {
        this.renderingNeeded = rn;
        // Only true wakes the rendering timer; false just clears the flag.
        if (true == rn) {
            RenderingTimer.getInstance().doWork();
        }
    }

    /**
     * Getter for rendering flag (Should we render next time when doWork is
     * initiated?)
     * 
     * @return renderingNeeded
     */
    public boolean getRenderingNeeded() {

        return this.renderingNeeded;
    }

    /**
     * Gives back the focus to the relayer view and then asks the UI thread
     * to show the soft keyboard if needed.
     */
    public void giveFocusToRelayerAndShowSoftKeyboardIfNeeded() {
        if (rcActivity != null) {
            rcActivity.messageToUIThread(Constants.TASK_GIVE_FOCUS_TO_RELAYER, null);
            rcActivity.sleepInThreadAndSendTaskToUIThread(Constants.TASK_SHOW_SOFTKEYBOARD_IF_NEEDED, null);
        }
    }

    public void giveFocusToRelayer() {
        if (rcActivity != null) {
            rcActivity.messageToUIThread(Constants.TASK_GIVE_FOCUS_TO_RELAYER, null);
        }
    }

    public boolean isTopToolbarVisible() {
        boolean ret = false;
        if (rcActivity != null) {
            ret = rcActivity.isTopToolbarVisible();
        }
        return ret;
    }

    /**
     * Does the rendering in the renderer view in OpenGL mode (by calling it's
     * method.)
     */
    public void doRendering() {
        if (screenSurface != null) {
            screenSurface.doRendering(0);
            // The flag is cleared only after a surface has rendered; with no surface, it stays
            // set.
            this.setRenderingNeeded(false);
        } else {
            if (FileLogger.FULL_LOG_ENABLED) {
                logger.e("doRendering() - screenSurface is null!!!");
            }
        }
    }

    /**
     * Called by the UI if we should end this session and remove the remote
     * control acitivity and return to the computerlist.
     */
    public void endSessionAndClose() {
        if (FileLogger.FULL_LOG_ENABLED) {
            logger.d("endSessionAndClose called...");
        }
        if (rcActivity != null) {
            returnToComputerList();
        }

    }

    public void endSessionAndCloseMessageToUIThread(int messageID) {
        // Whether to show the error is decided before endSessionAndClose, so the check reflects
        // the activity's state before it is asked to finish.
        boolean showError = (rcActivity != null) && !rcActivity.isFinished() ? true : false;
        endSessionAndClose();
        if (showError) {
            Controller.getInstance().handleError(messageID);
        }
    }

    /**
     * Stops the remote control session: closes the settings screen and the
     * mouse controller, stops rendering, stops the host connection, the sound
     * client, and finally informs the Controller that the session ended.
     */
    synchronized void stopRC() {

        if (FileLogger.FULL_LOG_ENABLED) {
            logger.d("stopRC called...");
        }
        // Teardown only happens when an activity is bound; otherwise this method does nothing.
        if (rcActivity != null) {

            if (this.settingsScreen != null) {
                this.settingsScreen.finish();
            }

            if (this.mouseController != null) {
                this.mouseController.close();
                // The field is nulled after close, so other callers must null-check
                // mouseController once a session has stopped.
                this.mouseController = null;
            }

            stopRendering();

            // stop host connection
            if (Controller.getInstance().getConnectionController() != null) {
                if (Controller.getInstance().isHostConnectionRunning()) {
                    // The host connection is stopped on a separate thread that is not awaited, so
                    // stopRC returns without waiting for the connection to close.
                    new Thread() {
                        @Override
                        public void run() {
                            Controller.getInstance().stopHostConnection(false);
                        }
                    }.start();
                }
            }
            // The timer and worker are cleared here unconditionally, because stopRendering clears
            // them only when a surface is registered.
            RenderingTimer.clearInstance();
            RefreshWorker.clearInstance();
            soundClient.stop();
            // inform the Controller that the session ended
            Controller.getInstance().rcEnded();
            if (FileLogger.FULL_LOG_ENABLED) {
                logger.d("stopRC ended...");
            }
        }
    }

    public void applyExitMode() {
        // check alwaysUse mode state in preferences
        boolean alwaysUse =
                (Boolean) Controller.getInstance().getPreference("AlwaysUse");

        if (!alwaysUse) {
            returnToComputerList();
        } else {
            int onLeave =
                    (Integer) Controller.getInstance().getPreference(
                            "LeaveBehavior");
            // 0 clears AlwaysUse and returns to the list, 1 returns to the list, and 2 closes the
            // whole application. Any other value does nothing.
            switch (onLeave) {
                case Constants.LEAVE_ALWAYS_ASK:
                    Controller.getInstance().setPreference("AlwaysUse", false);
                    returnToComputerList();
                    break;
                case Constants.LEAVE_COMPUTER_LIST:
                    returnToComputerList();
                    break;
                case Constants.LEAVE_CLOSE:
                    exitIgnition();
                    break;
            }
        }
    }

    static RemoteScreenController getInstance(long computerId, Activity context,
            RemoteControlActivity rcactivity) {
        // Lazily creates the shared instance. Each call rebinds the context and activity to the
        // ones passed in.
        if (instance == null) {
            instance = new RemoteScreenController();
        }
        instance.setContext(context);
        instance.rcActivity = rcactivity;

        return instance;
    }

    /**
     * This overload only creates or returns the instance; it never binds a context or activity.
     */
    public static RemoteScreenController getInstance(long lastComputerId) {
        if (instance == null) {
            instance = new RemoteScreenController();
        }
        return instance;
    }

    /**
     * Re-Initializes the singleton controller instance to null.
     */
    void clearInstance() {
        instance = null;
    }

    /**
     * Registers the settings screen object to be managed by this controller.
     * 
     * @param settingsScreen
     *            The pointer to the settings screen.
     */
    public void settingsScreenCreated(SettingsScreen settingsScreen) {
        this.settingsScreen = settingsScreen;
    }

    /**
     * Called when the settings screen is destroyed.
     */
    public void settingsScreenDestroyed() {
        this.settingsScreen = null;
    }

    /**
     * Waits for the activity object to be available.
     */
    private void waitForActivity() {
        // Polls every 100 ms with no timeout; interrupts do not end the wait.
        while (rcActivity == null) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {

            }
        }
    }

    /**
     * Show a notification with given message ID.
     * 
     * @param notData
     *            Data of the notification containing information.
     */
    public void showNotification(NotificationData notData) {
        waitForActivity();
        if (rcActivity != null) {
            rcActivity.messageToUIThread(Constants.TASK_NOTIFICATION,
                    notData);
        }
    }

    /**
     * Removes a notification with given message ID.
     * 
     * @param messageID
     *            The String ID of the message to remove from the UI.
     */
    public void removeNotification(int messageID) {
        // Unlike showNotification, this does not wait: with no activity bound, the removal is
        // dropped.
        if (rcActivity != null) {
            rcActivity.messageToUIThread(Constants.TASK_NOTIFICATION_REMOVE,
                    new Integer(messageID));
        }
    }

    /**
     * @return The current connection listener.
     */
    public IConnectionListener getConnectionListener() {
        return connectionListener;
    }

    /**
     * Called when the zoom scale is changed in according to pinch zoom.
     * 
     * @param newScale
     *            The new zoom scale (after the pinch zoom).
     */
    public void onZoomScaleChanged(float newScale) {
        if (rcActivity != null && rcActivity.mGLView != null
                && rcActivity.mGLView.renderer != null) {
            rcActivity.refreshZoomSlider();
            boolean isZoomIn = rcActivity.isZoomIn();
            // The zoom button flips only when the scale reaches the opposite side of one-to-one
            // from the current zoom direction. Reaching 1:1 or more while zoomIn is true sets
            // zoomIn to false and selects the button; dropping below 1:1 while zoomIn is false
            // does the reverse.
            if ((newScale >= rcActivity.mGLView.renderer.getZoomOneToOne() && isZoomIn)
                    || (newScale < rcActivity.mGLView.renderer.getZoomOneToOne() && !isZoomIn)) {

                ImageButton imgBtnZoom = (ImageButton) context.findViewById(R.id.imgBtnZoom);
                if (imgBtnZoom != null) {
                    boolean newZoomState = !isZoomIn ? true : false;
                    rcActivity.setZoomIn(newZoomState);
                    if (newZoomState) {
                        imgBtnZoom.setSelected(false);
                    } else {
                        imgBtnZoom.setSelected(true);
                    }
                }
            }
        }
    }

    public int getBottomToolbarHeight() {
        int height = 0;
        if (context != null) {
            View bottomToolbar = context.findViewById(R.id.BottomToolBar);
            if (bottomToolbar != null) {
                height = bottomToolbar.getHeight();
            }
        }
        return height;
    }

    public void setSoftKeyboardForceState(boolean value) {
        this.softKeyboardForceState = value;
        // force state will be valid for the next 1 sec only
        this.softKeyboardForceStateValid = System.currentTimeMillis() + Constants.KEYBOARD_FORCE_TIME;
    }

    public boolean isSoftKeyboardVisible() {
        boolean softKeyBoardVisible = false;
        if (!AbstractKeyboardManager.isHardKeyboardVisible()) {
            // Within one second of setSoftKeyboardForceState, the forced value overrides the
            // toolbar-based guess. While a hard keyboard is visible, the result is always false.
            if (this.softKeyboardForceStateValid > System.currentTimeMillis()) {
                softKeyBoardVisible = this.softKeyboardForceState;
            } else if (this.rcActivity.isTopToolbarVisible()
                    && !this.rcActivity.isSpecKeyboardVisible()) {
                softKeyBoardVisible = true;
            }
        }
        return softKeyBoardVisible;
    }

    public RemoteScreenKeyHandler getKeyHandler() {
        // Returns null when no activity is bound, and callers below check for that.
        return this.rcActivity == null ? null : rcActivity.getKeyHandler();
    }

    public KeyboardManagerRC getKeyboardManager() {
        return keyboardManager;
    }

    /**
     * Sets the relayer view as inputconnection for shortcut keys.
     */
    public void setInputConnectionRelayer() {
        if (this.getKeyHandler() != null) {
            this.getKeyHandler().setInputConnectionRelayer();
        } else {
            if (FileLogger.FULL_LOG_ENABLED) {
                logger.e("Connected Activity is null");
            }
        }
    }

    public RemoteControlRelayer getInputconnectionRelayer() {
        RemoteControlRelayer irc = null;
        if (this.getKeyHandler() != null) {
            irc = this.getKeyHandler().getInputConnectionRelayer();
        }
        return irc;
    }

    public void showKeyboard(View view) {
        if (FileLogger.FULL_LOG_ENABLED) {
            logger.d("imgBtnKeyboard pressed" + " - hardKeyboard is visible? : "
                    + AbstractKeyboardManager.isHardKeyboardVisible());
        }

        // The constant selects the opening strategy, so only one case runs per build.
        switch (KEYBOARD_OPENING_METHOD) {
            case 0:
                this.rcActivity.showTopToolbar(false);

                if (!AbstractKeyboardManager.isHardKeyboardVisible()) {
                    rcActivity.sleepInThreadAndSendTaskToUIThread(
                            Constants.TASK_SHOW_SOFTKEYBOARD, view);
                }

                break;

            case 1:
                // With a hard keyboard present, no soft keyboard message is sent; only the top
                // toolbar is hidden.
                if (!AbstractKeyboardManager.isHardKeyboardVisible()) {
                    rcActivity.messageToUIThread(
                            Constants.TASK_SHOW_SOFTKEYBOARD, view);

                    rcActivity.sleepInThreadAndSendTaskToUIThread(
                            Constants.TASK_SHOW_TOP_TOOLBAR, view);
                } else {
                    rcActivity.showTopToolbar(false);
                }
                break;

            case 2:

                if (!AbstractKeyboardManager.isHardKeyboardVisible()) {
                    rcActivity.messageToUIThread(
                            Constants.TASK_SHOW_SOFTKEYBOARD, view);
                    rcActivity.messageToUIThread(
                            Constants.TASK_SHOW_TOP_TOOLBAR_ANIMATED, view);
                } else {
                    rcActivity.showTopToolbar(false);
                }
                break;
        }

    }

    public void hideKeyboard(View view) {
        // hide toolbar on keyboard close from touch

        this.rcActivity.hideTopToolbar();
        rcActivity.messageToUIThread(
                Constants.TASK_HIDE_SOFTKEYBOARD, view);
    }

    public ISoundTransferClient getSoundClient() {
        return soundClient;
    }

    public IReceiverListener getReceiverListener() {
        return this;
    }

    @Override
    public void onConnect() {
        if (FileLogger.FULL_LOG_ENABLED) {
            logger.d(" onConnect()");
        }
    }

    @Override
    public void onDisconnect(String string) {
        if (FileLogger.FULL_LOG_ENABLED) {
            logger.d(" onDisconnect() " + string);
        }
    }

    @Override
    public void onMemoryError() {
        if (FileLogger.FULL_LOG_ENABLED) {
            logger.e(" onMemoryError()");
        }
        // The error is reported first. Both preferences are written before exitIgnition, so the
        // lower resolution and the crash marker apply to the next session.
        Controller.getInstance().handleError(Messages.LMSG_ERROR_OUT_OF_MEMORY);
        
        // Set preference that an out of memory crash happened so next time autoselect
        // the appropiate resolution.
        Controller.getInstance().setPreference("previous_rc_outofmem_crash", Boolean.TRUE);
        // Set resolution to a lower value so that it crashes less.
        Controller.getInstance().setPreference("Resolution", "800x600");
        exitIgnition();
        
    }

    @Override
    public void onPause(boolean pause) {
        if (FileLogger.FULL_LOG_ENABLED) {
            logger.d(" onPause() " + pause);
        }

    }

    @Override
    public void onTimeout(String msg) {
        if (FileLogger.FULL_LOG_ENABLED) {
            logger.d(" onTimeout() " + msg);
        }
    }

    public void toggleSettings() {
        // Requires a bound activity; there is no null check.
        this.rcActivity.toggleSettings();
    }

    private long[] getPerfData() {
        // Fixed order of nine values: count, total time and average time for drawing, then for
        // preparing screen data, then for screen delta processing. Readers index into this order.
        long perf[] =
                { DrawCnt, allTimeSpentInDraw, avgDrawTime, PrepareScreenDataCnt,
                        allTimeSpentInPrepareScreenData, avgPrepareScreenDataTime, ScrDeltaProcessCnt,
                        allTimeSpentInScrDeltaProcess, avgScrDeltaProcessTime };
        return perf;
    }

    private long ScrDeltaProcessCnt = 0;
    private long allTimeSpentInScrDeltaProcess = 0;
    private long avgScrDeltaProcessTime = 200;

    public void updatePerformanceViewScreenDeltaProcess(long timeSpentInProcess) {
    }

    private long predictedDrawTime = 333;
    private long avgDrawTime = 333;

    public synchronized void adjustAvgDrawTime(long timeSpentAsItPredicted) {
        // Weighted moving average that gives the old prediction twice the weight of the new
        // sample, using integer division. For example, with old 333 and sample 30: (666 + 30) / 3
        // = 232.
        this.predictedDrawTime = (2 * this.predictedDrawTime + timeSpentAsItPredicted) / 3;
    }

    public synchronized long getAvgDrawTime() {
        // Returns the smoothed prediction kept by adjustAvgDrawTime, not the avgDrawTime field.
        return this.predictedDrawTime;
    }

    private long DrawCnt = 0;
    private long allTimeSpentInDraw = 0;

    public void updatePerformanceViewDrawFrame(long timeSpentInDraw) {
    }

    private long PrepareScreenDataCnt = 0;
    private long allTimeSpentInPrepareScreenData = 0;
    private long avgPrepareScreenDataTime = 150;

    public void updatePerformanceViewPrepareScreenData(long timeSpentInPrepare) {
    }

    public void returnToComputerList() {
        if (FileLogger.FULL_LOG_ENABLED) {
            logger.d("Return to computer list");
        }

        // close rc activity
        if (rcActivity != null && !rcActivity.isFinished()) {
            rcActivity.finishProxy();
        }

    }

    public void exitIgnition() {
        if (rcActivity != null) {
            // close whole application
            rcActivity.finishProxy(Constants.ACTIVITY_RESULT_EXIT);
        }
    }

    public boolean isRCinForeground() {
        return rcActivity != null && this.rcActivity.isInForeground();
    }

    public void removeSystemNotification(int notId) {
        if (this.rcActivity != null) {
            this.rcActivity.removeSystemNotification(notId);
        }
    }

    public void freeResources() {
        // Drops the shared instance, so the next getInstance creates a fresh controller. The
        // helper singletons are cleared as well.
        instance = null;
        RefreshWorker.clearInstance();
        PlaybackController.clearInstance();
        RenderingTimer.clearInstance();
        if (FileLogger.FULL_LOG_ENABLED) {
            logger.e("malloc count on end: " + Util.getMallocCount());
        }
    }
    
    public boolean dispatchKeyEvent(KeyEvent ev) {
        // Requires a bound activity; there is no null check.
        return this.rcActivity.dispatchKeyEvent(ev);
    }
    
    public boolean isSpecKeyboardVisible() {
        return this.rcActivity.isSpecKeyboardVisible();
    }
    
    /**
     * Asks the UI thread to update the monitor list.
     */
    public void updateMonitorList() {
        if (this.rcActivity != null) {
            rcActivity.messageToUIThread(Constants.TASK_UPDATE_MONITORLIST, null);
        }
    }
}
