/*
 * Lets a worker thread sleep until another thread calls doWork; the flag keeps an alert sent
 * before the wait from being lost.
 */
package com.mivilin.ignition.android.rc.thread;

/**
 * Help class for defining an alertable thread
 * 
 *
 */
public class AlertableThread extends Thread {
	
	private volatile boolean workToDo = false;

	public synchronized void doWork() {
		notify();
		workToDo = true;
	}

	synchronized protected void waitUntilAlerted() {
		if (!workToDo) {
			try {
				wait();
			} catch (InterruptedException e) { }
		}
		// Cleared on every return, so each alert is consumed once.
		workToDo = false;
	}

	synchronized protected void waitUntilAlerted(final long timeout) {
		if (!workToDo) {
			try {
				wait(timeout);
			} catch (InterruptedException e) { }
		}
		workToDo = false;
	}
}
