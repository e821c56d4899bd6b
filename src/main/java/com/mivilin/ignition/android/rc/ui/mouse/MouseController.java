/*
 * Keeps the local pointer position, clamps it to the remote screen size, and forwards moves and
 * button events to the remote side through Sender on a background ControllerThread. moveTo only
 * stores the newest position and flags it. The thread sends at most one move per pass, so rapid
 * moves are merged. Button events wait in a queue and are sent at most one per pass, spaced more
 * than 70 ms apart. The last two move samples give a speed that extrapolatePanD decays
 * exponentially for inertial panning. reset must run first to size the screen and start the
 * thread; close stops it.
 */
package com.mivilin.ignition.android.rc.ui.mouse;

import com.mivilin.ignition.android.Constants;
import com.mivilin.ignition.android.Controller;
import com.mivilin.ignition.android.rc.net.ReadBuffer;
import com.mivilin.ignition.android.rc.net.Sender;
import com.mivilin.ignition.android.rc.thread.AlertableThread;
import com.mivilin.ignition.android.rc.ui.IScreenSurface;
import com.mivilin.ignition.android.rc.ui.RemoteScreenController;
import com.mivilin.ignition.android.util.FileLogger;

import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicBoolean;

public class MouseController {

    /**
     * calculateAverages drops a flick whose squared speed is below (this / scale)^2, in px per ms,
     * so slow releases get no inertia.
     */
    private static final float SPEED_CUTOFF_STARTINERTIA = 0.3f;

    /**
     * Per-axis speed below this, in px per ms, ends extrapolation on that axis.
     */
    private static final float SPEED_CUTOFF = 0.005f;

    /**
     * Speed is multiplied by 0.995 per millisecond; the log form lets 0.995^dt be computed as
     * exp(ln 0.995 * dt).
     */
    private static final float DAMPING_PER_MILLISEC = 0.995f;
    private static final float LOGDAMPING_PER_MILLISEC = (float) Math.log(DAMPING_PER_MILLISEC);

    private static final int COORD_X = 0;
    private static final int COORD_Y = 1;
    private static final int COORD_TIME = 2;

    /**
     * Extrapolate average speed on point for how many points?<br>
     * 2 or more
     */
    private static final int EXTRAPOLATE_AVERAGE_ON_POINTS = 2;

    /**
     * Action codes passed to Sender.sendMouseAction; moves always go with button 0.
     */
    private static final int MOUSE_MOVE = 0;
    private static final int MOUSE_CLICK_DOWN = 1;
    private static final int MOUSE_CLICK_UP = 2;

    private static FileLogger.Logger logger = FileLogger.getLogger(MouseController.class.getSimpleName());

    /**
     * Each of a double click's four events goes out in a separate pass, more than 70 ms after the
     * previous one.
     */
    private static final long MOUSECLICKACTION_SEND_INTERVAL = 70;
    /**
     * Serves as the thread's wait bound and as the age of the last sent move beyond which moveTo
     * wakes the thread at once.
     */
    private static final long MOUSEMOVE_GATHER_INTERVAL = 40;

    /**
     * Below this many ms the cubic series replaces Math.exp; at 100 ms its argument is about -0.5.
     */
    private static final long FASTEXP_SUFFICES_INTERVAL = 100;

    /**
     * Index of the moveData slot that holds the newest sample.
     */
    private int moveIndex = 0;
    private int screenHeight = 0;
    private int screenWidth = 0;
    private int mouseX = 0;
    private int mouseY = 0;

    /**
     * Written by ControllerThread and read by moveTo on the caller's thread.
     */
    private volatile long lastMouseMoveSent = 0;
    private volatile long lastMouseClickActionSent = 0;

    private volatile boolean stopped = false;
    private volatile boolean running = false;
    /**
     * True between reset and the first moveTo, which seeds every sample slot with that point.
     */
    private boolean starting = false;

    private int currentMouseButton = Constants.RC_MOUSE_MODE_LEFT;

