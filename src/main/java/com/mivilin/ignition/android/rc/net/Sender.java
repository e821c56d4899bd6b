/*
 * Builds fixed-layout binary command packets for the host and writes them into the send buffer of
 * the current HostRemoteControlTask, which each method gets from the Controller singleton. Nearly
 * every sender follows the same steps. It looks up the connection and returns quietly if there is
 * none. It reserves the full packet length with requestWriteRange. It then writes a 16-byte header
 * and the payload at fixed byte offsets. The header holds the channel, the packet length minus 8,
 * the command id, and the same size value again. Key and special actions are deferred to the
 * connection's dispatcher thread through runOnSenderThread. The heartbeat can bypass the buffer by
 * writing a prebuilt array straight to a stream. Clipboard data is split into packets of at most
 * 4096 bytes.
 */
package com.mivilin.ignition.android.rc.net;

import com.mivilin.ignition.android.Controller;
import com.mivilin.ignition.android.net.asynctask.HostRemoteControlTask;
import com.mivilin.ignition.android.util.FileLogger;
import com.mivilin.ignition.android.util.Util;

import java.io.IOException;
import java.io.OutputStream;

/**
 * The purpose of this class is to create the packets that can be sent to the
 * server.
 *
 */
public final class Sender extends Protocol {

    /**
     * Every method logs through this. Null-connection errors and debug traces are written only
     * when FileLogger.FULL_LOG_ENABLED is set, so with that flag off a dropped packet leaves no
     * trace.
     */
    private static FileLogger.Logger logger = FileLogger.getLogger("Sender");

    /** constant for the heartbeat packet */
    static byte[] heartbeatPacket;
    static {
        // Runs once when the class loads, so heartbeatPacket is filled before any caller of
        // sendCtrlHeartBeatPacket can write it to a stream.
        initHeartBeatPacket();
    }

    /**
     * Send Channel Resume packet
     *
     */
    public static final void sendChannelResume() {
        // Builds a 16-byte control-channel packet with no payload. It writes the channel, then 8
        // (packet length minus the 8 bytes of channel and length), then
        // VCHANNEL_CTRL_PAUSESEND_WITH_DISCARD_PENDING_ACK as the command, then 8 again as the
        // data size.
        HostRemoteControlTask task = Controller.getInstance().getConnection();
        if (task == null) {
            if (FileLogger.FULL_LOG_ENABLED) {
                logger.e("connection is null!");
            }
            return;
        }
        // Unlike the other senders, this one takes the buffer from the Controller rather than from
        // the connection task. The task fetched above only decides whether anything is written.
        CircularByteBuffer sendbuffer = Controller.getInstance().getSendBuffer();

        int tmpPacketLength = 16;
        // Reserves all 16 bytes at once. Every writeInt gets the returned index together with a
        // byte offset and the packet length, so the four ints land at offsets 0, 4, 8 and 12 of
        // this one reservation.
        int index = sendbuffer.requestWriteRange(tmpPacketLength);
        sendbuffer.writeInt(CHAN_CONTROL, index, 0, tmpPacketLength);
        sendbuffer.writeInt(8, index, 4, tmpPacketLength);
        sendbuffer.writeInt(VCHANNEL_CTRL_PAUSESEND_WITH_DISCARD_PENDING_ACK, index, 8, tmpPacketLength);
        sendbuffer.writeInt(8, index, 12, tmpPacketLength);
    }

    /**
     * Send MsgBoxAnswer to solve the message box
     *
     * @param msgID
     *            the id of the message whose answer we send
     * @param option
     *            the user's answer for the message
     */
    public static final void sendMsgBoxAnswer(int msgID, int option) {
        // Every sender starts this way: with no current connection the packet is dropped and the
        // method returns without error. Callers therefore cannot tell from the call whether
        // anything was queued.
        HostRemoteControlTask task = Controller.getInstance().getConnection();
        if (task == null) {
            if (FileLogger.FULL_LOG_ENABLED) {
                logger.e("connection is null!");
            }
            return;
        }
        CircularByteBuffer sendbuffer = task.getSendBuffer();

        // 24 bytes: the 16-byte header plus two payload ints, so both size fields carry 24 - 8 =
        // 16.
        int tmpPacketLength = 24;
        int index = sendbuffer.requestWriteRange(tmpPacketLength);
        sendbuffer.writeInt(CHAN_REMOTECONTROL, index, 0, tmpPacketLength);
        sendbuffer.writeInt(16, index, 4, tmpPacketLength);
        sendbuffer.writeInt(RCPACKETID_MSGBOX_ANSWER, index, 8, tmpPacketLength);
        sendbuffer.writeInt(16, index, 12, tmpPacketLength);
        // msgID and option are written unchanged as the payload at offsets 16 and 20.
        sendbuffer.writeInt(msgID, index, 16, tmpPacketLength);
        sendbuffer.writeInt(option, index, 20, tmpPacketLength);

    }

    /**
     * Send Ctrl Heartbeat
     *
     * @param os
     *            output stream to write the packet into
     * @throws IOException
     */
    public static final void sendCtrlHeartBeatPacket(OutputStream os) throws IOException {

        // A null stream selects the buffered path, where the heartbeat goes into the connection's
        // send buffer like any other packet. A non-null stream gets the prebuilt array written
        // directly, without looking up the connection at all.
        if (os == null) {
            /* create send packet */
            HostRemoteControlTask task = Controller.getInstance().getConnection();
            if (task == null) {
                if (FileLogger.FULL_LOG_ENABLED) {
                    logger.e("connection is null!");
                }
                return;
            }
            CircularByteBuffer sendbuffer = task.getSendBuffer();

            // Same bytes as heartbeatPacket: CHAN_CONTROL, 8, VCHANNEL_CTRL_HEARTBEAT, 8.
            int tmpPacketLength = 16;
            int index = sendbuffer.requestWriteRange(tmpPacketLength);
            sendbuffer.writeInt(CHAN_CONTROL, index, 0, tmpPacketLength);
            sendbuffer.writeInt(8, index, 4, tmpPacketLength);
            sendbuffer.writeInt(VCHANNEL_CTRL_HEARTBEAT, index, 8, tmpPacketLength);
            sendbuffer.writeInt(8, index, 12, tmpPacketLength);
            return;
        }

        // Writes the shared static array as is. Any IOException from the stream propagates to the
        // caller, and nothing is put into the send buffer on this path.
        os.write(heartbeatPacket);

    }

