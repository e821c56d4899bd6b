/*
 * Drives the remote-control screen on behalf of a hosting proxy activity. The proxy forwards its
 * lifecycle, touch, key and configuration callbacks here, and every view lookup, window flag and
 * fragment goes back through that proxy. Work reaches the UI thread as numbered tasks posted to
 * rcHandler, either at once through messageToUIThread or after a task-dependent delay from a
 * short-lived background thread. onCreate lays out the screen and wires toolbar buttons to onClick
 * and modifier toggles to onCheckedChanged; these turn taps into key, special-action or zoom
 * requests sent through Sender and the RemoteScreenController. onResume and onPause rebuild and
 * detach the ScreenView, carrying its state across in glViewState, and onDestroy tears the session
 * down only when the proxy is really finishing.
 */
package com.mivilin.ignition.android.rc.ui;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.CompoundButton;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.mivilin.ignition.android.Constants;
import com.mivilin.ignition.android.Controller;
import com.mivilin.ignition.android.guardian.GuardianInterface;
import com.mivilin.ignition.android.net.asynctask.HostRemoteControlTask;
import com.mivilin.ignition.android.rc.net.Protocol;
import com.mivilin.ignition.android.rc.net.Sender;
import com.mivilin.ignition.android.rc.ui.input.AbstractKeyboardManager;
import com.mivilin.ignition.android.rc.ui.input.RemoteScreenKeyHandler;
import com.mivilin.ignition.android.ui.component.RemoteControlRelayer;
import com.mivilin.ignition.android.ui.component.SlideBar;
import com.mivilin.ignition.android.ui.dialog.NotificationData;
import com.mivilin.ignition.android.ui.dialog.NotificationDialog;
import com.mivilin.ignition.android.ui.dialog.NotificationHandler;
import com.mivilin.ignition.android.ui.dialog.NotificationHintsData;
import com.mivilin.ignition.android.ui.fragment.DialogFragmentComboKeys;
import com.mivilin.ignition.android.ui.fragment.DialogFragmentExitRC;
import com.mivilin.ignition.android.ui.fragment.FragmentLinkWrapper;
import com.mivilin.ignition.android.ui.screen.ActivityBase;
import com.mivilin.ignition.android.util.FileLogger;
import com.mivilin.ignitioneu.android.R;
import com.mivilin.ignitioneu.android.RemoteControlProxy;
import com.mivilin.ignitioneu.android.SettingsProxy;

import java.util.HashMap;

/**
 * The activity logic responsible for rendering and managing a remote connection.
 * It is hosted by the container proxy {@link #mRemoteControllerProxy}.
 */
