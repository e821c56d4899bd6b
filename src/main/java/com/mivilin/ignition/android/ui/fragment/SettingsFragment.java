/*
 * Hosts the settings preference screen in a fragment that passes each lifecycle step and
 * preference click on to a SettingsScreen, which it creates in onCreate and releases in onDestroy.
 * When these callbacks fail, the error is logged if full logging is on and handed to
 * GuardianInterface instead of being thrown. The static toggleSettings finds the fragment by tag,
 * or adds a new one to the rcSettingsFragment container. It then calls showOrHide, which fades the
 * frame in or out, so the same call both opens and closes the menu.
 */
package com.mivilin.ignition.android.ui.fragment;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.mivilin.ignition.android.Controller;
import com.mivilin.ignition.android.guardian.GuardianInterface;
import com.mivilin.ignition.android.preference.PreferenceInterface;
import com.mivilin.ignition.android.rc.ui.RemoteScreenController;
import com.mivilin.ignition.android.ui.screen.SettingsScreen;
import com.mivilin.ignition.android.util.FileLogger;
import com.mivilin.ignitioneu.android.R;

/**
 * Front end of the setting screen. This class is responsible for initializing,
 * animating and destroying the view.
 */
@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class SettingsFragment extends PreferenceFragment implements PreferenceInterface {

	final private static FileLogger.Logger logger = FileLogger.getLogger(SettingsFragment.class.getSimpleName());

	/**
	 * Lets toggleSettings reuse the fragment that is already attached instead of adding a second
	 * one.
	 */
	final private static String FRAGMENT_TAG = "rcSettingsFragment";

	/**
	 * Null before onCreate assigns it and after onDestroy clears it, which is why onDestroy and
	 * the update methods check it first.
	 */
	private SettingsScreen realScreen;

	/**
	 * Copy of the controller's flag taken once in onCreate; onResume reads this copy, so a later
	 * change in the controller is not seen by this instance.
	 */
	private boolean isLibraryLoaded = false;

	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		try {
			super.onCreate(savedInstanceState);
			// The screen is given this fragment as its PreferenceInterface, so it can call back
			// into it.
			realScreen = new SettingsScreen(getActivity(), this);
			Controller.getInstance().runLocalization();
			realScreen.onCreate(savedInstanceState);
			
			if (!Controller.getInstance().isLibraryLoadedFlag()) {
				isLibraryLoaded = false;
			}
			else {
				isLibraryLoaded = true;
			}
		} catch (Exception e) {
			if (FileLogger.FULL_LOG_ENABLED)  {
				logger.e("Error - onCreate()", e);
			}
			GuardianInterface.handleException(e);
		}
	}

	@Override
	public void onStart() 
	{
		try {
			super.onStart();
			realScreen.onStart();
		} catch (Exception e) {
			if (FileLogger.FULL_LOG_ENABLED)  {
				logger.e("Error - onStart()", e);
			}
			GuardianInterface.handleException(e);
		}
	}

	@Override
	public void onStop() 
	{
		try {
			super.onStop();
			realScreen.onStop();
		} catch (Exception e) {
			if (FileLogger.FULL_LOG_ENABLED)  {
				logger.e("Error - onStop()", e);
			}
			GuardianInterface.handleException(e);
		}
	}

	@Override
	public void onDestroy() 
	{
		try {
			super.onDestroy();
			// realScreen is null if onCreate threw before assigning it; clearing it afterwards
			// turns the two update methods into no-ops.
			if (realScreen != null) {
				realScreen.onDestroy();
				realScreen = null;
			}
		} catch (Exception e) {
			if (FileLogger.FULL_LOG_ENABLED)  {
				logger.e("Error - onDestroy()", e);
			}
			GuardianInterface.handleException(e);
		}
	}

	@Override
	public void onResume() 
	{		
		try {
			super.onResume();
			// If the library was not loaded when the fragment was created, the screen is neither
			// shown nor resumed.
			if (!isLibraryLoaded) {
				finish();
			}
			else {
				// showOrHide picks its branch from the layout's visibility, not the fragment's, so
				// this opens the menu only when rcSettingFragmentLayout is not already VISIBLE.
				if (!isVisible()) showOrHide(getActivity(), this);				
				realScreen.onResume();
			}
		} catch (Exception e) {
			if (FileLogger.FULL_LOG_ENABLED)  {
				logger.e("Error - onResume()", e);
			}
			GuardianInterface.handleException(e);
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) 
	{
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public boolean onPreferenceTreeClick(PreferenceScreen prefScreen, Preference preference)
	{		
		try {
			// Errors from the screen are reported, but the superclass still handles the click and
			// supplies the return value.
			realScreen.onPreferenceTreeClick(prefScreen, preference);
		} catch (Exception e) {
			GuardianInterface.handleException(e);
		}
		return super.onPreferenceTreeClick(prefScreen, preference);
	}

	/**
	 * Shows or hides the settings menu.
	 * @param context The activity calling {@link #toggleSettings(Activity)}
	 */
	static public void toggleSettings(Activity context) {
	
		// Instantiate the new fragment
	    android.app.FragmentManager fmgr = context.getFragmentManager();
	    android.app.Fragment rcSettingFragmentTmp = fmgr.findFragmentByTag(FRAGMENT_TAG);
	    if (rcSettingFragmentTmp == null) {
	    	rcSettingFragmentTmp = new SettingsFragment();
	    	fmgr.beginTransaction().replace(R.id.rcSettingsFragment, rcSettingFragmentTmp, FRAGMENT_TAG).commit();
	    }
	    // Whether this opens or closes the menu depends only on the layout visibility checked in
	    // showOrHide.
	    showOrHide(context, rcSettingFragmentTmp);
	}
	
	/**
	 * The implementation of {@link #toggleSettings(Activity)}
	 * @param context The activity calling {@link #showOrHide(Activity, android.app.Fragment)}
	 * @param rcSettingFragment The fragment to be shown or hidden
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	static private void showOrHide(final Activity context, final android.app.Fragment rcSettingFragment) {
	    final ViewGroup settingLayout = (ViewGroup) context.findViewById(R.id.rcSettingFragmentLayout);
	    View settingsFrame = context.findViewById(R.id.rcSettingsFragment);
	    // Any state other than VISIBLE, whether INVISIBLE or GONE, counts as closed and leads to
	    // the fade-in.
	    if (settingLayout.getVisibility() != View.VISIBLE) {	
	    	// Make visible the fragment
		    settingLayout.setVisibility(View.VISIBLE);
		    // close the settings if the user touches the layout while the settings are fully shown
		    settingLayout.setOnTouchListener(new View.OnTouchListener() {
	
				@Override
				public boolean onTouch(View view, MotionEvent event) {
					boolean retValue = false;
					// view is the touched layout, so the frame is looked up beneath it.
					View settingsFrameTmp = view.findViewById(R.id.rcSettingsFragment);
					// Only a press made once the fade-in has finished closes the menu; at an alpha
					// of 0.5 the press is not consumed here.
					if ((settingsFrameTmp.getAlpha() == 1)&&
						(event.getAction() == MotionEvent.ACTION_DOWN)) {
						// close the settings fragment
						RemoteScreenController.getInstance(0L).toggleSettings();
						retValue = true;
					}
					return retValue;
				}
			});
		    // swallow touches on the cover while the settings are still fading in
		    final View settingsCover = context.findViewById(R.id.rcSettingsCover);
		    // Raising the cover above its siblings lets its listener see touches before the views
		    // under it.
		    settingsCover.bringToFront();
		    settingsCover.setOnTouchListener(new View.OnTouchListener() {
				
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					// Consumes touches while the frame is still fading in, for example at an alpha
					// of 0.3, and lets them pass once the alpha reaches 1.
					return settingsFrame.getAlpha() < 1;
				}
			});
		    
		    // Show the fragment and fade it in
		    context.getFragmentManager().beginTransaction().show(rcSettingFragment).commit();
	    	// Runs with ObjectAnimator's default duration; the alpha starts from 0 even if the
	    	// frame was partly visible.
	    	ObjectAnimator animator = ObjectAnimator.ofFloat(settingsFrame, "alpha", 0, 1);
	    	animator.start();
	    }
	    else {
	    	// Fade out, then remove the fragment and hide the layout
	    	Animator.AnimatorListener listener = new AnimatorListenerAdapter() {
	    	    @Override public void onAnimationEnd(Animator animator) {
	    	    	// Removal waits for the fade-out to end, so the frame stays on screen while it
	    	    	// fades; afterwards the tag no longer resolves, and the next toggle adds a new
	    	    	// fragment.
	    	    	context.getFragmentManager().beginTransaction().remove(rcSettingFragment).commit();
				    settingLayout.setVisibility(View.GONE);
	    	    }

	    	};
	    	
		    // Always starts from 1, so a menu closed while it is still fading in jumps to full
		    // opacity first.
		    ObjectAnimator animator = ObjectAnimator.ofFloat(settingsFrame, "alpha", 1, 0);
		    animator.addListener(listener);
		    animator.start();
	    }

	}

	@Override
	public void finish() {
	}

	/**
	 * Calls that arrive before onCreate or after onDestroy are dropped.
	 */
	public void resolutionsShouldBeUpdated() {
		if (realScreen != null) {
			realScreen.resolutionsShouldBeUpdated();
		}
	}
	

	public void monitorsShouldBeUpdated() {
		if (realScreen != null) {
			realScreen.monitorsShouldBeUpdated();
		}
	}
}
