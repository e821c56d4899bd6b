/*
 * Base for controllers that hold the current Activity and a Preferences instance, and that keep a
 * stored "previous_crash" flag as a run guard. guardInit reads the flag, caches the answer in
 * crashedPreviously and then stores true. guardClose removes the flag, so a run that called
 * guardInit but never guardClose leaves it true for didCrash to find at the next start. The static
 * guard methods call Preferences.getInstance(null), so they depend on setContext having already
 * created that instance with a context.
 */
package com.mivilin.ignition.android;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;

import com.mivilin.ignition.android.net.asynctask.HostRemoteControlTask;
import com.mivilin.ignition.android.preference.Preferences;
import com.mivilin.ignition.android.util.FileLogger;

public abstract class ControllerBase
{
    protected Activity                                  context;
    protected Preferences                               preferences;
    private Context                                     applicationContext;

    private static FileLogger.Logger                    logger           = FileLogger.getLogger("ControllerBase");

    /**
     * Null means the stored flag has not been read yet; guardClose resets it to null.
     */
    private static Boolean crashedPreviously = null;

    protected ControllerBase()
    {
    }

    public void setPreference(final String key, final Object value)
    {
        // Before a context has been set there is no Preferences, so the write is dropped and only
        // logged under full logging.
        if( preferences != null )
        {
            preferences.setPreference(key, value);
        }
        else
        {
            if( FileLogger.FULL_LOG_ENABLED )
            {
                logger.e("Preferences is null!");
            }
        }
    }

    public Activity getContext()
    {
        return context;
    }

    /**
     * Sets Controller's context Activity to the specified one. Preferences and the application context are only
     * initialized when no preferences have been set yet.
     */
    protected void setContext(Activity newContext)
    {
        context = newContext;

        // The block runs only while preferences is still null, so applicationContext comes from
        // the first non-null context, and later calls change only the Activity.
        if( context != null && preferences == null )
        {
            if( preferences == null )
            {
                preferences = Preferences.getInstance(context.getApplicationContext());
            }

            if( applicationContext == null )
            {
                applicationContext = context.getApplicationContext();
            }
        }
    }

    public Context getApplicationContext()
    {
        return applicationContext;
    }

    protected static Boolean didCrash()
    {
        Boolean wasCrash = null;
        // A cached answer wins; otherwise the flag is read from storage, and a true flag is
        // cleared through guardClose right away, so it is reported once. Null comes back when no
        // Preferences instance exists yet.
        if (crashedPreviously != null)
        {
            wasCrash = crashedPreviously;
        }
        else
        {
            Preferences prefs = Preferences.getInstance(null);
            if (prefs == null)
            {
                if (FileLogger.LOG_ENABLED)
                {
                    logger.e("too early, there is no preferences singleton initialized with a context");
                }
            }
            else
            {
                wasCrash = (Boolean) prefs.getPreference("previous_crash");
                if (Boolean.TRUE.equals(wasCrash))
                {
                    guardClose();
                }
            }
        }
        return wasCrash;
    }

    protected static void guardInit()
    {
        // The flag must be read before it is set below, or the current run would look like one
        // that never closed; a null answer leaves the cache empty, so the next call reads storage
        // again.
        if (crashedPreviously == null)
        {
            crashedPreviously = didCrash();
        }

        Preferences prefs = Preferences.getInstance(null);
        if (prefs == null)
        {
            if (FileLogger.LOG_ENABLED)
            {
                logger.e("no Context, can not write preferences");
            }
        }
        else
        {
            // Marks the run as open until guardClose removes it.
            prefs.setPreference("previous_crash", Boolean.TRUE);
        }
    }

    protected static void guardClose()
    {
        // Requires that the Preferences singleton already exists.
        Preferences.getInstance(null).removePreference("previous_crash");
        crashedPreviously = null;
    }

    /**
     * Call it only from Activities
     * 
     * @return The Host Remote Control AsyncTask
     */
    public HostRemoteControlTask getConnection()
    {
        Controller controller = Controller.getInstance();
        // Null when no Controller singleton exists.
        return (controller != null) ? controller.getRemoteControllerTask() : null;
    }

    /**
     * Returns the activity's (context's) resources object
     * 
     * @return Resources, or null in case of an unset context
     */
    public Resources getResources()
    {
        return (context != null) ? context.getResources() : null;
    }
}
