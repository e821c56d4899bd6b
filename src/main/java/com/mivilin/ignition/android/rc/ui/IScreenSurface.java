package com.mivilin.ignition.android.rc.ui;

import com.mivilin.ignition.android.rc.ui.mouse.Cursor;

/**
 * Interface for screen surface implementations which need to communicate with
 * the outside components where the RC session logic working.
 *
 */
public interface IScreenSurface {
	
	/**
	 * Initialize the RC session.
	 */
	void initRC();
	
	/**
	 * Initialize the graphics related textures
	 */
	void initTextures();
	
	void onPause();
	
	void onResume();
	
	/**
	 * Set the cursor data for the underlying graphics.
	 * @param cursor
	 */
	void setCursorData(Cursor cursor);
	
	/**
	 * Invalidate the drawn area based on incoming SCREENDELTA packet data.
	 * @param rects
	 */
	void invalidateTexture(RemoteScreenData.UpdateRectangle[] rects);
	
	/**
	 * 
	 * call to stop rendering thread 
	 */
	void stopRendering();

	/**
	 * 
	 * call to start rendering thread
	 */
	void startRendering();

	/**
	 * Wait until no rendering is in progress.
	 */
	void waitUntilCleanIfNotAlreadySuspended(); 

	/**
	 * Set the state of updating base texture.
	 * @param b
	 */
	void setUpdateBaseTextureSuspended(boolean b);
	
	/**
	 * render the graphical elements
	 * @param renderMode
	 */
	void doRendering(int renderMode);
	
	/**
	 * @return the user is currently touching the screen or not.
	 */
	boolean isUserTouching();
	
	/**
	 * @return is there any finger touching the screen?
	 */
	boolean isFingerOnScreen();
	
	/**
	 * @return getLocalY of the touch sensing area
	 */
	int getMouseLocalY();
	
	/**
	 * @return whether flicking is allowed
	 */
	boolean isFlickAllowed();
}
