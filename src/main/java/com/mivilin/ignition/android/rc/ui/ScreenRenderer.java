/*
 * Draws the remote screen into a GLSurfaceView through a RemoteScreen3DObject, with every GL call
 * made on the GL thread. Other threads only leave requests: pan() adds deltas under the object
 * lock, adjustResizeNeeded() stores a new size, queueInitTextures() sets a volatile flag, and
 * queueEvent() adds runnables. onDrawFrame handles these in a fixed order: queued runnables first,
 * then a pending resize, then texture init, then the normal draw. A resize or texture-init frame
 * ends without drawing. The zoom methods keep the scale between minScale and maxScale and report
 * each change to the controller.
 */
package com.mivilin.ignition.android.rc.ui;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.opengl.GLU;
import android.os.Bundle;

import com.mivilin.ignition.android.Constants;
import com.mivilin.ignition.android.Controller;
import com.mivilin.ignition.android.guardian.GuardianInterface;
import com.mivilin.ignition.android.rc.thread.RenderingTimer;
import com.mivilin.ignition.android.rc.ui.mouse.GLDirectMouse;
import com.mivilin.ignition.android.util.FileLogger;
import com.mivilin.ignition.android.util.Util;

import java.util.concurrent.ConcurrentLinkedQueue;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.opengles.GL10;

public class ScreenRenderer implements GLSurfaceView.Renderer {
	/**
	 * Step added or removed per unit of the zoom multiplier, so zoomIn(3) adds 0.3 before the
	 * result is clamped.
	 */
	private final float zoom = 0.1f;
	public final float maxScale = 2f;
	/**
	 * Lower zoom bound, taken from the screen object by updateFitToScreen(); zoomOut and setScale
	 * never go below it.
	 */
	public float minScale = 1;
	
	/**
	 * Static flags. clearSurface clears the buffer on every drawn frame, and clearSurfaceOnce
	 * clears only the next drawn frame before onDrawFrame resets it.
	 */
	public static boolean clearSurface = true;
	public static boolean clearSurfaceOnce = false;

	/** remote screen */
	public RemoteScreen3DObject screen;

	/** remote screen controller */
	public final RemoteScreenController controller;

	/** surface width */
	private int surfaceWidth;
	/** surface height */
	private int surfaceHeight;

	/** logger */
	private static FileLogger.Logger logger = FileLogger.getLogger("ScreenRenderer");
	
	/** requested new dx pan value */
	private float new_pan_dx;
	/** requested new dy pan value */
	private float new_pan_dy;
	/** true if rendering is stopped */
	private boolean stopRendering = false;

	/** true if textures need to be initialized */
	private volatile boolean initTextures = false;

	/** true if resize is needed */
	private boolean adjustResizeNeeded;
	
	/** drawing actions */
	private ConcurrentLinkedQueue<Runnable> drawQueue = new ConcurrentLinkedQueue<Runnable>();
	

	
	/** parent */
	private ScreenView screenView;
	/** task for update textures */
	private UpdateTextures updateTextures = new UpdateTextures();

