/*
 * Controls which on-screen input is shown in the remote-control screen: the system soft keyboard
 * or a scrollable panel of special keys. It reacts to hardware keyboard changes and resume events.
 * Visibility flags inherited from AbstractKeyboardManager record what should be shown.
 * softKeyboardShouldBeVisibleAfterSpeckeyHide remembers whether the soft keyboard was wanted when
 * the special panel opened, so closing the panel can restore it. Each visible change is followed
 * by controller.doRendering so the remote view is redrawn.
 */
package com.mivilin.ignition.android.rc.ui.input;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.HorizontalScrollView;
import android.widget.ToggleButton;

import com.mivilin.ignition.android.Constants;
import com.mivilin.ignition.android.rc.ui.RemoteScreenController;
import com.mivilin.ignition.android.ui.component.RemoteControlRelayer;
import com.mivilin.ignition.android.util.FileLogger;
import com.mivilin.ignitioneu.android.R;

/**
 * class controlling the hard/soft keyboard and the special keyboard
 * 
 */

public class KeyboardManagerRC extends AbstractKeyboardManager
{
	private static FileLogger.Logger logger = FileLogger.getLogger("KeyboardManagerRC");
	/**
	 * Recorded when the special panel opens and read when it closes. init resets it to false.
	 */
	private boolean softKeyboardShouldBeVisibleAfterSpeckeyHide;
	private RemoteScreenController controller;

	public KeyboardManagerRC(RemoteScreenController controller)
	{
		this.controller = controller;
	}

	@Override
	protected void init()
	{
		setSoftKeyboardIsVisible(false);
		setSoftKeyboardShouldBeVisible(false);
		softKeyboardShouldBeVisibleAfterSpeckeyHide = false;
	}

	private void setSpecialKeyboardVisibility(Activity act, boolean visible)
	{
		// The panel uses GONE rather than INVISIBLE, so it takes no layout space when hidden. The
		// toggle button's checked state is kept in step with the panel.
		int specialkeyboardVisibility = visible ? View.VISIBLE : View.GONE;
		HorizontalScrollView specBarLayoutScrollV = (HorizontalScrollView) act.findViewById(
				R.id.SpecKeyPanelScrollView);

		ToggleButton tbtnSpecKeys = (ToggleButton) act.findViewById(R.id.tbtnSpecKeys);
		tbtnSpecKeys.setChecked(visible);

		specBarLayoutScrollV.setVisibility(specialkeyboardVisibility);

		controller.doRendering();
	}
	
	private void hideSpecialKeyboard(Activity act)
	{
		if (FileLogger.FULL_LOG_ENABLED)
			logger.d("hideSpecialKeyboard");
		setSpecialKeyboardVisibility(act, false);
	}

	private void showSpecialKeyboard(Activity act)
	{
		if (FileLogger.FULL_LOG_ENABLED)
			logger.d("showSpecialKeyboard");
		setSpecialKeyboardVisibility(act, true);
	}
	
	/**
	 * show keyboard with a special view
	 * 
	 * @param act
	 */
	private void showSoftKeyboard(Activity act)
	{
		if (FileLogger.FULL_LOG_ENABLED)
			logger.d("showSoftKeyboard(MainActivity act)");

		// The keyboard button view is used only as a source of context and window token for the
		// View overload.
		View v = act.findViewById(R.id.imgBtnKeyboard);

		showSoftKeyboard(v);
		controller.doRendering();
	}

	@Override
	public void showSoftKeyboard(View v)
	{

		if (FileLogger.FULL_LOG_ENABLED)
			logger.d("showSoftKeyboard(View v)");
		if (v != null)
		{

			// When a hardware keyboard is reported visible, nothing is shown and no flags change;
			// the call only logs.
			if (!hardKeyboardIsVisible)
			{

				InputMethodManager imm = (InputMethodManager) v.getContext().getSystemService(
						Context.INPUT_METHOD_SERVICE);
				RemoteControlRelayer relayer = controller.getInputconnectionRelayer();

				// With a relayer, it is focused and clicked before showSoftInput so the IME
				// attaches to it. Without one, the keyboard is hidden and then toggled through the
				// window token to force it open.
				if (relayer != null)
				{

					relayer.requestFocus();
					relayer.performClick();

					imm.showSoftInput(relayer, 0);

				}
				else
				{
					imm.hideSoftInputFromWindow(v.getWindowToken(), 0, null);
					imm.toggleSoftInputFromWindow(v.getWindowToken(), 0, 0);
				}

				// Both the desired and the actual visibility are set to true, and the controller
				// is told to force the keyboard state.
				softKeyboardShouldBeVisible = true;
				softKeyboardIsVisible = true;
				controller.setSoftKeyboardForceState(true);
				controller.doRendering();
			}
			else if (FileLogger.FULL_LOG_ENABLED)
				logger.w("Hardkeyboard is visible, softKeyboard cannot be shown");
		}
		else if (FileLogger.FULL_LOG_ENABLED)
			logger.w("null param in showSoftKeyboard");
	}

