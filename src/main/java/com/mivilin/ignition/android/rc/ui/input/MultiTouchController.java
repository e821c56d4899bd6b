package com.mivilin.ignition.android.rc.ui.input;

import android.content.res.Resources;
import android.view.MotionEvent;

import com.mivilin.ignition.android.rc.ui.RemoteScreenController;
import com.mivilin.ignition.android.util.FileLogger;

/**
 * Turns touch events into drag and pinch changes of one object on a canvas. The offsets follow
 * the average finger position and the scale follows the spread of the fingers, both measured from
 * the values the canvas had when the gesture (or the current finger count) started. Three fingers
 * on the screen toggle the soft keyboard once per gesture.
 */
public class MultiTouchController<T> {

	/** The canvas whose object is moved and scaled. */
	public interface MultiTouchObjectCanvas<T> {
		T getDraggableObjectAtPoint(PointInfo touchPoint);

		void getPositionAndScale(T obj, PositionAndScale objPosAndScaleOut);

		/** Returns false when nothing was applied; may write back the values really applied. */
		boolean setPositionAndScale(T obj, PositionAndScale newObjPosAndScale, PointInfo touchPoint);

		void selectObject(T obj, PointInfo touchPoint);
	}

	/** Fingers that are down: their average position, their spread and their count. */
	public static class PointInfo {
		private float x, y, span;
		private int numPoints;

		public boolean isMultiTouch() {
			return numPoints > 1;
		}

		/** The pointer at index skip (the one going up, or -1) is left out. */
		private void set(MotionEvent event, int skip) {
			int count = event.getPointerCount();
			float sumX = 0.0f, sumY = 0.0f, sumDist = 0.0f;
			numPoints = 0;
			for (int i = 0; i < count; i++) {
				if (i != skip) {
					sumX += event.getX(i);
					sumY += event.getY(i);
					numPoints++;
				}
			}
			x = sumX / numPoints;
			y = sumY / numPoints;
			for (int i = 0; i < count; i++) {
				if (i != skip) {
					sumDist += (float) Math.hypot(event.getX(i) - x, event.getY(i) - y);
				}
			}
			// Twice the mean distance from the centre: for two fingers, the distance between them.
			span = 2.0f * sumDist / numPoints;
		}
	}

	public static class PositionAndScale {
		private float xOff, yOff, scale;

		public void set(float xOff, float yOff, float scale) {
			this.xOff = xOff;
			this.yOff = yOff;
			this.scale = scale;
		}

		public float getXOff() {
			return xOff;
		}

		public float getYOff() {
			return yOff;
		}

		public float getScale() {
			return scale;
		}
	}

	/** Below this spread (px) the fingers are too close for a usable scale ratio. */
	private static final float MIN_SPAN = 10.0f;

	private static FileLogger.Logger logger = FileLogger.getLogger(MultiTouchController.class.getSimpleName());

	private final MultiTouchObjectCanvas<T> canvas;
	private final RemoteScreenController controller;
	private boolean handleSingleTouchEvents = true;

	private T selectedObject;
	private final PointInfo currPt = new PointInfo();
	private final PositionAndScale startPosAndScale = new PositionAndScale();
	private final PositionAndScale newPosAndScale = new PositionAndScale();
	private float startX, startY, startSpan;
	private boolean reanchorNeeded;
	private boolean threeFingerGestureActive;

	public MultiTouchController(MultiTouchObjectCanvas<T> canvas, Resources res,
			RemoteScreenController controller) {
		this.canvas = canvas;
		this.controller = controller;
	}

	/** With false, a gesture starts only when a second finger comes down. */
	public void setHandleSingleTouchEvents(boolean handleSingleTouchEvents) {
		this.handleSingleTouchEvents = handleSingleTouchEvents;
	}

	public boolean isThreeFingerGestureActive() {
		return threeFingerGestureActive;
	}

	/** The next change is measured from the values the canvas last applied. */
	public void resetDrag() {
		reanchorNeeded = true;
	}

	/**
	 * Returns true when the event belongs to a gesture handled here; a started gesture keeps all
	 * events until the last finger goes up.
	 */
	public boolean onTouchEvent(MotionEvent event) {
		int action = event.getActionMasked();
		if (action == MotionEvent.ACTION_DOWN) {
			selectedObject = null;
			threeFingerGestureActive = false;
		}
		if (selectedObject == null && !handleSingleTouchEvents && event.getPointerCount() == 1) {
			return false;
		}
		if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
			boolean handled = selectedObject != null;
			selectedObject = null;
			threeFingerGestureActive = false;
			return handled;
		}

		currPt.set(event, action == MotionEvent.ACTION_POINTER_UP ? event.getActionIndex() : -1);

		if (currPt.numPoints >= 3 && !threeFingerGestureActive) {
			threeFingerGestureActive = true;
			toggleKeyboard();
		}

		if (selectedObject == null) {
			selectedObject = canvas.getDraggableObjectAtPoint(currPt);
			if (selectedObject == null) {
				return false;
			}
			canvas.selectObject(selectedObject, currPt);
			canvas.getPositionAndScale(selectedObject, startPosAndScale);
			anchor();
		} else if (action == MotionEvent.ACTION_POINTER_DOWN
				|| action == MotionEvent.ACTION_POINTER_UP) {
			// The average position and the spread jump when the finger count changes.
			canvas.getPositionAndScale(selectedObject, startPosAndScale);
			anchor();
		} else if (action == MotionEvent.ACTION_MOVE && !threeFingerGestureActive) {
			float scale = startPosAndScale.getScale();
			if (currPt.isMultiTouch() && startSpan > MIN_SPAN && currPt.span > MIN_SPAN) {
				scale *= currPt.span / startSpan;
			}
			newPosAndScale.set(startPosAndScale.getXOff() + currPt.x - startX,
					startPosAndScale.getYOff() + currPt.y - startY, scale);
			reanchorNeeded = false;
			canvas.setPositionAndScale(selectedObject, newPosAndScale, currPt);
			if (reanchorNeeded) {
				reanchorNeeded = false;
				startPosAndScale.set(newPosAndScale.getXOff(), newPosAndScale.getYOff(),
						newPosAndScale.getScale());
				anchor();
			}
		}
		return true;
	}

	private void anchor() {
		startX = currPt.x;
		startY = currPt.y;
		startSpan = currPt.span;
	}

	private void toggleKeyboard() {
		boolean visible = controller.isSoftKeyboardVisible();
		if (FileLogger.FULL_LOG_ENABLED)
			logger.d("three finger gesture - soft keyboard visible: " + visible);
		if (visible) {
			controller.hideKeyboard(null);
		} else {
			controller.showKeyboard(null);
			controller.giveFocusToRelayer();
		}
	}
}