	/**
	 * creates the screen renderer
	 * 
	 * @param context
	 *            the application context
	 * @param controller
	 *            the screen controller instance
	 * @param screenView
	 *            the view the renderer draws into
	 */
	public ScreenRenderer(Context context, RemoteScreenController controller, final ScreenView screenView) {
        this.controller = controller;
        this.screenView = screenView;
        screen = new RemoteScreen3DObject(controller);
	}

	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config) {

		try {
			if(FileLogger.FULL_LOG_ENABLED) logger.d("onSurfaceCreated");
		    screen.initialize();
			EGL10 egl10 = (EGL10) EGLContext.getEGL();
			EGLDisplay display = egl10.eglGetCurrentDisplay();

			if (FileLogger.FULL_LOG_ENABLED) {
				logger.d("SURFACE CREATED");
				Util.logConfig(egl10, display, config);

				logger.v("OpenGL Vendor:     " + gl.glGetString(GL10.GL_VENDOR));
				logger.v("OpenGL Renderer:   " + gl.glGetString(GL10.GL_RENDERER));
				logger.v("OpenGL Version:    " + gl.glGetString(GL10.GL_VERSION));
				logger.v("OpenGL Extensions: " + gl.glGetString(GL10.GL_EXTENSIONS));
			}

			int[] value = new int[1];

			// Reads the config's buffer size and raises it to at least 16 bits before passing it
			// to the remote screen; if the query fails, the size is left unchanged.
			if (egl10.eglGetConfigAttrib(display, config, EGL10.EGL_BUFFER_SIZE, value)) {
				int buffer_size = value[0];
				if(buffer_size < 16) {
					buffer_size = 16;
				}
				controller.getRemoteScreen().setBufferSize(buffer_size);
			} else {
				if (FileLogger.FULL_LOG_ENABLED) {
					logger.e("Buffer size can not be determined!");
				}
			}

			// A renderer string that contains either name sets the controller's emulator-used
			// flag; a null string skips the check.
			if (gl.glGetString(GL10.GL_RENDERER) != null && (gl.glGetString(GL10.GL_RENDERER).contains("PixelFlinger") || gl.glGetString(GL10.GL_RENDERER).contains("FIMG"))) {
				Controller.getInstance().setEmulatorUsed(true);
			}

			// Sets fixed state for flat 2D textured drawing; the vertex and texture-coordinate
			// arrays are enabled only here, so the screen's draw code relies on them staying on.
			gl.glDisable(GL10.GL_DITHER);
			gl.glDisable(GL10.GL_LIGHTING);

			gl.glDisable(GL10.GL_DEPTH_TEST);
			gl.glDisable(GL10.GL_CULL_FACE);

			gl.glHint(GL10.GL_PERSPECTIVE_CORRECTION_HINT, GL10.GL_FASTEST);
			gl.glShadeModel(GL10.GL_FLAT);
			
			// initialize textures.
			gl.glEnable(GL10.GL_TEXTURE_2D);
            
            gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
            gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
            
            screen.surfaceCreated(gl);
            
            screen.checkGLErrors(gl);
		} catch (Exception e) {
			// report to Guardian.
			GuardianInterface.handleException(e);
		}
	}
	
	@Override
	public void onSurfaceChanged(GL10 gl, int width, int height) {
		try {
			if(FileLogger.FULL_LOG_ENABLED) logger.d("SURFACE CHANGED " + "width:" + width + " height:" + height);
			// A zero-height surface is ignored entirely, so the viewport and projection keep their
			// previous values.
			if (height != 0) {
				if (prevWidth == height && prevHeight == width) {
					// OK, do nothing
				}
				prevWidth = width;
				prevHeight = height;

				gl.glViewport(0,  0, width, height);
				
				// set up coordinate system with pixel coordinates
				gl.glMatrixMode(GL10.GL_PROJECTION);
				gl.glLoadIdentity();
				// Centres pixel coordinates on the origin: an 800x480 surface gives x from -400 to
				// 400 and y from -240 to 240. Integer halving makes a width of 801 also map to
				// -400..400.
				GLU.gluOrtho2D(gl, -width / 2, width / 2, -height / 2, height / 2);
				gl.glMatrixMode(GL10.GL_MODELVIEW);
				gl.glLoadIdentity();

				screen.checkGLErrors(gl);

			    gl.glClear(GL10.GL_COLOR_BUFFER_BIT);
				screen.surfaceChanged(gl, width, height);
				
		    	// Asks the controller to refresh the viewport after the wait set in Constants.
		    	controller.refreshViewport(Constants.WAIT_MILLIS_ON_SURFACECHANGE);
			}
		} catch (Exception e) {
			GuardianInterface.handleException(e);
		}
	}
	
	private int prevWidth = 0;
	private int prevHeight = 0;
	
	/**
	 * While this is positive, each frame only clears the colour buffer and decrements it, without
	 * drawing the screen.
	 */
	private int waitFrames = 0;
	
	@Override
	public void onDrawFrame(GL10 gl) {
		try {
			// 1. execute queued tasks if any
			while (true) {
				Runnable r = drawQueue.poll();
				if (r == null) {
					break;
				}
				r.run();
			}
			
			// 2. check adjust resize
			if (adjustResizeNeeded) {
				int resizeWidth;
				int resizeHeight;
				// Copies the size under the same lock that adjustResizeNeeded() holds, and clears
				// the flag inside it, so a resize arriving after the copy sets the flag again and
				// is handled next frame.
				synchronized (this) {
					adjustResizeNeeded = false;
					resizeWidth = surfaceWidth;
					resizeHeight = surfaceHeight;
				}
				onSurfaceChanged(gl, resizeWidth, resizeHeight);
				gl.glFlush();
				screen.checkGLErrors(gl);
				controller.setRenderingNeeded(true);
				// Ends the frame without drawing; setRenderingNeeded asks for another frame that
				// will draw at the new size.
				return;
			}
			
			// 3a. set viewport
			gl.glViewport(0, 0, surfaceWidth, surfaceHeight);
			
			// 3b. init textures
			if (initTextures) {
				// Textures are built once per request, and only afterwards is the screen marked
				// initialized and rendering started; this frame also ends without drawing.
				screen.initTextures(gl);
				initTextures = false;
				controller.setRemoteScreenInitialized(true);
				controller.startRendering();
				gl.glFlush();
				screen.checkGLErrors(gl);
				controller.setRenderingNeeded(true);
				return;
			}
			
			// 4. master draw
			boolean hadDrawn = false;
			if (controller.isRemoteScreenInitialized() && !this.stopRendering) {
		        // One reused UpdateTextures instance gets this frame's GL handle and runs later
		        // from the view's event queue.
		        updateTextures.setGl(gl);
		        screenView.queueEvent(updateTextures);
                
                if (waitFrames > 0) {
                	waitFrames--;
                	gl.glClear(GL10.GL_COLOR_BUFFER_BIT);
                	
                } else {
					if (clearSurface || clearSurfaceOnce) {
						gl.glClearColor(0.0f, 0.0f, 0.0f, 1f);
	                	gl.glClear(GL10.GL_COLOR_BUFFER_BIT | GL10.GL_DEPTH_BUFFER_BIT);
	                	clearSurfaceOnce = false;
					}
					
	                // do draw
					float pan_dx;
					float pan_dy;
					// Takes and zeroes the accumulated pan under the lock, so deltas added by
					// pan() between frames are applied exactly once.
					synchronized (this) {
						pan_dx = new_pan_dx;
						new_pan_dx = 0;

						pan_dy = new_pan_dy;
						new_pan_dy = 0;
					}
					
					// Draw time is measured in milliseconds and reported to the controller twice,
					// each time from its own clock read.
					long startDraw = System.currentTimeMillis();
					screen.draw(gl, getScale(), pan_dx, pan_dy);
					hadDrawn = true;
					controller.adjustAvgDrawTime(System.currentTimeMillis() - startDraw);
					controller.updatePerformanceViewDrawFrame(System.currentTimeMillis() - startDraw);
                }
			} else {
				// When the screen is not initialized or rendering is stopped, the frame is only
				// cleared and pending base-texture updates are aborted.
				gl.glClear(GL10.GL_COLOR_BUFFER_BIT);
				screen.abortUpdateBaseTextures();
			}

			screen.checkGLErrors(gl);
			// When no draw happened, the rendering timer is told to keep rendering for now.
			if (!hadDrawn) {
				RenderingTimer.getInstance().setContinousTemp(true); // keep rendering
			}
			
			RenderingTimer.getInstance().onRenderingDone();
		} catch (Exception e) {
			// report to Guardian.
			GuardianInterface.handleException(e);
		}
	}
	
	public void queueInitTextures() {
		initTextures = true;
	}

	/**
	 * recomputes the minimum scale that fits the remote screen to the surface
	 */
	public void updateFitToScreen() {
		final int remoteScrWidth = controller.getRemoteScreen().getRemoteWidth();
		final int remoteScrHeight = controller.getRemoteScreen().getRemoteHeight();
		// Both remote dimensions must be at least 1; otherwise the method returns and minScale
		// keeps its old value.
		if (remoteScrWidth < 1 || remoteScrHeight < 1) {
			if (FileLogger.FULL_LOG_ENABLED) {
				logger.e("Invalid state! displayWidth:" + remoteScrWidth + "displayHeight:" + remoteScrHeight);
			}
			return;
		}
		
		// The fit is computed from the current surface size, so adjustResizeNeeded() stores the
		// new size before calling this.
		screen.initDimensions(surfaceWidth, surfaceHeight, maxScale);
		minScale = screen.getMinScale();
		if(FileLogger.FULL_LOG_ENABLED) logger.d("updateFitToScreen(), minScale=" + minScale);
	}

	/** 
	 * stops rendering of the remote screen
	 */
	public void stopRendering() {
		if (FileLogger.FULL_LOG_ENABLED) {
			logger.i("Renderer: STOP RENDERING");
		}
		stopRendering = true;
	}
	
	public void startRendering() {
		if (FileLogger.FULL_LOG_ENABLED) {
			logger.i("Renderer: START RENDERING");
		}
		stopRendering = false;
	}
	
	public void onSurfaceDestroyed(GL10 gl) {
	}

	/**
	 * zoom in
	 * 
	 * @param mult
	 *            the multiplier; positive value
	 */
	public void zoomIn(int mult) {
		float scale = getScale();
		scale += mult * zoom;
		
		if (scale > maxScale) {
			scale = maxScale;
		}
		setScale(scale);
		
	}

	/**
	 * zoom out
	 * 
	 * @param mult
	 *            the multiplier; positive value
	 */
	public void zoomOut(int mult) {
		float scale = getScale();
		// Subtracts the full step when the scale exceeds it, otherwise a single 0.1 step when
		// possible, then clamps. For example, 1.5 with mult 3 gives 1.2, and 0.25 with mult 3
		// gives 0.15, which is then raised to minScale.
		if (scale > mult * zoom) {
			scale -= mult * zoom;
		} else if(scale > zoom) {
			scale -= zoom;
		}
		if (scale < minScale) {
			scale = minScale;
		}
		setScale(scale);
	}

	public float getScale() {
		return screen.getScale();
	}
	
	public void setScale(float scale) {
		// maxScale is checked first; with minScale 1, setScale(0.5) stores 1 and reports 1.
		if (scale > maxScale) {
			scale = maxScale;
		} else if (scale < minScale) {
			scale = minScale;
		}
		screen.setScale(scale);
		controller.onZoomScaleChanged(scale);
	}
	
	public void initScale() {
		// Fits to the screen only when the current scale is below the lower bound; a valid zoom is
		// kept.
		if(getScale() < minScale) {
			scaleFitToScreen();
		}
	}

	public void pan(float dx, float dy) {
		synchronized (this) {
			// Deltas add up, so several pans before one frame are applied together as their sum.
			new_pan_dx += dx;
			new_pan_dy += dy;
		}
	}
	
	/**
	 * Uploads base textures from the view's event queue. While updateBaseTextures returns false,
	 * it queues itself again and keeps the timer in continuous mode, so the remaining regions are
	 * uploaded over later events.
	 */
	private class UpdateTextures implements Runnable {
		private GL10 gl;
		
		public void setGl(GL10 gl) {
			this.gl = gl;
		}

		@Override
		public void run() {
			if (controller.isRemoteScreenInitialized() && !stopRendering) {
				RenderingTimer renderingTimer = RenderingTimer.getInstance();
				if (!screen.updateBaseTextures(gl)) {
	                // keep requesting rendering when there are more regions to refresh
	                screenView.queueEvent(this); 
					renderingTimer.setContinousTemp(true); 
				}
				renderingTimer.onRenderingDone();
			}
		}
	}
	
	/**
	 * Synchronized so the flag and size are set together relative to the copy in onDrawFrame. Fit
	 * and cursor updates run only when a remote screen exists.
	 */
	public synchronized void adjustResizeNeeded(int width, int height) {
		adjustResizeNeeded = true;
		surfaceWidth = width;
		surfaceHeight = height;
		if (controller.getRemoteScreen() != null) {
			updateFitToScreen(); // get zoomFit value
			screen.initCursorParams(); // resize / reposition remote mouse cursor
		}
		controller.setRenderingNeeded(true);
		controller.onZoomScaleChanged(getScale());
	}



	public void scaleFitToScreen() {
		updateFitToScreen();
		// Recomputes the fit first, so the scale is set to the current lower bound.
		setScale(minScale);
	}

	/**
	 * enqueue some action to do
	 * 
	 * @param runnable
	 *            the defined action
	 */
	void queueEvent(final Runnable runnable) {
		// The runnable runs on the GL thread at the start of the next onDrawFrame.
		drawQueue.add(runnable);
    }
	
	public float getZoomOneToOne() {
		return screen.getZoomOneToOne();
	}


	
	public void jumpMouseDirect(float x, float y) {
		screen.jumpMouseDirect(x, y);
	}

	/**
	 * sets the direct mouse view;
	 */
	public void setDirectMouse(GLDirectMouse directMouseView) {
		screen.setDirectMouse(directMouseView);
	}
	
	public void onRestoreInstanceState(Bundle in) {
		screen.onRestoreInstanceState(in);
	}
	
	public Bundle onSaveInstanceState() {
		return screen.onSaveInstanceState();
	}
}
