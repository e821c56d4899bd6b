/*
 * A list that keeps selection off group rows, saves and restores its scroll position along with a
 * fling velocity, and blocks input while a key or touch is held. The selection listener expects a
 * HostAdapterTemp adapter and detects group rows by the layoutHLGroup id. It moves any selection
 * that lands on one to a neighbouring row and keeps the row on screen. onKeyDown, onKeyPreIme,
 * onKeyUp, the touch and trackball handlers and onWindowFocusChanged all share uiKeyEventsDisabled
 * and keyCodeHeld. onRestoreInstanceState expects the Bundle that onSaveInstanceState builds.
 */
package com.mivilin.ignition.android.ui.component;

import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ExpandableListView;
import android.widget.Scroller;

import com.mivilin.ignition.android.Controller;
import com.mivilin.ignition.android.ui.adapter.HostAdapterTemp;
import com.mivilin.ignition.android.util.FileLogger;
import com.mivilin.ignitioneu.android.R;

import java.lang.reflect.Method;

public class ExpandableListViewCustom extends ExpandableListView {
	/**
	 * True while a key is held, or while a touch is down outside tablet layout; while true, key,
	 * trackball and intercepted touch events are consumed without reaching the superclass.
	 */
	private boolean uiKeyEventsDisabled = false;
	/**
	 * Key code whose press set the flag, or 0 for none.
	 */
	private int keyCodeHeld = 0;
	/**
	 * Keys used in the saved Bundle; they only need to differ from each other.
	 */
	private static final String KEY_SUPERSTATE = "aaa";
	private static final String KEY_SCROLLITEM = "aab";
	private static final String KEY_SCROLLDISTANCE = "aac";
	private static final String KEY_VELOCITY = "aad";

	private static FileLogger.Logger logger = FileLogger.getLogger("ExpandableListViewCustom");

	public ExpandableListViewCustom(Context context) {
		super(context);
		setOnItemSelectedListener(selectionListener);
	}

	public ExpandableListViewCustom(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOnItemSelectedListener(selectionListener);
	}
	
	public ExpandableListViewCustom(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setOnItemSelectedListener(selectionListener);
	}
	
	/**
	 * Ensures that if the user selects a group row, the selection will be moved to a neighbouring row. This makes group selection impossible.
	 */
	private OnItemSelectedListener selectionListener = new OnItemSelectedListener() {
		// Position of the last row selected or stepped to, or -1 for none; onNothingSelected
		// resets it.
		int last_position = -1;
		// Tallest non-group row selected so far, used as an estimate when the target row is not
		// laid out.
		int max_row_height = 0;

		@Override
		public void onItemSelected(AdapterView<?> adapterview, View view, int position, long id) {
			ExpandableListViewCustom listView = (ExpandableListViewCustom)adapterview;
			if(adapterview.getAdapter() == null) return;
			HostAdapterTemp adapter = (HostAdapterTemp)listView.getExpandableListAdapter();
			if(view.getId() == R.id.layoutHLGroup) {
				int step_target = -1;
				// The direction comes from last_position: moving from 3 onto a group at 4 targets
				// 5 if more than 5 rows exist; moving from 5 onto a group at 4 targets 3;
				// otherwise selection returns to last_position.
				if(position > last_position && adapter.getRowCount() > position + 1) {
					step_target = position + 1;
				} else if(position < last_position && position > 0) {
					step_target = position - 1;
				} else if(!adapter.isEmpty() && last_position != -1) {
					step_target = last_position;
				} else {
					// No target is set, so the group row keeps the selection and becomes
					// last_position.
					logger.w("We must accept the focus event on a header. We can't restore the focus anywhere.");
					last_position = position;
				}
				if(step_target != -1) {
					Rect rect = new Rect();
					Point offset = new Point();
					int fading = listView.getVerticalFadingEdgeLength();
					// getChildAt indexes only the visible children, so target 12 with first
					// visible position 10 is child 2.
					int step_target_in_viewgroup = step_target - listView.getFirstVisiblePosition();
					int target_y;
					int target_row_height = 0;
					View targetView = listView.getChildAt(step_target_in_viewgroup);
					
					// if the target view is not on screen, fall back to an estimate from the largest row height and the direction we're going (up or down).
					if(targetView != null) {
						listView.getChildVisibleRect(targetView, rect, offset);
						target_y = offset.y;
						target_row_height = targetView.getHeight();
					} else { 
						if (max_row_height > 0) {
							target_row_height = max_row_height;
						} else {
							View currentView = listView.getSelectedView();
							if(currentView != null) {
								target_row_height = currentView.getHeight();
							}
						}
						// The extreme value is then clamped below, which places the row at the
						// edge in the direction of travel.
						if(step_target > last_position) {
							target_y = Integer.MAX_VALUE; 
						} else {
							target_y = Integer.MIN_VALUE; 
						}
					}
					
					int y;
					// Moving down, the row's top is capped so the whole row sits above the bottom
					// fading edge; height 800, fading 20 and row 60 cap it at 720. Moving up, the
					// top is kept at least at the fading length.
					if(step_target > last_position) {
						y = Math.min(target_y, listView.getHeight() - fading - target_row_height);
					} else {
						y = Math.max(target_y, fading);
					}
					
					listView.setSelectionFromTop(step_target, y);
					// Recorded so the next selection event compares against the row actually
					// selected.
					last_position = step_target;
				}
			} else {
				last_position = position;
				View currentView = listView.getSelectedView();
				if (currentView != null) {
					max_row_height = Math.max(max_row_height, currentView.getHeight());
				}
			}
			
		}

		@Override
		public void onNothingSelected(AdapterView<?> parent) {
			last_position = -1;
		}
		
	};

