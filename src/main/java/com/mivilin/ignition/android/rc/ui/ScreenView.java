/*
 * Shows the remote screen on an OpenGL surface and turns touches into remote mouse actions.
 * Single-finger events drive a state machine that pans the view, sends delayed left clicks and
 * double clicks, and switches drag-and-drop on and off. Touches consumed by the multi-touch
 * controller instead become zoom, wheel scroll or a right click fired from a one-second background
 * timer. Clicks are counted in a shared counter that a Handler drains after a delay, so a quick
 * second tap can merge into a double click before anything is sent. Lifecycle calls pause and
 * resume the GL thread, and screen, cursor and texture updates are forwarded to the renderer's
 * screen.
 */
package com.mivilin.ignition.android.rc.ui;

import android.app.Activity;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.view.MotionEvent;

import com.mivilin.ignition.android.Constants;
import com.mivilin.ignition.android.Controller;
import com.mivilin.ignition.android.guardian.GuardianInterface;
import com.mivilin.ignition.android.rc.net.Sender;
import com.mivilin.ignition.android.rc.ui.input.MultiTouchController;
import com.mivilin.ignition.android.rc.ui.mouse.Cursor;
import com.mivilin.ignition.android.rc.ui.mouse.GLDirectMouse;
import com.mivilin.ignition.android.rc.util.HackySolutions;
import com.mivilin.ignition.android.util.FileLogger;
import com.mivilin.ignitioneu.android.RemoteControlProxy;

/**
 * Acts as the renderer's drawing surface and as the object that the multi-touch controller moves
 * and scales.
 */