    /**
     * Fills the 16-byte heartbeat image with Util.setIntInArray at offsets 0, 4, 8 and 12. Both
     * size fields are derived as length minus 8, giving 16 - 8 = 8, which matches the literals the
     * buffered path writes.
     */
    private static final void initHeartBeatPacket() {
        heartbeatPacket = new byte[16];
        Util.setIntInArray(heartbeatPacket, 0, CHAN_CONTROL);
        Util.setIntInArray(heartbeatPacket, 4, heartbeatPacket.length - 8);
        Util.setIntInArray(heartbeatPacket, 8, VCHANNEL_CTRL_HEARTBEAT);
        Util.setIntInArray(heartbeatPacket, 12, heartbeatPacket.length - 8);
    }

    /**
     * sendACK
     *
     */
    public static final void sendACK() {
        // A header-only packet on the remote-control channel: 16 bytes, with RCPACKETID_ACK as the
        // command and 8 in both size fields.
        HostRemoteControlTask task = Controller.getInstance().getConnection();
        if (task == null) {
            if (FileLogger.FULL_LOG_ENABLED) {
                logger.e("connection is null!");
            }
            return;
        }
        CircularByteBuffer sendbuffer = task.getSendBuffer();

        int tmpPacketLength = 16;
        int index = sendbuffer.requestWriteRange(tmpPacketLength);
        sendbuffer.writeInt(CHAN_REMOTECONTROL, index, 0, tmpPacketLength);
        sendbuffer.writeInt(8, index, 4, tmpPacketLength);
        sendbuffer.writeInt(RCPACKETID_ACK, index, 8, tmpPacketLength);
        sendbuffer.writeInt(8, index, 12, tmpPacketLength);
        return;
    }

    /**
     * Send mouse action
     *
     * @param xPos
     *            x coordinate
     * @param yPos
     *            y coordinate
     * @param eventId
     *            event type
     * @param mouseMask
     *            mouse button pressed
     */
    public static final void sendMouseAction(final int xPos, final int yPos, final int eventId,
        final int mouseMask) {
        // Builds the packet directly on the calling thread, unlike key and special actions, which
        // are routed through runOnSenderThread.
        HostRemoteControlTask task = Controller.getInstance().getConnection();
        if (task == null) {
            if (FileLogger.FULL_LOG_ENABLED) {
                logger.e("connection is null!");
            }
            return;
        }
        CircularByteBuffer sendbuffer = task.getSendBuffer();

        // 36 bytes: the header plus five ints, giving 28 in both size fields. The payload order is
        // x, y, eventId, mouseMask, then a constant at offset 32.
        int tmpPacketLength = 36;
        int index = sendbuffer.requestWriteRange(tmpPacketLength);
        sendbuffer.writeInt(CHAN_REMOTECONTROL, index, 0, tmpPacketLength);
        sendbuffer.writeInt(28, index, 4, tmpPacketLength);
        sendbuffer.writeInt(RCPACKETID_MOUSE, index, 8, tmpPacketLength);
        sendbuffer.writeInt(28, index, 12, tmpPacketLength);
        sendbuffer.writeInt(xPos, index, 16, tmpPacketLength);
        sendbuffer.writeInt(yPos, index, 20, tmpPacketLength);
        sendbuffer.writeInt(eventId, index, 24, tmpPacketLength);
        sendbuffer.writeInt(mouseMask, index, 28, tmpPacketLength);
        // The fifth payload int has no matching parameter and is always written as 0.
        sendbuffer.writeInt(0, index, 32, tmpPacketLength);
        return;
    }

    /**
     * Send key event and states
     *
     * @param keyAction
     *            INPUT_KEY_PRESS (1) for a press, INPUT_KEY_RELEASE (0) for a release
     * @param virtualKey
     *            virtual key code
     * @param unicodeChar
     *            the unicode character code
     * @param keyState
     *            the modified keyboard state
     */
    private static final void doSendKeyAction(int keyAction, int virtualKey, int unicodeChar, int keyState) {
        // Runs on the dispatcher thread via sendKeyAction and reads the current connection again
        // at that point. The packet therefore goes into the send buffer of whichever connection is
        // current when it runs, or is dropped if there is none.
        HostRemoteControlTask task = Controller.getInstance().getConnection();
        if (task == null) {
            if (FileLogger.FULL_LOG_ENABLED) {
                logger.e("connection is null!");
            }
            return;
        }
        CircularByteBuffer sendbuffer = task.getSendBuffer();

        // 32 bytes: the header plus keyAction, virtualKey, unicodeChar and keyState at offsets 16,
        // 20, 24 and 28, so both size fields hold 24.
        int tmpPacketLength = 32;
        int index = sendbuffer.requestWriteRange(tmpPacketLength);
        sendbuffer.writeInt(CHAN_REMOTECONTROL, index, 0, tmpPacketLength);
        sendbuffer.writeInt(24, index, 4, tmpPacketLength);
        sendbuffer.writeInt(RCPACKETID_KBD, index, 8, tmpPacketLength);
        sendbuffer.writeInt(24, index, 12, tmpPacketLength);
        sendbuffer.writeInt(keyAction, index, 16, tmpPacketLength);
        sendbuffer.writeInt(virtualKey, index, 20, tmpPacketLength);
        sendbuffer.writeInt(unicodeChar, index, 24, tmpPacketLength);
        sendbuffer.writeInt(keyState, index, 28, tmpPacketLength);

    }

