/*
 * Client side of a remote-sound protocol: it agrees on an audio format with a host, keeps a
 * numeric state machine and passes received Ogg chunks to the playback controller. init() moves
 * from UNINITED to STOPPED and queues a format offer and a prefs request. A type-1 PREFS reply
 * stores the acknowledged SoundParameters, while a type-0 reply marks prefs as received and may
 * call start(), which queues CTRL_START. An INIT reply with a nonzero channel count then moves the
 * client to STARTED. Most outgoing packets are queued through Sender.runOnSenderThread, and
 * incoming handlers check the state before acting.
 */
package com.mivilin.ignition.android.rc.sound;

import com.mivilin.ignition.android.Constants;
import com.mivilin.ignition.android.Controller;
import com.mivilin.ignition.android.rc.net.ReadBuffer;
import com.mivilin.ignition.android.rc.net.Sender;
import com.mivilin.ignition.android.rc.sound.playback.PlaybackController;
import com.mivilin.ignition.android.rc.thread.IncomingCallWatcher;
import com.mivilin.ignition.android.util.FileLogger;

import java.nio.ByteBuffer;

public class SoundTransferClient implements ISoundTransferClient {

    private static final int PREFER_MODE_INFO = 1;
    /**
     * Sent as the preferred decoding bandwidth in the format offer; 64 * 1024 = 65536.
     */
    private static final int PREFER_DECODING_BANDWIDTH = 64 * 1024;
    private static final int PREFER_GEOMETRY = -1;

    /**
     * The states are compared with < and >, so their numeric order matters. For example, state >
     * STATE_STOPPED covers STOPPING, STARTING and STARTED, and state >= STATE_STARTED means only
     * STARTED.
     */
    private static final int STATE_UNINITED = 0;
    private static final int STATE_STOPPED = 1;
    private static final int STATE_STOPPING = 2;
    private static final int STATE_STARTING = 3;
    private static final int STATE_STARTED = 4;

    private static FileLogger.Logger logger = FileLogger.getLogger("SoundTransferClient");

    /**
     * Starts as UNINITED in the constructor and becomes STOPPED only in init(), so start() refuses
     * to run before init().
     */
    private int state;
    /**
     * Null until a type-1 PREFS packet arrives, and init() clears it again. isRemoteSoundSupported
     * and sendPacketCTRLSTART both depend on it.
     */
    private SoundParameters params;
    /**
     * Set by a type-0 PREFS packet and cleared in stopClient(). start() uses it to choose between
     * re-sending the negotiation packets and queuing CTRL_START.
     */
    private boolean prefsReceived;
    /** Whether the client should start automatically once the prefs arrive */
    private boolean wantAutoStart;
    private boolean firstData;
    

    public SoundTransferClient() {
        if (FileLogger.LOG_ENABLED ) {
            Controller.getPublicLogger().i("SoundTransferClient state: UNINITED");            
        }
        this.state = STATE_UNINITED;
    }

    /**
     * Sets the state to STOPPED whatever it was before, then queues the negotiation packets. ret
     * is fixed to true, so the state always changes here.
     */
    public boolean init() {
        if (FileLogger.LOG_ENABLED ) {
            Controller.getPublicLogger().i("SoundTransferClient init");            
        }
        
        boolean ret = false;
        params = null;

        wantAutoStart = true;
        firstData = false;
        ret = true;

        // state management
        if (ret) {
            if (FileLogger.LOG_ENABLED ) {
                Controller.getPublicLogger().i("SoundTransferClient state: STOPPED");            
            }
            state = STATE_STOPPED;

            // client and server params negotiation
            sendPacketFORMATSUPPORT();
            sendPacketGETPREFS();
        }

        // Always true after the assignment above, since STOPPED (1) is greater than UNINITED (0).
        return state > STATE_UNINITED;
    }

    /**
     * True only after a type-1 PREFS packet with a positive channel count.
     */
    public boolean isRemoteSoundSupported() {
        return params != null && params.getNumberOfChannels() > 0;
    }

