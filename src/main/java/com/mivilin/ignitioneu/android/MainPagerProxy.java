/*
 * An activity shell that builds a MainPagerActivity in onCreate and forwards most lifecycle, menu,
 * key, trackball, dialog and state callbacks to it. Most forwards sit in a try/catch that sends
 * any exception to GuardianInterface.handleException, so the activity does not crash. The only
 * shared state is the realScreen reference, which onCreate must set before the later callbacks can
 * forward. onCreate also refuses a second launcher start, installs GuardianExceptionHandler as the
 * default uncaught handler on a fresh start, and keeps two orientation fields in the saved
 * instance state. finish logs out the connection first when the native library is loaded.
 */
package com.mivilin.ignitioneu.android;

import android.app.Dialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;

import com.mivilin.ignition.android.BaseActivityProxy;
import com.mivilin.ignition.android.Controller;
import com.mivilin.ignition.android.guardian.GuardianExceptionHandler;
import com.mivilin.ignition.android.guardian.GuardianInterface;
import com.mivilin.ignition.android.net.ConnectionController;
import com.mivilin.ignition.android.preference.DeviceProperties;
import com.mivilin.ignition.android.ui.screen.MainPagerActivity;
import com.mivilin.ignition.android.ui.screen.ScreenUtil;
import com.mivilin.ignition.android.util.FileLogger;

import java.lang.Thread.UncaughtExceptionHandler;

public class MainPagerProxy extends BaseActivityProxy {
    
    private static FileLogger.Logger logger = FileLogger.getLogger("MainPagerProxy");

    /**
     * Set only in onCreate. It stays null if onCreate returns early for a duplicate launch or
     * throws before the screen is built; onWindowFocusChanged, onDestroy and finish check for
     * that.
     */
    private MainPagerActivity realScreen;
    
    public MainPagerActivity getRealScreen() {
        return realScreen;
    }
    
    /**
     * Keys for this class's own values in the Bundle that realScreen also writes to; the
     * class-name prefix sets them apart from other keys there.
     */
    private static String KEY_LAST_REQUESTED_ORIENTATION = "MainPagerProxy:aaa";
    private static String KEY_FORCE_PORTRAIT = "MainPagerProxy:aab";
    
    /**
     * Starts at -1 and changes here only when restored from a saved Bundle.
     */
    private int last_requested_orientation = -1;
    private boolean force_portrait = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        
        if(FileLogger.FULL_LOG_ENABLED)
            logger.i("onCreate");
        
        try
        {
            super.onCreate(savedInstanceState);
            
            Intent intent = getIntent();
            
            // When this activity is not the root, other activities sit below it in the task.
            if(!isTaskRoot())
            {
                logger.w("Main activity is started NOT as root.");
                
                String intentAction = intent.getAction();
                // A launcher MAIN intent arriving while not root means the app is already open in
                // this task, so this copy finishes instead of stacking a second one. The return
                // skips all setup, so realScreen stays null.
                if(intent.hasCategory(Intent.CATEGORY_LAUNCHER) && intentAction != null && intentAction.equals(Intent.ACTION_MAIN))
                {
                    logger.e("Started from launcher but an existing instance seems to be running. Finishing instead of launching.");
                    
                    finish();
                    return;
                }
                else
                {
                    logger.e("Not started from launcher.");
                }
            }
            else
            {
                if(intent.hasCategory(Intent.CATEGORY_LAUNCHER)) 
                {
                    logger.i("Main activity is started as root normally from launcher.");
                }
                else
                {
                    logger.i("Main activity is started as root but NOT from launcher.");
                }
            }
            
            // Runs before MainPagerActivity is constructed, so the screen's onCreate runs after
            // the device properties are initialised.
            DeviceProperties.getInstance().init(this);
            
            realScreen = new MainPagerActivity(this);
            realScreen.onCreate(savedInstanceState);
            
            Controller.getInstance().runLocalization();
            
            // While this activity is in front, the hardware volume keys adjust the music stream.
            setVolumeControlStream(AudioManager.STREAM_MUSIC);
            
            /**
             *  Only setup UncaughtExceptionHandler on the first onCreate
             */
            if(savedInstanceState == null) {
                
                UncaughtExceptionHandler old_handler = Thread.getDefaultUncaughtExceptionHandler();
                
                // The instanceof check keeps the guardian from wrapping itself. A second fresh
                // start with the guardian already installed leaves the chain unchanged, while any
                // earlier handler is passed in to be chained.
                if(!(old_handler instanceof GuardianExceptionHandler)) {
                    
                    Thread.setDefaultUncaughtExceptionHandler(new GuardianExceptionHandler(old_handler));
                }
            }
            
            ScreenUtil.enableTrueColor(this);
        }
        catch(Exception e)
        {
            // Any failure during creation lands here, and realScreen may then be null for the rest
            // of the lifecycle.
            GuardianInterface.handleException(e);
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        if(realScreen != null)
        {
            realScreen.onWindowFocusChanged(hasFocus);
        }
    }
    
