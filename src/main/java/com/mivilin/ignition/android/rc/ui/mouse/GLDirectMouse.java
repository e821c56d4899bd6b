/*
 * Draws an on-screen mouse sprite a fixed gap below the remote pointer and turns touches on it
 * into pointer moves and clicks sent through MouseController. The sprite has a body and a top
 * strip split into left and right buttons. Tapping a button sends that click at once. Dragging the
 * body moves the pointer through the renderer. A short tap on the body is counted and sent after a
 * delay, so two quick taps become a double click. Pressing the body while a tap is still pending
 * starts drag-and-drop. init must run before draw, and draw must run before onTouchEvent, because
 * draw computes the hit rectangles that touch handling reads.
 */
package com.mivilin.ignition.android.rc.ui.mouse;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.opengl.GLUtils;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;

import com.mivilin.ignition.android.Constants;
import com.mivilin.ignition.android.Controller;
import com.mivilin.ignition.android.guardian.GuardianInterface;
import com.mivilin.ignition.android.rc.ui.RemoteScreenController;
import com.mivilin.ignition.android.rc.ui.ScreenRenderer;
import com.mivilin.ignition.android.util.Util;
import com.mivilin.ignitioneu.android.R;

import java.nio.ByteBuffer;
import java.nio.IntBuffer;

import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;
import javax.microedition.khronos.opengles.GL11Ext;

public class GLDirectMouse {
    /**
     * A body press released sooner than this many milliseconds still counts as a click; a longer
     * press only moves the pointer.
     */
    static final int CLICK_TIMEOUT = 500;
    /**
     * Delay before a counted body tap is sent, which leaves room for a second tap to turn it into
     * a double click.
     */
    static final int CLICK_SEND_TIMEOUT = 750;

    /**
     * STATE_* values also index textures, so the current state selects the sprite that draw binds.
     */
    private static final int STATE_REST = 0;
    private static final int STATE_ACTIVE = 1;
    private static final int STATE_ACTIVELEFT = 2;
    private static final int STATE_ACTIVERIGHT = 3;

    /**
     * Records where the current press started; ACTION_UP uses it to choose which click to send.
     */
    private static final int PRESSING_LEFT = 1;
    private static final int PRESSING_RIGHT = 2;
    private static final int PRESSING_CHOSEN = 3;

    private static final int MOUSE_WIDTH_DP = 78;
    private static final int MOUSE_HEIGHT_DP = 78;
    /**
     * Pixel sizes are derived once from the screen density; the constructor sets the factors.
     */
    private final int MOUSE_WIDTH;
    private final int MOUSE_HEIGHT;
    private final int MOUSE_BUTTON_HEIGHT;
    private final int MOUSE_BUTTON_OVERREACH;
    private final int DISTANCE_FROM_POINTER;
    private final boolean drawTextureEnabled;
    /**
     * Set in init and zero before it, so getBottomScreenPadding leaves the toolbar out until init
     * has run.
     */
    private int bottomToolbarHeight;

    /**
     * Built only for the quad path; it stays null when glDrawTexiOES is used.
     */
    private final IntBuffer mouseVertexBuf;
    private IntBuffer mouseTextureBuf;

    private MouseController mouseController;

    /**
     * Stored in touch coordinates with a top-left origin and refreshed on every draw.
     */
    private float mouseX; // mouse coordinates
    private float mouseY;
    /**
     * Holds finger minus pointer at ACTION_DOWN. Each move subtracts it, so the pointer keeps its
     * offset from the finger instead of jumping under it.
     */
    private float dragPointerDiffX; // pointer offsets diff
    private float dragPointerDiffY;

    private Context context;
    private ScreenRenderer renderer;