	/**
	 * Fed by every touch event and read when the state is saved.
	 */
	private VelocityTracker velocityTracker = VelocityTracker.obtain();
	private long lastTouchTime = 0;

	@Override
	public Parcelable onSaveInstanceState() {
		// the scroll position and the current scroll velocity are saved along with the super state
		
		Parcelable superState = super.onSaveInstanceState();
		Bundle state = new Bundle();
		state.putParcelable(KEY_SUPERSTATE, superState);
		int position = getFirstVisiblePosition();
		state.putInt(KEY_SCROLLITEM, position);
		View topItem = getChildAt(0);
		state.putInt(KEY_SCROLLDISTANCE, topItem != null ? topItem.getTop() : 0);
		// The argument 1000 gives the velocity in pixels per second.
		velocityTracker.computeCurrentVelocity(1000); // 1 second = 1000 milliseconds
		state.putFloat(KEY_VELOCITY, ListViewCustom.flingVelocity(getContext(), velocityTracker.getYVelocity(), lastTouchTime));
		
		return state;
	}
	
	@Override
	public void onRestoreInstanceState(Parcelable state) {
		// The cast assumes the Bundle from onSaveInstanceState; the super state is unwrapped from
		// its own key.
		Bundle stateBundle = (Bundle)state;
		super.onRestoreInstanceState(stateBundle.getParcelable(KEY_SUPERSTATE));
		final int scrollItem = stateBundle.getInt(KEY_SCROLLITEM);
		final int scrollDistance = stateBundle.getInt(KEY_SCROLLDISTANCE);
		final float velocity = stateBundle.getFloat(KEY_VELOCITY);
        final Handler handler = new Handler();
        final Scroller scroller = new Scroller(getContext());
        final Runnable smoothScroll = new Runnable() {
			// smoothScrollBy() is called through reflection
			public void run() {
		    	try {
		    		// Flinging from 0 at the saved velocity with unbounded y makes getFinalY the
		    		// fling distance and getDuration its time; both are handed to smoothScrollBy,
		    		// with the distance negated.
		    		scroller.fling(0, 0, 0, (int)velocity, 0, 0, Integer.MIN_VALUE, Integer.MAX_VALUE);
		    		Method smoothScrollBy;
					// Looked up by reflection; if this or the call fails, the error is swallowed
					// and only the restored position remains.
					smoothScrollBy = AbsListView.class.getMethod("smoothScrollBy", int.class, int.class);
					smoothScrollBy.invoke(ExpandableListViewCustom.this, -scroller.getFinalY(), scroller.getDuration());
				} catch (Exception e) {}
			}
		};

		// restore the saved scroll position with a delay, then continue scrolling with the saved velocity
        Runnable exec = new Runnable() {
			public void run() {
				// smoothScroll is posted from here, so it always runs after the selection position
				// has been set.
				setSelectionFromTop(scrollItem, scrollDistance);
		        handler.postDelayed(smoothScroll, 0);
			}
		};
        // Posting defers restoring the position to a later pass of the message queue rather than
        // running it during restoration.
        handler.postDelayed(exec, 0);
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		velocityTracker.addMovement(event);
		lastTouchTime = event.getEventTime();
		boolean ret = super.onTouchEvent(event);
		// Outside tablet layout, ACTION_DOWN blocks key events and is reported as consumed
		// whatever the superclass returned; up, cancel and outside events unblock them.
		if(!Controller.getInstance().isTabletLayoutEnabled()) {
			int action = event.getAction();
			if(action == MotionEvent.ACTION_DOWN) {
				uiKeyEventsDisabled = true;
				// consume the down event
				ret = true;
			} else if(action == MotionEvent.ACTION_CANCEL || action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_OUTSIDE) {
				uiKeyEventsDisabled = false;
				invalidate(); // the touch has ended, return to normal
			}
		}
		return ret;
	}
	
