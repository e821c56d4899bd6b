/*
 * A ListView that carries its scroll position and any still-running fling across a save and
 * restore of its state, and that blocks further key, trackball and intercepted touch input while a
 * key or touch is held. onTouchEvent feeds velocityTracker and lastTouchTime, and
 * onSaveInstanceState reads them to decide which velocity to store. onRestoreInstanceState first
 * restores the position and then, in a separately queued message, replays the saved velocity as a
 * smooth scroll. The uiKeyEventsDisabled flag is raised by a key down or, outside tablet layout,
 * by a touch down. It is cleared by the matching key up, touch up, cancel or outside event, or by
 * a window focus change.
 */
package com.mivilin.ignition.android.ui.component;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.Scroller;

import com.mivilin.ignition.android.Controller;

import java.lang.reflect.Method;

public class ListViewCustom extends ListView
{

    private static final String KEY_SUPERSTATE = "aaa";
    private static final String KEY_SCROLLITEM = "aab";
    private static final String KEY_SCROLLDISTANCE = "aac";
    private static final String KEY_VELOCITY = "aad";

    private boolean uiKeyEventsDisabled = false;
    private int keyCodeHeld = 0;
    
    /**
     * Holds every movement passed to onTouchEvent and is read only when state is saved.
     */
    private VelocityTracker velocityTracker = VelocityTracker.obtain();
    /**
     * Event times are on the uptime clock, so flingVelocity can compare this value directly with
     * SystemClock.uptimeMillis().
     */
    private long lastTouchTime = 0;

    public ListViewCustom(Context context)
    {
        super(context);
    }