    /**
     * Returns false only when init() has not run; when already STARTED it returns true and does
     * nothing. If prefs are missing it re-sends the negotiation, and the type-0 PREFS handler
     * calls start() again, which then queues CTRL_START. The move to STARTED happens only in
     * startClient, reached from handlePacketINIT.
     */
    public boolean start() {
        if (state < STATE_STARTED) {
            if (state <= STATE_UNINITED) {
                return false;
            }
            
            if (FileLogger.LOG_ENABLED ) {
                Controller.getPublicLogger().i("SoundTransferClient state: STARTING");                
            }
            state = STATE_STARTING;
            
            // The watcher is started here and stopped again in stop().
            IncomingCallWatcher.startIfNotAlive();
            
            // send required messages to server
            if (!prefsReceived) {
                sendPacketFORMATSUPPORT();
                sendPacketGETPREFS();
            } else {
                Sender.runOnSenderThread(new Runnable() {
                    public void run() {
                        sendPacketCTRLSTART();
                    }
                });
            }
        }
        return true;
    }

    /**
     * Only acts when the state is STOPPING, STARTING or STARTED. STOPPING makes handlePacketDATA
     * drop chunks while CTRL_STOP is queued; stopClient() then moves straight to STOPPED and
     * clears prefsReceived, so the next start() negotiates again.
     */
    public void stop() {
        
        if (state > STATE_STOPPED) {
            if (FileLogger.LOG_ENABLED) {
                Controller.getPublicLogger().i("SoundTransferClient state: STOPPING");                
            }
            
            state = STATE_STOPPING;
            wantAutoStart = true;
            
            //stopping the incoming call watcher as it is not needed if no sound client is running
            IncomingCallWatcher.getInstance().stopWork();

            sendPacketCTRLSTOP();
            
            stopClient();
        }
    }

    /**
     * {@inheritDoc}
     */
    public void setBandwidth(final int bandwidth) {
        if (FileLogger.FULL_LOG_ENABLED) {
            logger.d("SoundTransferClient setBandwidth to " + bandwidth);            
        }
        // Outside STARTED the request is dropped without being sent or remembered.
        if (state == STATE_STARTED) {
            Sender.runOnSenderThread(new Runnable() {
                public void run() {
                    Sender.sendSoundBandwidthSet(bandwidth);
                }
            });
        }
    }
    
    /**
     * Maps the RemoteSoundQuality preference to bits per second, for example MEDIUM to 64000; any
     * unknown value falls back to 32000. The preference is cast to Integer, so any other type
     * throws ClassCastException.
     */
    public int getBandwidth() {
        int value = ((Integer) Controller.getInstance().getPreference(
                "RemoteSoundQuality")).intValue();
        switch (value) {
        case Constants.REMOTESOUND_QUALITY_LOW: return 32000;
        case Constants.REMOTESOUND_QUALITY_MEDIUM: return 64000;
        case Constants.REMOTESOUND_QUALITY_HIGH: return 128000;
        default: return 32000;
        }
    }

    //device selection is not supported on android
    public boolean selectPlaybackDevice(int[] data, int bandwidth) {
        return false;
    }

    /**
     * Ignored unless STARTED. A volume of 0 pauses local playback and any other value resumes it;
     * the value is then queued to the host. startClient calls this with the stored HostVolume.
     */
    public void setInputVolumeOnHost(int inputVolume) {
        if (FileLogger.FULL_LOG_ENABLED ) {
            logger.d("SoundTransferClient setInputVolumeFromHost");
        }
        if (state >= STATE_STARTED) {
            if (inputVolume == 0)  {                
                PlaybackController.getInstance().setPaused(true);                
            } else {
                PlaybackController.getInstance().setPaused(false);                
            }

            sendPacketMIXERCTLRSETVOL(inputVolume);
        }
    }

    public void getInputVolumeFromHost() {
        if (state >= STATE_STARTED) {
            if (FileLogger.FULL_LOG_ENABLED ) {
                logger.d("SoundTransferClient getInputVolumeFromHost");
            }
            // Unlike the other sends, GET_VOL goes out directly on the calling thread, not through
            // runOnSenderThread.
            sendPacketMIXERCTLRGETVOL();            
        }
    }    

