/*
 * Fragment base class that turns lifecycle, pager focus and orientation events into soft keyboard
 * open or close requests, chosen by a per-fragment rule, and hands them to one process-wide
 * KeyboardSwitcher. The switcher queues requests, keeps only the newest, and runs it later on a
 * Timer thread through SwitcherTask. SwitcherTask first tries showSoftInput or
 * hideSoftInputFromWindow with a ResultReceiver, and otherwise falls back to toggleSoftInput and
 * waits for a layout change. The global layout listener reports how much the fragment view shrank,
 * which updates the switcher's guessed keyboard state and can re-queue a request the layout
 * contradicts. setupKeyboardHandling must run before onStart for the listener to be attached
 * there; onStop detaches it.
 */
package com.mivilin.ignition.android.ui.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.view.Display;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.mivilin.ignition.android.Controller;
import com.mivilin.ignition.android.ui.screen.MainPagerActivity;
import com.mivilin.ignition.android.util.FileLogger;

import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

/**
 * Base class for fragments with automatic soft keyboard handling that responds
 * to fragment focus changes, orientation changes, resumes and pauses.
 *
 * Usage:
 *      1. Inherit from this class.
 *      2. Call setupKeyboardHandling() after inflating your view.
 *      3. Do not use InputMethodManager in your derived fragment class:
 *         it interferes with the keyboard switching done here.
 *
 */
public abstract class CustomFragmentWithAutoKeyboardHandling extends CustomFragmentForPager {
    public static final boolean DEBUG = false;

    /**
     * Rule values for setupKeyboardHandling: 0 reacts to nothing; 1 runs only the first-time focus
     * bugfix on resume; 2 opens on resume and closes on pause; 3 opens on focus received or on an
     * orientation change while focused, and closes on focus lost; 4 closes on resume; 5 closes on
     * focus received.
     */
    public static final int KEYBOARD_RULE_DO_NOTHING = 0;
    public static final int KEYBOARD_RULE_JUST_FRAGMENT_FOCUS_BUGFIX = 1;
    public static final int KEYBOARD_RULE_AUTO_OPEN_AND_CLOSE_ON_RESUME_PAUSE = 2;
    public static final int KEYBOARD_RULE_AUTO_OPEN_AND_CLOSE_ON_FOCUS_CHANGE_AND_ORIENTATION_CHANGE = 3;
    public static final int KEYBOARD_RULE_FORCE_CLOSE_ON_RESUME = 4;
    public static final int KEYBOARD_RULE_FORCE_CLOSE_ON_FOCUS_RECEIVED = 5;
    /**
     * Passing this to setupKeyboardHandling leaves the current rule unchanged and only replaces
     * the root view and listener.
     */
    public static final int KEYBOARD_RULE_KEEP_LAST = -1;

    public static final int DEFAULT_KEYBOARD_RULE = KEYBOARD_RULE_JUST_FRAGMENT_FOCUS_BUGFIX;

    /**
     * Timing in milliseconds: an open is held back until 199 ms after the latest queued request,
     * and a busy task chain re-runs every 99 ms.
     */
    private static final long MIN_TIME_BEFORE_OPENING_FROM_LAST_TODO_RECORD = 199;
    private static final long TODO_RESCHEDULING_INTERVAL = 99;
    /**
     * A first run waits 199 - 75 = 124 ms for a close and 199 + 50 = 249 ms for anything else.
     */
    private static final long TODO_FIRST_SCHEDULING_DELAY_CLOSE = MIN_TIME_BEFORE_OPENING_FROM_LAST_TODO_RECORD - 75;
    private static final long TODO_FIRST_SCHEDULING_DELAY_OTHERS = MIN_TIME_BEFORE_OPENING_FROM_LAST_TODO_RECORD + 50;
    /**
     * 249 * 2 + 141 = 639 ms, after which waiting for a layout change gives up and the state is
     * guessed from the last height difference.
     */
    private static final long MAX_WAITING_TIME_FOR_LAYOUT = TODO_FIRST_SCHEDULING_DELAY_OTHERS * 2 + 141;
    private static final long MAX_WAITING_TIME_FOR_RESULT = 2499;
    private static final long MAX_RESTORE_TIME_AFTER_LATEST_TODO_PERFORMED = 499;
    /**
     * Threshold of 200 px is scaled by 518400 / (width * height); on a 1080 x 1920 display that is
     * 200 * 518400 / 2073600 = 50 px.
     */
    private static final long MIN_HEIGHT_DIFFERENCE_BASE_TO_SAY_KEYBOARD_IS_OPEN = 200;
    private static final long MIN_HEIGHT_DIFFERENCE_BASE_DESIGNED_FOR_SCREEN = 518400;
    /**
     * At most 3 recorded switches may sit in a 2.8 s window before a close engages the limiter in
     * getNextTodo.
     */
    private static final long STATISTICAL_SWITCHING_LIMITER_CHECKED_INTERVAL = 2800; // ~2.8 sec
    private static final long STATISTICAL_SWITCHING_LIMITER_MAX_COUNT_OF_SWITCHES_IN_INTERVAL = 3; // 3 times for maximum in 2.8 sec