    /**
     * Set whenever the position changes and cleared by the thread when it sends a move. Checks
     * that lead to a wake-up hold its lock.
     */
    private final AtomicBoolean positionOutdated = new AtomicBoolean(true);
    /**
     * Queued button events; the thread polls one per pass.
     */
    private ConcurrentLinkedQueue<MouseEvent> mouseQueue = new ConcurrentLinkedQueue<MouseEvent>();

    /**
     * Last pointer position reported by the remote side; the flag stays set until
     * unsetRemoteMoved.
     */
    private boolean remoteMoveTo = false;
    private int remoteMouseX;
    private int remoteMouseY;

    private ControllerThread thread;

    /**
     * calculateAverages only computes a speed while this is true; hasInertia only reports speed
     * while it is false.
     */
    private boolean rigidMove = true;
    /**
     * Per-axis speed in px per ms from the last two samples; extrapolatePanD decays it in place.
     */
    private float[] averageSpeed = new float[2];
    private RemoteScreenController controller;

    /**
     * <pre>
     *    index 0 X coordinate
     *    index 1 Y coordinate
     *    index 2 time of the move
     * </pre>
     *
     * <pre>
     *    sub-index:
     *    switches from 0 through EXTRAPOLATE_AVERAGE_ON_POINTS-1
     * </pre>
     *
     */
    private long[][] moveData; // average speed calculation

    /**
     * Allocates one row each for x, y and time, with one slot per sample.
     */
    public MouseController(RemoteScreenController controller) {
        this.controller = controller;
        moveData = new long[3][];
        for (int i = 0; i < moveData.length; i++) {
            moveData[i] = new long[EXTRAPOLATE_AVERAGE_ON_POINTS];
        }
    }

    /**
     * Sets the clamp size, restarts the send timers and button, and starts ControllerThread if
     * none is running. The position is marked as sent, so nothing goes out until the next moveTo.
     */
    public void reset(int screenWidth, int screenHeight) {
        stopped = false;
        this.screenWidth = screenWidth;
        this.screenHeight = screenHeight;
        lastMouseMoveSent = System.currentTimeMillis();
        lastMouseClickActionSent = System.currentTimeMillis();
        starting = true;
        validateMousePosition();
        currentMouseButton = Constants.RC_MOUSE_MODE_LEFT;

        synchronized (positionOutdated) {
            positionOutdated.set(false);
        }

        // running is tested under the same lock exitIfStopped uses. A thread that is exiting
        // therefore clears running before a later reset checks it, and that reset starts a fresh
        // thread.
        synchronized (this) {
            stopped = false;
            if (!running) {
                running = true;
                thread = new ControllerThread();
                thread.start();
            }
        }
    }

    /**
     * The thread calls this before every pass; clearing both flags lets a later reset start a new
     * thread.
     */
    private synchronized boolean exitIfStopped() {
        if (stopped) {
            running = false;
            stopped = false;
            return true;
        }
        return false;
    }

    public void close() {
        stopWork();
    }

    /**
     * Wakes the thread so it notices stopped without waiting out the interval.
     */
    private void stopWork() {
        stopped = true;
        if (thread != null) {
            thread.doWork();
        }
    }

    public int getMouseX() {
        return mouseX;
    }

    public int getMouseY() {
        return mouseY;
    }

    private void fillMotionData(int index, long x, long y, long time) {
        moveData[COORD_X][index] = x;
        moveData[COORD_Y][index] = y;
        moveData[COORD_TIME][index] = time;
    }

