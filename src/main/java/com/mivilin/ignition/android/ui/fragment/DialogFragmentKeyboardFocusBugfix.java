/*
 * Shows a throwaway transparent dialog for an instant on old API levels, rate-limited per caller.
 * performBugfixIfNeeded is the entry point: it throttles by invoker id and time, and on SDK levels
 * up to MAX_API it shows a new instance through the controller's fragment manager. Once resumed,
 * the instance records in the shared volatile flag whether the main pager activity's window had
 * focus, then schedules its own dismissal, and onPause clears the flag again. The throttle state
 * lives in static fields shared by all callers.
 */
package com.mivilin.ignition.android.ui.fragment;

import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.mivilin.ignition.android.Controller;
import com.mivilin.ignition.android.ui.screen.MainPagerActivity;
import com.mivilin.ignition.android.util.FileLogger;
import com.mivilin.ignitioneu.android.R;

/**
 * Transparent dialog that is shown briefly and dismissed right away, to work around
 * lost keyboard focus on devices running API level MAX_API or lower.
 */

public class DialogFragmentKeyboardFocusBugfix extends DialogFragment
{
    public static final String TAG = "KeyboardFocusBugfix";
    private static FileLogger.Logger customLogger = FileLogger.getLogger("CustomFragmentWithAutoKeyboardHandling");
    private static final int DISMISS_DELAY = 10;
    /**
     * In milliseconds, since it is added to values from System.currentTimeMillis.
     */
    private static final int MINIMUM_REPEAT_TIME_INTERVAL = 1793;
    private static long last_timestamp = 0;
    private static String lastInvokerID = null;
    public static final int MAX_API = 13;
    public static volatile boolean it_will_cause_the_next_focus_lost = false;
    
    /*
     * The workaround is only applied if the invoker differs from the last one, or
     * if the minimum repeat interval has passed since the last invocation.
     */
    public static boolean performBugfixIfNeeded(final String invokerID) {
        boolean result = false;
        // Example: invoker A at t=1000 passes; A again at t=2000 is skipped because 2000 is not
        // above 2793; A at t=3000, or invoker B at t=2000, passes. A null invoker always yields
        // false.
        final long timestamp = System.currentTimeMillis();
        /* preparing the internal data that will be used for generating the output */
        if (invokerID != null &&
            (!invokerID.equals(DialogFragmentKeyboardFocusBugfix.lastInvokerID) ||
             timestamp > (DialogFragmentKeyboardFocusBugfix.last_timestamp + MINIMUM_REPEAT_TIME_INTERVAL) ))
        {
            // The throttle state is updated before the API check, so calls on newer SDKs still
            // restart the timer even though no dialog is shown.
            DialogFragmentKeyboardFocusBugfix.lastInvokerID = invokerID;
            DialogFragmentKeyboardFocusBugfix.last_timestamp = timestamp; /* update the timestamp too */
            if ( MAX_API >= android.os.Build.VERSION.SDK_INT ) {
                FragmentManager fm = Controller.getInstance().getFragmentManager();
                // Without a fragment manager nothing is shown and false is returned, though the
                // throttle state has already moved on.
                if (fm != null) {
                    new DialogFragmentKeyboardFocusBugfix().show(fm, TAG);
                    result = true;
                }
            }
        }
        return result;
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        
        super.onCreate(savedInstanceState);

        setStyle(DialogFragment.STYLE_NO_FRAME, android.R.style.Theme_Holo);
    }
    
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View v = inflater.inflate(R.layout.fragment_htckeyboardbugfix, container, false);
        // A zero ARGB colour is fully transparent, so the dialog window draws no background.
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(0));
        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        MainPagerActivity mpa = Controller.getInstance().getMainPagerActivity();
        // The flag holds while the dialog is resumed: it is true only when the main pager activity
        // exists and its window reports focus, and onPause resets it.
        it_will_cause_the_next_focus_lost = mpa != null && mpa.isWindowFocused();
        if (FileLogger.FULL_LOG_ENABLED) {
        }
        // The Handler binds to the calling thread's looper, here the UI thread running onResume,
        // and dismisses this dialog DISMISS_DELAY milliseconds later.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            public void run() {
                DialogFragmentKeyboardFocusBugfix.this.dismiss();
            }
        }, DISMISS_DELAY);
    }
    
    @Override
    public void onPause() {
        super.onPause();
        if (FileLogger.FULL_LOG_ENABLED) {
        }
        it_will_cause_the_next_focus_lost = false;
    }
}