    /**
     * These rectangles are in touch coordinates and are rebuilt by every draw, so touches hit-test
     * against the sprite's last drawn position.
     */
    private Rect bounds = new Rect(); // bounds of whole mouse
    private Rect boundsLeft = new Rect(); // bounds of top left button
    private Rect boundsRight = new Rect(); // bounds of top right button
    /**
     * Holds one texture name per STATE_* sprite, generated in init.
     */
    private int[] textures = new int[4];
    private long pressTime;
    private int pressingButton; // PRESSING_*
    private int state = STATE_REST; // STATE_*
    private boolean dragAndDrop;
    private boolean pressed = false;
    private boolean moveable; // is currently in a moving mode
    /**
     * Set back to zero when the body is pressed again before the delayed send fires; that press
     * then becomes a drag-and-drop.
     */
    private int delayedClickCount; // chosen-button clicks waiting to be sent

    public GLDirectMouse(Context context, ScreenRenderer renderer) {
        this.context = context;
        this.renderer = renderer;

        // the "drawtexture" workaround flag is queried, but texture drawing is always used
        Controller.getInstance().getWorkaroundMgr().getBool("drawtexture");
        drawTextureEnabled = true;

        // Density falls back to 120 dpi when unknown. At 240 dpi the sprite is 240/160*78 = 117
        // px; at 120 dpi it is (int) 58.5 = 58 px.
        Integer densityDpi = Controller.getInstance().getDensityDpi();

        if (densityDpi == null) {
            densityDpi = 120;
        }

        MOUSE_WIDTH = (int) ((densityDpi / 160.0f) * MOUSE_WIDTH_DP);
        MOUSE_HEIGHT = (int) ((densityDpi / 160.0f) * MOUSE_HEIGHT_DP);

        // The button strip is the top 0.40625 of the sprite and reaches 0.2667 of its width above
        // it; for a 117 px sprite these are 47 and 31 px. The gap between pointer and sprite
        // equals the sprite height.
        MOUSE_BUTTON_HEIGHT = (int) (MOUSE_HEIGHT * 0.40625f);
        MOUSE_BUTTON_OVERREACH = (int) (MOUSE_WIDTH * 0.26666668f);
        DISTANCE_FROM_POINTER = MOUSE_HEIGHT;

        // Builds a quad from (0, -height) to (width, 0) in GL_FIXED units, with Constants.GL_ONE
        // scaling pixels to those units.
        if (!drawTextureEnabled) {
            final int[] mouseVertices = {
                    0, -MOUSE_HEIGHT * Constants.GL_ONE, //
                    MOUSE_WIDTH * Constants.GL_ONE, -MOUSE_HEIGHT * Constants.GL_ONE, //
                    MOUSE_WIDTH * Constants.GL_ONE, 0, //
                    0, 0 //
            };

            mouseVertexBuf = Util.createIntBuffer(mouseVertices);
        } else {
            mouseTextureBuf = null;
            mouseVertexBuf = null;
        }
    }

    /**
     * Returns the room the sprite needs under the pointer: gap plus sprite height plus bottom
     * toolbar, e.g. 117 + 117 + toolbar height.
     */
    public int getBottomScreenPadding() {
        return MOUSE_HEIGHT + DISTANCE_FROM_POINTER + bottomToolbarHeight;
    }

    /**
     * Runs on the GL thread. It creates the textures draw binds and stores the controller that
     * clicks are forwarded to.
     */
    public void init(GL10 gl, MouseController mouseController) {
        this.mouseController = mouseController;

        gl.glGenTextures(4, textures, 0);

        // Allocates each texture at 128x128 from a blank buffer and copies the bitmap in at offset
        // (0, 0); the crop rectangle or texture coordinates then select just that part.
        final int TEXTURE_SIZE = 128;
        final ByteBuffer initBuffer = ByteBuffer.allocate(TEXTURE_SIZE * TEXTURE_SIZE * 4);
        for (int i = 0; i < 4; i++) {
            bindTexture(gl, i, initBuffer, TEXTURE_SIZE);
        }

        bottomToolbarHeight = RemoteScreenController.getInstance(0L).getBottomToolbarHeight();
    }

