package com.mivilin.ignition.android.rc.ui;

import com.mivilin.ignition.android.rc.ui.mouse.Cursor;

import java.nio.ByteBuffer;

/**
 * Remote screen interface that must be implemented by the OpenGL capable
 * screen renderer class. The interface main serves for communication between
 * the RemoteScreenController class and the OpenGL based renderer class.
 * 
 *
 */
public interface IRemoteScreen {
	/**
	 * Initialize the remote screen from its DIB header.
	 * 
	 * @param dibHeader the DIB header of the remote screen.
	 * @param fullInit true to clear the whole screen and redraw it, false to clear it only when its size changed.
	 */
	void initRemoteScreen(ByteBuffer dibHeader, boolean fullInit);
	
	/**
	 * Handle the Android client specific SCREENINFO compatible packet.
	 * 
	 * @param resolutions the available resolutions.
	 * @param currentIndex the index of the current resolution.
	 */
	void handlePacketSCREENINFO(String[] resolutions, int currentIndex);
	
	/**
	 * Handle the Android client specific SCREENDELTA compatible packet.
	 * 
	 * @param updateRectangle the updated rectangle parameters
	 * @param updateData the updated data
	 */
	void handlePacketSCREENDELTA(Rectangle updateRectangle, ByteBuffer updateData);
	
	/**
	 * Handle the Android client specific MOVE compatible packet.
	 */
	void handlePacketMOVE(byte[] data, int commandCount);
	
	/**
	 * Handle the Android client specific JPEG compatible packet.
	 */
	void handlePacketJPEG(ByteBuffer jpegData, boolean upsideDown, int squareCount, int dataOffset, int bytesAvailable);
	
	/**
	 * @return the id of the active monitor
	 */
	long getMonitorId();
	
	/**
	 * @param index the monitor index
	 * @return the id of the monitor at the given index
	 */
	public long getMonitorId(int index);
	
	/**
	 * Clear the data. Used once a disconnect happend.
	 */
	public void clearData();
	
	/**
	 * @return the current scrolling mode
	 */
	int getScrollMode();
	
	/**
	 * Set the current scrolling mode
	 * @param mode the scrolling mode
	 */
	void setScrollMode(int mode);
	
	/**
	 * @return the grid size
	 */
	public int getGridSize();
	
	/**
	 * Restore the saved cursor position.
	 */
	void loadCursorPosition();
	
	/**
	 * Save the current cursor position.
	 */
	void saveCursorPosition();	
	
	/**
	 * Set up the remote cursor.
	 * 
	 * @param cursor the cursor to be set
	 * 
	 * @return {@code true} if OK
	 */
	boolean setCursor(Cursor cursor);
	
	/**
	 * Set the cursor from cache (faster).
	 * 
	 * @param index The cached cursor index in the cursor array.
	 * 
	 * @return {@code true} if OK.
	 */
	boolean setCursorFromCache(int index);
	
	/**
	 * @param cursor The cursor to be added to the cursor cache.
	 */
	void addCursorCache(int index, Cursor cursor);
	
	/**
	 * Lists the available monitors.
	 * @param names
	 * @param monitorIDs
	 * @param selectMonitor
	 */
	void setMonitorList(String[] names, long[] monitorIDs, int selectMonitor);

	/**
	 * Get the list of monitors
	 * @return the available monitors list
	 */
	String[] getMonitorList();
	
	/**
	 * Set the active monitor index
	 * @param monitorIndex The index to be set
	 */
	void setMonitorIndex(int monitorIndex);
	
	/**
	 * Get the active monitor index
	 * @return active monitor index
	 */
	int getMonitorIndex();
	
	/**
	 * Set up the WTS monitor names and the currently selected index
	 * 
	 */
	void setWTSInfo(String[] descriptions, int[] sessionIDs, int selectedIndex);
	
	/**
	 * Return the list of WTS sessions.
	 * @return the list of WTS session
	 */
	public String[] getWTSInfo();
	
	/**
	 * Return the WTS IDs of the sessions.
	 * @return the WTS Ids
	 */
	public int[] getWTSSessionID();
	
	/**
	 * @return the selected WTS session index
	 */
	public int getSelectedWTSindex();
	
	/**
	 * Return currently applied resolution index.
 	 */
	int getResolutionIndex();
	
	/**
	 * @return the current list of resolutions 
	 */
	public String[] getResolutionList();
	
	/**
	 * Return the width of the remote screen
	 * @return	the width of the remote screen
	 */
	int getRemoteWidth();
	
	/**
	 * Return the height of the remote screen
	 * @return	the height of the remote screen
	 */
	int getRemoteHeight();
	
	/**
	 * @return the current buffer size 
	 */
	public int getBufferSize();
	
	/**
	 * Set the current buffer size.
	 * @param size the buffer size
	 */
	public void setBufferSize(int size);
	
	/**
	 * Set up the update rectangle
	 * @param x
	 * @param y
	 * @param width
	 * @param height
	 */
	public void setUpdateRectangles(int x, int y, int width, int height);
	
	public int[][] generateVertices(int totalWidth, int totalHeight, int tileSize);
	
	/**
	 * RefreshWorker calls this on its own thread only once the remote screen is initialized,
	 * before prepareScreenData.
	 */
	public void prepareCursorData();
	
	/**
	 * RefreshWorker calls this after prepareCursorData and before it flags rendering as needed.
	 */
	public void prepareScreenData();
}