    @Override
    protected void onStart() {
        
        super.onStart();
        
		try {
			realScreen.onStart();
		} catch (Exception e) {
			GuardianInterface.handleException(e);
		}
    }
    
    @Override
    public void onStop() {
        
        super.onStop();
        
		try {
			realScreen.onStop();
		} catch (Exception e) {
			GuardianInterface.handleException(e);
		}
    }
    
    @Override
    public void onDestroy() {

    	super.onDestroy();
    	
    	try {
    		if (realScreen != null) {
    			realScreen.onDestroy();
    		}
    	} catch (Exception e) {
    		GuardianInterface.handleException(e);
    	}
    }
    
    @Override
    protected void onPause() {
        
        super.onPause();
        
        try {
            realScreen.onPause();
        } catch (Exception e) {
            GuardianInterface.handleException(e);
        }
    }

    @Override
    protected void onResume(){
        
        super.onResume();
        
		try {
			realScreen.onResume();
		} catch (Exception e) {
			GuardianInterface.handleException(e);
		}
    }
    
    @Override
    protected void onPostResume(){
        
        super.onPostResume();
        
		try {
			realScreen.onPostResume();
		} catch (Exception e) {
			GuardianInterface.handleException(e);
		}
    }
    
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {

    	// The super call sits inside the try, so an exception from the framework step is also
    	// routed to the guardian, and the screen is then skipped.
    	try {
    	    super.onPostCreate(savedInstanceState);
    		realScreen.onPostCreate(savedInstanceState);
    	}
    	catch (Exception e) {
    		GuardianInterface.handleException(e);
    	}
    }
    
    @Override
    public void onConfigurationChanged (Configuration conf) {

    	try {
	        super.onConfigurationChanged(conf);
	        realScreen.onConfigurationChanged(conf);     
	        // Runs after the screen has handled the new configuration.
	        updateAllowedOrientation();
    	}
    	catch (Exception e) {
    		GuardianInterface.handleException(e);
    	}
    }
    
    public void forcePortrait(boolean _force_portrait) {
        this.force_portrait = _force_portrait;
    }

    public void updateAllowedOrientation() {
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		try {
			realScreen.onActivityResult(requestCode, resultCode, data);
		} catch (Exception e) {
			GuardianInterface.handleException(e);
		}
    }
    
    @Override
    public boolean onSearchRequested() {
        
        return realScreen.onSearchRequested();
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

		boolean r = false;
		// The framework's result is ignored; only the screen's answer decides whether the menu is
		// shown.
		super.onCreateOptionsMenu(menu);
		try {
			r = realScreen.onCreateOptionsMenu(menu);
		} catch (Exception e) {
			GuardianInterface.handleException(e);
		}
		// Stays false if the screen throws, so no options menu is displayed.
		return r;
    }
    
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