    /**
     * Loads the drawable for a STATE_* value into textures[num]; any other number throws
     * IllegalArgumentException.
     */
    private void bindTexture(GL10 gl, int num, ByteBuffer initBuffer, int TEXTURE_SIZE) {
        int resource;
        switch (num) {
            case STATE_REST:
                resource = R.drawable.directmouse_rest;
                break;
            case STATE_ACTIVE:
                resource = R.drawable.directmouse_active;
                break;
            case STATE_ACTIVELEFT:
                resource = R.drawable.directmouse_activeleft;
                break;
            case STATE_ACTIVERIGHT:
                resource = R.drawable.directmouse_activeright;
                break;
            default:
                throw new IllegalArgumentException();
        }

        Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), resource);

        gl.glBindTexture(GL10.GL_TEXTURE_2D, textures[num]);
        gl.glTexImage2D(GL10.GL_TEXTURE_2D, 0, GL10.GL_RGBA, TEXTURE_SIZE, TEXTURE_SIZE, 0, GL10.GL_RGBA,
                GL10.GL_UNSIGNED_BYTE, initBuffer);
        GLUtils.texSubImage2D(GL10.GL_TEXTURE_2D, 0, 0, 0, bitmap, GL10.GL_RGBA, GL10.GL_UNSIGNED_BYTE);

        if (drawTextureEnabled) {
            // A negative crop height reads the bitmap's rows bottom-up, flipping it vertically,
            // because glDrawTexiOES draws in window coordinates with the origin at the bottom
            // left.
            final int[] crop = {0, bitmap.getHeight(), bitmap.getWidth(), -bitmap.getHeight()};

            ((GL11) gl).glTexParameteriv(GL10.GL_TEXTURE_2D, GL11Ext.GL_TEXTURE_CROP_RECT_OES, crop, 0);
        } else {
            // Texture coordinates are taken from the first bitmap loaded and shared by all four
            // sprites.
            if (mouseTextureBuf == null) {
                // Gives the fraction of the 128 px texture the bitmap covers, in fixed point; a
                // 117 px bitmap gives GL_ONE*117/128.
                final int spriteTextureWidth = (Constants.GL_ONE * bitmap.getWidth()) / TEXTURE_SIZE;
                final int spriteTextureHeight = (Constants.GL_ONE * bitmap.getHeight()) / TEXTURE_SIZE;
                final int[] mouseTex = {0, spriteTextureHeight, spriteTextureWidth, spriteTextureHeight,
                        spriteTextureWidth, 0, 0, 0};

                mouseTextureBuf = Util.createIntBuffer(mouseTex);
            }
        }

        gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_NEAREST);
        gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);

        gl.glBindTexture(GL10.GL_TEXTURE_2D, 0);
        // The pixels now live in the GL texture, so the bitmap's memory is released at once.
        bitmap.recycle();
    }

    public void draw(GL10 gl, float panX, float panY, float screenScale, float cursorScale, int localScrWidth,
            int localScrHeight, int yoffset) {

        // Computes the pointer's window position as the negated pan, scaled, plus the screen
        // centre. Example: panX -10, screenScale 2, cursorScale 1 and width 800 give 20 + 400 =
        // 420.
        int mouseTranslateX = Math.round(-panX * screenScale * cursorScale) + (localScrWidth / 2);
        int mouseTranslateY = Math.round(-panY * screenScale * cursorScale) + (localScrHeight / 2);

        gl.glEnable(GL10.GL_BLEND);
        gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);

        gl.glBindTexture(GL10.GL_TEXTURE_2D, textures[state]);

        gl.glMatrixMode(GL10.GL_MODELVIEW);
        gl.glLoadIdentity();

        // Window y grows upward here, so subtracting the gap and the height puts the sprite's top
        // edge a sprite height below the pointer on screen. The quad path also subtracts half the
        // screen size, which makes its coordinates relative to the centre.
        final int drawX = mouseTranslateX - (MOUSE_WIDTH / 2) - (drawTextureEnabled ? 0 : localScrWidth / 2);
        final int drawY = mouseTranslateY + yoffset - DISTANCE_FROM_POINTER - MOUSE_HEIGHT - (drawTextureEnabled
                ? 0
                : localScrHeight / 2);

        if (drawTextureEnabled) {
            ((GL11Ext) gl).glDrawTexiOES(drawX, drawY, 0, MOUSE_WIDTH, MOUSE_HEIGHT);
        } else {
            gl.glLoadIdentity();

            gl.glTexCoordPointer(2, GL10.GL_FIXED, 0, mouseTextureBuf);
            gl.glVertexPointer(2, GL10.GL_FIXED, 0, mouseVertexBuf);
            gl.glTranslatex(drawX * Constants.GL_ONE, drawY * Constants.GL_ONE, 0);

            gl.glDrawArrays(GL10.GL_TRIANGLE_FAN, 0, 4);
        }

        // remember pointer position and mouse bounds
        mouseX = mouseTranslateX;
        // Flips y to the top-left origin of MotionEvent. Height 1280, translateY 640 and yoffset 0
        // give mouseY 640.
        mouseY = localScrHeight - (mouseTranslateY + yoffset);

        bounds.left = mouseTranslateX - (MOUSE_WIDTH / 2);
        bounds.right = mouseTranslateX + (MOUSE_WIDTH / 2);
        // In touch coordinates the sprite top is the pointer plus the gap; with the numbers above
        // and a 117 px sprite, top is 757 and bottom is 874.
        bounds.top = localScrHeight - (mouseTranslateY + yoffset - DISTANCE_FROM_POINTER);
        bounds.bottom = bounds.top + MOUSE_HEIGHT;

        copyRect(bounds, boundsLeft);
        copyRect(bounds, boundsRight);

        // Each button is one half of the top strip, stretched upward; in the example both span
        // rows 726 to 804. Rect.contains excludes the right edge, so the centre column belongs
        // only to the right button.
        boundsLeft.bottom = bounds.top + MOUSE_BUTTON_HEIGHT;
        boundsRight.bottom = bounds.top + MOUSE_BUTTON_HEIGHT;
        boundsLeft.top -= MOUSE_BUTTON_OVERREACH;
        boundsRight.top -= MOUSE_BUTTON_OVERREACH;
        boundsLeft.right -= (MOUSE_WIDTH / 2);
        boundsRight.left += (MOUSE_WIDTH / 2);

        gl.glBindTexture(GL10.GL_TEXTURE_2D, 0);
        gl.glDisable(GL10.GL_BLEND);
    }

    /**
     * Returns false for a press outside the sprite, and for moves and releases without a press, so
     * those events are not consumed.
     */
    public boolean onTouchEvent(final MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN: {
                dragPointerDiffX = event.getX() - mouseX;
                dragPointerDiffY = event.getY() - mouseY;

                pressTime = System.currentTimeMillis();
                pressingButton = 0;
                // The right button is tested first. Button areas overlap the top of the body, so a
                // press there counts as a button rather than a drag.
                if (isInsideOf(event.getX(), event.getY(), boundsRight)) {
                    state = STATE_ACTIVERIGHT;
                    moveable = false;
                    pressingButton = PRESSING_RIGHT;
                    pressed = true;
                } else if (isInsideOf(event.getX(), event.getY(), boundsLeft)) {
                    state = STATE_ACTIVELEFT;
                    moveable = false;
                    pressingButton = PRESSING_LEFT;
                    pressed = true;
                } else if (isInsideOf(event.getX(), event.getY(), bounds)) {
                    state = STATE_ACTIVE;
                    moveable = true;
                    pressed = true;
                    pressingButton = PRESSING_CHOSEN;
                    // Pending taps are dropped and the button is held down until release.
                    if (delayedClickCount > 0) { // pointer was pressed during a double-clicking process
                        delayedClickCount = 0;
                        dragAndDrop = true;
                        mouseController.setDragAndDrop(true);
                    }
                } else {
                    return false;
                }
                break;
            }
            case MotionEvent.ACTION_UP: {
                state = STATE_REST;
                final boolean wasPressed = pressed;
                final boolean wasMoveable = moveable;
                pressed = false;
                moveable = false;
                // A drag-and-drop release only sends the button-up, never a click as well.
                if (dragAndDrop) {
                    mouseController.setDragAndDrop(false);
                    dragAndDrop = false;
                    return true;
                }
                if (!wasPressed) {
                    return false;
                }
                // A button click fires on any release. A body press fires only if released within
                // 500 ms; a longer drag falls through to a redraw and sends nothing.
                if (!wasMoveable || (System.currentTimeMillis() - pressTime < CLICK_TIMEOUT)) {
                    switch (pressingButton) {
                        case PRESSING_LEFT:
                            sendLeftClick();
                            renderer.controller.doRendering();
                            return true;
                        case PRESSING_RIGHT:
                            sendRightClick();
                            renderer.controller.doRendering();
                            return true;
                        // The chosen click is only counted here; the handler sends it after the
                        // delay.
                        case PRESSING_CHOSEN:
                            sendChosenClick();
                            renderer.controller.doRendering();
                            return true;
                        default:
                            return false;
                    }
                }
                break;
            }
            case MotionEvent.ACTION_MOVE: {
                // Only a body press moves the pointer; the stored finger offset is removed from
                // each new position.
                if (pressed && moveable) {
                    final float x = event.getX();
                    final float y = event.getY();

                    renderer.jumpMouseDirect(x - dragPointerDiffX, y - dragPointerDiffY);
                } else {
                    return false;
                }
                break;
            }
            default:
                break;
        }

        // Redraws so the sprite shows the new state or position.
        renderer.controller.doRendering();

        return true;
    }

    private void sendRightClick() {
        mouseController.actionMouseClick(Constants.RC_MOUSE_MODE_RIGHT);
    }

    private void sendLeftClick() {
        mouseController.actionMouseClick(Constants.RC_MOUSE_MODE_LEFT);
    }

    /**
     * Counts the tap and posts a delayed message for the handler to resolve.
     */
    private void sendChosenClick() {
        delayedClickCount++;
        sendClickWaitMessage();
    }

    /**
     * The handler is created with no looper, so it runs on the looper of the thread that built
     * this object. One message fires 750 ms after each tap. Example: taps 300 ms apart leave count
     * 2 when the first message fires, so it sends a double click and the second message finds 0. A
     * lone tap sends a single click with the current button.
     */
    private Handler delayedClickSender = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            try {
                if (delayedClickCount >= 2) {
                    mouseController.actionMouseDoubleClick();
                    delayedClickCount -= 2;
                } else if (delayedClickCount == 1) {
                    mouseController.actionMouseClick();
                    delayedClickCount = 0;
                }
                // If taps are left over after a pair, another delayed message is posted.
                if (delayedClickCount > 0) {
                    sendClickWaitMessage();
                }
            } catch (Exception e) {
                // Exceptions go to GuardianInterface.handleException instead of being thrown into
                // the looper.
                GuardianInterface.handleException(e);
            }
        }
    };

    private void sendClickWaitMessage() {
        final Message msg = Message.obtain();
        msg.setTarget(delayedClickSender);
        delayedClickSender.sendMessageDelayed(msg, CLICK_SEND_TIMEOUT);
    }

    private static void copyRect(Rect from, Rect to) {
        to.bottom = from.bottom;
        to.left = from.left;
        to.top = from.top;
        to.right = from.right;
    }

    private static boolean isInsideOf(float x, float y, Rect rect) {
        // Float touch coordinates are truncated; Rect.contains treats right and bottom as
        // exclusive.
        return rect.contains((int) x, (int) y);
    }
}