    /**
     * Reads fields at fixed byte offsets in the packet. Only prefType and the acked values change
     * behaviour; the mask, names and the other fields are only logged. prefType values other than
     * 0 and 1 are ignored.
     */
    public void handlePacketPREFS(ReadBuffer readBuffer) {
        if (FileLogger.FULL_LOG_ENABLED ) {
            logger.d("SoundTransferClient handlePacketPREFS");
        }
        
        // Offsets are bytes counted in 4-byte words: 4 * 2 = 8 for prefType and 4 * 410 = 1640
        // where the acked values begin.
        int prefType = readBuffer.peekInt(4 * 2); 
        int prefMask = readBuffer.peekInt(4 * 3); 
        int startWithRC = readBuffer.peekInt(4 * 4);
        int muteTarget = readBuffer.peekInt(4 * 5); 
        String inputMixerName = readBuffer.peekUnicodeString(4 * 10, 64); 
        String inputDeviceName = readBuffer.peekUnicodeString(4 * 138, 64); 
        String inputLineName = readBuffer.peekUnicodeString(4 * 266, 64); 
        int ackedChannels = readBuffer.peekInt(4 * 410);
        int ackedRate = readBuffer.peekInt(4 * 411);
        int ackedFormat = readBuffer.peekInt(4 * 412);
        int ackedGeometry = readBuffer.peekInt(4 * 413);
        int ackedDecodingBandwidth = readBuffer.peekInt(4 * 414);
        
        if (FileLogger.FULL_LOG_ENABLED ) {
            logger.i("prefType:" + prefType);
            logger.i("prefMask:" + prefMask);
            logger.i("startWithRC:" + startWithRC);
            logger.i("muteTarget:" + muteTarget);
            logger.i("inputMixerName:" + inputMixerName);
            logger.i("inputDeviceName:" + inputDeviceName);
            logger.i("inputLineName:" + inputLineName);
            logger.i("ackedChannels:" + ackedChannels);
            logger.i("ackedRate:" + ackedRate);
            logger.i("ackedFormat:" + ackedFormat);
            logger.i("ackedGeometry:" + ackedGeometry);
            logger.i("ackedDecodingBandwidth:" + ackedDecodingBandwidth);
        }

        // Type 1 only replaces params. It changes neither the state nor prefsReceived, so starting
        // is triggered only from the type-0 branch.
        if (prefType == 1) {
            logger.d("SoundTransferClient handlePacketPREFS - New protocol");

            // set new params
            params = new SoundParameters();
            params.setNumberOfChannels(ackedChannels);
            params.setSampleRate(ackedRate);
            params.setSampleFormat(ackedFormat);
            params.setGeometry(ackedGeometry);
            params.setDecodingBandwidth(ackedDecodingBandwidth);
        } else if (prefType == 0) {
            if (FileLogger.FULL_LOG_ENABLED ) {
                logger.d("SoundTransferClient handlePacketPREFS - Old protocol");                
            }
            
            prefsReceived = true;
            // If the client is not startable, nothing more happens, but prefsReceived stays true,
            // so a later start() goes straight to CTRL_START.
            if (wantAutoStart) {
                if (soundClientStartable()) {
                    start();                    
                }
            } else {
                prefsReceived = false;
                stop();
            }
        }
    }

    /**
     * A channel count of 0 moves to STOPPED; any other value calls startClient, which takes effect
     * only from STOPPED or STARTING. deviceID is only logged.
     */
    public void handlePacketINIT(ReadBuffer readBuffer) {
        if (FileLogger.FULL_LOG_ENABLED ) {
            logger.d("SoundTransferClient handlePacketINIT");            
        }
        int channels = readBuffer.peekInt(4 * 2);
        int rate = readBuffer.peekInt(4 * 3);
        int format = readBuffer.peekInt(4 * 4);
        int deviceID = readBuffer.peekInt(4 * 5);
        
        if (FileLogger.FULL_LOG_ENABLED ) {
            logger.d("REMSND_INIT - channels:" + channels + " rate:" + rate
                    + " format:" + format + " deviceID:" + deviceID);
        }

        if(channels == 0)
            stopClient(); //error occured on host side, so we better stop
        else
            startClient(); //allright
    }

    public void handlePacketDATA(ReadBuffer readBuffer) {
        // Chunks are dropped unless the state is STARTED.
        if (state == STATE_STOPPING || state < STATE_STARTED) {
            return;
        }

        if (firstData) {
            firstData = false;
        }

        // The chunk length is read from byte 4 of the packet and counts from the packet start,
        // including the 8 bytes before the payload.
        int chunkLength = readBuffer.peekInt(4);
        
        //setting read buffer limit and position for oggdecoder
        ByteBuffer buffer = readBuffer.getBuffer();
        // A length below 8 cannot hold the 8 leading bytes, and the end must fit in the buffer.
        // For example, start 100 and length 520 give position 108 and limit 620, which is 512
        // payload bytes. A length of exactly 8 passes an empty payload.
        if (chunkLength < 8 || readBuffer.getStart() + chunkLength > buffer.capacity()) {
            if (FileLogger.FULL_LOG_ENABLED ) {
                logger.w("DATA - invalid chunk length: " + chunkLength);
            }
            return;
        }
        // Narrows the buffer returned by readBuffer so that streamOgg sees only the payload, which
        // starts 8 bytes after the packet start.
        buffer.position(readBuffer.getStart() + 8);
        buffer.limit(readBuffer.getStart() + chunkLength);
        
        PlaybackController.getInstance().streamOgg(buffer);
    }

