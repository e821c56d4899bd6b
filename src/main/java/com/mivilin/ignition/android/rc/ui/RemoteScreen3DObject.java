package com.mivilin.ignition.android.rc.ui;

import android.os.Bundle;

import com.mivilin.ignition.android.Constants;
import com.mivilin.ignition.android.rc.thread.RefreshWorker;
import com.mivilin.ignition.android.rc.thread.RenderingTimer;
import com.mivilin.ignition.android.rc.ui.mouse.Cursor;
import com.mivilin.ignition.android.rc.ui.mouse.GLDirectMouse;
import com.mivilin.ignition.android.rc.ui.mouse.MouseController;
import com.mivilin.ignition.android.util.FileLogger;
import com.mivilin.ignition.android.util.Util;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.IntBuffer;

import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;
import javax.microedition.khronos.opengles.GL11Ext;

/**
 * OpenGL ES 1.x object of the remote screen: a grid of gridSize x gridSize texture tiles (texture 0
 * is the top-left tile), the remote cursor and, in direct mode, the direct mouse.
 * <p>
 * Coordinates: the view keeps the remote point shown at the surface centre (viewX, viewY) in vertex
 * space, whose origin is the remote screen centre with y pointing up. The mouse is kept in remote
 * pixels (top-down), as MouseController sends it.
 */
public class RemoteScreen3DObject {

	private static FileLogger.Logger logger = FileLogger.getLogger("RemoteScreen3DObject");

	private static final String KEY_SCALE = "scale";
	private static final String KEY_VIEW_X = "viewX";
	private static final String KEY_VIEW_Y = "viewY";

	/** Texture coordinates of a tile quad, in the vertex order of generateVertices (BL, TL, TR, BR). */
	private static final int[] TILE_TEX_COORDS = { 0, Constants.GL_ONE, 0, 0, Constants.GL_ONE, 0,
			Constants.GL_ONE, Constants.GL_ONE };

	private final RemoteScreenController controller;

	private VBOManager vboManager;
	private IntBuffer texCoords;
	private int[] textureIds;
	private UpdateTexture[] updates;
	private volatile boolean texturesReady;
	/** first texture to look at in the next updateBaseTextures pass (round robin) */
	private int nextUpdate;
	private int gridSize;
	private int bytesPerPixel;
	private int texFormat;
	private int texType;

	/** guards the suspend/wait-until-clean handshake */
	private final Object updateLock = new Object();
	private boolean updating;
	private boolean suspended;
	private boolean stopped;

	private volatile float scale = 1f;
	/** the scale of the last drawn frame, rounded like the VBOs */
	private volatile float drawScale = 1f;
	private float minScale = 1f;
	private float fitScale = 1f;
	private float maxScale = 2f;
	private int localWidth;
	private int localHeight;

	private float viewX;
	private float viewY;
	private float mouseX;
	private float mouseY;
	private boolean flickPending;

	private final int[] cursorTexture = new int[1];
	/** set by setCursorData, uploaded by the next draw */
	private volatile Cursor pendingCursor;
	/** the cursor in cursorTexture */
	private Cursor currentCursor;
	private int cursorWidth;
	private int cursorHeight;
	private int cursorHotX;
	private int cursorHotY;

	private GLDirectMouse directMouse;
	private boolean directMouseReady;

	public RemoteScreen3DObject(RemoteScreenController controller) {
		this.controller = controller;
	}

	/**
	 * Runs on the GL thread, on surface creation and after a SCREENINIT. The textures are rebuilt
	 * in a later frame through RemoteScreenController.initTextures, once a frame buffer exists.
	 */
	public void initialize() {
		texturesReady = false;
		if (controller.isFrameBufferInitialized()) {
			controller.initTextures();
		}
	}

	/**
	 * A new GL context: every GL name of the old one is gone.
	 */
	public void surfaceCreated(GL10 gl) {
		vboManager = new VBOManager(gl);
		vboManager.setMinMaxScale(minScale, maxScale);
		textureIds = null;
		cursorTexture[0] = 0;
		currentCursor = null;
		directMouseReady = false;
	}