		boolean r = false;
		try {
			r = realScreen.onPrepareOptionsMenu(menu);
		} catch (Exception e) {
			GuardianInterface.handleException(e);
		}
		return r;
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem menu_item) {
    	
    	boolean r = false;
    	try {
        	r = realScreen.onOptionsItemSelected(menu_item);
    	} catch (Exception e) {
    		GuardianInterface.handleException(e);
    	}
    	return r;
    }
    
    @Override
    public boolean onMenuOpened(int feature_id, Menu menu) {

		boolean r = false;
		try {
			r = realScreen.onMenuOpened(feature_id, menu);
		} catch (Exception e) {
			GuardianInterface.handleException(e);
		}
		return r;
    }
    
    @Override
    public void onOptionsMenuClosed (Menu menu) {
        
		try {
			realScreen.onOptionsMenuClosed(menu);
		} catch (Exception e) {
			GuardianInterface.handleException(e);
		}
    }
    
    @Override
    public boolean onMenuItemSelected (int feature_id, MenuItem item) {
        
        try {
			// super runs only when the screen returns false. So this returns true when either the
			// screen or super handles the item.
			return realScreen.onMenuItemSelected(feature_id, item) || super.onMenuItemSelected(feature_id, item);
		} catch (Exception e) {
			GuardianInterface.handleException(e);
		}
		// Reached only after an exception, reporting the item as not handled.
		return false;
    }
    
    @Override
    public void onSaveInstanceState(Bundle outState) {
        
		try
		{
			super.onSaveInstanceState(outState);
			
			// Written before the screen saves its own state into the same Bundle.
			outState.putInt(KEY_LAST_REQUESTED_ORIENTATION, last_requested_orientation);
			outState.putBoolean(KEY_FORCE_PORTRAIT, force_portrait);
			
			realScreen.onSaveInstanceState(outState);
		}
		catch(Exception e)
		{
			GuardianInterface.handleException(e);
		}
    }
    
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        
		try
		{
			super.onRestoreInstanceState(savedInstanceState);
			
			// getInt returns 0 and getBoolean returns false when a key is absent.
			last_requested_orientation = savedInstanceState.getInt(KEY_LAST_REQUESTED_ORIENTATION);
			force_portrait = savedInstanceState.getBoolean(KEY_FORCE_PORTRAIT);
			
			realScreen.onRestoreInstanceState(savedInstanceState);
		}
		catch(Exception e)
		{
			GuardianInterface.handleException(e);
		}
    }
    
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        
    	boolean r = false;
    	try {
        	
        	// The screen gets the first chance. The framework's dispatch runs only when the screen
        	// returns false, so a key the screen consumes, such as back, never reaches default
        	// handling.
        	r = realScreen.dispatchKeyEvent(event);
        	if(!r)
        	{
        		r = super.dispatchKeyEvent(event);
        	}
    	} catch (Exception e) {
    		GuardianInterface.handleException(e);
    	}
    	return r;
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        boolean r = false;
        try {
        	
        	// Same order as dispatchKeyEvent: screen first, framework default only when the screen
        	// declines.
        	r = realScreen.onKeyDown(keyCode, event);
        	if(!r)
        	{
        		r = super.onKeyDown(keyCode, event);
        	}
        } catch (Exception e) {
        	GuardianInterface.handleException(e);
        }
        return r;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        
        boolean r = false;
        try {
        	
        	r = realScreen.onKeyUp(keyCode, event);
        	if(!r)
        	{
        		r = super.onKeyUp(keyCode, event);
        	}
        } catch (Exception e) {
        	GuardianInterface.handleException(e);
        }
        return r;
    }
    
    @Override
    public boolean onTrackballEvent(MotionEvent event) {
        
        boolean r = false;
        try {
        	
        	// Same order as dispatchKeyEvent: screen first, framework default only when the screen
        	// declines.
        	r = realScreen.onTrackballEvent(event);
        	if(!r)
        	{
        		r = super.onTrackballEvent(event);
        	}
        } catch (Exception e) {
        	GuardianInterface.handleException(e);
        }
        return r;
    }
    
    @Override
    public Dialog onCreateDialog(int id) {
        // Stays null if the screen throws, and the framework then shows no dialog for this id.
        Dialog result = null;
        try {
            result = realScreen.onCreateDialog(id);
        } catch (Exception ex) {
            GuardianInterface.handleException(ex);
		}
        return result;
    }

	@Override
	public void finish() {
		// Logout runs only when the native library is loaded. Full logging is turned off before
		// logging out.
		if (Controller.getInstance().isLibraryLoadedFlag()) {
            FileLogger.setFullLogEnabled(false);

            Controller controller = Controller.getInstance();
            if (controller != null) {
                ConnectionController cc = controller.getConnectionController();
                if (cc != null) {
                    cc.logout(false, false);
                }
            }
        }
		if (realScreen != null) {
			realScreen.finish();
		}
		// Called after the screen has finished its own teardown.
		super.finish();
	}

    @Override
    public void onLowMemory() {
        // Only requests a garbage collection; unlike RemoteControlProxy it does not pass the event
        // to the screen.
        System.gc();
    }
}
