package com.mivilin.ignition.android.rc.ui.input;

import android.view.KeyEvent;
import android.view.MotionEvent;

import com.mivilin.ignition.android.Controller;

/**
 * This abstract class contains the common code for the dispatch key handlers of the remote screen keys and local screen keys.
 * 
 */
public abstract class KeyHandlerBase {

	protected abstract boolean onKeyUp(int keyCode, KeyEvent event);
	
	/**
	 * Default implementation.
	 * Returns true for search and explorer key presses.
	 */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only SEARCH and EXPLORER presses return true; all other keys return false.
		return (keyCode == KeyEvent.KEYCODE_SEARCH || keyCode == KeyEvent.KEYCODE_EXPLORER);
	}

	public boolean onTrackballEvent(MotionEvent event) {
		// trackball events are not handled
		return false;
	}
	
	/**
	 * Default implementation.
	 * 
	 * Callback for the original dispatch key event interceptor. We intercept key presses
	 * to change the op-sys volume.
	 */
    public boolean dispatchKeyEvent(KeyEvent event){
		// Only ACTION_DOWN is handled, so each down event, including auto-repeats, moves the
		// volume by one step.
		if (event.getAction() == KeyEvent.ACTION_DOWN){
			if (event.getKeyCode() == KeyEvent.KEYCODE_VOLUME_UP){
				Controller.getInstance().getVolumeObserver().changeVolumeBy(1);
			} else if (event.getKeyCode() == KeyEvent.KEYCODE_VOLUME_DOWN){
				Controller.getInstance().getVolumeObserver().changeVolumeBy(-1);
			}
		}
		// Always returns false, including after a volume change.
		return false;
	}

}
