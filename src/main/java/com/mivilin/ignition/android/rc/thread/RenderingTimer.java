package com.mivilin.ignition.android.rc.thread;

import com.mivilin.ignition.android.Controller;
import com.mivilin.ignition.android.guardian.GuardianInterface;
import com.mivilin.ignition.android.rc.ui.RemoteScreenController;
import com.mivilin.ignition.android.util.FileLogger;

/**
 * This thread triggers rendering when it is alerted and either rendering is
 * needed or continuous rendering was requested. The next rendering can be
 * postponed with {@link #delayDrawing(long)}.
 * 
 *
 */
public class RenderingTimer extends AlertableThread {
	
	private volatile static RenderingTimer instance = null;
	private volatile long delayedDrawTime = 0;
	private volatile boolean stopped = false;
	private volatile boolean continuous = false;
	
	private RenderingTimer(){
		// do nothing right now
	}
	
	public synchronized static RenderingTimer getInstance(){
		if (instance == null){
			instance = new RenderingTimer();
		}
		
		if (FileLogger.FULL_LOG_ENABLED) {
			instance.setName("rendering");
		}
		
		return instance;
	}
	
	public synchronized static void clearInstance(){
		if (instance != null){
			instance.stopWork();
			instance = null;
		}
	}
	
	/**
	 * isAlive guards start, because a Thread can be started only once.
	 */
	public synchronized static void startInstance(){
		RenderingTimer r = getInstance();
		if (!r.isAlive()){
			r.start();
		}
	}

	@Override
	public void run() {
		super.run();
		if (FileLogger.LOG_ENABLED) Controller.getPublicLogger().d("RenderingTimer started.");
		try {
			while (!stopped){
				// Render if continuous rendering was requested or new data arrived
				// since the previous rendering.
				if (continuous | RemoteScreenController.getInstance(0).getRenderingNeeded()){
					// Cleared before rendering, so continuous rendering goes on only if
					// setContinousTemp turns it on again.
					continuous = false;
					RemoteScreenController.getInstance(0).doRendering();
				}
				waitUntilAlerted();
				// The delay is applied after waking, so an alert before delayedDrawTime renders
				// only once that time has passed.
				final long remaining = delayedDrawTime - System.currentTimeMillis();
				if (remaining > 0){
					//wait until the delayed drawing time has passed
					try {
						Thread.sleep(remaining);
					} catch (InterruptedException ex) {
						//do nothing
					}
				}
			}
		} catch (Exception e) {
			GuardianInterface.handleException(e);
		}
		synchronized (RenderingTimer.class){
			// Only clears the singleton if it still refers to this thread, so a newer timer made
			// after clearInstance is kept.
			if (instance == this){
				instance = null;
			}
		}
		if (FileLogger.LOG_ENABLED) Controller.getPublicLogger().d("RenderingTimer stopped.");
	}
	
	private void stopWork(){
		stopped = true;
		doWork();
	}

	/**
	 * Postpone the next drawing by the given time, counted from now.
	 * 
	 * @param wait milliseconds to wait.
	 */
	public void delayDrawing(final long wait){
		// A later call replaces an earlier one; wait 300 at time T means no render before T + 300.
		delayedDrawTime = System.currentTimeMillis() + wait;
	}
	
	public void setContinousTemp(final boolean b){
		// Only turns continuous on; false is ignored while it is on, and run is what clears it.
		if (!continuous){
			continuous = b;
		}
	}
	
	public void onRenderingDone(){
		// Each finished rendering alerts the loop again while continuous is set.
		if (continuous){
			doWork();
		}
	}
}