public class RemoteControlActivity extends ActivityBase
        implements View.OnClickListener, SlideBar.OnSlideBarChangeListener, CompoundButton.OnCheckedChangeListener {
  
  /** default delay (in msec) before forwarding a task to the UI thread */
  protected static final int GUI_BUILD_TIME = 400;
  /** delay (in msec) before forwarding the show soft keyboard task to the UI thread */
  protected static final int GUI_BUILD_TIME_BEFORE_KEYBOARD_OPENING = 200;
  /** delay (in msec) before forwarding the show top toolbar tasks to the UI thread */
  protected static final int GUI_BUILD_TIME_BEFORE_TOP_TOOLBAR_OPENING = 200;
  /** duration (in msec) of the top toolbar animation */
  protected static final int TOOLBAR_ANIMATION_TIME = 200;
  
  /** bundle key of the notification handler */
  private static String SAVED_NOTIFICATIONHANDLER = "RemoteControlActivity:aaa";
  /**
   * Bundle key under which onSaveInstanceState stores show_hint_on_start; onCreate reads it back
   * so a recreated screen does not show the hints a second time.
   */
  private static String SAVED_HINT_MUST_SHOW = "RemoteControlActivity:aab";

  /** logger */
  private static FileLogger.Logger logger = FileLogger.getLogger(RemoteControlActivity.class.getSimpleName());
  
  /** whether the native library was loaded when the activity was created */
  private boolean isLibraryLoadedFlag = false;
  
  /**
   * Set in onCreate when no connection controller exists and the proxy is finished at once;
   * onDestroy then skips all teardown, since initRCScreen never ran.
   */
  private boolean skipDestroy;
  
  /**
   * Both maps are emptied in initRCScreen and nowhere else in this class; shown notifications are
   * tracked by notificationHandler.
   */
  private HashMap<Integer, NotificationData> mNotificationDataMap = new HashMap<Integer, NotificationData> ();
  private HashMap<Integer, NotificationDialog> mNotificationMap = new HashMap<Integer, NotificationDialog>();
  /**
   * Whether the hints notification is still due. onCreate seeds it from the saved bundle or the
   * ShowHints preference, and onStart consumes it and clears it.
   */
  private boolean show_hint_on_start = false;
  
  /**
   * Set in onPause and cleared in onResume; isInForeground reports its negation.
   */
  private boolean isPaused;

  /** true if the mouse mode is left button, otherwise right */
  private boolean isMouseButtonLeft = true;
  /** true if the current zoom mode is ZoomIn, false if Zoom to Fit */ 
  private boolean isZoomIn = true;

  /**
   * Time of the last accepted tbtnSpecKeys change, used to reject a second toggle that arrives
   * within 250 ms.
   */
  private long specKeybTriggerTimeStamp;

  /**
   * Passed to RemoteScreenController.getInstance by the constructor.
   */
  private long computerId;

  /**
   * Field initializers, including rcHandler, run before this body, so getHandler() already returns
   * the live handler when this first NotificationHandler is built; onPostCreate replaces that
   * handler again.
   */
  public RemoteControlActivity(RemoteControlProxy rcProxy) {
    this.mRemoteControllerProxy = rcProxy;
    controller = RemoteScreenController.getInstance(computerId, mRemoteControllerProxy, this);
    notificationHandler = new NotificationHandler(mRemoteControllerProxy, getHandler());
  }
  
  /**
   * The hosting activity. Every view lookup, window flag, fragment manager and finish call in this
   * class goes through it.
   */
  private RemoteControlProxy mRemoteControllerProxy;

  /**
   * Shared controller for the remote screen, keyboard manager and mouse controller, obtained once
   * in the constructor.
   */
  final RemoteScreenController controller;

  /**
   * Created in initRCScreen only when the inputConnectionRelayer view exists. The dispatch
   * methods, handleBack and sendKeyDownUp all read it.
   */
  private RemoteScreenKeyHandler keyHandler;

  /**
   * Fade animations built lazily by rcUIFade on first use and reused on every later call.
   */
  private Animation animFadeOut;

  private Animation animFadeIn;

  /**
   * View references cached by rcUIFade to avoid repeated findViewById calls, and refreshed
   * together whenever any of the checked ones is still null.
   */
  private LinearLayout cachedBottomToolbar;

  private LinearLayout cachedTopToolbar;

  private SlideBar cachedZoomSlider;

  private LinearLayout cachedMiniZoomButons;

  private HorizontalScrollView cachedSpecKeyPanel;

  /**
   * The containerProxy for this Activity implementation
   */
  public Activity getActivity() {
    return mRemoteControllerProxy;
  }
  
  public FragmentManager getSupportFragmentManager() {
    return mRemoteControllerProxy.getSupportFragmentManager();
  }
    
  @Override
  protected Handler getHandler() {
    // Any caller of getHandler gets rcHandler, the same target that messageToUIThread uses.
    return rcHandler;
  }
  
  @Override
  public void messageToUIThread(int messageID, Object messageContent) {
      // Takes a Message from Android's global pool instead of allocating one. sendToTarget
      // enqueues it on rcHandler's queue, so the task runs later on that handler's thread, in FIFO
      // order with other posted tasks, and never synchronously inside this call.
      Message message = Message.obtain();
      message.setTarget(rcHandler);
      message.what = messageID;
      // A null content leaves obj null, which several keyboard tasks treat as "use the currently
      // focused view".
      if (messageContent != null) {
        message.obj = messageContent;
      }
      message.sendToTarget();
  }
  
  /**
   * Built during field initialization, so this Handler binds to the looper of the thread that
   * constructs the object. Each task id is dispatched here, and any exception a task throws is
   * routed to GuardianInterface instead of escaping the message loop.
   */
  private Handler rcHandler = new Handler(){
    @Override
    public void handleMessage(Message msg) {
      try{
        switch(msg.what){
          case Constants.TASK_INIT_RC: { // initialize the remote control
            controller.initRC();
            break;
          }
          
          case Constants.TASK_NOTIFICATION :{ // show a notification dialog
            // msg.obj must be a NotificationData; a payload of another type fails the cast and
            // lands in the catch below.
            showNotification((NotificationData)msg.obj);
            break;
          }
          
          case Constants.TASK_NOTIFICATION_REMOVE :{ // remove a notification dialog
            // msg.obj carries the notification id as an Integer.
            notificationHandler.removeNotification((Integer)msg.obj);
            break;
          }
          
          case Constants.TASK_RC_LEAVE: { // leave the remote control screen
            leaveRCScreen();
            break;
          }
          
          case Constants.TASK_HANDLE_MISC_INCHECK_BY_KEYBOARD_MANAGER :{
            if (FileLogger.FULL_LOG_ENABLED) {
              logger.d("TASK_HANDLE_MISC_INCHECK");
            }
            // INCHECK and OUTCHECK are posted by onCheckedChanged when the special-keys panel
            // opens or closes, so the keyboard manager can adjust to the panel.
            controller.keyboardManager.handleTask(Constants.TASK_HANDLE_MISC_INCHECK_BY_KEYBOARD_MANAGER, mRemoteControllerProxy);
            break;
          }
        
          case Constants.TASK_HANDLE_MISC_OUTCHECK_BY_KEYBOARD_MANAGER :{
            if (FileLogger.FULL_LOG_ENABLED) {
              logger.d("TASK_HANDLE_MISC_OUTCHECK");
            }
            controller.keyboardManager.handleTask(Constants.TASK_HANDLE_MISC_OUTCHECK_BY_KEYBOARD_MANAGER, mRemoteControllerProxy);
            break;
          }
          
          case Constants.TASK_SHOW_TOP_TOOLBAR : { // show the top toolbar
            showTopToolbar(false);
            break;
          }
          case Constants.TASK_SHOW_TOP_TOOLBAR_ANIMATED : { // show the top toolbar animated
            showTopToolbar(true);
            break;
          }

          case Constants.TASK_HIDE_TOPTOOLBAR : { // hide the top toolbar
            hideTopToolbar();
            break;
          }
        
          case Constants.TASK_HANDLE_ON_RESUME_BY_KEYBOARD_MANAGER :{
            if (FileLogger.FULL_LOG_ENABLED) {
              logger.d("TASK_HANDLE_ON_RESUME_BY_KEYBOARD_MANAGER");
            }
            
            // A non-View payload aborts the task, but null is let through to
            // keyboardManager.onResume, as the log text allows.
            if ((msg.obj != null) && !(msg.obj instanceof View)) {
              if (FileLogger.FULL_LOG_ENABLED) {
                logger.e("Can't handle onConfigChange without a valid view! - in some cases null is allowed.");
              }
              break;
            }
            
            View v = (View)msg.obj;
            controller.keyboardManager.onResume(v, mRemoteControllerProxy);
            break;
          }
          
          case Constants.TASK_HANDLE_ON_SCREEN_CHANGED_BY_KEYBOARD_MANAGER: {
            if (FileLogger.FULL_LOG_ENABLED) {
              logger.d("TASK_HANDLE_ON_SCREEN_CHANGED_BY_KEYBOARD_MANAGER");
            }
            
            // Same check as above: null is passed on, and any other non-View object aborts the
            // task.
            if ((msg.obj != null) && !(msg.obj instanceof View)) {
              if (FileLogger.FULL_LOG_ENABLED) {
                logger.e("Can't handle onScreenChanged without a valid view! - in some cases null is allowed.");
              }
              break;
            }
            
            View v = (View)msg.obj;
            controller.keyboardManager.onScreenChange(mRemoteControllerProxy, v);
            break;
          }
          
          case Constants.TASK_SHOW_SOFTKEYBOARD_IF_NEEDED: {
            if (FileLogger.FULL_LOG_ENABLED) {
              logger.d("TASK_SHOW_SOFTKEYBOARD_IF_NEEDED");
            }
            
            // With a hardware keyboard attached nothing happens. Otherwise the current focus,
            // which may be null, is handed to keyboardManager.onResume to decide.
            if (!AbstractKeyboardManager.isHardKeyboardVisible()) {
              //lets re-route the logic
              View v = mRemoteControllerProxy.getCurrentFocus();
              controller.keyboardManager.onResume(v, mRemoteControllerProxy);
            }
            break;
          }
          
          case Constants.TASK_SHOW_SOFTKEYBOARD: {
            if (FileLogger.FULL_LOG_ENABLED) {
              logger.d("TASK_SHOW_SOFTKEYBOARD");
            }
            
            
            // When no View was supplied, the currently focused view is used instead; if nothing
            // has focus, the request is dropped.
            if ((msg.obj == null) || !(msg.obj instanceof View)) {
              msg.obj = mRemoteControllerProxy.getCurrentFocus();
              if (msg.obj == null) {
                if (FileLogger.FULL_LOG_ENABLED) {
                  logger.e("Can't show softKeyboard without a valid view!");
                }
                break;
              }
            }
            
            View v = (View)msg.obj;
            controller.keyboardManager.showSoftKeyboard(v);
            break;
          }
          
          case Constants.TASK_HIDE_SOFTKEYBOARD: {
            if (FileLogger.FULL_LOG_ENABLED) {
              logger.d("TASK_HIDE_SOFTKEYBOARD");
            }
            
            // Mirrors TASK_SHOW_SOFTKEYBOARD: it falls back to the focused view and gives up if
            // there is none.
            if ((msg.obj == null) || !(msg.obj instanceof View)) {
              msg.obj = mRemoteControllerProxy.getCurrentFocus();
              if (msg.obj == null) {
                if (FileLogger.FULL_LOG_ENABLED) {
                  logger.e("Can't show softKeyboard without a valid view!");
                }
                break;
              }
            }
            
            View v = (View)msg.obj;
            controller.keyboardManager.hideSoftKeyboard(v);
            break;
          }
          
          case Constants.TASK_HANDLE_SOFTKEYBOARD_HIDDEN_BY_USER: {
            if (FileLogger.FULL_LOG_ENABLED) {
              logger.d("TASK_HANDLE_SOFTKEYBOARD_HIDDEN_BY_USER");
            }
            
            if (!AbstractKeyboardManager.isHardKeyboardVisible()) {
              boolean isSoftKeyboardReallyHiddenByUser = controller.keyboardManager.softKeyboardHiddenByUser();
              // Hides the toolbar when the user really dismissed the soft keyboard while
              // the toolbar is showing.
              if (isSoftKeyboardReallyHiddenByUser && isTopToolbarVisible()) {
                hideTopToolbar();
              }
            }
            break;
          }
          
          case Constants.TASK_GIVE_FOCUS_TO_RELAYER: {
            if (FileLogger.FULL_LOG_ENABLED) {
              logger.d("TASK_GIVE_FOCUS_TO_RELAYER");
            }
            // Focus moves to the relayer only when key input is expected, either because the soft
            // keyboard should be visible or because a hardware keyboard is present.
            if (controller.keyboardManager.isSoftKeyboardShouldBeVisible() || AbstractKeyboardManager.isHardKeyboardVisible()) {
              // A failed requestFocus reposts this same task, so it retries on each pass of the
              // message queue until focus is granted, with no retry limit. Once focus is granted,
              // hideSoftkeyboardIfNotNeeded runs.
              if (!keyHandler.inputConnectionRelayer.requestFocus()) {
                if (FileLogger.FULL_LOG_ENABLED) {
                  logger.e("inputConnectionRelayer.requestFocus() was unsuccessfull, trying again");
                }
                messageToUIThread(Constants.TASK_GIVE_FOCUS_TO_RELAYER, null);
              } else {
                controller.keyboardManager.hideSoftkeyboardIfNotNeeded();
              }
            }
            break;
          }
          
          case Constants.TASK_UPDATE_MONITORLIST : { // update the monitor switch button visibility
            updateMonitorVisibilityOnToolbar();
            break;
          }
          
          case Constants.TASK_PERF_UPDATE:{ // show the performance counters
            /* 0: drawCounter
             * 1: drawTimeinMSec
             * 2: drawAvgTime 
             * 3: prepareCounter
             * 4: prepareTimeinMSec
             * 5: prepareAvgTime
             * 6: scrDeltaCounter
             * 7: scrDeltaTimeinMSec
             * 8: scrDeltaAvgTime
             */
            
            TextView tview = (TextView)mRemoteControllerProxy.findViewById(R.id.perfCounterView);
            // The payload must be a long array of at least nine entries, laid out as listed above.
            // Each text block shows the total time before the count; for example, params {10, 200,
            // 20, ...} make the first line read "allTimeSpentInDraw(msec): 200" and the second
            // "drawCnt: 10".
            long[] params = (long[])msg.obj;
            // The counter view may be absent from the layout, in which case the update is silently
            // skipped.
            if(tview != null){
              tview.setText("allTimeSpentInDraw(msec): " + params[1] + "\n" +
                  "drawCnt: " + params[0] + "\n" +
                  "avgDrawTime(msec): " + params[2] + "\n\n" +
                  "allTimeSpentInPrepareScreenData(msec): " + params[4] + "\n" +
                  "PrepareScreenDataCnt: " + params[3] + "\n" +
                  "avgPrepareScreenDataTime(msec): " + params[5] + "\n\n" +
                  "allTimeSpentInScrDeltaProcess(msec): " + params[7] + "\n" +
                  "ScrDeltaProcessCnt: " + params[6] + "\n" +
                  "avgScrDeltaProcessTime(msec): " + params[8]);
            }
            
            break;
          }
          
          default:break;
        }
      }catch(Exception e){
        GuardianInterface.handleException(e);
      }
    }
  };

  private void showNotification(NotificationData data){
    notificationHandler.addNotification(data);
  }

  /**
   * Waits in a background thread for a task dependent time,
   * then forwards the task to the UI thread.
   */
  @Override
  public void sleepInThreadAndSendTaskToUIThread(final int taskID, final View v) {
    (new Thread() {
      // Each call starts a fresh thread, so several delayed tasks can be in flight at once. They
      // reach the UI thread in the order their delays expire, not in call order.
      @Override
      public void run() {
        long sleep_time;
        // Delay per task: TASK_SHOW_SOFTKEYBOARD waits 200 ms and both top-toolbar tasks wait 200
        // ms. Any other id, such as TASK_HANDLE_ON_RESUME_BY_KEYBOARD_MANAGER, waits
        // GUI_BUILD_TIME of 400 ms.
        switch (taskID) {
          case Constants.TASK_SHOW_SOFTKEYBOARD : sleep_time = GUI_BUILD_TIME_BEFORE_KEYBOARD_OPENING; break;
          case Constants.TASK_SHOW_TOP_TOOLBAR :
          case Constants.TASK_SHOW_TOP_TOOLBAR_ANIMATED : sleep_time = GUI_BUILD_TIME_BEFORE_TOP_TOOLBAR_OPENING; break;
          default : sleep_time = GUI_BUILD_TIME;
        }
        // An interrupted sleep is only logged; the task is still forwarded, just earlier.
        try {
          sleep(sleep_time);
        } catch (Exception e) {
          if (FileLogger.FULL_LOG_ENABLED) {
            logger.w("sleep interrupted : " + e.toString());
          }
        }
        // v is handed on as msg.obj, so the target task receives the view the caller passed, or
        // null.
        messageToUIThread(taskID, v);
      }
    }).start();
  }

  
  private void hideProgressBar() {

  }
  
  private void initRCScreen() {
    
        // The screen starts with the toolbar hidden, which also unchecks every modifier toggle and
        // resets the zoom style. The toolbar may be shown again below when a hardware keyboard is
        // present.
        hideTopToolbar();
              
        mRemoteControllerProxy.findViewById(R.id.BottomToolBar).setVisibility(View.VISIBLE);
        hideProgressBar();
        // exitRCScreen clears this fullscreen flag again.
        mRemoteControllerProxy.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        
        // The current configuration seeds the keyboard manager's hardware-keyboard state before
        // any keyboard task runs.
        Configuration conf = mRemoteControllerProxy.getResources().getConfiguration();
        
        // initialize the keyboardManager
        controller.getKeyboardManager().updateHardKeyboardState(conf);
        
        RemoteControlRelayer inputConnectionRelayer = (RemoteControlRelayer)mRemoteControllerProxy.findViewById(R.id.inputConnectionRelayer);

        // Without the relayer view, none of the input wiring below happens and keyHandler stays
        // null.
        if (inputConnectionRelayer == null) {
          if (FileLogger.FULL_LOG_ENABLED) {
            logger.w("inputConnectionRelayer is null");
          }
        } else {
        
          // The relayer is initialized before RemoteScreenKeyHandler is built on top of it.
          inputConnectionRelayer.init(this, controller);
          
          keyHandler = new RemoteScreenKeyHandler(mRemoteControllerProxy, this, inputConnectionRelayer);
          keyHandler.setInputConnectionRelayer();
                    
          // initListeners is also called from onCreate; registering the same listener again simply
          // replaces it.
          initListeners();
    
          // Lets the proxy receive key events even when no view has focus.
          mRemoteControllerProxy.takeKeyEvents(true);
          
          mNotificationDataMap.clear();
          mNotificationMap.clear();
          // HARDKEYBOARDHIDDEN_NO means a hardware keyboard is exposed; in that case the toolbar
          // is shown at once, without animation.
          if ((mRemoteControllerProxy.getResources().getConfiguration().hardKeyboardHidden == Configuration.HARDKEYBOARDHIDDEN_NO)) {
            showTopToolbar(false);
          }
          
          // The zoom slider reports its changes to onProgressChanged.
          SlideBar slide = (SlideBar)mRemoteControllerProxy.findViewById(R.id.sliderZoom);
          slide.setOnSlideBarChangeListener(this); 
        }
  }  
  
  private void exitRCScreen() {
    
    // Teardown order: hide the toolbar, cancel the host task, stop the session, release the screen
    // data, window flag and surface, and finally mark the screen uninitialized so that onResume's
    // thread does not restart rendering.
    hideTopToolbar();
    
    // The task may already be gone, in which case only the controller teardown runs.
    HostRemoteControlTask rcTask = Controller.getInstance().getRemoteControllerTask();
    if (rcTask != null) {

      // cancel the running remote control task
      rcTask.cancel(true);
      
      // hostID is read only for the log line below.
      long hostID = Long.valueOf(rcTask.getHostID());
      
      if (FileLogger.FULL_LOG_ENABLED) {
        logger.d("Exiting from RC, logout. hostID=" + hostID);
      }
    }
    
    controller.stopRC();
    controller.getRemoteScreen().clearData();
    mRemoteControllerProxy.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
    controller.unregisterScreenSurface();
    
    // free the screen buffers
    if (mGLView != null && mGLView.renderer != null && mGLView.renderer.screen != null) {
      // The chain is null-checked because onPause drops mGLView, and a view may not yet have a
      // renderer or screen.
      mGLView.renderer.screen.freeBuffers();
    }
    
    controller.setRemoteScreenInitialized(false);
  }
  
  @Override
  public void onClick(View v) {
    try{
      if (FileLogger.FULL_LOG_ENABLED) {
        logger.d("OnClick() View: " + v + " Id: " + v.getId());
      }

      int id = v.getId();
      switch(id){
      case R.id.imgBtnKeyboard : 
      {
        // The top toolbar serves as the marker for a shown keyboard: if the toolbar is visible, a
        // tap hides the keyboard; otherwise it shows it.
        if(controller.isTopToolbarVisible()){
          controller.hideKeyboard(v);
        }else{
          controller.showKeyboard(v);
        }
        break;
      }

      case R.id.imgBtnSpecKeys: {
        FragmentManager fm = getSupportFragmentManager();
        // Looks up an existing combo-keys dialog by tag so it is reused rather than duplicated.
        DialogFragment dlg = (DialogFragment)fm.findFragmentByTag("dlgComboKeys");

        if (dlg == null) { // if dialog not found created
          dlg = new DialogFragmentComboKeys();
        }

        dlg.show(fm, "dlgComboKeys");
        break;
      }

      case R.id.imgBtnMouse :
      {
        // Flips between left and right button mode. Because isMouseButtonLeft starts true, the
        // first tap after creation switches to the right button.
        isMouseButtonLeft = !isMouseButtonLeft;

        // mouse mode 1: left button, 2: right button
        if (isMouseButtonLeft) {
          controller.mouseController.setMouseMode(Constants.RC_MOUSE_MODE_LEFT);
          ((ImageButton)mRemoteControllerProxy.findViewById(R.id.imgBtnMouse)).setImageResource(R.drawable.toolbar_mouse_leftbutton_selector);
        } else {
          controller.mouseController.setMouseMode(Constants.RC_MOUSE_MODE_RIGHT);
          ((ImageButton)mRemoteControllerProxy.findViewById(R.id.imgBtnMouse)).setImageResource(R.drawable.toolbar_mouse_rightbutton_selector);
        }
        break;
      }

      case R.id.imgBtnZoom :
      {
        // isZoomIn is not flipped here; it changes only through setZoomIn. While it is true, a tap
        // jumps to 1:1 scale; otherwise it jumps to the scale that fits the whole remote screen.
        if (isZoomIn) {
          mGLView.renderer.setScale(mGLView.renderer.getZoomOneToOne());
        } else { 
          mGLView.renderer.setScale(mGLView.renderer.screen.getFitToScreenScale());
        }
        // After the scale change, the viewport is refreshed and the slider is moved to match the
        // new scale.
        controller.refreshViewport();
        refreshZoomSlider();
        break;
      }

      case R.id.imgBtnZoomSlider : {

        View zoomSliderPanel = mRemoteControllerProxy.findViewById(R.id.sliderZoom);
        View miniZoomPanel = mRemoteControllerProxy.findViewById(R.id.miniZoomPanel);
        View topToolbar = mRemoteControllerProxy.findViewById(R.id.topToolBar);
        View specKeyPanel = mRemoteControllerProxy.findViewById(R.id.SpecKeyPanelScrollView);

        // If either zoom control is showing, the tap hides both.
        if ((zoomSliderPanel.getVisibility() == View.VISIBLE) || (miniZoomPanel.getVisibility() == View.VISIBLE)) {
          zoomSliderPanel.setAnimation(null);
          miniZoomPanel.setAnimation(null);

          zoomSliderPanel.setVisibility(View.GONE);
          miniZoomPanel.setVisibility(View.GONE);
        } else {
          int zoomStyle = Constants.UI_ZOOM_STYLE_SLIDER;
          // Buttons are chosen when the special-keys panel is open, or when the toolbar is up
          // without a hardware keyboard. For example, a visible toolbar with a hardware keyboard
          // attached keeps the slider.
          if (specKeyPanel.getVisibility() == View.VISIBLE || (topToolbar.getVisibility() == View.VISIBLE && !AbstractKeyboardManager.isHardKeyboardVisible())) {
            zoomStyle = Constants.UI_ZOOM_STYLE_BUTTONS;
          }

          if (zoomStyle == Constants.UI_ZOOM_STYLE_SLIDER) {
            zoomSliderPanel.setVisibility(View.VISIBLE);
            miniZoomPanel.setAnimation(null);
            miniZoomPanel.setVisibility(View.GONE);
          } else {
            zoomSliderPanel.setAnimation(null);
            zoomSliderPanel.setVisibility(View.GONE);
            miniZoomPanel.setVisibility(View.VISIBLE);
          }
        }
        break;
      }

      case R.id.imgBtnSettings:   
      {
        toggleSettings();
        break;
      }

      case R.id.imgBtnSwitchMonitor : {
        RemoteScreenController.getInstance(0).swapMonitors(1);
        break;
      }

      case R.id.btnF01: {
        // Function, navigation and editing keys send a down/up pair through sendKeyDownUp, which
        // adds the modifiers keyHandler reports.
        sendKeyDownUp(Protocol.VK_F1);
        break;
      }
      case R.id.btnF02 : {
        sendKeyDownUp(Protocol.VK_F2);
        break;
      }
      case R.id.btnF03 : {
        sendKeyDownUp(Protocol.VK_F3);
        break;
      }
      case R.id.btnF04 : {
        sendKeyDownUp(Protocol.VK_F4);
        break;
      }
      case R.id.btnESC : {
        sendKeyDownUp(Protocol.VK_ESCAPE);
        break;
      }
      case R.id.btnPRINT : {
        // Print Screen and Caps Lock go out as special actions rather than as key codes.
        Sender.sendSpecialAction(Protocol.RCPK_SPEC_PRTSC);
        break;
      }
      case R.id.btnSCROLL : {
        sendKeyDownUp(Protocol.VK_SCROLL);
        break;
      }
      case R.id.btnPAUSE : {
        sendKeyDownUp(Protocol.VK_PAUSE);
        break;
      }

      case R.id.btnTAB : {
        sendKeyDownUp(Protocol.VK_TAB);
        break;
      }
      case R.id.btnF05 : {
        sendKeyDownUp(Protocol.VK_F5);
        break;
      }
      case R.id.btnF06 : {
        sendKeyDownUp(Protocol.VK_F6);
        break;
      }

      case R.id.btnF07 : {
        sendKeyDownUp(Protocol.VK_F7);
        break;
      }
      case R.id.btnF08 : {
        sendKeyDownUp(Protocol.VK_F8);
        break;
      }
      case R.id.btnCAPS : {
        Sender.sendSpecialAction(Protocol.RCPK_SPEC_CAPSLOCK);
        break;
      }
      case R.id.btnINS : {
        sendKeyDownUp(Protocol.VK_INSERT);
        break;
      }

      case R.id.btnHOME : {
        sendKeyDownUp(Protocol.VK_HOME);
        break;
      }
      case R.id.btnPGUP : {
        sendKeyDownUp(Protocol.VK_PRIOR);
        break;
      }
      case R.id.btnUP : {
        sendKeyDownUp(Protocol.VK_UP);
        break;
      }
      case R.id.btnF09 : {
        sendKeyDownUp(Protocol.VK_F9);
        break;
      }
      case R.id.btnF10 : {
        sendKeyDownUp(Protocol.VK_F10);
        break;
      }
      case R.id.btnF11 : {
        sendKeyDownUp(Protocol.VK_F11);
        break;
      }
      case R.id.btnF12 : {
        sendKeyDownUp(Protocol.VK_F12);
        break;
      }
      case R.id.btnDEL : {
        // If either toggle is missing from the layout, Del is always sent as a plain Delete key.
        boolean skipAltCtrlCheck = false;
        ToggleButton AltButton = (ToggleButton)mRemoteControllerProxy.findViewById(R.id.tbtnKeyAlt);
        ToggleButton CtrlButton = (ToggleButton)mRemoteControllerProxy.findViewById(R.id.tbtnKeyCtrl);
        if (AltButton == null || CtrlButton == null) {
          skipAltCtrlCheck = true;
        }
        if (!skipAltCtrlCheck && AltButton.isChecked() && CtrlButton.isChecked()) {
          // With both Ctrl and Alt toggled, Del becomes a Ctrl+Alt+Del request, and the host type
          // decides how it is sent.
          if (Controller.getInstance().getRemoteControllerTask().isHostMac()) {
            // Special: Mac Ctrl+Alt+Del IS: Cmd+Option+Esc (force quit); 1: key down, 0: key up
            Sender.sendKeyAction(Protocol.INPUT_KEY_PRESS, Protocol.VK_LWIN, 0, 0);
            Sender.sendKeyAction(Protocol.INPUT_KEY_PRESS, Protocol.VK_MENU, 0, 0);
            Sender.sendKeyAction(Protocol.INPUT_KEY_PRESS, Protocol.VK_ESCAPE, 0, 0);
            Sender.sendKeyAction(Protocol.INPUT_KEY_RELEASE, Protocol.VK_ESCAPE, 0, 0);
            Sender.sendKeyAction(Protocol.INPUT_KEY_RELEASE, Protocol.VK_MENU, 0, 0);
            Sender.sendKeyAction(Protocol.INPUT_KEY_RELEASE, Protocol.VK_LWIN, 0, 0);
          } else {
            // Non-Mac hosts get a single special action instead of separate key events.
            Sender.sendSpecialAction(Protocol.RCPK_SPEC_CTRLALTDEL);
          }
        } else {
          // In any other state, Delete is sent together with whatever modifiers keyHandler
          // reports.
          sendKeyDownUp(Protocol.VK_DELETE);
        }
        break;
      }
      case R.id.btnEND : {
        sendKeyDownUp(Protocol.VK_END);
        break;
      }
      case R.id.btnPGDOWN : {
        sendKeyDownUp(Protocol.VK_NEXT);
        break;
      }
      case R.id.btnLEFT : {
        sendKeyDownUp(Protocol.VK_LEFT);
        break;
      }
      case R.id.btnDOWN : {
        sendKeyDownUp(Protocol.VK_DOWN);
        break;
      }
      case R.id.btnRIGHT : {
        sendKeyDownUp(Protocol.VK_RIGHT);
        break;
      }
      case R.id.btnPopupMenu : {
        sendKeyDownUp(Protocol.VK_APPS);
        break;
      }
      case R.id.btnHide : {
        // Hides the keyboard directly, regardless of the toolbar state.
        controller.hideKeyboard(v);
        break;
      }
      case R.id.btnMiniZoomIn :
      {
        // Zooms by one step and redraws right away; unlike imgBtnZoom, this does not resynchronize
        // the slider.
        mGLView.renderer.zoomIn(1);
        mGLView.doRendering(0);
        break;
      }

      case R.id.btnMiniZoomOut:
      {
        mGLView.renderer.zoomOut(1);     
        mGLView.doRendering(0);
        break;
      }
      }
      // This logs after the switch, so it also covers ids that have no case.
      if (FileLogger.FULL_LOG_ENABLED) {
        logger.d("onClick handler. View id:" + id + "; " + v.toString());
      }
    }catch(Exception e){
      GuardianInterface.handleException(e);
    }
  }

  @Override
  public void onProgressChanged(SlideBar slideBar, int progress, boolean fromTouch) {
    try{

      if(mGLView != null && mGLView.renderer != null){
        // Maps slider progress linearly onto the range from minScale to 2. Example: with minScale
        // 0.5, a 0..100 slider and progress 50, scale = 0.5 + 50 * 1.5 / 100 = 1.25; progress 100
        // gives 2.
        float scaleAv = 2 - mGLView.renderer.minScale;
        float scale = mGLView.renderer.minScale + (progress * scaleAv / (slideBar.getMax()-slideBar.getMin()));

        mGLView.renderer.setScale(scale);
        // Redraws immediately. refreshZoomSlider performs the inverse mapping when the scale
        // changes elsewhere.
        mGLView.doRendering(1);        
      }
    }catch(Exception e){
      GuardianInterface.handleException(e);
    }      
  }

  public void toggleSettings(){
    // Tablet layouts toggle a settings fragment in place, after calling suppressMotion on the
    // screen view; other layouts open the separate settings activity.
    if (Controller.getInstance().isTabletLayoutEnabled()) {
      mGLView.suppressMotion();
      FragmentLinkWrapper.toggleSettings(mRemoteControllerProxy);
    } else {
      mRemoteControllerProxy.startActivity(new Intent(mRemoteControllerProxy, SettingsProxy.class));
    }
  }

  private void sendKeyDownUp(int vkKeyCode) {
    // The second argument is fixed at 0, and the modifiers come from keyHandler, so this needs
    // initRCScreen to have created keyHandler.
    Sender.sendKeyDownUp(vkKeyCode, 0, keyHandler.getKeyModifiersForSend());
  }
  
  public void onCreate(Bundle savedInstanceState) {
    // A saved bundle wins over the preference: the hint flag resumes where it left off, so hints
    // already shown are not repeated after recreation.
    if (savedInstanceState != null) {
      notificationHandler = (NotificationHandler)savedInstanceState.getParcelable(SAVED_NOTIFICATIONHANDLER);
      show_hint_on_start = savedInstanceState.getBoolean(SAVED_HINT_MUST_SHOW);
    }else{
      show_hint_on_start = ((Boolean) Controller.getInstance().getPreference("ShowHints")).booleanValue();
    }
    
    // Snapshot of the library flag at creation time; onPostCreate uses it to decide whether saved
    // notifications are restored.
    if (!Controller.getInstance().isLibraryLoadedFlag()) {
        isLibraryLoadedFlag = false;
    } else {
      isLibraryLoadedFlag = true;
    }
    
    
    // Hardware volume keys adjust the music stream while this screen is shown.
    mRemoteControllerProxy.setVolumeControlStream(AudioManager.STREAM_MUSIC);
    
    // Without a connection controller there is no session to show. The proxy is therefore finished
    // at once, and skipDestroy tells onDestroy to skip all teardown.
    if(Controller.getInstance().getConnectionController() == null){
      if (FileLogger.FULL_LOG_ENABLED) {
        logger.i("service is not running yet");
      }
      
      skipDestroy = true;
      mRemoteControllerProxy.finish();
    } else {

      // The content view must be set before initListeners and initRCScreen look up their views.
      mRemoteControllerProxy.setContentView(R.layout.screen_rc);
      
      initListeners();
      initRCScreen();
    }
  }
  
  public void onPostCreate(Bundle savedInstanceState) {
    if (savedInstanceState != null) {
      // If the library flag was set at creation, the saved handler is discarded and a fresh one is
      // built. Otherwise the parcelled handler is restored and has its resources re-attached to
      // this proxy and rcHandler through initResources.
      boolean do_not_restore_notifications = isLibraryLoadedFlag;
      if (!do_not_restore_notifications) {
        notificationHandler = (NotificationHandler)savedInstanceState.getParcelable(SAVED_NOTIFICATIONHANDLER);
        notificationHandler.initResources(mRemoteControllerProxy, rcHandler);
      } else {
        notificationHandler = new NotificationHandler(mRemoteControllerProxy, rcHandler);
      }
    } else {
      // A fresh start always gets a new handler, replacing the one made in the constructor.
      notificationHandler = new NotificationHandler(mRemoteControllerProxy, rcHandler);
    }
  }
  
  private void initListeners(){
    // Every id here routes to onClick. Ids missing from the current layout are skipped by the null
    // check below, so a layout may omit buttons.
    int[] barButtonIDs = new int[] {
        R.id.imgBtnKeyboard,
         R.id.imgBtnMouse,
         R.id.imgBtnZoom,
         R.id.imgBtnZoomSlider,	
         R.id.imgBtnSwitchMonitor,
         R.id.imgBtnSettings,
         R.id.imgBtnSpecKeys,
         
         R.id.btnHide,
         R.id.btnPopupMenu,
         
         R.id.btnESC,
         R.id.btnPAUSE,
         R.id.btnF01,
         R.id.btnF02,
         R.id.btnF03,
         R.id.btnF04,
         R.id.btnF05,
         R.id.btnF06,
         R.id.btnF07,
         R.id.btnF08,
         R.id.btnF09,
         R.id.btnF10,
         R.id.btnF11,
         R.id.btnF12,

         R.id.btnINS,
         R.id.btnHOME,
         R.id.btnUP,
         R.id.btnDEL,
         R.id.btnEND,
         R.id.btnPGDOWN,
         R.id.btnPGUP,

         R.id.btnTAB,
         R.id.btnLEFT,
         R.id.btnDOWN,
         R.id.btnRIGHT,
         R.id.btnSCROLL,
         R.id.btnPRINT,
         R.id.btnCAPS,
         
         R.id.btnMiniZoomIn,
         R.id.btnMiniZoomOut
    };
    
    for (int id : barButtonIDs) {
      View btn = mRemoteControllerProxy.findViewById(id);
      if (btn != null) {
        btn.setOnClickListener(this);
      }
    }
    
    // Toggles get both listeners: clicks reach onClick, which has no case for these ids, and state
    // changes reach onCheckedChanged, which sends the modifier presses and releases.
    int[] barToggleButtonIDs = new int [] { R.id.tbtnSpecKeys, R.id.tbtnKeyAlt, R.id.tbtnKeyShift, R.id.tbtnKeyCtrl, R.id.tbtnWin, R.id.tbtnCmd };

    for (int id : barToggleButtonIDs) {
      ToggleButton tbtn = (ToggleButton)mRemoteControllerProxy.findViewById(id);
      if (tbtn != null) {
        tbtn.setOnClickListener(this);
        tbtn.setOnCheckedChangeListener(this);
      }
    }
  }
  
  public void onDestroy(){
      // skipDestroy is set when onCreate bailed out, in which case nothing here was ever
      // initialized.
      if (!skipDestroy) {
      // A destroy caused by a configuration change keeps the session alive. Only a finishing proxy
      // removes the idle notification, exits the screen and frees the controller's resources.
      if(mRemoteControllerProxy.isFinishing()){
        removeSystemNotification(R.layout.notification_idleimminent);
        exitRCScreen();
        controller.freeResources();
      }
      
      // Open dialogs are dismissed on every destroy, whether or not the proxy is finishing.
      DialogFragment dlgfCombo = (DialogFragment)getSupportFragmentManager().findFragmentByTag("dlgComboKeys");
      
      if (dlgfCombo != null) {
        dlgfCombo.dismiss();
      }
      
      DialogFragment dlgfExitRC = (DialogFragment)getSupportFragmentManager().findFragmentByTag("dlgExitRC");
      
      if (dlgfExitRC != null) {
        dlgfExitRC.dismiss();
      }
  
      notificationHandler.invalidateDialogs();
      }
  }

  /**
   * Set between onResume and onPause only; other methods check it for null before use.
   */
  ScreenView mGLView;

  /**
   * ScreenView state saved in onPause and handed to the next ScreenView created in onResume; it is
   * null on the first resume.
   */
  private Parcelable glViewState;

  @Override
  public void onResume() {
    if(FileLogger.LOG_ENABLED) {
      Controller.getPublicLogger().i(" onResume()");
    }
    
    super.onResume();
    
    isPaused = false;
    
    // give the focus back to the input relayer
    messageToUIThread(Constants.TASK_GIVE_FOCUS_TO_RELAYER, null);
    
    // A new ScreenView is built on each resume, since onPause removed the old one; its saved state
    // is restored before it is attached to the frame.
    if(mGLView == null){
        mGLView = new ScreenView(mRemoteControllerProxy);
        
        mGLView.onRestoreInstanceState(glViewState);
        ((ViewGroup)mRemoteControllerProxy.findViewById(R.id.remoteScreenFrame)).addView(mGLView);
    
    }
    
    // The viewport refresh and rendering start run off the UI thread, and only once the remote
    // screen is initialized. The keyboard resume task is scheduled either way; since its id has no
    // entry in the delay table, it arrives after the default 400 ms.
    new Thread(new Runnable(){
      public void run(){
        if(controller.isRemoteScreenInitialized()){
          controller.refreshViewport();
          controller.startRendering();
          if(Controller.getInstance().getClipboardController() != null){
            Controller.getInstance().getClipboardController().sampleClipboard();
          }
        }
        
        sleepInThreadAndSendTaskToUIThread(Constants.TASK_HANDLE_ON_RESUME_BY_KEYBOARD_MANAGER, mRemoteControllerProxy.findViewById(R.id.imgBtnKeyboard));
      }
    }).start();
  }
  
  @Override
  public void onPause(){
    if(FileLogger.FULL_LOG_ENABLED) {
      logger.d(" onPause()");
    }
    super.onPause();
    isPaused = true;
    // The surface is paused first; rendering then stops and the view is detached.
    IScreenSurface surface = controller.getScreenSurface();
    if (surface != null) {
      surface.onPause();
    }
    if(FileLogger.LOG_ENABLED) {
      Controller.getPublicLogger().i(" onPause()");
    }
    
    controller.stopRendering();
    
    if(mGLView != null){
      // The view's state is captured before removal so that onResume can restore it into the
      // replacement view.
      glViewState = mGLView.onSaveInstanceState();
      
        ((ViewGroup)mRemoteControllerProxy.findViewById(R.id.remoteScreenFrame)).removeView(mGLView);
        mGLView = null;
    }

  }
  
  @Override
  public void onSaveInstanceState(Bundle outState) {
    // notificationHandler is stored as a Parcelable; onCreate and onPostCreate read it back under
    // the same key.
    outState.putParcelable(SAVED_NOTIFICATIONHANDLER, notificationHandler);
    outState.putBoolean(SAVED_HINT_MUST_SHOW, show_hint_on_start);
  }
  
  public void onStart() {
    if(FileLogger.FULL_LOG_ENABLED){
      logger.d(" onStart()");
    }
    // Marks the host list as stale each time the screen starts.
    Controller.getInstance().setPreference("IsHostListInvalid", Boolean.TRUE);
    // Posts the hints once and clears the flag at once, so later onStart calls and saved states do
    // not show them again.
    if (show_hint_on_start) {
      messageToUIThread(Constants.TASK_NOTIFICATION, new NotificationHintsData());
      show_hint_on_start = false;
    }
  }
  
  public void refreshZoomSlider(){
    if(mGLView != null && mGLView.renderer != null){
      // Inverse of onProgressChanged. Example: with minScale 0.5 and a scale of 1.25, (1.25 - 0.5)
      // / 1.5 = 0.5, so a 0..100 slider is set to 50.
      float scale = (mGLView.renderer.getScale() - mGLView.renderer.minScale) / (2 - mGLView.renderer.minScale);
      SlideBar slb = (SlideBar)mRemoteControllerProxy.findViewById(R.id.sliderZoom);
      if(slb != null){
        slb.setProgress((int) ((slb.getMax()-slb.getMin()) * scale), false);
      }
    }
  }
  
  
  private void leaveRCScreen()
  {
    if (FileLogger.FULL_LOG_ENABLED) {
      logger.d("leaveRCScreen");
    }
    
    // AlwaysUse is written by the chkboxAlwaysUse case in onCheckedChanged. When it is true, the
    // stored exit mode is applied without asking.
    boolean alwaysUse = ((Boolean)Controller.getInstance().getPreference("AlwaysUse")).booleanValue();
    
    if (alwaysUse) {
      controller.applyExitMode();
    } else {
        FragmentManager fm = getSupportFragmentManager();
        DialogFragment dlgfExitRC = (DialogFragment)fm.findFragmentByTag("dlgExitRC");

        // Reuses a dialog already registered under the tag instead of stacking a second one.
        if (dlgfExitRC == null) { // if dialog not found created
          dlgfExitRC = new DialogFragmentExitRC();
        }

        dlgfExitRC.show(fm, "dlgExitRC");
    }
  }

  public void rcUIFade(int direction)
  {
    // The view cache is refilled when any of these four fields is null; cachedMiniZoomButons is
    // reloaded with them but is not itself checked.
    if(cachedBottomToolbar == null || cachedTopToolbar == null || cachedZoomSlider == null || cachedSpecKeyPanel == null){
      cachedBottomToolbar = (LinearLayout)mRemoteControllerProxy.findViewById(R.id.BottomToolBar);
      cachedTopToolbar = (LinearLayout)mRemoteControllerProxy.findViewById(R.id.topToolBar);
      cachedZoomSlider = (SlideBar)mRemoteControllerProxy.findViewById(R.id.sliderZoom);
      cachedMiniZoomButons = (LinearLayout)mRemoteControllerProxy.findViewById(R.id.miniZoomPanel);
      cachedSpecKeyPanel = (HorizontalScrollView)mRemoteControllerProxy.findViewById(R.id.SpecKeyPanelScrollView);
    }
    
    if(animFadeIn == null || animFadeOut == null){
      // Fading out lowers opacity from full to 0.3 over 500 ms, and fading in reverses it.
      // Fill-after keeps the end alpha once each animation finishes.
      animFadeOut = new AlphaAnimation(1.0f, 0.3f);
      animFadeOut.setDuration(500);
      animFadeOut.setFillAfter(true);
      animFadeOut.setFillEnabled(true);
      animFadeIn = new AlphaAnimation(0.3f, 1.0f);
      animFadeIn.setDuration(500);
      animFadeIn.setFillAfter(true);
      animFadeIn.setFillEnabled(true);
    }
    
    Animation anim = animFadeIn;
    // Any direction other than FADE_OUT fades in.
    if(direction == Constants.FADE_OUT) anim = animFadeOut;
    
    // Only panels that are currently visible are animated; hidden ones are left untouched.
    if(cachedBottomToolbar.getVisibility() == View.VISIBLE) cachedBottomToolbar.startAnimation(anim);
    if(cachedTopToolbar.getVisibility() == View.VISIBLE) cachedTopToolbar.startAnimation(anim);
    if(cachedZoomSlider.getVisibility() == View.VISIBLE) cachedZoomSlider.startAnimation(anim);
    if(cachedMiniZoomButons.getVisibility() == View.VISIBLE) cachedMiniZoomButons.startAnimation(anim);
    if(cachedSpecKeyPanel.getVisibility() == View.VISIBLE) cachedSpecKeyPanel.startAnimation(anim);

  }

  public boolean isSpecKeyboardVisible() {
    boolean ret = false;
    // The special-keys panel counts as visible only when the top toolbar is showing and the
    // panel's toggle is checked.
    if (isTopToolbarVisible()) {
      ret = ((ToggleButton) mRemoteControllerProxy.findViewById(R.id.tbtnSpecKeys)).isChecked();
    }
    return ret;
  }
  
  public boolean isTopToolbarVisible() {
    boolean ret = false;
    try {
      // A missing toolbar view throws a NullPointerException, which is caught and reported as
      // hidden.
      ret = mRemoteControllerProxy.findViewById(R.id.topToolBar).getVisibility() == View.VISIBLE;
    } catch (NullPointerException e) {
      // ignored, the toolbar is treated as hidden
    }
    return ret;
  }

  public void hideTopToolbar() {
    LinearLayout topBarLayout = ((LinearLayout)mRemoteControllerProxy.findViewById(R.id.topToolBar));
    // Clearing the animation first stops any running slide-in before the view is hidden.
    topBarLayout.setAnimation(null);
    topBarLayout .setVisibility(View.GONE);

    HorizontalScrollView specBarLayoutScrollV = ((HorizontalScrollView)mRemoteControllerProxy.findViewById(R.id.SpecKeyPanelScrollView));
    specBarLayoutScrollV.setAnimation(null);
    // The toggles are unchecked next. Because onCheckedChanged is registered on them, each
    // modifier that was checked sends its key release, so no modifier stays held on the host.
    specBarLayoutScrollV.setVisibility(View.GONE);

    ((ToggleButton)mRemoteControllerProxy.findViewById(R.id.tbtnSpecKeys)).setChecked(false);
    ((ToggleButton)mRemoteControllerProxy.findViewById(R.id.tbtnKeyAlt)).setChecked(false);
    ((ToggleButton)mRemoteControllerProxy.findViewById(R.id.tbtnKeyCtrl)).setChecked(false);
    ((ToggleButton)mRemoteControllerProxy.findViewById(R.id.tbtnKeyShift)).setChecked(false);
    ((ToggleButton)mRemoteControllerProxy.findViewById(R.id.tbtnWin)).setChecked(false);
    ((ToggleButton)mRemoteControllerProxy.findViewById(R.id.tbtnCmd)).setChecked(false);

    // Hiding the toolbar returns the zoom control to the slider style; setZoomStyle acts only if a
    // zoom control is showing.
    setZoomStyle(Constants.UI_ZOOM_STYLE_SLIDER);
  }

  public void showTopToolbar(boolean animate) {
    // Requires a live remote-control task to read the host type.
    boolean isMAC = Controller.getInstance().getRemoteControllerTask().isHostMac();

    LinearLayout topBarLayout = ((LinearLayout)mRemoteControllerProxy.findViewById(R.id.topToolBar));
    HorizontalScrollView specBarLayoutScrollV = ((HorizontalScrollView)mRemoteControllerProxy.findViewById(R.id.SpecKeyPanelScrollView));

    ((ToggleButton)mRemoteControllerProxy.findViewById(R.id.tbtnSpecKeys)).setChecked(false);
    ((ToggleButton)mRemoteControllerProxy.findViewById(R.id.tbtnKeyAlt)).setChecked(false);
    ((ToggleButton)mRemoteControllerProxy.findViewById(R.id.tbtnKeyCtrl)).setChecked(false);
    ((ToggleButton)mRemoteControllerProxy.findViewById(R.id.tbtnKeyShift)).setChecked(false);
    ((ToggleButton)mRemoteControllerProxy.findViewById(R.id.tbtnWin)).setChecked(false);
    ((ToggleButton)mRemoteControllerProxy.findViewById(R.id.tbtnCmd)).setChecked(false);

    // Mac hosts show the Cmd toggle, hide the Win toggle and the menu key, and use a weight sum of
    // 6 instead of 7.
    if (isMAC) {
      mRemoteControllerProxy.findViewById(R.id.tbtnWinFrame).setVisibility(View.GONE);
      mRemoteControllerProxy.findViewById(R.id.btnMenuFrame).setVisibility(View.GONE);
      mRemoteControllerProxy.findViewById(R.id.tbtnCmdFrame).setVisibility(View.VISIBLE);
      topBarLayout.setWeightSum(6);
    } else {
      mRemoteControllerProxy.findViewById(R.id.tbtnWinFrame).setVisibility(View.VISIBLE);
      mRemoteControllerProxy.findViewById(R.id.btnMenuFrame).setVisibility(View.VISIBLE);
      mRemoteControllerProxy.findViewById(R.id.tbtnCmdFrame).setVisibility(View.GONE);
      topBarLayout.setWeightSum(7);
    }

    if(animate){
      int height = topBarLayout.getHeight();
      // Before the first layout pass the height is 0, so the bar is measured to get a height for
      // the slide distance.
      if(height == 0){
        topBarLayout.measure(1280,720);
        height = topBarLayout.getMeasuredHeight();
      }
      // slide in from its own height above
      TranslateAnimation anim = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_SELF, 0.0f, TranslateAnimation.RELATIVE_TO_SELF, 0.0f, 
              TranslateAnimation.ABSOLUTE, -height, TranslateAnimation.RELATIVE_TO_SELF, 0.0f);
      anim.setDuration(TOOLBAR_ANIMATION_TIME);
      
      // Opacity is set to full before the bar is shown, on API levels that support setAlpha.
      setAlpha(topBarLayout, 1.0f);
      topBarLayout.setVisibility(View.VISIBLE);
      topBarLayout.startAnimation(anim);
    } else {
      setAlpha(topBarLayout, 1.0f);
      topBarLayout.setVisibility(View.VISIBLE);
      topBarLayout.setAnimation(null);
    }

    // Showing the toolbar always closes the special-keys panel, in line with unchecking
    // tbtnSpecKeys above.
    specBarLayoutScrollV.setAnimation(null);
    specBarLayoutScrollV.setVisibility(View.GONE);

    // With a hardware keyboard, the zoom control uses the slider; with a soft keyboard, it uses
    // the mini buttons.
    if (AbstractKeyboardManager.isHardKeyboardVisible()) {
      setZoomStyle(Constants.UI_ZOOM_STYLE_SLIDER);
    } else {
      setZoomStyle(Constants.UI_ZOOM_STYLE_BUTTONS);
    }

    // Tells the screen view that the toolbar is up and switches it to its non-pan state.
    if(mGLView != null){
      mGLView.toolbarVisible = true;
      mGLView.setState(ScreenView.STATE_NON_PAN);
    }
  }
  
  @TargetApi(Build.VERSION_CODES.HONEYCOMB)
  private void setAlpha(View v, float alpha){
    // View.setAlpha exists only from Honeycomb on, so older devices skip the call.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
      v.setAlpha(alpha);
    }
  }

  /**
   * Unchecking the toggle runs onCheckedChanged, which closes the panel and posts the keyboard
   * manager's follow-up task.
   */
  public void hideSpecKeyboard() {
    ((ToggleButton)mRemoteControllerProxy.findViewById(R.id.tbtnSpecKeys)).setChecked(false);
  }
    
  public void setZoomStyle(int style) {
    SlideBar sb = (SlideBar)mRemoteControllerProxy.findViewById(R.id.sliderZoom);
    LinearLayout miniZoom = (LinearLayout)mRemoteControllerProxy.findViewById(R.id.miniZoomPanel);
    // Switches between the two zoom controls only when one is already visible; if both are hidden,
    // they stay hidden.
    if (sb.getVisibility() == View.VISIBLE || miniZoom.getVisibility() == View.VISIBLE) {
      if (style == Constants.UI_ZOOM_STYLE_SLIDER) {
        sb.setVisibility(View.VISIBLE);
        miniZoom.setAnimation(null);
        miniZoom.setVisibility(View.GONE);
      } else {
        sb.setAnimation(null);
        sb.setVisibility(View.GONE);
        miniZoom.setVisibility(View.VISIBLE);
      }
    }
  }
  
  @Override
  public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
    try{
      int id = buttonView.getId();
      if (FileLogger.FULL_LOG_ENABLED) {
        logger.d("onCheckedChanged handler. View id:" + id + "; " + buttonView.toString());
      }

      // key action: 1 = key down, 0 = key up
      switch (id) {
        // Persists the AlwaysUse choice that leaveRCScreen reads.
        case R.id.chkboxAlwaysUse : {
          Controller.getInstance().setPreference("AlwaysUse", Boolean.valueOf(isChecked));
          break;
        }
        // Each modifier toggle sends a press when checked and a release when unchecked, so the key
        // stays held on the host in between. The final argument is the same for every modifier.
        case R.id.tbtnKeyShift : {
          if (isChecked) {
            Sender.sendKeyAction(Protocol.INPUT_KEY_PRESS, Protocol.VK_SHIFT, 0, 256);
          } else {
            Sender.sendKeyAction(Protocol.INPUT_KEY_RELEASE, Protocol.VK_SHIFT, 0, 256);
          }
          break;
        }
        case R.id.tbtnKeyCtrl : {
          if (isChecked) {
            Sender.sendKeyAction(Protocol.INPUT_KEY_PRESS, Protocol.VK_CONTROL, 0, 256);
          } else {
            Sender.sendKeyAction(Protocol.INPUT_KEY_RELEASE, Protocol.VK_CONTROL, 0, 256);
          }
          break;
        }
        case R.id.tbtnKeyAlt : {
          if (isChecked) {
            Sender.sendKeyAction(Protocol.INPUT_KEY_PRESS, Protocol.VK_MENU, 0, 256);
          } else {
            Sender.sendKeyAction(Protocol.INPUT_KEY_RELEASE, Protocol.VK_MENU, 0, 256);
          }
          break;
        }
        case R.id.tbtnWin : {
          if (isChecked) {
            Sender.sendKeyAction(Protocol.INPUT_KEY_PRESS, Protocol.VK_LWIN, 0, 256);
          } else {
            Sender.sendKeyAction(Protocol.INPUT_KEY_RELEASE, Protocol.VK_LWIN, 0, 256);
          }
          break;
        }
        // The Cmd toggle sends the same left Windows key code as the Win toggle; showTopToolbar
        // shows only one of the two for a given host type.
        case R.id.tbtnCmd : {
          if (isChecked) {
            Sender.sendKeyAction(Protocol.INPUT_KEY_PRESS, Protocol.VK_LWIN, 0, 256);
          } else {
            Sender.sendKeyAction(Protocol.INPUT_KEY_RELEASE, Protocol.VK_LWIN, 0, 256);
          }
          break;
        }
        case R.id.tbtnSpecKeys: {
          long timeStamp = System.currentTimeMillis();
          // Debounce: a change that arrives less than 250 ms after the last accepted one is
          // reverted and restarts the window. Example: after a change accepted at t=1000, a change
          // at t=1100 is undone and moves the mark to 1100, so the next change must come after
          // t=1350.
          if (timeStamp - specKeybTriggerTimeStamp < 250) {
            specKeybTriggerTimeStamp = timeStamp;
            buttonView.setChecked(isChecked ? false : true);
            break;
          }

          specKeybTriggerTimeStamp = timeStamp;

          HorizontalScrollView specKeyPanelScrollV = (HorizontalScrollView)mRemoteControllerProxy.findViewById(R.id.SpecKeyPanelScrollView);

          // The zoom buttons are selected both when opening and when closing the panel; closing
          // with a hardware keyboard then switches back to the slider.
          setZoomStyle(Constants.UI_ZOOM_STYLE_BUTTONS);
          if(isChecked){
            specKeyPanelScrollV.setVisibility(View.VISIBLE);
            // The keyboard manager's follow-up runs as a posted task, after this listener returns.
            messageToUIThread(Constants.TASK_HANDLE_MISC_INCHECK_BY_KEYBOARD_MANAGER, null);
          } else {
            specKeyPanelScrollV.setAnimation(null);
            messageToUIThread(Constants.TASK_HANDLE_MISC_OUTCHECK_BY_KEYBOARD_MANAGER, null);
            if (AbstractKeyboardManager.isHardKeyboardVisible()) {
              setZoomStyle(Constants.UI_ZOOM_STYLE_SLIDER);
            }
          }
        }
        default:break;
      }
    }catch(Exception e){
      GuardianInterface.handleException(e);
    }
  }
  
  public void handleBack() {
    boolean leaveRC = false;
    boolean hideTopToolbar = false;
    boolean hideSpecKeyboard = false;
    try {
      // Back-key rules: with the toolbar hidden, Back leaves the session. With the toolbar shown
      // and no hardware keyboard, it hides the soft keyboard and the toolbar. With a hardware
      // keyboard, it closes the special-keys panel if that is open, and otherwise leaves.
      if (isTopToolbarVisible()) {
        if (AbstractKeyboardManager.isHardKeyboardVisible()) {
          if (isSpecKeyboardVisible()) {
            hideSpecKeyboard = true;
          } else {
            leaveRC = true;
          }
        } else {
          hideTopToolbar = true;
        }
      } else {
        leaveRC = true;
      }

      if(hideSpecKeyboard){
        hideSpecKeyboard();
      }

      if(leaveRC){
        leaveRCScreen();
      }
      
      if (hideTopToolbar) {
        // The soft keyboard is hidden from the relayer before the toolbar goes away.
        controller.keyboardManager.hideSoftKeyboard(getKeyHandler().inputConnectionRelayer);
        hideTopToolbar();
      }
    } catch (Exception e) {
      if (FileLogger.FULL_LOG_ENABLED) {
        logger.e("ERROR - " + e.toString());
      }
      GuardianInterface.handleException(e);
    }
  }
  
  public RemoteScreenKeyHandler getKeyHandler() {
    return keyHandler;
  }

  /**
   * Touch and key events from the proxy are handed straight to keyHandler, which initRCScreen
   * creates.
   */
  public void dispatchTouchEvent(MotionEvent ev) {
    // let the keyHandler dispatch the touch event
    keyHandler.dispatchTouchEvent(ev);
  }

  public boolean dispatchKeyEvent(KeyEvent event) {
    return keyHandler.dispatchKeyEvent(event);
  }

  public void onTouchEvent(MotionEvent event) {
    keyHandler.onTouchEvent(event);
  }
  
  public void finishProxy(int resultCode) {
    // The result code is set before finishing, so the activity that started the proxy receives it.
    mRemoteControllerProxy.setResult(resultCode);
    finishProxy();
  }
  
  public void finishProxy() {
    mRemoteControllerProxy.finish();
  }
  
  public boolean isInForeground() {
    return !isPaused;
  }

  public boolean isZoomIn() {
    return isZoomIn;
  }

  public void setZoomIn(boolean isZoomIn) {
    this.isZoomIn = isZoomIn;
  }

  public void removeSystemNotification(int notificationID) {
    // The given id is a layout resource id used as the notification id, as onDestroy does with
    // notification_idleimminent.
    NotificationManager notifManager = (NotificationManager)mRemoteControllerProxy.getSystemService(Context.NOTIFICATION_SERVICE);
    if (notifManager != null) {
      notifManager.cancel(notificationID);
    }
  }
  
  public void onConfigurationChanged(Configuration configuration) {
    // The notification dialogs, then the screen view if present, then the keyboard manager react
    // to the change; mGLView may be null here and is passed as is.
    notificationHandler.onConfigurationChanged();
    
    if (mGLView != null) {
      mGLView.onConfigurationChanged();
    }
    
    controller.getKeyboardManager().onConfigurationChange(mRemoteControllerProxy, configuration, mGLView);
  }
  
  /**
   * Shows the monitor switch button only when the remote host
   * has more than one monitor, otherwise hides it.
   */
  public void updateMonitorVisibilityOnToolbar() {
    String [] monitorList = controller.getRemoteScreen().getMonitorList();
    
    View layoutSwitchMonitor = null;
    
    View bottomToolbar = mRemoteControllerProxy.findViewById(R.id.BottomToolBar);
    if (bottomToolbar != null) {
      // The monitor-switch layout is looked up inside the bottom toolbar; if either view is
      // missing, nothing changes.
      layoutSwitchMonitor = bottomToolbar.findViewById(R.id.layoutSwitchMonitor);
    }
    
    // The switch button shows only for two or more monitors: a list of length 2 makes it visible,
    // while null, an empty list or a single entry hides it.
    int visibility = (monitorList != null && monitorList.length > 1)? View.VISIBLE: View.GONE;
    
    if (layoutSwitchMonitor != null) {
      layoutSwitchMonitor.setVisibility(visibility);
    }

  }

  public void onLowMemory() {
    // Only logs the warning; no memory is released here.
    if (FileLogger.FULL_LOG_ENABLED) {
      logger.w("WARNING ! System is running low on memory !");
    }
  }
  
}