public class ScreenView extends ScreenViewBase implements IScreenSurface,
		MultiTouchController.MultiTouchObjectCanvas<Object> {

	private RemoteScreenController controller;
	public ScreenRenderer renderer;
	
	/**
	 * Pointer position handed to the renderer by jumpMouseIfDirect, copied from the last
	 * single-touch event coordinates.
	 */
	private float actualX = 0.0f, actualY = 0.0f;
	private float lastEventX = 0.0f, lastEventY=0.0f;
	
	/**
	 * Holds the most recently scheduled delayed message; handler uses are what count, since a new
	 * click always obtains a fresh message.
	 */
	private Message clickWaitMessage;
	private Message refreshMessage;
	
	/**
	 * Set by onConfigurationChanged and consumed by the next changed layout in onLayout.
	 */
	private boolean configurationChanged;
	
	/**
	 * False only while the latest touch action was ACTION_UP; any other action, including moves,
	 * sets it.
	 */
	private boolean userTouching;
	
	// -------------------------------------------------------------------------
	// DEBUG
	// -------------------------------------------------------------------------
	private static FileLogger.Logger logger = FileLogger.getLogger(ScreenView.class.getSimpleName());
	
	// -------------------------------------------------------------------------
	// Scroll & Zoom
	// -------------------------------------------------------------------------
	
	/**
	 * Minimum time between Scroll and zoom messages
	 */
	private static final long MIN_TIME_BETWEEN_SCROLL_AND_ZOOM = 500l;
	
	/**
	 * A scale ratio at or below this value triggers zooming out.
	 */
	private static final float MAX_SCALE_RATIO_LOW = 95.5f;

	/**
	 * A scale ratio at or above this value triggers zooming in.
	 */
	private static final float MIN_SCALE_RATIO_HIGH = 103.0f;

	// -------------------------------------------------------------------------
	// Gestures
	// -------------------------------------------------------------------------

	/**
	 * Minimum time between two successive touch to simulate the right click
	 */
	private static final long MIN_SILENT_TIME_BEFORE_MULTITOUCH_RIGHTCLICK_TIMER_LAUNCHED = 0;
	/**
	 * Quiet time in milliseconds before a right-click timer may start (zero, so any strictly
	 * earlier multi-touch time qualifies) and how long the timer thread sleeps before sending the
	 * click.
	 */
	private static final long MIN_SILENT_TIME_AFTER_MULTITOUCH_RIGHTCLICK_TIMER_LAUNCHED = 1000;

	/**
	 * While set, onTouchEvent drops ACTION_MOVE events; the first non-move event clears it and is
	 * then processed normally.
	 */
	private boolean suppressingMotion;

	/**
	 * @see ScreenView#onTouchEvent(MotionEvent)
	 */
	private static final int STATE_DEFAULT = 0;
	/**
	 * Gesture states: a tap moves FIRST_TD_HAPPENED to NON_PAN, a second touch-down then enters
	 * DC_OR_DND, and enough movement there turns it into DND, a drag.
	 */
	private static final int STATE_FIRST_TD_HAPPENED = 1;
	private static final int STATE_PAN = 2;
	public static final int STATE_NON_PAN = 3;
	private static final int STATE_DC_OR_DND = 4;
	private static final int STATE_DND = 5;

	// event pacing and determining clicks: event times and timeouts
	public static final int CLICK_TIMEOUT = 500;
	/**
	 * All timeouts are in milliseconds; a pending click is only sent CLICK_SEND_TIMEOUT after it
	 * is queued, which leaves room for a second tap.
	 */
	private static final int DOUBLE_CLICK_UP_TIMEOUT = 500;
	public static final int CLICK_SEND_TIMEOUT = 750;

	// timer messages
	private static final int CLICKWAIT = 0;
	/**
	 * Handler message codes: CLICKWAIT drains the click counter and REFRESH redraws the view.
	 */
	private static final int REFRESH = 1;

	// when actual pan starts, and specific pan mode within actual pan turns on
	private static final float TOUCHMOVE_MIN_PAN_DELTA_TO_NOT_REVERT_TO_CLICK_FROM_PAN = 25.0f;
	/**
	 * With a zero threshold, any non-zero accumulated movement starts panning.
	 */
	private static final float TOUCHMOVE_MIN_PAN_DELTA_TO_START_PAN = 0.0f;
	/**
	 * Movement in pixels a second press must exceed on one axis to become a drag instead of a
	 * double click.
	 */
	private static final float TOUCHMOVE_MIN_DND_DELTA_TO_NOT_REVERT_TO_CLICK_FROM_DND = 50.0f;
	
	
	// pan latency parameters
	private static final int MAX_ONETIME_SCROLL_Y = 4;

	/**
	 * A move is ignored until this many milliseconds have passed since the touch-down, which
	 * filters the jitter right after contact.
	 */
	private static final int PAN_DELAY = 50;

	/**
	 * Coordinates of the previous single-touch event, written after each dispatch so the state
	 * handlers compute deltas against them.
	 */
	private float oldX = 0.0f, oldY = 0.0f;
	/**
	 * Movement not yet applied to the view; it is cleared whenever it is passed to pan.
	 */
	private float sum_dx = 0.0f, sum_dy = 0.0f;
	/**
	 * Total movement since the last reset, used to undo a pan when a short gesture turns out to be
	 * a click.
	 */
	private float whole_dx = 0.0f, whole_dy = 0.0f;
	private int state = STATE_DEFAULT;
	private boolean ddTurnedOn = false;
	/**
	 * Number of pending left clicks; each CLICKWAIT message sends a double click for two of them
	 * or a single click for one.
	 */
	private int SimpleClicksToPerform = 0;
	/**
	 * Volatile because the right-click timer thread reads it while zoom, scroll and stopRightClick
	 * clear it to cancel a pending right click.
	 */
	private volatile int rightClicksToPerform = 0;
	private long lastTouchTime = 0;
	private long lastTouchDownTime = 0;
	/**
	 * Guards onPause so the GL thread is paused and waited on only once until onResume clears it.
	 */
	private volatile boolean paused = false;
	private boolean stopped = false;
	private volatile boolean fingerOnScreen = false;

	// timer
	private long lastMultiTouchEventTime = 0;

	// scroll & zoom messages
	private long lastScrollTime = 0;
	private long lastZoomTime = 0;

	/**
	 * Set when the current setPositionAndScale call zoomed or scrolled, and cleared after each
	 * multi-touch event so that event does not start a right click.
	 */
	private boolean scaleOrScrollOccured = false;
	/**
	 * Zoom and scroll each lock out the other until the finger lifts; resetScrollAndZoomModeOnUp
	 * clears both on ACTION_UP.
	 */
	private boolean isScrollMode = false;
	private boolean isZoomMode = false;

	private MultiTouchController<Object> multiTouchController;
	/**
	 * Offsets last reported by the multi-touch controller; only the vertical change drives wheel
	 * scrolling.
	 */
	private float lastXOffset = 0.0f, lastYOffset = 0.0f;
	private final int scrollLaunchLimit = 1;
	/**
	 * Vertical offset in pixels that makes up one wheel step; at least scrollLaunchLimit steps
	 * must build up before a scroll is sent.
	 */
	private final int scrollMultiplier = 30;
	private float scrollCntY = 0;

	/**
	 * Runs on the looper of the thread that created the view; any exception is handed to
	 * GuardianInterface so a failing click cannot break the message loop.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(final Message msg) {
			try {
				switch (msg.what) {
				case CLICKWAIT:
					if (SimpleClicksToPerform != 0) {
						if (FileLogger.FULL_LOG_ENABLED)	
							logger.d("SimpleClicks to perform:"
								+ SimpleClicksToPerform);
						// With two or more clicks pending a double click is sent, for example a
						// count of 3 sends a double click, leaves 1 and queues another message
						// that sends the last single click.
						if (SimpleClicksToPerform > 1) {
							controller.mouseController
									.actionMouseDoubleClick();
							SimpleClicksToPerform -= 2;
							if (SimpleClicksToPerform > 0)
								sendClickWaitMessage();
						} else {
							// simulate normal touch move events on the screen
							jumpMouseIfDirect();
							controller.mouseController.actionMouseClick();
							SimpleClicksToPerform--;
						}
					}
					break;
				case REFRESH:
					requestFocus();
					invalidate();
					controller.setRenderingNeeded(true);
					break;
				default:
					break;
				}
			} catch (Exception e) {
				GuardianInterface.handleException(e);
			}
		}
	};
	
	public boolean toolbarVisible = true;

	/**
	 * Starts a one-second timer thread that sends a right click unless another multi-touch event,
	 * zoom or scroll is recorded first. When the last multi-touch time is still zero it is set to
	 * the launch time, so that call starts no timer.
	 */
	private void startRightClickSenderTimer() {
		long launchTime = System.currentTimeMillis();
		if (lastMultiTouchEventTime == 0) {
			lastMultiTouchEventTime = launchTime;
		}

		if (lastMultiTouchEventTime
				+ MIN_SILENT_TIME_BEFORE_MULTITOUCH_RIGHTCLICK_TIMER_LAUNCHED <
				launchTime) {
			rightClicksToPerform = 1;
			new Thread() {
				@Override
				public void run() {
					try {
						sleep(MIN_SILENT_TIME_AFTER_MULTITOUCH_RIGHTCLICK_TIMER_LAUNCHED);
					} catch (Exception e) {
						if (FileLogger.FULL_LOG_ENABLED)
							logger.e("Error during sleep: " + e.toString());
						return;
					}
					// A newer multi-touch time means more touching happened during the sleep, so
					// the right click is dropped.
					if (launchTime >= lastMultiTouchEventTime) {
						long currTime = System.currentTimeMillis();
						if (FileLogger.FULL_LOG_ENABLED)
							logger
									.d("startRightClickSenderTimer("
											+ this.getId()
											+ ") sent right click!"
											+ " - time elapsed since last Zoom: "
											+ (currTime - lastZoomTime)
											+ "ms" + " - since last Scroll: "
											+ (currTime - lastScrollTime) + "ms");
						// Stamping the send time keeps an older timer, still asleep, from also
						// firing.
						lastMultiTouchEventTime = currTime;
						// A zoom or scroll may have begun during the sleep, or stopRightClick may
						// have zeroed the counter; either case stops the click.
						if (!isScrollMode && !isZoomMode
								&& rightClicksToPerform > 0) {
							if (controller != null
									&& controller.mouseController != null) {
								jumpMouseIfDirect();
								controller.mouseController
										.actionMouseClick(Constants.RC_MOUSE_MODE_RIGHT);
							}
							rightClicksToPerform = 0;
						}
					}
				}
			}.start();
		}
	}

	/**
	 * Records the last event position as the pointer position and, in direct mouse mode only,
	 * moves the renderer's pointer there; the return value tells pan whether it did so.
	 */
	private boolean jumpMouseIfDirect() {
		actualX = lastEventX;
		actualY = lastEventY;
		boolean jumped = false;
		if (directMode()) {
			renderer.jumpMouseDirect(actualX, actualY);
			jumped = true;
		}
		return jumped;
	}

	/**
	 * Queues one CLICKWAIT message; callers adjust SimpleClicksToPerform around this call so the
	 * handler finds the final count after the delay.
	 */
	private void sendClickWaitMessage() {
		clickWaitMessage = Message.obtain();
		clickWaitMessage.setTarget(handler);
		clickWaitMessage.what = CLICKWAIT;
		handler.sendMessageDelayed(clickWaitMessage, CLICK_SEND_TIMEOUT);
	}

	public ScreenView(final Activity context) {
		super(context);

		this.context = context;
		init();
	}

	private Activity context;

	private GLDirectMouse directMouseView;

	/**
	 * Needs an Activity that is a RemoteControlProxy, since the controller is read from its real
	 * screen before the renderer is built from it.
	 */
	private void init() {

        controller = ((RemoteControlProxy)context).getRealScreen().controller;
        
		renderer = new ScreenRenderer(context, controller, this);

		// GLSurfaceView requires the renderer to be set before setRenderMode and queueEvent are
		// used, so this comes before those calls.
		setRenderer(renderer);

		directMouseView = new GLDirectMouse(context, renderer);

		// The view has not been laid out yet here, so these sizes may be zero; onSizeChanged
		// passes the real size later.
		renderer.adjustResizeNeeded(getWidth(), getHeight());
		renderer.setDirectMouse(directMouseView);

		controller.registerScreenSurface(this);

		setRenderMode(GLSurfaceView.RENDERMODE_CONTINUOUSLY);
		setFocusable(true);
		setFocusableInTouchMode(true);
		requestFocus();

		// The multi-touch controller reports moves and scales back through getPositionAndScale and
		// setPositionAndScale below.
		multiTouchController = new MultiTouchController<Object>(this,
				getResources(), controller);
		multiTouchController.setHandleSingleTouchEvents(false);

		setState(STATE_DEFAULT);
	}

	private static final String KEY_SUPERSTATE = "superstate";

	/**
	 * Stores the renderer's state and the parent's state in one Bundle, the parent's under
	 * KEY_SUPERSTATE.
	 */
	public Parcelable onSaveInstanceState() {
		Bundle bundle = renderer.onSaveInstanceState();
		bundle.putParcelable(KEY_SUPERSTATE, super.onSaveInstanceState());

		return bundle;
	}

	/**
	 * Input that is not a Bundle is ignored, so neither the parent nor the renderer is restored in
	 * that case.
	 */
	public void onRestoreInstanceState(Parcelable in) {
		if (in instanceof Bundle) {
			Bundle bundle = (Bundle) in;

			super.onRestoreInstanceState(bundle.getParcelable(KEY_SUPERSTATE));
			renderer.onRestoreInstanceState(bundle);

		}
	}

	/**
	 * Asks the GL thread for one frame when a renderer exists; the priority argument plays no part
	 * in the result.
	 */
	public void doRendering(int priority) {

		if (renderer != null) {
			requestRender();
		} else {
			if (FileLogger.FULL_LOG_ENABLED)
				logger.e("renderer is null!");
		}

	}

	/**
	 * During a second press or a drag in direct mode the pointer is moved to the finger instead of
	 * panning the view; otherwise the view is panned by the delta.
	 */
	private void pan(float dx, float dy) {
		boolean didJump = false;
		switch (state) {
		case STATE_DC_OR_DND:
			didJump = jumpMouseIfDirect();
			break;
		case STATE_DND:
			didJump = jumpMouseIfDirect();
			break;
		}
		if(!didJump) {
			renderer.pan(dx, dy);
		}
	}

	/**
	 * Pauses the GL thread and then blocks the caller until a queued runnable has run on it, or
	 * until three seconds pass.
	 */
	public void onPause() {

		if (!paused) {

			HackySolutions.useOnPauseRenderModeWorkaround(this);
			
			super.onPause();

			// waits until the GL thread has processed the queued events
			class Signaller {

				private volatile boolean signalled = false;

				synchronized void signal() {
					signalled = true;
					notify();
				}

				/**
				 * Both methods synchronize on the signaller, so a signal given before the wait
				 * begins is seen through the flag and the wait is skipped.
				 */
				synchronized void waitForSignal() {
					if (true != signalled) {
						try {
							wait(3000);
						} catch (InterruptedException e) {
							// void
						}
					}
				}
			}

			Signaller signaller = new Signaller();

			queueEvent(new Runnable() {

				@Override
				public void run() {
					signaller.signal();
				}
			});

			// An interrupted or timed-out wait still marks the view paused.
			signaller.waitForSignal();

			if (FileLogger.FULL_LOG_ENABLED)
				logger.d("ScreenView onPause");
			paused = true;
		}

	}

	/**
	 * The parent's onResume runs on a short-lived thread after a 50 ms sleep, while focus,
	 * viewport refresh and the paused flag are handled at once on the calling thread.
	 */
	public void onResume() {

		if (FileLogger.FULL_LOG_ENABLED)
			logger.d("ScreenView onResume");
		
		final ScreenView screenView = this;
		new Thread() {

			@Override
			public void run() {

				try {
					Thread.sleep(50);
				} catch (InterruptedException e) {
					if (FileLogger.FULL_LOG_ENABLED)
						logger.e("onResume()", e);
				}

				// Reaches the parent's onResume through a helper method, because the anonymous
				// thread cannot call it directly.
				screenView.onResumeSuper();

				HackySolutions.useOnResumeRenderModeWorkaround(screenView);

				if (FileLogger.FULL_LOG_ENABLED)
					logger.d("ScreenView onResume");
				setState(STATE_DEFAULT);
			}
		}.start();

		requestFocus();

		controller.refreshViewport();
		// Cleared right away, before the delayed GL resume has run, so a following onPause does
		// its work again.
		paused = false;

	}

	private void onResumeSuper() {
		super.onResume();
	}

	@Override
	public void onWindowFocusChanged(boolean hasWindowFocus) {
		if (FileLogger.FULL_LOG_ENABLED)
			logger.d("window has focus: " + hasWindowFocus);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldW, int oldH) {
		if (FileLogger.FULL_LOG_ENABLED)
			logger.d("onSizeChanged w:" + w + " h:" + h + " oldW:" + oldW
				+ " oldH:" + oldH);

		// A zero width or height is skipped so the renderer is never resized to an empty surface.
		if (w != 0 && h != 0) {
			renderer.adjustResizeNeeded(w, h);
		}
	}

	/**
	 * Only ACTION_DOWN matters here: it stamps the touch times, clears the deltas and waits for
	 * the first up or move.
	 */
	private void handleStateDefault(final float x, final float y, final int action) {
		switch (action) {
		case MotionEvent.ACTION_DOWN:
			lastTouchTime = System.currentTimeMillis();
	
			resetDelta();
	
			lastTouchDownTime = System.currentTimeMillis();
			setState(STATE_FIRST_TD_HAPPENED);
			
			break;
	
		default:
			break;
	
		}
	}

	/**
	 * Clears both the pending and the total movement so the next gesture starts from zero.
	 */
	private void resetDelta() {
		sum_dx = 0.0f;
		sum_dy = 0.0f;
		whole_dx = 0.0f;
		whole_dy = 0.0f;
	}

	/**
	 * Decides whether the first touch becomes a tap or a pan. A non-move event arriving more than
	 * CLICK_TIMEOUT after the last one resets the machine and is not handled further.
	 */
	private void handleStateFirstTDHappened(float x, float y, final int action) {
		long currTime = System.currentTimeMillis();

		if (currTime - lastTouchTime > CLICK_TIMEOUT
				&& action != MotionEvent.ACTION_MOVE) {
			setState(STATE_DEFAULT);
			return;

		} else
			lastTouchTime = currTime;

		switch (action) {

		// A lift before any pan queues one left click and waits in NON_PAN for a possible second
		// tap.
		case MotionEvent.ACTION_UP:
			jumpMouseIfDirect();
			sendClickWaitMessage();
			SimpleClicksToPerform += 1;
			setState(STATE_NON_PAN);
			break;

		case MotionEvent.ACTION_MOVE:

			if (currTime - lastTouchDownTime >= PAN_DELAY) {

				float dx, dy;
				dx = x - oldX;
				// Y is negated because screen coordinates grow downward while the pan axis points
				// upward.
				dy = -1.0f * (y - oldY);
				whole_dx += dx;
				whole_dy += dy;
				sum_dx += dx;
				sum_dy += dy;

				// resolve tremble problem
				if (Math.abs(sum_dx) > TOUCHMOVE_MIN_PAN_DELTA_TO_START_PAN
						|| Math.abs(sum_dy) > TOUCHMOVE_MIN_PAN_DELTA_TO_START_PAN) {

					pan(sum_dx, sum_dy);

					sum_dx = 0.0f;
					sum_dy = 0.0f;

					doRendering(ScreenView.REFRESH);
					setState(STATE_PAN);
				}
			}
			break;

		default:
			setState(STATE_DEFAULT);
			break;
		}
	}

	/**
	 * Handles a pan in progress. A short, quick pan lifted in time is turned back into a tap.
	 */
	private void handleStatePan(float x, float y, final int action) {
		boolean inClickTime = (System.currentTimeMillis() - lastTouchDownTime < CLICK_TIMEOUT);
		switch (action) {
		case MotionEvent.ACTION_UP:
			// For example, moving 10 px right and 5 px down within 500 ms gives whole_dx 10 and
			// whole_dy -5, both under 25, so a click is queued and pan(-10, 5) puts the view back.
			if (inClickTime
					&& Math.abs(whole_dx) < TOUCHMOVE_MIN_PAN_DELTA_TO_NOT_REVERT_TO_CLICK_FROM_PAN
					&& Math.abs(whole_dy) < TOUCHMOVE_MIN_PAN_DELTA_TO_NOT_REVERT_TO_CLICK_FROM_PAN) {
				lastTouchTime = System.currentTimeMillis();

				// simulate normal touch move events on the screen
				jumpMouseIfDirect();

				sendClickWaitMessage(); // left click after sending relative
										// movements reset
				SimpleClicksToPerform += 1;
				setState(STATE_NON_PAN);

				pan(-whole_dx, -whole_dy);
				resetDelta();
			} else
				setState(STATE_DEFAULT);
			break;

		case MotionEvent.ACTION_MOVE:
			float dx, dy;
			dx = x - oldX;
			dy = -1.0f * (y - oldY); // the y-axis points upwards, the screen
										// coordinates, downwards
			whole_dx += dx;
			whole_dy += dy;

			// Moves are applied at once; once the gesture outlasts the click timeout the toolbar
			// fades out.
			pan(dx, dy);

			if (!inClickTime)
				rcUIFadeOut();
			
			doRendering(ScreenView.REFRESH);
			break;

		case MotionEvent.ACTION_DOWN:
		default:
			setState(STATE_DEFAULT);
			break;
		}
	}

	/**
	 * Runs after a tap; a second touch-down within CLICK_TIMEOUT may start a double click or a
	 * drag.
	 */
	private void handleStateNonPan(float x, float y, final int action) {
		long currTime = System.currentTimeMillis();
		if (currTime - lastTouchTime < CLICK_TIMEOUT) {
			lastTouchTime = currTime;
			switch (action) {
			case MotionEvent.ACTION_DOWN:
				lastTouchDownTime = currTime;
				// Takes back the first tap's click so the next step can add two. For example, the
				// count goes 1 → 0 here, an up adds 2, and the first queued message sends one
				// double click; the second message then finds zero and sends nothing.
				SimpleClicksToPerform -= 1;
				setState(STATE_DC_OR_DND);
				break;

			default:
				setState(STATE_DEFAULT);
				break;
			}
		} else {
			setState(STATE_DEFAULT);

			// A late event is handled again from the default state, so a fresh touch-down still
			// starts a new gesture.
			handleStateDefault(x, y, action);
		}
	}

	/**
	 * Second press after a tap: lifting gives a double click, while moving beyond 50 px on an axis
	 * starts drag-and-drop.
	 */
	private void handleStateDCorDND(float x, float y, final int action) {
		switch (action) {
		case MotionEvent.ACTION_UP:

			// send left click after sending relative movements reset
			sendClickWaitMessage();

			SimpleClicksToPerform += 2;
			resetDelta();
			setState(STATE_DEFAULT);
			break;

		case MotionEvent.ACTION_MOVE:
			float dx, dy;
			dx = x - oldX;
			dy = -1.0f * (y - oldY); // the y-axis points upwards, the screen
										// coordinates, downwards
			whole_dx += dx;
			whole_dy += dy;
			sum_dx += dx;
			sum_dy += dy;
			if (Math.abs(sum_dx) > TOUCHMOVE_MIN_DND_DELTA_TO_NOT_REVERT_TO_CLICK_FROM_DND
					|| Math.abs(sum_dy) > TOUCHMOVE_MIN_DND_DELTA_TO_NOT_REVERT_TO_CLICK_FROM_DND) {

				// Switches drag-and-drop on in the mouse controller before the first drag pan,
				// matching the button press the comment below describes.
				ddTurnedOn = true;

				// inject simulated DOWN press event (left mouse button)
				controller.mouseController.setDragAndDrop(ddTurnedOn);

				pan(sum_dx, sum_dy);

				sum_dx = 0.0f;
				sum_dy = 0.0f;

				doRendering(ScreenView.REFRESH);

				setState(STATE_DND);
			}
			break;

		default:
			setState(STATE_DEFAULT);
			break;
		}
	}

	/**
	 * Handles a drag. A quick lift with little total movement is treated as a double click and its
	 * pan is undone.
	 */
	private void handleStateDND(float x, float y, final int action) {
		switch (action) {
		case MotionEvent.ACTION_UP:

			boolean doubleClickNeeded = false;
			if (System.currentTimeMillis() - lastTouchDownTime < DOUBLE_CLICK_UP_TIMEOUT) {
				doubleClickNeeded = Math
						.abs(whole_dx) < TOUCHMOVE_MIN_DND_DELTA_TO_NOT_REVERT_TO_CLICK_FROM_DND
						&& Math.abs(whole_dy) < TOUCHMOVE_MIN_DND_DELTA_TO_NOT_REVERT_TO_CLICK_FROM_DND;
			}

			// The pan is reverted before drag-and-drop is switched off, so the release happens at
			// the original position.
			if (doubleClickNeeded) {
				// Send double left press

				// revert pan changes
				pan(-whole_dx, -whole_dy);
			}

			// inject simulated UP press event (left mouse button)
			ddTurnedOn = false;
			controller.mouseController.setDragAndDrop(ddTurnedOn);
			setState(STATE_DEFAULT);

			// The double click is queued only after the drag has been released.
			if (doubleClickNeeded) {
				// send left click after sending relative movements reset
				sendClickWaitMessage();
				SimpleClicksToPerform += 2;
				resetDelta();
			}
			break;

		case MotionEvent.ACTION_MOVE:
			float dx, dy;
			dx = x - oldX;
			dy = -1.0f * (y - oldY); // the y-axis points upwards, the screen
										// coordinates, downwards

			whole_dx += dx;
			whole_dy += dy;
			pan(dx, dy);
			doRendering(ScreenView.REFRESH);
			break;

		default:
			setState(STATE_DEFAULT);
			break;
		}
	}

	public boolean isFingerOnScreen() {
		return fingerOnScreen;
	}
	
	void suppressMotion() {
		suppressingMotion = true;
	}

	/**
	 * Routes each touch event to the direct-mouse view, the multi-touch controller or the
	 * single-touch state machine. Any exception is handed to GuardianInterface and the event is
	 * reported as not handled.
	 */
	@Override
	public boolean onTouchEvent(final MotionEvent event) {

		try {
			
			boolean result = true;

			userTouching = (event.getAction() != MotionEvent.ACTION_UP);


			// In direct mouse mode the direct-mouse view gets each event first; if it consumes the
			// event, nothing below runs.
			if ((!directMode()) || directMouseView == null
					|| !directMouseView.onTouchEvent(event)) {
				final int action = event.getAction();

				if (suppressingMotion) {
					if (action == MotionEvent.ACTION_MOVE) {
						return false;
					} else {
						suppressingMotion = false;
					}
				}
				
				// A new touch stops any pointer motion still running in the mouse controller.
				switch (action) {
				case (MotionEvent.ACTION_DOWN):
					fingerOnScreen = true;
					controller.mouseController.stopMotion();
					break;
				case (MotionEvent.ACTION_UP):
					fingerOnScreen = false;
					break;
				}

				if (multiTouchController.onTouchEvent(event)) {
					// Only a multi-touch event that caused no zoom or scroll, in neither mode, and
					// with no three-finger gesture active arms the right-click timer.
					if (!scaleOrScrollOccured && !isScrollMode && !isZoomMode
							&& !multiTouchController.isThreeFingerGestureActive())
						startRightClickSenderTimer();
					resetScrollAndZoomModeOnUp(action);
					// Folding the latest zoom and scroll times in lets a zoom or scroll during the
					// timer's sleep cancel the pending right click.
					lastMultiTouchEventTime = Math.max(lastScrollTime,
							Math.max(lastZoomTime, lastMultiTouchEventTime));
					scaleOrScrollOccured = false;
					if (action == MotionEvent.ACTION_DOWN) {
						setState(STATE_FIRST_TD_HAPPENED);
					}
					
					if (action == MotionEvent.ACTION_UP) {
						setState(STATE_DEFAULT);
					}

				} else {
					// Single-touch path: the state handler reads oldX and oldY as the previous
					// position, and they are updated only after it returns.
					resetScrollAndZoomModeOnUp(action);

					lastEventX = event.getX();
					lastEventY = event.getY();

					switch (state) {
					case STATE_DEFAULT:
						handleStateDefault(lastEventX, lastEventY, action);
						break;
					case STATE_FIRST_TD_HAPPENED:
						handleStateFirstTDHappened(lastEventX, lastEventY,
								action);
						break;
					case STATE_PAN:
						handleStatePan(lastEventX, lastEventY, action);
						break;
					case STATE_NON_PAN:
						handleStateNonPan(lastEventX, lastEventY, action);
						break;
					case STATE_DC_OR_DND:
						handleStateDCorDND(lastEventX, lastEventY, action);
						break;
					case STATE_DND:
						handleStateDND(lastEventX, lastEventY, action);
						break;
					}

					oldX = lastEventX;
					oldY = lastEventY;
				}
			}

			return result;
			
		} catch (Exception e) {
			
			GuardianInterface.handleException(e);
		}
		
		return false;
	}

	/**
	 * Returns whether the toolbar should show in a state: hidden while dragging and null, meaning
	 * no change, for panning or unknown states.
	 */
	private Boolean shouldDisplayToolbar(int state) {
		final Boolean display;
		switch (state) {
		case STATE_DEFAULT:
		case STATE_FIRST_TD_HAPPENED:
		case STATE_NON_PAN:
		case STATE_DC_OR_DND:
			display = true;
			break;
		case STATE_DND:
			display = false;
			break;
		default:
			display = null;
			break;
		}
		return display;
	}
	
	/**
	 * Stores the state and fades the toolbar only when the wanted visibility differs from the
	 * current one.
	 */
	public void setState(int state) {
		Boolean toolbarFuture = shouldDisplayToolbar(state);
		this.state = state;
		if (toolbarFuture != null && toolbarFuture != toolbarVisible) {
			if (true == toolbarFuture) {
				rcUIFadeIn();
			} else {
				rcUIFadeOut();
			}
		}
	}
	
	/**
	 * Both fade helpers track toolbarVisible, so repeated calls reach the controller only once per
	 * change.
	 */
	private void rcUIFadeIn() {
		if (true != toolbarVisible) {
			controller.rcUIFadeIn();
			toolbarVisible = true;
		}
	}
	
	private void rcUIFadeOut() {
		if (toolbarVisible) {
			controller.rcUIFadeOut();
			toolbarVisible = false;
		}
	}

	private void resetScrollAndZoomModeOnUp(int action) {
		if (action == MotionEvent.ACTION_UP) {
			isScrollMode = false;
			isZoomMode = false;
		}
	}

	/**
	 * Trackball events are only logged; returning false leaves them unhandled.
	 */
	@Override
	public boolean onTrackballEvent(MotionEvent event) {
		final int currentY = (int) (event.getY() * 10.0f);

		switch (event.getAction()) {

		case MotionEvent.ACTION_DOWN:
			if (FileLogger.FULL_LOG_ENABLED)
				logger.d("TrackBall ACTION_DOWN Y:" + currentY);
			break;

		case MotionEvent.ACTION_UP:
			if (FileLogger.FULL_LOG_ENABLED)
				logger.d("TrackBall ACTION_UP Y:" + currentY);
			break;

		case MotionEvent.ACTION_MOVE:
			if (FileLogger.FULL_LOG_ENABLED)
				logger.d("TrackBall ACTION_MOVE Y:" + currentY);
			break;
		}

		return false;
	}

	@Override
	public void invalidateTexture(final RemoteScreenData.UpdateRectangle[] textureIndices) {
		// Runs on the calling thread, unlike cursor data, which is queued onto the GL thread.
		renderer.screen.invalidateTexture(textureIndices);
	}

	@Override
	public void setCursorData(final Cursor cursor) {
		queueEvent(new Runnable() {
			public void run() {
				renderer.screen.setCursorData(cursor);
			}
		});
	}

	void setScale(float scale) {
		renderer.setScale(scale);
	}

	float getScale() {
		return renderer.getScale();
	}

	/**
	 * Initializes the scale right away but queues the screen initialization on the renderer, so it
	 * runs later than this call.
	 */
	public void initRC() {
		renderer.initScale();
		renderer.queueEvent(new Runnable() {
			public void run() {
				renderer.screen.initialize();
			}
		});
	}

	public void initTextures() {
		renderer.queueInitTextures();
	}

	/**
	 * The stopped flag makes repeated stop or start calls queue their GL work only once per
	 * change.
	 */
	public void stopRendering() {

		if (!stopped) {
			stopped = true;
			queueEvent(new Runnable() {
				public void run() {
					renderer.stopRendering();
					renderer.screen.stopCurrentRendering();
				}
			});
		}
	}

	public void startRendering() {

		if (stopped) {
			stopped = false;
			queueEvent(new Runnable() {
				public void run() {
					renderer.startRendering();
					renderer.screen.startCurrentRendering();
				}
			});
			// After restarting, a refresh is posted so the view is redrawn without waiting for new
			// data.
			refresh();
		}
	}

	/**
	 * Posts an invalidate and a REFRESH message; the handler then requests focus, invalidates
	 * again and tells the controller that rendering is needed.
	 */
	public void refresh() {
		postInvalidate();
		refreshMessage = Message.obtain();
		refreshMessage.setTarget(handler);
		refreshMessage.what = REFRESH;
		refreshMessage.sendToTarget();
	}

	// ---------------------------------------------------------------------------
	//
	// MultiTouch Object Canvas
	//
	// ---------------------------------------------------------------------------

	@Override
	public void selectObject(Object obj, MultiTouchController.PointInfo touchPoint) {

	}

	/**
	 * The whole view is the single draggable object for any touch point.
	 */
	@Override
	public Object getDraggableObjectAtPoint(MultiTouchController.PointInfo touchPoint) {
		return this;
	}

	/**
	 * Gives the multi-touch controller its starting point: the last offsets and the renderer's
	 * current scale.
	 */
	@Override
	public void getPositionAndScale(Object obj,
			MultiTouchController.PositionAndScale objPosAndScaleOut) {
		objPosAndScaleOut.set(lastXOffset, lastYOffset, getScale());
	}

	public void stopRightClick() {
		rightClicksToPerform = 0;
	}

	/**
	 * Turns multi-touch moves into a zoom or a vertical wheel scroll, never both in one call, and
	 * cancels any pending right click when either happens. Returns false for single-touch points
	 * so the controller ignores them.
	 */
	public boolean setPositionAndScale(Object obj,
			MultiTouchController.PositionAndScale newObjPosAndScale,
			MultiTouchController.PointInfo touchPoint) {
		boolean result = true;

		scaleOrScrollOccured = false;

		long currTime = System.currentTimeMillis();

		if (!touchPoint.isMultiTouch()) {
			result = false;
		} else {
			// trigger Scale request
			float newScale = newObjPosAndScale.getScale();
			// Ratio of proposed to current scale in percent; for example 1.05 over 1.0 gives 105,
			// which zooms, while 0.98 gives 98, which is inside the dead band and does nothing.
			float scaleRatio = newScale / getScale() * 100.0f;
			if (!isScrollMode
					&& (scaleRatio >= MIN_SCALE_RATIO_HIGH || scaleRatio <= MAX_SCALE_RATIO_LOW)
					&& (lastScrollTime + MIN_TIME_BETWEEN_SCROLL_AND_ZOOM < currTime)) {
				scaleOrScrollOccured = true;
				rightClicksToPerform = 0;
				isZoomMode = true;
				lastZoomTime = currTime;

				// The scale is clamped to the range from the renderer's minimum up to 2.0, and the
				// controller's drag is reset when a limit is hit.
				if (newScale < renderer.minScale) {
					newScale = renderer.minScale;
					multiTouchController.resetDrag();
				}
				if (newScale > 2.0f) {
					newScale = 2.0f;
					multiTouchController.resetDrag();
				}
				setScale(newScale);
				doRendering(ScreenView.REFRESH);
			}

			// trigger Scroll request
			float newXOffset = newObjPosAndScale.getXOff();
			float newYOffset = newObjPosAndScale.getYOff();
			float deltaY = newYOffset - lastYOffset;

			if ((lastZoomTime + MIN_TIME_BETWEEN_SCROLL_AND_ZOOM < currTime)
					&& !scaleOrScrollOccured && 0 != deltaY) {
				scrollCntY += deltaY;

				// Integer division truncates toward zero; for example a count of 75 rounds to 75,
				// gives 2 steps and leaves 15 for later.
				int reducedDeltaY = Math.round(scrollCntY) / scrollMultiplier;
				if (!isZoomMode && Math.abs(reducedDeltaY) >= scrollLaunchLimit) {
					// The full amount is taken from the count before clamping, so steps beyond
					// MAX_ONETIME_SCROLL_Y are dropped; a count of 200 gives 6 steps, leaves 20
					// and sends 4.
					scrollCntY -= reducedDeltaY * scrollMultiplier;
					if (reducedDeltaY > MAX_ONETIME_SCROLL_Y) {
						reducedDeltaY = MAX_ONETIME_SCROLL_Y;
					}
					if (reducedDeltaY < -MAX_ONETIME_SCROLL_Y) {
						reducedDeltaY = -MAX_ONETIME_SCROLL_Y;
					}

					lastScrollTime = currTime;
					final int scrollValue = reducedDeltaY;

					// The scroll is sent on the sender thread so the touch thread does not wait on
					// the network.
					Sender.runOnSenderThread(new Runnable() {
						public void run() {
							Sender.sendMouseAction(0, scrollValue, 4, 0);	
						}
					});

					scaleOrScrollOccured = true;
					rightClicksToPerform = 0;
					isScrollMode = true;
				}
			} else
				scrollCntY = 0;
			// Offsets are always stored, even when nothing was sent, so the next delta is measured
			// from this event; a skipped or blocked scroll resets the scroll count.
			lastXOffset = newXOffset;
			lastYOffset = newYOffset;

			// Writes back the offsets and the scale, clamped if a zoom hit a limit.
			newObjPosAndScale.set(newXOffset, newYOffset, newScale);
		}

		return result;
	}
	
	/**
	 * Converts the renderer's local pointer Y, a fraction of the view, to pixels by scaling it
	 * with the view height.
	 */
	public int getMouseLocalY() {
		return (int) (renderer.screen.getMousePanYLocal() * this.getHeight());
	}
	
	/**
	 * Flicks are allowed only when no gesture is in progress.
	 */
	public boolean isFlickAllowed() {
		return state == STATE_DEFAULT;
	}
	
	public boolean isUserTouching() {
		return userTouching;
	}

	/**
	 * Direct mode is read from the remote screen's scroll mode on each call, so it follows changes
	 * without any event.
	 */
	private boolean directMode() {
		return Constants.RC_MODE_MOUSE_DIRECT == controller.getRemoteScreen().getScrollMode();
	}

	@Override
	public void setUpdateBaseTextureSuspended(boolean value) {
		renderer.screen.setUpdateBaseTextureSuspended(value);
	}

	@Override
	public void waitUntilCleanIfNotAlreadySuspended() {
		renderer.screen.waitUntilCleanIfNotAlreadySuspended();
	}

	/**
	 * The first changed layout after a configuration change is skipped; otherwise, a layout
	 * reaching the full display height while the top toolbar is hidden makes the controller hide
	 * the keyboard.
	 */
	@Override
	protected void onLayout(boolean changed, int left, int top, int right,
			int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		if (changed) {
			if (configurationChanged) { 
				configurationChanged = false;
			} else {
				if (bottom == Controller.getInstance().getDisplay().getHeight()
						&& !controller.isTopToolbarVisible()) {
					controller.hideKeyboard(null);
				}
			}
		}
	}

	void onConfigurationChanged() {
		configurationChanged = true;
	}}
