package com.mivilin.ignition.android.rc.net;

/**
 * Listener for received packets.
 */
public interface IConnectionListener {
	/**
	 * On packet.
	 *
	 * @param buffer the buffer
	 */
	void onPacket(ReadBuffer buffer);
	
	/**
	 * On partial packet.
	 *
	 * @param buffer the buffer
	 */
	void onPartialPacket(ReadBuffer buffer);
	
	/**
	 * Release.
	 */
	void release();
	
	/**
	 * Wait until channel available.
	 *
	 * @param length the length
	 */
	void waitUntilChannelAvailable(int length);
}
