package com.mivilin.ignition.android.rc.sound;

import android.content.Context;
import android.media.AudioManager;

import com.mivilin.ignition.android.Controller;
import com.mivilin.ignition.android.rc.ui.RemoteScreenController;
import com.mivilin.ignition.android.util.FileLogger;

/**
 * Reads the STREAM_MUSIC volume through AudioManager.
 */
public class VolumeObserver {

    private AudioManager audioManager;
   
    private static FileLogger.Logger logger = FileLogger.getLogger("VolumeObserver");
    
    public VolumeObserver(Context context) {
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    }
    
    /**
     * devVolume is the level before the change is applied, so only a step up from 0 or a step down
     * from 1 has an effect; changeBy 0 does nothing. Only the sound client of
     * RemoteScreenController instance 0 is affected.
     */
    public void changeVolumeBy(final int changeBy) {
        // starts or stops the sound client when the device volume
        // leaves or reaches silence; a value of 0 means silence

        //device volume before the press

        final int devVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);

        // if volume is increased while on 0
        if ( changeBy > 0 && devVolume == 0) {

            // sound client starts if only the host volume is not 0
            if (((Integer) Controller.getInstance().getPreference("HostVolume")) > 0)
            {
                RemoteScreenController.getInstance(0).getSoundClient().start();
            }
            if (FileLogger.FULL_LOG_ENABLED ) {
                logger.e("Volume UNMUTED!");
            }
        } else if ( changeBy < 0 && devVolume == 1){
            // if volume is decreased from 1 to 0
            RemoteScreenController.getInstance(0).getSoundClient().stop();

            if (FileLogger.FULL_LOG_ENABLED ) {
                logger.e("Volume MUTED!");     
            }               
        }
    }
    
    public int getDeviceVolume() {
        if (audioManager != null) {
            return audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        }
        // Without an AudioManager this reports 0, which soundClientStartable() treats as muted.
        return 0;
    }
}