    /**
     * Public entry for key events. The arguments are captured as finals in a Runnable and handed
     * to runOnSenderThread, so the packet is built later on the connection's dispatcher thread
     * rather than the caller's. If there is no connection at hand-off, the event is dropped.
     */
    public static final void sendKeyAction(final int keyAction, final int virtualKey, final int unicodeChar, final int keyState) {
        runOnSenderThread(new Runnable() {
            public void run() {
                doSendKeyAction(keyAction, virtualKey, unicodeChar, keyState);
            }
        });
    }

    /**
     * Each half becomes its own Runnable, and each re-checks the connection when it runs. If the
     * connection is gone between the two, the press can be queued without the matching release.
     */
    public static void sendKeyDownUp(int virtualKey, int unicodeChar,
            int keyState) {
        // The press (keyAction 1) is handed over before the release (keyAction 0), both with the same key
        // data.
        sendKeyAction(INPUT_KEY_PRESS, virtualKey, unicodeChar, keyState);
        sendKeyAction(INPUT_KEY_RELEASE, virtualKey, unicodeChar, keyState);
    }

    /**
     * Send a Special Action to the server
     *
     * @param eventid
     *            The ID of the special event
     */
    private static final void doSendSpecialAction(final int eventid) {
        // Logs the event id before the connection check, so with full logging on the id is
        // recorded even when the packet is then dropped.
        if (FileLogger.FULL_LOG_ENABLED) {
            logger.d("Sender sendSpecialAction eventID:" + eventid);
        }

        HostRemoteControlTask task = Controller.getInstance().getConnection();
        if (task == null) {
            if (FileLogger.FULL_LOG_ENABLED) {
                logger.e("connection is null!");
            }
            return;
        }
        CircularByteBuffer sendbuffer = task.getSendBuffer();

        // 20 bytes: the header plus the single eventid int at offset 16, so both size fields hold
        // 12.
        int tmpPacketLength = 20;
        int index = sendbuffer.requestWriteRange(tmpPacketLength);
        sendbuffer.writeInt(CHAN_REMOTECONTROL, index, 0, tmpPacketLength);
        sendbuffer.writeInt(12, index, 4, tmpPacketLength);
        sendbuffer.writeInt(RCPACKETID_SPECIAL, index, 8, tmpPacketLength);
        sendbuffer.writeInt(12, index, 12, tmpPacketLength);
        sendbuffer.writeInt(eventid, index, 16, tmpPacketLength);

    }

    /**
     * Same deferral as sendKeyAction: the event id is captured and doSendSpecialAction runs on the
     * connection's dispatcher thread. disconnect also goes through this path.
     */
    public static final void sendSpecialAction(final int eventid) {
        runOnSenderThread(new Runnable() {
            public void run() {
                doSendSpecialAction(eventid);
            }
        });
    }

    /**
     * call this method to notify the host that the device relative screen
     * rotation has changed
     *
     * @param resolutionX
     *            new horizontal resolution
     * @param resolutionY
     *            new vertical resolution
     */
    public static final void sendScreenChangeEvent(int resolutionX, int resolutionY) {

        // Logs the requested width and height first, before knowing whether a connection exists.
        if (FileLogger.FULL_LOG_ENABLED) {
            logger.d("Sender sendScreenChangeEvent w=" + resolutionX + " h=" + resolutionY);
        }

        HostRemoteControlTask task = Controller.getInstance().getConnection();
        if (task == null) {
            if (FileLogger.FULL_LOG_ENABLED) {
                logger.e("connection is null!");
            }
            return;
        }
        CircularByteBuffer sendbuffer = task.getSendBuffer();

        // 28 bytes: the header, a constant 0 at offset 16, then resolutionX at 20 and resolutionY
        // at 24. Both size fields hold 20.
        int tmpPacketLength = 28;
        int index = sendbuffer.requestWriteRange(tmpPacketLength);
        sendbuffer.writeInt(CHAN_REMOTECONTROL, index, 0, tmpPacketLength);
        sendbuffer.writeInt(20, index, 4, tmpPacketLength);
        sendbuffer.writeInt(RCPACKETID_SETSCREEN, index, 8, tmpPacketLength);
        sendbuffer.writeInt(20, index, 12, tmpPacketLength);
        sendbuffer.writeInt(0, index, 16, tmpPacketLength);
        sendbuffer.writeInt(resolutionX, index, 20, tmpPacketLength);
        sendbuffer.writeInt(resolutionY, index, 24, tmpPacketLength);

    }

    /**
     * Send the session change request command to the host.
     *
     * @param nSessionID
     *            The ID of the session we want to switch to
     */
    public static final void sendRequestSessionChange(int nSessionID) {
        // 20 bytes carrying nSessionID at offset 16. The value is written as given, with no range
        // check.
        HostRemoteControlTask task = Controller.getInstance().getConnection();
        if (task == null) {
            if (FileLogger.FULL_LOG_ENABLED) {
                logger.e("connection is null!");
            }
            return;
        }
        CircularByteBuffer sendbuffer = task.getSendBuffer();

        int tmpPacketLength = 20;
        int index = sendbuffer.requestWriteRange(tmpPacketLength);
        sendbuffer.writeInt(CHAN_REMOTECONTROL, index, 0, tmpPacketLength);
        sendbuffer.writeInt(12, index, 4, tmpPacketLength);
        sendbuffer.writeInt(RCPACKETID_REQWTSCHANGE, index, 8, tmpPacketLength);
        sendbuffer.writeInt(12, index, 12, tmpPacketLength);
        sendbuffer.writeInt(nSessionID, index, 16, tmpPacketLength);

    }

