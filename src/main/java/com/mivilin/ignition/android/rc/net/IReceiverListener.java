package com.mivilin.ignition.android.rc.net;

/**
 * Interface to receive connection events.
 */
public interface IReceiverListener {
	/**
	 * On connect.
	 */
	void onConnect();
	
	/**
	 * On disconnect.
	 *
	 * @param reason the reason
	 */
	void onDisconnect(String reason);
	
	/**
	 * On pause.
	 *
	 * @param paused the paused
	 */
	void onPause(boolean paused);
	
	/**
	 * On memory error.
	 */
	void onMemoryError();
	
	/**
	 * On timeout.
	 *
	 * @param reason the reason
	 */
	void onTimeout(String reason);	
}
