/*
 * Wraps a FirstTimeUserFlowActivity, a plain object built with this activity, and relays
 * lifecycle, key, trackball, menu and dialog callbacks to it. Most relays catch exceptions and
 * route them to GuardianInterface.handleException, returning false or null in that case.
 */
package com.mivilin.ignitioneu.android;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.MotionEvent;

import com.mivilin.ignition.android.guardian.GuardianInterface;
import com.mivilin.ignition.android.ui.screen.FirstTimeUserFlowActivity;
import com.mivilin.ignition.android.util.FileLogger;

public class FirstTimeUserFlowProxy extends FragmentActivity {
    private static FileLogger.Logger logger = FileLogger.getLogger("FirstTimeUserFlowProxy");
    /**
     * Built during field initialisation, before onCreate runs, so the constructor receives an
     * activity that has not been created yet.
     */
    private FirstTimeUserFlowActivity realScreen = new FirstTimeUserFlowActivity(this);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);
            realScreen.onCreate(savedInstanceState);
        } catch(Exception e) {
            GuardianInterface.handleException(e);
        }
    }

    @Override
    public void onStart() {
        // Unlike the other relays, this one has no try block, so an exception from the screen
        // propagates to the framework.
        super.onStart();
        realScreen.onStart();
    }

    @Override
    public void onDestroy() {
        try {
            // The screen is torn down before the superclass, the reverse of the order used in
            // onSaveInstanceState.
            realScreen.onDestroy();

            super.onDestroy();
        } catch(Exception e) {
            GuardianInterface.handleException(e);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        try {
            super.onSaveInstanceState(outState);
            realScreen.onSaveInstanceState(outState);
        } catch(Exception e) {
            GuardianInterface.handleException(e);
        }
    }

    @Override
    public boolean dispatchTrackballEvent(MotionEvent event) {
        boolean r = false;
        try {
            // There is no fallback to the superclass here: if the screen returns false, the event
            // is reported as unhandled.
            r = realScreen.dispatchTrackballEvent(event);
        } catch(Exception e) {
            GuardianInterface.handleException(e);
        }
        return r;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        boolean r = false;
        try {
            // Key events go to the screen first and reach the framework only when the screen
            // returns false.
            r = realScreen.dispatchKeyEvent(event);
            if(!r) {
                r = super.dispatchKeyEvent(event);
            }
        } catch(Exception e) {
            GuardianInterface.handleException(e);
        }
        return r;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean r = false;
        try {
            r = realScreen.onOptionsItemSelected(item);
            if(!r) {
                r = super.onOptionsItemSelected(item);
            }
        } catch(Exception e) {
            GuardianInterface.handleException(e);
        }
        return r;
    }

    @Override
    public Dialog onCreateDialog(int dialog_id) {
        Dialog r = null;
        try {
            // Returns null if the screen throws.
            r = realScreen.onCreateDialog(dialog_id);
        }catch (Exception e) {
            GuardianInterface.handleException(e);
        }
        return r;
    }

}
