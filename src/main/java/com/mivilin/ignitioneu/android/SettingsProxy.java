/*
 * Activity that passes its lifecycle, key and preference-click callbacks on to a SettingsScreen
 * built in onCreate, calling the superclass handler first in each lifecycle method. Most callbacks
 * wrap their work in a try block that hands any exception to GuardianInterface.handleException,
 * and the lifecycle methods log it first when FileLogger.FULL_LOG_ENABLED is set. realScreen lives
 * from onCreate until onDestroy clears it.
 */
package com.mivilin.ignitioneu.android;

import android.content.res.Configuration;
import android.media.AudioManager;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;
import android.view.KeyEvent;

import com.mivilin.ignition.android.Controller;
import com.mivilin.ignition.android.guardian.GuardianInterface;
import com.mivilin.ignition.android.preference.PreferenceInterface;
import com.mivilin.ignition.android.ui.screen.SettingsScreen;
import com.mivilin.ignition.android.util.FileLogger;

/**
 * Activity that forwards its lifecycle to the settings screen
 */
public class SettingsProxy extends PreferenceActivity implements PreferenceInterface {

	private static final FileLogger.Logger logger = FileLogger.getLogger("SettingsProxy");
	
	/**
	 * The real screen.
	 */
	private SettingsScreen realScreen;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		try {
			super.onCreate(savedInstanceState);
			Controller.getInstance().runLocalization();
			// This activity is passed as both constructor arguments; it also implements
			// PreferenceInterface.
			realScreen = new SettingsScreen(this, this);
			realScreen.onCreate(savedInstanceState);
			// Hardware volume keys on this screen adjust the music stream rather than the ringer.
			setVolumeControlStream(AudioManager.STREAM_MUSIC);
		} catch (Exception e) {
			if (FileLogger.FULL_LOG_ENABLED) {
				logger.e("Error - onCreate()", e);
			}
			GuardianInterface.handleException(e);
		}
	}

	@Override
	protected void onStart() {
		try {
			super.onStart();
			// If onCreate failed before realScreen was assigned, this call throws
			// NullPointerException, which is caught below like any other error.
			realScreen.onStart();
		} catch (Exception e) {
			if (FileLogger.FULL_LOG_ENABLED) {
				logger.e("Error - onStart()", e);
			}
			GuardianInterface.handleException(e);
		}
	}

	@Override
	public void onStop() {
		try {
			super.onStop();
			realScreen.onStop();
		} catch (Exception e) {
			if (FileLogger.FULL_LOG_ENABLED) {
				logger.e("Error - onStop()", e);
			}
			GuardianInterface.handleException(e);
		}
	}

	@Override
	public void onDestroy() {
		try {
			super.onDestroy();
			
			// The null check covers a failed onCreate, and clearing the field drops the screen
			// once it is destroyed.
			if (realScreen != null) {
				realScreen.onDestroy();
				realScreen = null;
			}
		} catch (Exception e) {
			if (FileLogger.FULL_LOG_ENABLED) {
				logger.e("Error - onDestroy()", e);
			}
			GuardianInterface.handleException(e);
		}
	}

	@Override
	protected void onResume() {
		try {
			super.onResume();
			realScreen.onResume();
		} catch (Exception e) {
			if (FileLogger.FULL_LOG_ENABLED) {
				logger.e("Error - onResume()", e);
			}
			GuardianInterface.handleException(e);
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		try {
			// The screen returns true when it consumed the key; otherwise the default activity
			// handling decides. If the screen throws, the key is reported as not handled.
			if (!realScreen.onKeyDown(keyCode, event)) {
				return super.onKeyDown(keyCode, event);
			}
		} catch (Exception e) {
			GuardianInterface.handleException(e);
			return false;
		}
		return true;
	}
	
	@Override
	public void onConfigurationChanged (Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
	
	@Override
	public boolean onPreferenceTreeClick(PreferenceScreen prefScreen, Preference preference) {
		try {
			realScreen.onPreferenceTreeClick(prefScreen, preference);
		} catch (Exception e) {
			GuardianInterface.handleException(e);
		}
		// The screen's return value is ignored, so the framework receives the superclass result,
		// which is still computed even when the screen threw.
		return super.onPreferenceTreeClick(prefScreen, preference);
	}
}