    public ListViewCustom(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public ListViewCustom(Context context, AttributeSet attrs, int defStyle)
    {
    	super(context, attrs, defStyle);
    }

    @Override
    public Parcelable onSaveInstanceState()
    {
        Parcelable superState = super.onSaveInstanceState();
        Bundle state = new Bundle();
        state.putParcelable(KEY_SUPERSTATE, superState);
        // The adapter position and pixel offset of the top child let the restore put the same row
        // at the same place. With no children the offset falls back to 0.
        state.putInt(KEY_SCROLLITEM, getFirstVisiblePosition());
        View topView = getChildAt(0);
        state.putInt(KEY_SCROLLDISTANCE, topView != null ? topView.getTop() : 0);
        // A unit of 1000 makes getYVelocity() report pixels per second.
        velocityTracker.computeCurrentVelocity(1000);
        state.putFloat(KEY_VELOCITY, flingVelocity(getContext(), velocityTracker.getYVelocity(), lastTouchTime));
        return state;
    }

    /**
     * The velocity to save: none once a fling at this velocity would already have run its course
     * since the last touch.
     */
    static float flingVelocity(Context context, float velocity, long lastTouchTime)
    {
        Scroller settle = new Scroller(context);
        // The fling runs on an unbounded Y range only so that getDuration() gives the full natural
        // length of such a fling. For example, with an 800 ms duration a touch 1000 ms ago yields
        // 0, and a touch 300 ms ago keeps the velocity as it is.
        settle.fling(0, 0, 0, (int) velocity, 0, 0, Integer.MIN_VALUE, Integer.MAX_VALUE);
        return SystemClock.uptimeMillis() - lastTouchTime >= settle.getDuration() ? 0 : velocity;
    }

    @Override
    public void onRestoreInstanceState(Parcelable stateParcelable)
    {
        // The parcelable must be the Bundle built by onSaveInstanceState; any other type fails
        // this cast.
        Bundle state = (Bundle) stateParcelable;
        super.onRestoreInstanceState(state.getParcelable(KEY_SUPERSTATE));
        final int scrollItem = state.getInt(KEY_SCROLLITEM);
        final int scrollDistance = state.getInt(KEY_SCROLLDISTANCE);
        final float velocity = state.getFloat(KEY_VELOCITY);
        // The handler belongs to the calling thread's looper, so both posted runnables run on that
        // thread.
        final Handler handler = new Handler();
        final Scroller scroller = new Scroller(getContext());
        final Runnable smoothScroll = new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    scroller.fling(0, 0, 0, (int) velocity, 0, 0, Integer.MIN_VALUE, Integer.MAX_VALUE);
                    Method smoothScrollBy = AbsListView.class.getMethod("smoothScrollBy", int.class, int.class);
                    // smoothScrollBy is found by reflection, and any failure to find or call it is
                    // swallowed, which leaves only the position restore. The fling's final Y is
                    // negated to turn the finger's direction into a list scroll distance. A saved
                    // velocity of 0 gives a distance of 0.
                    smoothScrollBy.invoke(ListViewCustom.this, -scroller.getFinalY(), scroller.getDuration());
                }
                catch (Exception e)
                {
                }
            }
        };
        // Post the position restore, so the ListView is completely created first.
        handler.postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                setSelectionFromTop(scrollItem, scrollDistance);
                // The fling is queued as a separate message after the selection is set, so it
                // starts from the restored row rather than from the top.
                handler.postDelayed(smoothScroll, 0);
            }
        }, 0);
    }
    
    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
    	velocityTracker.addMovement(event);
    	lastTouchTime = event.getEventTime();
    	
    	boolean ret = super.onTouchEvent(event);    	
    	if (event.getAction() == MotionEvent.ACTION_UP)
    	{
    		// setListClickable is an empty hook in this class.
    		setListClickable(true);
    	}
    	
		if(! Controller.getInstance().isTabletLayoutEnabled())
		{
	        switch(event.getAction())
	        {
	            case MotionEvent.ACTION_DOWN:
	            	// Outside tablet layout, a touch down blocks key and trackball input and
	            	// claims the gesture by returning true, whatever super returned.
	            	uiKeyEventsDisabled = true;
	            	ret = true;
	            	break;
	            case MotionEvent.ACTION_CANCEL:
	            case MotionEvent.ACTION_UP:
	            case MotionEvent.ACTION_OUTSIDE:
				{
					uiKeyEventsDisabled = false;
					invalidate();
					break;
				}
	        }
		}
		return ret;
    }
    
    /**
     * Does nothing here; onTouchEvent calls it on every ACTION_UP.
     */
    public void setListClickable(boolean listClickable)
    {    	
    }
    
    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event)
    {
		// Only the release of the key recorded in onKeyDown lifts the block. While the block
		// holds, every pre-IME key event is consumed.
		if(event.getAction() == KeyEvent.ACTION_UP && keyCodeHeld == keyCode)
		{
    		uiKeyEventsDisabled = false;
    		keyCodeHeld = 0;
    		invalidate();
		}
		return uiKeyEventsDisabled ? true : super.onKeyPreIme(keyCode, event);
    }
    
    @Override
    public boolean onTrackballEvent(MotionEvent event)
    {
    	return uiKeyEventsDisabled ? true : super.onTrackballEvent(event);
    }
    
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev)
    {
    	if(!isFocused())
    	{
    		// Any touch that reaches interception pulls focus here, so later key events are
    		// delivered to this list.
    		requestFocus();
    	}
    	return uiKeyEventsDisabled ? true : super.onInterceptTouchEvent(ev);
    }
    
    @Override
    public boolean dispatchKeyEvent(KeyEvent event)
    {
    	boolean ret = false;
    	// Left and right D-pad keys are consumed without being dispatched, so they never move
    	// focus out of the list.
    	if(event.getKeyCode() == KeyEvent.KEYCODE_DPAD_LEFT 
    			|| event.getKeyCode() == KeyEvent.KEYCODE_DPAD_RIGHT)
    	{
    		ret = true;
    	}
    	else
    	{
    		ret = super.dispatchKeyEvent(event);
    	}
    	return ret;
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
    	boolean ret = true;
    	// Only the first key down while nothing is held reaches super. Any key pressed while
    	// another is held is reported as consumed.
    	if(!uiKeyEventsDisabled)
    	{
    		if(event.getAction() == KeyEvent.ACTION_DOWN)
    		{
    			uiKeyEventsDisabled = true;
    			keyCodeHeld = keyCode;
    		}
    		ret = super.onKeyDown(keyCode, event);
    	}
    	return ret;
    }
    
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event)
    {
    	// Any key up clears the block, not just the recorded key.
    	uiKeyEventsDisabled = false;
		keyCodeHeld = 0;
    	return super.onKeyUp(keyCode, event);
    }
    
    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus)
    {
    	// Clearing on a window focus change keeps a key or touch whose release was never seen from
    	// blocking the list for good.
    	uiKeyEventsDisabled = false;
		keyCodeHeld = 0;
    	super.onWindowFocusChanged(hasWindowFocus);
    }
}