    private static FileLogger.Logger customLogger = FileLogger.getLogger("CustomFragmentWithAutoKeyboardHandling");

    /**
     * Stays at 0, so no hook reacts, until setupKeyboardHandling sets it.
     */
    private int rule = KEYBOARD_RULE_DO_NOTHING;
    View rootView = null;
    ViewTreeObserver.OnGlobalLayoutListener layoutListener = null;
    /**
     * Tracks registration so setupKeyboardHandling knows whether to register the listener that
     * replaces the old one.
     */
    boolean layoutListenerAttached = false;
    /**
     * True initially and after each pause; the first open after resume clears it, so the dialog
     * focus bugfix runs at most once per resume.
     */
    boolean first_time_keyboard_opening_after_last_resume = true;
    /**
     * Starts at -1, so the first configuration change always counts as an orientation change.
     */
    int last_orientation = -1;

    /**
     * Does nothing until setupKeyboardHandling has supplied both the view and the listener.
     */
    private void addLayoutListener() {
        if (rootView != null) {
            if (layoutListener != null) {
                rootView.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
                layoutListenerAttached = true;
            }
        }
    }

    /**
     * Returns whether the listener had been attached, so the caller can attach its replacement in
     * the same state.
     */
    private boolean removeLayoutListener() {
        boolean result = false;
        if (rootView != null) {
            if (layoutListener != null) {
                rootView.getViewTreeObserver().removeGlobalOnLayoutListener(layoutListener);
                result = layoutListenerAttached;
                layoutListenerAttached = false;
            }
        }
        return result;
    }

    public void setupKeyboardHandling(View _rootView) {
        setupKeyboardHandling(_rootView, DEFAULT_KEYBOARD_RULE);
    }

    /**
     * A null root view only updates the rule. The old listener is removed before its reference is
     * overwritten; otherwise it would stay registered and unreachable. The new one is attached
     * right away only when the old one was, e.g. when this is called after onStart.
     */
    public void setupKeyboardHandling(View _rootView, int _new_rule) {
        if (_new_rule != KEYBOARD_RULE_KEEP_LAST) {
            rule = _new_rule;
        }

        if (_rootView != null) {
            rootView = _rootView;
            boolean readd = removeLayoutListener();

            layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
                Display display = null;

                @Override
                public void onGlobalLayout() {
                    // Height of the whole view hierarchy minus this fragment's root view; it grows
                    // when a keyboard shrinks the fragment's view.
                    long height_diff = rootView.getRootView().getHeight() - rootView.getHeight();

                    // Display is looked up once at the first layout and cached in the listener.
                    if (display == null) {
                        display = getActivity().getWindowManager().getDefaultDisplay();
                    }
                    KeyboardSwitcher.getInstance().conditionalRecordStateByLayout(height_diff, display.getWidth(), display.getHeight(), isFocused(), toString());
                }
            };

            if (readd) addLayoutListener();
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // Attaches the listener only if setupKeyboardHandling already ran; each onStart pairs with
        // the removal in onStop.
        addLayoutListener();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Rules 1 and 2 both go through forceOpenKeyboard; for rule 1 that method queues nothing
        // and only runs the bugfix on the first call after a pause.
        switch (rule) {
            case KEYBOARD_RULE_AUTO_OPEN_AND_CLOSE_ON_RESUME_PAUSE:
            case KEYBOARD_RULE_JUST_FRAGMENT_FOCUS_BUGFIX:
                forceOpenKeyboard(first_time_keyboard_opening_after_last_resume);
                first_time_keyboard_opening_after_last_resume = false;
                break;
            case KEYBOARD_RULE_FORCE_CLOSE_ON_RESUME:
                forceCloseKeyboard();
                break;
        }
    }