	@Override
	public boolean onKeyPreIme(int keyCode, KeyEvent event) {
		boolean ret = true;
		// Releasing the held key clears the flag before the check below, so that release itself
		// reaches the superclass.
		if(event.getAction() == KeyEvent.ACTION_UP && keyCodeHeld == keyCode) { // releasing the held key enables the key events again
			uiKeyEventsDisabled = false;
			keyCodeHeld = 0;
			invalidate();
		}
		if(!uiKeyEventsDisabled) {
			ret = super.onKeyPreIme(keyCode, event);
		}
		return ret;
	}
	
	@Override
	public boolean onTrackballEvent(MotionEvent event) {
		if(uiKeyEventsDisabled) return true;
		return super.onTrackballEvent(event);
	}
	
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if(!isFocused()) {
			// focus this view when it's touched if it's not focused
			requestFocus();
		}
		// Returning true takes the touch from the children; focus was requested first anyway.
		if(uiKeyEventsDisabled) return true; // ignore any touches while the events are disabled
		return super.onInterceptTouchEvent(ev);
	}
	
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Left and right D-pad keys are reported as handled and never dispatched.
		boolean unsupportedKey = event.getKeyCode() == KeyEvent.KEYCODE_DPAD_LEFT || event.getKeyCode() == KeyEvent.KEYCODE_DPAD_RIGHT;
		return unsupportedKey ? true : super.dispatchKeyEvent(event);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean ret = true;
		if(!uiKeyEventsDisabled) {
			// The first press blocks later key events; while blocked, onKeyDown returns true
			// without calling the superclass.
			if(event.getAction() == KeyEvent.ACTION_DOWN) {
				uiKeyEventsDisabled = true;
				keyCodeHeld = keyCode;
			}
			ret = super.onKeyDown(keyCode, event);
		}
		return ret;
	}
	
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		// Any key release unblocks input, whichever key was held.
		uiKeyEventsDisabled = false;
		keyCodeHeld = 0;
		return super.onKeyUp(keyCode, event);
	}
	
	@Override
	public void onWindowFocusChanged(boolean hasWindowFocus) {
		// Clearing here means a key or touch whose release was never delivered to this view does
		// not leave input blocked.
		uiKeyEventsDisabled = false;
		keyCodeHeld = 0;
		super.onWindowFocusChanged(hasWindowFocus);
	}
	
}
