package com.mivilin.ignition.android.ui.fragment;

import android.support.v4.app.FragmentActivity;

/**
 * <p>
 * This class is used to wrap simple access to fragment instances
 * from external components.
 * </p><p>
 * As an example, {@link SettingsFragment} provides the method 
 * {@link SettingsFragment#toggleSettings(FragmentActivity)} to show or hide the 
 * dialog from passed activity. The use of this class hides the fact that this
 * method is in the {@link SettingsFragment} class!
 * </p>
 */
public class FragmentLinkWrapper {

	/**
	 * Wrapper of {@link SettingsFragment#toggleSettings(FragmentActivity)}.
	 */
	public static void toggleSettings(FragmentActivity context) {
		// Forwards the activity unchanged and keeps no state, so callers need not reference
		// SettingsFragment.
		SettingsFragment.toggleSettings(context);
	}
}
