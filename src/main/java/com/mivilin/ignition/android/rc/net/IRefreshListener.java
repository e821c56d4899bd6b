package com.mivilin.ignition.android.rc.net;

/**
 * Listener for full screen refresh.
 */
public interface IRefreshListener {

	/**
	 * Notification method to refresh.
	 */
	void refreshViewport();
}
