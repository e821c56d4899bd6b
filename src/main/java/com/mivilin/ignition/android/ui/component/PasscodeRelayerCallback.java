/*
 * Lets PasscodeRelayer hand over a completed passcode or report cancellation.
 */
package com.mivilin.ignition.android.ui.component;

public interface PasscodeRelayerCallback
{
	void submitPasscode(String code);
	void cancelPasscode();
}
