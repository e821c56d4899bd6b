/*
 * An activity shell for the remote control screen that builds a RemoteControlActivity in onCreate
 * only when Controller reports the native library as loaded; otherwise the activity finishes at
 * once. Lifecycle, state, touch, key and configuration callbacks are forwarded to that screen
 * inside try/catch blocks that hand exceptions to GuardianInterface.handleException. Touch events
 * are shown to the screen, but the framework decides the result. Key events go to the screen first
 * and reach the framework only when the screen does not consume them.
 */
package com.mivilin.ignitioneu.android;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.mivilin.ignition.android.BaseActivityProxy;
import com.mivilin.ignition.android.Controller;
import com.mivilin.ignition.android.guardian.GuardianInterface;
import com.mivilin.ignition.android.rc.ui.RemoteControlActivity;

public class RemoteControlProxy extends BaseActivityProxy {

	/**
	 * Package-private. It is null before onCreate, when the library is not loaded, and after
	 * onDestroy.
	 */
	RemoteControlActivity realScreen; 
    
	@Override
    public void onCreate(Bundle savedInstanceState) {
		
		try {
			super.onCreate(savedInstanceState);
			
			// Without the loaded library the screen is never built, and the activity closes right
			// away.
			if (!Controller.getInstance().isLibraryLoadedFlag()) {
				finish();
			} else {
				realScreen = new RemoteControlActivity(this);
				realScreen.onCreate(savedInstanceState);
				
				Controller.getInstance().runLocalization();
			}
		} catch (Exception e) {
			GuardianInterface.handleException(e);
		}
	}
	
	@Override
	public void onDestroy(){
		try {
			super.onDestroy();
			if (realScreen != null) {
				realScreen.onDestroy();
				// Clearing the reference makes a later finish or onLowMemory skip the destroyed
				// screen.
				realScreen = null;
			}
	    } catch (Exception e) {
			GuardianInterface.handleException(e);
	    }
	}
    
    @Override
    protected void onPause(){		
		try {
			super.onPause();
			realScreen.onPause();
		} catch (Exception e) {
			GuardianInterface.handleException(e);
		}
    }
    
    @Override
    protected void onResume(){
		try {
			super.onResume();
			realScreen.onResume();
		} catch (Exception e) {
			GuardianInterface.handleException(e);
		}		
    }
    
    @Override
    protected void onPostResume() {
        try {
            super.onPostResume();
            realScreen.onPostResume();
        } catch (Exception e) {
            GuardianInterface.handleException(e);
        }
    }
    
    @Override
    protected void onStart()
    {
		try {
			super.onStart();			
			realScreen.onStart();
		} catch (Exception e) {
			GuardianInterface.handleException(e);
		}
    }
    
    @Override
    protected void onPostCreate(Bundle state) {
		try {
			super.onPostCreate(state);			
			realScreen.onPostCreate(state);
		} catch (Exception e) {
			GuardianInterface.handleException(e);
		}
    }
    
    @Override
    protected void onSaveInstanceState(Bundle state) {
		try {
			super.onSaveInstanceState(state);			
			realScreen.onSaveInstanceState(state);
		} catch (Exception e) {
			GuardianInterface.handleException(e);
		}
    }
    
	@Override
	public void finish() {
		if (realScreen != null) {
			realScreen.finish();
		}
		super.finish();
	}
	
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev){
		boolean ret = false;
		try {
			// The screen's return value is ignored. The framework dispatch always runs and alone
			// decides the result, so the screen observes touches without consuming them.
			realScreen.dispatchTouchEvent(ev);
			ret = super.dispatchTouchEvent(ev);
		} catch (Exception e) {
			GuardianInterface.handleException(e);
		}
		return ret;
	}

    @Override
    public boolean dispatchKeyEvent(KeyEvent ev){
        boolean ret = false;
        try {
            // The framework sees the key only when the screen returns false.
            ret = realScreen.dispatchKeyEvent(ev);
            
            if(!ret)
                ret = super.dispatchKeyEvent(ev);
        } catch (Exception e) {
            GuardianInterface.handleException(e);
        }
        return ret;
    }

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		boolean ret = false;
		try {
			// Same as dispatchTouchEvent: the screen sees the event and the framework's answer is
			// returned.
			realScreen.onTouchEvent(event);
			ret = super.onTouchEvent(event);
		} catch (Exception e) {
			GuardianInterface.handleException(e);
		}
		return ret;
	}
	
	@Override
	public void onConfigurationChanged (Configuration conf) {
	    try {
			super.onConfigurationChanged(conf);
			realScreen.onConfigurationChanged(conf);
		} catch (Exception e) {
			GuardianInterface.handleException(e);
		} 
    }
	
	public RemoteControlActivity getRealScreen() {
		return realScreen;
	}

    @Override
    public void onLowMemory() {
        // Guarded because the screen may be missing when the library was not loaded or after
        // onDestroy.
        if (realScreen != null) {
            realScreen.onLowMemory();
        }
    }
	
}