    /**
     * Send Request Monitor Change command.
     *
     * @param nMonitorID
     *            The ID of the Monitor to select
     * @param monitorEx
     *            whether to send the command variant with a 64 bit monitor ID
     */
    public static final void sendRequestMonitorChange(long nMonitorID, boolean monitorEx) {
        HostRemoteControlTask task = Controller.getInstance().getConnection();
        if (task == null) {
            if (FileLogger.FULL_LOG_ENABLED) {
                logger.e("connection is null!");
            }
            return;
        }
        CircularByteBuffer sendbuffer = task.getSendBuffer();

        // The flag alone picks the layout; the value of nMonitorID does not. With monitorEx the ID
        // gets an 8-byte field in a 24-byte packet; without it, a 4-byte field in a 20-byte
        // packet.
        if (monitorEx == true) {
            /** data size of MonitorID is 64 bit, commands must contain a 64 bit type */
            int tmpPacketLength = 24;
            int index = sendbuffer.requestWriteRange(tmpPacketLength);
            sendbuffer.writeInt(CHAN_REMOTECONTROL, index, 0, tmpPacketLength);
            sendbuffer.writeInt(16, index, 4, tmpPacketLength);
            sendbuffer.writeInt(RCPACKETID_MONITORCHANGE_EX, index, 8, tmpPacketLength);
            sendbuffer.writeInt(16, index, 12, tmpPacketLength);
            /** if MonitorID == all_monitors */
            if (-1L == nMonitorID) {
                byte allMonitors = -1;
                sendbuffer.write(allMonitors, index, 16, tmpPacketLength);
                sendbuffer.write(allMonitors, index, 17, tmpPacketLength);
                sendbuffer.write(allMonitors, index, 18, tmpPacketLength);
                sendbuffer.write(allMonitors, index, 19, tmpPacketLength);
                allMonitors = 0x0;
                sendbuffer.write(allMonitors, index, 20, tmpPacketLength);
                sendbuffer.write(allMonitors, index, 21, tmpPacketLength);
                sendbuffer.write(allMonitors, index, 22, tmpPacketLength);
                sendbuffer.write(allMonitors, index, 23, tmpPacketLength);
            } else {
                // Any other ID, including other negative values, is written as a full 64-bit long
                // at offset 16.
                sendbuffer.writeLong(nMonitorID, index, 16, tmpPacketLength);
            }
        } else {
            int tmpPacketLength = 20;
            int index = sendbuffer.requestWriteRange(tmpPacketLength);
            sendbuffer.writeInt(CHAN_REMOTECONTROL, index, 0, tmpPacketLength);
            sendbuffer.writeInt(12, index, 4, tmpPacketLength);
            sendbuffer.writeInt(RCPACKETID_MONITORCHANGE, index, 8, tmpPacketLength);
            sendbuffer.writeInt(12, index, 12, tmpPacketLength);
            // The cast keeps only the low 32 bits, so 0x100000002L becomes 2 and -1L stays -1.
            sendbuffer.writeInt((int) nMonitorID, index, 16, tmpPacketLength);
        }

    }

    /**
     * Send OnTheFlyItem command
     *
     * @param itemID
     *            the ID of the item
     * @param requestedState
     *            the new state
     */
    public static final void sendOnTheFlyItem(int itemID, int requestedState) {
        // 24 bytes: itemID at offset 16 and requestedState at 20, each passed through unchanged.
        HostRemoteControlTask task = Controller.getInstance().getConnection();
        if (task == null) {
            if (FileLogger.FULL_LOG_ENABLED) {
                logger.e("connection is null!");
            }
            return;
        }
        CircularByteBuffer sendbuffer = task.getSendBuffer();

        int tmpPacketLength = 24;
        int index = sendbuffer.requestWriteRange(tmpPacketLength);
        sendbuffer.writeInt(CHAN_REMOTECONTROL, index, 0, tmpPacketLength);
        sendbuffer.writeInt(16, index, 4, tmpPacketLength);
        sendbuffer.writeInt(RCPACKETID_ONTHEFLY_TOGGLE, index, 8, tmpPacketLength);
        sendbuffer.writeInt(16, index, 12, tmpPacketLength);
        sendbuffer.writeInt(itemID, index, 16, tmpPacketLength);
        sendbuffer.writeInt(requestedState, index, 20, tmpPacketLength);

    }

    /** Send the idle postpone message to the host */
    public static final void sendIdlePostpone() {
        // Header-only 16-byte packet with RCPACKETID_IDLE_POSTPONE and 8 in both size fields.
        HostRemoteControlTask task = Controller.getInstance().getConnection();
        if (task == null) {
            if (FileLogger.FULL_LOG_ENABLED) {
                logger.e("connection is null!");
            }
            return;
        }
        CircularByteBuffer sendbuffer = task.getSendBuffer();

        int tmpPacketLength = 16;
        int index = sendbuffer.requestWriteRange(tmpPacketLength);
        sendbuffer.writeInt(CHAN_REMOTECONTROL, index, 0, tmpPacketLength);
        sendbuffer.writeInt(8, index, 4, tmpPacketLength);
        sendbuffer.writeInt(RCPACKETID_IDLE_POSTPONE, index, 8, tmpPacketLength);
        sendbuffer.writeInt(8, index, 12, tmpPacketLength);

    }

