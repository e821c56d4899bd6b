/*
 * Hosts a preference screen whose behaviour lives in a DebugConfigurationScreen object. The
 * activity forwards its lifecycle, key and preference-click callbacks to that object. Lifecycle
 * callbacks call the superclass first and then the screen. The screen is built only when the
 * Controller reports its library loaded; otherwise the activity finishes during onCreate. Every
 * forwarding method runs inside a try block whose exceptions go to
 * GuardianInterface.handleException rather than to the framework.
 */
package com.mivilin.ignitioneu.android;

import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;
import android.view.KeyEvent;

import com.mivilin.ignition.android.Controller;
import com.mivilin.ignition.android.guardian.GuardianInterface;
import com.mivilin.ignition.android.preference.PreferenceInterface;
import com.mivilin.ignition.android.ui.screen.DebugConfigurationScreen;
import com.mivilin.ignition.android.util.FileLogger;

public class DebugConfigurationProxy extends PreferenceActivity implements PreferenceInterface {
    /**
     * Tagged with the class's simple name, and written to only when FileLogger.FULL_LOG_ENABLED is
     * set.
     */
    private static final FileLogger.Logger logger = FileLogger.getLogger(DebugConfigurationProxy.class.getSimpleName());
    
    /**
     * Stays null when the library flag was unset at creation, and is cleared again in onDestroy.
     */
    private DebugConfigurationScreen realScreen;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        try
        {
            super.onCreate(savedInstanceState);
            
            // Without the loaded library the screen is not built, so the activity closes
            // immediately and realScreen is left null.
            if(!Controller.getInstance().isLibraryLoadedFlag())
            {
                finish();
            }
            else
            {
                // The activity fills both constructor arguments, since it is both the
                // PreferenceActivity and the PreferenceInterface it implements.
                realScreen = new DebugConfigurationScreen(this, this);
                realScreen.onCreate(savedInstanceState);
            }
        }
        catch(Exception e)
        {
            // The detailed log entry depends on the flag, but the exception is passed to
            // GuardianInterface in either case.
            if(FileLogger.FULL_LOG_ENABLED)
                logger.e("Error - onCreate()", e);
            GuardianInterface.handleException(e);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        try
        {
            super.onSaveInstanceState(outState);
            realScreen.onSaveInstanceState(outState);
        }
        catch(Exception e)
        {
            if(FileLogger.FULL_LOG_ENABLED)
                logger.e("Error - onSaveInstanceState()", e);
            GuardianInterface.handleException(e);
        }
    }
    
    @Override
    protected void onStart()
    {
        try
        {
            super.onStart();
            realScreen.onStart();
        }
        catch(Exception e)
        {
            if(FileLogger.FULL_LOG_ENABLED)
                logger.e("Error - onStart()", e);
            GuardianInterface.handleException(e);
        }
    }
    
    @Override
    public void onStop()
    {
        try
        {
            super.onStop();
            realScreen.onStop();
        }
        catch(Exception e)
        {
            if(FileLogger.FULL_LOG_ENABLED)
                logger.e("Error - onStop()", e);
            GuardianInterface.handleException(e);
        }
    }
    
    @Override
    public void onDestroy() {
        try
        {
            super.onDestroy();
            // The null check lets onDestroy run after the early finish() in onCreate. Clearing the
            // field drops the screen once it has been destroyed.
            if (realScreen != null) {
                realScreen.onDestroy();
                realScreen = null;
            }
        }
        catch(Exception e)
        {
            if(FileLogger.FULL_LOG_ENABLED)
                logger.e("Error - onDestroy()", e);
            GuardianInterface.handleException(e);
        }
    }
    
    @Override
    protected void onResume(){
        try
        {
            super.onResume();
            realScreen.onResume();
        }
        catch(Exception e)
        {
            if(FileLogger.FULL_LOG_ENABLED)
                logger.e("Error - onResume()", e);
            GuardianInterface.handleException(e);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean r = false;
        try {
            // The screen handles the key first, and the framework's default handling runs only
            // when the screen returns false. An exception leaves the result false.
            r = realScreen.onKeyDown(keyCode, event);
            if (!r) {
                r = super.onKeyDown(keyCode, event);
            }
        } catch (Exception e) {
            GuardianInterface.handleException(e);
        }
        return r;
    }
    
    @Override
    public void onConfigurationChanged(Configuration conf){
        // Only the framework handles configuration changes here; the screen is not told.
        super.onConfigurationChanged(conf);
    }

    @Override
    public boolean onPreferenceTreeClick(PreferenceScreen prefScreen, Preference preference) {
        try {
            // The screen's return value is ignored. The click is always passed on to the framework
            // as well, and the framework's result is returned.
            realScreen.onPreferenceTreeClick(prefScreen, preference);
        } catch (Exception e) {
            GuardianInterface.handleException(e);
        }

        return super.onPreferenceTreeClick(prefScreen, preference);
    }
}
