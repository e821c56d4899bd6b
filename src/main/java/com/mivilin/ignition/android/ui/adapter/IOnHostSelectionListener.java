/*
 * Callback through which the host adapter reports an action picked on a host.
 */
package com.mivilin.ignition.android.ui.adapter;

import com.mivilin.ignition.android.preference.Host;

public interface IOnHostSelectionListener
{
	public void onHostSelected(int _type, Host _host);
}