    public void moveTo(int newx, int newy) {
        final long time = System.currentTimeMillis();

        // After reset every slot gets this point, so the first speed is zero instead of being
        // measured against stale samples.
        if (starting) {
            for (int i = 0; i < EXTRAPOLATE_AVERAGE_ON_POINTS; i++) {
                fillMotionData(i, newx, newy, time);
            }
        }
        mouseX = newx;
        mouseY = newy;
        validateMousePosition();

        positionOutdated.set(true);
        // If no move has gone out for over 40 ms, the thread is woken now; otherwise the move
        // waits for its next pass.
        if (lastMouseMoveSent + MOUSEMOVE_GATHER_INTERVAL < System.currentTimeMillis() && thread != null) {
            // send directly
            thread.doWork();
        }
        // A new slot is used only when the time differs from the newest sample, so moves within
        // the same millisecond overwrite one slot and the interval never becomes zero. Example:
        // slots at 100 and 120 ms with newest index 1; a move at 140 ms advances to index 0 and
        // overwrites the 100 ms sample.
        if (moveData[COORD_TIME][moveIndex] != time) {
            moveIndex++;
            if (moveIndex >= EXTRAPOLATE_AVERAGE_ON_POINTS) {
                moveIndex = 0;
            }
        }
        fillMotionData(moveIndex, newx, newy, time);
        if (starting) {
            averageSpeed[COORD_X] = 0.0f;
            averageSpeed[COORD_Y] = 0.0f;
            starting = false;
        }
    }

    /**
     * Clamps each axis to [0, size-1]; while a size is 0, as before reset, only negatives are
     * clamped.
     */
    public void validateMousePosition() {
        if (mouseX >= screenWidth && screenWidth > 0) {
            mouseX = screenWidth - 1;
        } else if (mouseX < 0) {
            mouseX = 0;
        }

        if (mouseY >= screenHeight && screenHeight > 0) {
            mouseY = screenHeight - 1;
        } else if (mouseY < 0) {
            mouseY = 0;
        }
    }

    public void setMouseMode(int mode) {
        currentMouseButton = mode;
    }

    public void actionMouseClick() {
        actionMouseClick(currentMouseButton);
    }

    public void actionMouseDoubleClick() {
        actionMouseDoubleClick(currentMouseButton);
    }

    /**
     * Calls sendPosition first, so the thread sends the pending move in the same pass and before
     * the button-down. The events carry the current coordinates.
     */
    public void actionMouseClick(int button) {
        if (FileLogger.FULL_LOG_ENABLED) {
            logger.d("Single mouse click x:" + mouseX + " y:" + mouseY);
        }
        sendPosition();
        mouseQueue.add(new MouseEvent(mouseX, mouseY, MOUSE_CLICK_DOWN, button));
        mouseQueue.add(new MouseEvent(mouseX, mouseY, MOUSE_CLICK_UP, button));
        if (thread != null) {
            thread.doWork();
        } else {
            if (FileLogger.LOG_ENABLED) {
                Controller.getPublicLogger().e("Mouse controller thread is null!");
            }
        }
    }

    /**
     * Queues two down/up pairs, which go out over four passes.
     */
    public void actionMouseDoubleClick(int button) {
        if (FileLogger.FULL_LOG_ENABLED) {
            logger.d("Double mouse click x:" + mouseX + " y:" + mouseY);
        }
        sendPosition();
        mouseQueue.add(new MouseEvent(mouseX, mouseY, MOUSE_CLICK_DOWN, button));
        mouseQueue.add(new MouseEvent(mouseX, mouseY, MOUSE_CLICK_UP, button));
        mouseQueue.add(new MouseEvent(mouseX, mouseY, MOUSE_CLICK_DOWN, button));
        mouseQueue.add(new MouseEvent(mouseX, mouseY, MOUSE_CLICK_UP, button));
        if (thread != null) {
            thread.doWork();
        } else {
            if (FileLogger.LOG_ENABLED) {
                Controller.getPublicLogger().e("Mouse controller thread is null!");
            }
        }
    }

    /**
     * Queues a button-down for true and a button-up for false, using the current mode button;
     * GLDirectMouse calls it with each across a drag.
     */
    public void setDragAndDrop(boolean dragAndDrop) {
        sendPosition();
        if (dragAndDrop) {
            mouseQueue.add(new MouseEvent(mouseX, mouseY, MOUSE_CLICK_DOWN, currentMouseButton));
        } else {
            mouseQueue.add(new MouseEvent(mouseX, mouseY, MOUSE_CLICK_UP, currentMouseButton));
        }
        if (thread != null) {
            thread.doWork();
        } else {
            if (FileLogger.LOG_ENABLED) {
                Controller.getPublicLogger().e("Mouse controller thread is null!");
            }
        }
    }

