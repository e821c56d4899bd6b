/*
 * Callbacks that receive the wake-on-LAN outcome for a host, by host id.
 */
package com.mivilin.ignition.android.ui.adapter;

public interface IWOLStatusListener
{

	public void OnWOLSuccess(long hostId);

	public void OnWOLFalied(long hostId);
}
