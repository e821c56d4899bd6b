package com.mivilin.ignition.android.rc.thread;

import android.content.Context;
import android.media.AudioManager;

import com.mivilin.ignition.android.Controller;
import com.mivilin.ignition.android.rc.ui.RemoteScreenController;
import com.mivilin.ignition.android.util.FileLogger;

import java.lang.reflect.Field;

/**
 * This class polls the mode of the audio manager to detect
 * incoming calls and mutes the remote sound accordingly
 * 
 */
public class IncomingCallWatcher extends Thread{
	
	final private static FileLogger.Logger logger = FileLogger.getLogger(IncomingCallWatcher.class.getSimpleName());
	
	private static IncomingCallWatcher instance = null;
	/**
	 * A change of audio mode is noticed within about this many milliseconds.
	 */
	private static int INCOMING_CALL_POLL_TIME = 200; //sleep time in ms
	
	private AudioManager audioManager;
	/**
	 * Starts at 0, the value of AudioManager.MODE_NORMAL, so a first poll in normal mode makes no
	 * volume change.
	 */
	private int currentMode;
	private volatile boolean stopped = false;
	
	private IncomingCallWatcher() {
		
	}
	
	public static synchronized IncomingCallWatcher getInstance(){
		if (instance == null){
			instance = new IncomingCallWatcher();
		}
		return instance;
	}
	
	private void init(){
		audioManager =  (AudioManager) Controller.getInstance().getContext().getSystemService(Context.AUDIO_SERVICE);
	}
	
	public static synchronized void clearInstance(){
		if (instance != null){
			instance.stopWork();
		}
		instance = null;
	}
	
	public static synchronized void startIfNotAlive(){
		// A Thread can be started only once; when the watcher stops, run clears the singleton so
		// the next call creates a new thread.
		if (!getInstance().isAlive()){
			getInstance().start();
		}
	}
	
	@Override
	public void run() {
		super.run();
		if (FileLogger.LOG_ENABLED) Controller.getPublicLogger().d("Incoming call watcher started.");
		/* The field is looked up by reflection, as it may be missing on older platforms.
		 * If it is not available, -2 is used instead.
		 */
		int MODE_IN_COMMUNICATION = -2;
		try {
			Field f = AudioManager.class.getField("MODE_IN_COMMUNICATION");
			MODE_IN_COMMUNICATION = f.getInt(null);
		} catch (Exception e){
		}
		try {
			init();
			while (!stopped){
				int mode = audioManager.getMode();
				// The host volume is changed only when the mode changes, not on every poll.
				if (currentMode == mode){
					// mode unchanged, nothing to do
				} else {
					if (mode == AudioManager.MODE_IN_CALL
							||	mode == AudioManager.MODE_RINGTONE
							||	mode == MODE_IN_COMMUNICATION){
						//mute the host volume
						if (FileLogger.FULL_LOG_ENABLED) logger.d("Incoming call, volume is muted.");
						RemoteScreenController.getInstance(0).getSoundClient().setInputVolumeOnHost(0);
					} else {
						//restore the host volume from the preferences
						if (FileLogger.FULL_LOG_ENABLED) logger.d("Incoming call ended, volume is unmuted.");
						// If the preference is null, unboxing throws, the catch below ends the
						// loop and the watcher stops.
						RemoteScreenController.getInstance(0).getSoundClient().setInputVolumeOnHost((Integer) Controller.getInstance().getPreference("HostVolume"));
					}
					currentMode = mode;
				}
				sleep(INCOMING_CALL_POLL_TIME);
			}
		} catch (Exception e){
			if (FileLogger.FULL_LOG_ENABLED) logger.e(e.toString());
		}
		synchronized (IncomingCallWatcher.class) { if (instance == this) clearInstance(); }
		if (FileLogger.LOG_ENABLED) Controller.getPublicLogger().d("Incoming call watcher stopped.");
	}
	
	public void stopWork(){
		// The loop notices this within one poll interval.
		stopped = true;
		instance = null;
	}	
}
