package com.mivilin.ignition.android.rc.thread;

import com.mivilin.ignition.android.Constants;
import com.mivilin.ignition.android.Controller;
import com.mivilin.ignition.android.rc.ui.RemoteScreenController;
import com.mivilin.ignition.android.util.FileLogger;

/**
 * This worker wakes up when signaled using {@link #doWork()} and then
 * prepares the cursor and screen data of the remote screen and flags it for rendering.
 * 
 *
 */
public class RefreshWorker extends AlertableThread {
	
	final private static FileLogger.Logger logger = FileLogger.getLogger(RefreshWorker.class.getSimpleName());
	private static RefreshWorker instance = null;
	private boolean stopped = false;

	private RefreshWorker() {
		// do nothing 
	}
	
	public static RefreshWorker getInstance() {
		if (instance == null) {
			instance = new RefreshWorker();
		}
		
		return instance;
	}
	
	public static void clearInstance() {
		if (instance != null) {
			instance.stopWork();
		}
		
		instance = null;
	}
	
	public void run() {
		super.run();
		
		// Runs below normal priority so other threads go first.
		setPriority(Constants.REFRESHWORKER_PRIORITY);
		
		if (FileLogger.LOG_ENABLED) Controller.getPublicLogger().d("RefreshWorker started.");
		
		try {
			// One pass runs at start before any alert, then one pass after each doWork.
			while (!stopped) {
				// If the remote screen was already initialized and we have remote data...
				if ((RemoteScreenController.getInstance(0).getRemoteScreen() != null) &&
						RemoteScreenController.getInstance(0).isRemoteScreenInitialized()) {
					// Cursor and screen data are prepared before rendering is flagged, so the
					// renderer sees both.
					RemoteScreenController.getInstance(0).getRemoteScreen().prepareCursorData();
					RemoteScreenController.getInstance(0).getRemoteScreen().prepareScreenData();
					RemoteScreenController.getInstance(0).setRenderingNeeded(true);
				}
				
				synchronized (this) {
					// An alert that arrives during a pass is kept by the flag, so another pass
					// follows at once.
					waitUntilAlerted();
				}
			}
		} catch (Exception e) {
			if (FileLogger.FULL_LOG_ENABLED) logger.e(e.toString());
		}
		
		if (instance == this) {
			instance = null;
		}

		if (FileLogger.LOG_ENABLED) Controller.getPublicLogger().d("RefreshWorker stopped.");
	}

	public void stopWork(){
		stopped = true;
		// stopped is set first, so the woken loop exits instead of running another pass.
		doWork();
		instance = null;
	}
}