    /**
     * Moves to STOPPED without sending CTRL_STOP and without touching wantAutoStart.
     */
    public void handlePacketEND(ReadBuffer readBuffer) {
        if (FileLogger.FULL_LOG_ENABLED ) {
            logger.d("SoundTransferClient handlePacketEND");            
        }
        stopClient();
    }

    /**
     * Only logs the decoded fields; no state changes.
     */
    public void handlePacketMIXERCTRL(ReadBuffer readBuffer) {
        if (FileLogger.FULL_LOG_ENABLED ) {
            logger.d("SoundTransferClient handlePacketMIXERCTRL");            
        }
        int ctrlType = readBuffer.peekInt(4 * 2);
        int ctrlInfo1 = readBuffer.peekInt(4 * 19);
        int ctrlInfo2 = readBuffer.peekInt(4 * 20);
        
        if (FileLogger.FULL_LOG_ENABLED ) {
            logger.d("MIXERCTRL - ctrlType:" + ctrlType + " ctrlInfo1:"
                    + ctrlInfo1 + " ctrlInfo2:" + ctrlInfo2);
        }
    }

    /**
     * Only logs the decoded fields; no state changes.
     */
    public void handlePacketMIXERBYNAME(ReadBuffer readBuffer) {
        if (FileLogger.FULL_LOG_ENABLED ) {
            logger.d("SoundTransferClient handlePacketMIXERBYNAME");            
        }
        int ctrlType = readBuffer.peekInt(4 * 2);
        int ctrlID = readBuffer.peekInt(4 * 3);
        int ctrlInfo1 = readBuffer.peekInt(4 * 388);
        int ctrlInfo2 = readBuffer.peekInt(4 * 389);
        
        if (FileLogger.FULL_LOG_ENABLED ) {
            logger.d("MIXERBYNAME - ctrlType:" + ctrlType + " ctrlID:" + ctrlID
                    + " ctrlInfo1:" + ctrlInfo1 + " ctrlInfo2:" + ctrlInfo2);
        }
    }

    public void handlePacketMIXERINFO(ReadBuffer readBuffer) {
        if (FileLogger.FULL_LOG_ENABLED ) {
            logger.d("SoundTransferClient handlePacketMIXERINFO");            
        }
        
        //do nothing if we are not started
        if (state < STATE_STARTED) {            
            if (FileLogger.FULL_LOG_ENABLED ) {
                logger.w("MIXERINFO - client is not started!");                
            }
            return;
        }

        int infoType = readBuffer.peekInt(4 * 2);
        int infoID = readBuffer.peekInt(4 * 3);
        int info1 = readBuffer.peekInt(4 * 8);
        int info2 = readBuffer.peekInt(4 * 9);
        
        if (FileLogger.FULL_LOG_ENABLED ) {
            logger.d("MIXERINFO - infoType:" + infoType + " infoID:" + infoID
                    + " info1:" + info1 + " info2:" + info2);            
        }
        if (infoType == 1) {
            if ( infoID == 0) {
                // The louder of the two values wins, for example 40 and 55 give 55. It is stored
                // as HostVolume, which startClient sends back and soundClientStartable checks.
                int volumeLevel = Math.max(info1, info2);
                if (FileLogger.FULL_LOG_ENABLED) {
                    logger.d("MIXERINFO - volumeLevel: " + volumeLevel);
                }
                Controller.getInstance().setPreference("HostVolume", volumeLevel);
            }
        } else if (infoType == 2) {
            if ( infoID == 0) {
                if (FileLogger.FULL_LOG_ENABLED ) {
                    logger.d("MIXERINFO - silencer");
                }
            }
        }
    }

    private void sendPacketFORMATSUPPORT() {
        if (FileLogger.FULL_LOG_ENABLED ) {
            logger.d("SoundTransferClient sendPacketFORMATSUPPORT");
        }

        // The preferred channel count and sample rate are read on the calling thread and captured
        // as finals for the queued task.
        final int numberOfChannels = PlaybackController.getInstance().getPreferredNumberOfChannels();
        final int preferredSampleRate = PlaybackController.getInstance().getPreferredSamplerate();
        Sender.runOnSenderThread(new Runnable() {
            public void run() {
                Sender.sendSoundFormatSupport(PREFER_MODE_INFO, numberOfChannels, preferredSampleRate, 8, PREFER_GEOMETRY, PREFER_DECODING_BANDWIDTH, null, null, null, null, null);
            }
        });
    }

