/*
 * Tracks per-fragment state for a pager: whether the page has focus, whether it is paused, whether
 * it has resumed at least once, and when focus last arrived. A pause of a focused fragment runs
 * onFocusLost before the framework pause, so overrides see the focus loss first.
 */
package com.mivilin.ignition.android.ui.fragment;

import android.support.v4.app.Fragment;

public class CustomFragmentForPager extends Fragment {
    private boolean focused = false;
	private boolean paused = true;
    private boolean inited = false;
    private long last_focus_receive_time = 0l;

	public void onStart() {
		super.onStart();
	}
	
	public void onResume() {
		super.onResume();
        paused = false;
        inited = true;
	}

	public boolean onFocusReceived(String source) {
        last_focus_receive_time = System.currentTimeMillis();
		setFocused(true);
        return true;
	}

    public long getLastFocusReceiveTime() {
        return last_focus_receive_time;
    }

    public boolean onFocusLost(String source) {
        setFocused(false);
        return true;
	}
	
	public void onPause() {
        paused = true;
        // This calls the overridable onFocusLost, so subclasses react to focus loss on every pause
        // while focused.
        if (isFocused()) {
            onFocusLost("CustomFragmentForPager.onPause()");
        }
        super.onPause();
	}

	public void onStop() {
		super.onStop();
	}
	
	public boolean isFocused() {
		return focused;
	}
	
	public void setFocused(boolean value) {
		focused = value;
	}

    public boolean isPaused() {
        return paused;
    }

    public boolean isInited() {
        return inited;
    }
}