    @Override
    public boolean onFocusReceived(String source) {
        boolean result = super.onFocusReceived(source);
        // Opening needs super's true result, but a forced close under rule 5 happens whatever
        // super returns.
        if (result && rule == KEYBOARD_RULE_AUTO_OPEN_AND_CLOSE_ON_FOCUS_CHANGE_AND_ORIENTATION_CHANGE) {
            forceOpenKeyboard(first_time_keyboard_opening_after_last_resume);
            first_time_keyboard_opening_after_last_resume = false;
        } else if (rule == KEYBOARD_RULE_FORCE_CLOSE_ON_FOCUS_RECEIVED) {
            forceCloseKeyboard();
        }

        // Orientation at focus time becomes the baseline that onConfigurationChanged compares
        // against.
        last_orientation = getResources().getConfiguration().orientation;
        return result;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        int orientation = newConfig.orientation;

        // Only a real orientation change on a focused fragment reopens the keyboard, and with
        // false so the bugfix does not run again.
        if (orientation != last_orientation) {
            if (isFocused() && rule == KEYBOARD_RULE_AUTO_OPEN_AND_CLOSE_ON_FOCUS_CHANGE_AND_ORIENTATION_CHANGE) {
                forceOpenKeyboard(false);
            }
        }

        last_orientation = orientation;
    }

    @Override
    public boolean onFocusLost(String source) {
        boolean result = super.onFocusLost(source);

        if (rule == KEYBOARD_RULE_AUTO_OPEN_AND_CLOSE_ON_FOCUS_CHANGE_AND_ORIENTATION_CHANGE) {
            forceCloseKeyboard();
        }

        return result;
    }

    @Override
    public void onPause() {
        super.onPause();

        if (rule == KEYBOARD_RULE_AUTO_OPEN_AND_CLOSE_ON_RESUME_PAUSE) {
            forceCloseKeyboard();
        }
        // Reset after every pause whatever the rule, so the next open after resume runs the
        // bugfix.
        first_time_keyboard_opening_after_last_resume = true;
    }