	public void surfaceChanged(GL10 gl, int width, int height) {
		localWidth = width;
		localHeight = height;
	}

	public void checkGLErrors(GL10 gl) {
		final int error = gl.glGetError();
		if (error != GL10.GL_NO_ERROR && FileLogger.FULL_LOG_ENABLED) {
			logger.e("GL error: " + error);
		}
	}

	/**
	 * Builds the tile grid and its VBOs, creates one texture per tile from the tile buffers and
	 * starts the RefreshWorker that fills those buffers.
	 */
	public void initTextures(GL10 gl) {
		final IRemoteScreen rs = controller.getRemoteScreen();
		final int rw = rs.getRemoteWidth();
		final int rh = rs.getRemoteHeight();
		gridSize = rs.getGridSize();
		bytesPerPixel = rs.getBufferSize() / 8;
		if (gridSize <= 0 || rw <= 0 || rh <= 0 || bytesPerPixel < 2) {
			if (FileLogger.FULL_LOG_ENABLED) {
				logger.e("initTextures() - remote screen not ready, grid:" + gridSize + " " + rw + "x" + rh);
			}
			return;
		}
		if (bytesPerPixel == 2) {
			texFormat = GL10.GL_RGB;
			texType = GL10.GL_UNSIGNED_SHORT_5_6_5;
		} else {
			texFormat = bytesPerPixel == 3 ? GL10.GL_RGB : GL10.GL_RGBA;
			texType = GL10.GL_UNSIGNED_BYTE;
		}

		final int[][] vertices = rs.generateVertices(rw, rh, gridSize);
		vboManager.setScreenVertices(vertices);
		vboManager.setMinMaxScale(minScale, maxScale);

		if (textureIds != null) {
			gl.glDeleteTextures(textureIds.length, textureIds, 0);
		}
		textureIds = new int[vertices.length];
		gl.glGenTextures(textureIds.length, textureIds, 0);
		final UpdateTexture[] newUpdates = new UpdateTexture[vertices.length];
		for (int i = 0; i < textureIds.length; i++) {
			newUpdates[i] = new UpdateTexture();
			gl.glBindTexture(GL10.GL_TEXTURE_2D, textureIds[i]);
			gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);
			gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
			gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S, GL10.GL_CLAMP_TO_EDGE);
			gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T, GL10.GL_CLAMP_TO_EDGE);
			final ByteBuffer tx = ((RemoteScreenData) rs).getTextureBuffer(i);
			if (tx == null) {
				gl.glTexImage2D(GL10.GL_TEXTURE_2D, 0, texFormat, gridSize, gridSize, 0, texFormat, texType, null);
			} else {
				synchronized (tx) {
					((Buffer) tx).rewind();
					gl.glTexImage2D(GL10.GL_TEXTURE_2D, 0, texFormat, gridSize, gridSize, 0, texFormat, texType, tx);
				}
			}
		}
		gl.glBindTexture(GL10.GL_TEXTURE_2D, 0);
		updates = newUpdates;
		nextUpdate = 0;
		if (texCoords == null) {
			texCoords = Util.createIntBuffer(TILE_TEX_COORDS);
		}
		texturesReady = true;

		// A Thread starts only once; stopRendering clears the instance, so a new one waits here.
		final RefreshWorker worker = RefreshWorker.getInstance();
		if (worker.getState() == Thread.State.NEW) {
			worker.start();
		}
	}

	/**
	 * Draws the tiles at the given scale, moving the view and the mouse by the pan (local pixels,
	 * y up) first, then the cursor and, in direct mode, the direct mouse.
	 */
	public void draw(GL10 gl, float scale, float panDx, float panDy) {
		if (!texturesReady || scale <= 0) {
			return;
		}
		final float s = vboManager.validateScale(scale);
		drawScale = s;
		final int mode = controller.getRemoteScreen().getScrollMode();
		moveViewAndMouse(mode, s, panDx, panDy);

		gl.glMatrixMode(GL10.GL_MODELVIEW);
		gl.glLoadIdentity();
		gl.glTranslatex(Math.round(-viewX * s) * Constants.GL_ONE, Math.round(-viewY * s) * Constants.GL_ONE, 0);

		final GL11 gl11 = (GL11) gl;
		gl.glTexCoordPointer(2, GL10.GL_FIXED, 0, texCoords);
		for (int i = 0; i < textureIds.length; i++) {
			gl.glBindTexture(GL10.GL_TEXTURE_2D, textureIds[i]);
			gl11.glBindBuffer(GL11.GL_ARRAY_BUFFER, vboManager.getVBOIndex(gl, i, s));
			gl11.glVertexPointer(2, GL10.GL_FIXED, 0, 0);
			gl.glDrawArrays(GL10.GL_TRIANGLE_FAN, 0, 4);
		}
		gl11.glBindBuffer(GL11.GL_ARRAY_BUFFER, 0);

		final Cursor cursor = pendingCursor;
		if (cursor != null && cursor != currentCursor) {
			uploadCursor(gl, cursor);
		}
		final float mouseVX = mouseX - controller.getRemoteScreen().getRemoteWidth() / 2f;
		final float mouseVY = controller.getRemoteScreen().getRemoteHeight() / 2f - mouseY;
		if (currentCursor != null) {
			// glDrawTexiOES takes bottom-up window pixels; the hotspot lands on the pointer.
			final float px = (mouseVX - viewX) * s + localWidth / 2f;
			final float py = (mouseVY - viewY) * s + localHeight / 2f;
			gl.glEnable(GL10.GL_BLEND);
			gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);
			gl.glBindTexture(GL10.GL_TEXTURE_2D, cursorTexture[0]);
			((GL11Ext) gl).glDrawTexiOES(Math.round(px - cursorHotX * s), Math.round(py - (cursorHeight - cursorHotY) * s),
					0, Math.round(cursorWidth * s), Math.round(cursorHeight * s));
			gl.glBindTexture(GL10.GL_TEXTURE_2D, 0);
			gl.glDisable(GL10.GL_BLEND);
		}

		if (mode == Constants.RC_MODE_MOUSE_DIRECT && directMouse != null && controller.mouseController != null) {
			if (!directMouseReady) {
				directMouse.init(gl, controller.mouseController);
				directMouseReady = true;
			}
			directMouse.draw(gl, viewX - mouseVX, viewY - mouseVY, s, 1f, localWidth, localHeight, 0);
		}
	}

	/**
	 * Center mode: the pan drags the screen and the mouse stays at the view centre. Follow mode: the
	 * pan moves the mouse and the view follows it. Direct mode: the pan drags the screen only. A
	 * flick keeps moving the mouse in the relative modes once the finger is lifted.
	 */
	private void moveViewAndMouse(int mode, float s, float panDx, float panDy) {
		final int rw = controller.getRemoteScreen().getRemoteWidth();
		final int rh = controller.getRemoteScreen().getRemoteHeight();
		final boolean relative = mode == Constants.RC_MODE_MOUSE_CENTER || mode == Constants.RC_MODE_MOUSE_FOLLOW;
		final MouseController mc = controller.mouseController;
		if (mc != null) {
			if (mc.isRemoteMoved()) {
				mc.unsetRemoteMoved();
				mc.stopMotion();
				mc.moveTo(mc.getRemoteMouseX(), mc.getRemoteMouseY());
			}
			// adopt positions set elsewhere (screen init, remote moves, direct jumps)
			if ((int) mouseX != mc.getMouseX() || (int) mouseY != mc.getMouseY()) {
				mouseX = mc.getMouseX();
				mouseY = mc.getMouseY();
			}
			if (relative) {
				final float sign = mode == Constants.RC_MODE_MOUSE_CENTER ? -1f : 1f;
				float dx = sign * panDx / s;
				float dy = -sign * panDy / s;
				final IScreenSurface ss = controller.getScreenSurface();
				if (ss != null && (ss.isUserTouching() || ss.isFingerOnScreen())) {
					mc.setRigidMove(true);
					flickPending = true;
				} else {
					if (flickPending) {
						flickPending = false;
						if (ss != null && ss.isFlickAllowed()) {
							mc.calculateAverages(s);
						} else {
							mc.stopMotion();
						}
						mc.setRigidMove(false);
					}
					final long now = System.currentTimeMillis();
					final float ix = mc.extrapolatePanDX(now);
					final float iy = mc.extrapolatePanDY(now);
					if (ix != 0 || iy != 0) {
						dx += ix;
						dy += iy;
						RenderingTimer.getInstance().setContinousTemp(true);
					}
				}
				if (dx != 0 || dy != 0) {
					mouseX = limit(mouseX + dx, 0, rw - 1);
					mouseY = limit(mouseY + dy, 0, rh - 1);
					mc.moveTo((int) mouseX, (int) mouseY);
				}
			}
		}

		final float mouseVX = mouseX - rw / 2f;
		final float mouseVY = rh / 2f - mouseY;
		if (mode == Constants.RC_MODE_MOUSE_CENTER) {
			viewX = mouseVX;
			viewY = mouseVY;
			return;
		}
		final float halfW = localWidth / 2f / s;
		final float halfH = localHeight / 2f / s;
		if (mode == Constants.RC_MODE_MOUSE_FOLLOW) {
			viewX = limit(viewX, mouseVX - halfW, mouseVX + halfW);
			viewY = limit(viewY, mouseVY - halfH, mouseVY + halfH);
		} else {
			viewX -= panDx / s;
			viewY -= panDy / s;
		}
		// In direct mode the screen may go up far enough for the direct mouse to fit under the
		// pointer.
		final float padding = (mode == Constants.RC_MODE_MOUSE_DIRECT && directMouse != null)
				? directMouse.getBottomScreenPadding() / s : 0;
		viewX = limit(viewX, -rw / 2f + halfW, rw / 2f - halfW);
		viewY = limit(viewY, -rh / 2f - padding + halfH, rh / 2f - halfH);
	}

	/**
	 * Clamps v to [lo, hi]; when the range is empty (screen smaller than the view) the middle is
	 * used.
	 */
	private static float limit(float v, float lo, float hi) {
		if (lo > hi) {
			return (lo + hi) / 2f;
		}
		return Math.max(lo, Math.min(hi, v));
	}

	/**
	 * Uploads the dirty rows of the dirty tiles, for at most about one average draw time per call.
	 * 
	 * @return false while dirty tiles are left, so the caller queues the next pass
	 */
	public boolean updateBaseTextures(GL10 gl) {
		final UpdateTexture[] u = updates;
		synchronized (updateLock) {
			if (!texturesReady || u == null || suspended || stopped) {
				finishUpdate();
				return true;
			}
			updating = true;
		}
		final RemoteScreenData rs = (RemoteScreenData) controller.getRemoteScreen();
		final long start = System.currentTimeMillis();
		final long budget = controller.getAvgDrawTime();
		for (int k = 0; k < u.length; k++) {
			final int i = (nextUpdate + k) % u.length;
			if (!u[i].getFlag()) {
				continue;
			}
			if (System.currentTimeMillis() - start > budget) {
				nextUpdate = i;
				return false;
			}
			uploadTile(gl, rs.getTextureBuffer(i), i, u[i]);
		}
		gl.glBindTexture(GL10.GL_TEXTURE_2D, 0);
		synchronized (updateLock) {
			finishUpdate();
		}
		return true;
	}

	private void uploadTile(GL10 gl, ByteBuffer tx, int index, UpdateTexture u) {
		final boolean whole;
		int ymin;
		int ymax;
		synchronized (u) {
			whole = u.isWhole();
			ymin = u.getYMin();
			ymax = u.getYMax();
			u.clear();
		}
		if (tx == null) {
			return;
		}
		if (whole) {
			ymin = 0;
			ymax = gridSize;
		}
		ymax = Math.min(ymax, gridSize);
		if (ymin >= ymax) {
			return;
		}
		gl.glBindTexture(GL10.GL_TEXTURE_2D, textureIds[index]);
		synchronized (tx) {
			((Buffer) tx).position(ymin * gridSize * bytesPerPixel);
			gl.glTexSubImage2D(GL10.GL_TEXTURE_2D, 0, 0, ymin, gridSize, ymax - ymin, texFormat, texType, tx);
			((Buffer) tx).rewind();
		}
	}

	/** Ends the pending update and wakes the threads waiting for it. Caller holds updateLock. */
	private void finishUpdate() {
		updating = false;
		updateLock.notifyAll();
	}

	public void abortUpdateBaseTextures() {
		synchronized (updateLock) {
			finishUpdate();
		}
	}

	/**
	 * Marks the tile rows touched by the prepared rectangles dirty and empties the rectangles, so
	 * the next swap collects fresh ones.
	 */
	public void invalidateTexture(RemoteScreenData.UpdateRectangle[] rects) {
		final UpdateTexture[] u = updates;
		for (int i = 0; i < rects.length; i++) {
			final RemoteScreenData.UpdateRectangle r = rects[i];
			synchronized (r) {
				if (!r.empty()) {
					if (u != null && r.textureIndex >= 0 && r.textureIndex < u.length) {
						u[r.textureIndex].extend(r.inY, r.inY + r.height);
					}
					r.clear();
				}
			}
		}
	}

	public void initDimensions(int surfWidth, int surfHeight, float maxScale) {
		localWidth = surfWidth;
		localHeight = surfHeight;
		this.maxScale = maxScale;
		final int rw = controller.getRemoteScreen().getRemoteWidth();
		final int rh = controller.getRemoteScreen().getRemoteHeight();
		if (surfWidth <= 0 || surfHeight <= 0 || rw <= 0 || rh <= 0) {
			return;
		}
		fitScale = Math.min(Math.min((float) surfWidth / rw, (float) surfHeight / rh), maxScale);
		minScale = Math.min(fitScale, getZoomOneToOne());
		if (vboManager != null) {
			vboManager.setMinMaxScale(minScale, maxScale);
		}
	}

	public float getMinScale() {
		return minScale;
	}

	public float getScale() {
		return scale;
	}

	public void setScale(float scale) {
		this.scale = scale;
	}

	public float getZoomOneToOne() {
		return 1f;
	}

	public float getFitToScreenScale() {
		return fitScale;
	}

	/**
	 * After a resize: centres the view on the pointer; the next draw clamps it to the new size.
	 */
	public void initCursorParams() {
		viewX = mouseX - controller.getRemoteScreen().getRemoteWidth() / 2f;
		viewY = controller.getRemoteScreen().getRemoteHeight() / 2f - mouseY;
	}

	/**
	 * Takes a new cursor shape; the next draw uploads it. Shapes larger than MAX_CURSOR_SIZE are
	 * dropped.
	 */
	public void setCursorData(Cursor cursor) {
		if (cursor == null || cursor.getWidth() <= 0 || cursor.getHeight() <= 0
				|| cursor.getWidth() > Constants.MAX_CURSOR_SIZE || cursor.getHeight() > Constants.MAX_CURSOR_SIZE) {
			if (FileLogger.FULL_LOG_ENABLED) {
				logger.e("setCursorData() - invalid cursor");
			}
			return;
		}
		pendingCursor = cursor;
	}

	/**
	 * The cursor goes into the corner of a MAX_CURSOR_SIZE square texture and is cropped (flipped
	 * for glDrawTexiOES) to its size.
	 */
	private void uploadCursor(GL10 gl, Cursor cursor) {
		if (cursorTexture[0] == 0) {
			gl.glGenTextures(1, cursorTexture, 0);
			gl.glBindTexture(GL10.GL_TEXTURE_2D, cursorTexture[0]);
			gl.glTexImage2D(GL10.GL_TEXTURE_2D, 0, GL10.GL_RGBA, Constants.MAX_CURSOR_SIZE, Constants.MAX_CURSOR_SIZE, 0,
					GL10.GL_RGBA, GL10.GL_UNSIGNED_BYTE,
					ByteBuffer.allocate(Constants.MAX_CURSOR_SIZE * Constants.MAX_CURSOR_SIZE * 4));
			gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);
			gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
		} else {
			gl.glBindTexture(GL10.GL_TEXTURE_2D, cursorTexture[0]);
		}
		cursorWidth = cursor.getWidth();
		cursorHeight = cursor.getHeight();
		cursorHotX = cursor.getHotX();
		cursorHotY = cursor.getHotY();
		gl.glTexSubImage2D(GL10.GL_TEXTURE_2D, 0, 0, 0, cursorWidth, cursorHeight, GL10.GL_RGBA,
				GL10.GL_UNSIGNED_BYTE, cursor.texture());
		final int[] crop = { 0, cursorHeight, cursorWidth, -cursorHeight };
		((GL11) gl).glTexParameteriv(GL10.GL_TEXTURE_2D, GL11Ext.GL_TEXTURE_CROP_RECT_OES, crop, 0);
		gl.glBindTexture(GL10.GL_TEXTURE_2D, 0);
		currentCursor = cursor;
	}

	public void jumpMouseDirect(float x, float y) {
		final MouseController mc = controller.mouseController;
		final float s = drawScale;
		if (mc == null || s <= 0) {
			return;
		}
		final int rw = controller.getRemoteScreen().getRemoteWidth();
		final int rh = controller.getRemoteScreen().getRemoteHeight();
		mouseX = limit(viewX + (x - localWidth / 2f) / s + rw / 2f, 0, rw - 1);
		mouseY = limit(rh / 2f - (viewY + (localHeight / 2f - y) / s), 0, rh - 1);
		mc.moveTo((int) mouseX, (int) mouseY);
	}

	public void setDirectMouse(GLDirectMouse directMouse) {
		this.directMouse = directMouse;
		directMouseReady = false;
	}

	/**
	 * @return the pointer's distance from the top of the view, as a fraction of the view height
	 */
	public float getMousePanYLocal() {
		if (localHeight <= 0) {
			return 0;
		}
		final float mouseVY = controller.getRemoteScreen().getRemoteHeight() / 2f - mouseY;
		return ((viewY - mouseVY) * drawScale + localHeight / 2f) / localHeight;
	}

	public void stopCurrentRendering() {
		synchronized (updateLock) {
			stopped = true;
			finishUpdate();
		}
	}

	public void startCurrentRendering() {
		synchronized (updateLock) {
			stopped = false;
		}
	}

	public void setUpdateBaseTextureSuspended(boolean suspended) {
		synchronized (updateLock) {
			this.suspended = suspended;
			updateLock.notifyAll();
		}
	}

	/**
	 * Blocks until a texture update in progress on the GL thread has finished, unless updates are
	 * suspended or rendering is stopped.
	 */
	public void waitUntilCleanIfNotAlreadySuspended() {
		synchronized (updateLock) {
			while (updating && !suspended && !stopped) {
				try {
					updateLock.wait();
				} catch (InterruptedException e) {
					return;
				}
			}
		}
	}

	/**
	 * Drops the texture bookkeeping when the session ends; the GL names go with the context.
	 */
	public void freeBuffers() {
		texturesReady = false;
		updates = null;
		pendingCursor = null;
		currentCursor = null;
		synchronized (updateLock) {
			finishUpdate();
		}
	}

	public void onRestoreInstanceState(Bundle in) {
		if (in == null) {
			return;
		}
		scale = in.getFloat(KEY_SCALE, scale);
		viewX = in.getFloat(KEY_VIEW_X, viewX);
		viewY = in.getFloat(KEY_VIEW_Y, viewY);
		controller.getRemoteScreen().loadCursorPosition();
	}

	public Bundle onSaveInstanceState() {
		final Bundle out = new Bundle();
		out.putFloat(KEY_SCALE, scale);
		out.putFloat(KEY_VIEW_X, viewX);
		out.putFloat(KEY_VIEW_Y, viewY);
		controller.getRemoteScreen().saveCursorPosition();
		return out;
	}
}
