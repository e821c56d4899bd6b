package com.mivilin.ignition.android.ui.fragment;

import android.view.MotionEvent;
import android.view.View;

/**
 * Forwards the touches of every source view to one target view, changing the MotionEvent in place
 * as it goes.
 */
public class TouchEventDispatcher implements View.OnTouchListener {

	private View targetView = null;
	private boolean skip_clicks = false;
	private boolean delay_down = false;
	private View[] sourceViews = null;

	// Whether ACTION_DOWN has already been forwarded to the target
	private boolean down_sent = false;

    /**
     * Captures touch events of the source views and forwards them to
     * the given target {@link View} for processing.
     */
	public TouchEventDispatcher(View _targetView, boolean _skip_clicks, boolean _delay_down, View... _sourceViews) {

		targetView = _targetView;
		skip_clicks = _skip_clicks;
		delay_down = _delay_down;
		sourceViews = _sourceViews;

		if (sourceViews != null)
			for (int i=0; i<sourceViews.length; i++)
				if (sourceViews[i] != null)
					sourceViews[i].setOnTouchListener(this);
	}

    /**
     * Captures touch events of the source views and forwards them to
     * the given target {@link View} for processing; delays ACTION_DOWN when clicks are skipped.
     */
	public TouchEventDispatcher(View _targetView, boolean _skip_clicks, View... _sourceViews) {

		// When clicks are skipped, ACTION_DOWN is also delayed by default.
		this(_targetView, _skip_clicks, _skip_clicks, _sourceViews);
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {


		int action = event.getAction();

		switch(action) {

		case MotionEvent.ACTION_DOWN:

			// With a delayed press, ACTION_DOWN is not forwarded; the first ACTION_MOVE is sent as
			// a DOWN instead.
			if (delay_down) {

				event = null;

				down_sent = false;

			} else {

				if (skip_clicks) {

					// The press reaches the target as DOWN and then as a MOVE shifted 1 pixel in
					// X, so the target always sees movement.
					targetView.onTouchEvent(event);

					// Convert DOWN to MOVE 1/3
					event.setAction(MotionEvent.ACTION_MOVE);

					// Convert DOWN to MOVE 2/3
					event.setLocation( event.getX() + 1f, event.getY() );

					// Convert DOWN to MOVE 3/3
					targetView.onTouchEvent(event);

					// Prevent sending Action.MOVE twice
					event = null;
				}

				down_sent = true;
			}

			break;

		case MotionEvent.ACTION_MOVE:

			if (!down_sent) {

				// Change ACTION_MOVE to ACTION_DOWN
				event.setAction(MotionEvent.ACTION_DOWN);

				// Send that event
				targetView.onTouchEvent(event);				

				down_sent = true;

				// Change ACTION_DOWN back to ACTION_MOVE
				event.setAction(MotionEvent.ACTION_MOVE);

				// Fall through to standard processing
			}

			break;
		}

		// Send the event for processing, ignoring IllegalArgumentException thrown by the target
		boolean retValue = true; 
		// A null event means it was already handled or held back; the method then returns true, as
		// it also does when the target throws, so the source keeps receiving the gesture.
		if (event != null) {
			try {
				retValue = targetView.onTouchEvent(event);
			} catch (IllegalArgumentException e) {
			}
		}
		return retValue;
	}

	/**
	 * Detaches from every source view and clears the array; targetView is still held.
	 */
	public void clean() {

		if (sourceViews != null)
			for (int i=0; i<sourceViews.length; i++)
				if (sourceViews[i] != null) {
					sourceViews[i].setOnTouchListener(null);
					sourceViews[i] = null;
				}
	}
}