    /** Send Sound Format Support packet
     * @param preferModeInfo
     * @param preferChannels
     * @param preferRate
     * @param preferFormat
     * @param preferGeometry
     * @param preferDecodingBandwidth
     * @param sampleRates
     * @param sampleFormats
     * @param channels
     * @param geometries
     * @param decodingBandwidths
     */
    public static final void sendSoundFormatSupport(int preferModeInfo, int preferChannels, int preferRate,
            int preferFormat, int preferGeometry, int preferDecodingBandwidth, int[] sampleRates, int[] sampleFormats,
            int[] channels, int[] geometries, int[] decodingBandwidths) {
        // Goes out on CHAN_SOUND rather than the remote-control channel.
        HostRemoteControlTask task = Controller.getInstance().getConnection();
        if (task == null) {
            if (FileLogger.FULL_LOG_ENABLED) {
                logger.e("connection is null!");
            }
            return;
        }
        CircularByteBuffer sendbuffer = task.getSendBuffer();

        // 296 bytes fixed: a 16-byte header, six preference ints at offsets 16 to 36, then five
        // blocks of int slots. Those are 16 sample rates at 40, 16 sample formats at 104, 8
        // channel counts at 168, 8 geometries at 200 and 16 decoding bandwidths at 232, ending at
        // 232 + 64 = 296. Both size fields hold 296 - 8 = 288.
        int tmpPacketLength = 296;
        int index = sendbuffer.requestWriteRange(tmpPacketLength);
        sendbuffer.writeInt(CHAN_SOUND, index, 0, tmpPacketLength);
        sendbuffer.writeInt(288, index, 4, tmpPacketLength);
        sendbuffer.writeInt(RCPACKETID_REMSND_FORMAT_SUPPORT, index, 8, tmpPacketLength);
        sendbuffer.writeInt(288, index, 12, tmpPacketLength);
        sendbuffer.writeInt(preferModeInfo, index, 16, tmpPacketLength);
        sendbuffer.writeInt(preferChannels, index, 20, tmpPacketLength);
        sendbuffer.writeInt(preferRate, index, 24, tmpPacketLength);
        sendbuffer.writeInt(preferFormat, index, 28, tmpPacketLength);
        sendbuffer.writeInt(preferGeometry, index, 32, tmpPacketLength);
        sendbuffer.writeInt(preferDecodingBandwidth, index, 36, tmpPacketLength);

        // arrays 4 bytes each and long 16 entries
        if (sampleRates == null || sampleRates.length == 0) {
            // Only a null or empty argument is replaced, here by a local 16-entry array of 44100
            // followed by zeros; the caller's array is not touched. A shorter non-empty array is
            // used as is and leaves the later slots unwritten by this method.
            sampleRates = new int[16];
            sampleRates[0] = 44100;
            sampleRates[1] = 0;
            sampleRates[2] = 0;
            sampleRates[3] = 0;
            sampleRates[4] = 0;
            sampleRates[5] = 0;
            sampleRates[6] = 0;
            sampleRates[7] = 0;
            sampleRates[8] = 0;
            sampleRates[9] = 0;
            sampleRates[10] = 0;
            sampleRates[11] = 0;
            sampleRates[12] = 0;
            sampleRates[13] = 0;
            sampleRates[14] = 0;
            sampleRates[15] = 0;
        }
        // Entry n goes to offset 40 + 4n, so the 16 slots span 40 to 103. A 17th entry would land
        // at 104, the first sampleFormats slot, so callers must keep each array within its slot
        // count.
        for (int n = 0; n < sampleRates.length; n++) {
            sendbuffer.writeInt(sampleRates[n], index, 4 * n + 40, tmpPacketLength);
        }

        // arrays 4 bytes each and long 16 entries
        if (sampleFormats == null || sampleFormats.length == 0) {
            // Default when null or empty: 16 entries, the first 16 and the rest 0.
            sampleFormats = new int[16];
            sampleFormats[0] = 16;
            sampleFormats[1] = 0;
            sampleFormats[2] = 0;
            sampleFormats[3] = 0;
            sampleFormats[4] = 0;
            sampleFormats[5] = 0;
            sampleFormats[6] = 0;
            sampleFormats[7] = 0;
            sampleFormats[8] = 0;
            sampleFormats[9] = 0;
            sampleFormats[10] = 0;
            sampleFormats[11] = 0;
            sampleFormats[12] = 0;
            sampleFormats[13] = 0;
            sampleFormats[14] = 0;
            sampleFormats[15] = 0;
        }
        // Entry n goes to offset 104 + 4n, filling slots 104 to 167.
        for (int n = 0; n < sampleFormats.length; n++) {
            sendbuffer.writeInt(sampleFormats[n], index, 4 * n + 104, tmpPacketLength);
        }

        // arrays 4 bytes each and long 8 entries
        if (channels == null || channels.length == 0) {
            // Default channel list: 2 followed by seven zeros, filling all 8 slots.
            channels = new int[8];
            channels[0] = 2;
            channels[1] = 0;
            channels[2] = 0;
            channels[3] = 0;
            channels[4] = 0;
            channels[5] = 0;
            channels[6] = 0;
            channels[7] = 0;
        }
        // Entry n goes to offset 168 + 4n. There are only 8 slots, 168 to 199, before the
        // geometries begin.
        for (int n = 0; n < channels.length; n++) {
            sendbuffer.writeInt(channels[n], index, 4 * n + 168, tmpPacketLength);
        }

        // arrays 4 bytes each and long 8 entries
        if (geometries == null || geometries.length == 0) {
            // Default geometry list: -1 first, the rest 0.
            geometries = new int[8];
            geometries[0] = -1;
            geometries[1] = 0;
            geometries[2] = 0;
            geometries[3] = 0;
            geometries[4] = 0;
            geometries[5] = 0;
            geometries[6] = 0;
            geometries[7] = 0;
        }
        // Entry n goes to offset 200 + 4n, with 8 slots from 200 to 231.
        for (int n = 0; n < geometries.length; n++) {
            sendbuffer.writeInt(geometries[n], index, 4 * n + 200, tmpPacketLength);
        }

        // arrays 4 bytes each and long 16 entries
        if (decodingBandwidths == null || decodingBandwidths.length == 0) {
            // Default bandwidth list: 32000, 64000 and 128000, then thirteen zeros.
            decodingBandwidths = new int[16];
            decodingBandwidths[0] = 32000;
            decodingBandwidths[1] = 64000;
            decodingBandwidths[2] = 128000;
            decodingBandwidths[3] = 0;
            decodingBandwidths[4] = 0;
            decodingBandwidths[5] = 0;
            decodingBandwidths[6] = 0;
            decodingBandwidths[7] = 0;
            decodingBandwidths[8] = 0;
            decodingBandwidths[9] = 0;
            decodingBandwidths[10] = 0;
            decodingBandwidths[11] = 0;
            decodingBandwidths[12] = 0;
            decodingBandwidths[13] = 0;
            decodingBandwidths[14] = 0;
            decodingBandwidths[15] = 0;
        }

        // Entry n goes to offset 232 + 4n. The 16th entry ends at 296, exactly the packet length,
        // so this is the last field.
        for (int n = 0; n < decodingBandwidths.length; n++) {
            sendbuffer.writeInt(decodingBandwidths[n], index, 4 * n + 232, tmpPacketLength);
        }
    }