    /**
     * Wakes the thread only when a move is pending, holding the same lock run uses to clear the
     * flag.
     */
    public void sendPosition() {
        synchronized (positionOutdated) {
            if (positionOutdated.get() && thread != null) {
                thread.doWork();
            }
        }
    }

    /**
     * Wraps an index into the slot range; with 2 slots, 2 becomes 0 and -1 becomes 1.
     */
    private int indexValidate(int newValue) {
        if (newValue >= EXTRAPOLATE_AVERAGE_ON_POINTS) {
            newValue = newValue % EXTRAPOLATE_AVERAGE_ON_POINTS;
        } else if (newValue < 0) {
            newValue = (newValue % EXTRAPOLATE_AVERAGE_ON_POINTS) + EXTRAPOLATE_AVERAGE_ON_POINTS;
        }

        return newValue;
    }

    /**
     * With two slots, moveIndex + 1 is the older sample. Speed is position change over time: x 10
     * at 120 ms and x 30 at 140 ms give 20/20 = 1.0 px/ms. An interval of zero or less gives 0.
     */
    private void calculateAverageSpeed(int coordinate) {
        int prevIndex = indexValidate(moveIndex + 1);
        long averagingTime = moveData[COORD_TIME][moveIndex] - moveData[COORD_TIME][prevIndex];
        if (averagingTime <= 0) {
            averageSpeed[coordinate] = 0;
        } else {
            long diff = moveData[coordinate][moveIndex] - moveData[coordinate][prevIndex];
            averageSpeed[coordinate] = diff / ((float) averagingTime);

        }
    }

    /**
     * Compares squared speed with the squared cutoff to avoid a square root. The cutoff is divided
     * by scale, so scale 2 sets it at 0.15 px/ms.
     */
    public void calculateAverages(float scale) {
        if (true == rigidMove) {
            calculateAverageSpeed(COORD_X);
            calculateAverageSpeed(COORD_Y);
            float speed2 = averageSpeed[COORD_X] * averageSpeed[COORD_X] + averageSpeed[COORD_Y]
                    * averageSpeed[COORD_Y];
            if (speed2 < (SPEED_CUTOFF_STARTINERTIA * SPEED_CUTOFF_STARTINERTIA) / scale / scale) {
                averageSpeed[COORD_X] = 0;
                averageSpeed[COORD_Y] = 0;
            }

            if (FileLogger.FULL_LOG_ENABLED) {
                logger.i("flick speed: "
                        + scale * Math.sqrt(averageSpeed[COORD_X] * averageSpeed[COORD_X] + averageSpeed[COORD_Y]
                                * averageSpeed[COORD_Y])
                        + " threshold: " + SPEED_CUTOFF_STARTINERTIA);
            }
        }
    }

    /**
     * Returns the displacement since the newest sample: speed decayed by 0.995^dt, times dt. The
     * decayed speed is stored back, so repeated calls compound the damping. Example: dt 40 and
     * speed 1.0 give about 0.818 and a return of about 32.7.
     */
    private float extrapolatePanD(int coordinate, long currTime) {
        if (Math.abs(averageSpeed[coordinate]) < SPEED_CUTOFF) {
            averageSpeed[coordinate] = 0;
            return 0;
        }

        long timeDiff = currTime - moveData[COORD_TIME][moveIndex];

        // short intervals use the cheaper series approximation
        if (timeDiff < FASTEXP_SUFFICES_INTERVAL) {
            averageSpeed[coordinate] *= fastExp(LOGDAMPING_PER_MILLISEC * timeDiff);
        } else {
            averageSpeed[coordinate] *= Math.exp(LOGDAMPING_PER_MILLISEC * timeDiff);
        }

        return averageSpeed[coordinate] * timeDiff;
    }