	@Override
	public final void hideSoftKeyboard(View v)
	{
		super.hideSoftKeyboard(v);
		controller.setSoftKeyboardForceState(false);
		controller.doRendering();
	}

	@Override
	public void handleTask(int taskID, Object obj)
	{

		if (obj == null)
		{
			if (FileLogger.FULL_LOG_ENABLED)
				logger.w("handleTask error : object is null, but it must be a valid Activity");
		}
		else
			if (obj instanceof Activity)
			{
				Activity act = (Activity) obj;

				switch (taskID)
				{
					// TASK_HANDLE_MISC_OUTCHECK
					case Constants.TASK_HANDLE_MISC_OUTCHECK_BY_KEYBOARD_MANAGER:
						if (FileLogger.FULL_LOG_ENABLED)
							logger.d("TASK_HANDLE_MISC_OUTCHECK in KBManagerRC");
						hideSpecialKeyboard(act);
						// The soft keyboard is reopened only if it was wanted before the panel
						// opened and the top toolbar is still showing.
						if (softKeyboardShouldBeVisibleAfterSpeckeyHide && controller.isTopToolbarVisible())
							showSoftKeyboard(act);

						break;
					// show the special keyboard
					case Constants.TASK_HANDLE_MISC_INCHECK_BY_KEYBOARD_MANAGER:
						// Read before hideSoftKeyboard runs, so the stored value reflects the
						// state before the panel replaced the soft keyboard.
						softKeyboardShouldBeVisibleAfterSpeckeyHide = isSoftKeyboardShouldBeVisible();
						if(FileLogger.FULL_LOG_ENABLED){
							logger.d("softKeyboardShouldBeVisibleAfterSpeckeyHide : " + softKeyboardShouldBeVisibleAfterSpeckeyHide);
						}
						hideSoftKeyboard(act.findViewById(R.id.imgBtnKeyboard));
						showSpecialKeyboard(act);
						break;
					default:
						if (FileLogger.FULL_LOG_ENABLED)
							logger.e("handleTask has got an unknown task");
				}
			}
			else if (FileLogger.FULL_LOG_ENABLED)
				logger.w("handleTask error : obj parameter is not an instance of MainActivity");
	}

	@Override
	protected void onConfigurationChangeHandling(Activity act, Configuration conf, View v)
	{

		// Checked in order: the soft keyboard is reshown if it is wanted and no hardware keyboard
		// is present. Otherwise an opened hardware keyboard clears both soft flags. Otherwise a
		// closed hardware keyboard hides the keyboard. Rendering always follows.
		if (!isHardKeyboardVisible() && isSoftKeyboardShouldBeVisible())
		{
			if (FileLogger.FULL_LOG_ENABLED)
				logger.w("conf changed - softKeyboard must be shown");
			showSoftKeyboard(v);
		}
		else
			if (isHardKeyboardVisible())
			{
				// hide soft keyboard because hard kb has been opened
				setSoftKeyboardShouldBeVisible(false);
				setSoftKeyboardIsVisible(false);
				controller.showKeyboard(v);
			}
			else
				if (hardKeyboardClosed)
				{
					controller.hideKeyboard(v);
				}
		controller.doRendering();
	}

	@Override
	protected void onResumeHandling(Activity act, Configuration conf, View v)
	{
		if (FileLogger.FULL_LOG_ENABLED)
			logger.d("onResumeHandling");
		// Like the configuration handler, but it has no hard-keyboard-closed branch and no final
		// render.
		if (!isHardKeyboardVisible() && isSoftKeyboardShouldBeVisible())
		{

			showSoftKeyboard(v);
		}
		else
			if (isHardKeyboardVisible())
			{
				controller.showKeyboard(v);
			}
	}

	@Override
	public void onScreenChange(Activity act, View v)
	{

		// A screen change only resets the soft-keyboard flags through init. It neither hides views
		// nor renders.
		init();
	}

	public void hideSoftkeyboardIfNotNeeded()
	{
		// The soft keyboard is hidden when a hardware keyboard is present or it is not wanted.
		// Nothing happens if the controller has no key handler.
		if (AbstractKeyboardManager.isHardKeyboardVisible() || !isSoftKeyboardShouldBeVisible())
		{
			RemoteScreenKeyHandler keyHandler = controller.getKeyHandler();
			if (keyHandler != null)
				hideSoftKeyboard(keyHandler.inputConnectionRelayer);
		}
	}
}
