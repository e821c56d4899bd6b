/*
 * Declares the four PreferenceActivity methods for finishing, getting the PreferenceManager, and
 * getting or setting the PreferenceScreen. Callers can then drive a preference screen through this
 * one type, whatever class implements it.
 */
package com.mivilin.ignition.android.preference;

import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;

public interface PreferenceInterface {
	/**
	 * See <code>PreferenceActivity.finish()</code>.
	 */
	public abstract void finish();

	/**
	 * See <code>PreferenceActivity.getPreferenceManager()</code>.
	 */
	public abstract PreferenceManager getPreferenceManager();

	/**
	 * See <code>PreferenceActivity.getPreferenceScreen()</code>.
	 */
	public abstract PreferenceScreen getPreferenceScreen();

	/**
	 * See <code>PreferenceActivity.setPreferenceScreen(PreferenceScreen)</code>.
	 */
	public abstract void setPreferenceScreen(PreferenceScreen pref);
}