    private void sendPacketGETPREFS() {
        if (FileLogger.FULL_LOG_ENABLED ) {
            logger.d("SoundTransferClient sendPacketGETPREFS");
        }
        Sender.runOnSenderThread(new Runnable() {
            public void run() {
                Sender.sendSoundGetPrefs(0);
            }
        });
    }

    /**
     * Runs on the sender thread from start(). Without params (no type-1 PREFS yet) it only logs a
     * warning and sends nothing, and the state stays STARTING.
     */
    private void sendPacketCTRLSTART() {
        if (FileLogger.FULL_LOG_ENABLED ) {
            logger.d("SoundTransferClient sendPacketCTRLSTART");
        }

        if(params != null) {
        	Sender.sendSoundCtrlStart(params.getNumberOfChannels(),
                                      params.getSampleRate(),
                                      params.getSampleFormat(),
                                      params.getDecodingBandwidth());
        } else
        	logger.w("sendPacketCTRLSTART - params is null!");
    }

    private void sendPacketMIXERCTLRGETVOL() {
        if (FileLogger.FULL_LOG_ENABLED ) {
            logger.d("SoundTransferClient sendPacketGETVOLMIXERCTLR");
        }
        Sender.sendSoundMixerCtrlGetVol();
    }

    private void sendPacketMIXERCTLRSETVOL(final int inputVolume) {
        if (FileLogger.FULL_LOG_ENABLED ) {
            logger.d("SoundTransferClient sendPacketSETVOLMIXERCTLR");
        }
        Sender.runOnSenderThread(new Runnable() {
            public void run() {
                Sender.sendSoundMixerCtrlSetVol(inputVolume);
            }
        });
    }

    private void sendPacketCTRLSTOP() {
        if (FileLogger.FULL_LOG_ENABLED ) {
            logger.d("SoundTransferClient sendPacketCTRLSTOP");
        }
        Sender.runOnSenderThread(new Runnable() {
            public void run() {
                Sender.sendSoundCtrlStop();
            }
        });
    }

    /**
     * Only STOPPED and STARTING can move to STARTED.
     */
    private void startClient() {
        if (state <= STATE_UNINITED || state == STATE_STOPPING || state >= STATE_STARTED) {
            return;
        }
        
        if (FileLogger.LOG_ENABLED ) {
            Controller.getPublicLogger().i("SoundTransferClient state: STARTED");            
        }

        // The state must be STARTED before setInputVolumeOnHost, which ignores calls in any other
        // state.
        state = STATE_STARTED;
        
        // The HostVolume preference is cast to Integer and unboxed, so a null value throws
        // NullPointerException.
        int volumeLevel = ((Integer) Controller.getInstance().getPreference(
                "HostVolume"));
        
        setInputVolumeOnHost(volumeLevel);        
    }

    /**
     * Only STOPPING, STARTING and STARTED change here; it never sends CTRL_STOP itself, since
     * stop() does that. Clearing prefsReceived makes the next start() negotiate again.
     */
    private void stopClient() {
        if (state > STATE_STOPPED) {
            prefsReceived = false;
            if (FileLogger.LOG_ENABLED ) {
                Controller.getPublicLogger().i("SoundTransferClient state: STOPPED");                
            }
            state = STATE_STOPPED;
        }
        
    }
    
    /**
     * Checks whether the sound client may be started: the volume observer must be set,
     * and both the device music volume and the host volume must be at least 1.
     * @return true if the sound client can be started
     */
    public static boolean soundClientStartable() {
        
        // Both checks run even after the first one fails, so each failing reason is logged.
        boolean returnValue = true;
                
        // observer not set, device volume 0 (not inited)
        VolumeObserver volumeObserver = Controller.getInstance().getVolumeObserver();
        if (volumeObserver == null || volumeObserver.getDeviceVolume() < 1) {
            if (FileLogger.FULL_LOG_ENABLED) {
                logger.d("Sound client not started because volume observer not set, or device music volume is < 1");
            }
            returnValue = false;
        }
        
        //host volume is 0
        if ( ((Integer) Controller.getInstance().getPreference("HostVolume")) < 1) {
            if (FileLogger.FULL_LOG_ENABLED ) {
                logger.d("Sound client not started because host volume is < 1");               
            }
            returnValue = false;
        }
            
        return returnValue;
    }

}