    /**
     * Send Sound getPrefs packet
     *
     * @param getPrefMask
     *            which type of preferences we want to get from the host
     */
    public static final void sendSoundGetPrefs(int getPrefMask) {
        // A 20-byte sound packet carrying getPrefMask at offset 16, written unchanged.
        HostRemoteControlTask task = Controller.getInstance().getConnection();
        if (task == null) {
            if (FileLogger.FULL_LOG_ENABLED) {
                logger.e("connection is null!");
            }
            return;
        }
        CircularByteBuffer sendbuffer = task.getSendBuffer();

        int tmpPacketLength = 20;
        int index = sendbuffer.requestWriteRange(tmpPacketLength);
        sendbuffer.writeInt(CHAN_SOUND, index, 0, tmpPacketLength);
        sendbuffer.writeInt(12, index, 4, tmpPacketLength);
        sendbuffer.writeInt(RCPACKETID_REMSND_GET_PREFS, index, 8, tmpPacketLength);
        sendbuffer.writeInt(12, index, 12, tmpPacketLength);
        sendbuffer.writeInt(getPrefMask, index, 16, tmpPacketLength);
    }

    /** Send Sound Ctrl Start packet
     *
     * @param channels
     * @param rate
     * @param sampleFormat
     * @param bandwidth
     */
    public static final void sendSoundCtrlStart(int channels, int rate, int sampleFormat, int bandwidth) {
        // 32 bytes: four payload ints at offsets 16 to 28, in the order channels, rate,
        // sampleFormat, bandwidth. The size fields hold 24.
        HostRemoteControlTask task = Controller.getInstance().getConnection();
        if (task == null) {
            if (FileLogger.FULL_LOG_ENABLED) {
                logger.e("connection is null!");
            }
            return;
        }
        CircularByteBuffer sendbuffer = task.getSendBuffer();

        int tmpPacketLength = 32;
        int index = sendbuffer.requestWriteRange(tmpPacketLength);
        sendbuffer.writeInt(CHAN_SOUND, index, 0, tmpPacketLength); /* CMD_ID_SND */
        sendbuffer.writeInt(24, index, 4, tmpPacketLength); /* command length */
        sendbuffer.writeInt(RCPACKETID_REMSND_CTRL_START, index, 8, tmpPacketLength); /* command index */
        sendbuffer.writeInt(24, index, 12, tmpPacketLength); /* data size */
        sendbuffer.writeInt(channels, index, 16, tmpPacketLength); /* channels */
        sendbuffer.writeInt(rate, index, 20, tmpPacketLength); /* frequency */
        sendbuffer.writeInt(sampleFormat, index, 24, tmpPacketLength); /* format */
        sendbuffer.writeInt(bandwidth, index, 28, tmpPacketLength); /* bandwidth */
    }

    /** Send Sound Ctrl Stop packet */
    public static final void sendSoundCtrlStop() {
        // Header-only 16-byte sound packet. It is tied to sendSoundCtrlStart only by command id;
        // nothing here tracks whether a start was sent.
        HostRemoteControlTask task = Controller.getInstance().getConnection();
        if (task == null) {
            if (FileLogger.FULL_LOG_ENABLED) {
                logger.e("connection is null!");
            }
            return;
        }
        CircularByteBuffer sendbuffer = task.getSendBuffer();

        int tmpPacketLength = 16;
        int index = sendbuffer.requestWriteRange(tmpPacketLength);
        sendbuffer.writeInt(CHAN_SOUND, index, 0, tmpPacketLength); /* CMD_ID_SND */
        sendbuffer.writeInt(8, index, 4, tmpPacketLength); /* command length */
        sendbuffer.writeInt(RCPACKETID_REMSND_CTRL_STOP, index, 8, tmpPacketLength); /* command index */
        sendbuffer.writeInt(8, index, 12, tmpPacketLength); /* data size */
    }

