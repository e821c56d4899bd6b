package com.mivilin.ignition.android.rc.sound;

import com.mivilin.ignition.android.rc.net.ReadBuffer;

/**
 * Lifecycle contract for remote sound: init() comes before start(), and stop() ends playback. Each
 * handlePacket method takes one incoming net package of the named type. In SoundTransferClient
 * these methods read fields at fixed byte offsets from the start of the buffer, so the buffer must
 * hold the whole package. Calls that talk to the host, such as volume and bandwidth, take effect
 * only while the client is started. selectPlaybackDevice may simply return false.
 */
public interface ISoundTransferClient {
    /**
     * <p>
     * Client side method that initializes audio transfer
     * client and requests audio-related data.
     * </p>
     * @return true if inited successfully
     */
    boolean init();

    /**
     * <p>
     * Method that signals if client has proper params saved.
     * </p>
     * @return true if params are set and ready
     */
    boolean isRemoteSoundSupported();

    /**
     * <p>
     * Client side method that starts audio transfer
     * client and sends ctrl start packet.
     * </p>
     * @return true if started successfully
     */
    boolean start();

    /**
     * <p>
     * Stops audio transfer client.
     * </p>
     */
    void stop();

    /**
     * Client side method that returns with the preferred bandwith
     * provided by user.
     * @return bandwidth value
     */
    int getBandwidth();

    /**
     * <p>
     * Client side method that sets the bandwith
     * used to transfer compressed audio between client and host.
     * </p>
     * @param bandwidth new bandwidth value
     */
    void setBandwidth(int bandwidth);

    /**
     * <p>
     * Selects a playback device identified by the data param.
     * </p>
     * @param data data to select device
     * @param bandwidth bandwidth to set for selected device
     * @return true if device was selected successfully
     */
    boolean selectPlaybackDevice(int[] data, int bandwidth);

    /**
     * <p>
     * Client side method that changes the volume
     * level on host machine.
     * </p>
     * @param inputVolume new volume value
     */
    void setInputVolumeOnHost(int inputVolume);

    /**
     * <p>
     * Client side method that gets the volume
     * level on host machine.
     * </p>
     */
    void getInputVolumeFromHost();

    /**
     * <p>
     * Net Package handler,
     * contains the remote sound preferences.
     * </p>
     * @param readBuffer net package 
     */
    void handlePacketPREFS(ReadBuffer readBuffer);

    /**
     * <p>
     * Net Package handler,
     * contains the ready sign if both host and client are ready to receive the stream.
     * </p>
     * @param readBuffer net package 
     */
    void handlePacketINIT(ReadBuffer readBuffer);

    /**
     * <p>
     * Net Package handler,
     * contains part of the audio stream.
     * </p>
     * @param readBuffer net package 
     */
    void handlePacketDATA(ReadBuffer readBuffer);

    /**
     * <p>
     * Net Package handler,
     * end of audio stream, stops the client.
     * </p>
     * @param readBuffer net package 
     */
    void handlePacketEND(ReadBuffer readBuffer);

    /**
     * 
     * <p>
     * Net Package handler,
     * contains the control-panel parameters.
     * </p>
     * @param readBuffer net package 
     */
    void handlePacketMIXERCTRL(ReadBuffer readBuffer);

    /**
     * 
     * <p>
     * Net Package handler,
     * contains the mixer control.
     * </p>
     * @param readBuffer net package 
     */
    void handlePacketMIXERBYNAME(ReadBuffer readBuffer);

    /**
     * <p>
     * Net Package handler,
     * contains the mixer information.
     * </p>
     * @param readBuffer net package 
     */
    void handlePacketMIXERINFO(ReadBuffer readBuffer);
}