    @Override
    public void onStop() {
        removeLayoutListener();
        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * With a hardware keyboard in use (per Controller) nothing happens. Rule 1 never queues an
     * open; the bugfix helper is called with this fragment's tag only when first_time is true.
     */
    public void forceOpenKeyboard(boolean first_time) {
        if (!Controller.getInstance().isHardwareKeyboardUsed()) {
            if (rule != KEYBOARD_RULE_JUST_FRAGMENT_FOCUS_BUGFIX) {
                KeyboardSwitcher.getInstance().open();
            }
            if (first_time) {
                DialogFragmentKeyboardFocusBugfix.performBugfixIfNeeded(getTag());
            }
        }
    }

    /**
     * Queues a close for the switcher thread unless a hardware keyboard is in use; the keyboard
     * closes later, not during this call.
     */
    public void forceCloseKeyboard() {
        if (!Controller.getInstance().isHardwareKeyboardUsed()) {
            KeyboardSwitcher.getInstance().close();
        }
    }

    private static class KeyboardSwitcher {
        static final String TODO_NOTHING = "n";
        static final String TODO_OPEN = "o";
        static final String TODO_CLOSE = "c";
        static final String TODO_WAIT = "w";

        private static KeyboardSwitcher instance = null;

        int displayWidth;
        int displayHeight;

        /**
         * Written by the timer thread, the layout listener and result callbacks, so it is
         * volatile.
         */
        volatile boolean keyboard_opened_as_we_know = false; // informal guess about the keyboard state
        /**
         * View of the last successful showSoftInput; close falls back to it when the window has no
         * focused view.
         */
        View viewWhenOpened = null;
        Vector<String> openCloseQueue = new Vector<String>();
        boolean waiting_for_result = false;
        long last_waiting_for_result_time = 0;
        boolean waiting_for_layout = false;
        long last_waiting_for_layout_time = 0;
        boolean first_layout_performed = false;
        /**
         * Baseline height difference that later layout reports are compared against.
         */
        long first_or_last_layout_diff = 0;
        /**
         * Cleared when recordTodo schedules a task and set again when that task starts, so
         * recordTodo does not start a second chain while a first run is still pending.
         */
        volatile boolean first_schedule_executed = true;
        long last_todo_recorded = 0;
        volatile String last_todo = TODO_NOTHING;
        volatile long last_todo_performed = 0;
        /**
         * Time of the latest accepted result; SwitcherTask compares it with the time before its
         * call to tell whether the result already came.
         */
        volatile long last_result_received = 0;
        /**
         * Extremes of every height difference seen since this singleton was created; matching one
         * marks the keyboard closed or open.
         */
        long min_diff = Integer.MAX_VALUE;
        long max_diff = Integer.MIN_VALUE;
        Vector<Long> switchStatistics = new Vector<Long>();
        boolean statistical_limitation_reached = false;
        Timer timer = new Timer();

        public static KeyboardSwitcher getInstance() {
            if (instance == null) {
                instance = new KeyboardSwitcher();
            }
            return instance;
        }

        boolean isWaiting() {
            synchronized (this) {
                return isWaitingForResult() || isWaitingForLayout();
            }
        }

        /**
         * The flag expires 2499 ms after it was set, so a result that never arrives cannot block
         * the queue forever.
         */
        boolean isWaitingForResult() {
            synchronized (this) {
                waiting_for_result = waiting_for_result && (last_waiting_for_result_time > (System.currentTimeMillis() - MAX_WAITING_TIME_FOR_RESULT));
                return waiting_for_result;
            }
        }

        void setWaitingForResult(boolean _waiting_for_result) {
            synchronized (this) {
                if (_waiting_for_result) {
                    last_waiting_for_result_time = System.currentTimeMillis();
                }
                waiting_for_result = _waiting_for_result;
            }
        }

        /**
         * The wait expires 639 ms after it began. On expiry the state is guessed from the scaled
         * threshold: with a 50 px threshold, a last difference of 600 px means open and 20 px
         * means closed.
         */
        boolean isWaitingForLayout() {
            synchronized (this) {
                boolean not_too_long = (last_waiting_for_layout_time > System.currentTimeMillis() - MAX_WAITING_TIME_FOR_LAYOUT);
                // When waiting timed out, guess the keyboard state from the last known layout height difference
                if ((!not_too_long) && (waiting_for_layout)) {
                    long min_height_difference_to_say_keyboard_is_open = MIN_HEIGHT_DIFFERENCE_BASE_TO_SAY_KEYBOARD_IS_OPEN * MIN_HEIGHT_DIFFERENCE_BASE_DESIGNED_FOR_SCREEN / (displayWidth * displayHeight);
                    keyboard_opened_as_we_know = (first_or_last_layout_diff > min_height_difference_to_say_keyboard_is_open);
                }
                waiting_for_layout = (waiting_for_layout && not_too_long);
                return waiting_for_layout;
            }
        }

        /**
         * Starting a wait clears first_layout_performed so the next layout report becomes the new
         * baseline instead of being compared with the old one.
         */
        void setWaitingForLayout(boolean _waiting_for_layout) {
            synchronized (this) {
                if (_waiting_for_layout) {
                    last_waiting_for_layout_time = System.currentTimeMillis();
                    first_layout_performed = false;
                }
                waiting_for_layout = _waiting_for_layout;
            }
        }

        /**
         * Results arriving after the wait expired or was cleared are ignored. Any other code still
         * stamps the time and ends the wait but leaves the guess unchanged.
         */
        synchronized void recordResult(int resultCode) {
            if (isWaitingForResult()) {
                last_result_received = System.currentTimeMillis();
                switch (resultCode) {
                    case InputMethodManager.RESULT_SHOWN:
                        keyboard_opened_as_we_know = true;
                        break;
                    case InputMethodManager.RESULT_HIDDEN:
                        keyboard_opened_as_we_know = false;
                        break;
                    case InputMethodManager.RESULT_UNCHANGED_SHOWN:
                        keyboard_opened_as_we_know = true;
                        break;
                    case InputMethodManager.RESULT_UNCHANGED_HIDDEN:
                        keyboard_opened_as_we_know = false;
                        break;
                }
                setWaitingForResult(false);
            }
        }

        /**
         * Display size is stored for the threshold in isWaitingForLayout.
         */
        public synchronized void conditionalRecordStateByLayout(long height_diff, int _displayWidth, int _displayHeight, boolean focused, String source) {
            displayWidth = _displayWidth;
            displayHeight = _displayHeight;
            boolean restore_if_needed = false;
            min_diff = Math.min(min_diff, height_diff);
            max_diff = Math.max(max_diff, height_diff);

            // The first report during a layout wait only sets the baseline; the next one is
            // compared with it.
            if (isWaitingForLayout() && (!first_layout_performed)) {
                first_layout_performed = true;
                first_or_last_layout_diff = height_diff;
            } else {
                // A larger difference than the baseline means the view shrank, so open; a smaller
                // one means closed. Either change ends the layout wait and becomes the new
                // baseline.
                if (height_diff != first_or_last_layout_diff) {
                    keyboard_opened_as_we_know = (height_diff > first_or_last_layout_diff);
                    KeyboardSwitcher.getInstance().setWaitingForLayout(false);
                    first_or_last_layout_diff = height_diff;
                    restore_if_needed = true;
                } else {
                    // An unchanged difference still decides the state when it equals the smallest
                    // (closed) or largest (open) value seen; with a single report both match, and
                    // closed wins.
                    if (height_diff == min_diff) {
                        keyboard_opened_as_we_know = false;
                        KeyboardSwitcher.getInstance().setWaitingForLayout(false);
                        restore_if_needed = true;
                    } else {
                        if (height_diff == max_diff) {
                            keyboard_opened_as_we_know = true;
                            KeyboardSwitcher.getInstance().setWaitingForLayout(false);
                            restore_if_needed = true;
                        }
                    }
                }
                if (restore_if_needed) {
                    // Restore the keyboard state if it was accidentally opened/closed shortly after the latest todo
                    if (openCloseQueue.size() == 0 && ((last_todo.equals(TODO_OPEN) && !keyboard_opened_as_we_know) || (last_todo.equals(TODO_CLOSE) && keyboard_opened_as_we_know))) {
                        long now = System.currentTimeMillis();
                        if ((now - last_todo_performed) < MAX_RESTORE_TIME_AFTER_LATEST_TODO_PERFORMED) {
                            recordTodo(last_todo + "r");
                        }
                    }
                }
            }
        }

        void recordTodo(String todo) {
            synchronized (this) {
                boolean schedule = (openCloseQueue.size() == 0);
                openCloseQueue.add(todo);
                last_todo_recorded = System.currentTimeMillis();

                logTodos();

                if (schedule && !isWaiting() && first_schedule_executed) {
                    first_schedule_executed = false;
                    timer.schedule(new SwitcherTask(), (todo.substring(0, 1).equals(TODO_CLOSE) ? TODO_FIRST_SCHEDULING_DELAY_CLOSE: TODO_FIRST_SCHEDULING_DELAY_OTHERS));
                }
            }
        }

        String getNextTodo() {
            String result = TODO_NOTHING;
            synchronized (this) {
                if (!isWaiting()) {
                    logTodos();
                    if (openCloseQueue.size() > 0) {
                        result = openCloseQueue.lastElement();
                        openCloseQueue.removeAllElements();
                    }

                    // Do not open the keyboard if it is not appropriate to do...
                    if (result.substring(0, 1).equals(TODO_OPEN)) {
                        boolean skip = false;
                        long now = System.currentTimeMillis();

                        // ...since too short time passed...
                        if ((now - last_todo_recorded) < MIN_TIME_BEFORE_OPENING_FROM_LAST_TODO_RECORD) {
                            skip = true;
                        } else {
                            // ...or the window is really not focused.
                            MainPagerActivity mpa = Controller.getInstance().getMainPagerActivity();
                            if (mpa != null && !mpa.isWindowFocused()) {
                                skip = true;
                            }
                        }

                        if (skip) {
                            // Put the todo back into the queue and return with TODO_WAIT.
                            openCloseQueue.insertElementAt(result, 0);
                            result = TODO_WAIT;
                        }
                    }

                    // Do not allow many simultaneous switches within a defined time.
                    if (result == TODO_OPEN || result == TODO_CLOSE) {
                        // Drops timestamps older than 2.8 s before counting.
                        int si = 0;
                        long now = System.currentTimeMillis();
                        while (si < switchStatistics.size()) {
                            Long switchTime = switchStatistics.get(si);
                            if (switchTime < now - STATISTICAL_SWITCHING_LIMITER_CHECKED_INTERVAL) {
                                switchStatistics.remove(si);
                            } else {
                                si++;
                            }
                        }
                        if ((!statistical_limitation_reached) && (result == TODO_CLOSE) && (switchStatistics.size() > STATISTICAL_SWITCHING_LIMITER_MAX_COUNT_OF_SWITCHES_IN_INTERVAL)) {
                            statistical_limitation_reached = true;
                        } else if (statistical_limitation_reached && (switchStatistics.size() == 0)) {
                            statistical_limitation_reached = false;
                        }
                        if (statistical_limitation_reached) {
                            result = TODO_NOTHING;
                        } else {
                            switchStatistics.add(now);
                        }
                    }

                    logTodos();
                } else {
                    result = TODO_WAIT;
                }
                return result;
            }
        }

        void logTodos() {
        }

        boolean hasNextTodo() {
            synchronized (this) {
                return (openCloseQueue.size() > 0);
            }
        }

        public void open() {
            recordTodo(TODO_OPEN);
        }

        public void close() {
            synchronized (this) {
                recordTodo(TODO_CLOSE);
            }
        }

        /**
         * With no Handler, onReceiveResult runs on whichever thread delivers the result, not the
         * main thread; recordResult's lock covers that.
         */
        private class IMMResult extends ResultReceiver {
            public IMMResult() {
                super(null);
            }

            @Override
            public void onReceiveResult(int resultCode, Bundle data) {
                KeyboardSwitcher.getInstance().recordResult(resultCode);
            }
        }

        class SwitcherTask extends TimerTask {
            @Override
            public void run() {
                KeyboardSwitcher.getInstance().first_schedule_executed = true;
                String todo = KeyboardSwitcher.getInstance().getNextTodo();
                if (todo.substring(0, 1).equals(TODO_OPEN)) {
                    Activity activity = Controller.getInstance().getProxy();
                    if (activity != null) {
                        View view = activity.getWindow().getCurrentFocus();
                        // A focused view that is not an EditText is only logged; the open still
                        // tries it.
                        if (!(view instanceof EditText)) {
                            customLogger.e("Nothing or not an EditText focused to open keyboard.");
                        }

                        InputMethodManager mgr = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);

                        // Opening the keyboard by using a cleaner way
                        IMMResult immResult = new IMMResult();
                        boolean ok = false;
                        long before = System.currentTimeMillis();
                        if (view != null) {
                            // The wait starts before the call, so a result delivered during
                            // showSoftInput is accepted by recordResult.
                            KeyboardSwitcher.getInstance().setWaitingForResult(true);
                            ok = mgr.showSoftInput(view, InputMethodManager.SHOW_FORCED, immResult);
                        }

                        if (ok) {
                            // If clean way succeeded...
                            boolean still_wait;
                            synchronized (KeyboardSwitcher.getInstance()) {
                                // If the result arrived during the call, last_result_received is
                                // at least before: before = 1000 and a result at 1003 give
                                // still_wait false.
                                still_wait = (before > last_result_received);
                                KeyboardSwitcher.getInstance().setWaitingForResult(still_wait);
                            }
                            KeyboardSwitcher.getInstance().setWaitingForLayout(false);  // stop waiting for layout in the meantime in order to update informal guess about the state from result or by layout
                            // View must be the same as in case of clean close: need to use 'viewWhenOpened' to succeed clean closing.
                            viewWhenOpened = view;
                            customLogger.d("Clean way succeeded. Waiting for result: " + still_wait);
                            // If still wait, then the result or layout listener will decide, otherwise force setting the informal guess...
                            if (!still_wait) {
                                keyboard_opened_as_we_know = true;
                            }
                        } else {
                            // If clean way failed...
                            KeyboardSwitcher.getInstance().setWaitingForResult(false);
                            viewWhenOpened = null;
                            // ...and keyboard seems to be closed...
                            if (!keyboard_opened_as_we_know) {
                                // ...then try opening by old way and start waiting for layout change
                                mgr.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.SHOW_IMPLICIT);
                                KeyboardSwitcher.getInstance().setWaitingForLayout(true);
                            }
                        }

                        // Recorded for the restore check in conditionalRecordStateByLayout,
                        // whether or not the open succeeded.
                        KeyboardSwitcher.getInstance().last_todo = todo;
                        KeyboardSwitcher.getInstance().last_todo_performed = System.currentTimeMillis();
                    } else {
                        customLogger.e("Activity not found to perform keyboard opening.");
                    }
                } else if (todo.substring(0, 1).equals(TODO_CLOSE)) {
                    Activity activity = Controller.getInstance().getProxy();
                    if (activity != null) {
                        View view = activity.getWindow().getCurrentFocus();
                        // Without a focused view, close falls back to the view a successful open
                        // used.
                        if (view == null) view = viewWhenOpened;

                        boolean ok = false;
                        InputMethodManager mgr = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                        // If view found
                        if (view != null) {

                            // Trying closing keyboard by a cleaner way
                            IMMResult immResult = new IMMResult();
                            long before = System.currentTimeMillis();
                            KeyboardSwitcher.getInstance().setWaitingForResult(true);
                            ok = mgr.hideSoftInputFromWindow(view.getWindowToken(), 0, immResult);
                            if (ok) {
                                // If clean way succeeded...
                                boolean still_wait;
                                synchronized (KeyboardSwitcher.getInstance()) {
                                    still_wait = (before > last_result_received);
                                    KeyboardSwitcher.getInstance().setWaitingForResult(still_wait);
                                }
                                KeyboardSwitcher.getInstance().setWaitingForLayout(false);  // stop waiting for layout in the meantime in order to update informal guess about the state from result or by layout
                                // If still wait, then the result or layout listener will decide, otherwise force setting the informal guess...
                                if (!still_wait) {
                                    keyboard_opened_as_we_know = false;
                                }
                            } else {
                                // Trying closing keyboard via the application window token
                                ok = mgr.hideSoftInputFromWindow(view.getApplicationWindowToken(), 0, immResult);
                                if (ok) {
                                    // If this way succeeded...
                                    boolean still_wait;
                                    synchronized (KeyboardSwitcher.getInstance()) {
                                        still_wait = (before > last_result_received);
                                        KeyboardSwitcher.getInstance().setWaitingForResult(still_wait);
                                    }
                                    KeyboardSwitcher.getInstance().setWaitingForLayout(false);  // stop waiting for layout in the meantime in order to update informal guess about the state from result or by layout
                                    // If still wait, then the result or layout listener will decide, otherwise force setting the informal guess...
                                    if (!still_wait) {
                                        keyboard_opened_as_we_know = false;
                                    }
                                }
                            }
                        } else {
                            customLogger.e("View not found to get the window token!");
                        }
                        
                        // If dirty way should be called...
                        if (!ok) {
                            KeyboardSwitcher.getInstance().setWaitingForResult(false);
                            // ...and seems to be opened...
                            if (keyboard_opened_as_we_know) {
                                // ...then try closing it by old way and start waiting for layout change
                                mgr.toggleSoftInput(0, 0);
                                KeyboardSwitcher.getInstance().setWaitingForLayout(true);
                            }
                        }

                        KeyboardSwitcher.getInstance().last_todo = todo;
                        KeyboardSwitcher.getInstance().last_todo_performed = System.currentTimeMillis();
                    }
                }

                // If still some todos exist or it is needed to wait, then schedule the next run
                if (!(KeyboardSwitcher.getInstance().hasNextTodo() || KeyboardSwitcher.getInstance().isWaiting())) {
                    return;
                } else {
                    timer.schedule(new SwitcherTask(), TODO_RESCHEDULING_INTERVAL);
                }
            }
        }
    }
}
