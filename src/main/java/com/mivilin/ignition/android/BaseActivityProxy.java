package com.mivilin.ignition.android;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

/**
 * Base class for the application's activities. Sets the Controller's version strings when created.
 */
public class BaseActivityProxy extends FragmentActivity
{
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Runs after super.onCreate so that every activity derived from this class refreshes the
        // Controller's version strings each time it is created, including re-creation.
        Controller.getInstance().setVersionStrings( this );
    }

    @Override
    protected void onStart()
    {
        super.onStart();
    }

    @Override
    public Dialog onCreateDialog(int id)
    {
        return super.onCreateDialog(id);
    }
}