    /**
     * Send Sound Mixer Ctrl Set Volume packet
     *
     * @param volume
     *            new volume
     */
    public static final void sendSoundMixerCtrlSetVol(int volume) {
        // 92 bytes in the mixer-control layout shared with sendSoundMixerCtrlGetVol: a subcommand
        // at 16, a block of 16 ints from 20 to 83, then two ints at 84 and 88.
        HostRemoteControlTask task = Controller.getInstance().getConnection();
        if (task == null) {
            if (FileLogger.FULL_LOG_ENABLED) {
                logger.e("connection is null!");
            }
            return;
        }
        CircularByteBuffer sendbuffer = task.getSendBuffer();

        int tmpPacketLength = 92;
        int index = sendbuffer.requestWriteRange(tmpPacketLength);
        sendbuffer.writeInt(CHAN_SOUND, index, 0, tmpPacketLength); /* CMD_ID_SND */
        sendbuffer.writeInt(84, index, 4, tmpPacketLength); /* command length */
        sendbuffer.writeInt(RCPACKETID_REMSND_MIXER_CTRL, index, 8, tmpPacketLength); /* command index */
        sendbuffer.writeInt(84, index, 12, tmpPacketLength); /* data size */
        sendbuffer.writeInt(RC_REMSND_MIXER_CTRL_SET_INPUT_VOLUME, index, 16, tmpPacketLength);

        // The 16 zeros fill offsets 20 to 83 (the last one starts at 20 + 15 * 4 = 80), leaving 84
        // and 88 for the volume.
        for (int i = 0; i < 16; i++) {
            sendbuffer.writeInt(0, index, 20 + i * 4, tmpPacketLength);
        }
        // The same volume value goes into both of the last two slots.
        sendbuffer.writeInt(volume, index, 84, tmpPacketLength);
        sendbuffer.writeInt(volume, index, 88, tmpPacketLength);
    }

    /** Send Sound Mixer Ctrl Get Volume packet */
    public static final void sendSoundMixerCtrlGetVol() {
        // Same 92-byte mixer layout as the set-volume packet, with the get subcommand at offset
        // 16.
        HostRemoteControlTask task = Controller.getInstance().getConnection();
        if (task == null) {
            if (FileLogger.FULL_LOG_ENABLED) {
                logger.e("connection is null!");
            }
            return;
        }
        CircularByteBuffer sendbuffer = task.getSendBuffer();

        int tmpPacketLength = 92;
        int index = sendbuffer.requestWriteRange(tmpPacketLength);
        sendbuffer.writeInt(CHAN_SOUND, index, 0, tmpPacketLength); /* CMD_ID_SND */
        sendbuffer.writeInt(84, index, 4, tmpPacketLength); /* command length */
        sendbuffer.writeInt(RCPACKETID_REMSND_MIXER_CTRL, index, 8, tmpPacketLength); /* command index */
        sendbuffer.writeInt(84, index, 12, tmpPacketLength); /* data size */
        sendbuffer.writeInt(RC_REMSND_MIXER_CTRL_GET_INPUT_VOLUME, index, 16, tmpPacketLength);
        // This writes 18 zeros, covering offsets 20 to 91 (the last one starts at 20 + 17 * 4 =
        // 88). The two slots the set packet fills with the volume are therefore zero here.
        for (int i = 0; i < 18; i++) {
            sendbuffer.writeInt(0, index, 20 + i * 4, tmpPacketLength);
        }
    }

    /** Send Sound Bandwidth Set packet
     *
     * @param bandwidth
     */
    public static final void sendSoundBandwidthSet(int bandwidth) {
        // 24 bytes: the requested bandwidth at offset 16, followed by one value derived from it.
        HostRemoteControlTask task = Controller.getInstance().getConnection();
        if (task == null) {
            if (FileLogger.FULL_LOG_ENABLED) {
                logger.e("connection is null!");
            }
            return;
        }
        CircularByteBuffer sendbuffer = task.getSendBuffer();

        int tmpPacketLength = 24;
        int index = sendbuffer.requestWriteRange(tmpPacketLength);
        sendbuffer.writeInt(CHAN_SOUND, index, 0, tmpPacketLength); /* CMD_ID_SND */
        sendbuffer.writeInt(16, index, 4, tmpPacketLength); /* command length */
        sendbuffer.writeInt(RCPACKETID_REMSND_CTRL_BWSET, index, 8, tmpPacketLength); /* command index */
        sendbuffer.writeInt(16, index, 12, tmpPacketLength); /* data size */
        sendbuffer.writeInt(bandwidth, index, 16, tmpPacketLength);

        // The second payload int depends on the bandwidth: above 45000 it is 2, otherwise 1. For
        // example, 64000 gives 2, while 45000 itself and 32000 both give 1.
        if (bandwidth > 45000) {
            sendbuffer.writeInt(2, index, 20, tmpPacketLength);
        } else {
            sendbuffer.writeInt(1, index, 20, tmpPacketLength);
        }
    }

    /**
     * Send Want Auto Clipboard packet
     *
     * @param maxSize
     *            maximum clipboard size
     */
    public static final void sendWantAutoClipboard(int maxSize) {
        HostRemoteControlTask task = Controller.getInstance().getConnection();
        if (task == null) {
            if (FileLogger.FULL_LOG_ENABLED) {
                logger.e("connection is null!");
            }
            return;
        }
        CircularByteBuffer sendbuffer = task.getSendBuffer();

        // 12 + 8 = 20 bytes. The size fields are computed as 20 - 8 = 12 rather than written as
        // literals, and maxSize goes to offset 16.
        int tmpPacketLength       = 12 + 8;
        int index = sendbuffer.requestWriteRange(tmpPacketLength);
        sendbuffer.writeInt(CHAN_CLIPBOARD, index, 0, tmpPacketLength); /** CMD_ID_CLIPBOARD */
        sendbuffer.writeInt(tmpPacketLength-8, index, 4, tmpPacketLength); /** command length */
        sendbuffer.writeInt(RCPACKETID_WANTAUTOCLIPBOARD, index, 8, tmpPacketLength);     /** command index */
        sendbuffer.writeInt(tmpPacketLength-8, index, 12, tmpPacketLength);    /** data size */
        sendbuffer.writeInt(maxSize, index, 16, tmpPacketLength);
    }

