/*
 * Hosts a GuardianActivity object, creating it in onCreate with this activity and forwarding
 * destroy and configuration-change events to it. sendToGuardian lets callers that hold this
 * activity trigger the screen's action of the same name.
 */
package com.mivilin.ignitioneu.android;

import android.content.res.Configuration;
import android.media.AudioManager;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.mivilin.ignition.android.guardian.GuardianActivity;

public class GuardianProxy extends FragmentActivity {

    GuardianActivity realScreen = null;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        
        super.onCreate(savedInstanceState);
        
        realScreen = new GuardianActivity();
        
        realScreen.onCreate(this);
        // Volume keys pressed while this activity is in front adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
    }
    
    public void sendToGuardian(){
        
        realScreen.sendToGuardian();
    }
    
    @Override
    protected void onDestroy() {
        
        super.onDestroy();
        realScreen.onDestroy();
        realScreen = null;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        realScreen.onConfigurationChanged();
    }

}