    /**
     * Cubic Taylor series of e^x; at x = -0.2 it gives 0.81867 against 0.81873.
     */
    private float fastExp(float x) {
        return 1 + x + (x * x) / 2f + (x * x * x) / 6f;
    }

    public float extrapolatePanDX(long currTime) {
        return extrapolatePanD(COORD_X, currTime);
    }

    public float extrapolatePanDY(long currTime) {
        return extrapolatePanD(COORD_Y, currTime);
    }

    /**
     * Zeroing speed makes hasInertia false and makes extrapolation return 0.
     */
    public void stopMotion() {
        averageSpeed[COORD_X] = 0;
        averageSpeed[COORD_Y] = 0;
    }

    /**
     * Reads the remote pointer from offsets 8 and 12, raises the remote-moved flag and asks the
     * surface, if any, to render.
     */
    public void handlePacketMOUSEMOVED(ReadBuffer data) {
        remoteMouseX = data.peekInt(8);
        remoteMouseY = data.peekInt(12);
        remoteMoveTo = true;
        IScreenSurface surface = controller.getScreenSurface();
        if (surface != null) {
            surface.doRendering(0);
        }
    }

    public boolean isRemoteMoved() {
        return remoteMoveTo;
    }

    public void unsetRemoteMoved() {
        remoteMoveTo = false;
    }

    public int getRemoteMouseX() {
        return remoteMouseX;
    }

    public int getRemoteMouseY() {
        return remoteMouseY;
    }

    public void setRigidMove(boolean rigidMove) {
        this.rigidMove = rigidMove;
    }

    /**
     * True only in non-rigid mode while either axis is at or above SPEED_CUTOFF.
     */
    public boolean hasInertia() {
        return !rigidMove && (Math.abs(averageSpeed[COORD_X]) >= SPEED_CUTOFF || Math.abs(averageSpeed[COORD_Y]) >= SPEED_CUTOFF);
    }

    /**
     * Holds position, action and button as they were when the event was queued.
     */
    class MouseEvent {

        private int mouseX;
        private int mouseY;
        private int mouseAction;
        private int mouseButton;

        public MouseEvent(int mouseX, int mouseY, int mouseAction, int mouseButton) {
            super();
            this.mouseX = mouseX;
            this.mouseY = mouseY;
            this.mouseAction = mouseAction;
            this.mouseButton = mouseButton;
        }

    }

    /**
     * Each pass sends at most one move and one queued button event.
     */
    private class ControllerThread extends AlertableThread {
        @Override
        public void run() {
            running = true;
            while (!exitIfStopped()) {
                // The wait is bounded by the 40 ms gather interval; the doWork calls elsewhere
                // wake it sooner.
                waitUntilAlerted(MOUSEMOVE_GATHER_INTERVAL);
                // Once stopped, nothing is sent and the loop condition ends the thread.
                if (stopped) {
                    continue;
                }
                boolean outdated;
                synchronized (positionOutdated) {
                    // The flag is cleared atomically under the lock, so a move flagged after this
                    // point is sent on the next pass.
                    outdated = positionOutdated.getAndSet(false);
                }
                if (outdated) {
                    Sender.sendMouseAction(mouseX, mouseY, MOUSE_MOVE, 0);
                    lastMouseMoveSent = System.currentTimeMillis();
                }

                // Sends at most one queued event per pass, and only once 70 ms have passed since
                // the last.
                if (!mouseQueue.isEmpty()
                        && System.currentTimeMillis() - lastMouseClickActionSent > MOUSECLICKACTION_SEND_INTERVAL) {
                    final MouseEvent mc = mouseQueue.poll();
                    Sender.sendMouseAction(mc.mouseX, mc.mouseY, mc.mouseAction, mc.mouseButton);
                    lastMouseClickActionSent = System.currentTimeMillis();
                }
            }
        }
    }
}
