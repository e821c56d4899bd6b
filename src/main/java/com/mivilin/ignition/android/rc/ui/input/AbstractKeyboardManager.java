/*
 * Tracks soft and hardware keyboard state for an activity and shows or hides the soft keyboard
 * through InputMethodManager. Callers pass lifecycle events in: onConfigurationChange and onResume
 * first refresh the hardware-keyboard state from a Configuration, then hand over to the subclass's
 * handling hook. That hook can read the edge flags the refresh just set. Soft-keyboard intent and
 * the last requested visibility are kept per instance, while hardware-keyboard visibility is a
 * static field shared by every instance. Subclasses supply init, the two handling hooks and
 * onScreenChange, and may override handleTask, which here only logs.
 */
package com.mivilin.ignition.android.rc.ui.input;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.mivilin.ignition.android.util.FileLogger;

/**
 * controlling keyboard states
 */
public abstract class AbstractKeyboardManager
{
    /**
     * Static logger used by this class's own methods; KeyboardManagerRC declares its own field of
     * the same name, which hides this one inside that subclass.
     */
    protected static FileLogger.Logger logger = FileLogger.getLogger("AbstractKeyboardManager");
    
    /**
     * Last visibility this manager requested: set by a successful show, cleared by a hide or by a
     * user dismissal.
     */
    protected boolean softKeyboardIsVisible;
    /**
     * Whether the soft keyboard is wanted; subclasses read it after a configuration change or a
     * resume to decide whether to show it again.
     */
    protected boolean softKeyboardShouldBeVisible;

    /**
     * Static, so every manager instance shares one view of the hardware keyboard, and
     * isHardKeyboardVisible can read it without an instance.
     */
    protected static boolean hardKeyboardIsVisible;

    /**
     * Edge flags that updateHardKeyboardState resets on each call and sets only on a transition,
     * so they describe the latest change only until the next update.
     */
    protected boolean hardKeyboardOpened;
    protected boolean hardKeyboardClosed;

    public synchronized boolean isSoftKeyboardShouldBeVisible()
    {
	return softKeyboardShouldBeVisible;
    }
    
    protected synchronized void setSoftKeyboardShouldBeVisible(boolean b)
    {
	softKeyboardShouldBeVisible=b;
    }
    
    protected synchronized boolean isSoftKeyboardVisible()
    {
	return softKeyboardIsVisible;
    }
    
    protected synchronized void setSoftKeyboardIsVisible(boolean b)
    {
	softKeyboardIsVisible=b;
    }
    
    public void handleTask(int taskID, Object obj)
    {
	if (FileLogger.FULL_LOG_ENABLED)
	    logger.d("handleTask - taskID "+taskID+" is unknown");
    }

    /**
     * init() runs from here, before a subclass constructor body executes, so an init override must
     * not depend on fields that constructor assigns.
     */
    protected AbstractKeyboardManager()
    {
	init();
    }

    /**
     * Example: with the stored state false, a Configuration whose hardKeyboardHidden is
     * HARDKEYBOARDHIDDEN_NO sets the state true and raises hardKeyboardOpened; a second identical
     * call leaves both edge flags false. Any other hardKeyboardHidden value counts as hidden.
     */
    public void updateHardKeyboardState(Configuration conf)
    {
	hardKeyboardClosed = false;
	hardKeyboardOpened = false;
	
	if (conf.hardKeyboardHidden == Configuration.HARDKEYBOARDHIDDEN_NO)
	{
	    if (!hardKeyboardIsVisible)
	    {
		hardKeyboardIsVisible = true;
		hardKeyboardOpened = true;
	    }
	}
	else
	{
	    if (hardKeyboardIsVisible)
	    {
		hardKeyboardIsVisible = false;
		hardKeyboardClosed = true;
	    }
	}

	if (hardKeyboardClosed && FileLogger.FULL_LOG_ENABLED)
	    logger.d("hardkeyboard has been closed");
	if (hardKeyboardOpened && FileLogger.FULL_LOG_ENABLED)
	    logger.d("hardkeyboard has been opened");
    }
    