    /** Send clipboard data, split into packets of at most 4096 bytes
     *
     * @param compressed
     * @param uncompressed
     * @param iscompressed
     * @param clipformat
     * @param data
     */
    public static void sendClipboard(int compressed, int uncompressed, int iscompressed, int clipformat, byte[] data) {
        HostRemoteControlTask task = Controller.getInstance().getConnection();
        if (task == null) {
            if (FileLogger.FULL_LOG_ENABLED) {
                logger.e("connection is null!");
            }
            return;
        }
        CircularByteBuffer sendbuffer = task.getSendBuffer();

        // Upper bound for each packet including its header. The packet length is capped to this
        // value, and the byte copy below stops a packet when its offset reaches it.
        int defBufsize = 4096;

        // Index of the next data byte to copy. It advances only in the inner loop, and the outer
        // loop starts a new packet while bytes remain. An empty data array sends nothing, not even
        // the header, and a null one fails on data.length.
        int lDataPos=0;
        /* separate into many different commands if needed */
        while(lDataPos < data.length) {
            int currentDataBegin = lDataPos;
            int packetHeaderSize;
            int packetLength;
            int index;
            // Only the first packet carries the 32-byte header with the clipboard fields; every
            // later one has just the channel and length, 8 bytes. So the first packet holds up to
            // 4096 - 32 = 4064 data bytes, and each later one up to 4088.
            if (lDataPos==0) {
                packetHeaderSize = 32;
                // Sized to the remaining data plus header, capped at 4096. For example, 10000
                // bytes give 32 + 10000 = 10032, which is capped to 4096.
                packetLength = packetHeaderSize + (data.length - currentDataBegin);
                if (packetLength > defBufsize) {
                    packetLength= defBufsize;
                }
                index = sendbuffer.requestWriteRange(packetLength);

                sendbuffer.writeInt(CHAN_CLIPBOARD, index, 0, packetLength);    /** CMD_ID_CLIPBOARD */
                sendbuffer.writeInt(packetLength-8, index, 4, packetLength);   /** command length */
                sendbuffer.writeInt(RCPACKETID_CLIPBOARD, index, 8, packetLength); /** command index */
                // Covers the whole transfer, not just this packet: 32 + data.length - 8. For 10000
                // bytes that is 10024, which equals the sum of the length fields of all three
                // packets, 4088 + 4088 + 1848.
                sendbuffer.writeInt(packetHeaderSize + data.length-8, index, 12, packetLength); /** total data size */
                // compressed, uncompressed and iscompressed are passed through as given. Nothing
                // here compares them with data.length or compresses the data.
                sendbuffer.writeInt(compressed, index, 16, packetLength);   /** compressed clipboard data size */
                sendbuffer.writeInt(uncompressed, index, 20, packetLength); /** uncompressed clipboard data size */
                sendbuffer.writeInt(iscompressed, index, 24, packetLength); /** compression flag */
                sendbuffer.writeInt(clipformat, index, 28, packetLength);   /** clipboard format */
            } else {
                packetHeaderSize = 8;
                // Continuation packet. With 10000 bytes, the second packet starts at lDataPos 4064
                // and 8 + 5936 = 5944 is capped to 4096. The third starts at 8152, where 8 + 1848
                // = 1856 stays under the cap.
                packetLength = packetHeaderSize+ (data.length - currentDataBegin);
                if (packetLength > defBufsize) {
                    packetLength= defBufsize;
                }
                index = sendbuffer.requestWriteRange(packetLength);
                sendbuffer.writeInt(CHAN_CLIPBOARD, index, 0, packetLength);    /** CMD_ID_CLIPBOARD */
                sendbuffer.writeInt(packetLength-8, index, 4, packetLength);   /** command length */
            }
            while (lDataPos < data.length) {
                // Stops when the next byte's offset within the packet would reach 4096, so a full
                // packet ends exactly at its capped length. In an uncapped last packet the data
                // runs out first.
                if (lDataPos+packetHeaderSize-currentDataBegin>=defBufsize)
                    break;
                // Copies one byte at a time to its offset within the packet: the header size plus
                // the distance from this packet's first data byte.
                sendbuffer.write(data[lDataPos], index, lDataPos+packetHeaderSize - currentDataBegin, packetLength);
                lDataPos++;
            }

        }
    }

    /**
     * Send disconnect command.
     */
    public static final void disconnect() {

        // The disconnect goes through sendSpecialAction and runOnSenderThread, so the second log
        // line follows the hand-off to runOnDispatcherThread. This method itself does not wait for
        // the packet to be written.
        if (FileLogger.FULL_LOG_ENABLED) {
            logger.d("Sender.disconnect called");
        }
        sendSpecialAction(RCPK_SPEC_DISCONNECT);
        if (FileLogger.FULL_LOG_ENABLED) {
            logger.d("Sender.disconnect ended");
        }

    }

    /**
     * Passes the action to the current connection's runOnDispatcherThread. With no connection the
     * action is dropped and never runs, and callers such as sendKeyAction get no signal of this.
     * The wrapped doSend methods look the connection up again when they do run.
     */
    public static final void runOnSenderThread(Runnable action) {
        HostRemoteControlTask task = Controller.getInstance().getConnection();
        if (task == null) {
            if (FileLogger.FULL_LOG_ENABLED) {
                logger.e("connection is null!");
            }
            return;
        }

        task.runOnDispatcherThread(action);
    }

} /* class Sender */