    /**
     * must be called when a configuration change occurs
     * @param conf
     */
    public void onConfigurationChange(Activity act, Configuration conf, View v)
    {
	if (conf == null || v == null)
	{
	    if (FileLogger.FULL_LOG_ENABLED)
		logger.w("onConfigurationChange: null parameter");
	}
	// The state refresh comes first because the subclass hook reads isHardKeyboardVisible and the
	// hardKeyboardClosed edge flag.
	updateHardKeyboardState(conf);
	onConfigurationChangeHandling(act, conf, v);
    }

    protected abstract void onConfigurationChangeHandling(Activity act, Configuration conf, View v);

    /**
     * it can be used to initialise keyboard states
     */
    protected abstract void init();
    
    public abstract void onScreenChange(Activity act, View v);

    /**
     * when resuming the activity
     */
    public final void onResume(View v, Activity act)
    {
	// onResume is final, so subclasses customise resume only through onResumeHandling.
	if (FileLogger.FULL_LOG_ENABLED)
	    logger.d("onResume");
	if (act != null && v != null)
	{
	    // The configuration comes from the activity's resources; when act or v is null, neither
	    // the refresh nor the hook runs.
	    Configuration conf = act.getResources().getConfiguration();
	    updateHardKeyboardState(conf);
	    onResumeHandling(act, conf, v);
	} else
	{
	    if (FileLogger.FULL_LOG_ENABLED)
		logger.w("onResume: null parameter");
	}
    }
    
    protected abstract void onResumeHandling(Activity act, Configuration conf, View v);

    public void showSoftKeyboard(View v)
    {
        if (FileLogger.FULL_LOG_ENABLED)
            logger.d("showSoftKeyboard(View v)");
        if (v != null)
        {
            // While a hardware keyboard is visible nothing is shown and neither soft-keyboard flag
            // changes.
            if (!hardKeyboardIsVisible)
            {
                if (v instanceof EditText)
                {
                    // For an EditText the view itself is focused and clicked, then receives the
                    // input method request.
                    v.requestFocus();
                    v.performClick();
                    InputMethodManager imm = (InputMethodManager) v.getContext().getSystemService(
                            Context.INPUT_METHOD_SERVICE);
                    imm.showSoftInput(v, 0);
                }
                else
                {
                    InputMethodManager imm = (InputMethodManager) v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    // For a non-editable view, hiding first makes the following toggle open the
                    // keyboard rather than close one already showing.
                    imm.hideSoftInputFromWindow(v.getWindowToken(),0,null);
                    imm.toggleSoftInputFromWindow(v.getWindowToken(), 0, 0);
                }
                softKeyboardShouldBeVisible = true;
                softKeyboardIsVisible = true;
            }
            else
            {
                if (FileLogger.FULL_LOG_ENABLED)
                    logger.w("Hardkeyboard is visible, softKeyboard cannot be shown");
            }
        }
        else if (FileLogger.FULL_LOG_ENABLED)
            logger.w("null param in showSoftKeyboard");

    }
    
    public void hideSoftKeyboard(View v)
    {
	if (v != null)
	{
	    InputMethodManager imm = (InputMethodManager) v.getContext().getSystemService(
	            Context.INPUT_METHOD_SERVICE);
	    // Both flags are cleared even if no keyboard was showing, so a later configuration change
	    // or resume will not restore it.
	    imm.hideSoftInputFromWindow(v.getWindowToken(), 0, null);
	    softKeyboardShouldBeVisible = false;
	    softKeyboardIsVisible = false;
	}
	else if (FileLogger.FULL_LOG_ENABLED)
	    logger.w("null param in hideSoftKeyboard");
    }

    /**
     * when user hides the soft keyboard intentionally
     */
    public final boolean softKeyboardHiddenByUser()
    {
	boolean hiddenByUser = false;
	if (FileLogger.FULL_LOG_ENABLED)
	    logger.d("softKeyboardHiddenByUser");
	// Reports true only when the keyboard was expected to be visible; a second call in a row
	// returns false because the first cleared the flag.
	if (softKeyboardShouldBeVisible)
	{
	    softKeyboardShouldBeVisible = false;
	    softKeyboardIsVisible = false;
	    hiddenByUser = true;
	}
	return hiddenByUser;
    }
    
    /**
     * Static because the state it reads is static.
     */
    public final static boolean isHardKeyboardVisible()
    {
	return hardKeyboardIsVisible;
    }
}
